/*
 * Gives each plot mouse mode a command that enables itself only when that mode suits the plot.
 * loadSubCommands builds one command for every MouseMode, and each constructor registers its name
 * with the task monitor as a safe read-only command. getCursor builds a custom cursor for a mode
 * from image and hotspot entries in a resource package, and it caches the result per mode, falling
 * back to the default cursor. The static fields hold the cached resource path, the cursor cache
 * and the built flag.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.model.plot.PlotMainModel.MouseMode;
import com.tallezo.mathdoc.model.plot.builders.PlotCoordinateSystem;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.PlotMainView;
import com.tallezo.mathdoc.view.plot.PlotView;
import com.tallezo.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/*
 * A command responding to one of the plot mouse modes.
 * It switches the plot to the mode specified
 * and reports whether that mode is selected.
 */
public class Plot2DTransformCommand extends PlotCommand {
    private static final long serialVersionUID = -2908857065185905124L;
    /**
     * Command names are "Plot.Transform." followed by the mode's string form.
     */
    private static final String TRANSFORM = "Transform.";
    /**
     * These suffixes are appended to the mode's string form to find the cursor image name and its
     * x and y hotspot in the resource package.
     */
    public static final String IMAGE_KEY = ".image";
    public static final String X_SPOT_KEY = ".x";
    public static final String Y_SPOT_KEY = ".y";

    /**
     * Worked out on the first cursor that has an image, and then reused.
     */
    private static String RESOURCE_PATH = null;
    private static boolean COMMANDS_INITIALIZED = false;
    /**
     * The default cursor is cached too when loading fails, so a failed mode is not looked up
     * again.
     */
    private static Map<MouseMode, Cursor> mouseModeCursorMap = new HashMap<MouseMode, Cursor>();  
    protected MouseMode mode;

    /**
     * Create all subtools at initialization time, so we don't have to create them on the fly...
     */
    static void loadSubCommands() {
    	// The flag makes repeated calls do nothing after the first.
    	if (!COMMANDS_INITIALIZED) {
	    	MouseMode[] modes = MouseMode.values();
	    	for (int i = 0; i < modes.length; i++) {
	    		new Plot2DTransformCommand(modes[i]);
	    	}
	    	COMMANDS_INITIALIZED = true;
    	}
    }
    
    /*
     * Returns the correct hand cursor for the given mode.
     * @param mode mode to return cursor for
     * @return correct cursor 
     */
    public static Cursor getCursor(MouseMode mode) {
    	Cursor cursor = mouseModeCursorMap.get(mode);
    	if (cursor == null) {
    		String key = mode.toString();
    		WmiResourcePackage resourcePackage = WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.controller.plot.resources.Plot");
    		String image = null;
    		if (resourcePackage != null)
    			image = resourcePackage.getStringForKey(key + IMAGE_KEY);
    		// A custom cursor is attempted only when the image name and both hotspot strings are
    		// present; the image path is the resource directory plus the image name.
    		if (image != null) {
    			String path = RESOURCE_PATH;
    			if (path == null) {
    				String packageName	= "com.tallezo.mathdoc.controller.plot.resources.Plot";
    				// This keeps the text up to the last dot, and the next line turns the dots
    				// into slashes. "com.tallezo.mathdoc.controller.plot.resources.Plot" becomes
    				// "com/tallezo/mathdoc/controller/plot/resources/".
    				String command	= packageName.substring(0, packageName.lastIndexOf('.')+1);
    				path = command.replace('.','/');
    				RESOURCE_PATH = path;
    			}
    			image = path + image;
    			String xString =  resourcePackage.getStringForKey(key + X_SPOT_KEY);
    			String yString =  resourcePackage.getStringForKey(key + Y_SPOT_KEY);
    			if (xString != null && yString != null) {
    				try {
	    				Image img = ResourceLoader.getResourceAsImage(image);
	    				// A hotspot string that is not a number, or an image that fails to load,
	    				// ends in the catch below, and the default cursor is used.
	    				int x = Integer.valueOf(xString).intValue();
	    				int y = Integer.valueOf(yString).intValue();
	    				Toolkit toolkit = Toolkit.getDefaultToolkit();
	    				cursor = toolkit.createCustomCursor(img, new Point(x, y), key);
    				} catch (Exception ex) {
    				}
    			}
    		}
    		if (cursor == null) {
    			cursor = Cursor.getDefaultCursor();
    		}
    		
    		mouseModeCursorMap.put(mode, cursor);
    	}
    	return cursor;
    }
    
    /**
     * Create a command for our mode
     * @param mode mouse mode this command selects
     */
    protected Plot2DTransformCommand(MouseMode mode) {
        super("Plot." + TRANSFORM + mode.toString(), true, true);
        this.mode = mode;
        WmiTaskMonitor.registerSafeReadOnlyCommand("Plot." + TRANSFORM + mode.toString());
    }

    @Override
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        PlotView plotView = getPlotView(e);
        PlotMainModel model = (PlotMainModel) plotView.findPlotView().getModel();

		// Scale and translate are refused for any coordinate system other than the cartesian one,
		// and the current mode stays as it is.
		if (!(model.getCoordinateSystem() == PlotCoordinateSystem.cartesianCoordinateSystem)) {
			if (mode == MouseMode.SCALE || mode == MouseMode.TRANSLATE) {
				return;
			}
		}

        // If we don't get a model, just ignore the command.
        if (model != null && mode != model.getMouseMode()) {
            // The mode is written only when it differs, so choosing the active mode again leaves
            // the model untouched.
            model.setMouseMode(mode);
        }
    }

    @Override
    public boolean isSelected() {
        return isSelected(WmiMathDocumentView.getActiveDocumentView());
    }

	@Override
	public boolean isSelected(WmiMathDocumentView docView) {
		// True only when a plot view, its top view and a model all exist and the model's mode
		// equals this command's mode.
		boolean result = false;
		PlotView plotView = getPlotView(docView);
		if (plotView != null) {
			PlotMainView topView = plotView.findPlotView();
			if (topView != null) {
				PlotMainModel model = (PlotMainModel)topView.getModel();
				if (model != null) {
					result = (mode == model.getMouseMode());
				}
			}
		}

		return result;
	}

    @Override
    public int getType() {
        return 1;
    }


    /**
     * Enable only if we have a model and read access, and the mode suits the plot
     */
    @Override
    public boolean isEnabled(WmiView view) {
    	// Starts from the superclass result and needs a top plot view, a model and a read lock.
    	// Scale and translate are off for non-cartesian plots, CLICK_AND_DRAG needs a 2D plot that
    	// allows clicks, and ROTATE needs a 3D plot. All three transform modes also need
    	// transforms allowed, so on a 2D cartesian plot SCALE can be enabled while ROTATE is not.
    	boolean enable = super.isEnabled(view);
    	if (enable) {
	        PlotMainView plotView =  getTopPlotView(view);
	        if (plotView == null) {
	        	enable = false;
	        } else {
		        PlotMainModel topPlotModel =  (PlotMainModel) plotView.getModel();
		        if (topPlotModel == null) {
		            enable = false;
		        } else {
		            if (WmiModelLock.readLock(topPlotModel, false)) {
		                try {
		                	if (!(topPlotModel.getCoordinateSystem() == PlotCoordinateSystem.cartesianCoordinateSystem)) {
		                		if (mode == MouseMode.SCALE || mode == MouseMode.TRANSLATE) {
		                			enable = false;
		                		}
		                	}
		                    if (mode == MouseMode.CLICK_AND_DRAG) {
		                        enable = topPlotModel.getDimensions() == 2;
		                        if (enable) {
		                        	enable = topPlotModel.isClickOnPlotAllowed();
		                        }
		                    }
		                    if (mode == MouseMode.ROTATE) {
		                        enable = topPlotModel.getDimensions() == 3;
		                    }
		                    if (enable) {
		                    	if (mode == MouseMode.ROTATE || mode == MouseMode.TRANSLATE || mode == MouseMode.SCALE) {
		                    		if (!topPlotModel.isTransformAllowed()) {
		                    			enable = false;
		                    		}
		                    	}
		                    }
		                } catch (WmiNoReadAccessException e) {
		                	// After a logged read error, enable keeps whatever value it had
		                	// reached.
		                	WmiErrorLog.log(e);
		                } finally {
		                    WmiModelLock.readUnlock(topPlotModel);
		                }
		            } else {
		                // A read lock that is not granted disables the command.
		                enable = false;
		            }
		        }
	        }
    	}
        return enable;
    }
}
