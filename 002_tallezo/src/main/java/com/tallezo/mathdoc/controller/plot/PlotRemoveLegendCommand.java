/*
 * Provides the command that drops a user-set legend from a 2D plot and falls back to the default
 * legend. isEnabled checks, under a read lock, that the plot sits in a document view that takes
 * typing, is a kind of plot that can show a legend, and currently holds a non-default legend.
 * doCommand then clears that legend, rebuilds the legend entries and triggers a document update
 * with the command's undo label.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.plot.AbstractPlot2DComponentModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

public class PlotRemoveLegendCommand extends PlotLegendCommand
{

    /**
     * Creates a PlotRemoveLegendCommand.
     */
    public PlotRemoveLegendCommand()
    {
        super("Plot.Legend.REMOVE");
    }

    public boolean isEnabled( WmiView view )
    {
        boolean enabled = super.isEnabled(view);
        if (enabled && view != null)
        {
            PlotView plotView = getViewForCommand(view);

            if (plotView != null)
            {
                WmiMathDocumentView docView = plotView.getDocumentView();
                // A null document view leaves the command enabled. Only a view with no key
                // listener disables it.
                if (docView != null && docView.getKeyListener() == null)
                {
                    // there's no way this plot is type-able
                    enabled = false;
                }
                if (enabled)
                {
                    PlotModel pm = (PlotModel) plotView.getModel();
                    if (WmiModelLock.readLock(pm, true))
                    {
                        try
                        {
                            // The casts to AbstractPlot2DComponentModel below rely on
                            // canHaveLegend having accepted one of the three 2D curve, point or
                            // polygon tags.
                            if( pm != null && canHaveLegend(pm))
                            {
                                // The command is enabled only when both conditions hold: the
                                // default legend is not in use and a legend object is set. A plot
                                // showing the default legend, for example, gets false here.
                                enabled = !((AbstractPlot2DComponentModel)pm).getHasDefaultLegend();
                                if( enabled )
                                {
                                    enabled = ((AbstractPlot2DComponentModel)pm).getLegend() != null;
                                }
                            }
                            else
                            {
                                enabled = false;
                            }
                        }
                        catch( WmiNoReadAccessException e )
                        {
                            // On a read failure the error is logged, and enabled keeps the value
                            // it had before the lock.
                            WmiErrorLog.log(e);
                        }
                        finally
                        {
                            WmiModelLock.readUnlock(pm);
                        }
                    }
                }
            }
        }

        return enabled;
    }

    /**
     * Does the work of the command.
     * 
     * @param actionEvent
     *            The generating event
     */
    public void doCommand( ActionEvent actionEvent ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // The plot view is found from the document view behind the event.
        PlotView pv = getViewForCommand(this.getDocumentView(actionEvent));

        if (pv != null)
        {
            PlotModel pm = (PlotModel)pv.getModel();

            
            // first remove the user-specified legend from the plot command; add the default one
            if( pm != null && canHaveLegend(pm))
            {
                ((AbstractPlot2DComponentModel)pm).setLegend(null);
                ((AbstractPlot2DComponentModel)pm).setHasDefaultLegend(true);
            }
            
            // the legend view may need to be updated, too
            Plot2DLegendModel legend = (Plot2DLegendModel)WmiModelUtil.findFirstDescendantOfTag(pm.findPlotModel(), PlotModelTag.PLOT_2D_LEGEND);
            // The search starts at the enclosing plot model and takes the first legend descendant.
            // When there is none, no entries are rebuilt.
            if( legend != null )
            {
                legend.createLegendEntries();
            }

            // And do the re-layout and update.
            String updateType = getResource(UNDO_KEY);
            try
            {
                // The update uses the command's undo label as its type. A plot without a document
                // skips the update, and an update access failure is logged rather than thrown.
                WmiMathDocumentModel mdi = pm.getDocument();
                if (mdi != null)
                    mdi.update(updateType);
            }
            catch (WmiNoUpdateAccessException e)
            {
                WmiErrorLog.log(e);
            }
        }
    }

}
