/*
 * Lets the user set the gridline thickness of one axis with a spin control. initialize copies the
 * model's thickness into the spinner while preventUpdate is set. Later changes reach
 * valueChangeNotify, which marks a pending update and refreshes the dialog buttons. updateValues
 * truncates the spinner value to an int and writes it explicitly to the gridline model.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.components.WmiNumFormatDelegate;
import com.tallezo.mathdoc.components.WmiToolBarSpinControl;
import com.tallezo.mathdoc.components.WmiToolBarSpinTarget;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;

import java.awt.event.ActionEvent;

public class GridLinethicknessPropertySetter extends AbstractGridPropertySetter implements WmiToolBarSpinTarget {
	
	
	
	
	private static final String THICKNESS_LABEL = "GridlinesProperties.linethickness-label";
	
	
	private final static InheritedAttributeKey KEY = GfxAttributeKeys.LINETHICKNESS_KEY;
	
	/**
	 * True only while initialize sets the spinner, so that change is not reported as a user edit.
	 */
	private boolean preventUpdate = false;
	
	public GridLinethicknessPropertySetter(GridlinesDialogMainPanel parent, AbstractPlotModel.PlotCoordinate axis) {
		super(parent, axis);
	}
	
	protected void createValueSetter() {
		
		// Only one spinner exists, so its id of 0 is never checked in valueChangeNotify.
		WmiToolBarSpinControl spinner = new WmiToolBarSpinControl(0, 
		        0, null, null);
		spinner.setFormatDelegate(new WmiNumFormatDelegate() {
		    // Raises anything below 1 up to 1, for example 0.4 becomes 1. No upper bound is
		    // applied.
		    public float rangeClamp(float number) {
		        float result = number;
		        if (number < 1) {
		            result = 1;
		        }
		        return result;
		    }
		});

		spinner.addTarget(this);
		this.setter = spinner;
	}
	
	protected String getLabelKey() {
		return THICKNESS_LABEL;
	}

	
	protected void initialize(Plot2DViewModel viewModel) throws WmiNoReadAccessException {
	    PlotAttributeSet attrs = (PlotAttributeSet)this.getGridlineModel(viewModel, this.axis).getAttributesForRead();
		// The model value is set with the second argument false while preventUpdate is on, so
		// loading is not counted as a pending change.
		int thickness = attrs.getLinethickness();
		this.preventUpdate = true;
		((WmiToolBarSpinControl)this.setter).setControlValue(thickness, false);
		this.preventUpdate = false;
	}
	
	
	protected void updateValues(Plot2DViewModel viewModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// The cast truncates the spinner's float value, for example 2.9 becomes 2.
		int thickness = (int) ((WmiToolBarSpinControl)this.setter).getControlValue();
        Integer thicknessValue = new Integer(thickness);
        Plot2DGridlineModel gridModel = this.getGridlineModel(viewModel, this.axis);
        gridModel.addAttributeExplicitly(KEY, thicknessValue, false);
	}
	
	public void actionPerformed(ActionEvent evt) {
		if (this.preventUpdate) {
			return;
		}
		super.actionPerformed(evt);
	}
    
	/**
	 * Sets the inherited hasPendingUpdates flag and asks the dialog to refresh its buttons. The id
	 * is ignored because this setter owns one spinner.
	 */
	public void valueChangeNotify(int id, float value) {
		if (this.preventUpdate) {
			return;
		}
		
		this.hasPendingUpdates = true ;
		this.getParentDialog().updateButtons();
	}


}
