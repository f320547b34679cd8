package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Property setter for the gridline visibility attribute.
 *
 */
public class ShowGridlinesPropertySetter extends AbstractGridPropertySetter {

	
	private static final InheritedAttributeKey KEY = PlotAttributeSet.GRIDLINE_VISIBILITY_KEY;
	
	private static final String SHOW_GRIDLINES_LABEL = "GridlinesProperties.gridlines-label";
	
	public ShowGridlinesPropertySetter(GridlinesDialogMainPanel parentDialog, AbstractPlotModel.PlotCoordinate axis) {
		super(parentDialog, axis);
	}
	
	
	/**
	 * Only checkbox clicks are handled here. They mark a pending update and refresh the dialog
	 * buttons. Other sources go to the base class.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.setter) {
			this.hasPendingUpdates = true;
			this.getParentDialog().updateButtons();
		} else {
			super.actionPerformed(e);
		}
	}

	
	// Create the setter
	protected void createValueSetter() {
		
		JCheckBox box = this.getParentDialog().createCheckbox(SHOW_GRIDLINES_LABEL, true);
		// Listen for checkbox change
		box.addActionListener(this);
		
		this.setter = box;
	}
	
	protected String getLabelKey() {
		return SHOW_GRIDLINES_LABEL;
	}
	
	/**
	 * Lays out the checkbox alone, spanning two columns from column 1, one row below the current
	 * c.gridy. c.gridy is left advanced for the caller.
	 */
	public void addComponents(JPanel panel, GridBagConstraints c) {
		if (this.setter == null) {
			this.createValueSetter();
		}
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy++;
		panel.add(this.setter, c);
	}
	
	
	
	// The show gridlines is tricky because it's a bitmask over the entire plot. To set it, 
	// we take the current mask (from the Plot) and toggle the bit that corresponds to the grid line
	// it also has to set the value from both sets of gridlines (because the SET affects both of them)
	protected void updateValues(Plot2DViewModel vm) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Plot2DModel pm = vm.findPlotModel();
		PlotAttributeSet attrs = (PlotAttributeSet)pm.getAttributesForRead();
		int visibility = attrs.getGridvisibility();
		int currVal;
		// One bit per axis, at bit index+1: index 0 gives 2 and index 1 gives 4. Checked sets that
		// bit, unchecked clears it, and all other bits are kept.
		int newMask = (int)Math.pow(2, this.axis.getIndex() + 1);
		if (((JCheckBox)this.setter).isSelected()) {	
			currVal = visibility | newMask; 
		} else {
			currVal = visibility & ~newMask;
		}
		Integer newValue = new Integer(currVal);
		
		// Set the values on both gridlines explicitly and then set
		// the value on the plot to clobber old values. 
		getGridlineModel(vm, AbstractPlotModel.PlotCoordinate.X_COORDINATE).addAttributeExplicitly(KEY, newValue, false);
		getGridlineModel(vm, AbstractPlotModel.PlotCoordinate.Y_COORDINATE).addAttributeExplicitly(KEY, newValue, false);
		pm.addAttribute(KEY, newValue);
	}

	

	protected void initialize(Plot2DViewModel vm) throws WmiNoReadAccessException {
		boolean visible;
		
		PlotAttributeSet attrs = (PlotAttributeSet)vm.findPlotModel().getAttributesForRead();
		
		// read the bitmask bit for this axis
		int axesMask = 2 * (this.axis.getIndex() + 1);
		int visibilityMask = attrs.getGridvisibility();
		visible = (visibilityMask & axesMask) != 0;
		((JCheckBox)this.setter).setSelected(visible);
	}

}
