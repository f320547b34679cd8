package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotTopLevelAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

/**
 * This is a class for attribute setting commands which map directly to individual values on the PlotModel.
 */
public class PlotSingleAttributeCommand extends PlotCommand {
    private static final long serialVersionUID = 7225896404339136793L;
    private static boolean COMMANDS_INITIALIZED = false;

    // The following attributes are grouped together by their key, and we generate a command for
    // each name/value pairing they contain.  If an attribute's values are to be applied to the
    // underlying plot rather than the model, their entry in applyToPlotArray must be set to
    // 'true'.
    private static final InheritedAttributeKey[] keys = {PlotAttributeSet.AXES_STYLE_KEY,
                                                         PlotAttributeSet.PLOT_STYLE_KEY,
                                                         GfxAttributeKeys.SYMBOL_KEY,
                                                         PlotAttributeSet.GRIDSTYLE_KEY,
                                                         GfxAttributeKeys.LINESTYLE_KEY,
                                                         PlotTopLevelAttributeSet.LEGEND_POSITION_KEY,
                                                         GfxAttributeKeys.SHADINGSCHEME_KEY};

    private static final String[] names =  {"Axes", "Style", "Symbol", "Gridstyle", "Linestyle", "Legend.LegendPosition", "Color"};

    private static final Object[][] values = {{"BOX", "FRAME", "NONE", "NORMAL"},
                                              {"LINE", "PATCH", "PATCHNOGRID", "POINT", "DEFAULT"},
                                              {"_ASTERISK", "_DIAGONALCROSS", "BOX", "CIRCLE", "CROSS", "DIAMOND", "POINT", "_SOLIDBOX", "_SOLIDCIRCLE", "_SOLIDDIAMOND", "DEFAULT"},
                                              {"RECTANGULAR", "TRIANGULAR", "DEFAULT"},
                                              {"DASHDOT", "DASH", "DOT", "_LONGDASH", "_SPACEDASH", "_SPACEDOT", "SOLID", "DEFAULT"},
                                              {"_TOP", "_BOTTOM", "_LEFT", "_RIGHT"},
                                              {"XYSHADING", "DEFAULT", "NONE"}};

    /**
     * Only the "Axes" and "Legend.LegendPosition" rows target the inner plot; only "Axes" also
     * regenerates tickmarks.
     */
    private static final boolean[] applyToPlotArray = {true, false, false, false, false, true, false};
    private static final boolean[] updateAxesTickmarks = {true, false, false, false, false, false, false};

    protected InheritedAttributeKey theKey;
    protected Object theValue;
    protected boolean applyAttributeToPlot = false;
    protected boolean updateTickmarks = false;

    public static void loadCommands() {
        // Each constructor call registers a new command, so this guard keeps repeated calls from
        // building duplicates.
        if (!COMMANDS_INITIALIZED) {
            for (int i = 0; i < keys.length; i++) {
                for (int j = 0; j < values[i].length; j++) {
                    // Builds names such as "Axes.BOX" from names[i] and values[i][j]; the
                    // constructor then prefixes "Plot.", giving "Plot.Axes.BOX". All per-row
                    // arrays are indexed by the same i.
                    new PlotSingleAttributeCommand(new StringBuffer().append(names[i]).append('.').append(values[i][j]).toString(),
                                                   keys[i], values[i][j], applyToPlotArray[i], updateAxesTickmarks[i]);
                }
            }

            // Load the color commands.
            PlotColorAttributeCommand.loadCommands();

            // Add in the commands whose values are entered through dialogs
            PlotIntegerValueWithDialogCommand.loadCommands();
            PlotFloatValueWithSliderDialogCommand.loadCommands();

            // Add in the custom made commands 
            new PlotScalingCommand();
            new PlotShowLegendCommand();

            // Add in the transparency commands, whose value appears in their name
            new PlotSingleAttributeCommand("Transparency.TRANSPARENCY00", GfxAttributeKeys.TRANSPARENCY_KEY, "0.0", false, false);
            // The name suffix is the percentage and the value its fraction, e.g. TRANSPARENCY25
            // maps to "0.25".
            new PlotSingleAttributeCommand("Transparency.TRANSPARENCY25", GfxAttributeKeys.TRANSPARENCY_KEY, "0.25", false, false);
            new PlotSingleAttributeCommand("Transparency.TRANSPARENCY50", GfxAttributeKeys.TRANSPARENCY_KEY, "0.5", false, false);
            new PlotSingleAttributeCommand("Transparency.TRANSPARENCY75", GfxAttributeKeys.TRANSPARENCY_KEY, "0.75", false, false);
            new PlotSingleAttributeCommand("Transparency.TRANSPARENCY100", GfxAttributeKeys.TRANSPARENCY_KEY, "1.0", false, false);

            // Set only after every command has been constructed.
            COMMANDS_INITIALIZED = true;
        }
    } // end static method loadCommands()

    /**
     * Create a new command, which maps directly onto a single name/value pair on the PlotModel.
     * @param commandName the command's name, which is prefixed with "Plot.".
     * @param theKey set this to the corresponding InheritedAttributeKey, and it will call that key's getStringValue() method to determine when the value is set.
     * @param theValue the argument to use with theKey when invoking the command.
     * @param applyAttributeToPlot if true, this command will be applied to the found plot model rather than the PlotModel instance itself.
     * @param updateTickmarks if true, the tickmarks should be regenerated when the command is invoked.
     */
    protected PlotSingleAttributeCommand(String commandName, InheritedAttributeKey theKey, Object theValue, boolean applyAttributeToPlot, boolean updateTickmarks) {
        super(new StringBuffer().append("Plot.").append(commandName).toString());
        this.theKey = theKey;
        this.theValue = theValue;
        this.applyAttributeToPlot = applyAttributeToPlot;
        this.updateTickmarks = updateTickmarks;
        WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
    }

    /**
     * Invokes the action associated with this command (ex: set linestyle to 'DASHDOT')
     * @param evt the underlying ActionEvent
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // A null key or value makes the command do nothing. The toggle subclasses are built with a
        // null value, so they must set theValue before calling this method.
        if (theKey != null && theValue != null) {
            // A source that is not a WmiView is passed on as null.
            PlotView targetView = getViewForCommand(evt.getSource() instanceof WmiView ? (WmiView) evt.getSource() : null);
            if (targetView != null) {
                PlotModel model = (PlotModel) targetView.getModel();
                if (model != null) {
                    // The value is applied before invalidating axis views and updating the
                    // document, so both see the new attribute.
                    this.applyValue(model);
                    this.invalidateAxisViews(targetView);
                    String propName = this.getResource(UNDO_KEY);
                    try {
                        // An update failure is only logged. The attribute change made above stays
                        // in place.
                        model.getDocument().update(propName);
                    } catch (WmiNoUpdateAccessException noUpdateExcept) {
                        WmiErrorLog.log(noUpdateExcept);
                    }
                }
            }
        }
    } // end method doCommand()

    /**
     * Method which actually adds the key/value to the PlotAttributeSet
     */
    protected void applyValue(PlotModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Object plotModel = model;

        // Redirects the change from the given model to the plot model it finds, which may be null.
        if (applyAttributeToPlot) {
            plotModel = ((PlotModel)plotModel).findPlotModel();
        }

        if (plotModel != null) {
            ((PlotModel) plotModel).addAttributeAndPropagate(theKey, theValue);
        }

        if (updateTickmarks) {
            this.updateTickmarks((PlotModel) plotModel);
        }
    } // end method applyValue()

    /**
     * Returns the PlotView to be used when invoking this command
     */
    protected PlotView getViewForCommand(WmiView currentView) {
        Object result = super.getViewForCommand(currentView);
        // Kept in step with applyValue: when the attribute goes to the inner plot, the view used
        // is also the inner plot view.
        if (applyAttributeToPlot && result != null) {
            result = ((PlotView)result).findPlotView();
        }
        return (PlotView) result;
    }

    /**
     * Returns true if the command's value is the same as the value set for this particular attribute
     * in the view's model's attribute list.
     */
    protected boolean isSelected(PlotAttributeSet attrs) { return isValueSet(this.getValueToCheck(attrs)); }

    /**
     * Helper method for isSelected().  It determines whether or not a value should be considered as
     * 'selected'.
     */
    protected boolean isValueSet(Object value) {
        // Uses equals, so a stored value of another type or spelling never counts as selected. A
        // null theValue is never selected.
        return (theValue != null && theValue.equals(value));
    }

    /**
     * Helper method for isSelected() which retrieves the value to check from the PlotAttributeSet.
     */
    protected Object getValueToCheck(PlotAttributeSet attrs) {
        // Gives null when there is no key or no attribute set.
        return theKey != null && attrs != null ? theKey.getStringValue(attrs) : null;
    }

    public int getType() { return TOGGLE; }


    /**
     * Used to toggle the legend visibility of a plot
     */
    public static class PlotShowLegendCommand extends PlotSingleAttributeCommand {
        private static final long serialVersionUID = 249997046448693951L;

        public PlotShowLegendCommand() {
            super("Legend.SHOW", PlotAttributeSet.LEGEND_VISIBILITY_KEY, null, true, false);
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // Flips the current legend visibility. The chosen value is stored on this shared
            // instance before the parent applies it.
            if (isSelected()) {
                this.theValue = Boolean.FALSE;
            } else {
                this.theValue = Boolean.TRUE;
            }

            super.doCommand(evt);
        }

        protected boolean isSelected(PlotAttributeSet attrs) {
            // A null attribute set counts as hidden.
            return attrs != null && attrs.getLegendVisibility();
        }

        public int getType() {
            return TOGGLE;
        }

        public boolean isSelected(WmiMathDocumentView docView) {
            boolean found = false;
            PlotView targetView = this.getViewForCommand(docView);
            if (targetView != null) {
                Plot2DLegendModel legendModel = this.getLegendModel(targetView);
                found = legendModel != null && legendModel.isVisible();
            }

            return found;
        }

        public boolean isEnabled(WmiView focusView) {
            boolean isEnabled = false;
            // Enabled only when a legend model exists, its read lock is obtained, and it has at
            // least one child. Otherwise this returns false.
            Plot2DLegendModel legendModel = this.getLegendModel(this.getViewForCommand(focusView));

            // If the legend model contains children (ex: Text, Line, etc.) then we return true
            if (legendModel != null && WmiModelLock.readLock(legendModel, true)) {
                try {
                    isEnabled = legendModel.getChildCount() > 0;
                } catch (WmiNoReadAccessException noReadAccess) {
                    WmiErrorLog.log(noReadAccess);
                } finally {
                    // Reached only when readLock succeeded, so every unlock matches a lock.
                    WmiModelLock.readUnlock(legendModel);
                }
            }

            return isEnabled;
        }

        private Plot2DLegendModel getLegendModel(PlotView targetView) {
            Plot2DLegendModel result = null;
            if (targetView != null) {
                Plot2DView innerPlotView = targetView.findPlotView();
                if (innerPlotView != null) {
                    // Assumes the inner plot view's model is a Plot2DModel.
                    Plot2DModel innerPlot = (Plot2DModel) innerPlotView.getModel();
                    if (innerPlot != null && WmiModelLock.readLock(innerPlot, true)) {
                        try {
                            result = innerPlot.getLegendModel();
                        } catch (WmiNoReadAccessException noReadAccess) {
                            WmiErrorLog.log(noReadAccess);
                        } finally {
                            // The lock is released before the legend model is returned, so callers
                            // must take their own lock before reading it, as isEnabled does.
                            WmiModelLock.readUnlock(innerPlot);
                        }
                    }
                }
            }

            return result;
        }
    } // end class PlotShowLegendCommand


    /**
     * This command is used to toggle the aspect ratio of a plot between CONSTRAINED/UNCONSTRAINED
     */
    public static class PlotScalingCommand extends PlotSingleAttributeCommand {
        private static final long serialVersionUID = 8066202483432696794L;

        public PlotScalingCommand() {
            super("SCALING", PlotAttributeSet.SCALING_KEY, null, true, false);
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // A scaling of 1 counts as selected. Invoking the command then switches to
            // "UNCONSTRAINED", and otherwise to "CONSTRAINED".
            if (isSelected()) {
                theValue = "UNCONSTRAINED";
            } else {
                theValue = "CONSTRAINED";
            }

            super.doCommand(evt);
        }

        protected boolean isSelected(PlotAttributeSet attrs) {
            // A null attribute set counts as not selected.
            return attrs != null && attrs.getScaling() == 1;
        }

        public int getType() {
            return TOGGLE;
        }
    } // end class PlotScalingCommand

} // end class PlotSingleAttributeCommand
