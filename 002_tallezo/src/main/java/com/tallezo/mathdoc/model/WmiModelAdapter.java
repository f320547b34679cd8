/*
 * Gives each listener callback an empty body, so a subclass overrides only the notifications it
 * cares about and inherits do-nothing handling for the rest.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiModelAdapter implements WmiModelListener {
    public void createEditNotify(WmiUndoableEdit edit) {
    }

    public void createNotify(WmiModel source) throws WmiNoReadAccessException {
    }

    public void destroyNotify(WmiModel source) {
    }

    public void endEditNotify(WmiUndoableEdit edit) {
    }

    /**
     * Ignores the offset and marker flag; position updates are silently dropped unless a subclass
     * overrides this.
     */
    public void positionUpdateNotify(WmiModel source, int offset, boolean showMarker) throws WmiNoReadAccessException {
    }

    public void redoNotify(WmiUndoableEdit edit) {
    }

    public void releaseEditNotify(WmiUndoableEdit edit) {
    }

    public void removeNotify(WmiModel source) {
    }

    public void undoNotify(WmiUndoableEdit edit) {
    }

    public void updateBeginNotify(WmiModel source) {
    }

    public void updateCompleteNotify(WmiModel source) {
    }

    public void updateNotify(WmiModel source) throws WmiNoReadAccessException {
    }
}
