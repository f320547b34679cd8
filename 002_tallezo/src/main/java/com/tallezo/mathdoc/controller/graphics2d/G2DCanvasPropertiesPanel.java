/*
 * Swing panel that edits a canvas model's grid and background attributes. Each widget listener
 * writes a single attribute to the model under a write lock and then updates the document with the
 * undo label. readFromModel pushes the model's current attributes back into the widgets. While it
 * runs, a flag makes updateAttribute ignore the change events that those widget updates fire. The
 * color buttons also wrap a color selection in a beginEdit/endEdit pair on the document's undo
 * manager.
 */
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.components.WmiColorChooserButton;
import com.tallezo.mathdoc.components.WmiColorChooserEyedropperSource;
import com.tallezo.mathdoc.components.WmiColorChooserListener;
import com.tallezo.mathdoc.components.WmiLinkedSliderTextPanel;
import com.tallezo.mathdoc.components.WmiTransparentPanel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The 2-D Canvas Properties panel provides options to control the grid and
 * background display of canvases in the document.
 */

public class G2DCanvasPropertiesPanel extends WmiTransparentPanel {

	private JCheckBox drawHGridCheckBox = null;
	private WmiLinkedSliderTextPanel hGridSpacingPanel = null;
	private JCheckBox drawVGridCheckBox = null;
	private WmiLinkedSliderTextPanel vGridSpacingPanel = null;
	private WmiColorChooserButton gridColorButton = null;
	private WmiColorChooserButton backgroundColorButton = null;

	// The model for which these properties apply
	private WmiModel canvasModel;
	/**
	 * True only while readFromModel runs, so that widget changes made there are not written back
	 * to the model.
	 */
	private boolean readingFromModel = false;
	private WmiResourcePackage res = WmiResourcePackage
			.getResourcePackage("com/tallezo/mathdoc/controller/graphics2d/resources/G2D");
	/**
	 * This label is passed to the undo manager and to each document update.
	 */
	private String localizedUndoString;

	public G2DCanvasPropertiesPanel(WmiColorChooserEyedropperSource eyedropperSource, String localizedUndoString) {
		this(eyedropperSource, null, localizedUndoString);
	}

	public G2DCanvasPropertiesPanel(WmiColorChooserEyedropperSource eyedropperSource, WmiModel canvasModel,
			String localizedUndoString) {
		// The widgets must exist before setModel, because readFromModel writes into them. The undo
		// label is assigned only afterwards, but nothing is written during that first read because
		// the reading flag is set.
		this.addComponents(eyedropperSource);
		this.setModel(canvasModel);
		this.localizedUndoString = localizedUndoString;
	}

	public void setModel(WmiModel canvasModel) {
		this.canvasModel = canvasModel;
		// A null model leaves the widgets showing whatever values they already had.
		if (this.canvasModel != null) {
			readFromModel();
		}
	}

	public WmiModel getModel() {
		return this.canvasModel;
	}

	private void addComponents(WmiColorChooserEyedropperSource eyedropperSource) {
		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		drawHGridCheckBox = new JCheckBox(res.getStringForKey("Show_horiz_grid_checkbox"), false);
		drawHGridCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateAttribute("canvas-show-h-grid", drawHGridCheckBox.isSelected());
				// The spacing control is enabled only while its grid is shown, and readFromModel
				// keeps the same pairing.
				hGridSpacingPanel.setEnabled(drawHGridCheckBox.isSelected());
			}
		});
		this.add(drawHGridCheckBox, c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.weightx = 0;
		hGridSpacingPanel = new WmiLinkedSliderTextPanel("canvas-grid-h-space",
				res.getStringForKey("Spacing_label"), 2, 200, 1);
		hGridSpacingPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The spacing is stored as an Integer, and readFromModel accepts it back as either
				// a String or a Number.
				updateAttribute("canvas-grid-h-space",
						new Integer((int) hGridSpacingPanel.getValue()));
			}
		});
		hGridSpacingPanel.addComponents(this, c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		drawVGridCheckBox = new JCheckBox(res.getStringForKey("Show_vert_grid_checkbox"), false);
		drawVGridCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateAttribute("canvas-show-v-grid", drawVGridCheckBox.isSelected());
				vGridSpacingPanel.setEnabled(drawVGridCheckBox.isSelected());
			}
		});
		this.add(drawVGridCheckBox, c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.weightx = 0;
		vGridSpacingPanel = new WmiLinkedSliderTextPanel("canvas-grid-v-space",
				res.getStringForKey("Spacing_label"), 2, 200, 1);
		vGridSpacingPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateAttribute("canvas-grid-v-space",
						new Integer((int) vGridSpacingPanel.getValue()));
			}
		});
		vGridSpacingPanel.addComponents(this, c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		this.add(new JLabel(res.getStringForKey("Grid_color_label")), c);
		c.gridx = 1;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		// This left inset carries over to the following components until it is reset for the
		// background row.
		c.insets = new Insets(0, 4, 0, 0);
		gridColorButton = new WmiColorChooserButton(eyedropperSource);
		// Every colorSelected call between the start event and the finish or cancel event falls
		// inside one beginEdit/endEdit pair. A cancel only closes that edit; it does not restore
		// the previous color.
		gridColorButton.addColorChangeListener(new WmiColorChooserListener() {
			public void colorSelected(Color color) {
				updateAttribute("canvas-grid-color", color);
			}

			public void colorSelectionFinished() {
				endEdit();
			}

			public void colorSelectionStarted() {
				beginEdit();
			}

			public void colorSelectionCanceled() {
				endEdit();
			}
		});
		this.add(gridColorButton, c);

		c.gridx = 0;
		c.gridy++;
		// An empty spacer row separates the grid settings from the background color.
		this.add(Box.createVerticalStrut(4), c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(new JLabel(res.getStringForKey("Background_label")), c);
		c.gridx = 1;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 4, 0, 0);
		backgroundColorButton = new WmiColorChooserButton(eyedropperSource);
		backgroundColorButton.addColorChangeListener(new WmiColorChooserListener() {
			public void colorSelected(Color color) {
				updateAttribute("canvas-background-color", color);
			}

			public void colorSelectionCanceled() {
				endEdit();
			}

			public void colorSelectionFinished() {
				endEdit();
			}

			public void colorSelectionStarted() {
				beginEdit();
			}
		});
		this.add(backgroundColorButton, c);
	}

	private void beginEdit() {
		// Without a model these edit brackets do nothing.
		if (this.canvasModel != null) {
			this.canvasModel.getDocument().getUndoManager().beginEdit(localizedUndoString);
		}
	}

	private void endEdit() {
		if (this.canvasModel != null) {
			this.canvasModel.getDocument().getUndoManager().endEdit();
		}
	}

	/**
	 * Convenience method for updating an attribute
	 */
	private void updateAttribute(String attributeName, Object value) {
		// Writes are skipped while the panel is reading from the model, and also when the write
		// lock cannot be obtained.
		if (!readingFromModel && WmiModelLock.writeLock(this.canvasModel, true)) {
			try {
				this.canvasModel.addAttribute(attributeName, value);
				this.canvasModel.getDocument().update(localizedUndoString);
			} catch (WmiNoWriteAccessException nwae) {
				WmiErrorLog.log(nwae);
			} catch (WmiNoUpdateAccessException nuae) {
				WmiErrorLog.log(nuae);
			} finally {
				WmiModelLock.writeUnlock(this.canvasModel);
			}
		}
	}

	/**
	 * Called when the panel is to be fully refreshed from the model
	 */
	public void readFromModel() {
		// The flag is set first because setting slider values can fire the change listeners, which
		// would otherwise write the same values back.
		this.readingFromModel = true;
		WmiAttributeSet modelAtts = null;
		try {
			try {
				WmiModelLock.readLock(this.canvasModel, true);
				// The lock covers only fetching the attribute set; the values are read from it
				// after unlocking.
				modelAtts = this.canvasModel.getAttributesForRead();
			} catch (WmiNoReadAccessException nrae) {
				WmiErrorLog.log(nrae);
				// Returning here still runs the outer finally, which clears the reading flag.
				return;
			} finally {
				WmiModelLock.readUnlock(this.canvasModel);
			}

			Object attValue = modelAtts.getAttribute("canvas-background-color");
			if (attValue instanceof Color) {
				backgroundColorButton.setColor((Color) attValue);
			}
			attValue = modelAtts.getAttribute("canvas-grid-color");
			if (attValue instanceof Color) {
				gridColorButton.setColor((Color) attValue);
			}
			attValue = modelAtts.getAttribute("canvas-grid-h-space");
			// A missing or unrecognized spacing value leaves the control as it was. A non-numeric
			// string makes parseInt throw, and the finally block still clears the flag.
			if (attValue instanceof String) {
				hGridSpacingPanel.setValue(Integer.parseInt((String) attValue));
			} else if (attValue instanceof Number) {
				hGridSpacingPanel.setValue(((Number) attValue).intValue());
			}
			attValue = modelAtts.getAttribute("canvas-grid-v-space");
			if (attValue instanceof String) {
				vGridSpacingPanel.setValue(Integer.parseInt((String) attValue));
			} else if (attValue instanceof Number) {
				vGridSpacingPanel.setValue(((Number) attValue).intValue());
			}
			attValue = modelAtts.getAttribute("canvas-show-h-grid");
			// A missing show-grid attribute means the grid is shown. A string value counts as true
			// only if it equals "true", ignoring case.
			boolean option = true;
			if (attValue instanceof String) {
				option = Boolean.valueOf((String) attValue).booleanValue();
			} else if (attValue instanceof Boolean) {
				option = ((Boolean) attValue).booleanValue();
			}
			drawHGridCheckBox.setSelected(option);
			hGridSpacingPanel.setEnabled(option);
			// option is reset here, so a missing vertical setting means the grid is shown.
			option = true;
			attValue = modelAtts.getAttribute("canvas-show-v-grid");
			if (attValue instanceof String) {
				option = Boolean.valueOf((String) attValue).booleanValue();
			} else if (attValue instanceof Boolean) {
				option = ((Boolean) attValue).booleanValue();
			}
			drawVGridCheckBox.setSelected(option);
			vGridSpacingPanel.setEnabled(option);
		} finally {
			// Clearing the flag here lets later widget changes reach the model again.
			this.readingFromModel = false;
		}
	}
}
