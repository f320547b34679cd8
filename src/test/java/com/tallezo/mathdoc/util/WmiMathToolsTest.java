package com.tallezo.mathdoc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WmiMathToolsTest
{
    /** The code under test cancels the shared caret blink timer; the later tests' carets need one. */
    @AfterEach
    void restoreCaretTimer()
    {
        com.tallezo.mathdoc.view.WmiCaret.resetTimer();
    }

    private static final String X = "<math><mi>x</mi></math>";
    private static final String SUM = "<math><mrow><mi>x</mi><mo>+</mo><mi>y</mi><mo>+</mo><mn>12345</mn></mrow></math>";
    private static final String FRACTION = "<math><mfrac><mi>a</mi><mi>b</mi></mfrac></math>";

    private static boolean hasInk(BufferedImage image)
    {
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) return true;
        return false;
    }

    @Test
    void mathMLBecomesAGifFileAndAnImage(@TempDir Path dir) throws Exception
    {
        File gif = dir.resolve("sum.gif").toFile();
        assertTrue(WmiMathTools.convertMathMLToGIF(SUM, 500, gif.getPath()));
        BufferedImage written = ImageIO.read(gif);
        assertNotNull(written, "a GIF was written");
        assertTrue(hasInk(written));
        BufferedImage image = WmiMathTools.convertMathMLToImage(SUM, 500);
        assertEquals(written.getWidth(), image.getWidth());
        assertTrue(hasInk(image));
    }

    @Test
    void dimensionsGrowWithTheExpression() throws Exception
    {
        // [baseline, width, height]
        int[] x = WmiMathTools.getImageDimensions(X, 500);
        int[] sum = WmiMathTools.getImageDimensions(SUM, 500);
        int[] fraction = WmiMathTools.getImageDimensions(FRACTION, 500);
        assertTrue(x[1] > 0 && x[2] > 0);
        assertTrue(sum[1] > x[1], "wider for a longer expression");
        assertTrue(fraction[2] > x[2], "taller for a fraction");
        assertTrue(fraction[0] > x[0], "baseline lower for a fraction");
    }

    @Test
    void mathMLToDotMAndTypeMKAndDotMToJpegBytes() throws Exception
    {
        assertTrue(WmiMathTools.convertMathMLToTypeMK(SUM).contains("12345"));
        String dotM = new String(Base64.getMimeDecoder().decode(WmiMathTools.convertMathMLToDotM(SUM)));
        byte[] jpeg = WmiMathTools.convertMathToByteArray(dotM, 500);
        assertNotNull(jpeg);
        assertEquals((byte)0xFF, jpeg[0]);
        assertEquals((byte)0xD8, jpeg[1]);
        assertTrue(hasInk(ImageIO.read(new ByteArrayInputStream(jpeg))));
    }
}
