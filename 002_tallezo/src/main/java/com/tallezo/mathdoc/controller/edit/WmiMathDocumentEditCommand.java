/*
 * Base for edit commands that share one resource bundle path, which getResourcePath supplies to
 * the WmiCommand superclass.
 */
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;

public abstract class WmiMathDocumentEditCommand extends WmiCommand
{
    public static final String RESOURCES = "com.tallezo.mathdoc.controller.edit.resources.Edit";

    protected WmiMathDocumentEditCommand(String name)
    {
        super(name);
    }

    protected String getResourcePath()
    {
        return RESOURCES;
    }
}
