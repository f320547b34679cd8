package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPosition;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.RuntimePlatform;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * Shared page-move logic. Subclasses supply only the direction, +1 or -1.
 */
public abstract class WmiMovePageCommand extends WmiNavigationCommand
{

    /**
     * Constructor for a Page Move command. We put some methods in here that are
     * common to moving up / down a page, then the subclasses just need to
     * configure the direction in which they're going.
     *
     * @param commandName
     */
    protected WmiMovePageCommand(String commandName)
    {
        super(commandName);
    }

    /**
     * Override doCommand from the super class. Moves by one visible page, or
     * to the start or end of the document when the target position lies
     * outside of it.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException
    {
        WmiView view;

        view = getView(evt);
        if (view != null)
        {
            WmiMathDocumentView docView;
            Rectangle vRegion;
            WmiPositionMarker marker;

            docView = view.getDocumentView();
            vRegion = docView.getVisibleRegion();
            boolean doMove = false;
            int xPos = 0;
            int yPos = 0;
            if (RuntimePlatform.isMac() && !isSelectionCommand())
            {
                // Target is one visible region above or below the current one
                doMove = true;
                xPos = vRegion.x;
                // The target is the visible region shifted by one height. Example: y=1000 and
                // height=600 give 400 going up and 1600 going down.
                yPos = (this.getDirection() < 0) ? vRegion.y - vRegion.height : vRegion.y + vRegion.height;
            }
            else
            {
                marker = docView.getPositionMarker();
                if (marker != null)
                {
                    Rectangle mBounds;

                    doMove = true;
                    mBounds = marker.getBounds();
                    // x is the marker centre. y is one visible height beyond the marker's top or
                    // bottom edge. Example: marker y=500, h=20, view height 600 give -100 up
                    // (document start) and 1120 down.
                    xPos = mBounds.x + (mBounds.width / 2);
                    yPos = (this.getDirection() < 0) ? mBounds.y - vRegion.height : mBounds.y
                        + mBounds.height
                        + vRegion.height;
                }
            }

            if (doMove)
            {
                // A target above the document delegates to the document-start command, looked up
                // by name, and skips the page move.
                if (yPos < 0)
                {
                    // Move to top of document
                    WmiCommand command;

                    command = WmiCommand.getCommandProxy((isSelectionCommand()) ? "select.document.start"
                        : "move.document.start");
                    try
                    {
                        command.doCommand(evt);
                    }
                    catch (WmiNoWriteAccessException ex)
                    {
                        WmiErrorLog.log(ex);
                    }
                    doMove = false;
                }
                else if (yPos > docView.getHeight())
                {
                    // Move to end of document
                    WmiCommand command;

                    // A target past the document height delegates to the document-end command
                    // instead.
                    command = WmiCommand.getCommandProxy((isSelectionCommand()) ? "select.document.end"
                        : "move.document.end");
                    try
                    {
                        command.doCommand(evt);
                    }
                    catch (WmiNoWriteAccessException ex)
                    {
                        WmiErrorLog.log(ex);
                    }
                    doMove = false;
                }

                if (doMove)
                {
		    // On Mac, when not selecting, a page move only scrolls to the target point.
		    if (RuntimePlatform.isMac() && !isSelectionCommand())
		    {
			// In Mac moving up or down a page should be equivalent to actually scrolling a page
			// And when you're not selecting
			docView.setScrollPosition(xPos, yPos, true);
		    } else {
                    moveTo(docView, xPos, yPos);
                }
            }
        }
    }
    }

    /**
     * Places the caret, or extends the selection, at the view position nearest the given document
     * point.
     */
    private void moveTo(WmiMathDocumentView docView, int xPos, int yPos) throws WmiNoReadAccessException
    {
        WmiViewPosition pos;
        WmiViewNavigator navigator;

        pos = WmiViewUtil.findNearestView(docView, new Point(xPos, yPos));
        navigator = new WmiViewNavigator(pos.getView(), pos.getOffset(), isSelectionCommand());
        navigator.updateMarker();
    }

    /**
     * Return the direction to use in the page command. Values are +/- 1.
     *
     * @return
     */
    protected abstract int getDirection();

    /*
     * (non-Javadoc)
     *
     * @see com.tallezo.mathdoc.controller.navigation.WmiNavigationCommand#
     * updatePosition
     * (com.tallezo.mathdoc.controller.navigation.WmiViewNavigator)
     */
    public boolean updatePosition(WmiViewNavigator navigator) throws WmiNoReadAccessException
    {
        // Returns false because all positioning is done in doCommand.
        return false;
    }

}
