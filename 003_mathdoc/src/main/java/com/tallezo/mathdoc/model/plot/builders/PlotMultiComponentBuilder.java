package com.tallezo.mathdoc.model.plot.builders;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotComponentModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a plot component (CURVES, POINTS, POLYGONS, ISOSURFACE, ...) from its structure: the
 * data arguments go to parseData, the option arguments (COLOUR, THICKNESS, LEGEND, ...) become
 * the component's attributes.
 */
public abstract class PlotMultiComponentBuilder {

    /**
     * A new, empty component model for the context.
     */
    protected abstract AbstractPlotComponentModel getNewModel(WmiMathDocumentModel doc, PlotContext context)
        throws PlotException;

    /**
     * Fills the component from its data arguments and returns the data's extents.
     */
    protected abstract double[] parseData(List<Dag> list, PlotModel plotModel, PlotContext context)
        throws PlotException;

    public PlotModel createModel(WmiMathDocumentModel doc, Dag dag, PlotModel parent, PlotContext context)
        throws PlotException {
        AbstractPlotComponentModel model = getNewModel(doc, context);
        if (model != null) {
            List<Dag> data = new ArrayList<Dag>();
            Dag[] arguments = getArguments(dag);
            try {
                if (context != null && context.getAttributes() != null) {
                    model.addAttributes(context.getAttributes());
                    ((PlotAttributeSet) model.getAttributesForRead()).setAllInherited(true);
                }
                for (int i = 0; i < arguments.length; i++) {
                    if (!PlotFactory.applyOption(model, arguments[i])) {
                        data.add(arguments[i]);
                    }
                }
            } catch (WmiNoWriteAccessException e) {
                throw new PlotException("Cannot write the plot model: " + e);
            } catch (com.tallezo.mathdoc.exception.WmiNoReadAccessException e) {
                throw new PlotException("Cannot read the plot model: " + e);
            }
            parseData(data, model, context);
        }
        return model;
    }

    /**
     * The arguments of a function structure such as CURVES(...).
     */
    public static Dag[] getArguments(Dag dag) {
        if (DagUtil.isFunction(dag) && dag.getLength() > 1) {
            Dag arguments = dag.getChild(1);
            Dag[] result = new Dag[arguments.getLength()];
            for (int i = 0; i < result.length; i++) {
                result[i] = arguments.getChild(i);
            }
            return result;
        }
        return new Dag[0];
    }

    protected static boolean isRTable(Dag dag) {
        return DagUtil.isRTableDag(dag);
    }

    /**
     * True for a list whose elements are lists.
     */
    protected static boolean isListList(Dag dag) {
        return DagUtil.isList(dag) && listLength(dag) > 0 && DagUtil.isList(listElement(dag, 0));
    }

    /**
     * The number of elements of a list (its single child is the sequence of elements).
     */
    static int listLength(Dag list) {
        if (list.getLength() == 1 && DagUtil.isExpSeq(list.getChild(0))) {
            return list.getChild(0).getLength();
        }
        return list.getLength();
    }

    static Dag listElement(Dag list, int index) {
        if (list.getLength() == 1 && DagUtil.isExpSeq(list.getChild(0))) {
            return list.getChild(0).getChild(index);
        }
        return list.getChild(index);
    }
}
