/*
 * A non-editable JComboBox that passes choices to a WmiCommand. An item listener sends each newly
 * selected item to invokeCommand, which wraps it in a WmiDataActionEvent, calls the command, then
 * requests focus for the active document view. processKeyEvent sets ignoreSelectionChange for
 * non-Enter keys, so keyboard movement does not fire the command, while Enter fires it for the
 * current selection. On the Mac the list renderer is wrapped so each cell is sized from its text
 * length.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiDataActionEvent;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.RuntimePlatform;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WmiComboBox extends JComboBox implements WmiComponent {
    
	/**
	 * May be null; invokeCommand then does nothing.
	 */
	protected WmiCommand boxCmd = null;
	private boolean ignoreSelectionChange = false;
    
    public WmiComboBox(Object[] items, WmiCommand cmd) {
        super(items);
        initializeComboBox(cmd);
    }
	public WmiComboBox(ComboBoxModel aModel, WmiCommand cmd) {
		super(aModel);
        initializeComboBox(cmd);
	}
	public WmiComboBox(Vector items, WmiCommand cmd) {
		super(items);
        initializeComboBox(cmd);
	}
	public WmiComboBox(WmiCommand cmd) {
		initializeComboBox(cmd);
	}
    
    
    protected void initializeComboBox(WmiCommand cmd) {
    	boxCmd = cmd;
        
        if (RuntimePlatform.isMac()) {
            ListCellRenderer lcr = this.getRenderer();
            MacComboBoxRenderer mcbr = new MacComboBoxRenderer(lcr);
            this.setRenderer(mcbr);
        }
        
    	this.setEditable(false);
    	
    	// listen to our (de)selections
    	myListener = new ItemListener() {
              public void itemStateChanged(ItemEvent e) {
                  // Reacts only to SELECTED events, so one change fires once and not again for the
                  // item that was deselected.
                  if (e.getStateChange() == ItemEvent.SELECTED && !WmiComboBox.this.ignoreSelectionChange){
                      invokeCommand(e, e.getItem());
                  }
            }
        };
        this.addItemListener(myListener);
    }
    
    public void processKeyEvent(KeyEvent e) {
    	boolean isEnterKey = (e.getKeyCode() == KeyEvent.VK_ENTER);
    	// Any key but Enter is processed with selection events muted, so moving through items with
    	// the keyboard does not run the command. The flag is cleared right after, whatever the key
    	// did.
    	if (!isEnterKey)
    		this.ignoreSelectionChange = true;
        super.processKeyEvent(e);
        this.ignoreSelectionChange = false;
    	if (isEnterKey){
    		// Enter runs the command for the current selection directly, because the listener may
    		// not see a selection change.
    		invokeCommand(e, this.getItemAt(this.getSelectedIndex()));
    	}
    }
    
    public boolean isIgnoreSelectionChange() {
    	return ignoreSelectionChange;
    }
    
    /**
     * Lets callers change the selection in code without running the command. They must set it back
     * to false afterwards.
     */
    public void setIgnoreSelectionChange(boolean ignored) {
    	ignoreSelectionChange = ignored;
    }
    
    protected void invokeCommand(EventObject evt, Object value) {
    	WmiDataActionEvent cmdEvt;
    	Object evtSrc = null;
        if (boxCmd != null) {
        	if (evt != null){
        		evtSrc = evt.getSource();
        	}
        	// The event's id is 0 and its third argument is null. The chosen item travels as the
        	// value, and the source is null when evt is null.
        	cmdEvt = new WmiDataActionEvent(evtSrc, 0, null, value);
            boxCmd.actionPerformed(cmdEvt);

            // Focus goes back to the active document view only after the command has run.
            WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
            if (view != null){
            	view.requestFocus();
            }
        }
    }
     
    private class MacComboBoxRenderer implements ListCellRenderer {

        private ListCellRenderer wrappedRenderer = null;
        
        public MacComboBoxRenderer(ListCellRenderer lcr) {
            wrappedRenderer = lcr;
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // The cast requires the wrapped renderer to return a JComponent.
            JComponent c = (JComponent)wrappedRenderer.getListCellRendererComponent(list,
                                                                                    value,
                                                                                    index,
                                                                                    isSelected,
                                                                                    cellHasFocus);
            
            String valueString = "<empty>";
            if (value != null) {
                if (value instanceof String){
                     valueString = (String)value;
                } else {
                    valueString = value.toString();
                }
            }
                
            // Width is 8 pixels per character of the text and height is fixed at 18. For example,
            // "Arial" gives 40 by 18, and a null value is measured as "<empty>", 7 characters,
            // giving 56 by 18.
            Dimension d = new Dimension(valueString.length()*8, 18);
            c.setMaximumSize(d);
            c.setPreferredSize(d);
            
            return c;
        }
    }

    /////// Interface: WmiComponent
    
    public void dispose() {
        // After dispose, selections no longer reach the listener, and invokeCommand has no command
        // to call.
        if(myListener != null) {
            this.removeItemListener(myListener);
            myListener = null;
        }
        boxCmd = null;
    }

    private ItemListener myListener = null;
}
