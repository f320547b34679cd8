package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.GifExport;
import com.tallezo.util.RuntimePlatform;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Utility methods for creating and exporting raster images.
 *
 */
public class WmiImageUtilities
{
    private WmiImageUtilities()
    {
        // Do nothing except hide the constructor.
    }
    
    /**
     * Returns the same instance when it is already TYPE_INT_RGB. Otherwise it draws it into a new
     * image of that type, which has no alpha channel.
     */
    public static BufferedImage convertToRGBImage(BufferedImage img)
    {
        BufferedImage im = img;
        
        if (img.getType() != BufferedImage.TYPE_INT_RGB){
            im = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            im.createGraphics().drawImage(img, 0, 0, null);
        }
        
        return im; 
    }
    
    /**
     * Exports the given image to the given OutputStream in the given format
     * @return true, if the export was a success; false otherwise
     */
    public static boolean exportToFormat(BufferedImage img, OutputStream out, String fmt)
    {
        boolean success = false;
        
        // On Mac, convert to an opaque RGB image before writing.
        if (RuntimePlatform.isMac()){
            // The conversion produces a separate image when one is needed, leaving the caller's
            // image as is.
            img = WmiImageUtilities.convertToRGBImage(img);
        }
        
        try {
            // ImageIO.write returns false when no writer exists for fmt. I/O errors are logged and
            // also give false.
            success = ImageIO.write(img, fmt, out);
        } catch (IOException e) {
            WmiErrorLog.log(e);
        }
        
        return success;
    }
    
    /**
     * Exports the given image to the given filename in the given format
     * @return true, if the export was a success; false otherwise
     */
    public static boolean exportToFormat(BufferedImage img, String filename, String fmt)
    {
        boolean success = false;
        
        // The stream is closed even if writing throws. A failure to open or close the file gives
        // false without logging.
        try (FileOutputStream fout = new FileOutputStream(filename)) {
            success = exportToFormat(img, fout, fmt);
        } catch (IOException e) {
            // Do nothing
        }
        
        return success;
    }
    
    public static Rectangle exportToJPG(BufferedImage image, String filename)
    {
        boolean success;
        Rectangle size = null;
        
        if (image != null) {
            // Returns the image size at origin 0,0 on success. Returns null for a null image or a
            // failed write.
            success = exportToFormat(image, filename, "JPEG");
            if (success) {
                size = new Rectangle(image.getWidth(), image.getHeight());
            }
        }
        
        return size;
    }

    public static Rectangle exportToBMP(BufferedImage image, String filename)
    {
        boolean success;
        Rectangle size = null;
        
        if (image != null) {
            success = exportToFormat(image, filename, "BMP");
            if (success) {
                size = new Rectangle(image.getWidth(), image.getHeight());
            }
        }
        
        return size;
    }

    /**
     * Export a series of images as an animated GIF. This method should be used if
     * each frame is going to be sequential. A total of <code>frames.length*frameDelay</code>
     * will be contained in the resulting animation. Each frame will be displayed for
     * <code>frameDelay</code> 100ths of a second. This is the time unit used by the
     * GraphicsMetadata class.
     */
    public static boolean exportToGIF(BufferedImage[] images, int direction, int delay, OutputStream os)
    {
        // The direction is ignored and the color count is fixed at 256.
        return exportToGIF(images, direction, delay, os, 256);
    }

    /**
     * Export a series of images as an animated GIF. This method should be used if
     * each frame is going to be sequential. A total of <code>frames.length*frameDelay</code>
     * will be contained in the resulting animation. Each frame will be displayed for
     * <code>frameDelay</code> 100ths of a second. This is the time unit used by the
     * GraphicsMetadata class. The direction and color count are not used.
     */
    public static boolean exportToGIF(BufferedImage[] images, int direction, int delay, OutputStream os, int colors)
    {
        if (images == null) {
            return false;
        }
        if (images.length < 1) {
            return false;
        }
        // direction and colors are dropped, and the three-argument overload always uses 256
        // colors.
        return WmiImageUtilities.exportToGIF(images, delay, os);
    }

    /**
     * Export a series of images as an animated GIF. This method saves an animated GIF
     * using a 256 color palette. This method should be used if
     * each frame is going to be sequential. A total of <code>frames.length*frameDelay</code>
     * will be contained in the resulting animation. Each frame will be displayed for
     * <code>frameDelay</code> 100ths of a second. This is the time unit used by the
     * GraphicsMetadata class.
     * @param images The frames of the animation
     * @param delay The number of hundredths of a second to display each frame
     * @param out The GIF output is written to this OutputStream
     * @return True if the GIF creation succeeded and false otherwise.
     */
    public static boolean exportToGIF(BufferedImage[] images, int delay, OutputStream out)
    {
        return exportToGIF(images, delay, out, 256);
    }
    
    /**
     * Export a series of images as an animated GIF. This method saves an animated GIF
     * using a specified color palette. This method should be used if
     * each frame is going to be sequential. A total of <code>frames.length*frameDelay</code>
     * will be contained in the resulting animation. Each frame will be displayed for
     * <code>frameDelay</code> 100ths of a second. This is the time unit used by the
     * GraphicsMetadata class.
     * @param images The frames of the animation
     * @param delay The number of hundredths of a second to display each frame
     * @param out The GIF output is written to this OutputStream
     * @param colors The maximum number of colors in the image palete. Valid values are 1-256
     * @return True if the GIF creation succeeded and false otherwise.
     */
    public static boolean exportToGIF(BufferedImage[] images, int delay, OutputStream out, int colors)
    {
        if (images == null || (images.length<1)) {
            return false;
        }

        // On Mac, convert each frame to an opaque RGB image.
        if (RuntimePlatform.isMac()){
            for (int i = 0; i < images.length; i++) {
                // This replaces entries in the caller's array, so callers see the converted frames
                // afterwards.
                images[i] = WmiImageUtilities.convertToRGBImage(images[i]);
            }
        }
        GifExport gifx = new GifExport(images, delay, colors);
        return gifx.export(out);
    }

    /**
     * Export an image as an animated GIF.
     * @param image The image to export
     * @param out The GIF output is written to this OutputStream
     * @return True if the GIF creation succeeded and false otherwise.
     */
    public static boolean exportToGIF(BufferedImage image, OutputStream out)
    {
        // A single frame with a delay of 0.
        return exportToGIF(new BufferedImage[]{image}, 0, out);
    }
    
    /**
     * Export an image as an animated GIF.
     * @param image The image to export
     * @param filename The filename of the file to write to
     * @return True if the GIF creation succeeded and false otherwise.
     */
    public static boolean exportToGIF(BufferedImage image, String filename)
    {
        return exportToGIF(new BufferedImage[]{image}, 0, filename);
    }

    /**
     * Export a series of images as an animated GIF. This method should be used if
     * each frame is going to be sequential. A total of <code>frames.length*frameDelay</code>
     * will be contained in the resulting animation. Each frame will be displayed for
     * <code>frameDelay</code> 100ths of a second. This is the time unit used by the
     * GraphicsMetadata class.
     */
    public static boolean exportToGIF(BufferedImage[] images, int delay, String filename)
    {

        boolean success = false;

        try (FileOutputStream fos = new FileOutputStream(filename)) {
            success = WmiImageUtilities.exportToGIF(images, delay, fos);
        }
        catch (IOException e) {
            WmiErrorLog.log(e);
        }
        
        return success;
    }

    /**
     * Create an empty image object.
     *
     * @param width the width, in pixels, of the new image.
     * @param height the height, in pixels, of the new image.
     * @return a new BufferedImage of the appropriate requested size.
     */
    public static BufferedImage createImageObject(int width, int height)
    {
        // BufferedImage rejects sizes of zero or less, so these are raised to 1. For example, 0 by
        // 5 becomes 1 by 5.
        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }

        // on Mac use TYPE_INT_RGB
        int type;
        if (RuntimePlatform.isMac()){
            type = BufferedImage.TYPE_INT_RGB;
        }else{
            // TYPE_BYTE_INDEXED images get a default 256-color palette.
            type = BufferedImage.TYPE_BYTE_INDEXED;
        }
        return new BufferedImage(width, height, type);
    }

    /**
     * Intended to convert image data to an EPS file; currently does nothing.
     */
    public static void renderImageToPostscript(RenderedImage image, String filename)
    {
    }

    /**
     * Intended to convert image data to an EPS file; currently does nothing.
     */
    public static void renderImageToPostscript(RenderedImage image, File file)
    {
    }
    
    /**
     * Create a BufferedImage from the supplied array of bytes.
     * @param data an array of bytes representing the image
     * @return a BufferedImage created from the supplied byte array
     */
    public static BufferedImage createBufferedImage(byte[] data) throws IOException
    {
        // ImageIO.read returns null, not an exception, when no reader recognizes the data.
        return ImageIO.read(new ByteArrayInputStream(data));
    }
}
