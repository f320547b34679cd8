/*
 * Lets generic attribute code read and write the attributes of drawing elements by key: most keys
 * cast the set to G2DDefaultAttributeSet and call its typed getter or setter. ALL_KEYS lists every
 * key once and feeds both the name map built at class load and getKeyEnumeration. A key added here
 * must also go into ALL_KEYS, or it can be neither found by name nor enumerated. The spatial state
 * key branches between canvas and default sets. The pin keys give null, or do nothing, for sets
 * without pins.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The attribute keys of the drawing element attribute sets (G2DDefaultAttributeSet and its line
 * set): paints, line style and thickness, the spatial state and the pins of a line. The spatial
 * state key also serves the canvas attribute set.
 */
public final class G2DAttributeKeys {

    private static final String SPATIAL_STATE = "spatial-state";
    private static final String LINE_START_PIN = "line-start-pin";
    private static final String LINE_END_PIN = "line-end-pin";

    private static final WmiAttributeKey FILL_KEY = new FillKey();
    private static final WmiAttributeKey OUTLINE_KEY = new OutlineKey();
    private static final WmiAttributeKey LINE_STYLE_KEY = new LineStyleKey();
    private static final WmiAttributeKey LINE_THICKNESS_KEY = new LineThicknessKey();
    public static final WmiAttributeKey SPATIAL_STATE_KEY = new SpatialStateKey();
    public static final WmiAttributeKey LINE_START_PIN_KEY = new PinKey(LINE_START_PIN, true);
    public static final WmiAttributeKey LINE_END_PIN_KEY = new PinKey(LINE_END_PIN, false);

    /**
     * The order of getKeyEnumeration; its length is the attribute count of a set.
     */
    public static final WmiAttributeKey[] ALL_KEYS = new WmiAttributeKey[] {
        FILL_KEY,
        OUTLINE_KEY,
        LINE_STYLE_KEY,
        LINE_THICKNESS_KEY,
        SPATIAL_STATE_KEY,
        LINE_START_PIN_KEY,
        LINE_END_PIN_KEY
    };

    /**
     * This map is filled from ALL_KEYS during static initialization, so it must stay declared
     * after ALL_KEYS. If it were declared first, the loop would read a null array and class
     * loading would fail.
     */
    private static Map nameToKey = createNameToKeyMap();

    private static Map createNameToKeyMap() {
        Map map = new HashMap();
        for (int i = 0; i < ALL_KEYS.length; i++) {
            // A name matches a key when it equals that key's toString() text. Two keys with the
            // same text would leave only the later one in the map.
            map.put(ALL_KEYS[i].toString(), ALL_KEYS[i]);
        }
        return map;
    }

    private G2DAttributeKeys() {
    }

    /**
     * A key object is returned unchanged; a name is looked up, an unknown one gives null.
     */
    public static WmiAttributeKey locateKey(Object name) {
        if (name instanceof WmiAttributeKey) {
            return (WmiAttributeKey) name;
        }
        // A name that is not a key goes through toString(), so any object whose text matches a
        // key's text finds that key.
        return (name != null) ? (WmiAttributeKey) nameToKey.get(name.toString()) : null;
    }

    public static Enumeration getKeyEnumeration() {
        return new Enumeration() {
            // Each call returns a new enumeration with its own index starting at 0, so several
            // walks over the keys can run side by side without affecting each other.
            private int i = 0;

            public boolean hasMoreElements() {
                return i < ALL_KEYS.length;
            }

            public Object nextElement() {
                return ALL_KEYS[i++];
            }
        };
    }

    private static class FillKey extends WmiUntypedAttributeKey {
        private FillKey() {
            // Fill has no default value. setValue casts the value to G2DPaintValue, so a value of
            // any other type throws ClassCastException.
            super(G2DAttributeSet.FILL, null);
        }

        public Object getValue(WmiAttributeSet set) {
            return ((G2DDefaultAttributeSet) set).getFill();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            ((G2DDefaultAttributeSet) set).setFill((G2DPaintValue) value);
        }
    }

    private static class OutlineKey extends WmiUntypedAttributeKey {
        private OutlineKey() {
            super(G2DAttributeSet.OUTLINE, null);
        }

        public Object getValue(WmiAttributeSet set) {
            return ((G2DDefaultAttributeSet) set).getOutline();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            ((G2DDefaultAttributeSet) set).setOutline((G2DPaintValue) value);
        }
    }

    private static class LineStyleKey extends WmiUntypedAttributeKey {
        private LineStyleKey() {
            super(G2DAttributeSet.LINE_STYLE, Integer.valueOf(0));
        }

        public Object getValue(WmiAttributeSet set) {
            return Integer.valueOf(((G2DDefaultAttributeSet) set).getLineStyle());
        }

        public void setValue(WmiAttributeSet set, Object value) {
            // A Number is truncated by intValue(), so 2.7 gives 2. Any other value is parsed from
            // its text, so "3" gives 3, while "3.0" throws NumberFormatException.
            int style = (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            ((G2DDefaultAttributeSet) set).setLineStyle(style);
        }
    }

    private static class LineThicknessKey extends WmiUntypedAttributeKey {
        private LineThicknessKey() {
            super(G2DAttributeSet.LINE_THICKNESS, Float.valueOf(1f));
        }

        public Object getValue(WmiAttributeSet set) {
            return Float.valueOf(((G2DDefaultAttributeSet) set).getLineThickness());
        }

        public void setValue(WmiAttributeSet set, Object value) {
            // A Number goes through floatValue(), so Integer 2 gives 2.0f. Any other value is
            // parsed with Float.parseFloat, so "1.5" gives 1.5f.
            float thickness = (value instanceof Number) ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
            ((G2DDefaultAttributeSet) set).setLineThickness(thickness);
        }
    }

    /**
     * The spatial state of a drawing element or of the canvas.
     */
    private static class SpatialStateKey extends WmiUntypedAttributeKey {
        private SpatialStateKey() {
            super(SPATIAL_STATE, null);
        }

        public Object getValue(WmiAttributeSet set) {
            // Canvas sets are checked first. Any other set is cast to G2DDefaultAttributeSet, so a
            // set of neither kind throws ClassCastException.
            if (set instanceof G2DCanvasAttributeSet) {
                return ((G2DCanvasAttributeSet) set).getSpatialState();
            }
            return ((G2DDefaultAttributeSet) set).getSpatialState();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            if (set instanceof G2DCanvasAttributeSet) {
                ((G2DCanvasAttributeSet) set).setSpatialState((G2DSpatialState) value);
            } else {
                ((G2DDefaultAttributeSet) set).setSpatialState((G2DSpatialState) value);
            }
        }
    }

    /**
     * The model that an end of a line is pinned to; only line sets have pins.
     */
    private static class PinKey extends WmiUntypedAttributeKey {
        private final boolean start;

        private PinKey(String name, boolean start) {
            super(name, null);
            // The flag picks which end of the line this key reads and writes. The start and end
            // pin keys differ only in their name and this flag.
            this.start = start;
        }

        public Object getValue(WmiAttributeSet set) {
            // Reading accepts any G2DLineAttributeSet and gives null for every other set.
            if (!(set instanceof G2DLineAttributeSet)) {
                return null;
            }
            G2DLineAttributeSet lineSet = (G2DLineAttributeSet) set;
            return start ? lineSet.getStartPin() : lineSet.getEndPin();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            // Writing needs the concrete G2DDefaultLineAttributeSet; for any other set the value
            // is dropped without an error.
            if (set instanceof G2DDefaultLineAttributeSet) {
                if (start) {
                    ((G2DDefaultLineAttributeSet) set).setStartPin((G2DModel) value);
                } else {
                    ((G2DDefaultLineAttributeSet) set).setEndPin((G2DModel) value);
                }
            }
        }
    }
}
