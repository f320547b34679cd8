package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

/**
 * Factory used to create primitives and update existing ones
 */
public class G2DPrimitiveFactory {

    /**
     * Created on the first getInstance call and kept for the rest of the run.
     */
    private static G2DPrimitiveFactory instance = null;

    // Builder constants
    public static final int OVAL = 0;
    public static final int RECTANGLE = 1;
    public static final int ROUND_RECTANGLE = 2;
    public static final int DIAMOND = 3;
    public static final int POLYLINE = 4;
    public static final int SPLINE = 5;

    /**
     * Indexed by the type constants above, so the order here must match OVAL = 0 through SPLINE =
     * 5. A type outside 0..5 throws ArrayIndexOutOfBoundsException in createPrimitive.
     */
    private static final PrimitiveBuilder[] BUILDERS = new PrimitiveBuilder[] {
            new OvalBuilder(),
            new RectangleBuilder(),
            new RoundRectangleBuilder(),
            new DiamondBuilder(),
            new PolylineBuilder(),
            new SplineBuilder()
            };

    /**
     * As createPrimitive(null, documentView, model, null, type)
     * @param documentView
     * @param model
     * @param type
     * @return the new primitive
     */
    public final G2DDrawingPrimitive createPrimitive(WmiMathDocumentView documentView, GfxArray model, int type) {
        return createPrimitive(null, documentView, model, null, type);
    }

    /**
     * Creates a new G2DDrawingPrimitive. If a previous {@link G2DReusablePrimitive} and a model were provided,
     * then the previous primitive will be updated and reused, otherwise a new primitive will be created
     * @param view
     * @param documentView
     * @param model
     * @param previous
     * @param type
     * @return the reused or new primitive
     */
    public G2DDrawingPrimitive createPrimitive(G2DAbstractView view, WmiMathDocumentView documentView, GfxArray model, G2DDrawingPrimitive previous, int type) {
        // A previous primitive is reused only when it is reusable and a model is given. Otherwise
        // a fresh one is built and the previous one is dropped.
        if (previous instanceof G2DReusablePrimitive && model != null) {
            ((G2DReusablePrimitive) previous).update(view, model);
            return previous;
        } else {
            // Builders ignore view and model and return an empty primitive, so it gets its state
            // only from the update below. With a null model it is returned without any update.
            previous = BUILDERS[type].buildPrimitive(view, model);
            if (previous instanceof G2DReusablePrimitive && model != null) {
                ((G2DReusablePrimitive) previous).update(view, model);
            }
            return previous;
        }
    }

    /**
     * Updates the given previous primitive, if possible
     * @param view
     * @param model
     * @param previous
     * @return the updated previous primitive, if possible
     */
    public G2DDrawingPrimitive updatePrimitive(G2DAbstractView view, GfxArray model, G2DDrawingPrimitive previous) {
        // Primitives that are not reusable come back unchanged. The model is passed on even when
        // it is null.
        if (previous instanceof G2DReusablePrimitive) {
            ((G2DReusablePrimitive) previous).update(view, model);
            return previous;
        }
        return previous;
    }

    /**
     * Gets a singleton instance of the G2DPrimitiveFactory
     * @return this instance of G2DPrimitiveFactory
     */
    public static G2DPrimitiveFactory getInstance() {
        if (instance == null) {
            instance = new G2DPrimitiveFactory();
        }
        return instance;
    }

    /**
     * References the type of primitive to build.
     */
    private interface PrimitiveBuilder {

        /**
         * Takes the given model and converts it to the primitive with
         * the current builder. The new primitive is returned.
         * @param view
         * @param model
         * @return the new primitive
         */
        public G2DDrawingPrimitive buildPrimitive(G2DAbstractView view, GfxArray model);

    }

    /**
     * Each builder returns a new, empty primitive on every call.
     */
    private static class OvalBuilder implements PrimitiveBuilder {

        public G2DDrawingPrimitive buildPrimitive(G2DAbstractView view, GfxArray model) {
            return new G2DOvalPrimitive();
        }

    }

    private static class RectangleBuilder implements PrimitiveBuilder {

        public G2DDrawingPrimitive buildPrimitive(G2DAbstractView view, GfxArray model) {
            return new G2DRectanglePrimitive();
        }

    }

    private static class RoundRectangleBuilder implements PrimitiveBuilder {

        public G2DDrawingPrimitive buildPrimitive(G2DAbstractView view, GfxArray model) {
            return new G2DRoundRectanglePrimitive();
        }

    }

    private static class DiamondBuilder implements PrimitiveBuilder {

        public G2DDrawingPrimitive buildPrimitive(G2DAbstractView view, GfxArray model) {
            return new G2DDiamondPrimitive();
        }

    }

    private static class PolylineBuilder implements PrimitiveBuilder {

        public G2DDrawingPrimitive buildPrimitive(G2DAbstractView view, GfxArray model) {
            return new G2DIntPolylinePrimitive();
        }

    }

    private static class SplineBuilder implements PrimitiveBuilder {

        public G2DDrawingPrimitive buildPrimitive(G2DAbstractView view, GfxArray model) {
            return new G2DCubicSplinePrimitive();
        }

    }

}
