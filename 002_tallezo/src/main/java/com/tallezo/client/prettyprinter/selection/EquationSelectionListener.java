package com.tallezo.client.prettyprinter.selection;

/**
 * Receives the events that an EquationSelectionManager dispatches. A listener may consume an
 * event to keep it from the listeners after it.
 */
public interface EquationSelectionListener {

    public void contextRequest(EquationSelectionEvent e);

    public void actionRequest(EquationSelectionEvent e);

    public void selectionChanged(EquationSelectionEvent e);
}
