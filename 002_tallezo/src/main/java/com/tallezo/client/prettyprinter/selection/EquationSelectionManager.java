/*
 * Holds an ordered list of selection listeners and hands each event to them in turn, using one of
 * three small dispatcher classes to choose which listener method is called. Each new manager
 * registers the shared recorder first, so it receives events ahead of listeners added later.
 * Dispatch runs over a snapshot of the list and stops at the first listener that consumes the
 * event.
 */
package com.tallezo.client.prettyprinter.selection;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manages {@link EquationSelectionListener}s. Handles dispatching all possible event types:
 * context, action, and selection.
 */
public class EquationSelectionManager {
   
    private LinkedList listeners;
    
    public EquationSelectionManager() {
        listeners = new LinkedList();
        // Register static EquationSelectionRecorder instance.
        addEquationSelectionListener(EquationSelectionRecorder.getInstance());
    }
    
    public void addEquationSelectionListener(EquationSelectionListener l) {
        listeners.add(l);
    }
    
    /**
     * Removes only the first match; a listener added twice stays registered once and keeps getting
     * events.
     */
    public void removeEquationSelectionListener(EquationSelectionListener l) {
        int i = 0;
        if ((i = listeners.indexOf(l)) > -1) {
            listeners.remove(i);
        }
    }
    
    /**
     * Also unregisters the shared recorder that the constructor added.
     */
    public void removeAllListeners() {
        listeners.clear();
    }
    
    public void fireActionEvent(EquationSelectionEvent e) {
        eventDispatch(new ActionDispatch(), e);
    }
    
    public void fireContextEvent(EquationSelectionEvent e) {
        eventDispatch(new ContextDispatch(), e);
    }
    
    public void fireSelectionEvent(EquationSelectionEvent e) {
        eventDispatch(new SelectionDispatch(), e);
    }
    
    private void eventDispatch(Dispatcher type, EquationSelectionEvent e) {
        // Listeners added or removed during this dispatch take effect from the next event on.
        Iterator it = new LinkedList(listeners).iterator();
        // The consumed check runs before each listener, so listeners after the consuming one never
        // see the event.
        while (it.hasNext() && !e.isConsumed()) { 
            try {
                EquationSelectionListener listen = (EquationSelectionListener)it.next();
                type.dispatch(listen, e);
            } catch (ConcurrentModificationException ex) { 
                // Dispatch iterates over a copy, so listeners may add or remove listeners meanwhile.
                // Any other concurrent modification ends dispatch without error.
                break; 
            }
        }
    }
    
    /**
     * Lets one dispatch loop serve all three event kinds.
     */
    interface Dispatcher {
        public void dispatch(EquationSelectionListener listener, EquationSelectionEvent e);
    }
    
    class ContextDispatch implements Dispatcher {
        public void dispatch(EquationSelectionListener t, EquationSelectionEvent e) { t.contextRequest(e); }
    }
    
    class ActionDispatch implements Dispatcher {
        public void dispatch(EquationSelectionListener t, EquationSelectionEvent e) { t.actionRequest(e); }
    }
    
    class SelectionDispatch implements Dispatcher {
        public void dispatch(EquationSelectionListener t, EquationSelectionEvent e) { t.selectionChanged(e); }
    }
}
