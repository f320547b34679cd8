/*
 * Stores canvas properties as plain fields and exposes them both through typed accessors and
 * through the generic WmiAttributeSet interface. The generic calls resolve ids with
 * G2DCanvasAttributeKeys.locateKey, and the key objects then call back into this class's getters
 * and setters. addAttributes copies every field from another canvas set, while copyAttributes
 * makes a shallow clone.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;

import java.awt.Color;
import java.util.Enumeration;

public class G2DCanvasAttributeSet implements WmiAttributeSet, Cloneable {

    /**
     * Indicates that a value is undefined
     */
    public static final float UNDEFINED = -1.0f / 0.0f;
    /**
     * UNDEFINED is -1/0 in float arithmetic, which is negative infinity. The four bounds fields
     * keep that value until they are set.
     */
    private float x = UNDEFINED;
    private float y = UNDEFINED;
    private float width = UNDEFINED;
    private float height = UNDEFINED;
    /**
     * The colours start as null, the grid flags as false and the spacings as 0 until they are set.
     */
    private Color backgroundColor;
    private Color gridColor;
    private boolean showHorizontalGrid;
    private boolean showVerticalGrid;
    private float horizontalGridSpacing;
    private float verticalGridSpacing;
    private float opacity = 1.0F;
    /**
     * Null until it is set. G2DDefaultRootModel.get2DTransformForRead dereferences it without a
     * check.
     */
    private G2DSpatialState spatialState;

    public float getX() {
        return this.x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return this.y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getGridColor() {
        return this.gridColor;
    }

    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getHorizontalGridSpacing() {
        return horizontalGridSpacing;
    }

    public void setHorizontalGridSpacing(float horizontalGridSpacing) {
        this.horizontalGridSpacing = horizontalGridSpacing;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public boolean isHorizontalGridVisible() {
        return showHorizontalGrid;
    }

    public void setHorizontalGridVisible(boolean showHorizontalGrid) {
        this.showHorizontalGrid = showHorizontalGrid;
    }

    public boolean isVerticalGridVisible() {
        return showVerticalGrid;
    }

    public void setVerticalGridVisible(boolean showVerticalGrid) {
        this.showVerticalGrid = showVerticalGrid;
    }

    public float getVerticalGridSpacing() {
        return verticalGridSpacing;
    }

    public void setVerticalGridSpacing(float verticalGridSpacing) {
        this.verticalGridSpacing = verticalGridSpacing;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public G2DSpatialState getSpatialState() {
        return spatialState;
    }

    public void setSpatialState(G2DSpatialState spatialState) {
        this.spatialState = spatialState;
    }

    /**
     * An id that matches no key is ignored without error.
     */
    public void addAttribute(Object id, Object value) {
        WmiAttributeKey key = G2DCanvasAttributeKeys.locateKey(id);

        if (key != null) {
            key.setValue(this, value);
        }

    }

    /**
     * Copies field by field, sharing references to the colours and the spatial state rather than
     * copying them. A source set of any other type leaves this set unchanged.
     */
    public void addAttributes(WmiAttributeSet attributeSet) {
        if (attributeSet instanceof G2DCanvasAttributeSet) {
            G2DCanvasAttributeSet set = (G2DCanvasAttributeSet) attributeSet;
            x = set.x;
            y = set.y;
            width = set.width;
            height = set.height;
            backgroundColor = set.backgroundColor;
            gridColor = set.gridColor;
            showHorizontalGrid = set.showHorizontalGrid;
            showVerticalGrid = set.showVerticalGrid;
            horizontalGridSpacing = set.horizontalGridSpacing;
            verticalGridSpacing = set.verticalGridSpacing;
            opacity = set.opacity;
            spatialState = set.spatialState;
        }
    }

    /**
     * ids and values are parallel arrays. If values is shorter than ids, the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addAttributes(Object[] ids, Object[] values) {
        for (int i = 0; i < ids.length; i++) {
            addAttribute(ids[i], values[i]);
        }
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares its colours and spatialState with
     * this set. Because the class implements Cloneable, the catch branch is not reached.
     */
    public WmiAttributeSet copyAttributes() {
        try {
            G2DCanvasAttributeSet set = (G2DCanvasAttributeSet) this.clone();
            return set;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public Object getAttribute(Object id) {
        Object value = null;
        WmiAttributeKey key = G2DCanvasAttributeKeys.locateKey(id);
        if (key != null) {
            value = key.getValue(this);
        }
        return value;
    }

    /**
     * Always returns the length of ALL_KEYS, twelve, no matter which values are null or undefined.
     */
    public int getAttributeCount() {
        return G2DCanvasAttributeKeys.ALL_KEYS.length;
    }

    public Enumeration getAttributeNames() {
        return G2DCanvasAttributeKeys.getKeyEnumeration();
    }

}
