package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Vector;

/**
 *  The task monitor is responsible for managing the editor commands
 *  made by the user.  It directs the execution of the commands
 *  and alerts watchers to status.
 */
public class WmiTaskMonitor {
	
    /**
     *  Status code used to specify that the command
     *  could not be loaded for execution.
     */
    public static final int COMMAND_REFUSED = 0;
    
    /**
     *  Status code used to specify that a task 
     *  was run to completion, and nothing is 
     *  remaining.
     */
    public static final int COMMAND_COMPLETE = 1;
    
    /**
     *  Status code used to specify that a task
     *  was started, but is not finished yet.
     */
    public static final int COMMAND_RUNNING = 2;
    
    /**
     *  This is used when another task is executing, and the
     *  user has asked a new task to be loaded.
     */
    public static final int COMMAND_DEFERRED = 3;
    
    /**
     *  Used to specify that the command was not
     *  loaded on any queue.
     */
    protected static final int NO_QUEUE = 0;
    /**
     *  Used to specify that the command was
     *  loaded on the foreground queue.
     */
    protected static final int FOREGROUND_QUEUE = 1;
    /**
     *  Used to specify that the command was
     *  loaded on the background queue.
     */
    protected static final int BACKGROUND_QUEUE = 2;
    
    
    /**
     * Created on first use by getInstance. Creating it also starts the background runner thread.
     */
    private static WmiTaskMonitor theMonitor = null;
    
    /**
     * Command names, compared by name only. The Vector is static, so registrations are shared by
     * every caller. Registering a name twice is harmless because only contains is used.
     */
    private static Vector safeReadOnlyCommands = new Vector();
    
    private WmiBackgroundTaskRunner backgroundTaskRunner = null;
    // The Vector of WmiStatusListener's.
    private Vector statusListeners;
    // The queue for foreground tasks (including those which
    // launch from the background queue).
    protected WmiCommandQueue foregroundCmdQueue;
    // The queue for background tasks.
    protected WmiCommandQueue backgroundCmdQueue;
    
    /**
     *  Get the singleton instance of this class.
     * 
     * @return  a <code>WmiTaskMonitor</code> object.
     */
    public static WmiTaskMonitor getInstance() {
        // The first call constructs the monitor. The later getInstance calls return that same
        // object.
        if (theMonitor == null) {
            theMonitor = new WmiTaskMonitor();
        }
        return theMonitor;
    }
    
    /**
     *  Private constructor; use <code>getInstance</code> instead.
     */
    private WmiTaskMonitor() {
        // The runner is started before the queues are assigned. Its loop treats a missing queue as
        // empty and waits, and notifies come only through the finished instance.
        backgroundTaskRunner = new WmiBackgroundTaskRunner();
        backgroundTaskRunner.start();
        
        // Initialize our command queues.
        statusListeners = new Vector();
        foregroundCmdQueue = new WmiCommandQueue();
        backgroundCmdQueue = new WmiCommandQueue();
    }

    
    /**
     *  Submit a command for execution.  This should only be called for
     *  commands which could potentially be background tasks.
     * 
     * @param   cmd
     *      The command to execute.
     * @param   event
     *      The event that generated this command.
     * @return  int
     *      Indicating whether the command was executed, or will happen later.
     */
    public int executeCommand(WmiCommand cmd, ActionEvent event) {
        
        // The status stays COMMAND_REFUSED only when loadCommand returned NO_QUEUE. That is the
        // only case that beeps.
        int cmdStatus = COMMAND_REFUSED;
        // The command we end up with may not be the one we require, due to queuing
        // rules.
        int queueLoaded = loadCommand(cmd, event);
        
        if (queueLoaded != NO_QUEUE) {
        	// A command was loaded.  What we need to do now depends on what kind of queue.
        	WmiCommandQueue queue = queueForType(queueLoaded);
        	// Foreground tasks run on the caller's thread. performCommand drains the whole
        	// foreground queue, so COMPLETE means this command and anything queued behind it have
        	// run.
        	if (queueLoaded == FOREGROUND_QUEUE) {
                // Ok, we loaded a server command.  When doing server commands, things
                // can be a little more tricky, since we only want this to return
                // after the command is complete.  However, this doesn't help things
                // if the command is coming in through the keyboard or through another
                // thread.  So.  This is a hack.  It's not complete, and its far
                // from optimal, but it's enough to fool everyone and that's what
                // matters.

                // Ok, now if another command is currently executing, then we will
                // just defer this call.  If it was our turn, then we would have
                // ordered it off the queue on the call to 'loadCommand' and voila, 
                // the queue will tell us there is something going on.  Otherwise,
                // we will initiate it.
                if (!queue.isTaskExecuting()) {
                	// Ok, then we try and do the command, then we note the status of
                	// this to the world.
                	// We call this on the queue, so that it will complete before the 
                	// next command does. 
                    performCommand(FOREGROUND_QUEUE);
                    cmdStatus = COMMAND_COMPLETE;
                } else {
                    // Otherwise, we signal that the command will be deferred.
                    cmdStatus = COMMAND_DEFERRED;
                }
            } else {
            	// Ok, we should have a background command.  Unlike the above, we don't really
            	// want to pollute the calling context (specifically the AWT dispatcher which
            	// could be calling it).  Its OK to have it run on the thread, its not OK to
            	// have it double nested on the call stack.  So, we signal that command here.  

            	// Deal with an obscure, but quite possible synchronization issue.  The notify
            	// will only affect a thread once it is actually getting *into* its wait state.
            	// if for some reason it isn't in it at the time, then we can't wake it up.  So,
            	// we grab a lock, and that is released when it waits.  This is sure proof that
            	// the dispatcher is waiting in its loop.
            	synchronized(backgroundTaskRunner) {
                	// notify needs the runner's monitor. The runner resumes only after this block
                	// releases it. A runner already inside performCommand keeps draining, so a
                	// task added before its next queue check is still picked up.
                	backgroundTaskRunner.notify();
                	// And it will not wake up no matter what, until we let go of this lock, which we
                	// only do if things know that they need to pay attention to us.
                	cmdStatus = COMMAND_DEFERRED;
            	}
            }
        }

        if (cmdStatus == COMMAND_REFUSED) {
            // Beep, because this command won't be executing.
            Toolkit.getDefaultToolkit().beep();
        }
        
        return cmdStatus;
    }
    
    /**
     *  Simple method to polymorphically return a command queue object.
     * 
     * @param   type
     *      The type of queue needed, <code>FOREGROUND_QUEUE</code>
     *      or <code>BACKGROUND_QUEUE</code>.
     * @return
     *      The queue indicated.
     */
    private WmiCommandQueue queueForType(int type) {
        // Any other type, including NO_QUEUE, gives null. The callers that accept arbitrary types
        // check for that.
        WmiCommandQueue theQueue = null;
        if (type == FOREGROUND_QUEUE) {
            theQueue = foregroundCmdQueue;
        } else if (type == BACKGROUND_QUEUE) {
            theQueue = backgroundCmdQueue;
        }
        return theQueue;
    }
    
    /**
     *  Queue a command, using it's <code>isBackgroundTask</code> attribute
     *  to determine which queue the task is loaded upon.
     * 
     * @param   cmd
     *      The command being queued.
     * @param   evt
     *      Event related to the command.
     * @param   originalSource
     *      The old source for this event, so changing it won't confuse a client.
     * @return  int
     *      The queue which the command was loaded on.
     */
    protected int queueCommand(WmiCommand cmd, ActionEvent evt, Object originalSource) {
        
        // The command's isBackgroundTask decides the queue, not the caller.
        int queueLoaded = FOREGROUND_QUEUE;
    
        if (cmd.isBackgroundTask()) {
            queueLoaded = BACKGROUND_QUEUE;
        }
        
        WmiCommandQueue queue = queueForType(queueLoaded);
        // A computation could come off the queue in the middle,
        // so lock the queue while adding.
        synchronized(queue) {            
            // Now that we have grabbed the queue, store a reference to the
            // command in question.
            WmiTask queueCmd = new WmiTask(cmd, evt, originalSource);
            // When reached from loadCommand, the foreground lock is already held. The background
            // lock is then nested inside it, so any new code taking both locks must keep
            // foreground before background.
            queue.add(queueCmd);
        }
        
        return queueLoaded;
    }
    
    /**
     *  This should be called when ready to start a command, and
     *  return the next command from the given queue.
     * 
     * @param   queueType
     *      One of <code>BACKGROUND_QUEUE</code> or
     *      <code>FOREGROUND_QUEUE</code>.
     * @return  <code>WmiTask</code>
     *      The task which is next on the queue.
     */
    protected WmiTask startNextCommand(int queueType) {
        WmiTask cmd = null;
        WmiCommandQueue queue = queueForType(queueType);
            
        if (queue != null) {            
            // The head is only read here, not removed. It stays at index 0 while running, so
            // loadCommand can consult it. finishActiveCommand removes it.
            synchronized(queue) {
                if (queue.size() > 0 && !queue.isTaskExecuting()) {
                    // Yes, then get the one on top and mark the queue
                    // as executing.
                    cmd = (WmiTask)queue.get(0);
                    queue.setTaskExecuting(true);
                }
            }
        }
        
        return cmd;
    }
    
    /**
     *  This should be called when a command is finished.
     * 
     * @param   type
     *      The type of command which was being executed.  Must be
     *      either <code>BACKGROUND_QUEUE</code> or
     *      <code>FOREGROUND_QUEUE</code>.
     * @return  WmiTask
     *      The task related to the command in question.  Will return
     *      <code>NULL</code> if the queue is unknown or empty.
     */
    protected WmiTask finishActiveCommand(int type) {
        WmiTask cmd = null;
        WmiCommandQueue queue = queueForType(type);
            
        if (queue != null) {
            synchronized(queue) {
                if (queue.size() > 0) {
                    // When we get here, the command has already finished, we can 
                    // throw it out.
                    cmd = (WmiTask)queue.get(0);
                    // The source of the event may have been changed while the command
                    // was processed.  The event should be trashed after this, so there
                    // is no harm in restoring it.  Otherwise, a further attempt to launch
                    // the command will fail.
                    if (cmd.getEvent().getSource() == null || !cmd.getEvent().getSource().equals(cmd.getOriginalSource())) {
                    	// The source is restored when it is null or not equal to the saved one,
                    	// which may itself be null. An equal but distinct object is left in place.
                    	cmd.getEvent().setSource(cmd.getOriginalSource());
                    }
                    // Removing the head and clearing the flag under the same lock keeps the rule
                    // that taskExecuting true means the running task sits at index 0.
                    queue.remove(0);
                    queue.setTaskExecuting(false);
                }
            }
        }
        
        return cmd;
    }
    
    /**
     *  This should be called when you want to determine how many
     *  elements are queued for a particular queue.
     * 
     * @param   type
     *      Specify which queue.  Should be one of <code>BACKGROUND_QUEUE</code>
     *      or <code>FOREGROUND_QUEUE</code>.
     * @return  int
     *      The number of pending tasks on the queue. Could be <code>-1</code>
     *      if the queue is not known.
     */
    protected int getQueuedCommandCount(int type) {
        // A result of -1 marks an unknown queue type, so it is distinct from an empty queue's 0.
        int queueSize = -1;
        WmiCommandQueue queue = queueForType(type);
            
        if (queue != null) {
            synchronized(queue) {
                queueSize = queue.size();
            }
        }
        
        return queueSize;
    }
    
    /**
     *  Submit the given command to some task monitor, for execution.
     * 
     * @param   theCommand
     *      The command to execute.
     * @param   theEvent
     *      The event associated with this command.
     * @return  int
     *      The queue which the command was loaded on, or <code>NO_QUEUE</code>
     *      if it was not loaded.
     */
    public int loadCommand(WmiCommand theCommand, ActionEvent theEvent) {
        int queueLoaded = NO_QUEUE;
        boolean canLoadCommand = false;
        // Admission is decided only against the foreground queue, even for commands that will land
        // on the background queue.
        WmiCommandQueue queue = queueForType(FOREGROUND_QUEUE);
 
        // Preparse the event for a better quality of life
        // for the commands.
        synchronized(queue) {    
            if (queue.isTaskExecuting()) {
                // Safe only because of the executing invariant: a running task is always at index
                // 0.
                WmiTask cmd = (WmiTask)queue.get(0);
                if (cmd != null) {
                    // We already have a command in the queue.  Ask that command
                    // if another command may be queued behind it.
                    if (cmd.getCommand().canQueue(theCommand.getName())) {
                        // The running command decides by name whether theCommand may wait behind
                        // it. Otherwise nothing is loaded and the caller sees NO_QUEUE.
                        canLoadCommand = true;
                    }
                }
            } else {
                canLoadCommand = true;
            }
            
            if (canLoadCommand) {
                
                // Save the original source of the event so that we can restore it
                // once the command is done.
                Object originalSource = theEvent.getSource();
                ArrayList views = new ArrayList();
                WmiCommand.getViews(theEvent, views);
                // When the event's source yields no views, the active document view becomes the
                // source so that WmiCommand.getViews finds one.
                if (views.isEmpty()) {
                    WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
                    // WmiCommand relies on the getSource() method returning an Object that
                    // is a descendant of WmiView.  Otherwise it won't work.
                    theEvent.setSource(docView);
                }
                queueLoaded = queueCommand(theCommand, theEvent, originalSource);
            }
        }
        
        return queueLoaded;
    }
    
    /**
     *  Given the requested queue, do all the commands that we can.  This will
     *  pull commands off the queue in the order they were submitted, and try
     *  and run them.  If one can't run for business rules reasons, we will
     *  safely drop it and move to the next one.
     * 
     * @param   queueType
     *      The queue that we wish to dispatch.
     */
    public void performCommand(int queueType) {
        // Start the next command, once its turn comes around.
        // This guy will pull off each item.
        WmiTask cmd = null;

        // Loops until startNextCommand finds the queue empty. Tasks added while one runs, from
        // this thread or another, are run by this same loop.
        while ( (cmd = startNextCommand(queueType)) != null) {
            WmiCommand taskCommand = cmd.getCommand();
            ActionEvent taskEvent = cmd.getEvent();
            
            // This is not really "done" yet, but the sooner we can say 
            // its started, the better.
            notifyTaskStart(cmd);

            // These flags record which lock was actually obtained, so the finally block releases
            // only that one.
            boolean readLockAcquired = false;
            boolean writeLockAcquired = false;
            
            // First, find the model.  Luckily, we have
            // a nice standard way of doing this, thank
            // god.
            ArrayList allViews = new ArrayList();
            // Views are looked up again from the event, whose source loadCommand may have
            // replaced.
            WmiCommand.getViews(taskEvent, allViews); 

            WmiView taskView = null;
            if (!allViews.isEmpty()) {
                taskView = (WmiView)allViews.get(0); 
            } 

            WmiModel tempModel = (taskView != null) ? taskView.getModel() : null;
            // taskModel is null when there is no view or the view has no model. A null model
            // counts as writable, so the checks below then admit only lockTypeRequired -1 or
            // Tools.Task.TaskBrowse.
            WmiMathDocumentModel taskModel = (tempModel != null) ? tempModel.getDocument() : null;
            
            // With the model we have, we need to work out some questions.
            // First, is the view in a good 
            // state for this command?  I.e. is it the active view, or can this task
            // operate on non-active views.
            try {
                
                // Boolean to determine if this is an ok task to run for the 
                // model we currently have.  Valid if
                //      1. We have a valid model, already.
                //      2. The command doesn't really care about models.
                boolean noModelValid = (taskModel != null || taskCommand.lockTypeRequired() == -1);
                //  Determine if the model is read-only.
                boolean readOnly = (taskModel != null) ? taskModel.isReadOnly() : false;
                // And, determine if that's valid.
                boolean readOnlyValid = (!readOnly || 
                    (taskCommand.lockTypeRequired() == -1) || 
                    (taskCommand.lockTypeRequired() == 0) || isSafeReadOnlyCommand(taskCommand));
                
                // An unfortunate special case.  Because we maintain internal task lists,
                // we allow them to be executed, even without a document present.
                boolean isTaskBrowseCase = taskCommand.getName().equals("Tools.Task.TaskBrowse");
                
                // Further permissions checks. 
                if ((noModelValid || isTaskBrowseCase) && readOnlyValid) {

                    // At this point, we are reasonably sure that the operation will not
                    // just fail due to user error (i.e. they honked a command that sat on
                    // queue but is only legal in some other document type).  Thus
                    // we can lock properly, and try to dispatch the event.

                    if (taskCommand.lockTypeRequired() == 1) {
                        // A read-only model gets this far only for lock types -1 or 0 or a
                        // registered safe command. So a write lock on a read-only model is
                        // requested only for registered names.
                        writeLockAcquired = WmiModelLock.writeLock(taskModel, true);
                    }

                    else if (taskCommand.lockTypeRequired() == 0) {
                        readLockAcquired = WmiModelLock.readLock(taskModel, true);
                    }
                    
                    // Lock types other than 1 and 0, such as -1, run without taking any lock.
                    taskCommand.doCommand(taskEvent);
                }
            } catch (WmiNoReadAccessException nraE) {
                WmiErrorLog.log(nraE);
            } catch (WmiNoWriteAccessException nwaE) {
                WmiErrorLog.log(nwaE);
            } catch (RuntimeException runE) {
                // Logged exceptions are swallowed so the loop moves on to the next task. Other
                // throwables propagate, but the finally block still releases the lock and removes
                // the task.
                WmiErrorLog.log(runE);
            } finally {
                // Unlock, then notify listeners and take the task off the queue.
                if (writeLockAcquired) {
                    WmiModelLock.writeUnlock(taskModel); 
                } else if (readLockAcquired) {
                    WmiModelLock.readUnlock(taskModel); 
                }
                
                // Listeners hear of completion while the task is still at the head and before its
                // event source is restored.
                notifyTaskCompletion(cmd);
                // This must run even after a failure. Otherwise the head stays with taskExecuting
                // true, and startNextCommand would return the same task forever.
                finishActiveCommand(queueType);
            }
        }
    }
    
    /**
     *  Add a <code>WmiStatusListener</code> to the task monitor.
     * 
     * @param   listener
     *      The listener to add.
     */
    public void addStatusListener(WmiStatusListener listener) {
        // Vector keeps duplicates, so a listener added twice is notified twice. remove drops only
        // one occurrence.
        statusListeners.add(listener);
    }
    
    /**
     *  Remove a status listener from the TaskMonitor.
     * 
     * @param   listener
     *      The listener to remove.
     */
    public void removeStatusListener(WmiStatusListener listener) {
        statusListeners.remove(listener);
    }
    
    /**
     *  Notify all of the listeners that the given task has started.
     */
    protected void notifyTaskStart(WmiTask task) {
        
        // Listeners are called on whichever thread runs performCommand: the caller for foreground
        // tasks, the runner for background ones. Null entries are skipped.
        for (int i = 0; i < statusListeners.size(); i++) {
            
            WmiStatusListener listener = (WmiStatusListener)statusListeners.get(i);
            if (listener != null) {
                listener.processTaskStart(task);
            }
        }
    }
    
    /**
     *  Notify all of the listeners that the current task has completed.
     */
    protected void notifyTaskCompletion(WmiTask task) {
        
        for (int i = 0; i < statusListeners.size(); i++) {
            
            WmiStatusListener listener = (WmiStatusListener)statusListeners.get(i);
            if (listener != null) {
                listener.processTaskCompletion(task);
            }
        }
    }
    
    /**
     *  This thread runs the commands on the background queue
     *  whenever it is notified.
     */
    private class WmiBackgroundTaskRunner extends Thread {
        
        private WmiBackgroundTaskRunner() {
            super("WMI:Background Task Runner");
        }
        
        public void run() {
            boolean running = true;
            while (running) {
                try {
                    // Go to sleep until we get another background
                    // message.
                    synchronized(this) {
                        // Wait only while the background queue is empty. Each wake-up triggers
                        // one drain of the background queue, and an empty queue simply returns.
                        if (getQueuedCommandCount(BACKGROUND_QUEUE) <= 0) {
                            wait();
                        }
                    }
                } catch (java.lang.InterruptedException ie) {
                    // An interrupt ends the loop for good. Background tasks queued after that are
                    // not dispatched by this thread.
                    running = false;
                }
                
                if (running) {
                    // We were woken up, and not dying.  Let's
                    // perform a command.
                    performCommand(BACKGROUND_QUEUE);
                } 
            }
        }
    }
    
    /**
     *  This class just holds state on whether the given command queue is presently in
     *  a state where it we don't want to preempt the task that is executing.
     */
    private static class WmiCommandQueue extends ArrayList {
    	
        // Used to indicate that a task is actually executing.  This is so we don't need to
        // worry about someone getting the top of the queue who's only started, but not finished
        // executing, and yet will throw the item off the queue.
        private boolean taskExecuting = false;
        
        /**
         * @param running whether a task is executing
         */
        private void setTaskExecuting(boolean running) {
            // The flag is guarded by the queue's own monitor, the same one callers lock. The
            // nested synchronized is reentrant and does not block.
            synchronized(this) {
                taskExecuting = running;
            }
        }
        
        /**
         * @return whether a task is executing
         */
        private boolean isTaskExecuting() {
        	
            boolean isExecuting = false;
            
            synchronized(this) {
                isExecuting = taskExecuting;
            }
            
            return isExecuting;
        }
    }
    
    /**
     * Register a command as being safe for execution even when
     * the model is read-only. These commands should not make any
     * modifications to the model, nor should they throw exceptions
     * as a result of a locking failure.
     */
    public static void registerSafeReadOnlyCommand(String commandName)
    {
    	safeReadOnlyCommands.add(commandName);
    }
    
    /**
     * Returns <code>true</code> if the specified command is registered
     * as a safe read-only command.
     * 
     * @see WmiTaskMonitor#registerSafeReadOnlyCommand(String)
     */
    public static boolean isSafeReadOnlyCommand(WmiCommand command)
    {
    	// Matched by name only. Commands that share a name share this status.
    	return safeReadOnlyCommands.contains(command.getName());
    }
}
