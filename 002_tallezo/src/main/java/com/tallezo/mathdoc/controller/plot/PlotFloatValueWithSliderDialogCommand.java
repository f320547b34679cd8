package com.tallezo.mathdoc.controller.plot;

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
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is used to make commands that display a dialog with a slider. The command
 * name should be <PARENT>.<TARGET_ATTRIBUTE> (e.g., "TRANSPARENCY").
 */
public class PlotFloatValueWithSliderDialogCommand extends PlotRunningDialogCommand
{
	/**
	 * The slider works in whole steps from 0 to SLIDER_MAX, and the double range [minValue,
	 * maxValue] is mapped linearly onto it. For [0,1], one step is 1/255, about 0.0039.
	 */
	private static boolean COMMANDS_INITIALIZED = false;
	private final int SLIDER_MAX = 255;

	/**
	 * Creating the instance is the only step here, and the reference is not kept.
	 */
	public static void loadCommands()
	{
		if( !COMMANDS_INITIALIZED )
		{
			// For Transparency, the range is always [0,1]
			new PlotFloatValueWithSliderDialogCommand("Transparency.TRANSPARENCY", GfxAttributeKeys.TRANSPARENCY_KEY, false, false, 0.0, 1.0);
		}
	}
	private JSlider slider = null;
	private double minValue;
	private double maxValue;
	
	private double value;
	
	public PlotFloatValueWithSliderDialogCommand( String commandName, InheritedAttributeKey key, boolean animatable, double minValue, double maxValue )
	{
		this( commandName, key, animatable, false, minValue, maxValue);
	}
	
	/**
	 * The slider and option pane are built once per command, and every run of doCommand reuses
	 * them.
	 */
	public PlotFloatValueWithSliderDialogCommand( String commandName, InheritedAttributeKey key, boolean animatable, boolean topLevel, double minValue, double maxValue )
	{
		super(commandName, key, null, animatable,topLevel);
		this.minValue = minValue;
		this.maxValue = maxValue;

		slider = new JSlider();
		slider.setMinimum(0);
		slider.setMaximum(SLIDER_MAX);
		// 255/4.0 = 63.75, which truncates to a tick every 63 steps.
		slider.setMajorTickSpacing((int)(SLIDER_MAX/4.0));
		Hashtable labelTable = new Hashtable();
		// Only the two ends are labelled, and they show the real range rather than slider steps.
		labelTable.put( new Integer( 0 ), new JLabel(Double.toString(minValue) ));
		labelTable.put( new Integer( SLIDER_MAX ), new JLabel(Double.toString(maxValue) ));
		slider.setLabelTable( labelTable );
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		pane.add(Box.createHorizontalGlue());
		pane.add(slider);
		pane.add(Box.createHorizontalGlue());
		
		optionPane = new JOptionPane(pane);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		
		// The listener is added last, so setting the bounds above cannot reach
		// updateForValueChange before optionPane exists.
		slider.addChangeListener(new SliderChangeListener());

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
    	// Reads the current value under a read lock and positions the slider to match. It then
    	// shows the modal dialog. The slider listener applies changes live while it is open, and
    	// Cancel rolls them back.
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
	    			value = theKey.getFloatValue(attrModel);
					initialValue = theValue;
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
    		// Cleared before the slider is moved so the first slider change, that move included,
    		// does not undo an edit made before this dialog opened.
    		updatesWereMade = false;
    		// Force the slider to the initial value. The slider position is
    		// (int)(255 * (value - min) / (max - min)). For example, 0.5 in [0,1] gives 127.
    		slider.setValue( (int)(SLIDER_MAX*(value - minValue)/(maxValue - minValue)) );
    		final WmiUndoManager undoManager = modelToModify.getDocument().getUndoManager();

    		undoManager.makeLastEditCoalescable(false); // prepare to coalesce all
    													// our actions.

    	    final String dialogTitle = getResource(getName() + TITLE_KEY_STRING);
    	        
    	    final JDialog dialog = optionPane.createDialog(docView, dialogTitle);
    	    dialog.setResizable(true);
    		dialog.pack();
    		    		
    		// The dialog is placed next to the plot only when a 2D plot view is found. Otherwise
    		// it keeps its default position.
    		final Plot2DView view = plotView.findPlotView();
    		if( view != null )
    		{
    			PlotCommand.positionDialog(dialog, view);
    		}

    		// The dialog from createDialog is modal, so this call returns only after it closes.
    		dialog.setVisible(true);
    		
    	    // Handle the answer.
    	    Object answer = optionPane.getValue();
    	    // Any answer that is not an Integer, including null, is treated as cancel.
    	    int nAnswer = JOptionPane.CANCEL_OPTION;
    	    if( answer instanceof Integer )
    	    {
    	        nAnswer = ((Integer)answer).intValue();
    	    }
    	    switch( nAnswer )
    	    {
    	    	// Live edits replace one another, so at most one edit is left. A single undo
    	    	// restores the value from before the dialog, and OK leaves it in place. With no live
    	    	// edit there is nothing to undo.
    	    	case JOptionPane.CANCEL_OPTION:
    	    		{
    	    			if( updatesWereMade && WmiModelLock.writeLock(modelToModify, true) )
		    			{
    	    				try
    	    				{
		    					// Undo any changes fired from the target.
				    			undoManager.undo();
				    			// Clearing redo keeps the cancelled edit from being redone.
				    			undoManager.clearRedo();
    	    				}
    	    				finally
    	    				{
    	    					WmiModelLock.writeUnlock(modelToModify);
    	    				}
		    			}
    	    		}
    	    		break;
    	    }
    	}
    }

	/**
	 * Commands whose name contains "Animation" are enabled only when the 2D plot model is an
	 * animation.
	 */
	public boolean isEnabled( WmiView selectedView )
	{
		boolean isEnabled = super.isEnabled(selectedView);
		if( isEnabled )
		{
			PlotView plotView = getPlotView(selectedView);
	        Plot2DView view2D = plotView == null? null: plotView.findPlotView();
	        Plot2DModel model = view2D == null? null: (Plot2DModel)view2D.getModel();
	        String name = getName();
	        if( name != null && name.indexOf("Animation") > -1 )
	        {
	        	isEnabled = model != null && model.isAnimation();
	        }
		}
		return isEnabled;
	}

	/**
	 * Fires on every slider move, so the model follows the slider while it is dragged.
	 */
	private class SliderChangeListener implements ChangeListener
    {
        public void stateChanged(final ChangeEvent e)
        {    
        	// Map the slider position back onto [minValue, maxValue]
        	value = slider.getValue()/(double)SLIDER_MAX * (maxValue - minValue) + minValue;
        	// Stored boxed for applyValue. For example, step 127 of 255 in [0,1] gives about
        	// 0.498.
        	theValue = new Double(value);

   			// Do the update
    		updateForValueChange();
        }
    }
	
}
