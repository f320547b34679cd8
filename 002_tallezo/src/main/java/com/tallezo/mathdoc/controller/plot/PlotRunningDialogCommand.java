package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

/**
 * Base for dialog commands that apply each change to the model while the dialog is open.
 * Subclasses set modelToModify and reset updatesWereMade before showing the dialog, and undo on
 * cancel.
 */
public class PlotRunningDialogCommand extends PlotSingleAttributeCommand
{
	protected JOptionPane optionPane = null;
	/**
	 * While this is null, updateForValueChange does nothing.
	 */
	protected AbstractPlotModel modelToModify = null;
	/**
	 * True once an edit has been applied in this dialog session. The next change undoes it first,
	 * so at most one live edit exists at a time.
	 */
	protected boolean updatesWereMade = false;
	protected Object initialValue;
	/**
	 * Appended to the command name to find the title resource, for example
	 * "Linestyle.THICKNESS.title".
	 */
	protected final static String TITLE_KEY_STRING = ".title";

	public PlotRunningDialogCommand( String commandName, InheritedAttributeKey key, Object theValue, boolean animatable, boolean topLevel )
	{
		super(commandName, key, theValue, animatable, topLevel );
	}

	/**
     * Applies the current value to the model on the event thread, replacing
     * any earlier change made while the dialog was open.
	 */
	protected void updateForValueChange()
	{
		Object answer = optionPane.getValue();
		// While the dialog has no answer yet, getValue is not an Integer, so it counts as OK
		// and live updates go through.
		int nAnswer = JOptionPane.OK_OPTION;
		if (answer instanceof Integer)
		{
			nAnswer = ((Integer)answer).intValue();
		}
		// only update while the dialog has no answer yet or for the last value taken on OK
		if( nAnswer == JOptionPane.OK_OPTION && modelToModify != null )
		{
			Runnable performUpdate = new Runnable() {
                public void run()
                {
                    // The write lock is taken before the update lock, and they are released in
                    // reverse order by the nested finally blocks.
                    if (WmiModelLock.writeLock(modelToModify, true))
                    {
                        try
                        {
                            // An advisory lock on the update. It can be updated, the user just doesn't want
                            // the action doubled.
                            if (WmiModelLock.updateLock(modelToModify, true))
                            {
                                // This block should contain the main update calls.
                                WmiMathDocumentModel documentModel = modelToModify.getDocument();
                                WmiUndoManager undoManager = documentModel.getUndoManager();
                                try
                                {
                                    // Undoing the previous live edit before applying the new one
                                    // leaves a single edit. Clearing redo drops the intermediate
                                    // value.
                                    if (updatesWereMade)
                                    {
                                        undoManager.undo();
                                        undoManager.clearRedo();
                                    }
                                    else
                                    {
                                        // We've done one update.
                                        updatesWereMade = true;
                                    }
                                    // Update the value in the model
                                    applyValue(modelToModify);
                                    documentModel.update(getResource(UNDO_KEY));
                                }
                                catch (WmiNoReadAccessException e)
                                {
                                    WmiErrorLog.log(e);
                                }
                                catch (WmiNoUpdateAccessException e)
                                {
                                    WmiErrorLog.log(e);
                                }
                                finally
                                {
                                    WmiModelLock.updateUnlock(modelToModify);
                                }
                            }
                        }
                        catch (WmiNoWriteAccessException e)
                        {
                            WmiErrorLog.log(e);
                        }
                        finally
                        {
                            WmiModelLock.writeUnlock(modelToModify);
                        }
                    }
                }
            };
            // Runs at once on the event thread so changes are applied in the order they happen.
            // Other threads queue it instead.
            if (EventQueue.isDispatchThread())
            {
                performUpdate.run();
            }
            else
            {
                EventQueue.invokeLater(performUpdate);
            }
		}
	}
}
