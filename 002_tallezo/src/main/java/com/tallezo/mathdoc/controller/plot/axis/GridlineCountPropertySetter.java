/*
 * Edits how many gridlines an axis draws and how many of them are major lines, using two spinners
 * and a checkbox for following the tickmarks. The stored tick number is -1 when the checkbox is
 * checked. Otherwise it is the spinner count, where a count of zero is written as -3. The
 * major-line spinner is clamped to the range from 0 to the current tick spinner value. Each
 * control sets its own change flag, and updateValues writes only the flagged attributes, though
 * unchecking the box forces both values to be written. currentTickNumber and
 * currentMajorlinesNumber hold the last values loaded or written, and valueChangeNotify compares
 * new values against them.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.components.WmiNumFormatDelegate;
import com.tallezo.mathdoc.components.WmiToolBarSpinControl;
import com.tallezo.mathdoc.components.WmiToolBarSpinTarget;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class GridlineCountPropertySetter extends AbstractGridPropertySetter implements WmiToolBarSpinTarget {
	private static final InheritedAttributeKey TICKNUMBER_KEY = PlotAxisAttributeSet.TICKNUMBER_KEY;
	private static final InheritedAttributeKey MAJORLINES_KEY = PlotAxisAttributeSet.GRIDLINESMAJOR_KEY;
	private static final String GRIDLINE_COUNT_LABEL = "GridlinesProperties.gridline-number";
	private static final String MAJORLINES_LABEL = "GridlinesProperties.majorline-number";
	private static final String LABEL_USE_TICKMARKS = "GridlinesProperties.label-use-tickmarks";
	
	/**
	 * These ids tell the two spinners apart in valueChangeNotify.
	 */
	private static final int TICKNUMBER_ID = 0;
	private static final int MAJORLINES_ID = 1;
	
	private boolean preventUpdate;
	private JCheckBox useTickmarkNumber;
	private WmiToolBarSpinControl gridTickNumber;
	private WmiToolBarSpinControl majorLines; 
	private boolean tickNumberChanged;
	private boolean majorLinesChanged;
	private boolean useTickmarksChanged;
    private int currentTickNumber;
    private int currentMajorlinesNumber;
    
	public GridlineCountPropertySetter(GridlinesDialogMainPanel parentDialog, AbstractPlotModel.PlotCoordinate axis) {
		super(parentDialog, axis);
	}

    /**
     * Lays out three rows and a separator: the tick count, the major-line count and the checkbox.
     * Labels sit in column 0 anchored east, and controls start in column 1 spanning two cells.
     * constraints.gridy is left on the separator's row.
     */
    public void addComponents(JPanel panel, GridBagConstraints constraints) {
        if (this.gridTickNumber == null || this.majorLines == null) {
            this.createValueSetter();
        }
        
        WmiDialogLabel tickNumberLabel;
        
        AbstractPlotAxisApplyRevertDialog dialog = this.getParentDialog();
        constraints.gridx = 0;
        tickNumberLabel = dialog.createLabel(GridlineCountPropertySetter.GRIDLINE_COUNT_LABEL);
        WmiDialogLabel majorLinesLabel = dialog.createLabel(GridlineCountPropertySetter.MAJORLINES_LABEL);
        
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        panel.add(tickNumberLabel, constraints);
        
        constraints.gridwidth = 2;
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(this.gridTickNumber, constraints);
        
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.gridwidth = 1;

        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(majorLinesLabel, constraints);

        constraints.gridwidth = 2;

        constraints.gridx++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(this.majorLines, constraints);
        
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.gridx = 1;
        panel.add(this.useTickmarkNumber, constraints);
     
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 3;
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        panel.add(sep, constraints);
    }
    
	protected void createValueSetter() {
	    this.gridTickNumber = new WmiToolBarSpinControl(TICKNUMBER_ID, 0, null, null);
        this.gridTickNumber.setFormatDelegate(new WmiNumFormatDelegate() {
            public float rangeClamp(float number) {
                float result;
                
                // Raises negative counts to 0. No upper limit is applied.
                if (number < 0) {
                    result = 0;
                } else {
                    result = number;
                }
                
                return result;
            }
        });

        this.gridTickNumber.addTarget(this);

        this.majorLines = new WmiToolBarSpinControl(MAJORLINES_ID, 0, null, null);
        this.majorLines.setFormatDelegate(new WmiNumFormatDelegate() {
            // Keeps the major-line count between 0 and the tick spinner's current value, for
            // example with 5 ticks an entry of 8 becomes 5.
            public float rangeClamp(float number) {
                float result = number;
                
                if (number < 0) {
                    result = 0;
                } else if (number > GridlineCountPropertySetter.this.gridTickNumber.getControlValue()) {
                    result = GridlineCountPropertySetter.this.gridTickNumber.getControlValue();
                }
                
                return result;
            }
        });

        this.majorLines.addTarget(this);
		
        this.useTickmarkNumber = this.getParentDialog().createCheckbox(LABEL_USE_TICKMARKS, true);
		this.useTickmarkNumber.addActionListener(this);
	}

	protected String getLabelKey() {
		return GRIDLINE_COUNT_LABEL;
	}

    protected void initialize(Plot2DViewModel viewModel) throws WmiNoReadAccessException {
        PlotAxisAttributeSet attrs = (PlotAxisAttributeSet)this.getGridlineModel(viewModel, this.axis).getAttributesForRead();
        // Only currentMajorlinesNumber is seeded here. currentTickNumber keeps the value from the
        // last updateValues, or 0 before the first one.
        float tickNumber = attrs.getTickNumber();
        float majorLineValue = attrs.getGridMajorlines();
        this.currentMajorlinesNumber = (int) majorLineValue;
        
        // -3 is the stored form of zero gridlines. The spinner shows 0 and is enabled, the
        // checkbox is cleared, and major lines are disabled.
        if (tickNumber == -3f) {
            this.preventUpdate = true;
            this.gridTickNumber.setControlValue(0f, false);
            this.preventUpdate = false;
            this.gridTickNumber.setEnabled(true);
            this.useTickmarkNumber.setSelected(false);
            this.majorLines.setEnabled(false);
        } else if (tickNumber == -1f) {
            this.useTickmarkNumber.setSelected(true);
            this.gridTickNumber.setEnabled(false);
            this.majorLines.setEnabled(false);
        } else {
            this.useTickmarkNumber.setSelected(false);
            this.gridTickNumber.setEnabled(true);
            this.majorLines.setEnabled(true);
            this.preventUpdate = true;
            this.gridTickNumber.setControlValue(tickNumber, false);
            this.majorLines.setControlValue(majorLineValue, false);
            // Overrides the enable above, so major lines can be edited only when the count is
            // positive, for example a count of 0 disables them.
            this.majorLines.setEnabled(tickNumber > 0);

            this.preventUpdate = false;
        }
    }
    
	protected void updateValues(Plot2DViewModel viewModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Both spinner values are read first so that the values written below match what the
		// dialog shows.
		int tickNumber = (int) this.gridTickNumber.getControlValue();
		int majorLinesValue = (int) this.majorLines.getControlValue(); 
		
		Plot2DGridlineModel gridDataModel;
		gridDataModel = this.getGridlineModel(viewModel, this.axis);
		boolean changed = false;
		// Checking the box writes -1 with the inherit flag true. Unchecking it sets changed, which
		// forces both spinner values to be written below.
		if (this.useTickmarksChanged) {
			if (this.useTickmarkNumber.isSelected()) {
				Integer value = new Integer(-1);
				gridDataModel.addAttributeExplicitly(TICKNUMBER_KEY, value, true);
			} else {
			    this.currentTickNumber = (int) this.gridTickNumber.getControlValue();
			    if (this.currentTickNumber == 0) {
					this.currentTickNumber = -3;
				}
			    changed = true;
			}
		}
		
		
		// The zero-to-stored mapping for the value written below: a spinner value of 0 writes -3,
		// while 4 writes 4.
		if (tickNumber == 0) {
			tickNumber = -3;
		}

        Integer tickValue = new Integer(tickNumber);
        Integer majorValue = new Integer(majorLinesValue);
		
		// currentTickNumber is updated together with the write, so later spinner edits are
		// compared with what was stored.
		if (this.tickNumberChanged || changed) {
		    this.currentTickNumber = tickNumber;

		    gridDataModel.addAttributeExplicitly(TICKNUMBER_KEY, tickValue, false);
		}
		
		if (this.majorLinesChanged || changed) {
		    this.currentMajorlinesNumber = majorLinesValue;
		    gridDataModel.addAttributeExplicitly(MAJORLINES_KEY, majorValue, false);
		}
	}

    /**
     * For the tick spinner, the flag follows whether the value differs from currentTickNumber, so
     * moving back to the stored value clears it. For the major-line spinner, the flag is only ever
     * set, never cleared, until clearPendingChanges.
     */
    public void valueChangeNotify(int id, float newValue) {
        if (this.preventUpdate) {
            return;
        }
        
        int numberValue = (int) newValue;
        System.out.println("value=" + numberValue);
        if (id == GridlineCountPropertySetter.TICKNUMBER_ID) {
            this.tickNumberChanged = (numberValue != this.currentTickNumber);

            // Lowers the major-line count when it would exceed the new tick count, for example 4
            // major lines with the ticks lowered to 2 become 2. preventUpdate makes the spinner's
            // own notification return early.
            if (this.majorLines.getControlValue() > newValue) {
                this.preventUpdate = true;
                this.majorLines.setControlValue(newValue, false);
                this.preventUpdate = false;
            }
            
            this.majorLines.setEnabled(newValue > 0);
            
        } else {
            if (numberValue != this.currentMajorlinesNumber) {
                this.majorLinesChanged = true;
            }
        }
        
        this.getParentDialog().updateButtons();
    }

    /**
     * Resets all three flags before the superclass clears its own state.
     */
    public void clearPendingChanges() {
        this.tickNumberChanged = false;
        this.majorLinesChanged = false;
        this.useTickmarksChanged = false;
        super.clearPendingChanges();
    }

    public boolean hasPendingChanges() {
        return this.majorLinesChanged || this.tickNumberChanged || this.useTickmarksChanged;
    }
	
	
	/**
	 * Checking the box disables both spinners. Unchecking it enables the tick spinner, and the
	 * major-line spinner only if the count is at least 1.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == this.useTickmarkNumber) {
			boolean useTickmarks = this.useTickmarkNumber.isSelected();

			this.gridTickNumber.setEnabled(!useTickmarks); 
			this.majorLines.setEnabled(!useTickmarks && this.gridTickNumber.getControlValue() >= 1 ); 
			this.useTickmarksChanged = true;
			// Clears tickNumberChanged so updateValues does not write the spinner count over the
			// -1 that the checked box writes.
			if (useTickmarks) {
				this.tickNumberChanged = false;
			}

			this.getParentDialog().updateButtons();
		} else {
			super.actionPerformed(evt);
		}
	}
}
