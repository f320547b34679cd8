package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;

/**
 *  This class is really just a wrapper for command events.  Its
 *  purpose is to allow different 'status' events to be fed into
 *  the queue which does not have an associated event.
 */
public class WmiTask {
	
    /**
     * A task holds either a command with its event and original source, or only a status string.
     * Each constructor fills one set and leaves the other null.
     */
    private WmiCommand command = null;
    private ActionEvent event = null;
    private Object originalSource = null;
    private String statusString = null;
    
    /**
     *  Constructor
     * 
     * @param   cmd
     *      The command to execute when this task's turn comes around.
     * @param   evt
     *      The event that spawned this command.
     * @param   oSource
     *      The original source of the event.
     */
    public WmiTask(WmiCommand cmd, ActionEvent evt, Object oSource) {
        command = cmd;
        event = evt;
        originalSource = oSource;
    }
    
    /**
     *  Constructor
     * 
     * @param   statusMessage
     *      Status message associated with this task.
     */
    public WmiTask(String statusMessage) {
        statusString = statusMessage;
    }
    
    /**
     *  Simple accessor to get the <code>WmiCommand</code>
     *  associated with this task.
     * 
     * @return  The command associated with this task.
     */
    public WmiCommand getCommand() {
        return command;
    }
    
    /**
     *  Simple accessor to get the <code>ActionEvent</code>
     *  associated with this task.
     * 
     * @return  The event associated with this task.
     */
    public ActionEvent getEvent() {
        return event;
    }
    
    /**
     * Accessor for the object that was originally passed in to the event,
     * so that we can reset it once we are done processing the event.
     * Note that this may be NULL.
     * 
     * @return the original event source
     */
    public Object getOriginalSource() { 
        return this.originalSource;
    }
    
    /**
     *  Simple accessor to get the status
     *  string associated with this task.
     * 
     * @return  The status string associated with this task.
     */
    public String getStatusString() {
        String theString = null;
        // A command's resource takes priority. Only a status-only task reaches the statusString
        // branch, and the result is null when neither is set.
        if (command != null) {
            // Get the string associated with the command resource.
            theString = command.getResource(WmiCommand.EDIT_KEY);
        } else if (statusString != null) {
            theString = statusString;
        }
        return theString;
    }
    
}
