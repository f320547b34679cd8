package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;

/**
 * Base of the plot tree's nodes: a composite model whose attributes are inherited by its
 * children unless a child sets them itself.
 */
public abstract class AbstractPlotModel extends WmiAbstractArrayCompositeModel implements PlotModel {

    /**
     * The coordinate (axis) a node refers to.
     */
    public static enum PlotCoordinate {
        X_COORDINATE, Y_COORDINATE, Z_COORDINATE;

        public int getIndex() {
            return ordinal();
        }
    }

    protected AbstractPlotModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new PlotAttributeSet();
    }

    public boolean isVisible() {
        return true;
    }

    public Plot2DModel findPlotModel() throws WmiNoReadAccessException {
        WmiModel model = this;
        while (model != null && !(model instanceof Plot2DModel)) {
            model = model.getParent();
        }
        return (Plot2DModel) model;
    }

    public void addAttributeAndPropagate(InheritedAttributeKey key, Object value)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {
        addAttribute(key, value);
        propagate(key, value);
    }

    public void addAttributesAndPropagate(InheritedAttributeKey[] keys, Object[] values)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {
        for (int i = 0; i < keys.length; i++) {
            addAttributeAndPropagate(keys[i], values[i]);
        }
    }

    public void addAttributeExplicitly(InheritedAttributeKey key, Object value, boolean inherited)
        throws WmiNoWriteAccessException {
        addAttribute(key, value);
        try {
            key.setInheritance((PlotAttributeSet) getAttributesForRead(), inherited);
        } catch (WmiNoReadAccessException e) {
            // the write lock includes read access
        }
        if (inherited) {
            propagate(key, value);
        }
    }

    /**
     * Hands the value on to every child that inherits the attribute, and below it.
     */
    protected void propagate(InheritedAttributeKey key, Object value)
        throws WmiNoWriteAccessException {
        try {
            for (int i = 0; i < getChildCount(); i++) {
                WmiModel child = getChild(i);
                if (child instanceof AbstractPlotModel) {
                    AbstractPlotModel plotChild = (AbstractPlotModel) child;
                    PlotAttributeSet childAttributes = (PlotAttributeSet) plotChild.getAttributesForRead();
                    if (childAttributes == null || childAttributes.isInherited(key)) {
                        plotChild.inheritAttribute(key, value);
                        plotChild.propagate(key, value);
                    }
                }
            }
        } catch (WmiNoReadAccessException e) {
            // the write lock includes read access
        }
    }

    /**
     * Takes a value from the parent without marking it as this node's own.
     */
    protected void inheritAttribute(InheritedAttributeKey key, Object value) throws WmiNoWriteAccessException {
        addAttribute(key, value);
        try {
            ((PlotAttributeSet) getAttributesForRead()).setInherited(key, true);
        } catch (WmiNoReadAccessException e) {
            // the write lock includes read access
        }
    }

    /**
     * Adds a child and lets it inherit this node's attributes.
     */
    public void appendChild(WmiModel model) throws WmiNoWriteAccessException {
        super.appendChild(model);
        if (model instanceof AbstractPlotModel) {
            try {
                WmiAttributeSet mine = getAttributesForRead();
                WmiAttributeSet childSet = model.getAttributesForRead();
                if (childSet instanceof PlotAttributeSet) {
                    ((PlotAttributeSet) childSet).setInheritedAttributesFromSet(mine);
                }
            } catch (WmiNoReadAccessException e) {
                // the write lock includes read access
            }
        }
    }

    /**
     * The drawing container child holding this node's editable text (an axis label, a legend
     * entry), which the edit commands open in place; null when there is none.
     */
    public G2DDrawingContainerModel getLabelBox() throws WmiNoReadAccessException {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof G2DDrawingContainerModel) {
                return (G2DDrawingContainerModel) getChild(i);
            }
        }
        return null;
    }

    /**
     * A drawing container holding the text in the given font: the editable text of a title,
     * caption, axis label or legend entry.
     */
    public static G2DDrawingContainerModel createLabelBox(WmiMathDocumentModel doc, String text, String family, int size)
            throws WmiNoWriteAccessException {
        G2DDrawingContainerModel box = new G2DDrawingContainerModel(doc,
            GfxArrayFactory.createSingleStructureArrayF(new float[][] {{-1, 0}, {-1, 0}}, false));
        WmiFontAttributeSet font = new WmiFontAttributeSet();
        font.setFont(family, size);
        box.appendChild(new WmiTextModel(doc, text, font));
        return box;
    }

    /**
     * The text in this node's label box, or null when it has none.
     */
    public String getLabel() throws WmiNoReadAccessException {
        G2DDrawingContainerModel box = getLabelBox();
        return box == null ? null : getText(box);
    }

    /**
     * The text of the text models in a drawing container (a title, label or legend box).
     */
    public static String getText(WmiCompositeModel box) throws WmiNoReadAccessException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChild(i) instanceof WmiTextModel) {
                text.append(((WmiTextModel) box.getChild(i)).getText());
            }
        }
        return text.toString();
    }
}
