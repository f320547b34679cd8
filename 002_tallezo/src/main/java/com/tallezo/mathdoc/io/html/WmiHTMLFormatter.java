package com.tallezo.mathdoc.io.html;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.WmiGenericGraphicExportAction;
import com.tallezo.mathdoc.io.WmiGenericMathExportAction;
import com.tallezo.mathdoc.io.WmiGenericTextExportAction;
import com.tallezo.mathdoc.io.WmiGraphicExportFormatter;
import com.tallezo.mathdoc.io.WmiImageUtilities;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLTransferExportAction;
import com.tallezo.mathdoc.model.WmiAttributeComparator;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathExportParagraphView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiResizableContainerView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.encoder.AbstractStringEncoder;
import com.tallezo.util.encoder.ShiftJISEncoder;
import com.tallezo.util.encoder.UTF8Encoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Stack;

import javax.media.jai.JAI;

// A class for exporting a Worksheet as html.
public class WmiHTMLFormatter extends WmiExportFormatter implements WmiGraphicExportFormatter
{
    // Math expression rendering methods
    public static final int EXPRESSION_GIF = 0;
    public static final int EXPRESSION_MATHML_PRESENTATION = 1;
    public static final int EXPRESSION_MATHML_CONTENT = 2;
    public static final int EXPRESSION_DOTM = 3;

    private static final String HTML_LINE_BREAK = "\n<br>";

    /** The resource bundle for the dialog messages */
    public static final String DLG_RESOURCES = "com.tallezo.mathdoc.io.html.resources.HTMLFormatter";

    /** replace existing file message key */
    public static final String EXISTING_MESSAGE_KEY = "REPLACE_EXISTING_FILE_MESSAGE";
    /** replace existing file title key */
    public static final String EXISTING_TITLE_KEY = "REPLACE_EXISTING_FILE_TITLE";

    /**
     * Only these keys reach the HTML. "opaque" is read separately and never copied.
     */
    private static final Object[] HTML_FONT_KEYS = {"family", "size",
        "bold", "italic",
        "underline", "foreground",
        "background", "subscript",
        "superscript"};
    
    private static final String ESCAPE_SEQUENCE_START = "&#";
    private static final String ESCAPE_SEQUENCE_END = ";";

    // The maximum length to include for alternate text in an <img> tag.
    protected static final int ALT_TEXT_MAX_LENGTH = 200;

    // These are the formats for newly written images
    protected static final int IMAGE_GIF = 0;
    /**
     * Any type other than IMAGE_GIF produces a .jpg name.
     */
    protected static final int IMAGE_JPG = 1;

    private static HashMap htmlActionTable = new HashMap();

    static
    {
        htmlActionTable.put(WmiModelTag.DOCUMENT, new WmiHTMLDocumentElementExportAction());
        htmlActionTable.put(WmiModelTag.MATH, new WmiGenericMathExportAction());
        htmlActionTable.put(WmiModelTag.PARAGRAPH, new WmiHTMLParagraphExportAction());
        htmlActionTable.put(WmiModelTag.PLOT, new WmiGenericGraphicExportAction());
        htmlActionTable.put(PlotModelTag.PLOT_2D, new WmiGenericGraphicExportAction());
        htmlActionTable.put(WmiModelTag.TEXT, new WmiGenericTextExportAction());
    }

    // The maximum width of exported images
    protected static int maxWidth = -1;

    // The view of the model, for measuring graphics
    protected WmiMathDocumentView docView = null;
    // Stack to maintain font elements for maintaining nested element structures.
    protected Stack fontStack = new Stack();
    // The current sequence number for gif images
    protected int gifCounter = 0;
    // The current sequence number for jpg images
    protected int jpgCounter = 0;

    // Set when the user chooses to replace all existing image files.
    private boolean replaceAllImages = false;

    /**
     * This flag only stops visiting children. Nothing in this class resets it.
     */
    private boolean exportCancelled = false;

    // The directories
    private String directory = null;
    private String imageDirectory = null;

    /**
     * docView may be null. Math and graphics then produce no images.
     */
    public WmiHTMLFormatter(WmiMathDocumentView docView)
    {
        super();

        this.docView = docView;
    }

    protected WmiExportAction getFormatAction(WmiModelTag tag)
    {
        return (WmiExportAction)htmlActionTable.get(tag);
    }

    /**
     * Helper method that converts html unsafe characters, such as
     * <b>&lt;</b> and <b>&gt;</b>, respectively, to <b>&amp;lt;</b>
     * and <b>&amp;gt;</b>.  Newlines become line breaks and repeated
     * blanks become non-breaking spaces.  All other characters are copied over.
     *
     * @param data The unsafe string.
     * @param result The string buffer where the safe string will be written.
     */
    public static void makeHTMLSafe(String data, StringBuffer result)
    {
        // A null string or buffer appends nothing.
        if (data == null || result == null) {
            return;
        }

        int start = 0;
        StringBuffer safe = new StringBuffer(data);
        boolean lastWasBlank = false;

        while (start < safe.length()) {
            char ch = safe.charAt(start);
            switch (ch) {
                case '\n':
                    safe.deleteCharAt(start);
                    safe.insert(start, HTML_LINE_BREAK);
                    // The index skips past the inserted text so the replacement is not scanned
                    // again.
                    start += HTML_LINE_BREAK.length();
                    lastWasBlank = false;
                    break;
                case ' ':
                    // Browsers collapse runs of plain blanks. The first blank of a run stays a
                    // space and each later one becomes &nbsp;, so "a   b" gives "a &nbsp;&nbsp;b".
                    if (lastWasBlank) {
                        safe.deleteCharAt(start);
                        safe.insert(start, "&nbsp;");
                        start += "&nbsp;".length();
                    } else {
                        start++;
                    }
                    lastWasBlank = true;
                    break;
                case '<':
                    safe.deleteCharAt(start);
                    safe.insert(start, "&lt;");
                    start += "&lt;".length();
                    lastWasBlank = false;
                    break;
                case '>':
                    safe.deleteCharAt(start);
                    safe.insert(start, "&gt;");
                    start += "&gt;".length();
                    lastWasBlank = false;
                    break;
                case '"':
                    safe.deleteCharAt(start);
                    safe.insert(start, "&quot;");
                    start += "&quot;".length();
                    lastWasBlank = false;
                    break;
                // '&' is left as is, which keeps numeric references written by
                // transformForTextOutput intact.
                default:
                    start++;
                    lastWasBlank = false;
            }
        }

        result.append(safe.toString());
    }

    private static String escapeAttributeValue(String value)
    {
        // Unlike makeHTMLSafe, this escapes '&' and leaves newlines and blanks alone. The value
        // must not be null.
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                default:
                    result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Utility function to convert point size to html text size
     * specifications.
     *
     * @param ptSize The point size of the font.
     *
     * @return The html font size.
     */
    public static int scaleFontSize(int ptSize)
    {
        int htmlSize = ptSize;
        // Point sizes map by integer division. 12pt gives (12-3)/3 = 3, 18pt gives 5, and anything
        // under 6pt gives 0.
        if (ptSize < 4) {
            htmlSize = 0;
        } else {
            htmlSize = (ptSize - 3) / 3;
        }
        return htmlSize;
    }


    /**
     * Translates a Maple attribute value into a value that is understandable
     * by html.  This method is not very smart, so if the attribute format
     * does not match the following specifications, you should preformat
     * the value rather than calling this method.
     * <ul>
     * <li>Color objects are converted to 6-digit hex (#99FF99).</li>
     * <li>Color values stored as strings in the format "[0-9]+,[0-9]+,[0-9]+",
     * enclosed by one character on each side, are converted to 6-digit hex (#99FF99).</li>
     * <li>All other values are converted to strings using value.toString()
     *     only.</li>
     * </ul>
     *
     * @param value The object representing the value of an attribute.
     *
     * @return The string representation of the safe html attribute.
     */
    public static String translateAttribute(Object value)
    {
        // A null value yields null, which writeAttribute then passes to writeText.
        String htmlValue = null;

        if (value instanceof Color) {
            htmlValue = "#" + WmiColorAttributeKey.createRGBHexStringFromColor((Color)value);
        } else if (value != null) {
            // String.matches needs the whole string to match. For example, "[255,0,128]" split on
            // non-digits gives "", "255", "0", "128". The leading empty entry from the first
            // character is why the indices start at 1.
            if (value.toString().matches(".[0-9]+,[0-9]+,[0-9]+.")) {
                String[] colors = value.toString().split("[^0-9]");
                int[] c = new int[3];
                c[0] = Integer.parseInt(colors[1]);
                c[1] = Integer.parseInt(colors[2]);
                c[2] = Integer.parseInt(colors[3]);
                htmlValue = "#" + WmiColorAttributeKey.createRGBHexStringFromColorTriplet(c[0], c[1], c[2]);
            } else {
                htmlValue = value.toString();
            }
        }



        return htmlValue;
    }

    /**
     * Translates Maple font attributes into html font attributes.
     *
     * @param model The model to be translated into html.
     *
     * @return The model's attributes translated into html format.
     */
    public static WmiGenericAttributeSet translateFontAttributes(WmiModel model)
    throws WmiNoReadAccessException
    {
        // The result is never null. It is empty when the model or its attributes are null, and it
        // holds only keys from HTML_FONT_KEYS.
        WmiGenericAttributeSet extraFont = new WmiGenericAttributeSet();
        if (model != null) {
            WmiAttributeSet font = model.getAttributesForRead();
            if (font != null) {
                for (int k = 0; k < HTML_FONT_KEYS.length; k++) {
                    Object key = HTML_FONT_KEYS[k];
                    Object value = font.getAttribute(key);
                    if (value != null) {
                        extraFont.addAttribute(key, value);
                    }
                }

                // The background is kept only when "opaque" is the string "true". Otherwise it is
                // dropped and only the foreground is converted.
                Object opaque = font.getAttribute("opaque");
                if ((opaque != null) && (opaque.equals("true"))) {
                    transformColor("foreground", extraFont);
                    transformColor("background", extraFont);
                } else {
                    extraFont.removeAttribute("background");
                    transformColor("foreground", extraFont);
                }

                // Convert the font size to something more appropriate
                Object sizeObj = extraFont.getAttribute("size");
                int sizeVal;
                // Only Integer sizes are scaled. Any other size value is passed through unchanged.
                if (sizeObj instanceof Integer) {
                    sizeVal = scaleFontSize(((Integer)sizeObj).intValue());
                    extraFont.addAttribute("size", new Integer(sizeVal));
                }
            }
        }
        return extraFont;
    }

    private static void transformColor(String key, WmiAttributeSet set)
    {
        Object value = set.getAttribute(key);
        // Only String colours are converted here. Color objects are left for translateAttribute at
        // write time.
        if (value instanceof String) {
            int colorIndex = WmiColorAttributeKey.createColorIndexFromRGBString(value.toString());
            value = WmiColorAttributeKey.createRGBHexStringFromColorIndex(colorIndex);
            set.addAttribute(key, "#" + value);
        }
    }

    public static int getMaxWidth()
    {
        return maxWidth;
    }

    public static void setMaxWidth(int width)
    {
        // maxWidth is static, so this affects every formatter instance.
        maxWidth = width;
    }

    /**
     * Writes the end tags for a models character format to the file.
     *
     * @param fontAttr The font attributes whose tags are closed.
     */
    protected void closeCharacterTags(WmiGenericAttributeSet fontAttr) throws IOException
    {
        // Remember tag's must be added to the file in reverse order

        Object subscript = fontAttr.getAttribute("subscript");
        // Closing order is sub, sup, u, em, strong, font, the exact reverse of openCharacterTags,
        // so the tags nest. A new tag must be added to both methods in mirrored positions.
        if ((subscript != null) && (subscript.equals("true"))) {
            writeBinary("</sub>");
        }

        Object superscript = fontAttr.getAttribute("superscript");
        if ((superscript != null) && (superscript.equals("true"))) {
            writeBinary("</sup>");
        }

        Object underline = fontAttr.getAttribute("underline");
        if ((underline != null) && (underline.equals("true"))) {
            writeBinary("</u>");
        }

        Object italic = fontAttr.getAttribute("italic");
        if ((italic != null) && (italic.equals("true"))) {
            writeBinary("</em>");
        }

        Object bold = fontAttr.getAttribute("bold");
        if ((bold != null) && (bold.equals("true"))) {
            writeBinary("</strong>");
        }

        Object family = fontAttr.getAttribute("family");
        Object size = fontAttr.getAttribute("size");
        Object foreground = fontAttr.getAttribute("foreground");
        Object background = fontAttr.getAttribute("background");
        if ((family != null) || (size != null) || (foreground != null) || (background != null)) {
            writeBinary("</font>");
        }
    }

    protected boolean createImageFile(BufferedImage image, String altText) throws WmiCancelException, IOException
    {
        // First, try writing as a gif
        File imgFile = getNextImageFile(IMAGE_GIF);
        // GIF is tried first. On failure a JPG name is taken from its own counter, and the GIF
        // counter has already moved on.
        boolean success = WmiImageUtilities.exportToGIF(image, imgFile.getAbsolutePath());

        if (!success) {
            // Try writing as a jpeg, if writing as a gif fails
            imgFile = getNextImageFile(IMAGE_JPG);
            try
            {
                RenderedImage renderImage = image;
                JAI.create("filestore", renderImage, imgFile.getPath() ,"JPEG");

                success = true;
            }
            catch (Exception e)
            {
                // A JPEG failure is logged and false is returned, so no <img> tag is written.
                WmiErrorLog.log(e);
            }
        }

        if (success) {
            success = writeImage(imgFile.getName(), altText, image.getWidth(), image.getHeight());
        }
        return success;
    }

    /**
     * Formats a math view that is too large for the HTML page. Each line
     * of the paragraph view is exported as its own image, separated by
     * line breaks. Lines that are still too wide will most likely get
     * chopped off.
     *
     * @param paragraph The paragraph view to format.
     * @param altText The alternative text for the images.
     * @throws WmiCancelException
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    protected void formatLinebrokenMathView(WmiParagraphView paragraph, String altText) throws WmiCancelException, WmiNoReadAccessException, IOException
    {
        int numKids = paragraph.getChildCount();
        WmiRenderPath path = new WmiRenderPath(docView);
        if (numKids > 0) {
            int k = 0;
            do {
                WmiPositionedView childView = ((WmiPositionedView)paragraph.getChild(k));

                // The negative offsets put this line at the origin of its own image. pop restores
                // the path for the next line.
                path.push(-childView.getHorizontalOffset(), -childView.getVerticalOffset());

                exportPositionedView(childView, path, altText);

                path.pop();

                // add a line break
                if (++k < numKids) {
                    // <br> is written only between lines, never after the last one. An empty
                    // paragraph writes nothing.
                    writeBinary("<br>");
                }
            } while (k < numKids);
        }
    }

    /**
     * Helper method which creates an image for the view and writes the image to disk.
     *
     * @param view The PositionedView to be exported.
     * @param path The current render path.
     * @param altText The alternative text to display before the image is fully loaded, or if the image cannot be
     *      loaded. Currently the linear print form is passed for math and the model tag for graphs.
     * @throws WmiCancelException
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    protected void exportPositionedView(WmiPositionedView view, WmiRenderPath path, String altText) throws WmiCancelException, WmiNoReadAccessException, IOException
    {
        // The view is resized so that its baseline ends up in the vertical middle of the image. If
        // the height is under twice the baseline, space is added below. For example, height 10
        // with baseline 8 becomes 16.
        if (view.getHeight() < view.getBaseline() * 2) {
            view.setHeight(view.getBaseline() * 2);
        } else {
            // Otherwise the part below the baseline is doubled and the extra space goes on top.
            // Height 30 with baseline 10 becomes 40, so the offset moves up by 10 and the path
            // follows, leaving the baseline at 20.
            float baseline = view.getBaseline();
            float origHeight = view.getHeight();

            // The baseline can be very (even undesirably) large, so try to be fair across the board
            int newHeight = Math.round(2 * (origHeight - baseline));
            view.setHeight(newHeight);

            int offsetChange = Math.round(newHeight - origHeight);
            view.setVerticalOffset(view.getVerticalOffset() - offsetChange);

            // Translate the path to reflect the change
            path.translateOrigin(0, offsetChange);
        }
        // Invalidate the view so that the new baseline will be applied
        view.markInvalid(WmiView.LAYOUT_VALIDITY);
        // Layout runs after the size change and before drawing so the image reflects the new
        // height and offset. These changes remain on the view afterwards.
        view.layoutView();


        // Draw the view to the image.
        BufferedImage image = WmiViewUtil.drawViewToImage(view, path, getMaxWidth());

        // The result is not checked here. When neither a GIF nor a JPEG could be written, no <img>
        // tag is produced for this view.
        createImageFile(image, altText);
    }

    protected String getAltText(WmiMathModel math) throws WmiNoReadAccessException
    {
        StringBuffer output = new StringBuffer();

        try
        {
            // If building the Dag throws a NullPointerException, an empty alt string is returned.
            Dag dag = math.toDag();

            output.append(DagBuilder.lPrint(dag));

            // Truncation keeps 200 characters and adds "...", so the alt text is at most 203
            // characters long.
            if (output.length() > ALT_TEXT_MAX_LENGTH) {
                // cut down the string
                output.setLength(ALT_TEXT_MAX_LENGTH);
                output.append("...");
            }
        }
        catch (NullPointerException e)
        {
            // if there's an error generating the Dag, we'll just not put in an alt string
            WmiErrorLog.log(e);
        }

        return output.toString();
    }

    /**
     * Returns the directory for this file.
     *
     * @return The directory.
     */
    protected String getDirectory()
    {
        // The directory is cached on the first call, so a later change of filename is not
        // reflected. "/tmp/out/sheet.html" gives "/tmp/out".
        if (directory == null) {
            File file = new File(getFilename());
            directory = file.getAbsolutePath();
            int lastSep = directory.lastIndexOf(File.separatorChar);
            if (lastSep > -1) {
                directory = directory.substring(0, lastSep);
            }
        }
        return directory;
    }

    /**
     * Returns the subdirectory for placing image files, relative to the
     * directory of the exported file.
     *
     * @return The directory.
     */
    protected String getImageDirectory()
    {
        return "";
    }

    /**
     * Returns the filename for the next image.
     *
     * @param type the image type.
     *
     * @return The name followed by the image file extension.
     */
    protected String getNextImageFilename(int type)
    {
        // filename = [math-file-name + number].[extension]
        String shortName = getShortFilename();
        int nExt = shortName.lastIndexOf(".");
        // The extension is stripped only when the '.' is past index 0. "sheet.html" gives
        // "sheet_1.gif", then "sheet_2.gif", while ".html" keeps its whole name.
        if (nExt < 1) {
            nExt = shortName.length();
        }
        StringBuffer imgFilename = null;
        imgFilename = new StringBuffer(shortName.substring(0, nExt));
        if (type == IMAGE_GIF) {
            // The counter advances even for names that are later skipped, so the numbers can have
            // gaps.
            gifCounter++;
            imgFilename.append("_" + gifCounter);
            imgFilename.append(".gif");
        } else {
            jpgCounter++;
            imgFilename.append("_" + jpgCounter);
            imgFilename.append(".jpg");
        }

        return imgFilename.toString();
    }

    /**
     * Returns a new file object for the next image that is being
     * saved to disk.  If the next filename already exists, the user
     * is asked whether to replace it, skip it, replace all existing
     * files, or cancel the export.
     *
     * @param type the image type.
     *
     * @return The file.
     * @throws WmiCancelException if the user cancels the export.
     */
    protected File getNextImageFile(int type) throws WmiCancelException
    {
        // The path is built once and cached. The file name is appended with no separator, so a
        // non-empty getImageDirectory value must end in a separator.
        if (imageDirectory == null) {
            imageDirectory = getDirectory() + File.separatorChar + getImageDirectory();
        }
        File dir = new File(imageDirectory);
        // The result of mkdirs is not checked. A failure shows up only when the image is written.
        dir.mkdirs();

        File newFile = null;

        // Existing files are replaced without prompting once the user has chosen to replace all images.
        boolean acceptFilename = replaceAllImages;

        // Each pass draws a fresh name from the counter, so skipping an existing file moves on to
        // the next number.
        while (true) {
            String filename = imageDirectory + getNextImageFilename(type);
            newFile = new File(filename);
            if (newFile.exists()) {
                if (acceptFilename) {
                    // the file exists but the user told us we could overwrite it
                    break;
                }
                if (replaceAllImages) {
                    // the user told us we can delete all these things so there is no point in prompting for confirmation
                    break;
                }

                WmiMessageDialog dialog = new WmiMessageDialog(DLG_RESOURCES);
                dialog.setOptionType(WmiMessageDialog.OPTION_YES_YESALL_NO_CANCEL);
                dialog.setMessage(EXISTING_MESSAGE_KEY, filename);
                dialog.setTitle(EXISTING_TITLE_KEY);

                int choice = dialog.showDialog();
                switch(choice) {
                    case WmiMessageDialog.RETURN_YES:
                        // overwrite the file
                        acceptFilename = true;
                        break;
                    case WmiMessageDialog.RETURN_NO:
                        // skip this file
                        acceptFilename = false;
                        break;
                    case WmiMessageDialog.RETURN_YES_TO_ALL:
                        // overwrite all files
                        acceptFilename = true;
                        replaceAllImages = true;
                        break;
                    case WmiMessageDialog.RETURN_CANCEL:
                        // cancel the export completely
                        throw new WmiCancelException();
                }

            } else {
                // file doesn't exist in the first place, use it
                break;
            }

            // A skipped name leaves acceptFilename false while the file exists, so the loop tries
            // the next number. A dialog result not handled by the switch does the same.
            if (acceptFilename || !newFile.exists()) {
                break;
            }
        }
        return newFile;
    }

    /**
     * Returns the short filename.
     *
     * @return The short filename.
     */
    protected String getShortFilename()
    {
        return new File(getFilename()).getName();
    }

    protected void nestFontTags(WmiTextModel text) throws WmiNoReadAccessException, IOException
    {
        // Calculate attributes required to update existing font (if any)
        WmiGenericAttributeSet extraFont = translateFontAttributes(text);
        WmiAttributeSet parentFont = null;
        WmiGenericAttributeSet stackAttributes = new WmiGenericAttributeSet();

        // Entries that do not fit the new run are popped and closed innermost first, because an
        // outer HTML tag cannot close before the tags inside it.
        while (!fontStack.empty()) {
            if (WmiAttributeComparator.subtract((WmiAttributeSet)fontStack.peek(), extraFont) == null) {
                parentFont = (WmiAttributeSet)fontStack.peek();
                stackAttributes.addAttributes(parentFont);
                break;
            } else {
                endFontDefinition();
            }
        }

        // A run differing from the retained parent font opens the whole font. The pushed entry holds
        // the parent's attributes plus the new ones, so the next run is compared against the full
        // font in effect, and endFontDefinition closes the same tags that were opened.
        extraFont = WmiAttributeComparator.subtract(extraFont, parentFont);
        if ((extraFont != null) && (extraFont.getAttributeCount() > 0)) {
            stackAttributes.addAttributes(extraFont);
            fontStack.add(stackAttributes);
            openCharacterTags(stackAttributes);
        }

        // The text is written even when no new font tags were needed.
        if (text.getLength() > 0) {
            writeText(text.getText());
        }
    }

    /**
     * Writes the start tags for a models character format to the file.
     *
     * @param fontAttr The font attributes whose tags are opened.
     */
    protected void openCharacterTags(WmiGenericAttributeSet fontAttr) throws IOException
    {
        Object family = fontAttr.getAttribute("family");
        Object size = fontAttr.getAttribute("size");
        Object foreground = fontAttr.getAttribute("foreground");
        Object background = fontAttr.getAttribute("background");
        // All four properties share one <font> element. closeCharacterTags writes a single </font>
        // under the same condition.
        if ((family != null) || (size != null) || (foreground != null) || (background != null)) {
            String value;
            writeBinary("<font");

            if (foreground != null) {
                writeAttribute("color", foreground);
            }

            if (size != null) {
                writeAttribute("size", size);
            }

            if (family != null) {
                // Substitute the logical 'Monospaced' font with the
                // generic html 'monospace' font.
                if (family.equals("Monospaced")) {
                    family = "monospace";
                }
                writeAttribute("face", family);
            }

            // The background goes into a CSS style because <font> has no background attribute.
            if (background != null) {
                value = "background-color: " + translateAttribute(background);
                writeAttribute("style", value);
            }
            writeBinary(">");
        }

        Object bold = fontAttr.getAttribute("bold");
        if ((bold != null) && (bold.equals("true"))) {
            writeBinary("<strong>");
        }

        Object italic = fontAttr.getAttribute("italic");
        if ((italic != null) && (italic.equals("true"))) {
            writeBinary("<em>");
        }

        Object underline = fontAttr.getAttribute("underline");
        if ((underline != null) && (underline.equals("true"))) {
            writeBinary("<u>");
        }

        Object superscript = fontAttr.getAttribute("superscript");
        if ((superscript != null) && (superscript.equals("true"))) {
            writeBinary("<sup>");
        }

        Object subscript = fontAttr.getAttribute("subscript");
        if ((subscript != null) && (subscript.equals("true"))) {
            writeBinary("<sub>");
        }
    }

    protected void postFormat() throws IOException
    {
        writeFooterInfo();
    }

    protected void preFormat() throws IOException, WmiNoReadAccessException
    {
        writeHeaderInfo();
    }

    public void processModel(WmiModel model) throws IOException, WmiNoReadAccessException
    {
        // if the model is hidden, and we're ignoring hidden models, exit
        if ((model == null) || (!model.isVisible() && ignoreHiddenModels())) {
            return;
        }

        WmiExportAction action;
        WmiModelTag tag = model.getTag();
        if (tag != null) {
            boolean processChildren = false;

            // Transfer models always use the MathML transfer action, whatever their tag maps to in
            // htmlActionTable.
            if (model instanceof WmiTransferModel) {
                action = new WmiMathMLTransferExportAction();
            } else {
                action = getFormatAction(tag);
            }

            // A tag with no entry in htmlActionTable produces no output, and its children are not
            // visited.
            if (action != null) {
                action.openModel(this, model);
                processChildren = action.processChildModels();
            }

            // Recursively process all children, unless the action declines or the export was cancelled.
            if (processChildren && !exportCancelled && model instanceof WmiCompositeModel) {
                WmiCompositeModel parent = (WmiCompositeModel)model;
                for (int c = 0; c < parent.getChildCount(); c++) {
                    processModel(parent.getChild(c));
                }
            }

            // closeModel still runs after a cancel, so whatever openModel wrote is closed.
            if (action != null) {
                action.closeModel(this, model);
            }
        }
    }

    protected void writeFooterInfo() throws IOException
    {
        writeBinary("\n</html>");
    }

    protected void writeHeaderInfo() throws IOException
    {
        // [Preamble]
        writeBinary("<html>\n<head>\n");

        // [Encoding]
        writeBinary("<meta http-equiv=\"content-type\" content=\"text/html; charset=");

        // The declared charset must match the encoder that transformForTextOutput uses for the
        // body.
        AbstractStringEncoder encoder = getEncoder();
        if (encoder instanceof UTF8Encoder) {
            writeBinary("utf-8");
        } else if (encoder instanceof ShiftJISEncoder) {
            // Shift JIS is a valid encoding for html
            writeBinary("Shift_JIS");
        } else {
            // Other encoders fall back to the encoder's own name.
            writeBinary(encoder.getName());
        }
        writeBinary("\">\n");

        // [Title]
        writeBinary("<title>");
        // The title goes through writeText, so it is encoded and escaped like body text.
        writeText(new File(getFilename()).getName());
        writeBinary("</title>\n");

        // [Signature]
        writeBinary("<!-- Created by Maple 10");
        String platform = System.getProperty("os.name");
        // The platform name is appended only when the property is present.
        if (platform != null) {
            writeBinary(", " + platform);
        }
        writeBinary(" -->\n");

        writeBinary("</head>\n");
    }

    protected boolean writeImage(String imgFile, String altText, int width, int height) throws IOException
    {
        // No path in this method sets this to false.
        boolean success = true;

        writeBinary("<img src=\"");

        // Scale the picture down if it will be too wide for the browser to show fully.
        int max = getMaxWidth();
        // Only the tag's width and height are scaled; the file already on disk keeps its size. For
        // example, 1200x300 with a maximum of 800 gives 800x200. A maximum of 0 or less (the
        // default -1) sets no limit, as in WmiViewUtil.drawViewToImage.
        if (max > 0 && width > max) {
            height = (int)Math.round((height/(width * 1.0)) * max);
            width = max;
        }

        String subDirectory = getImageDirectory();
        String directory = getDirectory() + subDirectory;
        File dir = new File(directory);
        dir.mkdirs();


        // Strip surrounding quotes from the alt text
        if (altText.startsWith("\"")) {
            altText = altText.substring(1);
        }
        if (altText.endsWith("\"")) {
            altText = altText.substring(0, altText.length()-1);
        }

        // Add the path, eg. [images/file_1.gif"], if necessary
        writeText(subDirectory + imgFile);
        writeBinary("\"");

        // Write the width and height values into the image tag
        writeBinary(" width=\"" + width + "\"");
        writeBinary(" height=\"" + height + "\"");

        writeBinary(" alt=\"" + encode(escapeAttributeValue(altText)) + "\"");

        // Center align the image without a border, eg. [ align="center" border="0">]
        writeBinary(" align=\"center\" border=\"0\">");

        return success;
    }

    protected void cancelExport()
    {
        exportCancelled = true;
    }

    /**
     * This is a utility function primarily used for converting from a linear
     * model hierarchy to the more pseudo-nested html format. Do not call this
     * function from normal ensembles of calls to the following html export
     * API:
     * <ul>
     *  <li>endFontDefinition</li>
     *  <li>startFontDefinition</li>
     * </ul>
     * These functions are used to create a clear view of an explicitly nested
     * structure, however its use complicates the linear implied nesting
     * structure. This method can be used to view that implied structure in
     * terms of the more explicitly nested structure. Any calls to this method
     * should be immediately followed by at least one call to startFontDefinition.
     * This way the implied hierarchy structure can be juggled back and forth
     * in controlled manner.
     *
     * @throws IOException
     */
    public void clearFontStack() throws IOException
    {
        // Tags are closed innermost first. The stack is already empty by the clear.
        while (!fontStack.empty()) {
            endFontDefinition();
        }

        fontStack.clear();
    }

    /**
     * Writes the end tag for a model's format to the file. If no format needs
     * to be removed nothing is done. This way calls to this method can be
     * unsynchronized with the calls to startFontDefinition.
     *
     * @throws IOException
     */
    public void endFontDefinition() throws IOException
    {
        if (!fontStack.isEmpty()) {
            closeCharacterTags((WmiGenericAttributeSet)fontStack.pop());
        }
    }

    /**
     * Writes the start tags for the format specified by fontAttr to the
     * file and pushes the format onto the font stack.
     *
     * @param fontAttr The desired additions to the format.
     * @throws IOException
     */
    public void startFontDefinition(WmiGenericAttributeSet fontAttr) throws IOException
    {
        // The tags are written before the push so the stack mirrors the open tags.
        // endFontDefinition closes them from the same entry.
        openCharacterTags(fontAttr);
        fontStack.push(fontAttr);
    }

    // (It is overridden from WmiExportFormatter to ignore hidden models)
    @Override
    public boolean ignoreHiddenModels()
    {
        return true;
    }

    @Override
    public boolean canSetEncoder() {
        return true;
    }

    @Override
    protected int format() throws WmiFormatException, WmiNoReadAccessException
    {
        int oldZoom = 100;
        WmiModel model = getRootModel();

        // The zoom is restored in the finally block even when writing fails.
        if (docView != null) {
            // Store the current zoom level
            oldZoom = docView.getZoomFactor();
            // Use a fixed zoom level so that all generated images have a consistent scale.
            docView.setTemporaryZoomFactor(133);
        }

        int result = FORMAT_FAILURE;
        try {
            preFormat();
            processModel(model);
            postFormat();
            flushBuffer();
            // 0 is returned only when every step finished.
            result = FORMAT_SUCCESS;
        }
        catch (IOException ioE) {
            throwFormatException(ioE);
        }
        finally
        {
            if (docView != null) {
                docView.setTemporaryZoomFactor(oldZoom);
            }
        }

        return result;
    }

    @Override
    protected void beginFormat(Writer writer, WmiModel model) throws WmiNoReadAccessException, WmiFormatException
    {
        if (docView != null) {
            // The model must belong to the same document as docView, or an
            // IllegalArgumentException is thrown.
            if (docView.getModel().getDocument() != model.getDocument()) {
                throw new IllegalArgumentException("Model must be part of" +
                                                   "the same hierarchy as the MathDocumentView used for" +
                                                   "formatter initialization.");
            }
        }

        super.beginFormat(writer, model);
    }

    @Override
    protected String transformForTextOutput(String unicodeText)
    {
        StringBuffer buffy = new StringBuffer();

        AbstractStringEncoder encoder = getEncoder();
        for (int i = 0; i < unicodeText.length(); i++) {
            char ch = unicodeText.charAt(i);
            if (ch == '&') {
                // escaped here, as makeHTMLSafe keeps the numeric references' '&'
                buffy.append("&amp;");
            } else if (encoder.canEncodeCharacter(ch)) {
                String encodedChar = encoder.fromUnicode(Character.toString(ch));
                buffy.append(encodedChar);
            } else {
                // NOTE: We know an escape sequence will look like "&#xxx;"
                buffy.append(ESCAPE_SEQUENCE_START);
                // A character the encoder cannot encode becomes a decimal numeric reference, e.g.
                // U+2202 gives "&#8706;". Each char is handled on its own, so which characters get
                // escaped depends on the encoder chosen for the file.
                buffy.append((int)ch);
                buffy.append(ESCAPE_SEQUENCE_END);
            }
        }
        String encoded = buffy.toString();

        buffy = new StringBuffer();
        // The numeric references are added before this pass on purpose: makeHTMLSafe leaves '&',
        // '#', digits and ';' unchanged, so "&#8706;" (and the text's own '&' written as "&amp;")
        // survives intact while '<', '>', '"', newlines and runs of blanks are still converted.
        makeHTMLSafe(encoded, buffy);

        return buffy.toString();
    }

    @Override
    public void writeAttribute(Object key, Object value) throws IOException
    {
        // Nothing is written when the key or the value is null.
        if (key != null && value != null) {
            writeBinary(" ");
            writeText(key.toString());
            writeBinary("=\"");
            writeText(translateAttribute(value));
            writeBinary("\"");
        }
    }

    @Override
    public void writeMathModel(WmiMathModel math) throws WmiNoReadAccessException, IOException
    {
        try {
            if (docView != null) {
                WmiView view = modelToView(math, docView);
                try {
                    // A view that is not positioned produces no output.
                    if (view instanceof WmiPositionedView) {
                        WmiPositionedView mathView = (WmiPositionedView)view;
                        int mathWidth = mathView.getWidth();
                        // If the math model is larger than the maximum supported width, attempt to line break it so that it doesn't run off the edge.
                        // A maximum of 0 or less sets no limit, as in writeImage.
                        if (WmiHTMLFormatter.getMaxWidth() > 0 && mathWidth > WmiHTMLFormatter.getMaxWidth()) {
                            WmiCompositeModel paragraph = math.getParent();
                            WmiView parentView = new WmiMathExportParagraphView(paragraph, docView, WmiHTMLFormatter.getMaxWidth());
                            try {
                                formatLinebrokenMathView((WmiParagraphView)parentView, getAltText(math));
                            } finally {
                                parentView.release();
                            }
                        } else {
                            exportPositionedView(mathView, new WmiRenderPath(docView), getAltText(math));
                        }
                    }
                } finally {
                    if (view != null)
                    {
                        view.release();
                    }
                }
            }
        } catch (WmiCancelException ce) {
            // The cancel only sets the flag. Output already written stays, and processModel stops
            // visiting children.
            cancelExport();
        }
    }

    @Override
    public void writeTextModel(WmiTextModel text) throws WmiNoReadAccessException, IOException
    {
        // ignore empty text models
        if (text.getLength() > 0) {
            nestFontTags(text);
        }
    }

    /**
     * Currently, any model who's view is a resizeable container will be generated as an image.
     * Thus it will also include TableViews and any others which may find their way into the class heirarchy. Currently
     * it is the simplest way to distinguish the PlotView from the
     * models which provide no real information in a pure text export.
     */
    @Override
    public void writeGraphic(WmiModel model)
    throws WmiNoReadAccessException, IOException
    {
        try {
            if (docView != null) {
                WmiView view = modelToView(model, docView);
                try {
                    if (view instanceof WmiResizableContainerView) {
                        // The model's tag name serves as the alt text for graphics.
                        exportPositionedView((WmiResizableContainerView)view, new WmiRenderPath(docView), model.getTag().toString());
                    }
                } finally {
                    if (view != null) {
                        view.release();
                    }
                }
            }
        } catch (WmiCancelException ce) {
            cancelExport();
        }
    }

  /**
   * Used internally when the user cancels the export.
   */
   public static class WmiCancelException extends Exception {}
}
