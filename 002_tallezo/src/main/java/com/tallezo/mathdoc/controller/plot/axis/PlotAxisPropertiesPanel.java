package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.components.WmiLayoutManagerAdapter;
import com.tallezo.mathdoc.components.WmiNumFormatDelegate;
import com.tallezo.mathdoc.components.WmiToolBarSpinControl;
import com.tallezo.mathdoc.components.WmiToolBarSpinTarget;
import com.tallezo.mathdoc.dialog.WmiDialogColorSelectButton;
import com.tallezo.mathdoc.dialog.WmiDialogUpdateListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModelTag;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PlotAxisPropertiesPanel extends JPanel implements ActionListener, WmiToolBarSpinTarget 
{
    // The Dag for Pi
    private final static Dag PI_DAG = DagUtil.createNameDag("Pi");
    private final static Double PI_NUMERIC_VALUE = new Double(Math.PI);
    
    /**
     * These keys pair by position with their defaults and with the value arrays written in
     * applyChanges.
     */
    private final static InheritedAttributeKey[] TICK_SPACING_KEYS = new InheritedAttributeKey[]{
        PlotAxisAttributeSet.TICKSPACING_KEY,
        PlotAxisAttributeSet.TICKSPACINGFIX_KEY
    };
    private final static InheritedAttributeKey[] TICK_PI_SPACING_KEYS = new InheritedAttributeKey[]{
        PlotAxisAttributeSet.TICKSPACINGMULTIPLIER_KEY,
        PlotAxisAttributeSet.TICKSPACINGSYMBOL_KEY
    };
    /**
     * Writing zeros to both spacing keys clears custom spacing.
     */
    private final static Object[] TICK_SPACING_DEFAULTS = new Object[]{
        new Double(0.0),
        new Double(0.0)
    };
    /**
     * Resetting the pi keys writes a multiplier of 1.0 and a null symbol.
     */
    private final static Object[] TICK_PI_SPACING_DEFAULTS = new Object[]{
        new Double(1.0),
        null
    };

    /**
     * Ids reported to valueChangeNotify. Only TICK_CTRL_ID is mapped to a control in
     * setSpinControlValue.
     */
    private final static int SUBTICK_CTRL_ID = 1;
    private final static int TICK_CTRL_ID = 0;

    private final static String NAME = "AxisProperties";
    private final static String LABEL_MAX_KEY = NAME + ".label-max";
    private final static String LABEL_MIN_KEY = NAME + ".label-min";
    private final static String LABEL_LOG_KEY = NAME + ".label-log";
    private final static String LABEL_COLOR_BUTTON = NAME + ".label-colorbutton";
    private final static String LET_RENDERER_CHOOSE = NAME + ".label-let-renderer-choose";
    private final static String DRAW_SUBTICKS_LABEL = NAME + ".subticks-label";
    private final static String CUSTOM_SPACING = NAME + ".label-custom-spacing";
    private final static String TICKNUMBER_LABEL = NAME + ".label-tick-number";
    private final static String OFFSET_LABEL = NAME + ".label-offset";
    private final static String PI_LABEL = NAME + ".label-pi-spacing";

    private AbstractPlotModel.PlotCoordinate axis;
    private InheritedAttributeKey modeKey;

    /**
     * Mode code: 1 means a log axis and 0 means linear. This is also the value written to the mode
     * key.
     */
    private int initialMode;
    private int currentMode;

    private double initialMin;
    private double initialMax;

    private double min;
    private double max;

    /**
     * True means the range comes from the data extents rather than from explicit min/max values.
     */
    private boolean isDefaultCurrentValue;
    private boolean isDefaultInitialValue;

    private boolean rangeChanged;
    private boolean modeChanged;
    private boolean colorChanged;

    private int initialColor;
    private int currentColor;
    /**
     * Tick codes: -1 or -2 mean the renderer chooses, -3 means none, and 0 or more is an explicit
     * count.
     */
    private int currentTicknumber;
    /**
     * -1 or -2 mean subticks are drawn and 0 means they are not.
     */
    private int currentSubtickSetting;
    private boolean tickNumberChanged;
    private boolean subtickSettingChanged;
    /**
     * While true, spinner notifications are treated as programmatic and ignored.
     */
    private boolean preventUpdate;
    private double tickSpacingMultiplier = 1.0;
    private double tickOffset = 0.0;
    private boolean isTickSpacing = false;
    private boolean isTickNumber = false;
    private boolean isTickDefault = true;

    private boolean isPiSpacing = false;


    private JCheckBox useDataExtents;
    private JCheckBox logAxisModeCheckBox; 
    private JCheckBox letRendererChoose;
    private JCheckBox drawSubticksCheckbox;
    private JCheckBox usePiCheckbox;
    private JFormattedTextField rangeMinTextField;
    private JFormattedTextField rangeMaxTextField;
    private JFormattedTextField multiplier;
    private WmiDialogColorSelectButton colourButton;
    private WmiToolBarSpinControl tickNumberControl;

    private JLabel minLabel;
    private JLabel maxLabel;
    private JLabel minFieldError;

    private JRadioButton tickNumberRadio;
    private JRadioButton customSpacing;
    /**
     * Never added to the panel; it exists only inside the button group. Once a grouped radio is
     * selected, calling setSelected(false) on it is ignored, so selecting this member is the only
     * way both visible radios can appear cleared.
     */
    private JRadioButton hiddenRadio;

    private JLabel offsetLabel;
    private JFormattedTextField offsetField;

    /**
     * While true, colour button updates are not counted as user changes.
     */
    private boolean ignoreColorUpdates = false;

    /**
     * The main panel that contains this sub-panel of UI components
     */
    private PlotAxisPropertiesDialogMainPanel parent;

    /**
     * The shared input verifier for all of the text fields associated with this panel
     */
    private PropertiesInputVerifier verifier;
    
    /**
     * Constructs and initializes a new panel for changing the settings for
     * a plot axis.
     * 
     * @param axis The axis that the settings are associated with (the panel is
     *             associated with a single settings group)
     * @param parent The parent panel that contains this panel
     */
    public PlotAxisPropertiesPanel(AbstractPlotModel.PlotCoordinate axis, PlotAxisPropertiesDialogMainPanel parent) {
        super();

        // This must be set before createPanel, because creating controls reaches the dialog
        // through the parent.
        this.parent = parent;
        // The panel should be ancestored at this point, so we 
        // can refer to our parent dialog
        
        this.axis = axis;
        // The X coordinate uses the X mode key; any other coordinate uses the Y key.
        this.modeKey = (axis == AbstractPlotModel.PlotCoordinate.X_COORDINATE) ? 
            PlotAxisAttributeSet.X_AXIS_MODE_KEY : PlotAxisAttributeSet.Y_AXIS_MODE_KEY;
        
        this.createPanel();

        // Enforce a minimum size for this panel
        this.setLayout(new WmiLayoutManagerAdapter() {
            public Dimension preferredLayoutSize(Container parent) {
                return PlotAxisPropertiesPanel.this.getMinimumSize();
            }
            
            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(220, 257);
            }

            public void layoutContainer(Container parent) {
                PlotAxisPropertiesPanel.this.layoutComponents(parent);
            }
        });
    }
    
    
    private int layoutComponents(Container parent) {
        final int MIN_EXTENTS_FIELD_WIDTH = 60;
        final int COMPONENT_HEIGHT = 18;
        final int LINE_SEP = 3;
        // 21 is the 18-pixel component height plus the 3-pixel line separation.
        final int Y_MARGIN = 21; // includes extra for LINE_SEP
        final int BORDER = 1;
        final int MED_INSET = 12;
        int y = BORDER;
        int x = BORDER;
        int parentWidth = parent.getWidth();


        // use log axes checkbox
        Dimension pref = this.logAxisModeCheckBox.getPreferredSize();
        int checkboxWidth = pref.width;
        this.logAxisModeCheckBox.setBounds(x, y, checkboxWidth, COMPONENT_HEIGHT);
        y += Y_MARGIN;



        pref = this.useDataExtents.getPreferredSize();
        int checkboxExtentsWidth = pref.width;
        this.useDataExtents.setBounds(x, y, checkboxExtentsWidth, COMPONENT_HEIGHT);
        

        y += Y_MARGIN;
        x = MED_INSET;
        // minimum value fields

        int minVals = this.minLabel.getPreferredSize().width;
        int maxWidth = this.maxLabel.getPreferredSize().width;
        int labelColumnWidth = Math.max(minVals, maxWidth);

        int fieldWidth = minVals;
        // Right-aligns the labels in a shared column. For example, with labels 30 and 40 pixels
        // wide, the min label is shifted right by 10.
        int minX = x + (labelColumnWidth - minVals);

        this.minLabel.setBounds(minX, y, fieldWidth, COMPONENT_HEIGHT);
        this.rangeMinTextField.setBounds(minX + fieldWidth + 2, y, 
                                         MIN_EXTENTS_FIELD_WIDTH,
                                         COMPONENT_HEIGHT);
        // minimum error
        y += Y_MARGIN;
        x = BORDER;
        int errorWidth = this.minFieldError.getPreferredSize().width;

        this.minFieldError.setBounds(x, y, errorWidth, COMPONENT_HEIGHT);
        
        // maximum value fields
        y += Y_MARGIN;
        x = MED_INSET;
        fieldWidth = maxWidth;
        minX = x + (labelColumnWidth - maxWidth);

        this.maxLabel.setBounds(minX, y, maxWidth, COMPONENT_HEIGHT);
        this.rangeMaxTextField.setBounds(minX + fieldWidth + 2, y, 
                                         MIN_EXTENTS_FIELD_WIDTH,
                                         COMPONENT_HEIGHT);

        // subticks checkbox
        x = BORDER;
        y += Y_MARGIN;
        int subticksWidth = this.drawSubticksCheckbox.getPreferredSize().width;
        
        this.drawSubticksCheckbox.setBounds(x, y, subticksWidth, COMPONENT_HEIGHT);

        // let renderer choose checkbox 
        x = BORDER;
        y += Y_MARGIN;
        int letRendererWidth = this.letRendererChoose.getPreferredSize().width;
        
        this.letRendererChoose.setBounds(x, y, letRendererWidth, COMPONENT_HEIGHT);
        


        x = MED_INSET;
        y += Y_MARGIN;
        int controlX;
        int controlY;
        int controlWidth = 0;

        // tick number mode controls
        int padding = LINE_SEP;

        fieldWidth = Math.max(this.tickNumberRadio.getPreferredSize().width,
                              this.customSpacing.getPreferredSize().width);

        // The tick-number row is 3 pixels taller for the spinner, so the next row advances by 24
        // instead of 21.
        this.tickNumberRadio.setBounds(x, y, fieldWidth, COMPONENT_HEIGHT+padding);
        
        controlX = x + (fieldWidth + 2);
        this.tickNumberControl.setBounds(controlX, y, 
                                         parentWidth - controlX - BORDER, 
                                         COMPONENT_HEIGHT+padding);

        controlX = MED_INSET;
        y += Y_MARGIN+padding;

        // custom spacing controls
        controlWidth = fieldWidth;
        this.customSpacing.setBounds(controlX, y, controlWidth, COMPONENT_HEIGHT);

        controlX += (controlWidth + 2);
        this.multiplier.setBounds(controlX, y, 
                                  parentWidth - controlX - BORDER,
                                  COMPONENT_HEIGHT);        
        this.offsetField.setBounds(controlX, y + COMPONENT_HEIGHT + LINE_SEP, 
                                    parentWidth - controlX - BORDER,
                                    COMPONENT_HEIGHT);
        
        Dimension labelSize = this.offsetLabel.getPreferredSize();
        // The offset label is right-aligned against the offset field with a 2-pixel gap.
        this.offsetLabel.setBounds(controlX - labelSize.width-2, y + COMPONENT_HEIGHT + LINE_SEP, 
                                    labelSize.width, COMPONENT_HEIGHT);

        
        x = MED_INSET;
        // This row starts below both the multiplier and offset rows: y plus 36 plus 3.
        controlY = y + 2 * COMPONENT_HEIGHT + LINE_SEP; 
        
        this.usePiCheckbox.setBounds(x + 20, controlY, 
                                      parentWidth - x - BORDER,
                                      COMPONENT_HEIGHT);
                                      
        
        x = BORDER;
        y = controlY + Y_MARGIN + LINE_SEP;
        Dimension colourButtonSize = this.colourButton.getPreferredSize();
        controlWidth = colourButtonSize.width;
        this.colourButton.setBounds(x, y, controlWidth, colourButtonSize.height);
        
        // Returns the y just below the colour button row.
        return y + COMPONENT_HEIGHT;
    }


    private AbstractPlotAxisApplyRevertDialog getParentDialog() {
        return this.parent.getParentDialog();
    }

    
    private void createPanel() {        
        // create controls
        this.createControls();

        // add to panel
        this.add(this.useDataExtents);

        // register the error fields for the range inputs
        this.parent.registerComponentErrorFields(this.rangeMinTextField, 
                                                 minFieldError, minLabel);
        this.parent.registerComponentErrorFields(this.rangeMaxTextField, 
                                                 minFieldError, maxLabel);
        
        // add these components and their error indicator fields
        this.add(this.minLabel);
        this.add(this.rangeMinTextField);        
        this.add(minFieldError);
        this.add(this.maxLabel);
        this.add(this.rangeMaxTextField);
        
        this.add(this.logAxisModeCheckBox);
        this.add(this.colourButton);
        
        
        this.add(this.letRendererChoose);
        this.add(this.tickNumberRadio);
        this.add(this.tickNumberControl);
        this.add(this.customSpacing);
        this.add(this.multiplier);
        this.add(this.drawSubticksCheckbox);
        this.add(this.offsetLabel);
        this.add(this.offsetField);
        this.add(this.usePiCheckbox);
    }
    

    private void createControls() {
        AbstractPlotAxisApplyRevertDialog parentDialog = this.getParentDialog();

        // Create an input verifier for all the text controls to 
        // share since they need to validate numbers
        this.verifier = new PropertiesInputVerifier(this);
        // Validates on every key release. Only a verified field is committed and pushed into the
        // panel state. A commit ParseException is logged, and the update still proceeds.
        KeyAdapter keyListener = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                Object source = e.getSource();
                if (source == PlotAxisPropertiesPanel.this.rangeMaxTextField || 
                    source == PlotAxisPropertiesPanel.this.rangeMinTextField ||
                    source == PlotAxisPropertiesPanel.this.multiplier ||
                    source == PlotAxisPropertiesPanel.this.offsetField) {
                    
                    JFormattedTextField field = (JFormattedTextField) source;
                    boolean success = PlotAxisPropertiesPanel.this.verifier.verify(field);
                    if (success) {
                        try {
                            field.commitEdit();
                        } catch (ParseException ex) {
                            WmiErrorLog.log(ex);
                        }
                        PlotAxisPropertiesPanel.this.updateValue(field);
                        PlotAxisPropertiesPanel.this.parent.clearError(field);                            
                    }
                }
            }
        };
        
        this.rangeMinTextField = new JFormattedTextField();
        this.rangeMaxTextField = new JFormattedTextField();
        this.rangeMinTextField.setColumns(1);
        this.rangeMaxTextField.setColumns(1);
        this.rangeMinTextField.setInputVerifier(this.verifier);
        this.rangeMaxTextField.setInputVerifier(this.verifier);
        
        String minName = parentDialog.mapResourceKey(LABEL_MIN_KEY);
        String maxName = parentDialog.mapResourceKey(LABEL_MAX_KEY);
        
        this.rangeMinTextField.setName(minName);
        this.rangeMaxTextField.setName(maxName);
        
        this.rangeMinTextField.addKeyListener(keyListener);
        this.rangeMaxTextField.addKeyListener(keyListener);
        this.addListeners(this.rangeMinTextField);
        this.addListeners(this.rangeMaxTextField);

        this.useDataExtents = parentDialog.createCheckbox(NAME + ".label-use-data-extents", false);
        this.addListeners(this.useDataExtents);

        // rangeClamp floors the value at 0, so the spinner never yields a negative count. The
        // negative codes come only from the checkbox and radios.
        this.tickNumberControl = new WmiToolBarSpinControl(0, 0);
        this.tickNumberControl.setFormatDelegate(new WmiNumFormatDelegate() {
            public float rangeClamp(float value) {
                if (value < 0) {
                    value = 0;
                }
                return value;
            }
        });
        this.tickNumberControl.addTarget(this);


        this.drawSubticksCheckbox = 
            parentDialog.createCheckbox(DRAW_SUBTICKS_LABEL, false);
        this.drawSubticksCheckbox.addActionListener(this);
        
        // The mapped name labels the component, while createCheckbox takes the raw key.
        String logName = parentDialog.mapResourceKey(LABEL_LOG_KEY);
        this.logAxisModeCheckBox = 
            parentDialog.createCheckbox(LABEL_LOG_KEY, false);
        this.logAxisModeCheckBox.setName(logName);
        this.addListeners(this.logAxisModeCheckBox);

        this.colourButton = 
            parentDialog.createColorButton(LABEL_COLOR_BUTTON);
        // A placeholder until initializeUI sets the axis colour.
        this.colourButton.updateValue(Color.white);
        // pick up changes from the button
        this.colourButton.addDialogUpdateListener(new WmiDialogUpdateListener() {
            public void update() {
                if (ignoreColorUpdates) {
                    return;
                }
                // get the new value from the button
                int newValue = 
                    PlotAxisPropertiesPanel.this.colourButton.getColour().getRGB();
                // mark it as changed
                // update button state
                PlotAxisPropertiesPanel.this.currentColor = newValue;
                PlotAxisPropertiesPanel.this.colorChanged = true;
                PlotAxisPropertiesPanel.this.updateDialogButtons();
            }
        });
        

        this.minFieldError = new JLabel();
        Font errorFont = this.minFieldError.getFont().deriveFont(Font.PLAIN);
        this.minFieldError.setFont(errorFont);
        this.minFieldError.setForeground(Color.red);
        this.minFieldError.setHorizontalAlignment(SwingConstants.CENTER);
        this.minFieldError.setVerticalAlignment(SwingConstants.CENTER);

        this.minLabel = parentDialog.createLabel(LABEL_MIN_KEY);
        this.maxLabel = parentDialog.createLabel(LABEL_MAX_KEY);

        // spacing controls
        this.multiplier = new JFormattedTextField(new Float("1.00f"));
        this.multiplier.addKeyListener(keyListener);
        this.multiplier.setInputVerifier(this.verifier);


        this.customSpacing = parentDialog.createRadioButton(CUSTOM_SPACING);
        this.tickNumberRadio = parentDialog.createRadioButton(TICKNUMBER_LABEL);

        this.hiddenRadio = new JRadioButton();
        
        this.customSpacing.addActionListener(this);
        this.tickNumberRadio.addActionListener(this);
        
        
        this.offsetLabel = parentDialog.createLabel(OFFSET_LABEL);
        this.offsetField = new JFormattedTextField(new Double(0.0));
        this.offsetField.addKeyListener(keyListener);
        this.offsetField.setInputVerifier(this.verifier);
        
        this.usePiCheckbox = parentDialog.createCheckbox(PI_LABEL, false);
        this.usePiCheckbox.addActionListener(this);
        
        ButtonGroup group = new ButtonGroup();
        group.add(this.tickNumberRadio);
        group.add(this.customSpacing);
        group.add(this.hiddenRadio);
        
        this.letRendererChoose = 
            parentDialog.createCheckbox(LET_RENDERER_CHOOSE, false);
        this.letRendererChoose.addActionListener(this);

    }


    /**
     * Update the states of the dialog buttons depending on the change
     * status of what's on the panel
     */
    private void updateDialogButtons() {
        this.getParentDialog().updateButtons();
    }


    private void addListeners(JComponent component) {
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            button.addActionListener(this);
        } else if (component instanceof JTextField) {
            JTextField field = (JTextField) component;
            field.addActionListener(this);
        }
    }


    /**
     * Initializes the panel with the information from the model it has
     * been associated with.
     * 
     * @param model The model that contains the values to be used to set up
     *              the information on the panel.
     * @throws WmiNoReadAccessException
     */
    public void initialize(Plot2DViewModel model) throws WmiNoReadAccessException {
        // Order matters: read the model, copy the initial values into the current ones, then build
        // the UI from them.
        this.setInitialValues(model);
        this.resetCurrentValues();
        this.initializeUI();
    }
    
    
    /**
     * Sets up the UI based on the current values
     */
    private void initializeUI() {
        // There might not be anything to initialize the fields with,
        // so just leave them blank.
        if( Double.isNaN(initialMin) || Double.isNaN(initialMax) || Double.isInfinite(initialMin) || Double.isInfinite(initialMax) )  {
            rangeMinTextField.setText("");
            rangeMaxTextField.setText("");
        } else {
            // The format is chosen from the initial extents. Right after reset, min and max equal
            // those extents.
            DecimalFormat format = Plot2DAxisModel.getLogFormat(initialMin,initialMax, false);
            rangeMinTextField.setText(format.format(min));
            rangeMaxTextField.setText(format.format(max));
        }
        rangeMinTextField.setEnabled(!isDefaultCurrentValue);
        rangeMaxTextField.setEnabled(!isDefaultCurrentValue);
        minLabel.setEnabled(!isDefaultCurrentValue);
        maxLabel.setEnabled(!isDefaultCurrentValue);
        logAxisModeCheckBox.setSelected(initialMode==1);
        useDataExtents.setSelected(isDefaultCurrentValue);
        // Set around the programmatic colour change so the button's listener does not mark the
        // colour as changed.
        this.ignoreColorUpdates = true;
        colourButton.updateValue(new Color(initialColor));
        this.ignoreColorUpdates = false;

        int tnum = currentTicknumber;
        if (isTickNumber) {
            // tick number
            this.customSpacing.setSelected(false);
            this.customSpacing.setEnabled(false);
            this.usePiCheckbox.setEnabled(false);
            this.multiplier.setValue(new Double(1.0));
            this.multiplier.setEnabled(false);
            this.offsetField.setValue(new Double(0.0));
            this.offsetField.setEnabled(false);
            this.offsetLabel.setEnabled(false);
            // Tick number codes: -3 means none, -1 and -2 mean the renderer chooses, and any other
            // value is an explicit count.
            switch (tnum) {
                case Plot2DAxisModel.NO_TICKMARKS: // user selected none 
                    this.letRendererChoose.setSelected(false);
                    this.hiddenRadio.setSelected(true);
                    this.tickNumberRadio.setEnabled(false);
                    this.tickNumberControl.setEnabled(false);
                    this.tickNumberControl.setControlValue(0.0f, false);
                    break;
                case -2: // same as the renderer
                case -1:
                    // renderer
                    this.letRendererChoose.setSelected(true);
                    this.tickNumberRadio.setSelected(false);
                    this.tickNumberRadio.setEnabled(false);
                    this.tickNumberControl.setEnabled(false);
                    this.tickNumberControl.setControlValue(0.0f, false);
                    break;
                default:
                    // tick number
                    this.letRendererChoose.setSelected(false);
                    this.tickNumberRadio.setSelected(true);
                    this.customSpacing.setEnabled(true);
                    this.tickNumberControl.setControlValue(tnum, false);
                    break;
            } 
            
            
        } else if (isTickSpacing) {
            // tick spacing
            this.letRendererChoose.setSelected(false);
            this.tickNumberRadio.setSelected(false);
            this.tickNumberControl.setControlValue(0.0f, false);
            this.tickNumberControl.setEnabled(false);

            this.customSpacing.setSelected(true);
            this.multiplier.setValue(new Double(tickSpacingMultiplier));
            this.multiplier.setEnabled(true);
            this.usePiCheckbox.setEnabled(true);
            this.usePiCheckbox.setSelected(isPiSpacing);

            this.offsetField.setValue(new Double(tickOffset));
            this.offsetField.setEnabled(true);
            this.offsetLabel.setEnabled(true);
        } else {
            // renderer
            this.letRendererChoose.setSelected(true);
            this.hiddenRadio.setSelected(true);
            this.tickNumberRadio.setEnabled(false);
            this.tickNumberControl.setControlValue(0.0f, false);
            this.tickNumberControl.setEnabled(false);

            this.customSpacing.setEnabled(false);
            this.multiplier.setValue(new Double(1.0));
            this.multiplier.setEnabled(false);
            this.usePiCheckbox.setEnabled(false);
            this.offsetField.setValue(new Double(0.0));
            this.offsetField.setEnabled(false);
            this.offsetLabel.setEnabled(false);
        }
        
        // Subticks are shown as drawn when the setting is -1 or -2.
        this.drawSubticksCheckbox.setSelected(currentSubtickSetting == -1 || currentSubtickSetting == -2);

        // Spin controls
        this.setSpinControlValue(SUBTICK_CTRL_ID, currentSubtickSetting);
    }


    /**
     * Reads the initial axis mode, range, colour and tick settings from the model.
     * 
     * @param model The model that contains the axis settings
     * @throws WmiNoReadAccessException
     */
    protected void setInitialValues(Plot2DViewModel model) throws WmiNoReadAccessException {
        double[] extents = model.getRangeExtents();
        PlotAxisAttributeSet viewAttributes = (PlotAxisAttributeSet) model.getAttributes();
        PlotAxisAttributeSet axisAttributes = (PlotAxisAttributeSet) model.getAxisModel(axis).getAttributes();

        if (axis.getIndex() == 0) {
            this.initialMode = viewAttributes.isXLogAxis() ? 1 : 0;
        } else {
            this.initialMode = viewAttributes.isYLogAxis() ? 1 : 0;
        }
        this.currentMode = this.initialMode;

        // the extents hold a min/max pair for each axis
        this.initialMin = extents[2 * axis.getIndex()];
        this.initialMax = extents[2 * axis.getIndex() + 1];
        // A range the model did not calculate is shown as "use data extents".
        this.isDefaultCurrentValue = this.isDefaultInitialValue = !model.isRangeCalculated(axis);

        this.initialColor = axisAttributes.getColor();
        this.currentTicknumber = axisAttributes.getTickNumber();
        this.currentSubtickSetting = ((PlotAxisAttributeSet) WmiModelUtil.findFirstDescendantOfTag(model.getAxisModel(axis), PlotModelTag.PLOT_2D_GRIDLINES).getAttributes()).getGridSubticks();

        // A tickspacing string that does not parse counts as 0.0, meaning no custom spacing.
        double spacing = 0.0;
        try {
            spacing = Double.parseDouble(axisAttributes.getTickspacing());
        } catch (NumberFormatException e) {}
        boolean hasSpacing = spacing != 0.0;

        int tickNumber = axisAttributes.getTickNumber();
        // The renderer default applies only when there is no spacing and the tick number is -1 or
        // -2. A -3 with no spacing opens in tick-number mode showing "none".
        this.isTickDefault = !hasSpacing && (tickNumber == -1 || tickNumber == -2);
        if (this.isTickDefault) {
            this.isTickSpacing = false;
            this.isTickNumber = true;
            this.tickSpacingMultiplier = 1.0;
            this.tickOffset = 0.0;
        } else {
            if (hasSpacing) {
                Object spacingSymbol = axisAttributes.getTickspacingsymbol();
                if (spacingSymbol instanceof Dag) {
                    // Pi spacing is recognised only when the symbol is a name Dag called "Pi".
                    this.isPiSpacing = DagUtil.isNameNamed((Dag) spacingSymbol, "Pi");
                } else {
                    this.isPiSpacing = false;
                }
                try {
                    this.tickSpacingMultiplier = Double.parseDouble(axisAttributes.getTickspacing());
                } catch (NumberFormatException e) {
                    this.tickSpacingMultiplier = 1.0;
                }
                try {
                    this.tickOffset = Double.parseDouble(axisAttributes.getTickfixed());
                } catch (NumberFormatException e) {
                    this.tickOffset = 0.0;
                }
            } else {
                this.tickSpacingMultiplier = 1.0;
                this.tickOffset = 0.0;
            }
            this.isTickSpacing = hasSpacing;
            this.isTickNumber = !hasSpacing;
        }
    }
    
    
    /**
     * This method sets up the tick number spin control value but screens the
     * value updates from being picked up as changes to the dialog.
     */
    private void setSpinControlValue(int spinControlId, int controlValue) {
        WmiToolBarSpinControl spinCtrl = null;
        switch (spinControlId) {
            case TICK_CTRL_ID:
                spinCtrl = this.tickNumberControl;
                break;
        }
    
        if (spinCtrl != null) {
            // Setting the value here would otherwise come back through valueChangeNotify as a user
            // change.
            this.preventUpdate = true;
            spinCtrl.setControlValue(controlValue, false);
            this.preventUpdate = false;
        }
    }
    
    
    /**
     * Method that resets the current values back to what they were initially, or
     * are currently configured to be.
     */
    private void resetCurrentValues() {
        this.min = this.initialMin;
        this.max = this.initialMax;
        this.currentMode = this.initialMode;
        this.isDefaultCurrentValue = this.isDefaultInitialValue;
        this.currentColor = this.initialColor;
    }

    
    /**
     * Pushes the changed panel values into the model.
     */
    public void applyChanges(Plot2DViewModel model) throws WmiNoWriteAccessException {
        // push the new mode if it has changed
        if (this.modeChanged) {
            try {
                model.addAttributeAndPropagate(this.modeKey, new Integer(this.currentMode));
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            this.modeChanged = false;
        }
        
        // push the new range values 
        if (this.rangeChanged) {
            // With data extents selected, the explicit range is dropped so the plot recomputes it.
            // Otherwise the current min/max are stored.
            if (this.isDefaultCurrentValue) {
                model.clearRangeCalculated(axis);
            } else {
                model.setRangeExtents(axis, this.min, this.max);
            }
            this.rangeChanged = false;
        }


        // push changes if the color changed
        if (this.colorChanged) {
            try {
                Plot2DAxisModel axesModel = model.getAxisModel(axis);
                axesModel.addAttributeAndPropagate(GfxAttributeKeys.COLOR_KEY, new Integer(this.currentColor));
                // The flag is cleared only after the write succeeds, so a logged read failure
                // leaves the change pending for the next apply.
                this.colorChanged = false;
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        
        // push changes if the number of ticks changed
        if (this.tickNumberChanged) {
            try {
                Plot2DAxisModel axisModel = model.getAxisModel(axis);
                // Precedence is default, then explicit number, then spacing. The default case
                // always writes -1, even when the model originally held -2.
                if (this.isTickDefault) {
                    this.clearSpacingAttributes(axisModel);
                    axisModel.addAttributeAndPropagate(PlotAxisAttributeSet.TICKNUMBER_KEY, new Integer(-1));
                } else if (this.isTickNumber) {
                    // Takes any typed but not entered count, as the spacing branch commits its field.
                    this.tickNumberControl.synchronizeValueWithDisplay();
                    this.clearSpacingAttributes(axisModel);
                    axisModel.addAttributeAndPropagate(PlotAxisAttributeSet.TICKNUMBER_KEY, new Integer(this.currentTicknumber));
                } else if (this.isTickSpacing) {
                    // Pulls any typed but uncommitted text into the field's value. If parsing
                    // fails, the last committed value is written instead.
                    try { this.multiplier.commitEdit();} catch (ParseException e) {};
                    Object[] values = new Object[]{this.multiplier.getValue(), new Double(this.tickOffset)};
                    // Spacing mode stores a tick number of -3 (none) alongside the spacing keys.
                    // The multiplier goes to TICKSPACING_KEY and the offset to TICKSPACINGFIX_KEY,
                    // by array position.
                    axisModel.addAttributeAndPropagate(PlotAxisAttributeSet.TICKNUMBER_KEY, new Integer(Plot2DAxisModel.NO_TICKMARKS) /* none */);
                    axisModel.addAttributesAndPropagate(TICK_SPACING_KEYS, values);
                    if (this.isPiSpacing) {
                        // Pi spacing writes the numeric value of pi with the name "Pi". Otherwise
                        // the multiplier is reset to 1.0 and the symbol to null.
                        values = new Object[]{PI_NUMERIC_VALUE, PI_DAG};
                        axisModel.addAttributesAndPropagate(TICK_PI_SPACING_KEYS, values);
                    } else {
                        axisModel.addAttributesAndPropagate(TICK_PI_SPACING_KEYS, TICK_PI_SPACING_DEFAULTS);
                    }
                }
                this.tickNumberChanged = false;
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        
        // push changes if the number of subticks changed
        if (this.subtickSettingChanged) {
            try {
                Integer subtickSetting = new Integer(this.currentSubtickSetting);
                Plot2DAxisModel axisModel = model.getAxisModel(axis);
                // The axis model must contain a 2D gridlines descendant, because the result is
                // used without a null check.
                Plot2DGridlineModel gridlineModel = 
                    (Plot2DGridlineModel) WmiModelUtil.findFirstDescendantOfTag(axisModel, PlotModelTag.PLOT_2D_GRIDLINES);
                gridlineModel.addAttributeAndPropagate(PlotAxisAttributeSet.GRIDLINESSUBTICKS_KEY, subtickSetting);
                this.subtickSettingChanged = false;
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }


    private void clearSpacingAttributes(Plot2DAxisModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        model.addAttributesAndPropagate(TICK_SPACING_KEYS, TICK_SPACING_DEFAULTS);
    }
    
    
    /**
     * Resets the panel to its initial values and reports whether the mode or
     * range had been changed.
     */
    public boolean revertChanges(Plot2DViewModel model) throws WmiNoWriteAccessException {
        // The result reflects only mode and range differences; tick and subtick flags are simply
        // discarded.
        boolean changed = false;
        if (this.initialMode != this.currentMode) {
            changed = true;
        }
        if (this.isDefaultCurrentValue != this.isDefaultInitialValue ||
            this.min != this.initialMin || this.max != this.initialMax) {
            changed = true;
        }
        
        this.rangeChanged = false;
        this.modeChanged = false;
        this.colorChanged = false;
        this.tickNumberChanged = false;
        this.subtickSettingChanged = false;
        
        this.resetCurrentValues();
        this.initializeUI();

        return changed;
    }

    
    public boolean hasChanges() {
        return this.rangeChanged || this.modeChanged || this.colorChanged || 
            this.tickNumberChanged || this.subtickSettingChanged;
    }


    /**
     * Called when the user picks a radio button, one of the controls loses focus,
     * or the use clicks on one of the toggle buttons.
     * 
     * @param e The event indicating which control was interacted with
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Every registered source is a button or text field, so the cast holds.
        this.updateValue((JComponent) source);        
    }
    

    /**
     * Updates the state of the components on the panel based on the user's interaction
     * with them and the values of the other components. This does *not* transfer the 
     * new values to the model from the UI.
     * 
     * @param source The component that triggered the action and resulted in the panel
     *               values changing
     */
    private void updateValue(JComponent source) {
        // Saved so that a tick-control click made while the range inputs are invalid does not
        // leave a pending tick change behind. See the else branch below.
        boolean ticknumberFlag = this.tickNumberChanged; 
        if (source == this.useDataExtents) {
            boolean isChecked = this.useDataExtents.isSelected();
            this.rangeMinTextField.setEnabled(!isChecked);
            this.rangeMaxTextField.setEnabled(!isChecked);
            this.minLabel.setEnabled(!isChecked);
            this.maxLabel.setEnabled(!isChecked);
        } else if (source == this.letRendererChoose || 
                   source == this.customSpacing || 
                   source == this.tickNumberRadio || 
                   source == this.multiplier || 
                   source == this.offsetField || 
                   source == this.usePiCheckbox) {
            boolean customChecked = !this.letRendererChoose.isSelected();
            boolean spacingRadioChecked = this.customSpacing.isSelected();
            boolean numberRadioChecked = this.tickNumberRadio.isSelected();
            boolean isPi = customChecked && 
                           spacingRadioChecked && 
                           this.usePiCheckbox.isSelected();
            this.tickNumberRadio.setEnabled(customChecked);
            this.tickNumberControl.setEnabled(customChecked && numberRadioChecked);
            this.customSpacing.setEnabled(customChecked);
            this.multiplier.setEnabled(customChecked && spacingRadioChecked);
            this.usePiCheckbox.setEnabled(customChecked && spacingRadioChecked);
            this.offsetLabel.setEnabled(customChecked && spacingRadioChecked);
            this.offsetField.setEnabled(customChecked && spacingRadioChecked);
            
            // The caller may already be screening spinner notifications, so the previous flag is
            // put back rather than forced to false.
            boolean oldPreventUpdate = this.preventUpdate;
            this.preventUpdate = true;
            // -1 means the renderer chooses. Otherwise the spinner's float is truncated to an int,
            // so 3.7 becomes 3. preventUpdate is saved and restored around the read so that any
            // notification raised while reading is ignored.
            this.currentTicknumber = this.letRendererChoose.isSelected() ? -1 : (int) this.tickNumberControl.getControlValue();
            this.preventUpdate = oldPreventUpdate;
            this.isTickDefault = !customChecked;
            this.isTickNumber = numberRadioChecked;
            this.isTickSpacing = spacingRadioChecked;
            this.isPiSpacing = isPi;

            // Clearing "let renderer choose" on its own does not count as a tick change; checking
            // it does. Any other tick control always marks the tick setting as changed.
            if (source != this.letRendererChoose || this.letRendererChoose.isSelected()) {
                this.tickNumberChanged = true;
            }
        } else if (source == this.drawSubticksCheckbox) {
            // Checked stores -2 and unchecked stores 0, both within the codes initializeUI
            // understands.
            this.currentSubtickSetting = this.drawSubticksCheckbox.isSelected() ? -2 : 0;
            this.subtickSettingChanged = true;
        }
        
        // The mode and range are taken from the UI only when every input validates. Otherwise they
        // keep their last accepted values.
        if (this.verifier.verifyAllInputs()) {
            int newMode = this.logAxisModeCheckBox.isSelected() ? 1 : 0;
            // Mode and range are changed relative to the initial (last applied) values, so a later
            // click elsewhere does not drop them.
            this.modeChanged = newMode != this.initialMode;
            this.currentMode = newMode;
            
            double lastMin = this.min;
            double lastMax = this.max;
            double newMin = this.useDataExtents.isSelected() ? this.min : Double.parseDouble(this.rangeMinTextField.getText());
            double newMax = this.useDataExtents.isSelected() ? this.max : Double.parseDouble(this.rangeMaxTextField.getText());
            boolean newRangeDefaultFlag = this.useDataExtents.isSelected();
            this.rangeChanged = newRangeDefaultFlag != this.isDefaultInitialValue;
            this.isDefaultCurrentValue = newRangeDefaultFlag;
            
            if (!newRangeDefaultFlag) {
                // The new values are compared with the initial range, not the last accepted one.
                // The stored min/max always take the fields' values, also when typed back to the
                // initial ones.
                if (newMin != this.initialMin || newMax != this.initialMax) {
                    this.rangeChanged = true;
                }
                this.min = newMin;
                this.max = newMax;
            }
            if (this.min == this.initialMin && this.max == this.initialMax) {
                this.rangeChanged |= false;
            }
        } else {
            // If we don't have valid inputs, restore the previous tick number change flag
            this.tickNumberChanged = ticknumberFlag;
        }
        // We may have added or removed changes
        this.updateDialogButtons();
    }


    /**
     * Update the interface based on the value change invoked by a toolbar spin
     * control.
     * 
     * @param id A unique ID associated with the spin control initiating the
     *           value change
     * @param value The new value associated with the control
     */
    public void valueChangeNotify(int id, float value) {
        if (this.preventUpdate) {
            // ignore updates made while the value is being set programmatically
            return;
        }
        if (id == TICK_CTRL_ID) {
            // The float is truncated toward zero.
            this.currentTicknumber = (int) value;
            this.tickNumberChanged = true;
        } else if (id == SUBTICK_CTRL_ID) {
            this.currentSubtickSetting = (int) value;
            this.subtickSettingChanged = true;
        }
        this.updateDialogButtons();
    }


    /**
     * Inner class that validates the values the user has put in the data extents
     * fields. It is fairly simple since it verifies that the first value is a floating
     * point number, the second is a floating point number, and that the first number
     * is less than the second.
     */
    private static class PropertiesInputVerifier extends InputVerifier {
        
        private final static String IS_NOT_A_NUMBER = NAME + ".msg-is-not-a-number";
        private final static String RANGE_CANNOT_INCLUDE_0_FOR_LOG_AXES = 
            NAME + ".msg-cannot-include-0-for-log-axes";
        private final static String MAX_MUST_BE_GREATER_THAN_MIN = 
            NAME + ".msg-max-greater-than-min";
        
        /**
         * A reference to the parent panel. This allows us to get the localized strings from
         * the resource bundle and update the UI to indicate failed validations
         */
        private PlotAxisPropertiesPanel panel;
        
        
        /**
         * Constructs a new input verifier associated with the parent panel.
         * 
         * @param panel The parent panel that owns the controls being validated.
         */
        public PropertiesInputVerifier(PlotAxisPropertiesPanel panel) {
            super();
            this.panel = panel;
        }
        

        /**
         * Validates a single component that has been interacted with and
         * requested to be validated.
         * 
         * @param c The component to validate
         * @return True if the value is valid, false otherwise
         */
        public boolean verify(JComponent c) {
            // The range fields are validated together, because each one is valid only in relation
            // to the other.
            if (c == this.panel.rangeMinTextField ||
                c == this.panel.rangeMaxTextField) {
                this.panel.repaint();
                return this.verifyAllInputs();
            } else  if (c == this.panel.multiplier) {
                boolean success = false;
                try {
                    // As a side effect, a valid parse updates the panel's multiplier immediately.
                    this.panel.tickSpacingMultiplier = Double.parseDouble(((JFormattedTextField) c).getText());
                    success = true;
                } catch (NumberFormatException e) {}
                return success;
            } else if (c == this.panel.offsetField) {
                boolean success = false;
                try {
                    this.panel.tickOffset = Double.parseDouble(((JFormattedTextField) c).getText());
                    success = true;
                } catch (NumberFormatException e) {}
                return success;
            }
        
            // Components other than the four text fields never verify.
            return false;
        }

        
        /**
         * Validates all of the input components on this panel to make sure they
         * contain valid values in relation to each other.
         * 
         * @return True if the values are valid, false otherwise
         */
        public boolean verifyAllInputs() {
            // make sure we aren't trying to mix a valid value with a bad one. 
            this.panel.parent.clearAllErrors();
            boolean success = true;
            boolean isDefaultRange = this.panel.useDataExtents.isSelected();
            boolean logAxes = this.panel.logAxisModeCheckBox.isSelected();
            AbstractPlotAxisApplyRevertDialog parentDialog = this.panel.getParentDialog();            
            String message = null;
            
            String minString = this.panel.rangeMinTextField.getText();
            String maxString = this.panel.rangeMaxTextField.getText();
            
            double min = Double.NaN;
            double max = Double.NaN;

            // We use the list of error fields in both cases, so set up references
            // that can be used regardless of the path through the code.
            JComponent[] errorFields = new JComponent[]{null, null};
            String[] errorStrings = new String[]{null, null};

            // With data extents selected, the text is not parsed at all. The stored min/max are
            // checked instead, so blank range fields still pass here.
            if (isDefaultRange) {
                min = this.panel.min;
                max = this.panel.max;
            } else {
                try {
                    min = Double.parseDouble(minString);
                    // A successful parse removes any earlier error on this field.
                    this.panel.parent.clearError(this.panel.rangeMinTextField);
                } catch (NumberFormatException e) {
                    message = 
                        parentDialog.mapResourceKey(IS_NOT_A_NUMBER, "'" + minString + "'");
                    errorFields[0] = this.panel.rangeMinTextField;
                    errorStrings[0] = message;
                    success = false;
                }
                
                try {
                    max = Double.parseDouble(maxString);
                    this.panel.parent.clearError(this.panel.rangeMaxTextField);
                } catch (NumberFormatException e) {
                    message = 
                        parentDialog.mapResourceKey(IS_NOT_A_NUMBER, "'" + maxString + "'");
                    errorFields[1] = this.panel.rangeMaxTextField;
                    errorStrings[1] = message;
                    success = false;
                }
            }
            
            // verify that the numbers specify a valid range
            if (success && !Double.isNaN(min) && !Double.isNaN(max)) {
                // An equal min and max is rejected as well.
                if (max <= min) {
                    message = parentDialog.mapResourceKey(MAX_MUST_BE_GREATER_THAN_MIN);
                    this.panel.parent.error(message, this.panel.rangeMinTextField);
                    this.panel.parent.error(message, this.panel.rangeMaxTextField);
                    success = false;
                } else if (logAxes && !isDefaultRange && min * max <= 0) {
                    message = 
                        parentDialog.mapResourceKey(RANGE_CANNOT_INCLUDE_0_FOR_LOG_AXES);
                    this.panel.parent.error(message, this.panel.rangeMinTextField);
                    this.panel.parent.error(message, this.panel.rangeMaxTextField);
                    success = false;
                }
            } else if (!success) {
                // make sure we let the user know that it wasn't parsed correctly
                for (int i = 0; i < errorFields.length; i++) {
                    if (errorFields[i] != null && errorStrings[i] != null) { 
                        this.panel.parent.error(errorStrings[i], errorFields[i]);
                    }
                }
            }

            return success;
        }
        
        
        /**
         * Method called after verification has completed, via the <code>verify()</code> method.  If the
         * user is not allowed to yield focus to the next component on the dialog, this method should
         * return <code>false</code>
         * 
         * @param c The component to check
         * @returns <code>true</code> to allow focus yielding
         */
        public boolean shouldYieldFocus(JComponent c) {
            // Focus always moves on. Invalid text only shows an error; it never traps the cursor
            // in the field.
            return true;  
        }

    };
}
