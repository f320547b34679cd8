/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec of the old Sun JPEG codec, which current
 * JDKs no longer carry. The encoder it makes hands the work on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec
{
    private JPEGCodec()
    {
    }

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream dest)
    {
        return new JPEGImageEncoder()
        {
            public void encode(BufferedImage image) throws IOException
            {
                // JPEG has no alpha channel: such images are flattened to RGB first.
                if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM)
                {
                    BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = rgb.createGraphics();
                    g.drawImage(image, 0, 0, null);
                    g.dispose();
                    image = rgb;
                }
                if (!ImageIO.write(image, "jpeg", dest))
                {
                    throw new IOException("no JPEG writer available");
                }
                dest.flush();
            }
        };
    }
}
