/*
 * Binds a checkbox to the subtick-gridline setting of one axis's gridline model. addComponents
 * creates the checkbox on first use and places it on its own row. initialize copies the model's
 * value into the checkbox, and updateValues writes the checkbox's state back. Because this object
 * is the checkbox's action listener, toggling it runs the inherited actionPerformed, which records
 * a pending change.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Provides support for the user's actions involving subtick gridlines.
 */
public class DrawSubticksPropertySetter extends AbstractGridPropertySetter {

	private static final InheritedAttributeKey KEY = PlotAxisAttributeSet.GRIDLINESSUBTICKS_KEY;
	private static final String SUBTICKS_LABEL = "GridlinesProperties.subticks-label";
	
	/**
	 * Prepare for user interaction.
	 * 
	 * @param panel
	 */
	public DrawSubticksPropertySetter(GridlinesDialogMainPanel panel, AbstractPlotModel.PlotCoordinate axis) {
		super(panel, axis);
		
	}

	protected void createValueSetter(){
		// The checkbox starts checked; initialize later replaces this with the model's value.
		JCheckBox subticksLinesCheck = getParentDialog().createCheckbox(SUBTICKS_LABEL, true);
		subticksLinesCheck.addActionListener(this);
		this.setter = subticksLinesCheck;
	}
	
	protected String getLabelKey() {
		return SUBTICKS_LABEL;
	}
	
	/**
	 * Add this setter's components to the given row of the provided
	 * container.
	 * 
	 * @param panel
	 * @param constraints
	 */
	public void addComponents(JPanel panel, GridBagConstraints constraints){
		if (this.setter == null){
			createValueSetter();
		}
		// Unlike the inherited layout, no separate label is added: the checkbox spans three
		// columns. gridy is advanced first, so the checkbox gets a new row, and the caller's
		// constraints stay changed afterwards.
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy++;
		panel.add(this.setter, constraints);			
	}
	
	protected void updateValues(Plot2DViewModel viewModel) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		Boolean value = ((JCheckBox) this.setter).isSelected();
		// A null result means the axis has no gridline child, so nothing is written.
		Plot2DGridlineModel model = getGridlineModel(viewModel, this.axis);
		if (model != null){
			model.addAttributeExplicitly(KEY, value, false);		
		}
	}

	protected void initialize(Plot2DViewModel viewModel) throws WmiNoReadAccessException{
		Plot2DGridlineModel model = getGridlineModel(viewModel, this.axis);
		// Any nonzero getGridSubticks value checks the box; 0 clears it.
		PlotAxisAttributeSet attributes = (PlotAxisAttributeSet)model.getAttributesForRead();
		
		((JCheckBox) this.setter).setSelected(attributes.getGridSubticks() != 0);
	}
}
