package com.tallezo.mathdoc.model.plot.builders;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.plot.AbstractPlot2DComponentModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DAnimationFrameModel;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot2DCanvasModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DTextModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;

import java.awt.Color;

/**
 * Builds the model tree of a 2-D plot from its PLOT(...) structure (or the sequence of its
 * arguments):
 * Plot2DModel / Plot2DCanvasModel / Plot2DViewModel holding the X and Y axes (each with its
 * gridlines), the CURVES, POINTS and POLYGONS components and the legend; TITLE and CAPTION go
 * below the plot. Options: COLOUR(RGB, r, g, b) (or HSV, h, s, v, or HUE, h), THICKNESS(n), LINESTYLE(n), LEGEND(text),
 * AXESLABELS(x, y), VIEW(xrange, yrange), GRIDLINES(true|false); ANIMATE(frame, ...) puts each frame's
 * structures in an animation frame of the view. TEXT([x, y], "text") puts a label in the view.
 */
public class PlotFactory {

    public static PlotModel createPlotModel(WmiMathDocumentModel doc, Dag plotDag, PlotModel parent, PlotContext context)
        throws PlotException, WmiNoWriteAccessException {
        Dag[] arguments;
        if (DagUtil.isFunctionNamed(plotDag, "PLOT")) {
            arguments = PlotMultiComponentBuilder.getArguments(plotDag);
        } else if (DagUtil.isExpSeq(plotDag)) {
            // the arguments of PLOT(...) on their own
            arguments = new Dag[plotDag.getLength()];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = plotDag.getChild(i);
            }
        } else {
            throw new PlotException("Expected a PLOT structure");
        }
        if (context == null) {
            context = new PlotContext(2);
        }
        try {
            Plot2DModel plot = new Plot2DModel(doc);
            Plot2DCanvasModel canvas = new Plot2DCanvasModel(doc);
            Plot2DViewModel view = new Plot2DViewModel(doc);
            plot.appendChild(canvas);
            canvas.appendChild(view);
            PlotCoordinate[] axes = {PlotCoordinate.X_COORDINATE, PlotCoordinate.Y_COORDINATE};
            for (PlotCoordinate axis : axes) {
                Plot2DAxisModel axisModel = new Plot2DAxisModel(doc, axis);
                view.appendChild(axisModel);
                axisModel.appendChild(new Plot2DGridlineModel(doc, axis));
            }

            // plot-wide options first, so the components inherit them
            for (Dag argument : arguments) {
                if (DagUtil.isFunctionNamed(argument, "AXESLABELS")) {
                    Dag[] labels = PlotMultiComponentBuilder.getArguments(argument);
                    for (int i = 0; i < labels.length && i < 2; i++) {
                        view.getAxisModel(axes[i]).setAxisLabel(text(labels[i]));
                    }
                } else if (DagUtil.isFunctionNamed(argument, "VIEW")) {
                    Dag[] ranges = PlotMultiComponentBuilder.getArguments(argument);
                    for (int i = 0; i < ranges.length && i < 2; i++) {
                        if (DagUtil.isRange(ranges[i])) {
                            view.setRangeExtents(axes[i], DagUtil.parseDouble(ranges[i].getChild(0)),
                                DagUtil.parseDouble(ranges[i].getChild(1)));
                        }
                    }
                } else if (DagUtil.isFunctionNamed(argument, "GRIDLINES")) {
                    Dag[] values = PlotMultiComponentBuilder.getArguments(argument);
                    boolean on = values.length == 0 || !DagUtil.isNameNamed(values[0], "false");
                    plot.addAttributeAndPropagate(PlotAttributeSet.GRIDLINE_VISIBILITY_KEY,
                        Integer.valueOf(on ? PlotAttributeSet.GRIDLINE_VISIBILITY_ALL : 0));
                } else if (!isComponent(argument) && !isText(argument)) {
                    applyOption(plot, argument);
                }
            }
            context.pushAttributes((PlotAttributeSet) plot.getAttributesForRead());
            boolean hasLegend = false;
            for (Dag argument : arguments) {
                if (isComponent(argument)) {
                    hasLegend |= addComponent(doc, view, argument, context);
                } else if (DagUtil.isFunctionNamed(argument, "ANIMATE")) {
                    // each frame is a list of structures (or a PLOT of them), shown one at a time
                    Dag[] frames = PlotMultiComponentBuilder.getArguments(argument);
                    for (int f = 0; f < frames.length; f++) {
                        Plot2DAnimationFrameModel frame = new Plot2DAnimationFrameModel(doc, f + 1);
                        view.appendChild(frame);
                        Dag[] structures = frameStructures(frames[f]);
                        for (Dag structure : structures) {
                            if (isComponent(structure)) {
                                hasLegend |= addComponent(doc, frame, structure, context);
                            }
                        }
                    }
                } else if (DagUtil.isFunctionNamed(argument, "TITLE")) {
                    plot.appendChild(new AbstractPlotTitleModelBuilder.PlotTitleModelBuilder().createModel(doc, argument, plot, context));
                } else if (DagUtil.isFunctionNamed(argument, "CAPTION")) {
                    plot.appendChild(new AbstractPlotTitleModelBuilder.PlotCaptionModelBuilder().createModel(doc, argument, plot, context));
                } else if (DagUtil.isFunctionNamed(argument, "TEXT")) {
                    // TEXT([x, y], "text"): a label centred on the point of the data
                    Dag[] values = PlotMultiComponentBuilder.getArguments(argument);
                    Plot2DTextModel label = new Plot2DTextModel(doc, PlotModelTag.PLOT_2D_TEXT);
                    label.setPosition(DagUtil.parseDouble(PlotMultiComponentBuilder.listElement(values[0], 0)),
                        DagUtil.parseDouble(PlotMultiComponentBuilder.listElement(values[0], 1)));
                    label.setText(text(values[1]));
                    view.appendChild(label);
                }
            }
            context.popAttributes();
            // every plot has its legend, hidden where no component has a LEGEND (Add Legend shows it)
            if (!hasLegend) {
                plot.addAttributeAndPropagate(PlotAttributeSet.LEGEND_VISIBILITY_KEY, Boolean.FALSE);
            }
            Plot2DLegendModel legend = new Plot2DLegendModel(doc);
            view.appendChild(legend);
            legend.createLegendEntries();
            view.updateAxesTickmarks();
            if (parent != null) {
                parent.appendChild(plot);
            }
            return plot;
        } catch (WmiNoReadAccessException e) {
            throw new PlotException("Cannot read the plot model: " + e);
        }
    }

    /**
     * Builds the component structure into parent; returns whether it has a legend of its own.
     */
    private static boolean addComponent(WmiMathDocumentModel doc, AbstractPlotModel parent, Dag structure, PlotContext context)
        throws PlotException, WmiNoWriteAccessException, WmiNoReadAccessException {
        String name = structure.getChild(0).getData();
        PlotModelTag tag = "POINTS".equals(name) ? PlotModelTag.PLOT_2D_POINTS
            : "POLYGONS".equals(name) ? PlotModelTag.PLOT_2D_POLYGONS : PlotModelTag.PLOT_2D_CURVES;
        AbstractPlot2DComponentModel component = (AbstractPlot2DComponentModel)
            new PlotCurvesBuilder(tag).createModel(doc, structure, parent, context);
        parent.appendChild(component);
        return component.getLegend() != null;
    }

    /**
     * The structures of an animation frame: the elements of a list, or the arguments of PLOT(...).
     */
    private static Dag[] frameStructures(Dag frame) {
        if (DagUtil.isList(frame)) {
            int n = PlotMultiComponentBuilder.listLength(frame);
            Dag[] result = new Dag[n];
            for (int i = 0; i < n; i++) {
                result[i] = PlotMultiComponentBuilder.listElement(frame, i);
            }
            return result;
        }
        return PlotMultiComponentBuilder.getArguments(frame);
    }

    private static boolean isComponent(Dag dag) {
        return DagUtil.isFunctionNamed(dag, "CURVES") || DagUtil.isFunctionNamed(dag, "POINTS")
            || DagUtil.isFunctionNamed(dag, "POLYGONS");
    }

    private static boolean isText(Dag dag) {
        return DagUtil.isFunctionNamed(dag, "TITLE") || DagUtil.isFunctionNamed(dag, "CAPTION") || DagUtil.isFunctionNamed(dag, "TEXT");
    }

    /**
     * The text of a label: a string or name as it is, an expression in its one-line form (x^2).
     */
    static String text(Dag dag) {
        WmiLPrintOptions inLine = new WmiLPrintOptions();
        inLine.setInLineIfPossible(true);
        return DagUtil.isText(dag) ? dag.getData() : DagBuilder.lPrint(dag, inLine);
    }

    /**
     * Sets the attribute an option structure stands for on the model; false when the dag is no
     * option known here.
     */
    static boolean applyOption(AbstractPlotModel model, Dag option) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        Dag[] values = PlotMultiComponentBuilder.getArguments(option);
        if (DagUtil.isFunctionNamed(option, "COLOUR") || DagUtil.isFunctionNamed(option, "COLOR")) {
            if (values.length >= 2 && (DagUtil.isNameNamed(values[0], "HSV") || DagUtil.isNameNamed(values[0], "HUE"))) {
                // COLOUR(HSV, h, s, v), or COLOUR(HUE, h) at full saturation and value
                float[] hsv = {1, 1, 1};
                for (int i = 1; i < values.length && i <= 3 && DagUtil.isNumeric(values[i]); i++) {
                    hsv[i - 1] = (float) DagUtil.parseDouble(values[i]);
                }
                model.addAttributeAndPropagate(GfxAttributeKeys.COLOR_KEY, Integer.valueOf(Color.HSBtoRGB(hsv[0], hsv[1], hsv[2]) & 0xFFFFFF));
            } else if (values.length >= 4) {
                int rgb = 0;
                for (int i = 1; i <= 3; i++) {
                    int c = (int) Math.round(Math.max(0, Math.min(1, DagUtil.parseDouble(values[i]))) * 255);
                    rgb = (rgb << 8) | c;
                }
                model.addAttributeAndPropagate(GfxAttributeKeys.COLOR_KEY, Integer.valueOf(rgb));
            }
            return true;
        } else if (DagUtil.isFunctionNamed(option, "THICKNESS")) {
            if (values.length > 0) {
                model.addAttributeAndPropagate(GfxAttributeKeys.LINETHICKNESS_KEY, Integer.valueOf(DagUtil.parseInt(values[0])));
            }
            return true;
        } else if (DagUtil.isFunctionNamed(option, "LINESTYLE")) {
            if (values.length > 0) {
                model.addAttributeAndPropagate(GfxAttributeKeys.LINESTYLE_KEY, Integer.valueOf(DagUtil.parseInt(values[0])));
            }
            return true;
        } else if (DagUtil.isFunctionNamed(option, "LEGEND")) {
            if (model instanceof AbstractPlot2DComponentModel && values.length > 0) {
                WmiTextModel legend = new WmiTextModel(model.getDocument(), text(values[0]));
                PlotLegendOptionParser.addLegendToModel((AbstractPlot2DComponentModel) model, legend);
            }
            return true;
        }
        return DagUtil.isFunction(option);
    }
}
