/*
 * Lets a menu item be told which Swing menu contains it.
 */
package com.tallezo.mathdoc.controller;

import javax.swing.JMenu;

public interface WmiMenuItem {

    public void setContainingMenu(JMenu parentMenu);
}
