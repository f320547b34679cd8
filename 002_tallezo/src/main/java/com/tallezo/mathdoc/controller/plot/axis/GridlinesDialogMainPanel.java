/*
 * Edits gridline settings for the two axes of a 2D plot. Two toggle buttons switch between an X
 * panel and a Y panel that share one grid cell. Each axis panel holds five property setters in a
 * fixed order, and every call is passed on to those setters. The parent dialog calls initialize
 * with a view model to load the controls, asks hasUnappliedChanges to decide its button state, and
 * calls applyChanges. applyChanges gets the current view model from the parent and writes only the
 * setters that have pending edits.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The main panel for the Gridlines properties dialog. 
 *
 */

public class GridlinesDialogMainPanel extends JPanel {

	/**
	 * Supplies the current view model in applyChanges and receives the update-required flag
	 * afterwards.
	 */
	protected AbstractPlotAxisApplyRevertDialog parent;
	// Horizontal Axis
	protected GridlinePropertiesPanel xPanel;
	// Vertical Axis
	protected GridlinePropertiesPanel yPanel;
	
	public GridlinesDialogMainPanel(AbstractPlotAxisApplyRevertDialog parent) {
		super(new GridBagLayout());
		this.parent = parent;
		this.createPanel();
		
	}
	
	/**
	 * Get the parent dialog.
	 */
	public AbstractPlotAxisApplyRevertDialog getParentDialog() {
		return this.parent;
	}
	
	/**
	 * Returns false when neither axis panel exists.
	 */
	public boolean hasUnappliedChanges() {
		boolean unapplied = false;
		// This avoids the problem of a boolean expression
		// shortcutting if one of the unapplied values is true, where
		// we actually want to check all of them
		if (this.xPanel != null) {
			unapplied |= this.xPanel.hasUnappliedChanges();
		}

		if (this.yPanel != null) {
			unapplied |= this.yPanel.hasUnappliedChanges();
		}
		
		return unapplied;
	}
	
	public void applyChanges() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Plot2DViewModel vm = this.parent.getCurrentViewModel();
		boolean updated = false;
		// Short circuit if there isn't a viewmodel
		if (vm == null) {
			return;
		}
		if (this.xPanel != null && this.xPanel.hasUnappliedChanges()) {
			this.xPanel.applyChanges(vm);
			updated = true;
		}

		if (this.yPanel != null && this.yPanel.hasUnappliedChanges()) {
			this.yPanel.applyChanges(vm);
			updated = true;
		}	
		
		// Passes false when neither axis had pending changes, so the flag reflects only this call.
		this.parent.setUpdateRequired(updated);
	}
	
	/**
	 * Loads every setter of both axes from the same view model. The dialog's updateUI reaches this
	 * method.
	 */
	public void initialize(Plot2DViewModel vm) throws WmiNoReadAccessException {
		if (this.xPanel != null) {
			this.xPanel.initialize(vm);
		}
		if (this.yPanel != null) { 
			this.yPanel.initialize(vm);
		}
	}
	
	private void createPanel() {
		this.setLayout(new GridBagLayout() );
		this.xPanel = new GridlinePropertiesPanel(AbstractPlotModel.PlotCoordinate.X_COORDINATE);
		this.yPanel = new GridlinePropertiesPanel(AbstractPlotModel.PlotCoordinate.Y_COORDINATE);
		
		
	
		GridBagConstraints c = new GridBagConstraints();
		final JToggleButton horz = new JToggleButton("Horizontal Axis");
		final JToggleButton vert = new JToggleButton("Vertical Axis");
		
		// Ensure that the button sizes are the same
		Dimension horzSize = horz.getPreferredSize();
		Dimension vertSize = vert.getPreferredSize();
		// The larger width and the larger height are taken separately, e.g. preferred sizes 120x24
		// and 100x26 give both buttons a minimum of 120x26.
		Dimension minSize = new Dimension(Math.max(horzSize.width, vertSize.width),
				Math.max(horzSize.height, vertSize.height));
		horz.setMinimumSize(minSize);
		vert.setMinimumSize(minSize);
		
		// The group keeps at most one of the two toggles selected, so exactly one axis panel is
		// meant to show.
		ButtonGroup bg = new ButtonGroup();
		bg.add(horz);
		bg.add(vert);
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One listener serves both buttons, and the event source decides which panel
				// becomes visible.
				if (e.getSource() == horz) {
					GridlinesDialogMainPanel.this.xPanel.setVisible(true);
					GridlinesDialogMainPanel.this.yPanel.setVisible(false);
				} else if (e.getSource() == vert) {
					GridlinesDialogMainPanel.this.xPanel.setVisible(false);
					GridlinesDialogMainPanel.this.yPanel.setVisible(true);
				}
			}
		};
		horz.addActionListener(listener);
		vert.addActionListener(listener);
		
		// Add the button bar at the top. (each panel will be at the 
		// same place, we use this to switch them)
		c.insets.bottom = 12;
		c.insets.left = 0;
		c.insets.right = 4;

		c.gridwidth = 1;
		c.gridx = 0; c.gridy = 0; c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		this.add(horz, c);
		c.insets.left = 4;
		c.insets.right = 0;
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		this.add(vert, c);
		
		c.insets.bottom = 0;
		c.insets.left = 0;
		c.insets.right = 0;
		
		// Then add the actual contents of the dialog
		c.gridwidth = 2;
		// Both axis panels get identical constraints (row 1, spanning both button columns), so
		// they overlap and only visibility decides which one is seen.
		c.gridx = 0; c.gridy++; 
		
		this.add(this.xPanel, c);
		
		this.add(this.yPanel, c);
		
		// Selects the horizontal toggle and fires the listener, which hides yPanel so that the X
		// panel shows first.
		horz.doClick();
	}
	
	/**
	 * Groups the setters for one axis. The enclosing panel reaches each setter only through this
	 * class's three methods.
	 */
	private class GridlinePropertiesPanel extends JPanel {
		
		private AbstractPlotModel.PlotCoordinate axis;
		private AbstractGridPropertySetter[] optionPanels;
		
		public GridlinePropertiesPanel(AbstractPlotModel.PlotCoordinate axis) {
			this.axis = axis;
			this.createPanel();
		}
		
		public boolean hasUnappliedChanges() {
			int i = 0;
			boolean anyChanges = false;
			
			// Stops at the first setter that reports pending changes, because one is enough for a
			// true result.
			while (!anyChanges && i < this.optionPanels.length) {
				anyChanges |= this.optionPanels[i].hasPendingChanges();
				i++;
			}
			return anyChanges;
		}
		
		public void initialize(Plot2DViewModel vm) throws WmiNoReadAccessException {
			for (int i = 0; i < this.optionPanels.length; i++) {
				this.optionPanels[i].initialize(vm);
			}
		}
		
		/**
		 * After writing its value, each applied setter clears its pending flag, so
		 * hasUnappliedChanges turns false once everything is applied. If updateValues throws, the
		 * later setters are skipped and the failing setter keeps its flag.
		 */
		public void applyChanges(Plot2DViewModel vm) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			for (int i = 0; i < this.optionPanels.length; i++) {
				AbstractGridPropertySetter panel = this.optionPanels[i];
				if (panel.hasPendingChanges()) {
					panel.updateValues(vm);
					panel.clearPendingChanges();
				}
			}
		}
		
		private void createPanel() {
			
			this.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			
			// Each setter adds its own components to this panel
			c.gridx = 0; c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			ArrayList propertyPanels = new ArrayList();
			
			// Row 0 is left empty here, so the first setter starts at gridy 1.
			c.gridx = 0 ; c.gridy++;
			AbstractGridPropertySetter panel = new GridlineCountPropertySetter(GridlinesDialogMainPanel.this, this.axis);
			propertyPanels.add(panel);
			
			panel = new GridlineColorPropertySetter(GridlinesDialogMainPanel.this, this.axis);
			propertyPanels.add(panel);

			panel = new GridLinestylePropertySetter(GridlinesDialogMainPanel.this, this.axis);
			propertyPanels.add(panel);
			
			panel = new GridLinethicknessPropertySetter(GridlinesDialogMainPanel.this, this.axis);
			propertyPanels.add(panel);
			
			panel = new ShowGridlinesPropertySetter(GridlinesDialogMainPanel.this, this.axis);
			propertyPanels.add(panel);
			
			// Set up the array of panels
			this.optionPanels = new AbstractGridPropertySetter[propertyPanels.size()];
			// The array keeps the insertion order above, and that order decides both the layout
			// rows and the order of apply.
			propertyPanels.toArray(this.optionPanels);

			for (int i = 0; i < this.optionPanels.length; i++) {
				this.optionPanels[i].addComponents(this, c);
				c.gridy ++;
				// Reset the bottom inset before the last setter
				if (i == this.optionPanels.length - 2) {
					c.insets.bottom = 0;
				}
			}
			
		}
	}
}
