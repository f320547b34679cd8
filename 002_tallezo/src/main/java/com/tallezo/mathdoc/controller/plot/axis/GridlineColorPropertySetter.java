/*
 * Edits the gridline color of one axis in one of two ways: a color button sets an explicit color,
 * and a checkbox makes the gridlines take the axis color. Two flags record which control the user
 * touched. hasPendingChanges reports either flag, and clearPendingChanges resets both before the
 * superclass clears its own state. updateValues writes the axis's color with the inherit flag set,
 * or the selected RGB value with it cleared. initialize loads the model state, showing an
 * inherited color brightened and disabling the button while the color is inherited.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.dialog.WmiDialogColorSelectButton;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.dialog.WmiDialogUpdateListener;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.plot.util.HashedColor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GridlineColorPropertySetter extends AbstractGridPropertySetter {
	private static final InheritedAttributeKey KEY = GfxAttributeKeys.COLOR_KEY;
	
	private static final String SET_COLOR_LABEL = "GridlinesProperties.set-color-label";
	private static final String CHANGE_COLOR_KEY = "GridlinesProperties.change-color";
	private static final String LABEL_USE_AXIS_COLOR = "GridlinesProperties.label-use-axis-color";
	/**
	 * Holds the model color loaded by initialize, replaced by the button's color when the user
	 * picks one. updateValues reads its RGB value.
	 */
	private Color selectedColor = null;
	private WmiDialogColorSelectButton change = null;
	private JCheckBox useAxisColor;
	private boolean preventUpdate = false;
	private boolean colorChanged;
	private boolean useAxisColorChanged;
	
	public GridlineColorPropertySetter(GridlinesDialogMainPanel parentDialog, AbstractPlotModel.PlotCoordinate axis) {
		super(parentDialog, axis);
	}

	protected void createValueSetter() {
		AbstractPlotAxisApplyRevertDialog dialog = this.getParentDialog();
		this.change = dialog.createColorButton(CHANGE_COLOR_KEY);
		// White is only a placeholder until initialize loads the model color.
		this.change.updateValue(Color.white);
	    // Fires when the button's value changes. preventUpdate makes it skip the updateValue call
	    // inside initialize, so only a user choice sets colorChanged.
	    this.change.addDialogUpdateListener(new WmiDialogUpdateListener() {
	        public void update() {
	            if (preventUpdate) {
	                return;
	            }
	            colorChanged = true;
	            selectedColor = change.getColour();
	            getParentDialog().updateButtons();
	        }
	    });
		this.setter = this.change;
		// Created checked, but initialize sets the real state from the model's inheritance flag.
		this.useAxisColor = dialog.createCheckbox(LABEL_USE_AXIS_COLOR, true);
		this.useAxisColor.addActionListener(this);
	}

	protected String getLabelKey() {
		return SET_COLOR_LABEL;
	}

	protected void updateValues(Plot2DViewModel viewModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		boolean changed = false;
		boolean useAxisColorSetting = false;
		// useAxisColorSetting stays false unless the checkbox was toggled, so a change of color
		// alone writes the button's RGB with the inherit flag false.
		if (this.useAxisColorChanged) {
			changed = true;
			useAxisColorSetting = this.useAxisColor.isSelected();
		} 
		
		// Toggling the checkbox alone is enough to rewrite the attribute, even if no new color was
		// picked.
		if (this.colorChanged || changed) {
			
			Integer rgb = new Integer(this.selectedColor.getRGB());
			Plot2DGridlineModel gridlineModel = this.getGridlineModel(viewModel, this.axis);
			Integer value;
			if (useAxisColorSetting) {
				// The gridline model's parent is cast to Plot2DAxisModel, and its current color is
				// copied in as the value stored with inherit set to true.
				Plot2DAxisModel axis = (Plot2DAxisModel)gridlineModel.getParent();
				PlotAttributeSet attrs = (PlotAttributeSet)axis.getAttributesForRead();
				value = new Integer(attrs.getColor());
			} else {
				value = rgb;
			}
			gridlineModel.addAttributeExplicitly(KEY, value, useAxisColorSetting); 
		}
	}

    protected void initialize(Plot2DViewModel viewModel) throws WmiNoReadAccessException {
        PlotAttributeSet attrs = (PlotAttributeSet)this.getGridlineModel(viewModel, this.axis).getAttributesForRead();

        int color = attrs.getColor();
        boolean inherit = KEY.isInherited(attrs);
        // Keeps the low 24 RGB bits and forces full alpha, for example 0x00336699 becomes
        // 0xFF336699.
        this.selectedColor = new Color((255 << 24) | (0x00ffffff & color));
        Color displayColor = this.selectedColor;
        if (inherit) {
            // While the color is inherited, the button shows a brightened copy, but selectedColor
            // keeps the model's actual color.
            displayColor = HashedColor.brighter(this.selectedColor);
        }
        this.useAxisColor.setSelected(inherit);
        this.change.setEnabled(!inherit);
        this.preventUpdate = true;
        this.change.updateValue(displayColor);
        this.preventUpdate = false;
        
        // Loading leaves no pending update, although the change flags are reset separately by
        // clearPendingChanges.
        this.hasPendingUpdates = false;
    }
    
    public void actionPerformed(ActionEvent evt) {
	    if (this.preventUpdate) {
	        return;
	    }
	    
		// Checking the box disables the color button and clearing it enables the button. Events
		// from other sources go to the superclass.
		if (evt.getSource() == this.useAxisColor) {
			this.change.setEnabled(!this.useAxisColor.isSelected());
			this.useAxisColorChanged = true;
			this.getParentDialog().updateButtons();
		} else {
			super.actionPerformed(evt);
		}
	}	
	
    /**
     * Creates the controls on first use if either is missing. It places the label and button
     * through addToPanel, then puts the checkbox in column 1 on the next row.
     */
    public void addComponents(JPanel panel, GridBagConstraints constraints) {
        if (this.useAxisColor == null || this.change == null) {
            this.createValueSetter();
        }
        
        WmiDialogLabel label = this.getParentDialog().createLabel(SET_COLOR_LABEL);
        this.addToPanel(this.change, label, panel, constraints);
        
        constraints.gridwidth = 1;
        constraints.gridx = 1;
        constraints.gridy++;
        
        panel.add(this.useAxisColor, constraints);
    }

    public boolean hasPendingChanges() {
        return (this.colorChanged || this.useAxisColorChanged);
    }

    public void clearPendingChanges() {
        this.useAxisColorChanged = false;
        this.colorChanged = false;
        super.clearPendingChanges();
    }

}
