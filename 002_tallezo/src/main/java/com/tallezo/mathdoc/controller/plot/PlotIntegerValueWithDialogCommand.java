/*
 * Opens a modal OK/Cancel dialog with a spin control that edits one integer plot attribute, such
 * as line thickness, symbol size or frame rate, and applies each spin change to the plot while the
 * dialog is open. doCommand reads the current value under a read lock, registers this object as
 * the spinner's target and blocks on the dialog. valueChangeNotify passes each new value to the
 * inherited updateForValueChange, which replaces the previous live edit. On OK the last live edit
 * stays, and on Cancel it is undone.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.components.WmiNumFormatDelegate;
import com.tallezo.mathdoc.components.WmiToolBarSpinControl;
import com.tallezo.mathdoc.components.WmiToolBarSpinTarget;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotTopLevelAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PlotIntegerValueWithDialogCommand extends PlotRunningDialogCommand implements WmiToolBarSpinTarget
{
	private static boolean COMMANDS_INITIALIZED = false;

	/**
	 * Creates the three spin-value commands. FRAMERATE goes through the three-argument
	 * constructor, so it is built with topLevel false.
	 */
	public static void loadCommands()
	{
		if( !COMMANDS_INITIALIZED )
		{
			new PlotIntegerValueWithDialogCommand("Linestyle.THICKNESS", GfxAttributeKeys.LINETHICKNESS_KEY, false, false);
			new PlotIntegerValueWithDialogCommand("Symbol.SYMBOLSIZE", GfxAttributeKeys.SYMBOLSIZE_KEY, false, false);
			new PlotIntegerValueWithDialogCommand("Animation.FRAMERATE", PlotTopLevelAttributeSet.FRAMERATE_KEY, true);
			
		}
		
	}
	private WmiToolBarSpinControl spinner = null;

	public PlotIntegerValueWithDialogCommand( String commandName, InheritedAttributeKey key, boolean animatable )
	{
		this(commandName, key, animatable, false );
	}
	
	public PlotIntegerValueWithDialogCommand( String commandName, InheritedAttributeKey key, boolean animatable, boolean topLevel )
	{
		super(commandName, key, null, animatable, topLevel);
		
		spinner = new WmiToolBarSpinControl();
		WmiNumFormatDelegate fmtDelegate = new WmiNumFormatDelegate()
		{
			
			// There is no upper bound here: 0.4 or -3 becomes 1.0, while 12.0 passes unchanged.
			public float rangeClamp( float rawValue )
			{
				// Values below 1 are clamped to 1.
				if( rawValue < 1.0f )
				{
					rawValue = 1.0f;
				}
				return rawValue;
			}
			
		};
		spinner.setFormatDelegate(fmtDelegate);

		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		pane.add(Box.createHorizontalGlue());
		pane.add(spinner);
		pane.add(Box.createHorizontalGlue());
		
		optionPane = new JOptionPane(pane);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

	}
	
    /**
     * Handles the execution of the command.
     * 
     * @param actionEvent -
     *            the source of the execution's ActionEvent.
     * 
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void doCommand(ActionEvent actionEvent) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	PlotView plotView = getPlotView(actionEvent);
    	if( plotView != null )
    	{
    	    final WmiMathDocumentView docView = plotView.getDocumentView();
    	    if( docView == null )
    	    {
    	        return;
    	    }
        	modelToModify = (AbstractPlotModel)plotView.getModel();
        	
	    	if( WmiModelLock.readLock(modelToModify, true) )
	    	{
	    		try
	    		{
	    			PlotAttributeSet attrModel = (PlotAttributeSet)modelToModify.getAttributesForRead();
	    			int value = theKey.getIntValue(attrModel);
	    			// Here when the model owns the value, set the value in the dialog
	    			spinner.setControlValue(value);
	    		}
	    		catch ( WmiNoReadAccessException e )
	    		{
	    			WmiErrorLog.log(e);
	    		}
	    		finally
	    		{
	    			WmiModelLock.readUnlock(modelToModify);
	    		}
	    	}
    		// Cleared before the spinner can fire, so the first change in this session is applied
    		// on top of the model instead of undoing an edit made before the dialog opened.
    		updatesWereMade = false;
    		final WmiUndoManager undoManager = modelToModify.getDocument().getUndoManager();

    		undoManager.makeLastEditCoalescable(false); // prepare to coalesce all
    													// our actions.

	        final String dialogTitle = getResource(getName() + TITLE_KEY_STRING);
	        
	        final JDialog dialog = optionPane.createDialog(docView, dialogTitle);
	        dialog.setResizable(true);
    		dialog.pack();
    		    		
    		final Plot2DView view = plotView.findPlotView();
    		if( view != null )
    		{
	    		PlotCommand.positionDialog(dialog, view);
    		}

    		// The target is registered only while the modal dialog is up. setVisible blocks until
    		// the dialog closes, and the target is removed afterwards, so spin changes outside the
    		// dialog do not touch the model.
    		spinner.addTarget(this);

    		dialog.setVisible(true);

			// Handle the answer.
			Object answer = optionPane.getValue();
			// A dialog closed without a button press leaves a non-Integer value, which falls back
			// to Cancel and so rolls back the live edit.
			int nAnswer = JOptionPane.CANCEL_OPTION;
			if (answer instanceof Integer)
			{
				nAnswer = ((Integer) answer).intValue();
			}
			if( nAnswer == JOptionPane.OK_OPTION )
			{
				// This runs before removeTarget, so any change it reports still reaches
				// valueChangeNotify. By now the pane's value is already OK, which
				// updateForValueChange requires before it applies anything.
				spinner.synchronizeValueWithDisplay(); // Do one last update to transfer the value.
			}
			spinner.removeTarget(this);
			
			switch (nAnswer)
			{
				case JOptionPane.CANCEL_OPTION:
		    			// Each live update undoes the previous one before applying its own, so at
		    			// most one edit remains. One undo restores the value from before the
		    			// dialog, and with no live edit nothing is undone.
		    			if( updatesWereMade && WmiModelLock.writeLock(modelToModify, true) )
		    			{
		    				try
		    				{
		    					// Undo any changes fired from the target.
				    			undoManager.undo();
				    			undoManager.clearRedo();
		    				}
		    				finally
		    				{
		    					WmiModelLock.writeUnlock(modelToModify);
		    				}
		    			}
					break;
			}

    	}
    }

	public void valueChangeNotify( int direction, float newValue )
	{
		// The float is truncated toward zero, so 2.9 becomes 2.
		theValue = new Integer((int)newValue);
		updateForValueChange();
	}

	public boolean isEnabled( WmiView selectedView )
	{
		boolean isEnabled = super.isEnabled(selectedView);
		if( isEnabled )
		{
			PlotView plotView = getPlotView(selectedView);
	        Plot2DView view2D = plotView == null? null: plotView.findPlotView();
	        Plot2DModel model = view2D == null? null: (Plot2DModel)view2D.getModel();
	        String name = getName();
	        // Commands whose name contains "Animation", such as Animation.FRAMERATE, are enabled
	        // only when the enclosing 2D plot model is an animation. A missing view or model
	        // disables them.
	        if( name != null && name.indexOf("Animation") > -1 )
	        {
	        	isEnabled = model != null && model.isAnimation();
	        }
		}
		return isEnabled;
	}
}
