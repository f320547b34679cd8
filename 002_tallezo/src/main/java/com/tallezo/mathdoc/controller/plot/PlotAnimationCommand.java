/*
 * Defines the animation commands for 2D plots, each registered by constructing a nested subclass
 * once. When one runs, doCommand finds the 2D plot model from the event's view, calls
 * applyChangeToModel to change playback, the frame or an animation attribute, and then calls
 * finishChange. The attribute subclasses share a finishChange that notifies the model and records
 * an undoable document update, while frame stepping forces a repaint. isEnabled limits the
 * commands to plots that are animations. isSelected reads the plot's top-level attributes under a
 * read lock to report toggle state.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.model.plot.PlotTopLevelAttributeSet;
import com.tallezo.mathdoc.view.PlotExportableView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

/**
 * This class provides all the commands used to control the animations in 2D plots.
 * Each command usually alters an attribute of the 2D plot model's attribute set.
 */
public class PlotAnimationCommand extends PlotCommand {
    //
    // Constants
    //
	private static final long serialVersionUID = -1179017851634978320L;
	/**
	 * Prepended to each command code to form the command name, so the code PLAY gives the name
	 * Plot.Animation.PLAY.
	 */
	private static final String ANIMATION_PLOT_PREFIX = "Plot.Animation.";
    
    /**
     * PlayCommand, CycleCommand and DirectionCommand compare their stored code to these constants
     * with ==, so instances must be built from these very constants rather than from equal
     * strings.
     */
    public static final String PLAY = "PLAY";
    public static final String STOP = "STOP";
    public static final String FORWARD = "FORWARD";
    public static final String BACKWARD = "BACKWARD";
    public static final String OSCILLATE = "OSCILLATE";
    public static final String SINGLE = "SINGLE";
    public static final String CONTINUOUS = "CONTINUOUS";
    public static final String FASTER = "FASTER";
    public static final String SLOWER = "SLOWER";
    public static final String FPS = "FPS";
    
    //
    // Variables
    //
    private static boolean COMMANDS_INITIALIZED = false;
    
    /**
     * Loads all of the commands contained in this class.
     * The commands implement the features behind animation, such as
     * play, stop, speed, frame changes, etc.
     */
    public static void loadCommands() {
        // The flag makes later calls do nothing; the four nested loaders cover next/previous
        // frame, first/last frame, play/stop, and the cycle, direction and speed attributes.
        if ( !COMMANDS_INITIALIZED ) {
            PlotAnimationCommand.ChangeFrame.loadCommands();
        	PlotAnimationCommand.SetFrame.loadCommands();
            PlotAnimationCommand.PlayCommand.loadCommands();
            PlotAnimationCommand.AttributeCommand.loadCommands();
            COMMANDS_INITIALIZED = true;
        }
    }
    
    //
    // Constructors
    //
    
    public PlotAnimationCommand( String code ) {
        // The full name is the prefix plus the code, and it is registered with the task monitor as
        // a safe read-only command once the superclass has set it.
        super( ANIMATION_PLOT_PREFIX + code );
        WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
    }
    
    /**
     * Builds an instance with an empty name whose side effect is loading the first/last and
     * next/previous frame commands; unlike the coded constructor it registers no name with the
     * task monitor.
     */
    public PlotAnimationCommand() {
        super("");
        SetFrame.loadCommands();
        ChangeFrame.loadCommands();
    }
    
    //
    // PlotCommand pre-requisite method(s)
    //
    
    public boolean isEnabled( WmiView view ) {
        // Starts from the superclass check and only then resolves the inner 2D plot view and its
        // model; the command stays enabled only if that model is an animation, and a missing view
        // or model disables it.
        boolean isEnabled = super.isEnabled(view);
        if ( isEnabled ) {
            PlotView plotView = PlotCommand.getPlotView(view);
            Plot2DView plot2DView = ( plotView == null ) ? null : plotView.findPlotView();
            Plot2DModel model = ( plot2DView == null ) ? null : (Plot2DModel)plot2DView.getModel();
            isEnabled = ( model == null ) ? false : model.isAnimation();
        }
        return isEnabled;
    }
    
    //
    // Standard command method(s)
    //
    
    public void doCommand( ActionEvent event ) throws WmiNoWriteAccessException {
        PlotView plotView = PlotCommand.getPlotView(event);
        // Retrieve the view containing the animation (if it's not the view referenced).
        Plot2DModel model;
        // When the referenced view is not itself the 2D plot, the nearest ancestor tagged PLOT_2D
        // supplies both the view and the model, so finishChange gets the view that owns the
        // animation.
        if ( plotView.getModel().getTag() == PlotModelTag.PLOT_2D ) {
            model = (Plot2DModel)plotView.getModel();
        } else {
            plotView = (PlotView)WmiViewUtil.findAncestorOfTag(plotView, PlotModelTag.PLOT_2D);
            model = (Plot2DModel)plotView.getModel();
        }
        // finishChange runs after applyChangeToModel so the notification, undo update or repaint
        // it performs reflects the new state.
        if ( model != null ) {
            applyChangeToModel(model);
            finishChange(model, plotView);
        }
    }
    
    /**
     * Hooks for subclasses; both do nothing here, so a bare PlotAnimationCommand changes nothing
     * when run.
     */
    protected void applyChangeToModel( Plot2DModel model ) throws WmiNoWriteAccessException {}
    protected void finishChange( Plot2DModel model, PlotView plotView) {}

    /**
     * The read lock is taken on the referenced view's model, the attributes come from its inner 2D
     * plot model, and the lock is released in finally even when reading fails; a missing view or a
     * refused lock gives false.
     */
    public boolean isSelected( WmiMathDocumentView view ) {
        boolean selected = false;
        PlotView plotView = PlotCommand.getPlotView(view);
        if ( plotView != null && WmiModelLock.readLock(plotView.getModel(), false) ) {
            try {
                PlotTopLevelAttributeSet attributes = (PlotTopLevelAttributeSet)( (Plot2DModel)plotView.findPlotView().getModel() ).getAttributesForRead();
                selected = isSelected(attributes);
            } catch ( WmiNoReadAccessException nrae ) {
                WmiErrorLog.log(nrae);
            } finally {
                WmiModelLock.readUnlock(plotView.getModel());
            }
        }
        return selected;
    }
    
    /**
     * Default for commands without toggle state; CycleCommand and DirectionCommand override it.
     */
    protected boolean isSelected( PlotTopLevelAttributeSet attributes ) { return false; }
    
    //
    // Inner classes
    //

    public static class PlayCommand extends PlotAnimationCommand {
		private static final long serialVersionUID = 6821767423003044065L;
		//
        // Variables
        //
        private static boolean commandsInitialized = false;
        /**
         * Holds the exact PLAY or STOP constant passed in, compared by reference.
         */
        private String command;
        
        //
        // Loader
        //
        
        public static void loadCommands() {
            if ( !commandsInitialized ) {
                new PlayCommand(PLAY);
                new PlayCommand(STOP);
            }
        }
        
        //
        // Constructors
        //
        
        protected PlayCommand( String command ) {
            super(command);
            this.command = command;
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }
        
        //
        // Method(s)
        //
        
        protected void applyChangeToModel( Plot2DModel model )  {
            // PLAY starts and STOP stops the model's animation; a read-access failure is logged
            // rather than thrown, and the inherited finishChange does nothing afterwards.
            try {
                if ( command == PLAY ) {
                    model.startAnimation();
                } else if ( command == STOP ) {
                    model.stopAnimation();
                }
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } 
        }
        
        
        /**
         * Replaces the base check without calling it. A slaved animation counts as playing, so for
         * any animated model exactly one of PLAY and STOP is enabled, and for a non-animated model
         * neither is.
         */
        public boolean isEnabled( WmiView view ) {
            PlotView plotView = PlotCommand.getPlotView(view);
            Plot2DView plot2DView = ( plotView == null ) ? null : plotView.findPlotView();
            Plot2DModel model = ( plot2DView == null ) ? null : (Plot2DModel)plot2DView.getModel();
            boolean isEnabled = false;
            if ( model != null && model.isAnimation() ) {
                boolean isPlaying = model.isAnimationPlaying() || 
                                    model.isAnimationSlaved(); 
                isEnabled = (command == PLAY && !isPlaying) ||
                            (command == STOP && isPlaying);
            }
            return isEnabled;
        }
    }
    /**
     * Switches between playing once and playing continuously through CONTINUOUS_KEY, and inherits
     * the notify-and-update finishChange of AttributeCommand.
     */
    public static class CycleCommand extends AttributeCommand {
		private static final long serialVersionUID = -1681931820286799794L;
        
        //
        // Constructors
        //
        
        protected CycleCommand( String code ) {
            super(code);
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }
        
        //
        // Method(s)
        //
        
        protected void applyChangeToModel( Plot2DModel model ) throws WmiNoWriteAccessException {
            // SINGLE writes false; any other code, which in the loader means CONTINUOUS, writes
            // true.
            if ( command == SINGLE ) {
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.CONTINUOUS_KEY, Boolean.FALSE, true);
            } else {
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.CONTINUOUS_KEY, Boolean.TRUE, true);
            }
        }
        
        protected boolean isSelected( PlotTopLevelAttributeSet attributes ) {
            boolean selected = false;
            if ( attributes != null ) {
                // Exactly one of the pair reads as selected: a continuous value of true selects
                // CONTINUOUS and false selects SINGLE; null attributes select neither.
                selected = attributes.getContinuous() ? command == CONTINUOUS : command == SINGLE;
            }
            return selected;
        }
        
        /**
         * The TOGGLE type goes with the isSelected override above.
         */
        public int getType() {
            return TOGGLE;
        }
    }
    
    /**
     * Sets the playback direction through DIRECTION_KEY, with one instance each for FORWARD,
     * BACKWARD and OSCILLATE.
     */
    public static class DirectionCommand extends AttributeCommand {
		private static final long serialVersionUID = -5782325210492087304L;
        
        //
        // Constructors
        //
        
        protected DirectionCommand( String code ) {
            super(code);
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }
        
        //
        // Method(s)
        //
        
        protected void applyChangeToModel( Plot2DModel model ) throws WmiNoWriteAccessException {
            // Direction values: 1 = forward, 2 = backward, 3 = oscillate
            if ( command == FORWARD ) {
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.DIRECTION_KEY, new Integer(PlotExportableView.DIRECTION_FORWARDS), true);
            } else if ( command == BACKWARD ) {
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.DIRECTION_KEY, new Integer(PlotExportableView.DIRECTION_BACKWARDS), true);
            } else if ( command == OSCILLATE ) {
                // A code matching none of the three leaves the attribute unchanged, though
                // doCommand still calls finishChange.
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.DIRECTION_KEY, new Integer(PlotExportableView.DIRECTION_OSCILLATE), true);
            }
        }
        
        protected boolean isSelected( PlotTopLevelAttributeSet attributes ) {
            boolean selected = false;
            if ( attributes != null ) {
                int direction = attributes.getAnimationDirection();
                // A stored direction outside the three known values leaves every DirectionCommand
                // unselected.
                switch ( direction ) {
                    case PlotExportableView.DIRECTION_FORWARDS:
                        selected = command == FORWARD;
                        break;
                    case PlotExportableView.DIRECTION_BACKWARDS:
                        selected = command == BACKWARD;
                        break;
                    case PlotExportableView.DIRECTION_OSCILLATE:
                        selected = command == OSCILLATE;
                        break;
                    default:
                        break;
                }
            }
            return selected;
        }
        
        public int getType() {
            return TOGGLE;
        }
    }
    
    /**
     * Changes the frame rate stored under FRAMERATE_KEY, either stepping it by one (FASTER,
     * SLOWER) or writing a fixed value (the FPS command).
     */
    public static class ChangeFPSCommand extends AttributeCommand {
        //
        // Variables
        //
        
		private static final long serialVersionUID = 7682992346090596634L;
        /**
         * type picks the mode (INCREASE, DECREASE or SET); fps is the value written, recomputed
         * from the model on each run in the stepping modes.
         */
        private int type;
        private int fps;
        
        //
        // Constants
        //
        private static final int INCREMENT = +1;
        /**
         * INCREASE and DECREASE select the mode and INCREMENT and DECREMENT are the step added;
         * SET reaches the default branch, so the stored fps is written unchanged.
         */
        private static final int DECREMENT = -1;
        private static final int INCREASE = +1;
        private static final int DECREASE = -1;
        private static final int SET = 0;
        
        //
        // Constructors
        //
        
        protected ChangeFPSCommand( String code, int value ) {
            super(code);
            type = value;
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }
        
        /**
         * Builds the FPS command in SET mode with a starting rate that setFPS can replace before a
         * later run.
         */
        public ChangeFPSCommand( int value ) {
            this(FPS, SET);
            fps = value;
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }
        
        //
        // Method(s)
        //
        
        public void setFPS( int value ) {
            // Matters only in SET mode; the stepping modes overwrite fps from the model on their
            // next run.
            fps = value;
        }
        
        protected void applyChangeToModel( Plot2DModel model ) throws WmiNoWriteAccessException {
            try {
                PlotTopLevelAttributeSet attributes = (PlotTopLevelAttributeSet)model.getAttributesForRead();
                // Example: with a current rate of 10, FASTER writes 11 and SLOWER writes 9, while
                // a SET command holding 24 writes 24 whatever the current rate is.
                switch ( type ) {
                    case INCREASE:
                        fps = attributes.getFramesPerSecond() + INCREMENT;
                        break;
                    case DECREASE:
                        fps = attributes.getFramesPerSecond() + DECREMENT;
                        break;
                    default:
                        // Do nothing.
                        break;
                }
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.FRAMERATE_KEY, new Integer(fps), true);
            } catch ( WmiNoReadAccessException nrae ) {
                WmiErrorLog.log(nrae);
            }
        }
    }
    
    /**
     * This class handles animation attributes that need dynamic updates.
     * */
    public static class AttributeCommand extends PlotAnimationCommand {
        //
        // Variables
        //
		private static final long serialVersionUID = 5112190853996109313L;
		/**
		 * A guard separate from the outer class flag, checked only by this loader.
		 */
		private static boolean commandsInitialized = false;
    
        /**
         * Set from the constructor code and read by the subclasses' applyChangeToModel and
         * isSelected, which compare it with the constants.
         */
        protected String command;
        
        //
        // Loader
        //
        
        public static void loadCommands() {
            if ( !commandsInitialized ) {
                // Calling the constructor is enough to get the setup done.
                new PlotAnimationCommand.CycleCommand(SINGLE);
                new PlotAnimationCommand.CycleCommand(CONTINUOUS);
                new PlotAnimationCommand.DirectionCommand(FORWARD);
                new PlotAnimationCommand.DirectionCommand(BACKWARD);
                new PlotAnimationCommand.DirectionCommand(OSCILLATE);
                // Each speed command is given its mode, so FASTER steps the rate up and SLOWER
                // steps it down.
                new PlotAnimationCommand.ChangeFPSCommand(FASTER, ChangeFPSCommand.INCREASE);
                new PlotAnimationCommand.ChangeFPSCommand(SLOWER, ChangeFPSCommand.DECREASE);
            }
        }
        
        //
        // Constructors
        //
        
        protected AttributeCommand( String code ){
            super(code);
            this.command = code;
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }
        
        //
        // Method(s)
        //
        
        protected void applyChangeToModel( Plot2DModel model ) throws WmiNoWriteAccessException {
            // Same rule as CycleCommand, where SINGLE writes false and anything else true;
            // DirectionCommand and ChangeFPSCommand override it.
            if ( command == SINGLE ) {
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.CONTINUOUS_KEY, Boolean.FALSE, true);
            } else {
                model.addAttributeExplicitly(PlotTopLevelAttributeSet.CONTINUOUS_KEY, Boolean.TRUE, true);
            }
        }
        
        /**
         * Runs after every CycleCommand, DirectionCommand and ChangeFPSCommand change: the model
         * is told its animation attributes changed, and then the document update is recorded under
         * the undo resource name, with update-access failures logged.
         */
        protected void finishChange( Plot2DModel model, PlotView plotView) {
            model.animationAttributeChangeNotify();
            String id = getResource(UNDO_KEY);
            try {
                model.getDocument().update(id);
            } catch ( WmiNoUpdateAccessException e ) {
                WmiErrorLog.log(e);
            } 
        }
    }

    /**
     * Jumps to a fixed frame; the loader creates FIRSTFRAME with 1 and LASTFRAME with -1.
     */
    public static class SetFrame extends PlotAnimationCommand {
        //
        // Variables
        //

		private static final long serialVersionUID = 4607714270553695734L;
		private static boolean SET_COMMANDS_INITIALIZED = false;
        private int frameNumber;

        //
        // Loader
        //

        public static void loadCommands() {
            if ( !SET_COMMANDS_INITIALIZED) {
                new SetFrame("FIRSTFRAME", 1);
                new SetFrame("LASTFRAME", -1);
            }
        }

        //
        // Constructors
        //

        public SetFrame(String name, int frameNumber) {
            super(name);
            this.frameNumber = frameNumber;
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
            return;
        }

        //
        // Method(s)
        //

        protected void applyChangeToModel( Plot2DModel model ) {
            // Passes the stored number and true to the model; the inherited finishChange does
            // nothing, so unlike ChangeFrame no repaint is forced here.
            model.setFrameNumber(frameNumber, true);
            return;
        }
    }

    /**
     * Steps relative to the current frame: NEXTFRAME advances by 1 and PREVFRAME by -1.
     */
    public static class ChangeFrame extends PlotAnimationCommand {
        //
        // Variables
        //

		private static final long serialVersionUID = 872790531710350580L;
		private static boolean CHANGE_COMMANDS_INITIALIZED = false;
        private int frameNumber;

        public ChangeFrame(String name, int frameNumber) {
            super(name);
            this.frameNumber = frameNumber;
            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
            return;
        }

        //
        // Loader
        //

        public static void loadCommands() {
            if (!CHANGE_COMMANDS_INITIALIZED) {
                new ChangeFrame("NEXTFRAME",1);
                new ChangeFrame("PREVFRAME",-1);
                return;
            }
        }

        //
        // Method(s)
        //

        protected void applyChangeToModel( Plot2DModel model ) {
            model.advanceFrame(frameNumber);
            return;
        }

        /**
         * Assumes the view handed over by doCommand, the one tagged PLOT_2D, is a Plot2DView;
         * repainting at once makes a single step visible without waiting.
         */
        protected void finishChange( Plot2DModel model, PlotView plotView) {
            Plot2DView plot2DView = (Plot2DView)plotView;
            plot2DView.forceImmediateRepaint();
            return;
        }
    }
}
