package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.dialog.WmiDialogCheckBox;
import com.tallezo.mathdoc.dialog.WmiDialogColorSelectButton;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.dialog.WmiDialogRadioButton;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Provides functionality shared by various plot dialogs which provide Apply, Revert, Okay and Cancel buttons.
 * The apply and revert buttons provide an incremental means to modify a plot's properties, whereas the okay and cancel
 * buttons behave similar to other dialogs: clicking OK signals one is finished working with the dialog whereas clicking
 * cancel dismisses it.
 * 
 * <p>
 * Note: the Revert button provides behavior different from other mechanisms which allow one to revert changes made
 * thus far in standard dialogs (e.g. clicking cancel; hitting the revert button on a preference panel, et cetera).
 * This implementation uses the {@link WmiUndoManager} to accumulate changes. By "committing" the changes at each
 * activation of the apply button and leveraging the Undo manager, the revert button simply retracts the most recent
 * set of edits.
 */
public abstract class AbstractPlotAxisApplyRevertDialog extends WmiDialog {

	/**
	 * The X and Y axis-mode attribute keys, shared with subclasses.
	 */
	protected static final InheritedAttributeKey[] KEYS = new InheritedAttributeKey[]{
			PlotAxisAttributeSet.X_AXIS_MODE_KEY,
			PlotAxisAttributeSet.Y_AXIS_MODE_KEY
	};
	
	/**
	 * Path to this dialog's resource file.
	 */
	private static final String RESOURCE_PATH = "com.tallezo.mathdoc.controller.plot.axis.resources.Axis";
	
	/**
	 * One of the possible return values for showDialog().
	 */
	public static final int CANCEL_VALUE = 0;
	
	/**
	 * One of the possible return values for showDialog().
	 */
	public static final int OK_VALUE = 1;
	
	/**
	 * Base string to use when determining resource key names; do not prepend this value with a dot.
	 */
	protected static final String NAME = "AxisProperties";
	
	/**
	 * String to append to the value provided by this dialog's implementor in its {@link #getUndoKey()}
	 * when determining this dialogs undo-redo behavior. One should not have to prepend this value with a dot.
	 */
	protected static final String UNDO = ".undo";
	
	/**
	 * String to append to the {@link #NAME} attribute when determining the dialog's title.
	 */
	protected static final String TITLE = ".dialog-title";

	/**
	 * String to append to {@link #NAME} to determine the Apply button's label.
	 */
	protected static final String LABEL_APPLY = ".label-apply";
	
	/**
	 * String to append to {@link #NAME} to determine the Default button's label.
	 */
	protected static final String LABEL_DEFAULT = ".label-default";
	
	/**
	 * String to append to {@link #NAME} to determine the Revert button's label.
	 */
	protected static final String LABEL_REVERT_ALL = ".label-revert-all";
	
	/**
	 * Prefix to the X Axis tick category ("prefix" being a token to which one appends additional descriptive information).
	 */
	protected static final String LABEL_X_AXIS = ".label-xaxis";
	
	/**
	 * Prefix to the Y Axis tick category ("prefix" being a token to which one appends additional descriptive information).
	 */
	protected static final String LABEL_Y_AXIS = ".label-yaxis";
	
	/**
	 * Resource bundle key specifying this dialog's default title.
	 */
	protected static final String TITLE_KEY = NAME + TITLE;
	
	/**
	 * Resource bundle key specifying the label to use for this dialog's Apply action.
	 */
	protected static final String LABEL_APPLY_KEY = NAME + LABEL_APPLY;
	
	/**
	 * Resource bundle key specifying the label to use for this dialog's Revert action.
	 */
	protected static final String LABEL_REVERT_ALL_KEY = NAME + LABEL_REVERT_ALL;

	/**
	 * Resource bundle key specifying the value to use as the prefix for X Axis tick categories.
	 */
	protected static final String LABEL_X_AXIS_KEY = NAME + LABEL_X_AXIS;
	
	/**
	 * Resource bundle key specifying the value to use as the prefix for Y Axis tick categories.
	 */
	protected static final String LABEL_Y_AXIS_KEY = NAME + LABEL_Y_AXIS;
	
	/**
	 * Resource bundle key indicating the value to use as the label for a series' tick-number selector.
	 */
	protected static final String LABEL_TICK_NUMBER = NAME + ".label-tick-number";
	
	/**
	 * Resource bundle key indicating the value to use as the label for a series' subtick-number selector.
	 */
	protected static final String LABEL_SUBTICK_NUMBER = NAME + ".label-subtick-number";

	/**
	 * Resource bundle key indicating the value to use as the label for a series' use-data-extents checkbox.
	 */
	protected static final String LABEL_USE_DATA_EXTENTS = NAME + ".label-use-data-extents";

	/**
	 * Resource bundle key indicating the value to use as the label for a series' adjust-to-pi-multiple checkbox.
	 */
	protected static final String LABEL_PI_MULTIPLE = NAME + ".label-pi-multiple";

	/**
	 * Documents viewModel used for getting and setting values via this dialog.
	 */
	private Plot2DViewModel viewModel;
	
	protected WmiDialogButton applyButton;
	protected WmiDialogButton revertButton;

	/**
	 * Whether an update has been sent to the document by an Apply action. This is useful in knowing if we should
	 * bother managing the (removal of the) edits installed with the undo manager.
	 */
	private boolean updateSent = false;
	
	/**
	 * Indicate whether an unapplied change should result in an attempt to assign the change to the model.
	 * If true then the update should be pushed to the model. If false, then all changes have been applied.
	 */
	private boolean updateRequired;
	
	/**
	 * The return value the client gets from calling showDialog(). This should be set on each OK or Cancel.
	 */
	private int returnValue;	
	
	/**
	 * @param owner reference to a parent frame used to give focus to the dialog.
	 */
	public AbstractPlotAxisApplyRevertDialog(Frame owner) {
		super(owner);
		layoutDialog();
	}

	/**
	 * @param owner reference to a parent dialog used to give focus to this dialog.
	 */
	public AbstractPlotAxisApplyRevertDialog(JDialog owner) {
		super(owner);
		layoutDialog();
	}
	
	/**
	 * @return a resource key representing the edit action used by the undo/redo manager for the changes introduced
	 * by this dialog.
	 */
	protected abstract String getUndoKey();

	/**
	 * Determine if there are changes that have not been applied thus far.
	 * 
	 * @return <code>true<code> when there are changes that need to be applied;
	 * 			<code>false<code> when all changes have been applied.
	 */
	protected abstract boolean hasUnappliedChanges();

	/**
	 * Apply the dialog's pending changes to the view model.
	 * 
	 * @throws WmiNoWriteAccessException 
	 * @throws WmiNoReadAccessException 
	 */
	protected abstract void applyChanges() throws WmiNoWriteAccessException, WmiNoReadAccessException;

	/**
	 * Create the contents of this dialog, not including Apply-Revert-Okay-Cancel buttons or almost any other action button.
	 * 
	 * @return a reference to the dialog's main panel component.
	 */
	protected abstract JPanel createMainPanel();

	/**
	 * Inspect the given viewModel and inform the UI components in this dialog which represent its tick mark attributes.
	 * 
	 * @param viewModel
	 * @throws WmiNoReadAccessException 
	 */
	protected abstract void updateUI(Plot2DViewModel viewModel) throws WmiNoReadAccessException;

	/**
	 * Show this dialog's UI to the user.
	 * 
	 * @return <code>AbstractPlotAxisApplyRevertDialog.OK_VALUE</code> if the user clicks the OK button;
	 * 		   <code>AbstractPlotAxisApplyRevertDialog.CANCEL_VALUE</code> if the user clicks the Cancel button.
	 */
	public int showDialog() {
		// returnValue starts at 0, which equals CANCEL_VALUE, and only okAction and cancelAction
		// change it. It is read once setVisible returns.
		setVisible(true);
		return this.returnValue;
	}
	
	private void setReturnValue(int value) {
		this.returnValue = value;
	}
	
	/**
	 * Install a new viewModel into this dialog. The UI will automatically be updated to reflect the new viewModel's values.
	 * 
	 * @param viewModel possibly <code>null</code> model which should be used in the UI.
	 * @throws WmiNoReadAccessException 
	 * 			when the viewModel is being changed asynchronously. The viewModel should be safeguarded using a read lock or explicitly
	 * 		    accessed within the AWT thread.
	 */
	public void setViewModel(Plot2DViewModel viewModel) throws WmiNoReadAccessException {
		// The flags are reset after updateUI, so a newly installed model starts with nothing to
		// apply and nothing to revert, whatever loading the widgets triggered.
		this.viewModel = viewModel;
		updateUI(this.viewModel);

		updateRequired = false;
		updateSent = false;
	}
	
	/**
	 * Apply any changes made via this dialog.
	 * 
	 */
	public final void applyAction(){
		// Apply changes from the dialog's UI to the viewModel and
		// issue an update to the document.
		if (this.hasUnappliedChanges()){
			// Records whether this call took the lock, so it releases only a lock it took itself.
			// While doCommand shows the dialog, it already holds a write lock on this model.
			boolean lockedLocally = false;
			boolean hasLock = WmiModelLock.hasLock(this.viewModel, WmiModelLock.WRITE_LOCK);
			// Take a write lock only if none is held; release it on exit only if it was taken here.
			if (!hasLock){
				lockedLocally = WmiModelLock.writeLock(this.viewModel, true);	
				hasLock = lockedLocally;
			}
			// If no lock can be obtained, nothing is applied and the pending changes stay pending.
			if (hasLock){
				try{
					applyChanges();
					// The document is updated only when something has called
					// setUpdateRequired(true). Otherwise applyChanges runs, but no update or undo
					// edit is issued and the buttons are not refreshed.
					if (this.updateRequired){	
						sendModelUpdate();
						// sendModelUpdate clears updateRequired only once the document update
						// succeeds; otherwise it stays true and a later Apply tries again.
						if (!this.updateRequired){
							// The panels take the applied values as their initial ones.
							updateUI(this.viewModel);
							// Runs after sendModelUpdate so that Revert is enabled once updateSent is
							// true.
							updateButtons();
							this.updateRequired = false;
						}
					}	
				}catch (WmiNoWriteAccessException e) {
					WmiErrorLog.log(e);
				}catch(WmiNoReadAccessException e1){
					WmiErrorLog.log(e1);
				}finally{
					if (lockedLocally){
						WmiModelLock.writeUnlock(this.viewModel);
					}
				}
			}
		}
	}
	
	/**
	 * Revert any changes made thus far if and only if we have applied at least one update, that is, if the apply
	 * button has been pressed.
	 */
	public final void revertAction(){
		boolean lockedLocally = false;
		// Only revert if there is a change committed.
		if (this.updateSent){
			if (this.viewModel != null){
				WmiMathDocumentModel document = this.viewModel.getDocument();
				// The lock is taken on the document rather than the view model because the undo
				// manager being driven belongs to the document.
				boolean hasLock = WmiModelLock.hasLock(document, WmiModelLock.WRITE_LOCK);
				// Take a write lock only if none is held; release it on exit only if it was taken here.
				if (!hasLock){
					lockedLocally = WmiModelLock.writeLock(document, true);
					hasLock = lockedLocally;
				}
				if (hasLock){
					try{
						// Each Apply marks its edit coalescable in sendModelUpdate. Merging them
						// first lets one undo take back every Apply since the dialog opened,
						// matching the Revert All label.
						document.getUndoManager().coalesceLastEdits();
						document.getUndoManager().undo();
						document.getUndoManager().removeCoalescableEdits();
						
						// After reverting there is nothing to apply or revert. Revert is disabled
						// and the widgets reload the reverted values from the model.
						this.updateRequired = false;
						this.updateSent = false;
						updateButtons();
						updateUI(getCurrentViewModel());
					}catch (WmiNoReadAccessException e) {
						 WmiErrorLog.log(e);
					}finally{
						if (lockedLocally){
							WmiModelLock.writeUnlock(document);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The button is kept in a field so updateButtons can enable or disable it. Calling this again
	 * replaces the stored button.
	 */
	protected WmiDialogButton createApplyButton(){
		this.applyButton = createButton(LABEL_APPLY_KEY);
		this.applyButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				applyAction();
			}
		});
		return this.applyButton;
	}
	
	protected WmiDialogButton createRevertButton(){
		revertButton = createButton(LABEL_REVERT_ALL_KEY);
		revertButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				revertAction();
			}
		});

		return revertButton;
	}
	
	/**
	 * Apply and Revert are anchored west and OK and Cancel east, all on one row. The Apply and
	 * Revert fields are replaced by the buttons made here.
	 */
	protected JPanel createButtonsPanel(){
		WmiDialogButton apply = createApplyButton();
		WmiDialogButton revert = createRevertButton();
		WmiDialogButton ok = createOKButton();
		WmiDialogButton cancel = createCancelButton();
		
		JPanel buttonPanel = new JPanel();
	    GridBagConstraints constraints = new GridBagConstraints();
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.gridx = 0;
	    constraints.gridy = 0;

	    buttonPanel.setLayout(new GridBagLayout());
	    constraints.gridy++;
	    
	    constraints.anchor = GridBagConstraints.WEST;
	    buttonPanel.add(apply, constraints);
	    constraints.gridx++;
	    buttonPanel.add(revert, constraints);
	    
	    constraints.anchor = GridBagConstraints.EAST;
	    constraints.gridx++;
	    buttonPanel.add(ok, constraints);
	    constraints.gridx++;
	    buttonPanel.add(cancel, constraints);
		return buttonPanel;
	}
	
    /**
     * Set the updateRequired variable to indicate if the changes done within
     * the editUpdates method should be applied to the model.
     * 
     * @param updateRequired
     */
    public void setUpdateRequired(boolean updateRequired)
    {
        this.updateRequired = updateRequired;
    }
	
	/**
	 * Update the current viewModel with values based on the settings embedded within this dialog.
	 * @throws WmiNoWriteAccessException 
	 */
	protected void sendModelUpdate() throws WmiNoWriteAccessException {
		// Order within the lock: recalculate smart-plot components, refresh the axis tick marks,
		// then issue the document update under the mapped undo key.
		String undoKey = mapResourceKey(getUndoKey());
		WmiMathDocumentModel doc = this.viewModel.getDocument();
		// If the update lock cannot be obtained, nothing is sent, no exception is raised, and
		// updateSent keeps its old value.
		if (WmiModelLock.updateLock(this.viewModel, true)){
	        try
	        {
	            Plot2DModel plotModel = this.viewModel.findPlotModel();
	            if(plotModel != null){
		            Plot2DModel.SmartplotHandlerInterface smartplotHandler = plotModel.getSmartHandler();
		            if (smartplotHandler != null) {
		                smartplotHandler.recalculateSmartplotComponents(true);
		            }
	            }
	
	            this.viewModel.updateAxesTickmarks();
	            doc.update(undoKey);
	            // Set only after doc.update succeeds. If the update throws, Revert stays disabled.
	            updateSent = true;
	            updateRequired = false;
	            
	            // Only an edit recorded under a non-null undo key is made coalescable, which is
	            // what lets Revert and OK merge successive Apply edits.
	            if(undoKey != null){
		            doc.getUndoManager().makeLastEditCoalescable(true);
	            }
	        }
		    catch (WmiNoUpdateAccessException e){
		        WmiErrorLog.log(e);
		    }
		    catch (WmiNoReadAccessException e) {
		    	WmiErrorLog.log(e);	    	
		    }
		    finally{
		    	WmiModelLock.updateUnlock(this.viewModel);
		    }
		}
	}
	
	/** 
	 * Get the plot viewModel used with this dialog.
	 * 
	 * @return a possibly null reference to the current plot viewModel.
	 */
	protected Plot2DViewModel getCurrentViewModel(){
		return this.viewModel;
	}
	
	/**
	 * Update the dialog's buttons (Apply, Revert).
	 * The apply button is enabled only while there are unapplied changes; the revert button only once an update
	 * has been sent.
	 */
	protected void updateButtons(){
		// Both buttons are null until createApplyButton and createRevertButton have run, so this
		// may be called before layout.
		if (applyButton != null){
			this.applyButton.setEnabled(this.hasUnappliedChanges());
		}
		if (this.revertButton != null){
			this.revertButton.setEnabled(this.updateSent);
		}
	}
	
	/**
	 * Grid layout: the main panel spans two columns in row 0, Apply and Revert sit in row 1, and
	 * OK and Cancel in row 2. The main panel gets weightx 2 and the buttons 1.
	 */
	protected void addComponents() {
		GridBagLayout layout = new GridBagLayout();
		Container contentPanel = getContentPane();
		contentPanel.setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 2;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		contentPanel.add(createMainPanel(), constraints);

		constraints.gridy++;

		WmiDialogButton apply = createApplyButton();
		WmiDialogButton revert = createRevertButton();
		WmiDialogButton ok = createOKButton();
		WmiDialogButton cancel = createCancelButton();
		constraints.insets.left = 0;
		constraints.insets.right = 2;
		constraints.insets.top = 2;
		constraints.insets.bottom = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		contentPanel.add(apply, constraints);
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridx++;
		contentPanel.add(revert, constraints);
		constraints.gridy++;
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		contentPanel.add(ok, constraints);
		constraints.gridx++;
		constraints.anchor = GridBagConstraints.EAST;
		contentPanel.add(cancel, constraints);
		
		// updateButtons runs after the buttons exist, so Revert starts disabled until an update is
		// sent.
		pack();
		updateButtons();
	}

	/**
	 * @return a reference to this dialog's resource file.
	 */
	protected String getResourcePath(){
		return RESOURCE_PATH;
	}
	
	/**
	 * The value is set before delegating, so it is in place by the time showDialog reads it. Edits
	 * already applied are not undone here.
	 */
	protected void cancelAction(){
		setReturnValue(CANCEL_VALUE);
		super.cancelAction();
	}
	
	/**
	 * OK does not apply pending changes itself; doCommand does that after showDialog returns
	 * OK_VALUE. Applied edits are merged into one, then the last edit is made non-coalescable so
	 * later edits never merge into it.
	 */
	protected void okAction(){
		setReturnValue(OK_VALUE);
		if (this.viewModel != null){
			WmiUndoManager undoManager = this.viewModel.getDocument().getUndoManager();
			undoManager.coalesceLastEdits();
			undoManager.makeLastEditCoalescable(false);		
		}

		super.okAction();
	}
	
	/**
	 * These pass-through overrides redeclare the inherited factories in this package. Because
	 * protected access includes the declaring class's package, package classes such as the
	 * property setters can call them on the dialog.
	 */
	protected WmiDialogCheckBox createCheckbox(String key, boolean checked) {
		return super.createCheckbox(key, checked);
	}

	protected WmiDialogColorSelectButton createColorButton(String key) {
		return super.createColorButton(key);
	}

	protected JComboBox createComboBox(String[] items) {
		return super.createComboBox(items);
	}

	protected Border createDialogBorder() {
		return super.createDialogBorder();
	}


	protected WmiDialogRadioButton createRadioButton(String label) {
		return super.createRadioButton(label);
	}
	
	protected Border createTitledBorder(String labelStr) {
		return super.createTitledBorder(labelStr);
	}

	protected WmiDialogLabel createLabel(String key) {
		return super.createLabel(key);
	}

	protected WmiDialogLabel createLabel(String value, String resourcePath) {
		return super.createLabel(value, resourcePath);
	}

	public String mapResourceKey(String key, Object value) {
		return super.mapResourceKey(key, value);
	}

	public String mapResourceKey(String key) {
		return super.mapResourceKey(key);
	}
}
