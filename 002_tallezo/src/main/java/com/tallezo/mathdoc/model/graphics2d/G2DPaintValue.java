/*
 * Describes the paint used to fill or outline a shape: a flat color, a gradient or image data,
 * built by the static factories and told apart by getType(). The base accessors throw
 * IllegalStateException, and each private subclass overrides only the ones that fit its kind, so
 * callers check getType() before reading; for example, getColor() on a gradient value throws.
 */
package com.tallezo.mathdoc.model.graphics2d;

public abstract class G2DPaintValue
{
    /**
     * Type codes returned by getType(), one per private subclass: flat color, gradient and image.
     */
    public static final int FLAT_COLOR = 1;
    public static final int GRADIENT = 2;
    public static final int IMAGE = 3;
    
    public abstract int getType();

    public int getColor()
    {
        throw new IllegalStateException("getColor not supported on this paint value");
    }
    
    public int[] getGradientColors()
    {
        throw new IllegalStateException("getGradientColors not supported on this paint value");
    }
    
    public float[] getGradientPoints()
    {
        throw new IllegalStateException("getGradientPoints not supported on this paint value");
    }
    
    public byte[] getImageData()
    {
        throw new IllegalStateException("getImageData not supported on this paint value");
    }

    /**
     * The paint of a value that carries a ready java.awt.Paint.
     */
    public java.awt.Paint getPaint()
    {
        throw new IllegalStateException("getPaint not supported on this paint value");
    }

    /**
     * The angle (radians) of a gradient, from its first point toward its second one.
     */
    public double getGradientAngle()
    {
        throw new IllegalStateException("getGradientAngle not supported on this paint value");
    }

    /**
     * Paint values carry no transparency of their own: they are opaque.
     */
    public float getOpacity()
    {
        return 1.0f;
    }

    /**
     * The factories hand their arguments straight to the constructors, which keep the same
     * references, so later changes to a passed array are visible through the value.
     */
    public static G2DPaintValue createFlatColorPaintValue(int color)
    {
        return new FlatColorValue(color);
    }
    
    public static G2DPaintValue createGradientPaintValue(int[] colors, float[] points)
    {
        return new GradientValue(colors, points);
    }
    
    public static G2DPaintValue createImagePaintValue(byte[] imageData)
    {
        return new ImageValue(imageData);
    }
    
    private static final class FlatColorValue extends G2DPaintValue
    {
        private int color;
        
        public FlatColorValue(int color)
        {
            this.color = color;
        }

        public int getColor()
        {
            return color;
        }
        
        public int getType()
        {
            return FLAT_COLOR;
        }
    }

    private static final class GradientValue extends G2DPaintValue
    {
        public int[] colors;
        public float[] points;
        
        public GradientValue(int[] colors, float[] points)
        {
            this.colors = colors;
            this.points = points;
        }

        public int[] getGradientColors()
        {
            return colors;
        }
        
        public float[] getGradientPoints()
        {
            return points;
        }

        public double getGradientAngle()
        {
            // Takes the first point as (points[0], points[1]) and the second as (points[2],
            // points[3]); for example, points {0, 0, 10, 10} give atan2(10, 10) = π/4, while a
            // null array or fewer than four entries give 0.0.
            return (points != null && points.length >= 4) ? Math.atan2(points[3] - points[1], points[2] - points[0]) : 0.0;
        }
        
        public int getType()
        {
            return GRADIENT;
        }
    }

    private static final class ImageValue extends G2DPaintValue
    {
        private byte[] imageData;
        
        public ImageValue(byte[] imageData)
        {
            this.imageData = imageData;
        }

        public byte[] getImageData()
        {
            return imageData;
        }
        
        public int getType()
        {
            return IMAGE;
        }
    }
}
