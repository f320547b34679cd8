package com.tallezo.mathdoc.controller;

import javax.swing.JMenu;

/**
 * Loaded by name in WmiMenu.getMenuBuilder, so it needs a public no-argument constructor.
 */
public interface WmiMenuBuilder
{
    /**
     * This should load all commands that will be used to populate the menu with.
     */
    boolean loadCommands();

    /**
     * This should create all WmiMenuItems and add them to the passed in menu.
     */
    void buildMenu(JMenu menu);
}
