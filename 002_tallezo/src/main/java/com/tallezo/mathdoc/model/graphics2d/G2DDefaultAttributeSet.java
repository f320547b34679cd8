package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;

import java.awt.geom.AffineTransform;
import java.util.Enumeration;

/**
 *
 * Default implementation of <code>G2DAttributeSet</code>.
 */
public class G2DDefaultAttributeSet
    extends G2DAttributeSet implements Cloneable
{
    /**
     * Fill and outline start null until set.
     */
    private G2DPaintValue fill = null;
    private G2DPaintValue outline = null;
    private int lineStyle = 0;
    private float lineThickness = 1f;
    /**
     * Each instance gets its own spatial state, so getSpatialState is non-null unless null is set
     * explicitly.
     */
    private G2DSpatialState state = new G2DSpatialState();

    public G2DPaintValue getFill()
    {
        return this.fill;
    }

    /**
     * Sets the fill of this element.
     *
     * @param fill a <code>G2DPaintValue</code> to be used to fill this element's
     * interior
     */
    public void setFill(G2DPaintValue fill)
    {
        this.fill = fill;
    }

    public G2DPaintValue getOutline()
    {
        return this.outline;
    }

    /**
     * Sets the paint to be used when rendering the outline of this element.
     *
     * @param outline a <code>G2DPaintValue</code> to use for this element's
     * outline
     */
    public void setOutline(G2DPaintValue outline)
    {
        this.outline = outline;
    }

    public int getLineStyle()
    {
        return this.lineStyle;
    }

    public float getLineThickness()
    {
        return this.lineThickness;
    }

    public G2DSpatialState getSpatialState()
    {
        return this.state;
    }

    /**
     * Always null; the transform is kept only in the spatial state.
     */
    public AffineTransform getTransform()
    {
        return null;
    }

    /**
     * Sets the outline style of the element.
     *
     * @param lineStyle the style value
     */
    public void setLineStyle(int lineStyle)
    {
        this.lineStyle = lineStyle;
    }

    /**
     * Sets the outline's stroke thickness.
     *
     * @param thickness the stroke thickness
     */
    public void setLineThickness(float thickness)
    {
        this.lineThickness = thickness;
    }

    /**
     * Sets the spatial state for this attribute set.
     *
     * @param state the full G2DSpatialState for this set.
     */
    public void setSpatialState(G2DSpatialState state)
    {
        this.state = state;
    }

    /**
     * Has no effect in this attribute set.
     *
     * @param transform the affine transform, ignored
     * @see #getTransform
     */
    public void setTransform(AffineTransform transform)
    {
    }

    public void addAttribute(Object key, Object value)
    {
        WmiAttributeKey attributeKey = G2DAttributeKeys.locateKey(key);

        if (attributeKey != null) {
            attributeKey.setValue(this, value);
        }
    }

    /**
     * Accepts any G2DAttributeSet. Paints are shared by reference, and so is the spatial state
     * when the source has one.
     */
    public void addAttributes(WmiAttributeSet sourceSet)
    {
        if (sourceSet instanceof G2DAttributeSet) {
            G2DAttributeSet set = (G2DAttributeSet)sourceSet;
            setOutline(set.getOutline());
            setFill(set.getFill());
            setLineStyle(set.getLineStyle());
            setLineThickness(set.getLineThickness());

            // With no source state, control falls to setTransform, which does nothing here. The
            // existing state is therefore kept.
            G2DSpatialState state = (set instanceof G2DDefaultAttributeSet) ? ((G2DDefaultAttributeSet)set).getSpatialState() : null;
            if (state != null) {
                setSpatialState(state);
            }
            else {
                setTransform(set.getTransform());
            }
        }
    }

    /**
     * keys and values are parallel arrays. values must be at least as long as keys.
     */
    public void addAttributes(Object[] keys, Object[] values)
    {
        for (int i = 0; i < keys.length; i++) {
            this.addAttribute(keys[i], values[i]);
        }

    }

    /**
     * After the shallow clone, the spatial state is copied so the duplicate can change it without
     * affecting this set. Fill and outline are still shared.
     */
    public WmiAttributeSet copyAttributes()
    {
        try {
            G2DDefaultAttributeSet duplicate = (G2DDefaultAttributeSet)this.clone();
            duplicate.state = new G2DSpatialState(this.state);
            return duplicate;
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public Object getAttribute(Object key)
    {
        Object value = null;

        WmiAttributeKey attributeKey = G2DAttributeKeys.locateKey(key);
        if (attributeKey != null) {
            value = attributeKey.getValue(this);
        }

        return value;
    }

    /**
     * Counts every known key, whether or not it has been set.
     */
    public int getAttributeCount()
    {
        return G2DAttributeKeys.ALL_KEYS.length;
    }

    public Enumeration getAttributeNames()
    {
        return G2DAttributeKeys.getKeyEnumeration();
    }

    /**
     * The outline paint's colour (RGB), 0 when there is no outline.
     */
    public int getColor()
    {
        return (this.outline != null && this.outline.getType() == G2DPaintValue.FLAT_COLOR) ? this.outline.getColor() : 0;
    }

    public void setColor(int color)
    {
        setOutline(G2DPaintValue.createFlatColorPaintValue(color));
    }

    /**
     * No attribute of this set is inherited.
     */
    public boolean isInheritedByIndex(int key)
    {
        return false;
    }

    public void setInheritedByIndex(int key, boolean inherited)
    {
    }

    public boolean isInherited(Object key)
    {
        return false;
    }

    public void setInherited(Object key, boolean inherited)
    {
    }

    public void setAllInherited(boolean inherited)
    {
    }

    public void setInheritedAttributesFromSet(WmiAttributeSet parentAttributeSet)
    {
    }
}
