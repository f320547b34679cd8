/*
 * Provides the context-menu commands that add, edit or remove the title or caption of a 2D plot.
 * loadCommands constructs six concrete subclasses. isEnabled resolves the enclosing Plot2DView,
 * including from popup markers, and then asks the subclass's isPlotEnabled, which uses hasTitle or
 * hasCaption to inspect the plot's child views. doCommand finds the PLOT_2D view and calls the
 * subclass's makeTitleChange. When needsUpdate is true, it then commits the model change through
 * the document's update with an undo label and calls afterUpdateActions; the add commands use that
 * hook to open the new text in a popup editor, while the edit commands skip the update and only
 * open the editor.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.plot.Plot2DContext;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.model.plot.builders.AbstractPlotTitleModelBuilder;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

public abstract class PlotTitleCommand extends PlotCommand {
    /**
     * Instantiates the various plot title and caption commands.
     */
    public static void loadCommands() {
        // The instances are not kept here; each no-argument constructor also passes its command
        // name to WmiTaskMonitor.registerSafeReadOnlyCommand.
        new PlotTitleCommand.PlotAddTitleCommand();
        new PlotTitleCommand.PlotEditTitleCommand();
        new PlotTitleCommand.PlotRemoveTitleCommand();
        new PlotTitleCommand.PlotAddCaptionCommand();
        new PlotTitleCommand.PlotEditCaptionCommand();
        new PlotTitleCommand.PlotRemoveCaptionCommand();
    }
    
    /**
     * Scans every direct child view and returns true if any child's model is tagged PLOT_2D_TITLE
     * or PLOT_2D_TITLE_CONTAINER. The loop does not stop at the first match, and a plot with no
     * children yields false.
     */
    protected static boolean hasTitle(Plot2DView plot) {
    	boolean hasTitle = false;
    	// See if there's a title in the plot already.
        for (int i = 0; i < plot.getChildCount(); i++) {
            WmiView child = plot.getChild(i);
            WmiModelTag tag = child.getModel().getTag();
            if (tag == PlotModelTag.PLOT_2D_TITLE ||
            	tag == PlotModelTag.PLOT_2D_TITLE_CONTAINER) {
            	hasTitle = true;
            }                
        }
        return hasTitle;
    }

    /**
     * Same scan as hasTitle but for the PLOT_2D_CAPTION and PLOT_2D_CAPTION_CONTAINER tags; a plot
     * with no children yields false.
     */
    protected static boolean hasCaption(Plot2DView plot) {
    	boolean hasCaption = false;
    	// See if there's a caption in the plot already.
        for (int i = 0; i < plot.getChildCount(); i++) {
            WmiView child = plot.getChild(i);
            WmiModelTag tag = child.getModel().getTag();
            if (tag == PlotModelTag.PLOT_2D_CAPTION ||
                tag == PlotModelTag.PLOT_2D_CAPTION_CONTAINER) {
            	hasCaption = true;
            }                
        }
        return hasCaption;
    }

    /**
     * We want the plot title command to only work when it is in the plot
     * and there is a plot present.
     *
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled(WmiView view) {
        // If the inherited check fails, the result stays false and no plot lookup is attempted.
        boolean enabled = super.isEnabled(view);
        if (enabled) {
        	Plot2DView plot = null;
        	// A Plot2DView passed in directly is used as is; any other view has to be mapped to
        	// its plot first.
        	if (view instanceof Plot2DView) {
        		plot = (Plot2DView)view;
        		enabled = true;
        	}
        	else {
	            // get the plot view containing this view
	            // (supports popup markers as well)
		    	PlotView pView = getPlotView(view);        		
        		// A null plot view means the view is not part of a plot, so the command is
        		// disabled.
        		if (pView == null) {
        			plot = null;
        			enabled = false;  // not a plot
        		}
        		else {
            		// findPlotView turns the containing plot view into the Plot2DView used for the
            		// checks below.
            		plot = pView.findPlotView();
        		}
        	}
			if (plot != null) {
				WmiMathDocumentView docView = plot.getDocumentView();
				// The subclass test runs only when there is no document view or the document view
				// has a key listener; a document view with no key listener disables the command.
				if (docView == null || docView.getKeyListener() != null) {
	        		enabled = isPlotEnabled(plot);
				}
	        	else {
	        		enabled = false;
	        	}
        	}
	    }
        return enabled;
    }
    
    /**
     * Subclass rule for enabling based on the plot's current contents; for example, the add
     * commands return true only when hasTitle or hasCaption is false, and the edit and remove
     * commands only when it is true.
     */
    protected abstract boolean isPlotEnabled(Plot2DView plot);
    
    /**
     * Performs the plot title change for supported context menu commands.
     * 
     * @param event  the event representing the command being performed.
     *
     * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
     */

    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // get the plot view before doing anything, which supports popup markers.
    	PlotView pView = getPlotView(event);
        Plot2DView plot = null;
        // If the view from the event is itself tagged PLOT_2D it is used directly; otherwise the
        // nearest ancestor with that tag is searched for.
        if (pView.getModel().getTag() == PlotModelTag.PLOT_2D) {
        	plot = (Plot2DView)pView;
        }
        else {
        	// get the plot view containing this view
            // (supports popup markers as well)
        	plot = (Plot2DView)WmiViewUtil.findAncestorOfTag(pView, PlotModelTag.PLOT_2D);
        }
        // When no PLOT_2D view is found, the command does nothing.
        if (plot != null) {
	    	// Perform this change.
	        makeTitleChange(plot);
	
	        // Explicitly update the modified content model
	        // if necessary.
	        if (this.needsUpdate()) {
		        // The document view is read before the update so that afterUpdateActions can look
		        // up the plot's view again afterwards.
		        WmiMathDocumentView docView = plot.getDocumentView();
		        Plot2DModel plotModel = (Plot2DModel)plot.getModel();
		        if (plotModel != null) {
		            // The resource text under UNDO_KEY is passed to update as the label for this
		            // change.
		            String text = getResource(UNDO_KEY);
		
		            try {
		                // A failed update is only logged; afterUpdateActions still runs below.
		                plotModel.getDocument().update(text);
		            } catch (WmiNoUpdateAccessException e) {
		                WmiErrorLog.log(e);
		            }
		
		            this.afterUpdateActions(docView, plotModel);
		        }
	        }
	    }
    }
    
    // Sub-class callback interface
    
    protected abstract void makeTitleChange(Plot2DView plotView) 
    throws WmiNoReadAccessException, WmiNoWriteAccessException;

	/**
	 * Default is true because the add and remove commands change the model; the edit commands
	 * return false because they only open an editor.
	 */
	protected boolean needsUpdate() {
		return true;
	}

	/**
	 * Hook that does nothing by default; it runs only when needsUpdate is true and the plot model
	 * is non-null, after update has been tried.
	 */
	protected void afterUpdateActions(WmiMathDocumentView docView, Plot2DModel plotModel)
	throws WmiNoReadAccessException {
	}

	// Sub-command constructors

    public PlotTitleCommand(String id, boolean needsUpdate) {
        // The id and flag go to PlotCommand; this flag is separate from the needsUpdate() method
        // that doCommand consults.
        super(id, needsUpdate);
    }

    public PlotTitleCommand(String id) {
        super(id);
    }
    
    // Sub-command implementations
    
    public static class PlotAddTitleCommand extends PlotTitleCommand {
    
        public PlotAddTitleCommand() {
            super("Plot.Title.ADDTITLE");
            // Only this no-argument constructor registers the command name; the id constructor
            // below does not.
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public PlotAddTitleCommand(String id) {
            super(id);
        }

        /**
         * Offered only while the plot has no title, so a second title cannot be added from the
         * menu.
         */
        public boolean isPlotEnabled(Plot2DView plotView) {
        	return !hasTitle(plotView);
        }
        
        
	    /**
	     * Builds a TITLE model from a default string and appends it as the plot model's last
	     * child; if a title is already present, nothing changes.
	     */
	    protected void makeTitleChange(Plot2DView plotView) 
	    throws WmiNoReadAccessException, WmiNoWriteAccessException {
	        if (plotView == null)
	            throw new NullPointerException("PlotTitleCommand.makeTitleChange.");
	        Plot2DModel plotModel = (Plot2DModel)plotView.getModel();
	
	        // Create a title child model
	        PlotModel titleModel;
	        if (!hasTitle(plotView)) {
	            try {
	                Plot2DContext plotContext = new Plot2DContext();
	
	                // The plot's attribute set is flagged as all inherited and pushed onto a fresh
	                // context, which the builder reads when it creates the title model.
	                PlotAttributeSet attrs = (PlotAttributeSet)plotModel.getAttributes();
	                attrs.setAllInherited(true);
	                plotContext.pushAttributes(attrs);
	
	                // The default text comes from the resource named after the command, for
	                // example "Plot.Title.ADDTITLE.text"; a null or empty value falls back to "New
	                // text".
	                String defStr = this.getResource(this.getName() + ".text");
	
	                if (defStr == null || defStr.length() == 0) {
	                	defStr = "New text";
	                }
	                Dag defStrDag = DagUtil.createStringDag(defStr);
	                // Wraps the string as the single argument of a TITLE function, giving the same
	                // DAG form as TITLE("New text").
	                Dag titleDag = DagUtil.createFunctionDag("TITLE", new Dag[] {defStrDag});
	                AbstractPlotTitleModelBuilder.PlotTitleModelBuilder builder = new AbstractPlotTitleModelBuilder.PlotTitleModelBuilder();
	                titleModel = builder.createModel(plotModel.getDocument(), titleDag, null, plotContext);
	                // A null model leaves the plot unchanged; a PlotException is logged and
	                // swallowed, so doCommand still runs the update.
	                if (titleModel != null)
	                	plotModel.appendChild(titleModel);
	            } catch(PlotException plotException) {
	            	WmiErrorLog.log(plotException);
	            }
	        }
	    }
	    
	
	    protected void afterUpdateActions(WmiMathDocumentView docView, Plot2DModel plotModel)
	    throws WmiNoReadAccessException {
	    	// After the update, the plot model is mapped back to its view at offset 0 so that the
	    	// editor opens on the view that shows the new title; the cast assumes that view is a
	    	// Plot2DView.
	    	Plot2DView parentView = (Plot2DView)WmiViewUtil.modelToView(
	                docView, plotModel, 0);
	    	openTitleForEdit(parentView);
	    }
    }
    
    public static class PlotEditTitleCommand extends PlotTitleCommand {
        
        public PlotEditTitleCommand() {
            super("Plot.Title.EDITTITLE");
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public PlotEditTitleCommand(String id) {
            super(id);
        }

        public boolean isPlotEnabled(Plot2DView plotView) {
        	// Offered only while a title exists to edit.
        	return hasTitle(plotView);
        }
        
	    protected void makeTitleChange(Plot2DView plotView) 
	    throws WmiNoReadAccessException, WmiNoWriteAccessException {
	        if (plotView == null)
	            throw new NullPointerException("PlotTitleCommand.makeTitleChange.");
	        // Only opens the popup editor on the existing title; the model is not changed here.
	        openTitleForEdit(plotView);
	    }
	    
		/**
		 * No model change happens, so doCommand skips the document update and afterUpdateActions.
		 */
		protected boolean needsUpdate() {
			return false;
		}

		public boolean isEnabled(WmiView view) {
			// Disabled whenever isDrawingContextEnabled is true, and that test runs before the
			// inherited checks.
			return !isDrawingContextEnabled() && super.isEnabled(view);
		}
    }

    
    public static class PlotRemoveTitleCommand extends PlotTitleCommand {
        
        public PlotRemoveTitleCommand() {
            super("Plot.Title.REMOVETITLE");
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public PlotRemoveTitleCommand(String id) {
            super(id);
        }

        public boolean isPlotEnabled(Plot2DView plotView) {
        	// Offered only while a title exists to remove.
        	return hasTitle(plotView);
        }
        
	    protected void makeTitleChange(Plot2DView plotView) 
	    throws WmiNoReadAccessException, WmiNoWriteAccessException {
	        if (plotView == null)
	            throw new NullPointerException("PlotTitleCommand.makeTitleChange.");
	        Plot2DModel plotModel = (Plot2DModel)plotView.getModel();
	        // See if there's a title in the plot already --- if there is, remove it.
	        for (int i = 0; i < plotModel.getChildCount(); i++) {
	            // Removes each child tagged title or title container; if a removal throws an index
	            // exception, it is logged and the scan goes on.
	            WmiModelTag tag = plotModel.getChild(i).getTag();
	            if (tag == PlotModelTag.PLOT_2D_TITLE ||
	            		tag == PlotModelTag.PLOT_2D_TITLE_CONTAINER)
	            {
	                try {
	                    plotModel.removeChild(i);
	                } catch (WmiModelIndexOutOfBoundsException boe) {
	                    WmiErrorLog.log(boe);
	                }
	            }                
	        }
	    }
    }

    
    public static class PlotAddCaptionCommand extends PlotTitleCommand {
        
        public PlotAddCaptionCommand() {
            super("Plot.Title.ADDCAPTION");
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public PlotAddCaptionCommand(String id) {
            super(id);
        }

        public boolean isPlotEnabled(Plot2DView newPlotView) {
        	// Offered only while the plot has no caption.
        	return !hasCaption(newPlotView);
        }

        /**
         * Mirrors the title case: builds a CAPTION model from the default text and appends it to
         * the plot model, but only if no caption exists yet.
         */
        protected void makeTitleChange(Plot2DView plotView) 
        throws WmiNoReadAccessException, WmiNoWriteAccessException {
	        if (plotView == null)
	            throw new NullPointerException("PlotTitleCommand.makeTitleChange.");
	        Plot2DModel plotModel = (Plot2DModel)plotView.getModel();
	
	        // Create a caption child model
	        PlotModel captionModel;
	        if (!hasCaption(plotView)) {
	            try {
	                Plot2DContext plotContext = new Plot2DContext();
	
	                PlotAttributeSet attrs = (PlotAttributeSet)plotModel.getAttributes();
	                attrs.setAllInherited(true);
	                plotContext.pushAttributes(attrs);
	
	                // The key is, for example, "Plot.Title.ADDCAPTION.text", and a null or empty
	                // value falls back to "New text".
	                String defStr = this.getResource(this.getName() + ".text");
	
	                if (defStr == null || defStr.length() == 0) {
	                	defStr = "New text";
	                }
	                Dag defStrDag = DagUtil.createStringDag(defStr);
	                // Produces the same DAG form as CAPTION("New text"), which the caption builder
	                // turns into a model.
	                Dag captionDag = DagUtil.createFunctionDag("CAPTION", new Dag[] {defStrDag});
	                AbstractPlotTitleModelBuilder.PlotCaptionModelBuilder builder = new AbstractPlotTitleModelBuilder.PlotCaptionModelBuilder();
	                captionModel = builder.createModel(plotModel.getDocument(), captionDag, null, plotContext);
	                // A null model is not appended; a PlotException is logged, and doCommand still
	                // performs the update.
	                if (captionModel != null)
	                	plotModel.appendChild(captionModel);
	            } catch(PlotException plotException) {
	            	WmiErrorLog.log(plotException);
	            }
	        }
        }

	    protected void afterUpdateActions(WmiMathDocumentView docView, Plot2DModel plotModel)
	    throws WmiNoReadAccessException {
	    	// Looks up the plot's view again after the update and opens the caption editor, just
	    	// as the add-title command does for titles.
	    	Plot2DView parentView = (Plot2DView)WmiViewUtil.modelToView(
	                docView, plotModel, 0);
		    openCaptionForEdit(parentView);
	    }
    }


    public static class PlotEditCaptionCommand extends PlotTitleCommand {
        
        public PlotEditCaptionCommand() {
            super("Plot.Title.EDITCAPTION");
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public PlotEditCaptionCommand(String id) {
            super(id);
        }

        public boolean isPlotEnabled(Plot2DView plotView) {
        	// Offered only while a caption exists.
        	return hasCaption(plotView);
        }
        
	    /**
	     * Declares no checked exceptions, unlike the other makeTitleChange overrides, since it
	     * only opens the editor.
	     */
	    protected void makeTitleChange(Plot2DView plotView) {
	    	if (plotView == null)
	    		throw new NullPointerException("PlotTitleCommand.makeTitleChange.");
	    	openCaptionForEdit(plotView);
		}
 	    
		/**
		 * Editing opens an editor without changing the model, so no document update is made.
		 */
		protected boolean needsUpdate() {
			return false;
		}

		
		public boolean isEnabled(WmiView view) {
			// Same gating as the title edit command: disabled whenever isDrawingContextEnabled is
			// true.
			return !isDrawingContextEnabled() && super.isEnabled(view);
		}
    }

    
    public static class PlotRemoveCaptionCommand extends PlotTitleCommand {
    
        public PlotRemoveCaptionCommand() {
            super("Plot.Title.REMOVECAPTION");
            WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
        }

        public PlotRemoveCaptionCommand(String id) {
            super(id);
        }

        public boolean isPlotEnabled(Plot2DView plotView) {
        	// Offered only while a caption exists to remove.
        	return hasCaption(plotView);
        }
        
	    protected void makeTitleChange(Plot2DView plotView) 
	    throws WmiNoReadAccessException, WmiNoWriteAccessException
	    {
	        if (plotView == null)
	            throw new NullPointerException("PlotTitleCommand.makeTitleChange.");
	        Plot2DModel plotModel = (Plot2DModel)plotView.getModel();
	        // See if there's a caption in the plot already --- if there is, remove it.
	        for (int i = 0; i < plotModel.getChildCount(); i++) {
	            // Removes each child tagged caption or caption container; index exceptions are
	            // logged and do not stop the loop.
	            WmiModelTag tag = plotModel.getChild(i).getTag();
	            if (tag == PlotModelTag.PLOT_2D_CAPTION ||
	            	tag == PlotModelTag.PLOT_2D_CAPTION_CONTAINER)
	            {
	                try {
	                    plotModel.removeChild(i);
	                } catch (WmiModelIndexOutOfBoundsException boe) {
	                    WmiErrorLog.log(boe);
	                }
	            }                
	        }
	    }
    }

    
    /**
     * The loop keeps the last matching title child, not the first. The editor is opened on the
     * first G2DDrawingContainerView below it, and if either lookup finds nothing, nothing happens.
     */
    protected void openTitleForEdit(Plot2DView plot) {
		WmiView titleContainer = null;
        // Locate the title container view
        for (int i = 0; i < plot.getChildCount(); i++) {
            WmiView child = plot.getChild(i);
            WmiModelTag tag = child.getModel().getTag();
            if (tag == PlotModelTag.PLOT_2D_TITLE ||
            	tag == PlotModelTag.PLOT_2D_TITLE_CONTAINER)
            {
            	titleContainer = child;
            }               
        }
        if (titleContainer != null) {
            final G2DDrawingContainerView text = (G2DDrawingContainerView)WmiViewUtil.findFirstDescendantOfClass(
            		titleContainer, G2DDrawingContainerView.class);
            if (text != null) {
                // The popup editor is created first, and then the position marker is put at offset
                // 0, the start of the text.
                text.createPopupEditor();
                text.setPositionMarker(0);
            }
       }
    }

    
    /**
     * Works like openTitleForEdit but with the caption tags: the last matching child is chosen,
     * and the first G2DDrawingContainerView below it gets the editor.
     */
    protected void openCaptionForEdit(Plot2DView plot) {
		WmiView captionContainer = null;
        // Locate the caption container view
        for (int i = 0; i < plot.getChildCount(); i++) {
            WmiView child = plot.getChild(i);
            WmiModelTag tag = child.getModel().getTag();
            if (tag == PlotModelTag.PLOT_2D_CAPTION ||
            	tag == PlotModelTag.PLOT_2D_CAPTION_CONTAINER)
            {
            	captionContainer = child;
            }               
        }
        if (captionContainer != null) {
            final G2DDrawingContainerView text = (G2DDrawingContainerView)WmiViewUtil.findFirstDescendantOfClass(
            		captionContainer, G2DDrawingContainerView.class);
            if (text != null) {
                // Creating the editor before setting the marker to 0 puts the caret at the start
                // of the caption text.
                text.createPopupEditor();
                text.setPositionMarker(0);
            }
       }
    }
    
}
