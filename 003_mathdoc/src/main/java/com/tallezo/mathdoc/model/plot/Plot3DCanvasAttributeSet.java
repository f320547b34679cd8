package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;

/**
 * The attributes of the canvas of a 3-D plot: its orientation, translation and scaling, its
 * projection and its lighting.
 */
public class Plot3DCanvasAttributeSet extends PlotAttributeSet {

    /**
     * The rotation a 3-D plot is shown in when it gives none: seen from theta = 45 and
     * phi = 45 degrees, as a 4x4 column-major matrix Rz(theta) Rx(phi).
     */
    public static final float[] DEFAULT_ORIENTATION;

    static {
        double t = Math.toRadians(45);
        double f = Math.toRadians(45);
        float ct = (float) Math.cos(t), st = (float) Math.sin(t), cf = (float) Math.cos(f), sf = (float) Math.sin(f);
        DEFAULT_ORIENTATION = new float[] {
            ct, st, 0, 0,
            -st * cf, ct * cf, sf, 0,
            st * sf, -ct * sf, cf, 0,
            0, 0, 0, 1};
    }

    public static final InheritedAttributeKey ROTATION_KEY = key("rotation", null);
    public static final InheritedAttributeKey TRANSLATION_KEY = key("translation", null);
    public static final InheritedAttributeKey SCALING_SIZE_KEY = key("scalingsize", Float.valueOf(1f));
    public static final InheritedAttributeKey PROJECTION_KEY = key("projection", Float.valueOf(0.5f));
    public static final InheritedAttributeKey LIGHTMODEL_KEY = key("lightmodel", Integer.valueOf(0));
    public static final InheritedAttributeKey LIGHTLOCATIONTHETA_KEY = key("lighttheta", Float.valueOf(45f));
    public static final InheritedAttributeKey LIGHTLOCATION_PHI_KEY = key("lightphi", Float.valueOf(45f));
    public static final InheritedAttributeKey LIGHTCOLOUR_KEY = key("lightcolour", Integer.valueOf(0xFFFFFF));
    public static final InheritedAttributeKey AMBIENTCOLOUR_KEY = key("ambientcolour", Integer.valueOf(0x333333));

    protected PlotAttributeSet createEmptySet() {
        return new Plot3DCanvasAttributeSet();
    }

    /**
     * The field of view in degrees (from the projection: 0 orthogonal-like, 1 wide angle), or a
     * value given explicitly as "fieldofview".
     */
    public double getFieldofview() {
        Object value = attributes.get("fieldofview");
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        float projection = floatValue(nameOf(PROJECTION_KEY), 0.5f);
        return 10 + 50 * Math.max(0, Math.min(1, projection));
    }
}
