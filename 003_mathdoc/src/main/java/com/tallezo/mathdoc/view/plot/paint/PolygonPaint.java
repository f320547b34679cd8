package com.tallezo.mathdoc.view.plot.paint;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paint that colours each pixel by blending the colours of the vertex nearest to it, that vertex's
 * two neighbours and the vertex two steps ahead. Colour alpha is ignored and output is always
 * opaque.
 */
public class PolygonPaint implements Paint {
    
    private float[][] vertexRGB = null;
    private Point2D[] vertexLocations = null;
    

    /**
     * Constructs a PolygonPaint. Takes arrays of x and y coordinates
     * defining vertices of a polygon and and array of Colors as the consituent
     * colors that will be 'smeared' across the surface.
     * 
     */
    public PolygonPaint(float[] x, float[] y, Color[] colours) {
        // y and colours need at least x.length entries. getRGB needs at least two vertices,
        // because the opposite index wraps only once.
        this.vertexLocations = new Point2D[x.length];
        for (int i = 0; i < x.length; i++) {
            this.vertexLocations[i] = new Point2D.Float( x[i], y[i] );
        }
        this.vertexRGB = new float[this.vertexLocations.length][3];
        // since we are doing computations on the components, extract them all once and calculate them all once.
        //rgbBuffer used by extracting of the RGB values from the Color objects
        float[] rgbBuffer = new float[4];
        for ( int i = 0; i < this.vertexLocations.length; i++ ) {
            // Only red, green and blue are kept; alpha in rgbBuffer[3] is dropped.
            colours[i].getRGBComponents( rgbBuffer );
            this.vertexRGB[i][0] = rgbBuffer[0];
            this.vertexRGB[i][1] = rgbBuffer[1];
            this.vertexRGB[i][2] = rgbBuffer[2];
        }
    }
    

    /**
     * Returns an array of Point2D objects that represent the vertices
     * of the polygon.
     */
    public Point2D[] getVertices() {
        Point2D[] vertexCopy = null;

        if ( this.vertexLocations != null ) {
            vertexCopy = new Point2D[this.vertexLocations.length];
            for( int i = 0; i < vertexCopy.length; ++i ) {
                vertexCopy[i] = (Point2D)this.vertexLocations[i].clone();
            }
        }

        return vertexCopy;
    }

    /**
     * Method to get the RGB components of the colors that are smeared across
     * the surface of this paint.
     * 
     * @return An array of RGB component triples, where each entry in the array
     * corresponds to the vertex in the same location in the vertex array.
     */
    public float[][] getColours() {
        float[][] coloursCopy = null;

        if ( this.vertexRGB != null ) {
            coloursCopy = new float[this.vertexRGB.length][];
            for( int i = 0; i < coloursCopy.length; ++i ) {
                coloursCopy[i] = this.vertexRGB[i].clone();
            }
        }

        return coloursCopy;
    }
    
    
    /**
     * Returns the number of vertices that are contained in this paint.
     */
    public int getCount() {
        int count = 0;
        
        if(this.vertexLocations != null) {
            count = this.vertexLocations.length;
        }
        
        return count;
    }

    /**
     * Returns the PaintContext
     */
    public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, 
            Rectangle2D userBounds, AffineTransform xform, RenderingHints hints ) 
    {
        // The colour model, bounds and hints are ignored; only the transform is used.
        return new PolygonPaintContext(xform);
    }


    /**
     * Returns the transparency level of this paint (opaque).
     */
    public int getTransparency() {
        return Transparency.OPAQUE;
    }

    
    /**
     * Search through all the vertices and find determine which quadrilateral 
     * the point falls into, then calculates the interpolates the color value.
     */
    public int[] getRGB(int xIn, int yIn) {
        
        Point2D searchPoint = new Point2D.Double( xIn, yIn );
        
        // Find the vertex closest to the point
        double minDist = searchPoint.distanceSq( this.vertexLocations[0] );
        int closest = 0;
        double bestSoFar = 0.0f;
        int previous = 0;
        int next = 0;
        // Strict less-than, so on a tie the lowest index wins.
        for ( int i = 1; i < this.vertexLocations.length; i++ ) {
            bestSoFar = searchPoint.distanceSq( this.vertexLocations[i] );
            if (bestSoFar < minDist) {
                minDist = bestSoFar;
                closest = i;
            }
        }
        
        // Neighbours wrap around the list, so vertices must be in order around the polygon. For 4
        // vertices with closest 3: previous 2, next 0, opposite 1.
        if ( closest == 0 ) {
            previous = this.vertexLocations.length - 1;
        } else {
            previous = closest - 1;
        }
        if ( closest == this.vertexLocations.length - 1) {
            next = 0;
        } else {
            next = closest + 1;
        }
        int opposite = closest + 2;
        if( opposite >= this.vertexLocations.length ) {
            opposite = opposite - this.vertexLocations.length;
        }
        
        Point2D closestPoint = this.vertexLocations[closest];     // the vertex we found to be closest to (x,y).
        Point2D previousPoint = this.vertexLocations[previous];   // the vertex on one side
        Point2D nextPoint = this.vertexLocations[next];           // the vertex on the other side
        // Maps (0,0) to closest, (1,0) to previous and (0,1) to next. Its inverse gives the
        // pixel's coordinates in that basis. (1,1) lands on opposite only when the four vertices
        // form a parallelogram.
        AffineTransform changeOfBasis =
            new AffineTransform( previousPoint.getX() - closestPoint.getX(), previousPoint.getY() - closestPoint.getY(),
                    nextPoint.getX() - closestPoint.getX(), nextPoint.getY() - closestPoint.getY(),
                    closestPoint.getX(), closestPoint.getY() );
        
        Point2D basePoint = null;
        float hitR = 0.0f;
        float hitG = 0.0f;
        float hitB = 0.0f;
        float[] retval = new float[]{ hitR, hitG, hitB };
       
        try {
            // Throws when previous, closest and next are collinear or coincident.
            basePoint = changeOfBasis.inverseTransform( searchPoint, null );
            // now make sure the point actually lies within the boundary we are using.
            if ( basePoint.getX() < 0.0f ) {
                basePoint.setLocation( 0.0f, basePoint.getY() );
            }
            if ( basePoint.getX() > 1.0f ) {
                basePoint.setLocation( 1.0f, basePoint.getY() );
            }
            if ( basePoint.getY() < 0.0f ) {
                basePoint.setLocation( basePoint.getX(), 0.0f );
            }
            if ( basePoint.getY() > 1.0f ) {
                basePoint.setLocation( basePoint.getX(), 1.0f );
            }
            // now interpolate with weights.
            for( int i = 0; i < 3; i++ ) {
                
                // Bilinear blend: (0,0) gives closest, (1,0) previous, (0,1) next, (1,1) opposite.
                // (0.5,0.5) averages all four.
                retval[i] = (float)(
                    ( this.vertexRGB[next][i] * ( 1.0f - basePoint.getX() ) + this.vertexRGB[opposite][i] * basePoint.getX()  ) * basePoint.getY() +
                    ( this.vertexRGB[closest][i] * ( 1.0f - basePoint.getX() ) + this.vertexRGB[previous][i] * basePoint.getX()  ) * ( 1.0f - basePoint.getY() )
                );
            }
            
            hitR = retval[0];
            hitG = retval[1];
            hitB = retval[2];
        } catch (NoninvertibleTransformException e ) {
            // no answer, just cheat and assign the value of the closest vertex.
            hitR = this.vertexRGB[closest][0];
            hitG = this.vertexRGB[closest][1];
            hitB = this.vertexRGB[closest][2];
        }
        
        // Scales to 0-255, e.g. 0.5 -> 127.5 -> 128; alpha is always 255.
        return new int[]{ 
            Math.round( 255.0f * hitR ) & 0xFF,
            Math.round( 255.0f * hitG ) & 0xFF,
            Math.round( 255.0f * hitB ) & 0xFF,
            255
        };
    }
    
    
    /**
     * PolygonPaintContext that does the actual 'smearing' of the actual box.
     * This class does some rounding of the x and y searchpoints to bring into the actual
     * picture, otherwise they may fall outside.  This is not visible to the outside
     * viewer as though the entire rectangle were filled with a solid color.
     */
    class PolygonPaintContext implements PaintContext {

        WritableRaster working = null;
        AffineTransform xform = null;
        
        /**
         * Constructor
         */
        public PolygonPaintContext( AffineTransform xform ) {
            this.xform = xform;
        }
        
        
        /**
         * Method to allow quick release of resources held by the PaintContext
         * when they are no longer needed in a subsequent call to getRaster.
         */
        public void dispose() {
            this.working = null;
            this.xform = null;
        }
        
        
        /**
         * Method to return the ColorModel used by this PaintContext.
         */
        public ColorModel getColorModel() {
            return ColorModel.getRGBdefault();
        }
        
        
        /**
         * Returns a Raster object containing the smeared values of the <code>Colors</code>
         * in thier <code>Point2D</code> stored within this object. The resulting
         * Raster will contain only 'semaird' <code>Colors</code> within the box defined
         * by upper left x,y and w and h.
         */
        public Raster getRaster( int x, int y, int w, int h ) {

            // The raster is reused when large enough and may then be bigger than w x h; only its
            // top-left w x h is filled.
            if ( this.working == null || 
                    this.working.getWidth() < w || this.working.getHeight() < h )
            {
                this.working = this.getColorModel().createCompatibleWritableRaster( w, h );
            }

            Point2D point = new Point2D.Float();
            Point2D transformed = new Point2D.Float();
            int[] rgb;
            
            for( int i = 0; i < w; i++ ) {
                for ( int j = 0; j < h; j++ ) {
                    // Device pixel; the inverse transform takes it to the user space where the
                    // vertices live.
                    point.setLocation( i + x, j + y );
                    try {
                        this.xform.inverseTransform( point, transformed );
                    } catch (NoninvertibleTransformException e) {
                        e.printStackTrace();
                    }
                    
                    // this is now the point we are trying to interpolate
                    rgb = getRGB( 
                            (int)transformed.getX(), 
                            (int)transformed.getY() 
                        );
                    // The cast truncates toward zero, so colours are sampled at whole user
                    // coordinates.
                    this.working.setPixel( i, j, rgb );
                }
            }

            return this.working;
        }
    }
}
