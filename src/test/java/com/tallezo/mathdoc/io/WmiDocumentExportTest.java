package com.tallezo.mathdoc.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.io.html.WmiHTMLFormatter;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.io.rtf.WmiRTFFormatter;
import com.tallezo.mathdoc.io.text.WmiAbstractTextFormatter;
import com.tallezo.mathdoc.io.text.WmiAbstractTextParser;
import com.tallezo.mathdoc.io.xml.WmiXMLExportFormatter;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.util.PlotExportFactory;
import com.tallezo.mathdoc.util.WmiFileWriter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.Base64Encoder;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A document exported by the HTML, RTF, text and XML formatters, and read back by the text
 * parser. The text and XML formatters and the text parser are abstract in the program, so the
 * test completes them with the one member each lacks.
 */
class WmiDocumentExportTest {

    private static final String TEXT = "Hello <world> & more\nsecond line\n";

    static WmiMathDocumentModel importText(String text) throws Exception {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        WmiModelLock.writeLock(doc, true);
        new WmiAbstractTextParser() {
            protected boolean isLineValid(String line) {
                return true;
            }
        }.parse(new StringReader(text), doc, 0);
        return doc;
    }

    static String exportText(WmiMathDocumentModel doc) throws Exception {
        StringWriter writer = new StringWriter();
        new WmiAbstractTextFormatter() {
            public void writeMathModel(WmiMathModel math) {
            }
        }.format(writer, doc);
        return writer.toString();
    }

    @Test
    void mathIsExportedToRtfAsAMetafilePicture() throws Exception {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        WmiModelLock.writeLock(doc, true);
        try {
            new WmiMathMLImportParser().parse(new StringReader("<math><mi>x</mi><mo>+</mo><mfrac><mn>1</mn><mi>y</mi></mfrac></math>"), doc, 0);
            WmiMathDocumentView view = new WmiMathDocumentView(doc, new WmiIndexedViewFactory());
            StringWriter rtf = new StringWriter();
            new WmiRTFFormatter(view).format(rtf, ((WmiCompositeModel) doc.getChild(0)).getChild(0));
            // a picture shown as wide and high as the laid-out math (goal size in twips), holding a metafile
            assertTrue(rtf.toString().matches("(?s)\\s*\\{\\\\pict\\\\wmetafile6\\\\picw([1-9][0-9]*)\\\\pich([1-9][0-9]*)\\\\picwgoal\\1\\\\pichgoal\\2\\\\dn-?[0-9]+\\s*010009000003.*\\}"),
                rtf.toString().substring(0, 80));
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @Test
    void mathIsExportedToHtmlAsAnImageOfItsOwnSize(@TempDir Path dir) throws Exception {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        WmiModelLock.writeLock(doc, true);
        try {
            new WmiMathMLImportParser().parse(new StringReader("<math><mi>x</mi><mo>+</mo><mfrac><mn>1</mn><mi>y</mi></mfrac></math>"), doc, 0);
            File html = dir.resolve("math.html").toFile();
            new WmiHTMLFormatter(new WmiMathDocumentView(doc, new WmiIndexedViewFactory())).format(new WmiFileWriter(html), doc);
            String out = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
            // with no maximum width set, the tag keeps the image's own (positive) size
            java.awt.image.BufferedImage gif = javax.imageio.ImageIO.read(dir.resolve("math_1.gif").toFile());
            assertTrue(out.contains("<img src=\"math_1.gif\" width=\"" + gif.getWidth() + "\" height=\"" + gif.getHeight() + "\""), out);

            // the same math after text in one paragraph: the image holds the math only, not the text
            WmiCompositeModel paragraph = (WmiCompositeModel) importText("The value of \n").getChild(0);
            WmiModel math = ((WmiCompositeModel) doc.getChild(0)).getChild(0);
            ((WmiCompositeModel) doc.getChild(0)).removeChild(0);
            paragraph.appendChild(math);
            paragraph.getDocument().update(null);
            new WmiHTMLFormatter(new WmiMathDocumentView(paragraph.getDocument(), new WmiIndexedViewFactory())).format(new WmiFileWriter(dir.resolve("inline.html").toFile()), paragraph.getDocument());
            assertEquals(gif.getWidth(), javax.imageio.ImageIO.read(dir.resolve("inline_1.gif").toFile()).getWidth());

            // math holding non-ASCII text: its alt text is in the charset the header names, as the text is
            WmiMathDocumentModel words = new WmiMathDocumentModel();
            WmiModelLock.writeLock(words, true);
            new WmiMathMLImportParser().parse(new StringReader("<math><mtext>caf\u00e9 \u03b1</mtext></math>"), words, 0);
            new WmiHTMLFormatter(new WmiMathDocumentView(words, new WmiIndexedViewFactory())).format(new WmiFileWriter(dir.resolve("words.html").toFile()), words);
            WmiModelLock.writeUnlock(words);
            out = new String(Files.readAllBytes(dir.resolve("words.html")), StandardCharsets.UTF_8);
            assertTrue(out.contains("charset=utf-8") && out.contains("alt=\"Typesetting:-mtext(&quot;caf\u00e9 \u03b1&quot;"), out);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @Test
    void plot2DIsExportedToRtfAndHtmlAsAPicture(@TempDir Path dir) throws Exception {
        // a paragraph holding the 2-D plot of the host example's DotM file, built as the host builds it
        WmiMathDocumentView view = new WmiMathDocumentView();
        WmiMathDocumentModel doc = (WmiMathDocumentModel) view.getModel();
        WmiModel plot = new PlotExportFactory() {
            protected WmiMathDocumentModel createDocumentModel() {
                return doc;
            }
        }.createView(DagBuilder.createDag(new String(Files.readAllBytes(Path.of("stubs/plothost/two-curves.m")), "ISO-8859-1")), null, true, 400, 300).getModel();
        WmiModelLock.writeLock(doc, true);
        try {
            WmiParagraphModel paragraph = new WmiParagraphModel(doc);
            paragraph.appendChild(plot);
            doc.appendChild(paragraph);
            doc.update(null);
            StringWriter rtf = new StringWriter();
            new WmiRTFFormatter(view).format(rtf, doc);
            // the paragraph holds one picture, a metafile of the plot's 400 x 300 pixels (15 twips a pixel, twice)
            assertTrue(rtf.toString().matches("(?s)\\{\\\\rtf1.*\\{\\\\stylesheet\\s*\\}\\s*\\\\pard[^{}]*(\\{(?!\\\\pict)[^{}]*\\}\\s*)*\\{\\\\pict\\\\wmetafile8\\\\picw12000\\\\pich9000\\s*010009000003[^{}]*\\}(\\{(?!\\\\pict)[^{}]*\\}\\s*)*\\\\par\\s*\\}"),
                rtf.toString());
            // the same plot in HTML: an image of it, as for math, in the plot's own 400 : 300 shape (not stretched to twice its height)
            File html = dir.resolve("plot.html").toFile();
            new WmiHTMLFormatter(view).format(new WmiFileWriter(html), doc);
            String out = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
            java.awt.image.BufferedImage gif = javax.imageio.ImageIO.read(dir.resolve("plot_1.gif").toFile());
            assertTrue(out.contains("<img src=\"plot_1.gif\" width=\"" + gif.getWidth() + "\" height=\"" + gif.getHeight() + "\""), out);
            assertEquals(400 * gif.getHeight(), 300 * gif.getWidth(), gif.getWidth() + " x " + gif.getHeight());
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    /** The document's XML: its math element holds the save form (DotM) in base 64, read back as the program reads it. */
    private static String savedMath(WmiMathDocumentModel doc) throws Exception {
        StringWriter xml = new StringWriter();
        new WmiXMLExportFormatter() {
            public boolean canSetEncoder() {
                return true;
            }
        }.format(xml, doc);
        String saved = xml.toString().replaceAll("(?s).*<Math[^>]*>([^<]*)</Math>.*", "$1");
        return DagBuilder.lPrint(DagBuilder.createDag(Base64Encoder.decode(saved).getBytes()));
    }

    @Test
    void mathWithSeveralTopLevelChildrenIsSavedWholeToXml() throws Exception {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        WmiModelLock.writeLock(doc, true);
        try {
            new WmiMathMLImportParser().parse(new StringReader("<math><mi>x</mi><mo>+</mo><mfrac><mi>a</mi><mi>b</mi></mfrac></math>"), doc, 0);
            String back = savedMath(doc);
            assertTrue(back.matches("(?s).*mi\\(\"x\".*mo\\(\"\\+\".*mfrac\\(Typesetting:-mi\\(\"a\".*mi\\(\"b\".*"), back);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // min(x, y): the arguments are saved as the call's sequence, not as one list argument
        "LSUkbWluRzYkJSJ4RyUieUc=|min(x, y)",
        // int(x^2, x = 0 .. 1): the variable and range are found after the differential
        "LSUkaW50RzYkKSUieEciIiMvRiY7IiIhIiIi|int(`^`(x, 2), x = 0 .. 1)",
        // int(sin(x), x = 0 .. 1): the integrand is read past its row's input placeholder, the variable is no option
        "LSUkaW50RzYkLSUkc2luRzYjJSJ4Ry8lInhHOyIiISIiIg==|int(sin(x), x = 0 .. 1)",
        // int(x^2, x = 0 .. 1, numeric): the placeholder after the range is no side of the equation
        "LSUkaW50RzYlKSUieEciIiMvJSJ4RzsiIiEiIiIlKG51bWVyaWNH|int(`^`(x, 2), x = 0 .. 1, numeric)",
        // limit(x^2, x = a+b): the function is read past its row's input placeholder, the placeholder after the point is no option
        "LSUmbGltaXRHNiQpJSJ4RyIiIy8lInhHLCYlImFHIiIiJSJiRyIiIg==|limit(`^`(x, 2), x = `+`(a, b))",
        // limit(f(x), x = 0, left): the minus over the point is the direction, not a power
        "LSUmbGltaXRHNiUtJSJmRzYjJSJ4Ry9GKCIiISUlbGVmdEc=|limit(f(x), x = 0, left)",
        // int(a+x, x = 0 .. 1): the integrand in its brackets is saved as the sum, not as a fence
        "LSUkaW50RzYkLCYlImFHIiIiJSJ4RyIiIi8lInhHOyIiISIiIg==|int(`+`(a, x), x = 0 .. 1)",
        // int(x+y, [x = 0 .. 1, y = 0 .. 2]): the second sign is no integrand, each range is saved
        "LSUkaW50RzYkLCYlInhHIiIiJSJ5R0YnNyQvRiY7IiIhRicvRig7RiwiIiM=|int(`+`(x, y), [x = 0 .. 1, y = 0 .. 2])",
        // x^(-2) and [-1, -2/3]: a negative number is saved as its value, not as a typeset minus and digits
        "KSUieEchIiM=|`^`(x, -2)",
        "NyM2JCEiIiMhIiMiIiQ=|[-1, -`/`(2, 3)]",
        // -x: the minus before a sum's only term is saved as its scale, -1
        "LCQlInhHISIi|`+`(`-`(x))",
        // PIECEWISE([x, x < 0], [0, 0 <= x]): each row's condition is saved with its value
        "LSUqUElFQ0VXSVNFRzYkNyQlInhHMkYmIiIhNyRGKDFGKEYm|PIECEWISE([x, `<`(x, 0)], [0, `<=`(0, x)])",
        // D(f)(x): a call whose name is no identifier is read past its row's input placeholder
        "LS0lIkRHNiMlImZHNiMlInhH|(D(f))(x)",
        // x^(-1/2): the inline fraction in the exponent is read past its row's input placeholder
        "KSUieEcjISIiIiIj|`^`(x, -`/`(1, 2))",
        // diff(f(x), x) and diff(f(x, y), x, y): the d-boxes are found with and without their row's input placeholders
        "LSUlZGlmZkc2JC0lImZHNiMlInhHJSJ4Rw==|diff(f(x), x)",
        "LSUlZGlmZkc2JS0lImZHNiQlInhHJSJ5RyUieEclInlH|diff(f(x, y), x, y)",
        // diff(f(x), x, $(x, 2)): x is taken three times, not two
        "LSUlZGlmZkc2JS0lImZHNiMlInhHRigtJSIkRzYkRigiIiM=|diff(f(x), `$`(x, 3))",
        // _SERIES(a, x, n): a symbolic order is built, and the O term is found with no "+" before it
        "LSUoX1NFUklFU0c2JSUiYUclInhHJSJuRw==|_SERIES(a, x, n)",
        // _SERIES(a, x, 1) and (a, x, 2): order 1 is shown as O(x), with no superscript, and read back as order 1
        "LSUoX1NFUklFU0c2JSUiYUclInhHIiIi|_SERIES(a, x, 1)",
        "LSUoX1NFUklFU0c2JSUiYUclInhHIiIj|_SERIES(a, x, 2)",
    })
    void builtMathIsSavedWithItsValue(String dotm, String value) throws Exception {
        WmiMathDocumentModel doc = importText("The value is \n");
        try {
            // DotM in base 64, built into math as the MathML viewer builds DotM input
            Dag dag = DagBuilder.normalize(DagBuilder.createDag(Base64Encoder.decode(dotm).getBytes()));
            WmiMathWrapperModel math = new WmiMathWrapperModel(doc);
            math.appendChild(WmiMathFactory.createMathModel(doc, dag, new WmiMathContext(new WmiFontAttributeSet())));
            ((WmiCompositeModel) doc.getChild(0)).appendChild(math);
            // saved as built, before any update
            assertEquals(value, savedMath(doc));
            // updated as a shown document is, which gives its rows their input placeholders
            doc.update(null);
            assertEquals(value, savedMath(doc));
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @Test
    void anExportThatFailsWhileWritingAsideClosesItsFile(@TempDir Path dir) throws Exception {
        // text, then math whose export fails while it writes to a writer of its own: the file is
        // closed and holds the text (the pushed writer was closed in place of the file's)
        WmiMathDocumentModel doc = importText("before \n");
        try {
            WmiMathDocumentModel formula = new WmiMathDocumentModel();
            WmiModelLock.writeLock(formula, true);
            new WmiMathMLImportParser().parse(new StringReader("<math><mi>x</mi></math>"), formula, 0);
            ((WmiCompositeModel) doc.getChild(0)).appendChild(((WmiCompositeModel) formula.getChild(0)).getChild(0));
            WmiModelLock.writeUnlock(formula);
            File text = dir.resolve("doc.txt").toFile();
            int result = new WmiAbstractTextFormatter() {
                public void writeMathModel(WmiMathModel math) {
                    pushWriter(new StringWriter());
                    throw new IllegalStateException("math not written");
                }
            }.format(new WmiFileWriter(text), doc);
            assertEquals(WmiExportFormatter.FORMAT_FAILURE, result);
            assertEquals("before ", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @Test
    void paragraphStyleSpacingIsExportedToRtf() throws Exception {
        WmiMathDocumentModel doc = importText("x\n");
        try {
            WmiLayoutAttributeSet style = new WmiLayoutAttributeSet("Heading");
            style.addAttribute(WmiLayoutAttributeSet.SPACE_ABOVE, 6);
            style.addAttribute(WmiLayoutAttributeSet.SPACE_BELOW, 2);
            doc.setLayoutStyle(style);
            StringWriter rtf = new StringWriter();
            new WmiRTFFormatter(null).format(rtf, doc);
            // RTF's \sb is the space before (above) a paragraph, \sa the space after it, in twips
            assertTrue(rtf.toString().matches("(?s).*\\{\\\\s0[^}]*\\\\sb120 \\\\sa40 [^}]*Heading;\\}.*"), rtf.toString());
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @Test
    void paragraphAlignmentAndBulletAreExportedToRtf() throws Exception {
        WmiMathDocumentModel doc = importText("centred\nright dot\nplain\n");
        try {
            ((WmiCompositeModel) doc.getChild(0)).addAttribute("alignment", "centred");
            ((WmiCompositeModel) doc.getChild(1)).addAttribute("alignment", "right");
            ((WmiCompositeModel) doc.getChild(1)).addAttribute("bullet", "dot");
            StringWriter rtf = new StringWriter();
            new WmiRTFFormatter(null).format(rtf, doc);
            // read back as an RTF reader does: each paragraph keeps its own alignment, the plain one is left-aligned
            javax.swing.text.DefaultStyledDocument back = new javax.swing.text.DefaultStyledDocument();
            new javax.swing.text.rtf.RTFEditorKit().read(new StringReader(rtf.toString()), back, 0);
            int[] alignments = {javax.swing.text.StyleConstants.ALIGN_CENTER, javax.swing.text.StyleConstants.ALIGN_RIGHT, javax.swing.text.StyleConstants.ALIGN_LEFT};
            for (int p = 0; p < 3; p++) {
                assertEquals(alignments[p], javax.swing.text.StyleConstants.getAlignment(back.getDefaultRootElement().getElement(p).getAttributes()), rtf.toString());
            }
            // the bulleted paragraph alone refers to list 1, whose level text is a filled circle (U+25CF, RTF's signed decimal 9679)
            String[] paragraphs = rtf.toString().split("\\\\par\n");
            assertTrue(rtf.toString().contains("{\\leveltext\\'01\\u9679 ?;}") && paragraphs[1].contains("\\ls1 ")
                && !paragraphs[0].contains("\\ls1 ") && !paragraphs[2].contains("\\ls1 "), rtf.toString());
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @Test
    void documentIsExportedAsHtmlTextAndXml(@TempDir Path dir) throws Exception {
        WmiMathDocumentModel doc = importText(TEXT);
        try {
            File html = dir.resolve("doc.html").toFile();
            assertEquals(WmiExportFormatter.FORMAT_SUCCESS, new WmiHTMLFormatter(null).format(new WmiFileWriter(html), doc));
            String out = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
            assertTrue(out.startsWith("<html>") && out.contains("<title>doc.html</title>") && out.trim().endsWith("</html>"), out);
            assertTrue(out.matches("(?s).*<body[^>]*>\\s*<p[^>]*>.*Hello &lt;world&gt; &amp; more.*</p>\\s*<p[^>]*>.*second line.*</body>.*"), out);
            // a marked word in bold text: each font element closes the tags it opened, so the bold goes on after it
            WmiMathDocumentModel styled = importText("\n");
            for (String word : new String[] {"Bold ", "marked", " rest"}) {
                WmiFontAttributeSet font = new WmiFontAttributeSet();
                font.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
                font.setColor(0, 0xffff00, word.equals("marked"));
                ((WmiCompositeModel) styled.getChild(0)).appendChild(new com.tallezo.mathdoc.model.WmiTextModel(styled, word, font));
            }
            new WmiHTMLFormatter(null).format(new WmiFileWriter(html), styled);
            WmiModelLock.writeUnlock(styled);
            out = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
            assertTrue(out.matches("(?s).*<p[^>]*><font [^>]*><strong>Bold <font [^>]*style=\"background-color: #ffff00\"><strong>marked</strong></font> rest</strong></font>&nbsp;</p>.*"), out);
            // the file holds the text in the charset its header names
            new WmiHTMLFormatter(null).format(new WmiFileWriter(html), importText("caf\u00e9 \u03b1\n"));
            out = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
            assertTrue(out.contains("charset=utf-8") && out.contains("caf\u00e9 \u03b1"), out);
            // a bulleted, right-aligned paragraph: the list item holds the paragraph (a list inside a <p> ends it, so
            // the browser showed the item left-aligned and an empty paragraph after it)
            WmiMathDocumentModel list = importText("item\n");
            ((WmiCompositeModel) list.getChild(0)).addAttribute("alignment", "right");
            ((WmiCompositeModel) list.getChild(0)).addAttribute("bullet", "dot");
            new WmiHTMLFormatter(null).format(new WmiFileWriter(html), list);
            WmiModelLock.writeUnlock(list);
            out = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
            assertTrue(out.matches("(?s).*<body[^>]*>\\s*<ul><li><p align=\"right\"><font [^>]*>item</font>&nbsp;</p>\\s*</li></ul>\\s*</body>.*"), out);

            StringWriter xml = new StringWriter();
            new WmiXMLExportFormatter() {
                public boolean canSetEncoder() {
                    return true;
                }
            }.format(xml, doc);
            assertTrue(xml.toString().matches("(?s)<\\?xml [^>]*\\?>\\s*<Document[^>]*><Paragraph[^>]*>Hello &lt;world&gt; &amp; more</Paragraph><Paragraph[^>]*>second line</Paragraph></Document>"), xml.toString());
            // with a code page export encoder (Windows' default) the XML file still holds the UTF-8 its header declares
            com.tallezo.util.RuntimeLocale.setExportEncoder(new com.tallezo.util.encoder.Cp1252Encoder());
            try {
                new WmiXMLExportFormatter() {
                    public boolean canSetEncoder() {
                        return true;
                    }
                }.format(new WmiFileWriter(dir.resolve("doc.xml").toFile()), importText("caf\u00e9 \u03b1\n"));
            } finally {
                com.tallezo.util.RuntimeLocale.setExportEncoder(null);
            }
            assertEquals("caf\u00e9 \u03b1", javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(dir.resolve("doc.xml").toFile()).getDocumentElement().getTextContent());

            StringWriter rtf = new StringWriter();
            new WmiRTFFormatter(null).format(rtf, doc);
            assertTrue(rtf.toString().matches("(?s)\\{\\\\rtf1\\\\ansi.*\\{\\\\fonttbl\\s*\\{\\\\f0 [^}]*Times New Roman;\\}.*\\{\\\\colortbl\\s*\\\\red0\\\\green0\\\\blue0;.*\\}\\s*"), rtf.toString());
            // a document's paragraphs follow the header, each opened by \pard and its layout and ended by \par: its text (<, > and & are plain in RTF), its math as a picture
            WmiMathDocumentModel report = importText("Report on <roots> & powers\nThe value is \nend.\n");
            WmiMathDocumentModel formula = new WmiMathDocumentModel();
            WmiModelLock.writeLock(formula, true);
            new WmiMathMLImportParser().parse(new StringReader("<math><mfrac><msqrt><mi>x</mi><mo>+</mo><mn>1</mn></msqrt><mn>2</mn></mfrac></math>"), formula, 0);
            ((WmiCompositeModel) report.getChild(1)).appendChild(((WmiCompositeModel) formula.getChild(0)).getChild(0));
            WmiModelLock.writeUnlock(formula);
            report.update(null);
            rtf = new StringWriter();
            new WmiRTFFormatter(new WmiMathDocumentView(report, new WmiIndexedViewFactory())).format(rtf, report);
            WmiModelLock.writeUnlock(report);
            assertTrue(rtf.toString().matches("(?s)\\{\\\\rtf1.*\\}\\s*\\\\pard[^{}]*\\{[^{}]* (\\\\uc0 )?Report on <roots> & powers\\}\\\\par\\s*"
                + "\\\\pard[^{}]*\\{[^{}]* (\\\\uc0 )?The value is \\}\\s*\\{\\\\pict\\\\wmetafile6[^{}]*\\}\\\\par\\s*\\\\pard[^{}]*\\{[^{}]* (\\\\uc0 )?end\\.\\}\\\\par\\s*\\}"), rtf.toString());
            // a text model on its own is one group: character and paragraph tags, then the
            // text with RTF's special characters escaped
            rtf = new StringWriter();
            new WmiRTFFormatter(null).format(rtf, ((WmiCompositeModel) importText("a {b} \\ c").getChild(0)).getChild(0));
            assertTrue(rtf.toString().matches("\\{\\\\fs24\\\\i0\\\\b0[^{}]* (\\\\uc0)?a \\\\\\{b\\\\\\} \\\\\\\\ c\\}"), rtf.toString());
            // kept on one page, with no page break before it (which \pagebb, even \pagebb0, asks for)
            assertTrue(rtf.toString().contains("\\keep ") && !rtf.toString().contains("\\pagebb"), rtf.toString());
            // text starting with a digit stays text after the control word that turns off fallback characters
            rtf = new StringWriter();
            new WmiRTFFormatter(null).format(rtf, ((WmiCompositeModel) importText("2 caf\u00e9").getChild(0)).getChild(0));
            assertTrue(rtf.toString().endsWith("\\uc0 2 caf\\u233 }"), rtf.toString());
            // the same with a code page encoder (Windows' default): the escape is followed by its code page character
            rtf = new StringWriter();
            WmiRTFFormatter cp1252 = new WmiRTFFormatter(null);
            cp1252.setEncoder(new com.tallezo.util.encoder.Cp1252Encoder());
            cp1252.format(rtf, ((WmiCompositeModel) importText("2 caf\u00e9").getChild(0)).getChild(0));
            assertTrue(rtf.toString().endsWith("\\uc1 2 caf\\u233\u00e9}"), rtf.toString());

            // the text export is read back into the same paragraphs
            String text = exportText(doc);
            assertEquals(TEXT, text);
            WmiMathDocumentModel back = importText(text);
            assertEquals(2, back.getChildCount());
            assertEquals(TEXT, exportText(back));
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }
}
