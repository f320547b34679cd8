/*
 * Leftward variant of the inherited word-delete command, supplying its command name, direction and
 * the name of the matching word-selection command.
 */
package com.tallezo.mathdoc.controller.edit;

public class WmiDeleteWordLeft extends WmiDeleteWord {

    public static final String COMMAND_NAME = "edit.delete.word.left";

    public WmiDeleteWordLeft() {
        super(COMMAND_NAME);
    }

    protected int getDirection() {
        // Opposite sign to the rightward variant, which returns 1.
        return -1;
    }

    protected String getSelectionCommandName() {
        return "select.word.left";
    }
}
