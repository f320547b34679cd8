/*
 * Gridline properties dialog with two constructors, one for a Frame owner and one for a JDialog
 * owner. It hands UI loading, change checks and applying to a GridlinesDialogMainPanel built in
 * createMainPanel.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog to set properties for Plot2D gridlines. These are more-or less a 
 * subset of the axis properties. 
 *
 */
public class PlotGridlinesPropertiesDialog extends AbstractPlotAxisApplyRevertDialog {

	private static final String NAME = "GridlinesProperties";
	private static final String UNDO_KEY = NAME + ".UNDO";
	
	
	/**
	 * Set only in createMainPanel, and null before that runs.
	 */
	protected GridlinesDialogMainPanel mainPanel;
	
	public PlotGridlinesPropertiesDialog(Frame parent) {
		super(parent);
		this.setTitle(NAME + ".dialog-title");
	}
	
	public PlotGridlinesPropertiesDialog(JDialog parent) {
		super(parent);
		this.setTitle(NAME + ".dialog-title");
	}
	
	protected JPanel createMainPanel() {
		this.mainPanel = new GridlinesDialogMainPanel(this);
		return this.mainPanel;
	}
	
	/**
	 * Unlike updateUI, this method has no null guard, so it needs createMainPanel to have run.
	 */
	protected boolean hasUnappliedChanges() {
		return this.mainPanel.hasUnappliedChanges();
	}

	protected void updateUI(Plot2DViewModel vm) throws WmiNoReadAccessException {
		// Skips the refresh when the main panel has not been created yet.
		if (this.mainPanel != null) {
			this.mainPanel.initialize(vm);
		}

	}

	protected String getUndoKey() {
		return UNDO_KEY;
	}

	protected void applyChanges() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		this.mainPanel.applyChanges();
		// This overrides whatever flag the panel set, so the dialog is marked for update every
		// time applyChanges completes without throwing, even when no setter had changes.
		this.setUpdateRequired(true);

	}

}
