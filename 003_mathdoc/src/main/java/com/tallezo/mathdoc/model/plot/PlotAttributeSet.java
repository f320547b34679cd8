/*
 * Stores a plot node's attributes in the inherited map, keyed by plain attribute name, and turns
 * any key object into its name through nameOf. Each write through addAttribute or put records the
 * name in explicit, so isInherited answers false for it, and setInheritedAttributesFromSet copies
 * parent values only for names not in explicit. The typed getters read stored values leniently
 * from numbers, booleans or text, and named attributes also from the index of their name in a
 * fixed table, falling back to a default. copyAttributes duplicates the map and all three tracking
 * sets through createEmptySet, which subclasses override to keep their own type.
 */
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;
import com.tallezo.mathdoc.model.InheritedAttributeSet;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.GfxAttributeSet;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * The attributes of a plot node. Values are kept by attribute name; an attribute that was never
 * set explicitly on this node is inherited from the parent plot node, and one that was set from
 * the plot library's defaults is marked "libdefault".
 */
public class PlotAttributeSet extends WmiGenericAttributeSet implements GfxAttributeSet {

    /**
     * A key of a plot attribute, stored under its name in the attribute set.
     */
    public static class PlotAttributeKey extends WmiUntypedAttributeKey implements InheritedAttributeKey {

        /**
         * Returned by getDefault, and by getValue when the set holds nothing under the key's name.
         */
        private final Object defaultValue;

        public PlotAttributeKey(String name, Object defaultValue) {
            super(name, defaultValue);
            this.defaultValue = defaultValue;
        }

        /**
         * Looks up by name, so a value that PlotAttributeSet stored under the plain name string is
         * found; a null result falls back to the key's default.
         */
        public Object getValue(WmiAttributeSet attributes) {
            Object value = attributes.getAttribute(getAttributeName());
            return value != null ? value : getDefault();
        }

        /**
         * Goes through addAttribute, so on a PlotAttributeSet the name is also marked explicit and
         * stops counting as inherited.
         */
        public void setValue(WmiAttributeSet attributes, Object value) {
            attributes.addAttribute(getAttributeName(), value);
        }

        public Object getDefault() {
            return defaultValue;
        }

        /**
         * Delegates to the set; a PlotAttributeSet answers by whether the key's name is missing
         * from its explicit set.
         */
        public boolean isInherited(InheritedAttributeSet set) {
            return set.isInherited(this);
        }

        public void setInheritance(InheritedAttributeSet set, boolean inherit) {
            set.setInherited(this, inherit);
        }
    }

    /**
     * Shorthand for the plain keys; the keys that need their own getStringValue are built as
     * anonymous subclasses instead.
     */
    static PlotAttributeKey key(String name, Object defaultValue) {
        return new PlotAttributeKey(name, defaultValue);
    }

    /**
     * Bit flags for the gridlines attribute, so ALL is 2 | 4 = 6; no constant here uses the value
     * 1.
     */
    public static final int GRIDLINE_VISIBILITY_X = 2;
    public static final int GRIDLINE_VISIBILITY_Y = 4;
    public static final int GRIDLINE_VISIBILITY_ALL = GRIDLINE_VISIBILITY_X | GRIDLINE_VISIBILITY_Y;

    /**
     * Each key pairs an attribute name with the value getValue falls back to; the typed getters
     * further down read the same names but carry their own defaults.
     */
    public static final InheritedAttributeKey VIEWNUMBER_KEY = key("viewnumber", Integer.valueOf(0));
    public static final InheritedAttributeKey PLOT_STYLE_KEY = new PlotAttributeKey("style", Integer.valueOf(0)) {
        /** The style's name, as the plot commands name it; the default reads DEFAULT. */
        public String getStringValue(WmiAttributeSet attributes) {
            // The set passed in must be a PlotAttributeSet; getPlotstyle accepts a name or a
            // number, so a stored "PATCH" and a stored 2 both give "PATCH".
            return PLOT_STYLE_NAMES[((PlotAttributeSet) attributes).getPlotstyle()];
        }
    };
    public static final InheritedAttributeKey LEGEND_VISIBILITY_KEY = key("legendvisibility", Boolean.TRUE);
    public static final InheritedAttributeKey GRIDLINE_VISIBILITY_KEY = key("gridlines", Integer.valueOf(0));
    public static final InheritedAttributeKey AXES_STYLE_KEY = new PlotAttributeKey("axesstyle", Integer.valueOf(0)) {
        /** The style's name, as the plot commands name it; the default, drawn as NORMAL, reads NORMAL. */
        public String getStringValue(WmiAttributeSet attributes) {
            // The set passed in must be a PlotAttributeSet; a stored "BOX" and a stored 2 both
            // read "BOX".
            return AXES_STYLE_NAMES[Math.max(AXES_STYLE_NORMAL, ((PlotAttributeSet) attributes).getAxesStyle())];
        }
    };
    public static final InheritedAttributeKey SCALING_KEY = key("scaling", Integer.valueOf(0));
    public static final InheritedAttributeKey GRIDSTYLE_KEY = key("gridstyle", Integer.valueOf(0));
    public static final InheritedAttributeKey GLOSSINESS_KEY = key("glossiness", Float.valueOf(0f));
    public static final InheritedAttributeKey CONTOURNUMBER_KEY = key("contours", Integer.valueOf(8));

    /** The axes styles the plot commands name (0, "DEFAULT", is drawn as NORMAL). */
    public static final int AXES_STYLE_NORMAL = 1;
    public static final int AXES_STYLE_BOX = 2;
    public static final int AXES_STYLE_FRAME = 3;
    public static final int AXES_STYLE_NONE = 4;
    /**
     * Indexed by the AXES_STYLE_ constants, so the order of the names must match those numbers.
     */
    private static final String[] AXES_STYLE_NAMES = {GfxAttributeKeys.DEFAULT_STRING, "NORMAL", "BOX", "FRAME", "NONE"};

    /** The legend positions the plot commands name (0, "DEFAULT", is the upper right corner). */
    public static final int LEGEND_POSITION_TOP = 1;
    public static final int LEGEND_POSITION_BOTTOM = 2;
    public static final int LEGEND_POSITION_LEFT = 3;
    public static final int LEGEND_POSITION_RIGHT = 4;
    /**
     * The names carry a leading underscore and namedValue matches them exactly, so a stored "TOP"
     * is not found, fails to parse in intValue and gives the default 0.
     */
    private static final String[] LEGEND_POSITION_NAMES = {GfxAttributeKeys.DEFAULT_STRING, "_TOP", "_BOTTOM", "_LEFT", "_RIGHT"};

    /** The line style names, each at the index of its GfxAttributeKeys value. */
    private static final String[] LINESTYLE_NAMES = {GfxAttributeKeys.DEFAULT_STRING, GfxAttributeKeys.LINESTYLE_SOLID_STRING,
        GfxAttributeKeys.LINESTYLE_DOT_STRING, GfxAttributeKeys.LINESTYLE_DASH_STRING, GfxAttributeKeys.LINESTYLE_DASHDOT_STRING,
        GfxAttributeKeys.LINESTYLE_LONGDASH_STRING, GfxAttributeKeys.LINESTYLE_SPACEDASH_STRING, GfxAttributeKeys.LINESTYLE_SPACEDOT_STRING};

    /** The symbol names, each at the index of its GfxAttributeKeys value. */
    private static final String[] SYMBOL_NAMES = {GfxAttributeKeys.DEFAULT_STRING, GfxAttributeKeys.SYMBOL_BOX_STRING,
        GfxAttributeKeys.SYMBOL_CIRCLE_STRING, GfxAttributeKeys.SYMBOL_CROSS_STRING, GfxAttributeKeys.SYMBOL_DIAMOND_STRING,
        GfxAttributeKeys.SYMBOL_POINT_STRING, GfxAttributeKeys.SYMBOL_SOLIDBOX_STRING, GfxAttributeKeys.SYMBOL_SOLIDCIRCLE_STRING,
        GfxAttributeKeys.SYMBOL_SOLIDDIAMOND_STRING, GfxAttributeKeys.SYMBOL_DIAGONALCROSS_STRING, GfxAttributeKeys.SYMBOL_ASTERISK_STRING};

    /** The plot styles the plot commands name, at the numbers the plot views draw them by. */
    private static final String[] PLOT_STYLE_NAMES = {GfxAttributeKeys.DEFAULT_STRING, "LINE", "PATCH", "PATCHNOGRID", "POINT"};

    /** The grid styles the plot commands name: 0 (also for DEFAULT) draws the diagonals of each cell. */
    private static final String[] GRIDSTYLE_NAMES = {"TRIANGULAR", "RECTANGULAR"};

    /** The scalings the plot commands name; 1, CONSTRAINED, is the one Constrained Scaling ticks. */
    private static final String[] SCALING_NAMES = {"UNCONSTRAINED", "CONSTRAINED"};

    /** Names of the attributes set explicitly on this node (not inherited). */
    protected Set explicit = new HashSet();
    /** Names of the attributes whose value is the plot library's default. */
    protected Set libdefault = new HashSet();
    /** Inheritance indexes of the keys that mark themselves inherited by index (GfxAttributeKeys). */
    protected Set inheritedIndexes = new HashSet();

    public PlotAttributeSet() {
        super();
    }

    /**
     * A WmiAttributeKey becomes its attribute name and anything else goes through String.valueOf,
     * so a String key maps to itself and a null key maps to "null".
     */
    protected static String nameOf(Object key) {
        return key instanceof com.tallezo.mathdoc.model.WmiAttributeKey
            ? ((com.tallezo.mathdoc.model.WmiAttributeKey) key).getAttributeName() : String.valueOf(key);
    }

    /**
     * A null key is ignored. Recording the name in explicit stops the attribute from counting as
     * inherited, so setInheritedAttributesFromSet will not overwrite it.
     */
    public void addAttribute(Object key, Object value) {
        if (key != null) {
            super.addAttribute(nameOf(key), value);
            explicit.add(nameOf(key));
        }
    }

    /**
     * Reads by name, so a key object and its name string reach the same entry.
     */
    public Object getAttribute(Object key) {
        return key == null ? null : super.getAttribute(nameOf(key));
    }

    /**
     * createEmptySet keeps the subclass type. Each of the four collections is copied into the
     * copy's own container, so later adds or removes on either set leave the other unchanged,
     * while the stored values are the same objects.
     */
    public WmiAttributeSet copyAttributes() {
        PlotAttributeSet copy = createEmptySet();
        copy.attributes.putAll(attributes);
        copy.explicit.addAll(explicit);
        copy.libdefault.addAll(libdefault);
        copy.inheritedIndexes.addAll(inheritedIndexes);
        return copy;
    }

    /**
     * The empty set of the same class, for copies.
     */
    protected PlotAttributeSet createEmptySet() {
        return new PlotAttributeSet();
    }

    /**
     * A Number is truncated by intValue, and a Boolean gives 1 or 0. Other values are parsed as
     * text through a double and truncated, so " 3.7 " gives 3; unparsable text or no value gives
     * defaultValue.
     */
    protected int intValue(String name, int defaultValue) {
        Object value = attributes.get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (value != null) {
            try {
                return (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The value of a named attribute: the index of its name in names (as the plot commands set
     * it), or else its number.
     */
    protected int namedValue(String name, String[] names, int defaultValue) {
        // indexOf compares with equals, so only a stored String that exactly matches a table entry
        // is found; an Integer never equals a String and drops to intValue. With SCALING_NAMES,
        // "CONSTRAINED" and Integer 1 both give 1.
        int index = Arrays.asList(names).indexOf(attributes.get(name));
        return index >= 0 ? index : intValue(name, defaultValue);
    }

    /**
     * Unlike intValue there is no Boolean case: a Boolean's text "true" fails Float.parseFloat and
     * gives defaultValue.
     */
    protected float floatValue(String name, float defaultValue) {
        Object value = attributes.get(name);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value != null) {
            try {
                return Float.parseFloat(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Any nonzero number counts as true. Text is true only for "true" in any letter case, so the
     * text "1" gives false.
     */
    protected boolean booleanValue(String name, boolean defaultValue) {
        Object value = attributes.get(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if (value != null) {
            return Boolean.valueOf(value.toString().trim()).booleanValue();
        }
        return defaultValue;
    }

    /**
     * Returns the toString of whatever is stored, so a stored Integer 12 reads "12".
     */
    protected String stringValue(String name, String defaultValue) {
        Object value = attributes.get(name);
        return value != null ? value.toString() : defaultValue;
    }

    /**
     * The typed setters write through here so that every value they set counts as explicit, the
     * same as addAttribute does for a name string.
     */
    protected void put(String name, Object value) {
        super.addAttribute(name, value);
        explicit.add(name);
    }

    //
    // GfxAttributeSet
    //
    public int getColor() { return intValue(GfxAttributeKeys.COLOR, 0); }
    public void setColor(int color) { put(GfxAttributeKeys.COLOR, Integer.valueOf(color)); }

    /**
     * Only an int[] counts; any other stored value, or none, gives null.
     */
    public int[] getColorArray() {
        Object value = attributes.get(GfxAttributeKeys.COLOR_ARRAY);
        return value instanceof int[] ? (int[]) value : null;
    }
    public void setColorArray(int[] colorArray) { put(GfxAttributeKeys.COLOR_ARRAY, colorArray); }

    /**
     * With nothing stored, the font reads as Times, ROMAN, size 10.
     */
    public String getFontfamily() { return stringValue(GfxAttributeKeys.FONTFAMILY, "Times"); }
    public void setFontfamily(String fontFamily) { put(GfxAttributeKeys.FONTFAMILY, fontFamily); }

    public String getFontstyle() { return stringValue(GfxAttributeKeys.FONTSTYLE, "ROMAN"); }
    public void setFontstyle(String fontStyle) { put(GfxAttributeKeys.FONTSTYLE, fontStyle); }

    public int getFontsize() { return intValue(GfxAttributeKeys.FONTSIZE, 10); }
    public void setFontsize(int fontSize) { put(GfxAttributeKeys.FONTSIZE, Integer.valueOf(fontSize)); }

    /**
     * Accepts a name from LINESTYLE_NAMES or its number; an unset or unreadable value gives the
     * solid style.
     */
    public int getLinestyle() { return namedValue(GfxAttributeKeys.LINESTYLE, LINESTYLE_NAMES, GfxAttributeKeys.LINESTYLE_SOLID_VALUE); }
    public void setLinestyle(int lineStyle) { put(GfxAttributeKeys.LINESTYLE, Integer.valueOf(lineStyle)); }

    public int getLinethickness() { return intValue(GfxAttributeKeys.LINETHICKNESS, 1); }
    public void setLinethickness(int lineThickness) { put(GfxAttributeKeys.LINETHICKNESS, Integer.valueOf(lineThickness)); }

    public void setSymbol(int symbol) { put(GfxAttributeKeys.SYMBOL, Integer.valueOf(symbol)); }
    public int getSymbol() { return namedValue(GfxAttributeKeys.SYMBOL, SYMBOL_NAMES, GfxAttributeKeys.SYMBOL_DEFAULT_VALUE); }

    public void setSymbolsize(int symbolsize) { put("symbolsize", Integer.valueOf(symbolsize)); }
    public int getSymbolsize() { return intValue("symbolsize", 10); }

    public void setShadingscheme(int shadingscheme) { put(GfxAttributeKeys.SHADINGSCHEME, Integer.valueOf(shadingscheme)); }
    public int getShadingscheme() { return intValue(GfxAttributeKeys.SHADINGSCHEME, 0); }

    public void setColortype(int colortype) { put(GfxAttributeKeys.COLOR_TYPE, Integer.valueOf(colortype)); }
    public int getColortype() { return intValue(GfxAttributeKeys.COLOR_TYPE, GfxAttributeKeys.COLORTYPE_RGB_VALUE); }

    public int getTextHorizontalAlignment() { return intValue("halign", 0); }
    public void setTextHorizontalAlignment(int alignment) { put("halign", Integer.valueOf(alignment)); }

    public int getTextVerticalAlignment() { return intValue("valign", 0); }
    public void setTextVerticalAlignment(int alignment) { put("valign", Integer.valueOf(alignment)); }

    /** 0 to 255; the plot commands set it as a fraction of 1 ("0.25", or a Double from the slider). */
    public int getTransparency() {
        // An Integer, as setTransparency stores it, is taken as already on the 0 to 255 scale.
        // Anything else is read as a fraction and scaled: "0.25" gives Math.round(63.75) = 64, and
        // a missing value gives 0.
        return attributes.get(GfxAttributeKeys.TRANSPARENCY) instanceof Integer ? intValue(GfxAttributeKeys.TRANSPARENCY, 0)
            : Math.round(floatValue(GfxAttributeKeys.TRANSPARENCY, 0f) * 255);
    }
    public void setTransparency(int transparency) { put(GfxAttributeKeys.TRANSPARENCY, Integer.valueOf(transparency)); }

    /**
     * These indexes are kept apart from explicit: only setInheritedByIndex changes them and
     * copyAttributes copies them, and they do not affect isInherited.
     */
    public boolean isInheritedByIndex(int index) { return inheritedIndexes.contains(Integer.valueOf(index)); }
    public void setInheritedByIndex(int index, boolean value) {
        if (value) {
            inheritedIndexes.add(Integer.valueOf(index));
        } else {
            inheritedIndexes.remove(Integer.valueOf(index));
        }
    }

    //
    // Plot attributes
    //
    public int getPlotstyle() { return namedValue(nameOf(PLOT_STYLE_KEY), PLOT_STYLE_NAMES, 0); }
    public int getViewNumber() { return intValue(nameOf(VIEWNUMBER_KEY), 0); }
    public int getGridstyle() { return namedValue(nameOf(GRIDSTYLE_KEY), GRIDSTYLE_NAMES, 0); }
    /**
     * Returns the raw bit mask; test it against GRIDLINE_VISIBILITY_X and GRIDLINE_VISIBILITY_Y,
     * where 6 shows both directions.
     */
    public int getGridvisibility() { return intValue(nameOf(GRIDLINE_VISIBILITY_KEY), 0); }
    public boolean getLegendVisibility() { return booleanValue(nameOf(LEGEND_VISIBILITY_KEY), true); }
    public int getScaling() { return namedValue(nameOf(SCALING_KEY), SCALING_NAMES, 0); }
    public int getAxesStyle() { return namedValue(nameOf(AXES_STYLE_KEY), AXES_STYLE_NAMES, 0); }
    /**
     * The key is declared on PlotTopLevelAttributeSet, but the value is read from this set,
     * matching the underscore names or a number.
     */
    public int getLegendPosition() { return namedValue(nameOf(PlotTopLevelAttributeSet.LEGEND_POSITION_KEY), LEGEND_POSITION_NAMES, 0); }

    //
    // Inheritance
    //
    public boolean isInherited(Object key) {
        // Inherited means absent from explicit, so any name never written here counts as
        // inherited, including one stored only by setInheritedAttributesFromSet.
        return !explicit.contains(nameOf(key));
    }

    /**
     * Changes only the marker, never the stored value; marking a name inherited lets the next
     * setInheritedAttributesFromSet replace its value with the parent's.
     */
    public void setInherited(Object key, boolean isInherited) {
        if (isInherited) {
            explicit.remove(nameOf(key));
        } else {
            explicit.add(nameOf(key));
        }
    }

    /**
     * false marks every name now in the map as explicit, including values copied from the parent;
     * true clears all the markers.
     */
    public void setAllInherited(boolean isInherited) {
        if (isInherited) {
            explicit.clear();
        } else {
            explicit.addAll(attributes.keySet());
        }
    }

    /**
     * Takes every attribute of the parent's set that this set holds as inherited.
     */
    public void setInheritedAttributesFromSet(WmiAttributeSet parentAttributeSet) {
        // A null parent is ignored. Values go straight into the map, bypassing addAttribute, so
        // they stay inherited. A null parent value is skipped, which leaves any older local value
        // in place, and names the parent lacks are not removed.
        if (parentAttributeSet != null) {
            Enumeration names = parentAttributeSet.getAttributeNames();
            while (names.hasMoreElements()) {
                Object name = names.nextElement();
                String attributeName = nameOf(name);
                if (!explicit.contains(attributeName)) {
                    Object value = parentAttributeSet.getAttribute(name);
                    if (value != null) {
                        attributes.put(attributeName, value);
                    }
                }
            }
        }
    }

    /**
     * Only records or drops the name; within this class, libdefault is read only by
     * copyAttributes.
     */
    public void setLibdefault(Object key, boolean isLibdefault) {
        if (isLibdefault) {
            libdefault.add(nameOf(key));
        } else {
            libdefault.remove(nameOf(key));
        }
    }
}
