/*
 * Tests the WmiMathTools conversions: MathML and DotM drawn as GIF files, images and JPEG bytes,
 * measured as [baseline, width, height] arrays, and converted to DotM and TypeMK text. Most tests
 * compare two renderings rather than fixed pixel counts, so a formula written two ways must
 * measure or colour alike. The pixel helpers count any pixel whose RGB is not pure white as ink
 * and ignore the alpha byte. Methods run in annotated order so that the Order(1) test makes the
 * run's first conversions. The last two tests drive the nested WmiMathToolsTest program, redirect
 * a standard stream while it runs and always shut its kernel connection down.
 */
package com.tallezo.mathdoc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WmiMathToolsTest
{
    /** The code under test cancels the shared caret blink timer; the later tests' carets need one. */
    @AfterEach
    void restoreCaretTimer()
    {
        com.tallezo.mathdoc.view.WmiCaret.resetTimer();
        // The flag is static, so a value left set by one test would carry into every later one;
        // false keeps stretchy operators enabled for the next test.
        com.tallezo.mathdoc.model.math.WmiMathOperatorModel.disableStretchyOps = false;
    }

    /**
     * The smallest formula: the size tests use it as the reference the other formulas must exceed.
     */
    private static final String X = "<math><mi>x</mi></math>";
    /**
     * The 12345 gives the text conversions a literal that their output must contain.
     */
    private static final String SUM = "<math><mrow><mi>x</mi><mo>+</mo><mi>y</mi><mo>+</mo><mn>12345</mn></mrow></math>";
    /**
     * A flat row of ten identifiers joined by nine plus signs, wide enough for the line-breaking
     * tests to break at narrow widths.
     */
    private static final String LONG_SUM = "<math><mrow><mi>a</mi><mo>+</mo><mi>b</mi><mo>+</mo><mi>c</mi><mo>+</mo><mi>d</mi><mo>+</mo><mi>e</mi>"
            + "<mo>+</mo><mi>f</mi><mo>+</mo><mi>g</mi><mo>+</mo><mi>h</mi><mo>+</mo><mi>i</mi><mo>+</mo><mi>j</mi></mrow></math>";
    private static final String FRACTION = "<math><mfrac><mi>a</mi><mi>b</mi></mfrac></math>";

    /**
     * The parentheses are separate operators around a fraction, so their height shows whether they
     * were stretched to the fraction's height.
     */
    private static final String PAREN_FRACTION = "<math><mrow><mo>(</mo><mfrac><mi>a</mi><mi>b</mi></mfrac><mo>)</mo></mrow></math>";

    /** The rows with ink in the first inked column: the height of the opening parenthesis. */
    private static int firstColumnInkHeight(BufferedImage image)
    {
        // Columns are scanned left to right and the count from the first column with any ink is
        // returned; it counts inked pixels, not the span between them, and an all-white image
        // gives 0.
        for (int x = 0; x < image.getWidth(); x++)
        {
            int rows = 0;
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) rows++;
            // The first inked column ends the scan, so later, taller columns never affect the
            // result.
            if (rows > 0) return rows;
        }
        return 0;
    }

    private static boolean hasInk(BufferedImage image)
    {
        // Returns at the first non-white pixel, so a fully white image is the only case that scans
        // every pixel.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) return true;
        return false;
    }

    @Test
    void mathMLBecomesAGifFileAndAnImage(@TempDir Path dir) throws Exception
    {
        File gif = dir.resolve("sum.gif").toFile();
        // The file and the in-memory image are made at the same break width of 500, so equal
        // widths show both paths share one layout.
        assertTrue(WmiMathTools.convertMathMLToGIF(SUM, 500, gif.getPath()));
        BufferedImage written = ImageIO.read(gif);
        assertNotNull(written, "a GIF was written");
        assertTrue(hasInk(written));
        BufferedImage image = WmiMathTools.convertMathMLToImage(SUM, 500);
        assertEquals(written.getWidth(), image.getWidth());
        assertTrue(hasInk(image));
    }

    @Test
    void aBoxedFormulaBecomesAGifWithItsBox(@TempDir Path dir) throws Exception
    {
        File gif = dir.resolve("box.gif").toFile();
        WmiMathTools.convertMathMLToGIF("<math><menclose notation='box'><mi>x</mi><mo>+</mo><mn>1</mn></menclose></math>", 500, gif.getPath());
        BufferedImage written = ImageIO.read(gif);
        assertNotNull(written, "a GIF was written");
        // The box's left side is the first inked column; it must cover more than three quarters of
        // the height, e.g. an image 40 pixels high needs a side of at least 31 pixels (40 * 3 / 4
        // = 30 in integer arithmetic).
        int side = firstColumnInkHeight(written);
        assertTrue(side > written.getHeight() * 3 / 4, "the box's left side: " + side + " of " + written.getHeight());
    }

    @Test
    void parenthesesStretchAroundAFractionUnlessStretchyOperatorsAreDisabled() throws Exception
    {
        // The third argument disables stretchy operators when true, so this call stretches and the
        // next one does not.
        int stretched = firstColumnInkHeight(WmiMathTools.convertMathMLToImage(PAREN_FRACTION, 500, false));
        int plain = firstColumnInkHeight(WmiMathTools.convertMathMLToImage(PAREN_FRACTION, 500, true));
        assertTrue(plain < stretched, plain + " < " + stretched);
        // A third stretched rendering must match the first, which fails if the disabled call left
        // stretchy operators switched off.
        assertEquals(stretched, firstColumnInkHeight(WmiMathTools.convertMathMLToImage(PAREN_FRACTION, 500, false)), "stretchy again");
    }

    @Test
    void dimensionsGrowWithTheExpression() throws Exception
    {
        // [baseline, width, height]
        int[] x = WmiMathTools.getImageDimensions(X, 500);
        int[] sum = WmiMathTools.getImageDimensions(SUM, 500);
        int[] fraction = WmiMathTools.getImageDimensions(FRACTION, 500);
        // Index 1 is the width and index 2 the height, as the comment above gives.
        assertTrue(x[1] > 0 && x[2] > 0);
        assertTrue(sum[1] > x[1], "wider for a longer expression");
        assertTrue(fraction[2] > x[2], "taller for a fraction");
        // The baseline is measured down from the top, so a numerator above it gives the fraction a
        // larger value.
        assertTrue(fraction[0] > x[0], "baseline lower for a fraction");
    }

    @Test
    void aFloatInScientificNotationFromDotMIsBracketedAsAPowerBase() throws Exception
    {
        // (1.5e20)^x as DotM: drawn 1.5 times 10^20 in brackets, raised to x, not 1.5 times 10^(20^x)
        String dotM = new String(Base64.getMimeDecoder().decode("KSQiIzoiIz4lInhH"));
        // The explicitly fenced MathML gives the expected size; width and height are joined into
        // one string so a failure shows both numbers.
        int[] fenced = WmiMathTools.getImageDimensions("<math><msup><mfenced><mrow><mn>1.5</mn><mo>&sdot;</mo>"
                + "<msup><mn>10</mn><mn>20</mn></msup></mrow></mfenced><mi>x</mi></msup></math>", 500);
        int[] shown = WmiMathTools.getImageDimensions(dotM, 500);
        assertEquals(fenced[1] + "x" + fenced[2], shown[1] + "x" + shown[2], "as wide as with its brackets");
        // the same with 1.5e20 a hardware float (HFloat)
        shown = WmiMathTools.getImageDimensions(new String(Base64.getMimeDecoder().decode("KV00NDIwNDM1NjFBODgyOTMwJSJ4Rw==")), 500);
        assertEquals(fenced[1] + "x" + fenced[2], shown[1] + "x" + shown[2], "the HFloat as wide as with its brackets");
    }

    @Test
    void aTokenSizeGivenWithAUnitIsTheSizeOfTheSameNumber() throws Exception
    {
        // A bare number and the same number in points must give the same width and height.
        int[] plain = WmiMathTools.getImageDimensions("<math><mi mathsize='24'>x</mi></math>", 500);
        int[] inPoints = WmiMathTools.getImageDimensions("<math><mi mathsize='24pt'>x</mi></math>", 500);
        assertEquals(plain[1] + "x" + plain[2], inPoints[1] + "x" + inPoints[2]);
    }

    @Test
    void anOperatorWrittenAsACharacterReferenceIsDrawnAsItsNamedEntity() throws Exception
    {
        String[][] rows = {
                // as the kernel stand-in writes a minus: spaced as a binary minus
                { "<math><mi>r</mi><mo>&#x2212;</mo><mn>1</mn></math>", "<math><mi>r</mi><mo>&minus;</mo><mn>1</mn></math>" },
                // a large operator with its limits under and over it
                { "<math><munderover><mo>&#x2211;</mo><mi>i</mi><mi>n</mi></munderover><mi>i</mi></math>",
                  "<math><munderover><mo>&sum;</mo><mi>i</mi><mi>n</mi></munderover><mi>i</mi></math>" },
        };
        for (String[] row : rows)
        {
            // Unlike the other size checks, this one also compares the baseline, since a binary
            // minus and a large operator with limits change vertical placement too.
            int[] reference = WmiMathTools.getImageDimensions(row[0], 500);
            int[] named = WmiMathTools.getImageDimensions(row[1], 500);
            assertEquals(named[0] + ", " + named[1] + "x" + named[2], reference[0] + ", " + reference[1] + "x" + reference[2], row[0]);
        }
    }

    /** The colours drawn in the image, other than white. */
    private static java.util.Set<Integer> inkColours(BufferedImage image)
    {
        // A TreeSet keeps each colour once and in order, so two images compare equal by which
        // colours they use, whatever the pixel counts.
        java.util.Set<Integer> colours = new java.util.TreeSet<Integer>();
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) colours.add(image.getRGB(x, y) & 0xFFFFFF);
        return colours;
    }

    @Test
    void aShortHexColourDoublesItsDigitsAndAnUnknownStyleColourLeavesTheMathVisible() throws Exception
    {
        // Both renderings go through the same antialiasing, so equal colour sets show the
        // three-digit form gave the same colour as the six-digit one.
        assertEquals(inkColours(WmiMathTools.convertMathMLToImage("<math><mi mathcolor='#888888'>x</mi></math>", 500)),
                     inkColours(WmiMathTools.convertMathMLToImage("<math><mi mathcolor='#888'>x</mi></math>", 500)));
        // An unknown colour name is only required to leave ink, not any particular colour.
        assertTrue(hasInk(WmiMathTools.convertMathMLToImage("<math><mstyle mathcolor='nosuch'><mi>x</mi></mstyle></math>", 500)));
        assertEquals(inkColours(WmiMathTools.convertMathMLToImage("<math><mstyle mathcolor='#ff0000'><mi>x</mi></mstyle></math>", 500)),
                     inkColours(WmiMathTools.convertMathMLToImage("<math><mstyle mathcolor='#f00'><mi>x</mi></mstyle></math>", 500)));
    }

    @Test
    void anInnerStyleWinsOverItsOuterStyleForItsContent() throws Exception
    {
        java.util.Set<Integer> nested = inkColours(WmiMathTools.convertMathMLToImage(
                "<math><mstyle mathcolor='#ff0000'><mi>a</mi><mstyle mathcolor='#0000ff'><mi>b</mi></mstyle><mi>c</mi></mstyle></math>", 500));
        // Contains rather than equals, because antialiased edges add blended colours to the set.
        assertTrue(nested.contains(0xFF0000) && nested.contains(0x0000FF), "red a and c, blue b: " + nested);
        int[] inner = WmiMathTools.getImageDimensions("<math><mstyle mathsize='10'><mstyle mathsize='30'><mi>b</mi></mstyle></mstyle></math>", 500);
        int[] alone = WmiMathTools.getImageDimensions("<math><mstyle mathsize='30'><mi>b</mi></mstyle></math>", 500);
        assertEquals(alone[1] + "x" + alone[2], inner[1] + "x" + inner[2], "the inner size");
        // Every pixel is collected here, white included, since the backgrounds rather than the ink
        // are being checked.
        java.util.Set<Integer> behind = new java.util.TreeSet<Integer>();
        BufferedImage image = WmiMathTools.convertMathMLToImage(
                "<math><mstyle mathbackground='#ffff00'><mi>a</mi><mstyle mathbackground='#00ffff'><mi>b</mi></mstyle></mstyle></math>", 500);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                behind.add(image.getRGB(x, y) & 0xFFFFFF);
        assertTrue(behind.contains(0xFFFF00) && behind.contains(0x00FFFF), "yellow behind a, cyan behind b: " + behind);
    }

    @Test
    void mathMLToDotMAndTypeMKAndDotMToJpegBytes() throws Exception
    {
        assertTrue(WmiMathTools.convertMathMLToTypeMK(SUM).contains("12345"));
        // convertMathMLToDotM returns Base64 text, which is decoded to get the DotM itself.
        String dotM = new String(Base64.getMimeDecoder().decode(WmiMathTools.convertMathMLToDotM(SUM)));
        // The 500 is the break width, as in the other conversions.
        byte[] jpeg = WmiMathTools.convertMathToByteArray(dotM, 500);
        assertNotNull(jpeg);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so these two bytes show the result is a
        // JPEG stream.
        assertEquals((byte)0xFF, jpeg[0]);
        assertEquals((byte)0xD8, jpeg[1]);
        assertTrue(hasInk(ImageIO.read(new ByteArrayInputStream(jpeg))));
    }

    /** First: the attribute dags of a run's first conversions are kept (30 of them) and reused for equal values. */
    @Test
    @Order(1)
    void mathMLTurnedIntoDotMIsDrawnAsTheMathML() throws Exception
    {
        String[] rows = {
                // the error's content, not an empty error
                "<math><merror><mi>x</mi><mo>+</mo><mn>1</mn></merror></math>",
                // x made 2em wide; converted first, so the next row's equal number is not taken for it
                "<math><mpadded width='2em'><mi>x</mi></mpadded><mi>y</mi></math>",
                // x widened by 2em (a relative width), not made 2em wide
                "<math><mpadded width='+2em'><mi>x</mi></mpadded><mi>y</mi></math>",
        };
        for (String mathML : rows)
        {
            // Each row is drawn from its MathML and again from its DotM round trip; rows run in
            // array order, which the second row's comment depends on.
            int[] drawn = WmiMathTools.getImageDimensions(mathML, 500);
            int[] throughDotM = WmiMathTools.getImageDimensions(new String(Base64.getMimeDecoder().decode(WmiMathTools.convertMathMLToDotM(mathML))), 500);
            assertEquals(drawn[1] + "x" + drawn[2], throughDotM[1] + "x" + throughDotM[2], mathML);
        }
    }

    @Test
    void dotMWiderThanTheBreakWidthBecomesJpegBytesBrokenOverLines() throws Exception
    {
        String dotM = new String(Base64.getMimeDecoder().decode(WmiMathTools.convertMathMLToDotM(LONG_SUM)));
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(WmiMathTools.convertMathToByteArray(dotM, 100)));
        // At break width 100 the expected width is 106: the break width plus 3 pixels of padding
        // on each side.
        assertEquals(100 + 2 * 3, jpeg.getWidth(), "the break width and its padding");
        assertTrue(hasInk(jpeg));
    }

    /** WmiMathToolsTest on the kernel stand-in, which answers a DotM-input command with its own text. */
    @Test
    @Timeout(120)
    void theTestProgramMeasuresTheFormulaAfterAFailedOneAtItsOwnBreakWidth() throws Exception
    {
        // The kernel binary path property is set to a path resolved now, before the tester starts
        // its kernel connection.
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        String dotM = new String(Base64.getMimeDecoder().decode(WmiMathTools.convertMathMLToDotM(LONG_SUM)));
        WmiMathTools.WmiMathToolsTest tester = new WmiMathTools.WmiMathToolsTest();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer once runTests returns.
        System.setOut(new PrintStream(printed, true));
        try
        {
            // "int(x,x)" is no DotM: its conversion throws. The second formula is in row 2 (break width 400).
            tester.runTests(new String[][] { { "int(x,x)" }, { dotM } }, "input=dotm", "output=dimensions", "stretchy=false");
        }
        finally
        {
            System.setOut(out);
            // Shutting down in finally closes the kernel connection even when runTests throws.
            com.tallezo.client.KernelProxy.getInstance().shutdownConnection(tester.getKernelID());
        }
        // The expected line is "baseline, width, height" at break width 400; the comparison with
        // the trimmed output holds only if the failing first formula printed nothing to standard
        // output.
        int[] atRowWidth = WmiMathTools.getImageDimensions(dotM, 400);
        assertEquals(atRowWidth[0] + ", " + atRowWidth[1] + ", " + atRowWidth[2], printed.toString().trim());
    }

    /** WmiMathToolsTest writing GIFs from DotM; the formula that fails comes after one that was drawn. */
    @Test
    @Timeout(120)
    void theTestProgramPassesOverAFailedFormulaAfterADrawnOneWithoutAnError(@TempDir Path home) throws Exception
    {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        String dotM = new String(Base64.getMimeDecoder().decode(WmiMathTools.convertMathMLToDotM(SUM)));
        String userHome = System.getProperty("user.home");
        // user.home points at the temporary directory because the tester writes its numbered
        // result GIFs there, as the file checks below read them.
        System.setProperty("user.home", home.toString());
        WmiMathTools.WmiMathToolsTest tester = new WmiMathTools.WmiMathToolsTest();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured so that an exception printed for the failing formula can be
        // detected.
        System.setErr(new PrintStream(printed, true));
        try
        {
            // "int(x,x)" is no DotM: convertDotMToGIF gives false for it, with nothing printed.
            tester.runTests(new String[][] { { dotM }, { "int(x,x)" } }, "input=dotm", "output=gif", "stretchy=false");
        }
        finally
        {
            System.setErr(err);
            // The real home directory is restored in finally so that later tests do not write into
            // the temporary one.
            System.setProperty("user.home", userHome);
            com.tallezo.client.KernelProxy.getInstance().shutdownConnection(tester.getKernelID());
        }
        assertNotNull(ImageIO.read(home.resolve("MathToolsResult_1.gif").toFile()), "the first formula's GIF");
        // The second formula fails, so no file numbered 2 may exist.
        assertFalse(home.resolve("MathToolsResult_2.gif").toFile().exists());
        assertFalse(printed.toString().contains("NullPointerException"), printed.toString());
    }
}
