/*
 * Builds G2DGraphicsState objects from graphics model attributes, turning paint values into AWT
 * paints, line styles into dashed BasicStrokes and opacities into alpha composites. A bit mask
 * chooses which of the five attributes are read, and a state is created only if at least one of
 * them yields a value. Image paints go through a weak cache keyed by the image bytes, so equal
 * data shares one decoded BufferedImage. Image and gradient paints use private Paint classes that
 * fit themselves to the bounds of the shape being drawn. On Mac, image fills get a state subclass
 * that builds its texture from the view bounds at draw time.
 */
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DLineAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.util.RuntimePlatform;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class G2DGraphicsStateFactory
{

    /**
     * The attribute flags are distinct powers of two, so callers combine them with bitwise OR, for
     * example FILL_PAINT_ATTRIBUTE | OUTLINE_PAINT_ATTRIBUTE is 5.
     */
    public static final int OUTLINE_PAINT_ATTRIBUTE = 1;

    public static final int OUTLINE_STROKE_ATTRIBUTE = 2;

    public static final int FILL_PAINT_ATTRIBUTE = 4;

    public static final int FILL_COMPOSITE_ATTRIBUTE = 8;

    public static final int OUTLINE_COMPOSITE_ATTRIBUTE = 16;

    /**
     * -1 has every bit set, so each flag test in readAttributes succeeds.
     */
    public static final int ALL_ATTRIBUTES = -1;

    /**
     * Dash arrays alternate drawn and skipped lengths in user units; here 15 drawn, then 5
     * skipped.
     */
    protected static final float[] DASHED_PATTERN = new float[]{15f, 5f};

    protected static final float[] DASH_DOT_PATTERN = new float[]{10f, 5f, 1f, 5f};

    protected static final float[] DOT_PATTERN = new float[]{1f, 5f};

    /**
     * A null dash array makes BasicStroke draw a continuous line.
     */
    protected static final float[] SOLID_PATTERN = null;

    protected static final float PATTERN_SCALE = 0.75f;

    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static G2DGraphicsStateFactory instance = null;

    /**
     * Each value weakly references its own G2DImageCache key, so a lookup with any equal wrapper
     * returns the stored instance.
     */
    protected static final WeakHashMap imageDataMap = new WeakHashMap();


    protected G2DGraphicsStateFactory()
    {

    }

    /**
     * This method uses the cache to make sure that BufferedImages for the
     * same underlying image data are represented by the same BufferedImage.
     */
    public static BufferedImage getBufferedImage(byte[] imageData)
    {
        // G2DImageCache compares and hashes by byte content, so this key finds an entry stored for
        // any equal array.
        final G2DImageCache searchKey = new G2DImageCache(imageData);
        final WeakReference cachedRef = (WeakReference)imageDataMap.get(searchKey);
        G2DImageCache cachedImage = cachedRef != null ? (G2DImageCache)cachedRef.get() : null;
        // A miss, or an entry whose referenced wrapper has been collected, stores the new wrapper
        // as both key and weakly held value, so the map keeps no strong hold on the key.
        if (cachedImage == null) {
            imageDataMap.put(searchKey, new WeakReference(searchKey));
            cachedImage = searchKey;
        }
        // The image is decoded on the first request and then kept by the wrapper, so later lookups
        // of the same bytes skip decoding.
        return cachedImage.getBufferedImage();
    }

    /**
     * Creates a new G2DGraphicsState, reading values from the provided
     * G2DModel's attributes, w.r.t. outline and fill composites, fill and
     * outline paints, and the outline stroke.
     */
    public G2DGraphicsState readAttributesFromModel(G2DModel model)
    throws WmiNoReadAccessException
    {
        return readAttributesFromModel(model, ALL_ATTRIBUTES);
    }

    /**
     * Creates a new G2DGraphicsState, reading the attributes indicated by
     * <code>attsToRead</code> from the provided G2DModel's attributes, w.r.t.
     * outline and fill composites, fill and outline paints, and the outline
     * stroke.
     * 
     * @throws WmiNoReadAccessException
     *             if the model's attributes cannot be read
     */
    public G2DGraphicsState readAttributesFromModel(G2DModel model,
                                                    int attsToRead)
    throws WmiNoReadAccessException
    {
        // Throws WmiNoReadAccessException when the model cannot be read.
        final G2DAttributeSet attSet = (G2DAttributeSet)model.getAttributesForRead();
        boolean isClosed = false;

        // Only data models carry a data array; other models are treated as open, which affects the
        // stroke cap chosen in createStroke.
        if (model instanceof G2DDataModel) {
            GfxArray data = ((G2DDataModel)model).getDataArrayForRead();
            if (data != null) {
                isClosed = data.isClosed();
            }
        }

        return readAttributes(attSet, attsToRead, isClosed);
    }

    /**
     * Creates a new G2DGraphicsState, reading the attributes indicated by
     * <code>attsToRead</code> from the provided G2DAttributeSet.
     */
    public G2DGraphicsState readAttributes(G2DAttributeSet attSet,
                                           int attsToRead,
                                           boolean isClosed)
    {
        // A null attribute set gives a null state instead of an exception.
        if (attSet == null) {
            return null;
        }
        // Attributes whose flag is clear stay null, exactly as if the model had not set them.
        final Paint fillPaint = (attsToRead & FILL_PAINT_ATTRIBUTE) != 0 ? createFillPaint(attSet) : null;
        final Paint outlinePaint = (attsToRead & OUTLINE_PAINT_ATTRIBUTE) != 0 ? createOutlinePaint(attSet) : null;
        final Stroke outlineStroke = (attsToRead & OUTLINE_STROKE_ATTRIBUTE) != 0 ? createStroke(attSet, isClosed) : null;
        final Composite fillComposite = (attsToRead & FILL_COMPOSITE_ATTRIBUTE) != 0 ? createFillComposite(attSet) : null;
        final Composite outlineComposite = (attsToRead & OUTLINE_COMPOSITE_ATTRIBUTE) != 0 ? createOutlineComposite(attSet) : null;

        G2DGraphicsState gs = null;
        // Returns null when no requested attribute yielded a value, for example when only
        // FILL_COMPOSITE_ATTRIBUTE is requested and the fill opacity is 1.0.
        if (fillPaint != null || outlinePaint != null || outlineStroke != null || fillComposite != null || outlineComposite != null) {
            if (RuntimePlatform.isMac()) {
                G2DPaintValue fill = attSet.getFill();
                // image fills need their own graphics state on Mac
                if (fill != null && fill.getType() == 3 && fillPaint instanceof FixedTexturePaint) {
                    gs = new MacImageFillGraphicsState(outlinePaint, outlineStroke, fillPaint, fillComposite, outlineComposite);
                }
            }
            if (gs == null) {
                gs = new G2DGraphicsState(outlinePaint, outlineStroke, fillPaint, fillComposite, outlineComposite);
            }
        }

        return gs;
    }

    protected Composite createFillComposite(G2DAttributeSet attSet)
    {
        return createComposite(attSet.getFill());
    }

    protected Composite createOutlineComposite(G2DAttributeSet attSet)
    {
        return createComposite(attSet.getOutline());
    }

    protected Composite createComposite(G2DPaintValue paintValue)
    {
        // A null paint value or full opacity yields no composite, so the Graphics2D composite
        // stays as it is.
        AlphaComposite composite = null;
        if (paintValue != null) {
            final float alpha = paintValue.getOpacity();
            // Any other opacity, for example 0.5, uses SRC_ATOP with that alpha.
            if (alpha != 1.0f) {
                composite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha);
            }
        }
        return composite;
    }

    protected Paint createFillPaint(G2DAttributeSet attSet)
    {
        return createPaint(attSet.getFill());
    }

    protected Paint createOutlinePaint(G2DAttributeSet attSet)
    {
        return createPaint(attSet.getOutline());
    }

    protected Paint createPaint(G2DPaintValue paintValue)
    {
        // A null paint value gives a null paint, which readAttributes treats as not specified.
        Paint paint = null;
        if (paintValue != null) {
            switch (paintValue.getType()) {
            case 3:
                // image
                BufferedImage bufImage = getBufferedImage(paintValue.getImageData());
                // The anchor rectangle is the image's own size; FixedTexturePaint later scales it
                // to the shape bounds.
                paint = new FixedTexturePaint(bufImage,
                                              new Rectangle(0, 0, bufImage.getWidth(), bufImage.getHeight()));
                break;
            case 1:
                // color
                paint = new Color(paintValue.getColor());
                break;
            case 2:
                // gradient
                int[] colors = paintValue.getGradientColors();
                double angle = paintValue.getGradientAngle();
                // Only the first two gradient colors are used; with fewer than two, solid yellow
                // is used instead.
                if (colors != null && colors.length > 1) {
                    paint = new FixedLinearGradientPaint(angle, new Color(colors[0]), new Color(colors[1]));
                }
                else {
                    paint = Color.yellow;
                }
                break;
            case 4:
                // Type 4 passes the paint stored in the value through unchanged.
                paint = paintValue.getPaint();
                break;
            default:
                // Any type other than 1 to 4 throws IllegalArgumentException.
                throw new IllegalArgumentException("G2DPaintValue illegal type:" + paintValue.getType());
            }
        }
        return paint;
    }

    /**
     * The result encodes two gradient end points, not a real rectangle: both lie halfH from the
     * region centre along the angle in radians and its opposite, measured from the region origin.
     * For a 100×40 region at angle 0, halfW is 50 and halfH is 20, giving (70,20) and (30,20), so
     * the width is -40 and the height 0.
     */
    public static Rectangle2D getGradientRectangle(Rectangle2D region, double angle)
    {
        final double halfW = region.getWidth()/2.0;
        final double halfH = region.getHeight()/2.0;

        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);

        final double cos2 = Math.cos(angle+Math.PI);
        final double sin2 = Math.sin(angle+Math.PI);
        
        double x1,y1,x2,y2;
        // halfH is the radius on both axes, so the segment length is always the region height,
        // whatever the width.
        x1 = cos*halfH+halfW;
        y1 = sin*halfH+halfH;
        x2 = cos2*halfH+halfW;
        y2 = sin2*halfH+halfH;

        return new Rectangle2D.Double(x1, y1, x2-x1, y2-y1);
    }

    protected Stroke createStroke(G2DAttributeSet attSet, boolean isClosed)
    {
        float[] pattern = getDashPattern(attSet.getLineStyle());
        // Butt caps are used only for open lines from a G2DLineAttributeSet; closed data and other
        // attribute sets get square caps.
        int cap = BasicStroke.CAP_BUTT;
        if (isClosed || !(attSet instanceof G2DLineAttributeSet)) {
            cap = BasicStroke.CAP_SQUARE;
        }

        // The join rule matches the one in the highlight stroke, so highlights line up with the
        // outline corners.
        int join = RuntimePlatform.isMac() ? BasicStroke.JOIN_MITER : BasicStroke.JOIN_ROUND;

        return new BasicStroke(attSet.getLineThickness(),
                               cap,
                               join,                       
                               10.0f, // miterlimit
                               pattern, // dash pattern
                               0.0f); //dash phase
    }

    public static float[] getDashPattern(int g2dLineStyle)
    {
        // Style values other than 2, 3 and 4 fall through to null, which gives a solid line.
        float[] pattern = null;
        switch (g2dLineStyle) {
        case 2:
            pattern = DOT_PATTERN;
            break;
        case 3:
            pattern = DASHED_PATTERN;
            break;
        case 4:
            pattern = DASH_DOT_PATTERN;
            break;
        }
        return pattern;
    }

    public static G2DGraphicsStateFactory getInstance()
    {
        if (instance == null) {
            instance = new G2DGraphicsStateFactory();
        }
        return instance;
    }

    /**
     * On Mac this replaces the stored fill with a texture anchored to the view bounds, built again
     * on each copy.
     */
    private static class MacImageFillGraphicsState extends G2DGraphicsState
    {
        private BufferedImage image;
        
        public MacImageFillGraphicsState(Paint outline, Stroke stroke, Paint fill, Composite fillComposite, Composite outlineComposite)
        {
            super(outline, stroke, fill, fillComposite, outlineComposite);
            // Safe to cast only because readAttributes creates this class just when the fill paint
            // is a FixedTexturePaint.
            image = ((FixedTexturePaint)fill).getImage();
        }
        
        public boolean copyFillStateIntoGraphics(G2DView view, Graphics2D g2d)
        {
            // Unlike the base class, this always returns true and always sets a paint.
            g2d.setPaint(new FixedTexturePaint(image, view.getBounds()));
            final Composite composite = getFillComposite();
            if (composite != null) {
                g2d.setComposite(composite);
            }
            return true;
        }
    }

    /**
     * A texture paint that stretches one copy of its tile over the shape bounds instead of tiling
     * from the origin.
     */
    private static class FixedTexturePaint extends TexturePaint
    {

        /**
         * @param txtr BufferedImage to use for the paint
         * @param r Rectangle to select the original area of txtr that gets replicated
         */
        public FixedTexturePaint(BufferedImage txtr, Rectangle r)
        {
            super(txtr, r);
        }

        public PaintContext createContext(ColorModel cm,
                                          Rectangle deviceBounds,
                                          Rectangle2D userBounds,
                                          AffineTransform xform,
                                          RenderingHints hints)
        {

            // Apply the user bounds as a translation and scaling of the
            // image to a copy of the xform.

            AffineTransform newXform;

            // The incoming transform is cloned, so the caller's transform is not modified.
            if (xform == null) {
                newXform = new AffineTransform();
            }
            else {
                newXform = (AffineTransform)xform.clone();
            }

            BufferedImage img = this.getImage();

            final double tx = userBounds.getX();
            final double ty = userBounds.getY();
            // For example, a 50×25 image drawn into bounds at (10,20) sized 100×100 gets
            // translate(10,20) then scale(2,4).
            final double sx = userBounds.getWidth() / img.getWidth();
            final double sy = userBounds.getHeight() / img.getHeight();

            if (tx != 0.0 || ty != 0.0) {
                newXform.translate(tx, ty);
            }

            if (sx != 1.0 || sy != 1.0) {
                newXform.scale(sx, sy);
            }

            return super.createContext(cm, deviceBounds, userBounds, newXform,
                                       hints);
        }
    }

    /**
     * A two-color linear gradient whose end points follow the bounds of each shape, computed in
     * getGradientRectangle.
     */
    private static class FixedLinearGradientPaint implements Paint
    {

        private double angle;

        private Color color1;

        private Color color2;

        public FixedLinearGradientPaint(double angle, Color color1, Color color2)
        {
            this.angle = angle;
            this.color1 = color1;
            this.color2 = color2;
        }

        public PaintContext createContext(ColorModel cm,
                                          Rectangle deviceBounds,
                                          Rectangle2D userBounds,
                                          AffineTransform xform,
                                          RenderingHints hints)
        {

            // reuse the main code:
            Rectangle2D gradientRect = getGradientRectangle(userBounds, angle);
            
            // getMinX and getMaxX return x and x plus width even when the width is negative, so
            // point1 and point2 are exactly the two end points.
            Point2D.Double point1 = new Point2D.Double(gradientRect.getMinX(), gradientRect.getMinY());
            Point2D.Double point2 = new Point2D.Double(gradientRect.getMaxX(), gradientRect.getMaxY());

            // create a GradientPaint for that rectangle

            GradientPaint gradient = new GradientPaint(point1, color1,
                                                       point2, color2);

            // Translate a copy of the xform to the origin of the user bounds.

            AffineTransform newXform;

            if (xform == null) {
                newXform = new AffineTransform();
            }
            else {
                newXform = (AffineTransform)xform.clone();
            }

            // The end points are relative to the bounds origin, so the transform is moved to that
            // origin before the gradient is created.
            final double tx = userBounds.getMinX();
            final double ty = userBounds.getMinY();

            if (tx != 0.0 || ty != 0.0) {
                newXform.translate(tx, ty);
            }

            return gradient.createContext(cm, deviceBounds, userBounds, newXform, hints);
        }

        public int getTransparency()
        {
            // The bitwise AND gives 0xFF only when both alphas are 255; colors from createPaint's
            // Color(int) are opaque, so those gradients report OPAQUE.
            final int alphaSum = color1.getAlpha() & color2.getAlpha();
            return alphaSum == 0xFF ? OPAQUE : TRANSLUCENT;
        }
    }
}
