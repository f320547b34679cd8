/*
 * Maps canvas attribute names to shared key objects that read and write the fields of a
 * G2DCanvasAttributeSet. Each nested key class casts the attribute set it is given to
 * G2DCanvasAttributeSet and forwards to one getter and setter pair. locateKey resolves either a
 * key object or a string name through nameToKey. ALL_KEYS fixes the order in which KeyEnumeration
 * hands out keys. Colour keys accept either a Color or an RGB string through getColorForValue, and
 * the spatial-state key is borrowed from G2DAttributeKeys.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiFloatAttributeKey;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members; the private constructor at the end stops instances from being
 * created.
 */
public final class G2DCanvasAttributeKeys {

    /**
     * String constant defining the key for the "canvas-background-color" attribute
     */
    public static final String CANVAS_BACKGROUND_COLOR = "canvas-background-color";
    /**
     * String constant defining the key for the "canvas-grid-color" attribute
     */
    public static final String CANVAS_GRID_COLOR = "canvas-grid-color";
    /**
     * String constant defining the key for the "canvas-show-h-grid" attribute
     */
    public static final String CANVAS_SHOW_HORIZONTAL_GRID = "canvas-show-h-grid";
    /**
     * String constant defining the key for the "canvas-show-v-grid" attribute
     */
    public static final String CANVAS_SHOW_VERTICAL_GRID = "canvas-show-v-grid";
    /**
     * String constant defining the key for the "canvas-grid-h-space" attribute
     */
    public static final String CANVAS_GRID_HORIZONTAL_SPACING = "canvas-grid-h-space";
    /**
     * String constant defining the key for the "canvas-grid-v-space" attribute
     */
    public static final String CANVAS_GRID_VERTICAL_SPACING = "canvas-grid-v-space";
    /**
     * String constant defining the key for the "canvas-opacity" attribute
     */
    public static final String CANVAS_OPACITY = "canvas-opacity";

    /**
     * Plain attribute names for the bounding box, used both as the key names and as lookup strings
     * in nameToKey.
     */
    public static final String BOUNDS_X = "x";
    public static final String BOUNDS_Y = "y";
    public static final String BOUNDS_WIDTH = "width";
    public static final String BOUNDS_HEIGHT = "height";

    /**
     * Key for the bounding box's X coordinate
     */
    public static final WmiAttributeKey BOUNDS_X_KEY = new BoundsXKey();
    /**
     * Key for the bounding box's Y coordinate
     */
    public static final WmiAttributeKey BOUNDS_Y_KEY = new BoundsYKey();
    /**
     * Key for the bounding box's width
     */
    public static final WmiAttributeKey BOUNDS_WIDTH_KEY = new BoundsWidthKey();
    /**
     * Key for the bounding box's height
     */
    public static final WmiAttributeKey BOUNDS_HEIGHT_KEY = new BoundsHeightKey();

    /**
     * Each key is a single shared instance whose class casts its argument, so passing an attribute
     * set of any other type fails with a ClassCastException.
     */
    public static final WmiAttributeKey CANVAS_BACKGROUND_COLOR_KEY = new BackgroundColorKey();

    public static final WmiAttributeKey CANVAS_GRID_COLOR_KEY = new GridColorKey();

    public static final WmiAttributeKey CANVAS_SHOW_HORIZONTAL_GRID_KEY = new ShowHorizontalGridKey();

    public static final WmiAttributeKey CANVAS_SHOW_VERTICAL_GRID_KEY = new ShowVerticalGridKey();

    public static final WmiAttributeKey CANVAS_GRID_HORIZONTAL_SPACING_KEY = new HorizontalGridSpacingKey();

    public static final WmiAttributeKey CANVAS_GRID_VERTICAL_SPACING_KEY = new VerticalGridSpacingKey();

    public static final WmiAttributeKey CANVAS_OPACITY_KEY = new OpacityKey();

    /**
     * Holds twelve keys: four bounds keys, seven canvas keys and the spatial-state key. This order
     * is the order KeyEnumeration returns, and the length is what
     * G2DCanvasAttributeSet.getAttributeCount reports. It must stay below the key fields, because
     * static initializers run in textual order and earlier entries would otherwise be null.
     */
    public static final WmiAttributeKey[] ALL_KEYS = new WmiAttributeKey[]{
        BOUNDS_X_KEY,
        BOUNDS_Y_KEY,
        BOUNDS_WIDTH_KEY,
        BOUNDS_HEIGHT_KEY,
        CANVAS_BACKGROUND_COLOR_KEY,
        CANVAS_GRID_COLOR_KEY,
        CANVAS_SHOW_HORIZONTAL_GRID_KEY,
        CANVAS_SHOW_VERTICAL_GRID_KEY,
        CANVAS_GRID_HORIZONTAL_SPACING_KEY,
        CANVAS_GRID_VERTICAL_SPACING_KEY,
        CANVAS_OPACITY_KEY,
        G2DAttributeKeys.SPATIAL_STATE_KEY
    };

    /**
     * Gets an enumeration of all canvas attribute keys.
     *
     * @return the keys
     */
    public static Enumeration getKeyEnumeration() {
        // Each call returns a new enumeration with its own cursor at zero, so callers can walk the
        // keys independently.
        return new KeyEnumeration();
    }

    /**
     * Built after every key constant is assigned; moving this field above them would fill the map
     * with null values.
     */
    private static Map nameToKey = createNameToKeyMap();

    /**
     * Maps each string name to its key, with one entry per member of ALL_KEYS. The spatial-state
     * entry uses a literal name because no constant for it exists in this class.
     */
    private static Map createNameToKeyMap() {
        Map map = new HashMap();
        map.put(BOUNDS_X, BOUNDS_X_KEY);
        map.put(BOUNDS_Y, BOUNDS_Y_KEY);
        map.put(BOUNDS_WIDTH, BOUNDS_WIDTH_KEY);
        map.put(BOUNDS_HEIGHT, BOUNDS_HEIGHT_KEY);
        map.put(CANVAS_BACKGROUND_COLOR, CANVAS_BACKGROUND_COLOR_KEY);
        map.put(CANVAS_GRID_COLOR, CANVAS_GRID_COLOR_KEY);
        map.put(CANVAS_SHOW_HORIZONTAL_GRID, CANVAS_SHOW_HORIZONTAL_GRID_KEY);
        map.put(CANVAS_SHOW_VERTICAL_GRID, CANVAS_SHOW_VERTICAL_GRID_KEY);
        map.put(CANVAS_GRID_HORIZONTAL_SPACING, CANVAS_GRID_HORIZONTAL_SPACING_KEY);
        map.put(CANVAS_GRID_VERTICAL_SPACING, CANVAS_GRID_VERTICAL_SPACING_KEY);
        map.put(CANVAS_OPACITY, CANVAS_OPACITY_KEY);
        map.put("spatial-state", G2DAttributeKeys.SPATIAL_STATE_KEY);
        return map;
    }

    /**
     * A key object passes straight through, so callers may pass either a key or its name. A string
     * is looked up in nameToKey, and an unknown name or null returns null.
     */
    public static WmiAttributeKey locateKey(Object name) {
        if (name instanceof WmiAttributeKey) {
            return (WmiAttributeKey) name;
        }

        return (WmiAttributeKey) nameToKey.get(name);
    }

    /**
     * A Color is returned unchanged. A String is turned into an int by
     * WmiColorAttributeKey.createColorIndexFromRGBString and then passed to the Color(int)
     * constructor, which reads the low 24 bits as RGB with full opacity. Any other value,
     * including null, gives null, so setting a colour key to such a value clears the stored
     * colour.
     */
    private static Color getColorForValue(Object value) {
        Color colorValue = null;

        if (value instanceof Color) {
            colorValue = (Color) value;
        } else if (value instanceof String) {
            String color = (String) value;
            colorValue = new Color(WmiColorAttributeKey.createColorIndexFromRGBString(color));
        }

        return colorValue;
    }

    private G2DCanvasAttributeKeys() {

    }

    /**
     * An untyped key with a null default. getValue returns the stored Color object, which may be
     * null.
     */
    private static class GridColorKey extends WmiUntypedAttributeKey {

        private GridColorKey() {
            super(CANVAS_GRID_COLOR, null);
        }

        public Object getValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getGridColor();
        }

        public void setValue(WmiAttributeSet attrSet, Object value) {
            ((G2DCanvasAttributeSet) attrSet).setGridColor(getColorForValue(value));
        }
    }

    private static class BackgroundColorKey extends WmiUntypedAttributeKey {

        private BackgroundColorKey() {
            super(CANVAS_BACKGROUND_COLOR, null);
        }

        public Object getValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getBackgroundColor();
        }

        public void setValue(WmiAttributeSet attrSet, Object value) {
            ((G2DCanvasAttributeSet) attrSet).setBackgroundColor(getColorForValue(value));
        }
    }

    /**
     * Registered with a default of true. Reads and writes go directly to the set's boolean field.
     */
    private static class ShowVerticalGridKey extends WmiBooleanAttributeKey {

        private ShowVerticalGridKey() {
            super(CANVAS_SHOW_VERTICAL_GRID, true);
        }

        public boolean getBooleanValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).isVerticalGridVisible();
        }

        public void setBooleanValue(WmiAttributeSet attrSet, boolean value) {
            ((G2DCanvasAttributeSet) attrSet).setVerticalGridVisible(value);
        }
    }

    private static class ShowHorizontalGridKey extends WmiBooleanAttributeKey {

        private ShowHorizontalGridKey() {
            super(CANVAS_SHOW_HORIZONTAL_GRID, true);
        }

        public boolean getBooleanValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).isHorizontalGridVisible();
        }

        public void setBooleanValue(WmiAttributeSet attrSet, boolean value) {
            ((G2DCanvasAttributeSet) attrSet).setHorizontalGridVisible(value);
        }

    }

    /**
     * Registered with a default of 1.0, the same value a new G2DCanvasAttributeSet starts with.
     */
    private static class OpacityKey extends WmiFloatAttributeKey {

        private OpacityKey() {
            super(CANVAS_OPACITY, 1.0F);
        }

        public float getFloatValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getOpacity();
        }

        public void setFloatValue(WmiAttributeSet attrSet, float value) {
            ((G2DCanvasAttributeSet) attrSet).setOpacity(value);
        }
    }

    /**
     * Both grid spacing keys register 30 as their default value.
     */
    private static class VerticalGridSpacingKey extends WmiFloatAttributeKey {

        private VerticalGridSpacingKey() {
            super(CANVAS_GRID_VERTICAL_SPACING, 30.0F);
        }

        public float getFloatValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getVerticalGridSpacing();
        }

        public void setFloatValue(WmiAttributeSet attrSet, float value) {
            ((G2DCanvasAttributeSet) attrSet).setVerticalGridSpacing(value);
        }
    }

    private static class HorizontalGridSpacingKey extends WmiFloatAttributeKey {

        private HorizontalGridSpacingKey() {
            super(CANVAS_GRID_HORIZONTAL_SPACING, 30.0F);
        }

        public float getFloatValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getHorizontalGridSpacing();
        }

        public void setFloatValue(WmiAttributeSet attrSet, float value) {
            ((G2DCanvasAttributeSet) attrSet).setHorizontalGridSpacing(value);
        }
    }

    /**
     * The width and height keys register 600 as their default, and the x and y keys register 0. A
     * new G2DCanvasAttributeSet itself starts all four at UNDEFINED.
     */
    private static class BoundsHeightKey extends WmiFloatAttributeKey {

        private BoundsHeightKey() {
            super(BOUNDS_HEIGHT, 600F);
        }

        public float getFloatValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getHeight();
        }

        public void setFloatValue(WmiAttributeSet attrSet, float value) {
            ((G2DCanvasAttributeSet) attrSet).setHeight(value);
        }
    }

    private static class BoundsWidthKey extends WmiFloatAttributeKey {

        private BoundsWidthKey() {
            super(BOUNDS_WIDTH, 600F);
        }

        public float getFloatValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getWidth();
        }

        public void setFloatValue(WmiAttributeSet attrSet, float value) {
            ((G2DCanvasAttributeSet) attrSet).setWidth(value);
        }
    }

    private static class BoundsYKey extends WmiFloatAttributeKey {

        private BoundsYKey() {
            super(BOUNDS_Y, 0F);
        }

        public float getFloatValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getY();
        }

        public void setFloatValue(WmiAttributeSet attrSet, float value) {
            ((G2DCanvasAttributeSet) attrSet).setY(value);
        }
    }

    private static class BoundsXKey extends WmiFloatAttributeKey {

        private BoundsXKey() {
            super(BOUNDS_X, 0F);
        }

        public float getFloatValue(WmiAttributeSet attrSet) {
            return ((G2DCanvasAttributeSet) attrSet).getX();
        }

        public void setFloatValue(WmiAttributeSet attrSet, float value) {
            ((G2DCanvasAttributeSet) attrSet).setX(value);
        }
    }

    /**
     * Walks ALL_KEYS by index.
     */
    private static class KeyEnumeration implements Enumeration {

        /**
         * Each call to nextElement advances this cursor by one.
         */
        int i = 0;

        public boolean hasMoreElements() {
            return i < ALL_KEYS.length;
        }

        /**
         * Calling this after hasMoreElements has returned false indexes past the end of ALL_KEYS
         * and throws ArrayIndexOutOfBoundsException.
         */
        public Object nextElement() {
            return ALL_KEYS[i++];
        }
    }

}
