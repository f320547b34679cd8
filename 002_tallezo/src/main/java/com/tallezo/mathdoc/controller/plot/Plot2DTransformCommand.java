package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotTopLevelAttributeSet;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.Plot2DViewView;
import com.tallezo.mathdoc.view.plot.PlotView;
import com.tallezo.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashMap;

/**
 * Toggle command that switches a 2D plot's mouse mode. loadCommands registers one instance per
 * mode.
 */
public class Plot2DTransformCommand extends PlotCommand {

    private static final long serialVersionUID = -2908857065185905124L;
    
    public static final int MOUSE_MODE_NONE = 0;
    public static final int MOUSE_MODE_PROBE = 1;
    public static final int MOUSE_MODE_SCALE = 2;
    public static final int MOUSE_MODE_TRANSLATE = 3;
    
    public static final String MOUSE_MODE_NONE_STRING = "MODE_NONE";
    public static final String MOUSE_MODE_PROBE_STRING = "MODE_PPROBE";
    public static final String MOUSE_MODE_SCALE_STRING = "MODE_SCALE";
    public static final String MOUSE_MODE_TRANSLATE_STRING = "MODE_TRANSLATE";
    
    public static final String ACTION_SCALE = "SCALE";
    public static final String ACTION_TRANSLATE = "TRANSLATE";

    
    private static final String TRANSFORM = "Transform.";
    /**
     * NAMES and VALUES are parallel arrays. Each mode value equals its index, which lets getCursor
     * index NAMES and CURSORS directly by mode.
     */
    private static final String[] NAMES = new String[] {
        MOUSE_MODE_NONE_STRING, 
        MOUSE_MODE_PROBE_STRING, 
        MOUSE_MODE_SCALE_STRING, 
        MOUSE_MODE_TRANSLATE_STRING };
    private static final int[] VALUES = new int[] {
        MOUSE_MODE_NONE,
        MOUSE_MODE_PROBE,
        MOUSE_MODE_SCALE,
        MOUSE_MODE_TRANSLATE };
    
    /**
     * These suffixes are appended to a mode name to form resource keys, e.g. "MODE_SCALE" +
     * IMAGE_KEY gives "MODE_SCALE.image".
     */
    public static final String IMAGE_KEY = ".image";
    public static final String X_SPOT_KEY = ".x";
    public static final String Y_SPOT_KEY = ".y";
    
    // Cached cursors, one per mouse mode; MODE_NONE uses the default cursor
    private static final Cursor[] CURSORS = new Cursor[NAMES.length];
    /**
     * Set on the first custom-cursor lookup to the resource package's folder path,
     * "com/tallezo/mathdoc/controller/plot/resources/".
     */
    private static String RESOURCE_PATH = null;

    private static boolean COMMANDS_INITIALIZED = false;
    
    protected int mode;


    /**
     * The registered command name is "Plot.Transform." + name, e.g. "Plot.Transform.MODE_SCALE".
     * It is also registered as a safe read-only command.
     */
    protected Plot2DTransformCommand(String name, int mode) {
        super("Plot." + TRANSFORM + name);
        this.mode = mode;
        WmiTaskMonitor.registerSafeReadOnlyCommand("Plot." + TRANSFORM + name);
    }

    /**
     * Sets the mouse mode of the plot this command acts on.
     * 
     * @param evt The <code>ActionEvent</code> that caused this command to be called.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Plot2DModel model = (Plot2DModel) getPlotView(evt).findPlotView().getModel();
        if (model != null) {
            int mode = this.mode;
            // The model's mode is written only when it actually changes.
            if (mode != model.getMouseMode().ordinal()) {
                model.setMouseMode(mode);
            }
        }
    }

    public boolean isSelected() {
        return isSelected(WmiMathDocumentView.getActiveDocumentView());
    }

    /**
     * Determines whether the command should be displayed as selected (depressed on a toolbar or checked in a menu)
     * 
     * @param docView The document view containing the plot.
     */
    public boolean isSelected(WmiMathDocumentView docView) {
        // A missing view or model at any level leaves the command unselected.
        PlotView plotView = getPlotView(docView);
        boolean isSelected = false;
        if (plotView != null) {
            Plot2DView plot2DView = plotView.findPlotView();
            if (plot2DView != null) {
                Plot2DModel model = (Plot2DModel) plot2DView.getModel();
                if (model != null) {
                    isSelected = (this.mode == model.getMouseMode().ordinal());
                }
            }
        }
        return isSelected;
    }

    /**
     * Indicates that this command is a toggle-button type of command
     * 
     * @return An int indicating that this command is a toggle-style command
     */
    public int getType() {
        return TOGGLE;
    }

    /**
     * Any mode outside 0..NAMES.length-1 is treated as MOUSE_MODE_NONE. Cursors are built on first
     * request and cached per mode.
     */
    public static Cursor getCursor(int mode) {
        Cursor cursor;
        // Bounds checking:
        if (mode < 0 || mode > NAMES.length - 1)
            mode = MOUSE_MODE_NONE;
        String name = NAMES[mode];
        cursor = CURSORS[mode];
        
        if (cursor == null) {
            if (mode == MOUSE_MODE_NONE) {
                cursor = Cursor.getDefaultCursor();
            } else {
                WmiResourcePackage pkg = WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.controller.plot.resources.Plot");
                String cursorStr = (pkg!= null ? pkg.getStringForKey(name+IMAGE_KEY) : null);
                if (cursorStr != null) {
                    // Get the cursor's image
                    String path = RESOURCE_PATH;
                    // (let's avoid doing string ops unless necessary):
                    if (path == null)
                        path = "com.tallezo.mathdoc.controller.plot.resources.Plot".substring(0, "com.tallezo.mathdoc.controller.plot.resources.Plot".lastIndexOf('.') + 1).replace('.', '/');
                    // cache the resource path
                    RESOURCE_PATH = path;
                    // The resource value for the image key is a file name relative to the resource
                    // folder.
                    path = path + cursorStr;

                    // get the cursor's hotspot. This spot on the cursor will be where the mathdoc application
                    // hears about mouse events
                    String xStr = (pkg!= null ? pkg.getStringForKey(name + X_SPOT_KEY) : null);
                    String yStr = (pkg!= null ? pkg.getStringForKey(name + Y_SPOT_KEY) : null);

                    try {
                        // Both hotspot coordinates must be present, otherwise no custom cursor is
                        // built. A non-numeric coordinate throws NumberFormatException, which the
                        // catch below absorbs.
                        if (xStr != null && yStr != null) {
                            Image img = null;
                            img = ResourceLoader.getResourceAsImage(path);
                            int x = Integer.valueOf(xStr).intValue();
                            int y = Integer.valueOf(yStr).intValue();
                            cursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(x, y), name);
                        }
                    } catch (Exception exc) {
                        // this would get thrown if the classloader cannot find the image, or if something is
                        // wrong with the resource package file
                    }
                }
                // At this point, if we can't find the cursor, just set it to the normal default
                if (cursor == null)
                    cursor = Cursor.getDefaultCursor();
            }
            
            // A default cursor from a failed lookup is cached too, so a missing image is looked up
            // only once per mode.
            CURSORS[mode] = cursor;
        }
        return cursor;
    }
    
    /**
     * Safe to call repeatedly; the flag makes registration run once. Mode commands are registered
     * before the scale and translate actions.
     */
    public static void loadCommands() {
        if (!COMMANDS_INITIALIZED)
        {
            
            for (int i = 0; i < VALUES.length; i++) {
                new Plot2DTransformCommand(NAMES[i], VALUES[i]);
            }
            
            TransformAction.loadCommands();
            
            COMMANDS_INITIALIZED = true;
        }
    }

    /**
     * Drag-driven transform. It ignores ActionEvents, does nothing until setView supplies a view,
     * and is driven through doCommand(Point, boolean).
     */
    static public class TransformAction extends Plot2DTransformCommand {

        private static final long serialVersionUID = 2646191145806296713L;
        /**
         * A separate flag from the outer class, so each loadCommands guards only its own
         * registrations.
         */
        private static boolean COMMANDS_INITIALIZED = false;
        private static HashMap defaults = null;

        static {
            defaults = new HashMap();
            defaults.put(PlotTopLevelAttributeSet.VIEW_SCALING_KEY, new Float(1.0f));
            defaults.put(PlotTopLevelAttributeSet.VIEW_XTRANS_KEY, new Float(0.0f));
            defaults.put(PlotTopLevelAttributeSet.VIEW_YTRANS_KEY, new Float(0.0f));
        }
        
        private Plot2DViewView currentViewView = null;

        public static void loadCommands() {
            if (!COMMANDS_INITIALIZED) {
                // Names "SCALE" and "TRANSLATE" give "Plot.Transform.SCALE" and
                // "Plot.Transform.TRANSLATE", distinct from the mode toggles.
                new TransformAction(ACTION_SCALE, MOUSE_MODE_SCALE);
                new TransformAction(ACTION_TRANSLATE, MOUSE_MODE_TRANSLATE);

                COMMANDS_INITIALIZED = true;
            }
        }

        public TransformAction(String name, int mode) {
            super(name, mode);
        }
        
        public void doCommand(ActionEvent evt) {
            // must call the doCommand method below
        }
        
        /**
         * Scale mode scales; every other mode translates. The screen location is turned into new
         * range extents by the current view.
         */
        public void doCommand(Point screenLocation, boolean endOfCoalescing) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            if (currentViewView != null) {
                double[] extents = null;

                if (this.mode == MOUSE_MODE_SCALE) {
                    extents = currentViewView.calculateScalingExtents(screenLocation);
                } else {
                    extents = currentViewView.calculateTranslationExtents(screenLocation);
                }

                // At least four extents are required, and a step is ignored if any of the first
                // four is infinite.
                if (extents != null && extents.length >= 4 &&
                    !Double.isInfinite(extents[0]) && !Double.isInfinite(extents[1]) &&
                    !Double.isInfinite(extents[2]) && !Double.isInfinite(extents[3])) {
                    
                    Plot2DViewModel viewModel = (Plot2DViewModel) this.currentViewView.getModel();
                    if (this.mode == MOUSE_MODE_SCALE) {
                        // Scaling keeps the range centre fixed; translation applies the extents as
                        // given.
                        viewModel.setRangeExtentsAboutCentre(extents);
                    } else
                        viewModel.setRangeExtents(extents);
                    
                    // manually update the axes
                    try {
                        // Tickmarks are recomputed before the document update so the update sees
                        // the new axes.
                        viewModel.updateAxesTickmarks();

                        String transaction = getResource(UNDO_KEY);
                        WmiMathDocumentModel doc = this.currentViewView.getModel().getDocument();
                        doc.update(transaction);
        
                        // coalesce with the previous transform edits; close the group at the end
                        WmiUndoManager manager = doc.getUndoManager();
                        // Each step is merged into the previous transform edits, so one drag
                        // becomes a single undo. At the end of the drag the last edit is closed,
                        // so the next drag starts a new undo group.
                        manager.makeLastEditCoalescable(true);
                        manager.coalesceLastEdits();
                        if (endOfCoalescing)
                            manager.makeLastEditCoalescable(false);
                    } catch (WmiNoUpdateAccessException ex) {
                        // If the update is refused, the step is only logged and no undo coalescing
                        // happens.
                        WmiErrorLog.log(ex);
                    }
                }
            }
        }


        /**
         * Sets the Plot2DViewView of the command.
         * 
         * @param view The Plot2DViewView for the command.
         */
        public void setView(Plot2DViewView view) {
            this.currentViewView = view;
        }
    }
}
