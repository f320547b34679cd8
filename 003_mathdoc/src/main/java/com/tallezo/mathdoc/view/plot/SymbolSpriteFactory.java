/*
 * Builds small plot-marker sprites for a symbol type and draws each one centred on a given point.
 * createSprite maps the symbol type to a concrete sprite. Shaped sprites build a Shape on their
 * first drawSymbol call, stroke it, and also fill it when fill is set.
 * AbstractPlotSymbolSprite.draw moves the origin so that (x, y) is the sprite centre. It then
 * either draws the symbol straight onto the caller's graphics, or renders it once into a padded
 * ARGB image that is kept and copied on later calls. Because the shape and image are cached per
 * instance, a sprite's size and colour are fixed once it is built.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

class SymbolSpriteFactory {
    
    /**
     * A default BasicStroke (width 1) shared by every sprite; drawSpriteToImage sets it on the
     * image context before the symbol is drawn.
     */
    private static final Stroke STROKE = new BasicStroke();

    // utility class to create different types of sprites to mimic symbols (cross, circle, etc)
    public static PlotSymbolSprite createSprite(WmiMathDocumentView caller, GfxAttributeKeys.SymbolType symbolType, int size, Color color) {
        // Every branch assigns result, and the default branch also catches DIAMOND and DEFAULT, so
        // a non-null sprite is returned for any non-null symbolType.
        AbstractPlotSymbolSprite result = null;
        switch (symbolType) {
            case CIRCLE:
                result = new CircleSprite(caller, size, color, false); 
                break;
            case SOLIDCIRCLE:
                result = new CircleSprite(caller, size, color, true);
                break;
            case SOLIDDIAMOND:
                result = new DiamondSprite(caller, size, color, true);
                break;
            case POINT:
                // POINT ignores the requested size and always draws a fixed 2-pixel square.
                result = new PointSymbolSprite(caller, color);
                break;
            case CROSS:
                result = new CrossSymbolSprite(caller, size, color);
                break;
            case BOX:
                result = new BoxSymbolSprite(caller, size, color, false);
                break;
            case SOLIDBOX:
                result = new BoxSymbolSprite(caller, size, color, true);
                break;
            case DIAGONALCROSS:
                result = new DiagonalCrossSymbolSprite(caller, size, color);
                break;                
            case ASTERISK:
                result = new AsteriskSymbolSprite(caller, size, color);
                break;
            case DIAMOND:
            case DEFAULT:
            default:
                result = new DiamondSprite(caller, size, color, false);
        }
        
        return result;
    }
    
    private static class DiamondSprite extends AbstractSymbolShapedSprite {
        
        protected DiamondSprite(WmiMathDocumentView caller, int size, Color color, boolean fill) {
            super(caller, size, color, fill);
        }
        
        protected Shape createShape() {
            GeneralPath result = new GeneralPath();
            // if the size is odd, make it even
            float mySize = this.size % 2 == 0 ? this.size : this.size - 1;
            // The four-argument constructor forces an odd size, so a requested 6 becomes 7, mySize
            // 6 and midpoint 3, giving the vertices (0,3), (3,0), (6,3) and (3,6).
            float midpoint = mySize / 2.0F;
            result.moveTo(0, midpoint);
            result.lineTo(midpoint, 0);
            result.lineTo(mySize, midpoint);
            result.lineTo(midpoint, mySize);
            result.closePath();
            return result;
        }
    }

    private static class CircleSprite extends AbstractSymbolShapedSprite {
        
        protected CircleSprite(WmiMathDocumentView caller, int size, Color color, boolean fill) {
            // Passing !fill as oddSize gives outlined circles an odd size (6 becomes 7), while
            // solid circles keep the size they were asked for.
            super(caller, size, color, fill, !fill);
        }

        protected Shape createShape() {
            // Width and height of size-1 keep the outline within pixels 0 to size-1 of the square
            // that draw centres on the point.
            return new Ellipse2D.Double(0, 0, size - 1, size - 1);
        }
    }

    private static class PointSymbolSprite extends AbstractPlotSymbolSprite {
        private static final int POINT_SIZE = 2;
        
        protected PointSymbolSprite(WmiMathDocumentView caller, Color color) {
            // With oddSize false the size stays at POINT_SIZE, so draw offsets by 1 and the 2x2
            // square sits centred on the point.
            super(caller, POINT_SIZE, color, false);
        }
        
        public void drawSymbol(Graphics2D g2d) {
            // Uses whatever paint the context holds; in the cached-image path, drawSpriteToImage
            // has set this to the sprite colour.
            g2d.fillRect(0, 0, POINT_SIZE, POINT_SIZE);
        }
    }
    
    private static class CrossSymbolSprite extends AbstractSymbolShapedSprite {
        
        protected CrossSymbolSprite(WmiMathDocumentView caller, int size, Color color) {
            super(caller, size, color, false);
        }
        
        protected Shape createShape() {
            GeneralPath result = new GeneralPath();
            // The size is odd here, so for size 7 the midpoint is 3.5 and the horizontal arm runs
            // from x 0 to x 6 at y 3.5.
            float midpoint = (float) (this.size / 2.0);
            result.moveTo(0, midpoint);
            result.lineTo(this.size - 1, midpoint);
            result.moveTo(midpoint, 0);
            result.lineTo(midpoint, this.size - 1);
            return result;
        }
    }
    
    private static class BoxSymbolSprite extends AbstractSymbolShapedSprite {
        
        protected BoxSymbolSprite(WmiMathDocumentView caller, int size, Color color, boolean fill) {
            super(caller, size, color, fill, !fill);
        }
        
        protected Shape createShape() {
            return new Rectangle2D.Double(0, 0, this.size - 1, this.size - 1);
        }
    }

    private static class DiagonalCrossSymbolSprite extends AbstractSymbolShapedSprite {
        
        protected DiagonalCrossSymbolSprite(WmiMathDocumentView caller, int size, Color color) {
            super(caller, size, color, false);
        }
        
        protected Shape createShape() {
            GeneralPath result = new GeneralPath();
            // Two separate subpaths join opposite corners of the 0 to size-1 box; nothing is
            // closed or filled.
            result.moveTo(0, 0);
            result.lineTo(this.size - 1, this.size - 1);
            result.moveTo(this.size - 1, 0);
            result.lineTo(0, this.size - 1);
            return result;            
        }
    }

    private static class AsteriskSymbolSprite extends AbstractSymbolShapedSprite {
        /**
         * Five spines spaced 72 degrees apart; their sines and cosines are worked out once, in the
         * static block below.
         */
        private static final int ASTERISK_SPINE_COUNT = 5;
        private static final double[] SINES = new double[ASTERISK_SPINE_COUNT];
        private static final double[] COSINES = new double[ASTERISK_SPINE_COUNT];
        
        static {
            double fixedRadians;
            for (int i = 0; i < ASTERISK_SPINE_COUNT; i++) {
                fixedRadians = (2 * i * Math.PI) / ASTERISK_SPINE_COUNT;
                
                SINES[i] = Math.sin(fixedRadians);
                COSINES[i] = Math.cos(fixedRadians);
            }
        }
        
        protected AsteriskSymbolSprite(WmiMathDocumentView caller, int size, Color color) {
            super(caller, size, color, false);
        }
        
        protected Shape createShape() {
            GeneralPath result = new GeneralPath();
            float midpoint = (float) (this.size / 2.0);

            for (int i = 0; i < ASTERISK_SPINE_COUNT; i++) {
                result.moveTo(midpoint, midpoint);
                // Subtracting the cosine points spine 0 straight up, to (mid, 0), and the next
                // spines step clockwise on screen, where y grows downward.
                result.lineTo((float) (midpoint + midpoint * SINES[i]), 
                              (float) (midpoint - midpoint * COSINES[i]));
            }            
            
            return result;            
        }
    }
    
    abstract static class AbstractSymbolShapedSprite extends AbstractPlotSymbolSprite {
        
        protected boolean fill;
        /**
         * Built lazily by drawSymbol and reused afterwards, which holds because size never changes
         * after construction.
         */
        protected Shape shape = null;
        
        protected AbstractSymbolShapedSprite(WmiMathDocumentView caller, int size, Color color, boolean fill, boolean oddSize) {
            super(caller, size, color, oddSize);
            this.fill = fill;            
        }
        
        /**
         * Without an explicit flag the parent rounds the size to odd.
         */
        protected AbstractSymbolShapedSprite(WmiMathDocumentView caller, int size, Color color, boolean fill) {
            super(caller, size, color);
            this.fill = fill;
        }
                
        public void drawSymbol(Graphics2D g2d) {
            if (this.shape == null)
                this.shape = createShape();
 
            // The stroke comes first and the fill second, so solid shapes have the same outline as
            // hollow ones, painted over by the fill.
            g2d.draw(shape);
            if (fill)
                g2d.fill(shape);
        }
        
        protected abstract Shape createShape();
    }
    
    // This is an abstract class for looking after the leg work of dealing with
    // the off screen buffer.
    abstract static class AbstractPlotSymbolSprite implements PlotSymbolSprite {
       
        /**
         * The image gets a margin of PAD pixels on every side of the symbol, and PAD is also the
         * smallest size an odd-rounded sprite can have.
         */
        private static final int PAD = 3;
        
        protected BufferedImage image;
        protected int size;
        protected Color color;
        
        protected AbstractPlotSymbolSprite(WmiMathDocumentView caller, int size, Color color, boolean oddSize) {
            // Integer division makes any size odd: 6 and 7 both give 7, while 0 gives 1, which is
            // raised to 3.
            if (oddSize)
                this.size = Math.max(PAD, 2 * (size / 2) + 1);
            else
                this.size = size;
            this.color = color;
        }
        
        protected AbstractPlotSymbolSprite(WmiMathDocumentView caller, int size, Color color) {
            this(caller, size, color, true);
        }
                
        public abstract void drawSymbol(Graphics2D g2d);
        
        public void draw(float x, float y, Graphics2D g2d, WmiRenderPath caller) {
            // The origin of the sprite will be its center
            double offx = size/2.0;
            double offy = size/2.0;
            
            // Moves the origin to the sprite's top-left corner; the last translate undoes this so
            // the caller's transform is restored.
            g2d.translate(x - offx, y - offy);
            // When the render path asks for this, the symbol is drawn as vector output on the
            // caller's context, and no image is made or used.
            if (caller.cloneGCForClip()) {
                drawSymbol(g2d);
            } else {    
                // The image is built and painted only on the first cached draw; later draws just
                // copy it.
                if (image == null) {
                    createImage();
                    drawSpriteToImage();
                }
                
                if (image != null) {
                    // The symbol sits PAD pixels inside the image, so the image is shifted back by
                    // PAD to line its symbol up with the sprite origin.
                    g2d.translate(-PAD, -PAD);
                    g2d.drawImage(image, 0, 0, null);
                    g2d.translate(PAD, PAD);
                }
            }
            
            g2d.translate(-(x - offx), -(y - offy));
        }
        
        protected void drawSpriteToImage() {
            Graphics2D imageContext = image.createGraphics();
            
            // clear the whole image to full transparency before drawing
            Composite originalComposite = imageContext.getComposite();
            // CLEAR replaces every pixel with full transparency; the original composite is
            // restored afterwards so the symbol blends normally, while the antialias hints stay on
            // for the drawing.
            imageContext.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
            imageContext.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            imageContext.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Covers the whole image, margin included: size plus PAD on each side.
            imageContext.fillRect(0, 0, size + 2 * PAD, size + 2 * PAD);
            imageContext.setComposite(originalComposite);
            
            imageContext.setStroke(STROKE);
            imageContext.setPaint(color);

            // The margin offset lets the symbol use coordinates 0 to size inside the image.
            imageContext.translate(PAD, PAD);
            drawSymbol(imageContext);
            
            imageContext.dispose();
        }
                
        protected void createImage() {
            
            // Flushes any existing image before replacing it, so its native resources are
            // released.
            if (image != null) {
                image.flush();
                image = null;
            }
            // For size 7 this gives a 13x13 image with an alpha channel, so the area around the
            // symbol stays transparent when the image is copied.
            image = new BufferedImage(size + 2 * PAD, size + 2 * PAD, BufferedImage.TYPE_INT_ARGB);
            
        }
        
        /**
         * When the sprite is collected, the cached image is flushed.
         */
        protected void finalize() throws Throwable {
            super.finalize();
            if (image != null) {
                image.flush();
                image = null;
            }
        }
    }
}
