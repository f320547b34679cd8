package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.controller.Wmi2DEntryMode;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.event.ActionEvent;

/**
 * Abstract command responsible for toggling between the different 2D entry modes.
 */
public abstract class WmiToggleEntryModeCommand extends WmiCommand
{
    private static final String RESOURCE_LOCATION = "com.tallezo.mathdoc.controller.edit.resources.Edit";

    /**
     * Instantiate a new 2D entry mode toggle command.
     * 
     * @param commandName
     *            The command name
     */
    protected WmiToggleEntryModeCommand(String commandName)
    {
        super(commandName);
    }

    /**
     * Toggle this command. If the current entry mode matches that of the command, switch back to standard entry mode.
     * Otherwise, place the entry mode in the one prescribed by the method getEntryMode().
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Get document view
        WmiMathDocumentView documentView = getDocumentView(e);

        // Check if this is a valid context for this command toggle
        if (documentView != null && isEnabled(documentView)) {
            // Get the context manager
            WmiContextManager contextManager = documentView.getContextManager();

            // Check the current entry mode
            Wmi2DEntryMode entryMode = contextManager.getEntryMode();
            // A mode other than this command's is replaced by this command's mode. This command's
            // own mode is reset to standard, so two invocations restore standard entry.
            if (!entryMode.equals(this.getEntryMode())) {
                contextManager.updateEntryMode(this.getEntryMode());
            } else {
                contextManager.updateEntryMode(WmiContextManager.EM_STANDARD);
            }
        }
    }

    /**
     * Return the entry mode of this command.
     * 
     * @return The entry mode
     */
    protected abstract Wmi2DEntryMode getEntryMode();

    /**
     * Returns the .properties file containing the UI text strings
     */
    protected String getResourcePath()
    {
        return RESOURCE_LOCATION;
    }

    /**
     * The toggling of the entry mode is possible when located inside math that is not in a nested container
     */
    public boolean isEnabled(WmiView view)
    {
        boolean enabled = false;

        WmiMathDocumentView documentView = view.getDocumentView();

        if (documentView != null) {
            // check if we're at a valid position
            WmiPositionMarker marker = documentView.getPositionMarker();
            if (marker != null) {
                boolean isInSubcontainer = false;

                // check if this is the main document view or a nested container
                WmiView markerView = marker.getView();
                if (markerView != null) {
                    WmiScrollableContainerView container = WmiViewUtil.findEnclosingContainer(markerView);
                    // Without an enclosing container, the caret is treated as top level.
                    if (container != null) {
                        isInSubcontainer = !container.isDocumentView();
                    }
                }
                if (!isInSubcontainer) {
                    WmiModelPosition modelPos = marker.getModelPosition();
                    // Only a math model at the caret enables the command. Text positions leave it
                    // disabled, unlike the edit-mode toggle.
                    if (modelPos.getModel() instanceof WmiMathModel) {
                        enabled = true;
                    }
                }
            }
        }

        return enabled;
    }
}
