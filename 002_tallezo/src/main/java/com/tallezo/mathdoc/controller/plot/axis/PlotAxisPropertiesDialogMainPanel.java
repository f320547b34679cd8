package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Axis properties panel. Toggle buttons choose between the X and Y property panels, which share
 * one cell. Error flags for monitored components are kept here.
 */
public class PlotAxisPropertiesDialogMainPanel extends JPanel {

    private AbstractPlotAxisApplyRevertDialog parentDialog;
    /**
     * Maps a monitored component to a two-element array: [0] is the message label and [1] is the
     * title label. Either may be null.
     */
    private HashMap errorFields = new HashMap();
    private PlotAxisPropertiesPanel xPanel;
    private PlotAxisPropertiesPanel yPanel;
    
    public PlotAxisPropertiesDialogMainPanel(AbstractPlotAxisApplyRevertDialog dialog) {
        this.parentDialog = dialog;
        createPanel();
    }
    
    private void createPanel() {
        setLayout(new GridBagLayout());
        xPanel = new PlotAxisPropertiesPanel(AbstractPlotModel.PlotCoordinate.X_COORDINATE, this);
        yPanel = new PlotAxisPropertiesPanel(AbstractPlotModel.PlotCoordinate.Y_COORDINATE, this);

        GridBagConstraints c = new GridBagConstraints();
        final JToggleButton horz = new JToggleButton(parentDialog.mapResourceKey("AxisProperties.label-xaxis"));
        final JToggleButton vert = new JToggleButton(parentDialog.mapResourceKey("AxisProperties.label-yaxis"));
        ButtonGroup bg = new ButtonGroup();
        bg.add(horz);
        bg.add(vert);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(e.getSource() == horz) {
                    xPanel.setVisible(true);
                    yPanel.setVisible(false);
                }else if(e.getSource() == vert) {
                    xPanel.setVisible(false);
                    yPanel.setVisible(true);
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
        c.gridx = 0; c.gridy++; 
        
        this.add(this.xPanel, c);
        
        this.add(this.yPanel, c);
        
        // This fires the listener, so the X panel starts visible and the Y panel hidden.
        horz.doClick();
    }

    /**
     * Each axis with changes writes to the current view model and marks the dialog as needing an
     * update. With no changes, the update flag is left as it was.
     */
    public void applyChanges() throws WmiNoWriteAccessException {
        if (this.xPanel.hasChanges()) {
            this.xPanel.applyChanges(this.parentDialog.getCurrentViewModel());
            parentDialog.setUpdateRequired(true);
        }
        if (this.yPanel.hasChanges()) {
            this.yPanel.applyChanges(this.parentDialog.getCurrentViewModel());
            parentDialog.setUpdateRequired(true);
        }
    }
    
    /**
     * (Re)Set the controls to the values from the viewModel
     * (This is called when initializing or reverting changes)
     */
    protected void initialize(Plot2DViewModel viewModel) throws WmiNoReadAccessException {
        if (this.xPanel != null) {
            this.xPanel.initialize(viewModel);
        }
        if (this.yPanel != null) {
            this.yPanel.initialize(viewModel);
        }
        this.clearAllErrors();
    }
    
    /**
     * For a registered component, shows msg in red on the message label and turns the title label
     * red. Apply and Revert are then disabled. A null component does nothing. An unregistered one
     * changes no labels but still disables the buttons.
     */
    public void error(String msg, JComponent compOfError) {
        if(compOfError != null) {
            Object[] errComponents = (Object[])this.errorFields.get(compOfError);
            JLabel msgComp = null;
            JLabel titleComp = null;
            if(errComponents != null) {
                msgComp = (JLabel)errComponents[0];
                titleComp = (JLabel)errComponents[1];
                if(msgComp != null) {
                    msgComp.setForeground(Color.red);
                    msgComp.setText(msg);
                }
                if(titleComp != null) {
                    titleComp.setForeground(Color.red);
                }
            }
            this.parentDialog.applyButton.setEnabled(false);
            this.parentDialog.revertButton.setEnabled(false);
            repaint();
        }
    }
    
    /**
     * registerComponentErrorFields allows an error to be flagged on a component. msgComp
     * is the component that will display the message set with the error call. titleComp, if
     * non-null, will be displayed in the error color (msgComp set to null is permitted if
     * all that is desired is the error color).
     * @param msgComp - if non-null, this will contain the error message
     * @param titleComp - if non-null, this will be flagged with the error color when an error is set
     */
    protected void registerComponentErrorFields(JComponent compToMonitor, JLabel msgComp, JLabel titleComp) {
        // Registering the same component again replaces both labels in the existing entry, so each
        // component keeps a single entry.
        Object[] entry = (Object[])this.errorFields.get(compToMonitor);
        boolean newEntry = false;
        if(entry == null) {
            entry = new Object[2];
            newEntry = true;
        }
        entry[0] = msgComp;
        entry[1] = titleComp;
        if(newEntry) {
            this.errorFields.put(compToMonitor, entry);
        }
    }
    
    /**
     * Clears the marks on every registered component. initialize calls this so reloaded values
     * start without error marks.
     */
    void clearAllErrors() {
        for(Iterator it = this.errorFields.keySet().iterator() ; it.hasNext() ; ) {
            JComponent comp = (JComponent)it.next();
            clearError(comp);
        }
    }
    
    /**
     * Reset the error indications associated with compOfError. If compOfError was not
     * previously registered, no labels are changed.
     */
    public void clearError(JComponent compOfError) {
        if(compOfError != null) {
            Object[] errComponents = (Object[])this.errorFields.get(compOfError);
            JLabel msgComp = null;
            JLabel titleComp = null;
            if(errComponents != null) {
                msgComp = (JLabel)errComponents[0];
                titleComp = (JLabel)errComponents[1];
                if(msgComp != null) {
                    // A single space rather than empty text keeps the label one text line high, so
                    // the layout does not shift when a message appears.
                    msgComp.setText(" ");
                }
                if(titleComp != null) {
                    // Resets to black, the colour used here for the unflagged state.
                    titleComp.setForeground(Color.black);
                }
            }
            repaint();
        }
    }
    
    public AbstractPlotAxisApplyRevertDialog getParentDialog() {
        return this.parentDialog;
    }
    
    /**
     * Checks to see if there are any panels with unapplied changes
     */
    public boolean hasUnappliedChanges() {
        // Short-circuits: Y is not queried when X already has changes.
        return xPanel.hasChanges() || yPanel.hasChanges();
    }
    
}
