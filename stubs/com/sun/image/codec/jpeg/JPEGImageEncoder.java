/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder of the old Sun JPEG codec, which
 * current JDKs no longer carry. Only the member the program calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder
{
    /**
     * Writes the image as JPEG data to the encoder's stream.
     */
    void encode(BufferedImage image) throws IOException;
}
