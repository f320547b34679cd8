package com.tallezo.mathdoc.components;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This is a class for creating spin control for use in toolbars. It has the
 * following features:
 * 
 * 1) You can specify the size of the control 2) You can optionally specify an
 * id for this control 3) You can optionally stick a label or an icon on the
 * control. Note: Specifying a label will override the icon option. 4) You can
 * define a formatter to perform the following number formatting methods: -
 * getDisplayString() ==> translate from our internal number type to the
 * string representation for the display - range clamping ==> perform
 * whatever range clamping you require to keep the displayed number within
 * specified values
 * 
 * 
 */
public class WmiToolBarSpinControl extends JPanel implements WmiComponent, WmiStepperTarget {

    /**
     * If no icon size is specified, then default to the small icon size
     */
    public static final int DEFAULT_ICON_SIZE = 1;

    /**
     * The id for this tool
     */
    private int ctrlId = ANONYMOUS_CTRL_ID;

    /**
     * The size of this control
     */
    private int ctrlSize = 0;

    /**
     * The text for the label
     */
    private String ctrlLabel = null;

    /**
     * Resource reference to the filename of a label icon
     */
    private String ctrlIcon = null;

    /**
     * Current control value
     */
    private float ctrlValue = 0.0f;

    /**
     * Amount to step the value by
     */
    private float ctrlStepSize = 1.0f;

    /**
     * Label
     */
    private JLabel myLabel = null;

    /**
     * Display for the control value
     */
    private JTextField myTextField = null;

    /**
     * Stepper control for up/down incrementing
     */
    private WmiStepperControl myStepper = null;

    /**
     * numerical format delegate
     */
    private WmiNumFormatDelegate myFmtDelegate = null;

    /**
     * Event handler
     */
    private WmiEditHandler editHandler = new WmiEditHandler();

    /**
     * Target for handling data change notification
     */
    private Vector targets = new Vector();

    /**
     * Create a control with the specified id, size, label and icon
     * 
     * 
     * @param id
     *            The id to associate with this spin control
     * @param size
     *            Determines the size of the control (the height)
     * @param label
     *            A label string to place before the edit text display
     * @param icon
     *            An icon to place before the edit text display
     */
    public WmiToolBarSpinControl(int id, int size, String label, String icon) {
        super();

        ctrlId = id;
        ctrlSize = size;
        ctrlLabel = label;
        ctrlIcon = icon;

        // The pieces run left to right, separated by 5 px struts: optional label, text field,
        // stepper.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(Box.createHorizontalStrut(5));

        // If there is a label or an icon, add it
        if (label != null || icon != null) {
            myLabel = new JLabel();
            if (label != null) {
                myLabel.setText(label);
            } else {
                ImageIcon labelIcon = WmiComponentUtil.getImageIcon(icon);
                if (labelIcon != null) {
                    myLabel.setIcon(labelIcon);
                }
            }

            add(myLabel);
            add(Box.createHorizontalStrut(5));
        }

        // Create the display
        myTextField = new JTextField();
        myTextField.setHorizontalAlignment(SwingConstants.CENTER);

        // Add edit handler
        myTextField.setPreferredSize(new Dimension(40, 20));
        // The maximum size keeps BoxLayout from stretching the field beyond 40x20.
        myTextField.setMaximumSize(new Dimension(40, 20));
        // Fires when the user presses Enter in the field, which parses the typed text back into
        // the value.
        myTextField.addActionListener(editHandler);
        // Leaving the field (Tab, a click elsewhere) takes the typed text too, so that what it
        // shows is the value its targets and readers get.
        myTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                synchronizeValueWithDisplay();
            }
        });
        add(myTextField);

        add(Box.createHorizontalStrut(5));

        // Set up the stepper controls
        myStepper = new WmiStepperControl(size);
        add(myStepper);

        add(Box.createHorizontalStrut(5));

        // Registers this control as the stepper's target, so each step click arrives in
        // stepNotify.
        myStepper.addTarget(this);

        // Show the current value
        updateValueDisplay();
    }

    /**
     * Create a control for the given id and size
     * 
     * 
     * @param id
     *            The id to associate with this tool
     * @param size
     *            The size of the control
     */
    public WmiToolBarSpinControl(int id, int size) {
        this(id, size, null, null);
    }

    /**
     * Create a control for the given id. We'll give it a default size of small.
     * 
     * 
     * @param id
     *            The id to associate with this tool
     */
    public WmiToolBarSpinControl(int id) {
        this(id, DEFAULT_ICON_SIZE, null, null);
    }

    /**
     * Default constuctor
     */
    public WmiToolBarSpinControl() {
        this(ANONYMOUS_CTRL_ID, DEFAULT_ICON_SIZE, null, null);
    }

    /**
     * Set the delegate for number formatting and range clamping. This should
     * only take a single parameter as arguement so it can be called from helper
     * methods like SwingUtilities.invokeAndWait().
     * 
     * @param delegate
     *            The delegate to use for number formatting
     */
    public void setFormatDelegate(WmiNumFormatDelegate delegate) {
        myFmtDelegate = delegate;
        // Redisplays the current value in the new format and notifies targets.
        updateValueDisplay();
    }

    /**
     * This method returns the current format delegate.
     * 
     * @return The current format delegate
     */
    public WmiNumFormatDelegate getFormateDelegate() {
        return myFmtDelegate;
    }

    /**
     * Set the current control value
     * 
     * @param value
     *            The new value for the control
     * @param doNotify
     *            Option to notify targets after the update.
     */
    public void setControlValue(float value, boolean doNotify) {
        ctrlValue = value;
        this.updateValueDisplay(doNotify);
    }
    
    public void setControlValue(float value) {
        // This overload never notifies targets.
        this.setControlValue(value, false);
    }


    /**
     * This method returns the current value of the control
     * 
     * @return The current control value
     */
    public float getControlValue() {
        return ctrlValue;
    }

    /**
     * This method is used to synchronize the control value with the current
     * display value. This method will be called when the user edits the value
     * displayed in the edit control
     */
    public void synchronizeValueWithDisplay() {
        // We need to parse the string. We'll do that by trying to parse
        // to a float value. If that doesn't work (an exception will be thrown),
        // we need to reset the display to whatever the previous value of the
        // control was.
        try {
            // Accepts anything Float.parseFloat accepts, such as "2.5", "1e3" or "NaN". Typed
            // values are passed through rangeClamp, as steps are.
            float newValue = Float.parseFloat(myTextField.getText());
            if (myFmtDelegate != null)
                newValue = myFmtDelegate.rangeClamp(newValue);
            setControlValue(newValue, true);
        } catch (NumberFormatException nfe) {
            // parse error, reset the display
            this.setControlValue(ctrlValue);
        }
    }

    /**
     * Update the value in the display
     */
    private void updateValueDisplay(boolean doNotify) {
        String valueDisplay;

        if (myFmtDelegate != null) 
            valueDisplay = myFmtDelegate.getDisplayString(ctrlValue);
        else {
            ctrlValue = (int)ctrlValue;
            valueDisplay = Integer.toString((int)ctrlValue);
        }
        
        myTextField.setText(valueDisplay);
        
        if (doNotify) {
            this.notifyTargets(ctrlValue);
        }
    }
    
    /**
     * This no-arg form always notifies targets.
     */
    private void updateValueDisplay() {
        this.updateValueDisplay(true);
    }

    /**
     * Add a target to receive notification of value changes
     * 
     * @param target
     */
    public void addTarget(WmiToolBarSpinTarget target) {
        // A target already present (by equals) is not added twice.
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    /**
     * Remove a previously assigned target
     * 
     * @param target
     */
    public void removeTarget(WmiToolBarSpinTarget target) {
        targets.remove(target);
    }

    /**
     * Notify all registered targets of a data change
     * 
     * @param value
     *            The new data value
     */
    private void notifyTargets(float value) {
        // Targets are called in the order they were added, with this control's id so one listener
        // can tell controls apart.
        Iterator i = targets.iterator();
        while (i.hasNext()) {
            WmiToolBarSpinTarget target = (WmiToolBarSpinTarget) i.next();
            target.valueChangeNotify(ctrlId, value);
        }
    }

    /**
     * (Non-Javadoc) 
     * 
     * @see com.tallezo.mathdoc.components.WmiComponent#dispose()
     */
    public void dispose() {
    }

    /**
     * Method called by the stepper control when it is manipulated by the user
     * 
     * @param direction
     *            Direction of the step (up=1, otherwise down)
     */
    public void stepNotify(int ctrlId, int direction) {
        // step the value up or down
        if (direction == INCREMENT) {
            // Any direction other than 1 steps down, by ctrlStepSize, which is always 1.0.
            ctrlValue += ctrlStepSize;
        } else {
            ctrlValue -= ctrlStepSize;
        }
        // now, clamp the value
        if (myFmtDelegate != null)
            ctrlValue = myFmtDelegate.rangeClamp(ctrlValue);

        // Now update the display
        updateValueDisplay();
    }

    /**
     * Class to handle action events from this control
     */
    private class WmiEditHandler implements ActionListener {

        /**
         * Handle edit actions
         */
        public void actionPerformed(ActionEvent e) {
            // This fires when the user presses Enter in the text field.
            synchronizeValueWithDisplay();
        }

    }

}
