/*
 * Stand-in for javax.media.jai.JAI (Java Advanced Imaging), which no Maven repository here
 * serves. Only the operations the program calls; image files are written through javax.imageio.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JAI
{
    private JAI()
    {
    }

    /**
     * Runs the named operation on a source image. "filestore" writes the image to the file
     * named by <code>param1</code> in the format named by <code>param2</code> (e.g. "JPEG").
     *
     * @return the source image
     */
    public static RenderedImage create(String opName, RenderedImage source, Object param1, Object param2)
    {
        if (!"filestore".equalsIgnoreCase(opName))
        {
            throw new IllegalArgumentException("JAI operation not available: " + opName);
        }
        String format = param2 == null ? "TIFF" : param2.toString();
        RenderedImage image = source;
        if (format.equalsIgnoreCase("JPEG") && source.getColorModel().hasAlpha())
        {
            // JPEG has no alpha channel: flatten to RGB first.
            BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawRenderedImage(source, null);
            g.dispose();
            image = rgb;
        }
        try
        {
            if (!ImageIO.write(image, format, new File(param1.toString())))
            {
                throw new IllegalArgumentException("no image writer for format " + format);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return source;
    }

    /**
     * Runs the named operation on one parameter. "stream" decodes the image held by the
     * parameter, an input stream (WmiClipboardManager passes a MemoryCacheSeekableStream).
     */
    public static RenderedImage create(String opName, Object param)
    {
        if (!"stream".equalsIgnoreCase(opName))
        {
            throw new IllegalArgumentException("JAI operation not available: " + opName);
        }
        try
        {
            RenderedImage image = ImageIO.read((java.io.InputStream) param);
            if (image == null)
            {
                throw new IllegalArgumentException("no image reader for the stream");
            }
            return image;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the named operation on a parameter block. "encode" writes the block's source image to
     * the output stream given as its first parameter, in the format named by its second parameter
     * (e.g. "BMP"). The rendering hints are not used.
     *
     * @return the source image
     */
    public static RenderedImage create(String opName, ParameterBlock params, RenderingHints hints)
    {
        if (!"encode".equalsIgnoreCase(opName))
        {
            throw new IllegalArgumentException("JAI operation not available: " + opName);
        }
        RenderedImage source = (RenderedImage) params.getSource(0);
        String format = params.getNumParameters() > 1 ? params.getObjectParameter(1).toString() : "TIFF";
        RenderedImage image = source;
        if (source.getColorModel().hasAlpha() && !format.equalsIgnoreCase("PNG") && !format.equalsIgnoreCase("TIFF"))
        {
            // BMP and JPEG have no alpha channel: flatten to RGB first.
            BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawRenderedImage(source, null);
            g.dispose();
            image = rgb;
        }
        try
        {
            if (!ImageIO.write(image, format, (OutputStream) params.getObjectParameter(0)))
            {
                throw new IllegalArgumentException("no image writer for format " + format);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return source;
    }
}
