package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Providing base functionality for gridlines dialog panels. This class supports
 * the case of one value per setter.
 */
abstract class AbstractGridPropertySetter implements ActionListener{

	protected JComponent setter;
	protected GridlinesDialogMainPanel panel;
	protected Plot2DViewModel viewModel;
	protected boolean hasPendingUpdates;
	protected AbstractPlotModel.PlotCoordinate axis;
	
	/**
	 * Returns the first child of the axis that is tagged PLOT_2D_GRIDLINES, or null when the axis
	 * has no such child. Any later gridline children are ignored.
	 */
	protected static Plot2DGridlineModel getGridlineModel(Plot2DViewModel viewModel, AbstractPlotModel.PlotCoordinate axis) throws WmiNoReadAccessException{ 
		Plot2DAxisModel axisModel = viewModel.getAxisModel(axis);
		int childCount = axisModel.getChildCount();
		Plot2DGridlineModel gridlineModel = null;
		for (int i = 0; i < childCount; i++){
			WmiModel model = axisModel.getChild(i);
			if (model.getTag() == PlotModelTag.PLOT_2D_GRIDLINES){
				gridlineModel = (Plot2DGridlineModel) model;
				break;
			}
		}
		return gridlineModel;
	}
	
	/**
	 * Puts the label in column 0, right-aligned, and the component in column 1, left-aligned and
	 * stretched across. The shared constraints are left changed (gridx 1, anchor WEST, fill
	 * HORIZONTAL), and gridy is not advanced, so the caller must move to the next row.
	 */
	protected void addToPanel(JComponent component, JLabel label,
			JPanel container, GridBagConstraints constraints) {
	    constraints.fill = GridBagConstraints.NONE;
	    
	    constraints.gridx = 0;
	    constraints.gridwidth = 1;
	    constraints.anchor = GridBagConstraints.EAST;
	    container.add(label, constraints);

	    // The 5-pixel gap belongs to the component only. The old inset is restored because the
	    // same Insets object is reused for every later row.
	    int oldLeftInset = constraints.insets.left;
	    constraints.gridx++;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.insets.left = 5;
	    container.add(component, constraints);
	    constraints.insets.left = oldLeftInset;

	}

	/**
	 * Prepare this setter for use with the given gridline panel.
	 * 
	 * @param panel
	 */
	public AbstractGridPropertySetter(GridlinesDialogMainPanel panel, AbstractPlotModel.PlotCoordinate axis){
		this.panel = panel;
		this.axis = axis;
	}
	
	/**
	 * Create the graphical widget used to get the user's input.
	 */
	protected abstract void createValueSetter();
	
	/**
	 * Get resource bundle key providing the label for this setter's property.
	 */
	protected abstract String getLabelKey();

	/**
	 * Inspect the dialog's UI components and update the given model as
	 * necessary to reflect the user's selected values.
	 * 
	 * @param viewModel
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	protected abstract void updateValues(Plot2DViewModel viewModel) throws WmiNoReadAccessException, WmiNoWriteAccessException;

	/**
	 * Initialize the property widget with the inherited value. Changes made
	 * here should not update the model.
	 * 
	 * @param viewModel
	 * @throws WmiNoReadAccessException
	 */
	protected abstract void initialize(Plot2DViewModel viewModel) throws WmiNoReadAccessException;

	/**
	 * Part of the ActionListener implementation.
	 * 
	 * <p>
	 * A UI-controlled change was made; we should keep track of this fact as
	 * we may need to apply this change.
	 */
	public void actionPerformed(ActionEvent evt) {
		// Only events from this setter's own widget count as a pending change.
		if (evt.getSource() == setter){
			this.hasPendingUpdates = true;
			// Lets the dialog re-enable Apply now that something is waiting to be applied.
			getParentDialog().updateButtons();
		}
	}

	/**
	 * @return the dialog in which this setter is used.
	 */
	protected AbstractPlotAxisApplyRevertDialog getParentDialog(){
	    return panel.getParentDialog();
	}
	
	/**
	 * @return <code>true</code> when one or more unapplied changes are in place;
	 * 		<code>false</code> otherwise
	 */
	public boolean hasPendingChanges(){
		return this.hasPendingUpdates;
	}

	/**
	 * Consume any changes made. Note: this method does not apply {@link #updateValues(Plot2DViewModel)}.
	 */
	public void clearPendingChanges(){
		this.hasPendingUpdates = false;
	}
	
	/**
	 * Add this setter's components to the given row of the provided
	 * container.
	 * 
	 * @param panel
	 * @param constraints
	 */
	public void addComponents(JPanel panel, GridBagConstraints constraints){
		// The widget is built once and reused on later calls, but every call creates and adds a
		// new label.
		if (this.setter == null){
			createValueSetter();
		}
		WmiDialogLabel label = getParentDialog().createLabel(getLabelKey());
		addToPanel(setter, label, panel, constraints);
	}
}
