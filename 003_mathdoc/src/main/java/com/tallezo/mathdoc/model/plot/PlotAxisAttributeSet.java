package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;

/**
 * The attributes of a plot axis: its tickmarks, gridlines and mode.
 */
public class PlotAxisAttributeSet extends PlotAttributeSet {

    public static final InheritedAttributeKey TICKNUMBER_KEY = key("ticknumber", Integer.valueOf(-1));
    public static final InheritedAttributeKey AXIS_LOCATION_KEY = key("location", Integer.valueOf(0));
    public static final InheritedAttributeKey X_AXIS_MODE_KEY = key("xmode", Integer.valueOf(0));
    public static final InheritedAttributeKey Y_AXIS_MODE_KEY = key("ymode", Integer.valueOf(0));
    public static final InheritedAttributeKey LABELDIRECTION_KEY = key("labeldirection", Integer.valueOf(0));
    public static final InheritedAttributeKey GRIDLINESSUBTICKS_KEY = key("subticks", Integer.valueOf(1));
    public static final InheritedAttributeKey GRIDLINESMAJOR_KEY = key("majorlines", Integer.valueOf(1));
    public static final InheritedAttributeKey TICKSPACING_KEY = key("tickspacing", null);
    public static final InheritedAttributeKey TICKSPACINGSYMBOL_KEY = key("tickspacingsymbol", null);
    public static final InheritedAttributeKey TICKSPACINGMULTIPLIER_KEY = key("tickspacingmultiplier", null);
    public static final InheritedAttributeKey TICKSPACINGFIX_KEY = key("tickspacingfix", null);

    protected PlotAttributeSet createEmptySet() {
        return new PlotAxisAttributeSet();
    }

    /** The number of tickmarks asked for; -1 when the axis chooses. */
    public int getTickNumber() { return intValue(nameOf(TICKNUMBER_KEY), -1); }
    /** The tick spacing as text; "0" when the axis chooses. */
    public String getTickspacing() { return stringValue(nameOf(TICKSPACING_KEY), "0"); }
    /** The factor of the tick spacing (pi for a spacing in multiples of pi); 1 when not set. */
    public double getTickspacingmultiplier() {
        Object value = attributes.get(nameOf(TICKSPACINGMULTIPLIER_KEY));
        return value instanceof Number ? ((Number) value).doubleValue() : 1.0;
    }
    public Object getTickspacingsymbol() { return getAttribute(TICKSPACINGSYMBOL_KEY); }
    /** The offset of the first tick from zero as text ("0" when not set). */
    public String getTickfixed() { return stringValue(nameOf(TICKSPACINGFIX_KEY), "0"); }
    public int getGridSubticks() { return intValue(nameOf(GRIDLINESSUBTICKS_KEY), 1); }
    public int getGridMajorlines() { return intValue(nameOf(GRIDLINESMAJOR_KEY), 1); }
    public boolean isXLogAxis() { return intValue(nameOf(X_AXIS_MODE_KEY), 0) == 1; }
    public boolean isYLogAxis() { return intValue(nameOf(Y_AXIS_MODE_KEY), 0) == 1; }
}
