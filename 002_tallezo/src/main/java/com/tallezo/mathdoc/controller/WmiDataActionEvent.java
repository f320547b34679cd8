/*
 * An ActionEvent that also carries an arbitrary data object, supplied at construction and
 * replaceable through its setter.
 */
package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;

public class WmiDataActionEvent extends ActionEvent
{
    private Object dataObject = null;
    
    public WmiDataActionEvent(Object source, int id, String command, Object data)
    {
        super(source, id, command);
        this.setDataObject(data);
    }

    public Object getDataObject()
    {
        return this.dataObject;
    }

    public void setDataObject(Object object)
    {
        this.dataObject = object;
    }
}
