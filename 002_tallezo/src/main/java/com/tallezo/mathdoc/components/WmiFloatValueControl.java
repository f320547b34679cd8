package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class encapsulates a composite component containing a text field reporting
 * a float number value along with a slider and a label describing what the
 * number means.
 * <p>
 * This component is able to notify registered targets when the value associated
 * with this control is changed.
 */
public class WmiFloatValueControl extends JPanel implements ChangeListener, PropertyChangeListener {

    /**
     * The name of the prompt string used to label the control in a dialog
     */
    public static final String PROMPT_KEY = "PROMPT";
    /**
     * The name of the information string describing the nature of the control
     */
    public static final String INFO_KEY = "INFO";
    /**
     * The name of the label string for the minimum setting of the slider
     */
    public static final String MIN_VAL_KEY = "MIN";
    /**
     * The name of the label string for the maximum setting of the slider
     */
    public static final String MAX_VAL_KEY = "MAX";

    /**
     * The default number of decimal places used for reporting values
     */
    public static final int DEFAULT_PRECISION = 2;

    // reduction in size used for info and min/max label
    private final static double FONT_SCALE = 0.8;

    // allow this to be forwarded to targets when value changes
    private int ctrlId;

    // user interface elements
    private JSlider ctrlSlider = null;
    private JFormattedTextField ctrlTextField = null;
            
    // the current float value associated with the control
    private double ctrlValue = 0.0;
    
    // string values controling user display
    private String promptString = null;
    private String infoString = null;
    private String minString = null;
    private String maxString = null;
    
    /**
     * Range must keep ctrlMin below ctrlMax, because the slider scaling divides by their
     * difference.
     */
    private double ctrlMin = 0.0;
    private double ctrlMax = 1000.0;
    
    /**
     * With 0, the text field shows whole numbers and drag updates show the value truncated to an
     * int.
     */
    private int ctrlPrecision = 0;
    
    // who is interested in this control's value
    private Vector targets = new Vector();    
    
    // set while a text edit is committed so slider changes do not reset the value
    private boolean inhibitValueUpdate = false;
    
    /**
     * Construct a new control instance given the identifying integer, the resource
     * parameters information and the number of decimal places to report in the
     * value text field.
     * 
     * @param id    The identifying integer in the current context that is
     *              passed through to any targets.
     * @param resources The name of the resource package.
     * @param key   The key in this resource bundle that is used to find each
     *              of the relevant properties
     * @param digits The number of digits to the right of the decimal place to
     *               report when constructing the control.
     */
    public WmiFloatValueControl(int id, String resources, String key, int digits) {
        // By default the text row and the slider are stacked top to bottom.
        this(id, resources, key, digits, BoxLayout.Y_AXIS);
    }
        
    /**
     * Construct a new control instance given the identifying integer, resource
     * parameters and an orientation code
     * 
     * @param id    The identifying integer in the current context
     * @param resources The name of the resource package
     * @param key   The key in this resource bundle
     * @param digits The number of decimal places to report in the text field component
     * @param orientation A javax.swing.BoxLayout axis constant that controls
     *                    whether elements are tiled left to right or top to bottom.
     */
    public WmiFloatValueControl(int id, String resources, String key, int digits, int orientation) {
        super();
        
        this.ctrlId = id;
        this.ctrlPrecision = digits;
        // Resources must be loaded before addComponents, since the labels are built from those
        // strings.
        loadResources(resources, key);
        setLayout(new BoxLayout(this, orientation));
        addComponents();
    }
    
    /**
     * Construct a new control instance given the identifying integer, the resource
     * parameters information and using the default precision of 2 decimal places
     * 
     * @param id    The identifying integer in the current context that is
     *              passed through to any targets.
     * @param resources The name of the resource package.
     * @param key   The key in this resource bundle that is used to find each
     *              of the relevant properties
     */
    public WmiFloatValueControl(int id, String resources, String key) {
        this(id, resources, key, DEFAULT_PRECISION);
    }
    
    /**
     * Construct a new control instance given only the resource parameters.  This
     * constructor is used when it is not necessary to distinguish the instance
     * specifically.
     * 
     * @param resources The name of the resource package.
     * @param key   The key in this resource bundle that is used to find each
     *              of the relevant properties
     * @param digits The number of digits to the right of the decimal place to
     *               report when constructing the control.
     */
    public WmiFloatValueControl(String resources, String key, int digits) {
        // Targets receive -1 as the id for controls built without one.
        this(WmiComponent.ANONYMOUS_CTRL_ID, resources, key, digits);
    }
    
    /**
     * Construct a new control instance given only the resource parameters. 
     * This constructor is used when it is not necessary to distinguish
     * the instance specifically and uses the default number of
     * decimal places for the value text field.
     * 
     * @param resources The name of the resource package.
     * @param key   The key in this resource bundle that is used to find each
     *              of the relevant properties
     */
    public WmiFloatValueControl(String resources, String key) {
        this(WmiComponent.ANONYMOUS_CTRL_ID, resources, key, DEFAULT_PRECISION);
    }
    
    /**
     * Set whether the slider will display tick marks or not.
     * @param drawTicks if the slider in this control should draw ticks
     */
    public void setDrawSliderTicks(boolean drawTicks) {
        if (ctrlSlider != null) {
            ctrlSlider.setPaintTicks(drawTicks);
        }
    }
    
    /**
     * Set the upper and lower bounds for the control.  If the current
     * value of the control is outside of this range, it will be
     * clamped to the bounds.
     * 
     * @param   min The lower bound for the control.
     * @param   max The upper bound for the control.
     */
    public void setRange(double min, double max) {
        ctrlMin = min;
        ctrlMax = max;

        // Re-applies the current value under the new bounds. This clamps it, notifies targets, and
        // repositions the slider even when the value itself does not change, because the slider
        // scale has moved.
        setValue(getValue());
    }
    
    /**
     * Return the current value of the control as a
     * double precision floating point number.
     * 
     * @return the current value of the conrol as a
     *          floating point value
     */
    public double getValue() {
        return ctrlValue;
    }
    
    /**
     * Set the current value of the control.
     * 
     * @param value     The new control value
     */
    public void setValue(double value) {
        setValue(value, true, true);
    }
    
    /**
     * Set the current value of the control indicating whether
     * theis routine should trigger a notification to any
     * targets registered with this control.
     * 
     * @param value     The new control value
     * @param doNotify  Controls whether any registered targets
     *          should be notified of this value change.  If this
     *          value is false then no notifications will be sent.
     * @param doUpdate  Controls whether the slider and text field need
     *          to be updated as a result of this new control value.
     */
    public void setValue(double value, boolean doNotify, boolean doUpdate) {
        // Same clamping as rangeClamp. ctrlValue never leaves ctrlMin..ctrlMax.
        if (value < ctrlMin) {
            ctrlValue = ctrlMin;
        } else if (value > ctrlMax) {
            ctrlValue = ctrlMax;
        } else {
            ctrlValue = value;
        }
        
        // Targets are told before the widgets change, and they see the already clamped value.
        if (doNotify) {
            notifyTargets();
        }
        
        if (doUpdate) {
            boolean wasInhibited = inhibitValueUpdate;
            inhibitValueUpdate = true;
            try {
                if (ctrlSlider != null) {
                    ctrlSlider.setValue(getScaledSliderValue(ctrlValue));
                }
                
                if (ctrlTextField != null) {
                    // Setting the field's value fires a "value" property change, which re-enters
                    // propertyChange with this same clamped value.
                    ctrlTextField.setValue(new Double(ctrlValue));
                }
            } finally {
                inhibitValueUpdate = wasInhibited;
            }
        }
    }
    
    /**
     * Construct the control and populate information from resource ranges.
     */
    protected void addComponents() {
        JLabel promptLabel;
        JLabel infoLabel;
        
        promptLabel = new JLabel(promptString);
        Font infoFont  = promptLabel.getFont();
        // Info and min/max labels use 80% of the prompt size; for example, a 12 point prompt gives
        // 9.6 points.
        infoFont = infoFont.deriveFont((float)(FONT_SCALE * infoFont.getSize()));
        infoLabel = new JLabel(infoString);
        infoLabel.setFont(infoFont);
        
        JPanel promptPanel = new JPanel();
        promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.Y_AXIS));
        promptPanel.add(promptLabel);
        promptPanel.add(Box.createVerticalStrut(2));
        promptPanel.add(infoLabel);
        
        NumberFormat formatter = NumberFormat.getNumberInstance(); 
        // Minimum and maximum are both set, so the digit count is fixed. At precision 2, a value
        // of 3 is shown as "3.00".
        formatter.setMinimumFractionDigits(ctrlPrecision);
        formatter.setMaximumFractionDigits(ctrlPrecision);
        
        ctrlTextField = new JFormattedTextField(formatter);
        ctrlTextField.setColumns(5);
        ctrlTextField.setValue(new Double(getValue()));
        // Enter runs WmiTextInputHandler, which checks the edit before committing it.
        ctrlTextField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "verify_edit");
        ctrlTextField.getActionMap().put("verify_edit", new WmiTextInputHandler());
        ctrlTextField.addPropertyChangeListener(this);
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.add(promptPanel);
        topPanel.add(Box.createHorizontalStrut(10));
        topPanel.add(ctrlTextField);
        
        add(topPanel);
        
        // The slider keeps its default 0..100 range, which is the range getScaledSliderValue
        // produces.
        ctrlSlider = new JSlider();
        ctrlSlider.setUI(new FloatValueControlSliderUI(ctrlSlider));
        
        if (minString != null && maxString != null) {
            Hashtable  labels = new Hashtable();
            
            JLabel minLabel = new JLabel(minString);
            minLabel.setFont(infoFont);
            JLabel maxLabel = new JLabel(maxString);
            maxLabel.setFont(infoFont);
            // Labels sit at positions 0 and 100, the slider ends that map to ctrlMin and ctrlMax.
            // Both strings must exist, or no labels are drawn.
            labels.put(new Integer(0), minLabel);
            labels.put(new Integer(100), maxLabel);
            ctrlSlider.setLabelTable(labels);
            ctrlSlider.setPaintLabels(true);
        }
        ctrlSlider.setPaintTicks(true);
        // With a spacing of 25, ticks fall at 0, 25, 50, 75 and 100.
        ctrlSlider.setMajorTickSpacing(25);
        ctrlSlider.setValue(getScaledSliderValue(ctrlValue));
        ctrlSlider.addChangeListener(this);
        
        add(ctrlSlider);
    }
    
    /**
     * Load strings associated with the control items from the 
     * resource package.
     * 
     * @param resources The name of the resource bundle.
     * @param key The key for retrieving items from the bundle
     */
    protected void loadResources(String resources, String key) {
        WmiResourcePackage  resBundle = 
            WmiResourcePackage.getResourcePackage(resources);
        
        // Each key is built as key + "." + suffix, for example "Size.PROMPT" for key "Size".
        promptString = resBundle.getStringForKey(key + "." + PROMPT_KEY);
        infoString = resBundle.getStringForKey(key + "." + INFO_KEY);
        minString = resBundle.getStringForKey(key + "." + MIN_VAL_KEY);
        maxString = resBundle.getStringForKey(key + "." + MAX_VAL_KEY);
    }

    /**
     * Clamp the supplied input to the control range.  Return
     * the result of this operation.
     * 
     * @param input     Value to use for range check
     * @return the clamped result of the operation
     */
    private double rangeClamp(double input) {
        double output = input;
        
        if (output < ctrlMin) {
            output = ctrlMin;
        } else if (output > ctrlMax) {
            output = ctrlMax;
        }
        
        return output;
    }
    
    /**
     * Given a control input value, get the slider position that corresponds
     * to the value based on the control min and max values.
     * 
     * @param input     Value representing control input value
     * @return a value in the range of 0..100 that can be used to position
     *          the slider.
     */
    private int getScaledSliderValue(double input) {
        double output = rangeClamp(input);

        // With the default range 0..1000, an input of 250 gives 25.0.
        output = (((output - ctrlMin) / (ctrlMax - ctrlMin)) * 100.0);
        
        // Rounds to the nearest whole position, so the slider resolves only 1% of the range.
        return (int)Math.round(output);
    }
    
    /**
     * Given a position in 0..100, determine the corresponding control
     * value that would map to that slider position.
     * 
     * @param input     Value representing slider position
     * @return a value in the control's numerical range
     */
    private double getScaledControlValue(int input) {
        double output = input;
        // Inverse of getScaledSliderValue; on 0..1000, position 25 gives 250. The round trip loses
        // anything finer than one position.
        output = ((output * (ctrlMax - ctrlMin)) / 100.0) + ctrlMin;

        return output;
    }
    
    /**
     * Add the specified mouse listener to receive mouse events from
     * the control slider.  If l is null, no exception is thrown and
     * no action is performed.
     *
     * @param l     The mouse listener
     */
    public void addSliderMouseListener(MouseListener l) {
        ctrlSlider.addMouseListener(l);
    }

    /**
     * Remove the specified mouse listener to receiving mouse events from
     * the control slider.  If l is null, no exception is thrown and
     * no action is performed.
     *
     * @param l     The mouse listener
     */
    public void removeSliderMouseListener(MouseListener l) {
        ctrlSlider.removeMouseListener(l);
    }
    
    /**
     * Add the target as a new observer of the control.
     * 
     * @param target    New target for notifications
     */
    public void addTarget(WmiFloatValueTarget target) {
        // A target already registered is not added again, so each one is notified once per change.
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }
    
    /**
     * Remove a reference to an observer for control changes from this
     * instance.
     * 
     * @param target    Target to remove.
     */
    public void removeTarget(WmiFloatValueTarget target) {
        targets.remove(target);
    }
    
    /**
     * Send an update notification to all registered targets with
     * the control ID and new control value.
     */
    private void notifyTargets() {
        Iterator i = targets.iterator();
        
        // Targets are notified in the order they were added.
        while (i.hasNext()) {
            ((WmiFloatValueTarget)i.next()).valueChangeNotify(ctrlId, ctrlValue);
        }
    }

    /**
     * Implementation of ChangeListener interface for the control slider.
     * 
     * @param e     Reference to Java state event.
     */
    public void stateChanged(ChangeEvent e) {
        JSlider slider = e.getSource() instanceof JSlider ? (JSlider)e.getSource() : null;
        
        if (slider != null) {
            if (!inhibitValueUpdate) {
                // While inhibitValueUpdate is set, slider events leave ctrlValue alone. Otherwise,
                // on the default 0..1000 range, a typed 123.4 would become slider position 12 and
                // snap back to 120.
                setValue(getScaledControlValue(slider.getValue()));
            }

            // Only the final position commits a value through the formatter. During a drag the
            // text is set directly, which fires no "value" change.
            if (!slider.getValueIsAdjusting()) {
                ctrlTextField.setValue(new Double(getValue()));
            } else {
             
                if (ctrlPrecision != 0) {
                    ctrlTextField.setText(String.valueOf(getValue()));
                } else {
                    ctrlTextField.setText(String.valueOf((int)getValue()));
                }
            }
        }
    }
    
    /**
     * Implementation of the PropertyChangeListener interface to watch 
     * for new values in the JFormattedTextField.
     */
    public void propertyChange(PropertyChangeEvent e) {
        
        if ("value".equals(e.getPropertyName())) {
            Number value = (Number)e.getNewValue();
            setValue(value.doubleValue());

            // Moves the slider to the clamped value, not the raw text value.
            if (ctrlSlider != null && value != null) {
                ctrlSlider.setValue(getScaledSliderValue(getValue()));
            }
        }
    }
    
    /**
     * Action handler to process and evaluate text input in the JFormattedTextField.
     */
    protected class WmiTextInputHandler extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            
            // An unparsable entry beeps and selects all the text for retyping; the value stays as
            // it was.
            if (!ctrlTextField.isEditValid()) {
             
                Toolkit.getDefaultToolkit().beep();
                ctrlTextField.selectAll();
            } else {
                
                try {
                    // commitEdit fires propertyChange, which moves the slider, which fires
                    // stateChanged. The flag keeps that last step from overwriting the typed value
                    // with the slider's coarser one. The finally block clears it on every path.
                    inhibitValueUpdate = true;
                    ctrlTextField.commitEdit();
                } catch (ParseException pe) {
                    // A parse failure leaves the value unchanged.
                    return;
                } finally {
                    inhibitValueUpdate = false;
                }
            }
        }
        
    }

}
