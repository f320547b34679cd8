package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.controller.plot.PlotCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.plot.Plot2DCanvasView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

/**
 * Module providing common behavior for Apply-Revert dialogs of
 * the plot component which support Apply, Revert, OK and Cancel buttons.
 */
public abstract class AbstractPlotAxisApplyRevertDialogCommand extends PlotCommand{
		
	/**
	 * Plot view model whose axes the dialog edits.
	 */
	protected Plot2DViewModel viewModel;
	
	/**
	 * Reference to the dialog whose Panel associated with categories of properties;
	 * e.g. "Ticks", "Labels".
	 */
	protected AbstractPlotAxisApplyRevertDialog dialog;
	
	/**
	 * Convenience method for getting the Dialog component used with this command object.
	 * @return a newly created dialog, also stored in {@link #dialog}
	 */
	private AbstractPlotAxisApplyRevertDialog getDialog(){
		// Each call creates a new dialog and replaces the stored one. Nothing is reused between
		// commands.
		this.dialog = createDialog();
		return this.dialog;
	}
	
	/**
	 * Called from within {@link #doCommand(ActionEvent)}.
	 * 
	 * @return a dialog instance
	 */
	protected abstract AbstractPlotAxisApplyRevertDialog createDialog();

	/**
	 *  Only a partial setup is required to construct a command which knows how
	 *  to process one of its dialogs.
	 *  
	 * @param name a resource key providing this command's name
	 */
	public AbstractPlotAxisApplyRevertDialogCommand(String name){
		super(name);
	}

	/**
	 * Walks from the plot view to the canvas, then to its first child view's model, which is cast
	 * to Plot2DViewModel. A null at any step ends the command without showing anything.
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		PlotView plotView = getPlotView(e);
		if (plotView != null){
			Plot2DCanvasView view = plotView.findPlotView().getPlotCanvas();			
			if (view != null){		
				this.viewModel = (Plot2DViewModel)view.getView(0).getModel();
				if (this.viewModel != null){
					AbstractPlotAxisApplyRevertDialog dialog = getDialog();
					dialog.setViewModel(this.viewModel);
					positionDialog(dialog, (WmiPositionedView)(view.getParentView()));
					// Marked before the dialog opens so that this session's Apply edits cannot
					// merge with earlier edits, and Revert or OK touch only this session.
					this.viewModel.getDocument().getUndoManager().makeLastEditCoalescable(false);
					// The write lock is held for as long as the dialog is shown. applyAction
					// checks for an existing lock and takes and releases one only when none is
					// held.
					boolean hasLock = WmiModelLock.writeLock(this.viewModel, true);
					
					// Lock the model while the dialog is shown
					if (hasLock){
						try{
							// On OK, changes not yet applied are applied. On Cancel, edits already
							// applied by Apply stay in the document.
							if (dialog.showDialog() == AbstractPlotAxisApplyRevertDialog.OK_VALUE){
								if (dialog.hasUnappliedChanges()){
									dialog.applyAction();
								}
							}
						}finally{
							// Unlock the plot's viewModel
							WmiModelLock.writeUnlock(this.viewModel);
						}
					}
				}
			}
		}
	}	
}
