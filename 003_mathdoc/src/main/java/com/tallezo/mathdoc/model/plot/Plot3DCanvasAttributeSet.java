package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;

import java.awt.Color;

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
    public static final InheritedAttributeKey SCALING_SIZE_KEY = key("scalingsize", Double.valueOf(1.0));
    public static final InheritedAttributeKey PROJECTION_KEY = key("projection", Double.valueOf(1.0));
    public static final InheritedAttributeKey LIGHTMODEL_KEY = key("lightmodel", Integer.valueOf(0));
    public static final InheritedAttributeKey LIGHTLOCATIONTHETA_KEY = key("lighttheta", Float.valueOf(45f));
    public static final InheritedAttributeKey LIGHTLOCATION_PHI_KEY = key("lightphi", Float.valueOf(45f));
    public static final InheritedAttributeKey LIGHTCOLOUR_KEY = key("lightcolour", Color.WHITE);
    public static final InheritedAttributeKey AMBIENTCOLOUR_KEY = key("ambientcolour", new Color(0x333333));

    /**
     * The canvas reads its scaling and projection as Double values without a check, so a new set
     * holds their defaults (inherited, not explicit).
     */
    public Plot3DCanvasAttributeSet() {
        attributes.put(nameOf(SCALING_SIZE_KEY), ((PlotAttributeKey) SCALING_SIZE_KEY).getDefault());
        attributes.put(nameOf(PROJECTION_KEY), ((PlotAttributeKey) PROJECTION_KEY).getDefault());
    }

    protected PlotAttributeSet createEmptySet() {
        return new Plot3DCanvasAttributeSet();
    }

    /**
     * The field of view in degrees given explicitly as "fieldofview", or 0 when none is given
     * (the canvas then derives it from the projection).
     */
    public double getFieldofview() {
        return floatValue("fieldofview", 0f);
    }
}
