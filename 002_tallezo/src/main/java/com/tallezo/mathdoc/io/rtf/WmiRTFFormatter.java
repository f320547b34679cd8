/*
 * Exports a math document model as RTF. hashActions maps each model tag to an export action, and
 * this formatter writes the RTF itself: paragraph control words, character formatting, escaped and
 * encoded text, and embedded pictures. Font and colour indices come from one text-attribute
 * container that the document action also receives, so a font or colour must already be in its
 * tables before text refers to it. Math is laid out as a view, drawn into a vector metafile, and
 * hex-dumped with a baseline shift. Other graphics are rasterised, encoded as BMP, wrapped in a
 * hand-built metafile and hex-dumped. The width limits are static, so every instance shares them.
 */
package com.tallezo.mathdoc.io.rtf;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.io.WmiContainerExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.WmiGenericGraphicExportAction;
import com.tallezo.mathdoc.io.WmiGenericMathExportAction;
import com.tallezo.mathdoc.io.WmiGenericTextExportAction;
import com.tallezo.mathdoc.io.WmiGraphicExportFormatter;
import com.tallezo.mathdoc.io.WmiHashedExportFormatter;
import com.tallezo.mathdoc.io.WmiImageUtilities;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiPlotModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathExportParagraphView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPlotView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiResizableContainerView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.encoder.AbstractStringEncoder;
import com.tallezo.util.encoder.UTF8Encoder;
import com.pietjonas.wmfwriter2d.WMF;
import com.pietjonas.wmfwriter2d.WMFGraphics2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.media.jai.JAI;

public class WmiRTFFormatter extends WmiHashedExportFormatter implements WmiGraphicExportFormatter {

    // Newlines are written as an escaped line feed
    private final static String RTF_LINE_FEED = "\\\n";
    
    /**
     * Byte length of the BMP file header that the JAI encoder writes first; saveAsWMF skips it
     * together with the 40-byte info header to reach the pixel bits.
     */
    private final static int BITMAP_FILE_HEADER_SIZE = 14;
    // Number of hex characters per line of embedded picture data
    private final static int RTF_WRAP_WIDTH = 129;
    /**
     * Zoom returned by getZoom; embeddedImage divides an already-zoomed image's size by it, so a
     * 400-pixel-wide zoomed image is sized as 200.
     */
    private final static double RTF_ZOOM = 2.0;
    private final static int RTF_EXPORT_ZOOM_FACTOR = 15;
    /**
     * Pixels or points to picture units: equationToWMF draws math at 15 times its size and
     * writeWMFImage multiplies widths by it (100 gives 1500), while embeddedImage also doubles it
     * (100 gives 3000).
     */
    public final static int RTF_IMAGE_SIZE_SCALE = 15;

    // in POINTS
    private final static int BASE_FONT_HEIGHT = 12;

    // In points, or 1/72 of an inch
    private final static int BULLET_INDENT = 18;    // 1/4"
    
    /**
     * Twips per point; getLayoutParagraphTags multiplies spacing and indents by it, so 18 points
     * become 360.
     */
    protected static final int RTF_SIZE_SCALE = 20;
    /**
     * On Windows equationToWMF enlarges the reported math size by this factor before dividing out
     * the DPI scale.
     */
    protected static final float MSWORD_SCALE_FACTOR = 1.2f;

    /**
     * Document view that exported models are laid out under; when it is null writeGraphic writes
     * nothing and equationToWMF returns null.
     */
    private WmiMathDocumentView m_view;
    /**
     * Font and colour tables whose indices getFontCharacterTags writes as \f, \cf and \chcbpat;
     * the same instance goes to the document action, so the indices match the tables it writes.
     */
    protected WmiRTFTextAttributeContainer m_textAttributes;

    /**
     * Widest math, before DPI scaling, drawn on one line; wider math is rewrapped to it. It is
     * static, and equationToWMF scales it for the length of a call, so getMathFormattingWidth
     * reports the scaled value during that call.
     */
    protected static int mathFormattingWidth = 432;

    /**
     * Static width limit for rasterised graphics shared by all instances; 0 or less, including the
     * default -1, means no limit.
     */
    private static int maxWidth = -1;

    /**
     * initialize only creates the container when it is absent, so calling it here and again in
     * hashActions leaves a single container.
     */
    public WmiRTFFormatter(WmiMathDocumentView view) {
        super();
        m_view = view;
        initialize();
    }

    /**
     * Keeps an existing container, and with it any font and colour indices already handed out.
     */
    protected void initialize() {
        if (m_textAttributes == null) {
            m_textAttributes = new WmiRTFTextAttributeContainer();
        }
    }

    /**
     * Registers one action per tag: the document action with the shared attribute container, a
     * paragraph action, and generic actions for math, text and both plot tags; initialize runs
     * first so the document action never gets a null container.
     */
    protected void hashActions() {
        initialize();
        this.addAction(WmiModelTag.DOCUMENT, new WmiRTFDocumentElementExportAction(this, m_textAttributes));
        // Paragraphs open with \pard, which resets paragraph properties before this paragraph's
        // own tags, and closeCompositeModel writes the matching \par.
        this.addAction(WmiModelTag.PARAGRAPH, new WmiContainerExportAction() {
            public void openModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException {
                super.openModel(formatter, model);
                // The paragraph's own layout (alignment, spacing, bullet), after \pard so it holds for this paragraph alone
                writeBinary("\\pard" + getLayoutParagraphTags(model.getAttributesForRead()));
            }
        });
        this.addAction(WmiModelTag.MATH, new WmiGenericMathExportAction());
        this.addAction(WmiModelTag.TEXT, new WmiGenericTextExportAction());
        this.addAction(WmiModelTag.PLOT, new WmiGenericGraphicExportAction());
        this.addAction(PlotModelTag.PLOT_2D, new WmiGenericGraphicExportAction());
    }

    /**
     * Only the paragraph tag writes anything on close; other tags close silently.
     */
    public void closeCompositeModel(WmiModelTag tag) throws IOException {
        // A paragraph ends after its children are written.
        if (tag == WmiModelTag.PARAGRAPH) {
            writeBinary("\\par\n");
        }
    }

    public WmiMathDocumentView getDocumentView() {
        return m_view;
    }

    public boolean ignoreHiddenModels() {
        return true;
    }

    /**
     * The cast accepts only WmiMathWrapperModel, so any other math model throws
     * ClassCastException. Nothing is written when equationToWMF returns null because there is no
     * view or no attributes.
     */
    public void writeMathModel(WmiMathModel mathModel) throws WmiNoReadAccessException {
        WMFImageInfo imageInfo = equationToWMF((WmiMathWrapperModel)mathModel);
        if (imageInfo != null) {
            writeWMFImage(imageInfo);
        }
    }

    /**
     * Gives a leaf model a parent paragraph view under the document view so it has a parent chain
     * up to its root view. The caller owns the returned leaf view and releases it.
     */
    private WmiView createTemporaryLeafView(WmiModel model, WmiViewFactory viewFactory) throws WmiNoReadAccessException {
        /* We need leaf views to have a parent view all the way up to their root view */
        final WmiCompositeModel ancestorParagraphModel = WmiModelUtil.findAncestorOfClass(model, WmiParagraphModel.class);
        // findAncestorOfClass may give null or a non-paragraph; both fall through the instanceof
        // to a new empty paragraph in this document.
        final WmiParagraphModel paragraphModel = ancestorParagraphModel instanceof WmiParagraphModel ? (WmiParagraphModel) ancestorParagraphModel : new WmiParagraphModel(getDocument());
        final WmiParagraphView paragraphView = new WmiParagraphView(paragraphModel, m_view);
        final WmiView leafView = viewFactory.createView(model, paragraphView);
        paragraphView.appendView(leafView);
        return leafView;
    }

    /**
     * Lays the model out as a view, rasterises it with formatPositionedView and writes it as an
     * embedded picture. Nothing is written without a document view, without a view factory, or
     * when the view is not a resizable container.
     */
    public void writeGraphic(WmiModel imageModel) throws WmiNoReadAccessException, IOException {

        BufferedImage imageObject = null;
        if (m_view != null) {
            WmiView modelView = null;

            // Plots are cloned first, so the width, layout and initialisation below act on the
            // copy's view and not on the document's plot.
            if ((imageModel instanceof WmiPlotModel)) {
                imageModel = ((WmiPlotModel) imageModel).cloneForExport();
            }

            final WmiViewFactory viewFactory = this.m_view.getViewFactory();
            if (viewFactory != null) {
                // Composite models get a view straight under the document view; leaf models need
                // the temporary paragraph parent.
                if (imageModel instanceof WmiCompositeModel) {
                    modelView = viewFactory.createView(imageModel, m_view);
                } else {
                    modelView = createTemporaryLeafView(imageModel, viewFactory);
                }
            }

            // The width limit is applied before layout so that layout uses it; with no limit the
            // view keeps its natural width.
            if (modelView instanceof WmiPositionedView) {
                if (getMaxWidth() > 0) {
                    ((WmiPositionedView) modelView).setWidth(getMaxWidth());
                }
                ((WmiPositionedView) modelView).layoutView();
            }

            if (modelView instanceof WmiResizableContainerView) {
                if (modelView instanceof WmiPlotView) {
                    ((WmiPlotView) modelView).forceInitialize();
                }

                // Rendering with glyph vectors off, using a path for export rather than for the
                // screen.
                WmiRenderPath renderPath = new WmiRenderPath(m_view);
                renderPath.drawStringsWithGlyphVectors(false);
                // Render for export rather than for the screen
                renderPath.setScreenDraw(false);

                imageObject = formatPositionedView((WmiResizableContainerView) modelView, renderPath);
            }

            // Each view created here is released, whether or not it produced an image.
            if (modelView != null) {
                modelView.release();
            }
        }

        if (imageObject != null) {
            writeBinary(embeddedImage(imageObject));
        }
    }

    /**
     * The opening brace starts a group, so the font, colour, size, style and paragraph tags
     * written here stop applying at the closing brace and do not leak into later text.
     */
    public void writeTextModel(WmiTextModel textModel) throws WmiNoReadAccessException, IOException {
        WmiAttributeSet attrs = textModel.getAttributesForRead();
        writeBinary("{");   // Suspend the previous attributes, so we can set our own.
        writeBinary(getFontCharacterTags(attrs));
        writeBinary(getLayoutParagraphTags(attrs));
        writeText(textModel.getText());
        writeBinary("}");
    }


	public boolean canSetEncoder() {
		return true;
	}
   
    protected static int getMaxWidth() {
        return maxWidth;
    }
    
    /**
     * Static, so a width set here applies to every formatter instance until changed again.
     */
    protected static void setMaxWidth(int width) {
        maxWidth = width;
    }

    public static int getMathFormattingWidth(){
        return mathFormattingWidth;
    }

    protected double getZoom() {
        return RTF_ZOOM;
    }
    
    public static String rtfEncodeWithAnsiValues(String unicodeString, String ansiValuesString, boolean isDoubleByte) {
        int len = unicodeString.length();
        StringBuffer buf = new StringBuffer();
        if (isDoubleByte) {
            int oindx = 0;
            boolean containsAscii = true;
            for (int i  = 0; i < len; i++) {
                char oc = unicodeString.charAt(i);
                // A byte in the ASCII range is copied only when it is a lead byte; as a trail byte
                // it goes to the hex branch like any other.
                if (oc <= '\177' && containsAscii) {
                    buf.append(oc);
                    oindx++;
                } else {
                    char ech = ansiValuesString.charAt(oindx);
                    boolean kanaVal = 0xFF66 <= ech && ech <= 0xFF9F;
                    if (containsAscii) {
                        if (!kanaVal) {
                            buf.append("\\uc2\\u");
                        } else {
                            buf.append("\\uc1\\u");
                            oindx++;
                        }
                        buf.append((int)ech);
                    } else {
                        // On a trail byte the original index moves past the character whose escape
                        // was written at its lead byte.
                        oindx++;
                    }
                    buf.append("\\'");
                    buf.append(Integer.toHexString(oc));
                    if (!kanaVal) {
                        containsAscii = !containsAscii;
                    }
                }
            }
        } else {
            // One fallback character follows each unicode escape. The blank ends the control
            // word, so text starting with a digit is not read as part of its number.
            buf.append("\\uc1 ");
            for (int i = 0; i < len; i++) {
                char oc = unicodeString.charAt(i);
                char ech = ansiValuesString.charAt(i);
                if (ech > '\177') {
                    buf.append("\\u");
                    buf.append((int)ech);
                }
                buf.append(oc);
            }
        }
        return buf.toString();
    }

    /**
     * Escapes every character outside the 7-bit ASCII range as an RTF unicode escape.
     * @param inputContent The string to be encoded.
     * @return The encoded string.
     */
    public static String rtfEncode(String inputContent) {
        int len = inputContent.length();
        StringBuffer buf = new StringBuffer();
        // No fallback characters follow the unicode escapes. The blank ends the control word, so
        // text starting with a digit is not read as part of its number.
        buf.append("\\uc0 ");

        for (int i=0; i<len; i++) {
            char c = inputContent.charAt(i);
            if (c > '\177') {
                // characters with codepoints out of the 7-bit ASCII range should be encoded
                buf.append("\\u");
                buf.append((int)c);
                buf.append(' ');
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Escapes RTF special characters, then encodes non-ASCII text to suit the encoder. For example
     * "a{b" becomes "a\{b" and a newline becomes a backslash followed by a line feed.
     */
    protected String transformForTextOutput(String badString) {
        StringBuffer outputString = new StringBuffer(badString);
        int pos = 0;
        while (pos < outputString.length()) {
            switch (outputString.charAt(pos)) {
                case '\\':
                case '{':
                case '}':
                    // Skipping two positions passes both the inserted backslash and the original
                    // character, so the new backslash is not escaped again.
                    outputString.insert(pos, '\\');
                    // Increment past done.
                    pos += 2;
                    break;
                case '\n':
                    // The newline character is written as an escaped line feed.
                    outputString.deleteCharAt(pos);
                    outputString.insert(pos, RTF_LINE_FEED);
                    pos += RTF_LINE_FEED.length();
                    break;
                default:
                    pos++;
                    break;
            }
        }

        // A UTF8 encoder gives plain unicode escapes. Other encoders go through encode and
        // rtfEncodeWithAnsiValues only when shouldEncode accepts the text; otherwise the escaped
        // text is returned as is.
        AbstractStringEncoder encoder = getEncoder();

        String result = outputString.toString();
        if (encoder instanceof UTF8Encoder) {
            /* With a UTF8 encoder, non-ASCII characters are written as RTF unicode escapes. */
            result = rtfEncode(result);
        } else if (shouldEncode(result)) {
            final String encoded = encode(result);
            result = rtfEncodeWithAnsiValues(encoded, result, encoder.getType() == AbstractStringEncoder.DOUBLE_BYTE);
        }
        
        return result;
    }

    /**
     * Draws a laid-out view into a new image on a white background, sized by the rules below, and
     * returns it; the caller still owns and releases the view.
     */
    protected BufferedImage formatPositionedView(WmiPositionedView view, WmiRenderPath renderPath) {
        BufferedImage imageObject = null;
        boolean scaled = false;
        // Views narrower than the maximum keep their own size, as all views do when no maximum
        // is set (0 or less, the default -1). Inline views are clipped to the
        // maximum width at their full height. Others are scaled down with the aspect ratio kept,
        // so 800 x 300 at a maximum of 400 gives 400 x 150.
        if (getMaxWidth() <= 0 || view.getWidth() < getMaxWidth()) {
            imageObject = WmiImageUtilities.createImageObject(view.getWidth(), view.getHeight());
        } else {
            if (view instanceof WmiInlineView) {
                imageObject = WmiImageUtilities.createImageObject(getMaxWidth(), view.getHeight());
            } else {
                imageObject = WmiImageUtilities.createImageObject(getMaxWidth(), (int)Math.ceil(view.getHeight() / ((double)view.getWidth()) * getMaxWidth()));
                scaled = true;
            }
        }
        Graphics2D imageGraphics = imageObject.createGraphics();
        AffineTransform scaleTransform = null;
        // When scaled, the view is resized to the image, and a 2-D plot is laid out again at that
        // size; the scale transform is built from the view's size after this resize.
        if (scaled) {
            view.setWidth(imageObject.getWidth());
            view.setHeight(imageObject.getHeight());
            if (view instanceof Plot2DView) {
            	// need to relayout the plot
                view.invalidate(WmiView.LAYOUT_VALIDITY);
                try {
                    view.layoutView();
                } catch (WmiNoReadAccessException e) {
                    // A read-access failure during relayout is printed, and drawing goes on with
                    // the earlier layout.
                    e.printStackTrace();
                }
            }
            scaleTransform = new AffineTransform();
            scaleTransform.setToScale((float)imageObject.getWidth() / view.getWidth(), (float)imageObject.getHeight() / view.getHeight());
        }
        // Drawing is clipped to the image, and the white fill stands in for any area the view
        // leaves unpainted.
        Rectangle clipRect = new Rectangle(imageObject.getWidth(), imageObject.getHeight());
        imageGraphics.setClip(clipRect);
        imageGraphics.setPaint(Color.WHITE);
        imageGraphics.fill(new Rectangle2D.Double(0, 0, clipRect.getWidth(), clipRect.getHeight()));
        if (scaleTransform != null) {
            imageGraphics.transform(scaleTransform);
        }
        view.draw(imageGraphics, renderPath, clipRect);
        imageGraphics.dispose();

        return imageObject;
    }

    /**
     * For images not zoomed before, so their pixel size is used as it stands.
     */
    protected String embeddedImage(RenderedImage image) {
        return embeddedImage(image, false);
    }

    /**
     * Builds a \pict group holding a metafile that wraps the image as a bitmap. The size is pixels
     * times 15 times 2, so a 200 by 100 image gives \picw6000\pich3000; a zoomed 400 by 200 image
     * is first halved back to the same.
     */
    protected String embeddedImage(RenderedImage image, boolean isPreviouslyZoomed) {
        StringBuffer embeddedPicture = new StringBuffer();
        int rtfWidth = image.getWidth();
        int rtfHeight = image.getHeight();
        if (isPreviouslyZoomed) {
            // Undo the zoom already applied to the image
            rtfWidth = (int)(rtfWidth / getZoom());
            rtfHeight = (int)(rtfHeight / getZoom());
        }

        embeddedPicture.append("\n{\\pict\\wmetafile8");
        embeddedPicture.append("\\picw").append(rtfWidth * RTF_IMAGE_SIZE_SCALE * 2);
        embeddedPicture.append("\\pich").append(rtfHeight * RTF_IMAGE_SIZE_SCALE * 2);
        embeddedPicture.append("\n");
        ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
        // JAI's "encode" operation writes the image as a BMP into the byte stream, and saveAsWMF
        // reads the pixel bits out of those bytes.
        ParameterBlock params = new ParameterBlock();
        params.addSource(image);
        params.add(outputBytes);
        params.add("BMP");
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        JAI.create("encode", params, hints);
        String wmf = saveAsWMF(outputBytes.toByteArray(), image);
        embeddedPicture.append(wmf);

        embeddedPicture.append("}");
        return embeddedPicture.toString();
    }

    /**
     * Returns a metafile as hex text: the header, SetMapMode, SetWindowOrg, SetWindowExt, a
     * StretchDIB record carrying a bitmap info header and the BMP pixel bits, and an EOF record.
     * The hex is broken into lines of RTF_WRAP_WIDTH characters.
     */
    protected String saveAsWMF(byte[] bitsFromRenderedImage, RenderedImage image) {
        int bitmapInfoHeaderSize = 40;
        // 54 (File Header Size + BitmapInfoHeader Size)
        int bitmapBitsOffset =  BITMAP_FILE_HEADER_SIZE + bitmapInfoHeaderSize;
        // Pixel bits are every byte after the 54 header bytes; sizes are counted in 16-bit words,
        // so 1000 bytes of bits give 500 words.
        int bitsSize = bitsFromRenderedImage.length - (bitmapBitsOffset);
        int totalRecords = (bitsSize / 2);
        int height = image.getHeight();
        int width = image.getWidth();
        // In WORDs: 14 for the StretchDIB record fields plus 20 for the BitmapInfoHeader
        int recordSize = totalRecords + 34;
        // Adds the 26 words of the other records, 9 for the header plus 4, 5, 5 and 3. With 1000
        // bytes of bits the StretchDIB record is 534 words and the file 560.
        int fileSize = recordSize + 13 + 13;

        StringBuffer wmf = new StringBuffer();
        writeWORD(wmf, 0x0001);    // Header, Metafile type
        writeWORD(wmf, 0x0009);    // HeaderSizeInWORDs
        writeWORD(wmf, 0x0300);    // Version
        writeDWORD(wmf, fileSize);       // FileSize
        writeWORD(wmf, 0x0000);    // NumOfObjects
        writeDWORD(wmf, recordSize);    // MaxRecordSize
        writeWORD(wmf, 0x0000);    // NumOfParams
        writeDWORD(wmf, 0x0004);    // RecordSize #1: SetMapMode (MetaFunction code = 0x0103)
        writeWORD(wmf, 0x0103);
        writeWORD(wmf, 0x0008);    // Mode (8 = MM_ANISOTROPIC)
        writeDWORD(wmf, 0x0005);    // RecordSize #2: SetWindowOrg (MetaFunction code = 0x020b)
        writeWORD(wmf, 0x020b);
        writeWORD(wmf, 0x0000);    // Y coordinate
        writeWORD(wmf, 0x0000);    // X coordinate
        writeDWORD(wmf, 0x0005);   // RecordSize #3: SetWindowExt (MetaFunction code = 0x020c)
        writeWORD(wmf, 0x020c);
        writeWORD(wmf, height);    // Y extent
        writeWORD(wmf, width);     // X extent
        writeDWORD(wmf, recordSize);    // RecordSize #4: StretchDIB (MetaFunction code = 0x0f43)
        writeWORD(wmf, 0x0f43);
        writeDWORD(wmf,0x00cc0020); // Raster Op Code
        writeWORD(wmf,0x0000);      // Color Usage = DIB_RGB_COLORS
        writeWORD(wmf,height);      // Source Extent Y
        writeWORD(wmf,width);       // Source Extent X
        writeWORD(wmf,0x0000);      // Source Point Y
        writeWORD(wmf,0x0000);      // Source Point X
        writeWORD(wmf,height);      // Extent Y
        writeWORD(wmf,width);       // Extent X
        writeWORD(wmf,0x0000);      // Y Dest
        writeWORD(wmf,0x0000);      // X Dest

        writeDWORD(wmf,bitmapInfoHeaderSize);     // BitmapInfoHeader Size
        writeDWORD(wmf,width);        // Width
        writeDWORD(wmf,height);       // Height
        writeWORD(wmf,0x0001);        // Planes
        writeWORD(wmf,0x0008);        // PixelBit Depth
        writeDWORD(wmf,0x00000000);   // Compression
        writeDWORD(wmf,bitsSize);     // ImageSizeInBytes
        writeDWORD(wmf,0);            // Xpels per meter
        writeDWORD(wmf,0);            // Ypels per meter
        writeDWORD(wmf,0);            // NumColours Used
        writeDWORD(wmf,0);            // NumColours Important

        // Each byte becomes two lowercase hex digits; negative bytes are moved into 0 to 255, so
        // -1 gives "ff".
        for (int i = bitmapBitsOffset; i < bitsFromRenderedImage.length; i++) {
            int x = new Byte(bitsFromRenderedImage[i]).intValue();
            if (x < 0) {
                x = 256 + x;
            }
            String hex = Integer.toHexString(x);
            if (hex.length() == 1) {
                wmf.append('0');
            }
            wmf.append(hex);
        }

        writeDWORD(wmf,3);         // RecordSize #5: EOF (MetaFunction Code for EOF record = 0)
        writeWORD(wmf,0);          // Function code = EOF
        // Each insert lengthens the buffer by one, so the step is the width plus one: newlines
        // land at index 129, then 259, and so on, leaving 129 hex characters per line.
        for (int i = RTF_WRAP_WIDTH; i < wmf.length(); i += (RTF_WRAP_WIDTH + 1)) {
            wmf.insert(i, '\n');
        }
        return wmf.toString();
    }

    /**
     * Writes the low 16 bits as two hex bytes, low byte first, so 0x0300 gives "0003".
     */
    private void writeWORD(StringBuffer sb, int word) {
        String hexWord = Integer.toHexString(word & 255);
        if (hexWord.length() == 1) {
            sb.append('0');
        }
        sb.append(hexWord);
        hexWord = Integer.toHexString((word >> 8) & 255);
        if (hexWord.length() == 1) {
            sb.append('0');
        }
        sb.append(hexWord);
    }

    /**
     * Low word first, then high word, so 0x00cc0020 gives "2000cc00".
     */
    private void writeDWORD(StringBuffer sb, int dword) {
        writeWORD(sb, dword & 65535);
        writeWORD(sb, (dword >> 16) & 65535);
    }
        
    /**
     * Draws one math equation into a vector metafile and returns it with its size and baseline.
     * The static formatting width is scaled by the DPI factor for the call and put back before
     * returning null, rethrowing the read-access exception, or returning the image. Math wider
     * than that width is replaced by an export paragraph view of its parent, wrapped to the width.
     */
    protected WMFImageInfo equationToWMF(WmiMathWrapperModel math) throws WmiNoReadAccessException {
        float currentWidth = mathFormattingWidth;
        // The compound assignment truncates the product back to int; 432 with a factor of 1.5
        // gives 648.
        mathFormattingWidth *= WmiFontResolver.DPI_SCALE_FACTOR;
        WmiAttributeSet attrs = math.getAttributesForRead();
        if (m_view == null || attrs == null) {
            mathFormattingWidth = (int)currentWidth;
            return null;
        }
        
        WmiMathDocumentView view = m_view.getDocumentView();
        
        int xOffset = 0;
        int yOffset = 0;
        int ascent = 0;
        WmiMathExportParagraphView mathExportParagraphView = null;
        
        WmiPositionedView mathView;
        try {
            mathView = (WmiPositionedView)modelToView(math, view);
        } catch (WmiNoReadAccessException e) {
            mathFormattingWidth = (int)currentWidth;
            throw e;
        }
        
        int width = mathView.getWidth();
        // One extra row of height is kept below the view.
        int height = mathView.getHeight() + 1;
        int baseline = mathView.getBaseline();

        final int maxWidth = mathFormattingWidth;
        
        // The wrapped paragraph's height includes its space above and below, and its baseline
        // replaces the math view's.
        if (width > maxWidth) {
            final WmiCompositeModel parentModel = math.getParent();
            mathExportParagraphView = new WmiMathExportParagraphView(parentModel, view, maxWidth);
            width = maxWidth;
            height = mathExportParagraphView.getHeight() + mathExportParagraphView.getSpaceAbove() +
            mathExportParagraphView.getSpaceBelow();
            baseline = mathExportParagraphView.getBaseline();            
            mathView = mathExportParagraphView;
        }

        // Colours are read from the "foreground" and "background" attribute strings, turned into
        // RGB ints and then into Colors.
        String rgbString = attrs.getAttribute("foreground").toString();
        int colorIndex = WmiColorAttributeKey.createColorIndexFromRGBString(rgbString);
        Color foregroundColor = new Color(colorIndex);
        
        rgbString = attrs.getAttribute("background").toString();
        colorIndex = WmiColorAttributeKey.createColorIndexFromRGBString(rgbString);
        Color backgroundColor = new Color(colorIndex);
        
        boolean opaque = "true".equals(attrs.getAttribute("opaque"));

        WMF wmfImage = new WMF();
        // The metafile canvas is 15 times the point size, and the scale makes drawing in points
        // fill it.
        WMFGraphics2D g = new WMFGraphics2D(wmfImage, width * RTF_IMAGE_SIZE_SCALE, height * RTF_IMAGE_SIZE_SCALE);
        g.setGDIFontDrawing(false);
        g.scale(RTF_IMAGE_SIZE_SCALE, RTF_IMAGE_SIZE_SCALE);

        Rectangle clip = new Rectangle(width, height);
        g.setClip(clip);

        // The background is painted white unless the "opaque" attribute is the string "true".
        if (backgroundColor == null || !opaque) {
        	backgroundColor = Color.white;
        }
        g.setPaint(backgroundColor);
        g.fill(clip);

        if (foregroundColor != null) {
            g.setPaint(foregroundColor);
        }

        WmiRenderPath renderPath = new WmiRenderPath(view);
        renderPath.drawStringsWithGlyphVectors(false);
        mathView.draw(g, renderPath, clip);

        // Undo the DPI scaling; on Windows the size is enlarged by the MS Word factor
        float resolution = WmiFontResolver.DPI_SCALE_FACTOR;
        // Size in the returned info is divided by the DPI factor and, on Windows, multiplied by
        // 1.2; with a DPI factor of 2 a 300-wide equation is reported as 180 on Windows and 150
        // elsewhere.
        float scaleFactor = RuntimePlatform.isWindows() ? MSWORD_SCALE_FACTOR : 1;
        scaleFactor /= resolution;

        WMFImageInfo imageInfo = new WMFImageInfo(wmfImage, (int)(scaleFactor * width), (int)(scaleFactor * height), (int)(scaleFactor * baseline));

        // The export paragraph view exists only for wrapped math and is released here once drawing
        // is done.
        g.dispose();
        if (mathExportParagraphView != null) {
            mathExportParagraphView.release();
        }
        mathFormattingWidth = (int)currentWidth;
        
        return imageInfo;
    }
    
    /**
     * Writes the metafile as a \pict group whose size and goal size are the info size times 15,
     * with \dn shifting it down so its baseline lines up with the text. It returns false on an
     * IOException, and writeMathModel does not check the result.
     */
    protected boolean writeWMFImage(WMFImageInfo imageInfo) {
        ByteArrayOutputStream wmfOutputStream = null;
        try {
            wmfOutputStream = new ByteArrayOutputStream();
            imageInfo.image.writeWMF(wmfOutputStream);
        
            int widthWithScale = imageInfo.width * RTF_IMAGE_SIZE_SCALE;
            int heightWithScale = imageInfo.height * RTF_IMAGE_SIZE_SCALE;
            
            // dn: moves the image down, in half-points
            /** @todo: Fix hard coded value. */
            int baselineOffset = (int)Math.round(50d * (imageInfo.height - imageInfo.baseline) / 30);

            writeBinary("\n{\\pict\\wmetafile6");
            writeBinary("\\picw" + widthWithScale);
            writeBinary("\\pich" + heightWithScale);
            // The size is in twips, which only the goal size is read in (a metafile's \picw is
            // read in hundredths of a millimetre, showing the math at little over half its size).
            writeBinary("\\picwgoal" + widthWithScale);
            writeBinary("\\pichgoal" + heightWithScale);
            writeBinary("\\dn" + baselineOffset);
            writeBinary("\n"); // Add a carriage return before the shapedata for cosmetic effect only
        
            StringBuffer hexData = new StringBuffer();
            byte[] data = wmfOutputStream.toByteArray();
            // The same byte-to-hex conversion as saveAsWMF, but the hex is written as one unbroken
            // line.
            for (int i = 0; i < data.length; i++) {
                int x = new Byte(data[i]).intValue();
                if (x<0) {
                    x = 256 + x;
                }
                String hex = Integer.toHexString(x);
                if (hex.length() == 1) {
                    hexData.append('0');
                }
                hexData.append(hex);
            }
        
            writeBinary(hexData.toString());

            // close off the bracket we opened earlier
            writeBinary("}");
            
            return true;
        } catch (IOException e) {
            // problem writing
            return false;
        } finally {
            try {
                if (wmfOutputStream != null) {
                    wmfOutputStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Uses the static width limit as the paragraph width, which is -1 while no limit has been set.
     */
    protected WmiParagraphView createParagraphView(WmiCompositeModel model, WmiMathDocumentView documentView) {
        return new WmiMathExportParagraphView(model, documentView, getMaxWidth());
    }
    
    protected WmiParagraphView createParagraphView(WmiCompositeModel model, WmiMathDocumentView documentView, int width) {
        return new WmiMathExportParagraphView(model, documentView, width);
    }

    /**
     * Builds the character control words for a text run: font index, foreground colour, background
     * shading when opaque, size, italic, bold, underline, and superscript or subscript. A font or
     * colour missing from the tables is reported on standard error with a stack dump, and its tag
     * is left out. The trailing blank ends the last control word, so the text that follows is not
     * read into it.
     */
    public String getFontCharacterTags(WmiAttributeSet attrs) {
        StringBuffer result = new StringBuffer();
        String fontName = m_textAttributes.getFontFamily(attrs);
        if (fontName !=  null && fontName.length() > 0) {
            int fontIndex = m_textAttributes.getFontIndex(fontName);
            if (fontIndex >= 0) {
                result.append("\\f").append(fontIndex);
            } else {
                System.err.println("Unable to find existing font: " + fontName);
                Thread.dumpStack();
            }
        }

        String value = attrs.getAttribute("foreground").toString();
        if (value != null) {
            int colorIndex = WmiColorAttributeKey.createColorIndexFromRGBString(value);
            Color ref = new Color(colorIndex);
            String fgKey = m_textAttributes.getRTFColour(ref);

            int index = m_textAttributes.getColourIndex(fgKey);
            if (index >= 0) {
                result.append("\\cf").append(index);
            } else {
                System.err.println("Unable to find existing foreground colour: " + fgKey);
                Thread.dumpStack();
            }
        }

        value = attrs.getAttribute("background").toString();
        // Background shading is written only when "opaque" is the string "true".
        boolean isBackground = "true".equals((String)attrs.getAttribute("opaque"));
        if (value != null && isBackground) {
            int colorIndex = WmiColorAttributeKey.createColorIndexFromRGBString(value);
            Color ref = new Color(colorIndex);
            String bgKey = m_textAttributes.getRTFColour(ref);

            int index = m_textAttributes.getColourIndex(bgKey);
            if (index >= 0) {
                // shd pattern PERCENT 0
                result.append("\\chshdng0\\chcbpat").append(index);
            } else {
                System.err.println("Unable to find existing background colour: " + bgKey);
                Thread.dumpStack();
            }
        }

        Integer intValue = (Integer)attrs.getAttribute("size");
        if (intValue != null) {
            // RTF sizes are in half-points, so size 12 gives \fs24.
            int base = intValue.intValue() * 2;
            result.append("\\fs").append(base);
        }

        String boolValue = (String)attrs.getAttribute("italic");
        // Any non-empty value turns the style on; values other than "true" write it with 0,
        // turning it off, while an absent or empty value writes nothing.
        if (boolValue != null && boolValue.length() > 0) {
            result.append("\\i");
            if (!"true".equals(boolValue)) {
                result.append("0");
            }
        }

        boolValue = (String)attrs.getAttribute("bold");
        if (boolValue != null && boolValue.length() > 0) {
            result.append("\\b");
            if (!"true".equals(boolValue)) {
                result.append("0");
            }
        }

        boolValue = (String)attrs.getAttribute("underline");
        if (boolValue != null && boolValue.length() > 0) {
            result.append("\\ul");
            if (!"true".equals(boolValue)) {
                result.append("0");
            }
        }

        // Superscript takes precedence when both flags are "true".
        if ("true".equals((String)attrs.getAttribute("superscript"))) {
            result.append("\\super");
        } else if ("true".equals((String)attrs.getAttribute("subscript"))) {
            result.append("\\sub");
        }

        result.append(" ");
    
        return result.toString();
    }

    /**
     * Builds paragraph control words for alignment, line spacing, space above and below,
     * keep-together, bullets and indents. Alignment values other than "centred", "right" and
     * "justify" give \ql, and a null alignment gives no tag.
     */
    public String getLayoutParagraphTags(WmiAttributeSet attrs) {
        StringBuffer result = new StringBuffer();
        String justification = (String)attrs.getAttribute("alignment");

        if (justification != null) {
            if (justification.equals("centred")) {
                result.append("\\qc ");
            } else if (justification.equals("right")) {
                result.append("\\qr ");
            } else if (justification.equals("justify")) {
                result.append("\\qj ");
            } else {
                result.append("\\ql ");
            }
        }
        Float floatValue = (Float)attrs.getAttribute("linespacing");
        if (floatValue != null) {
            // sl: based on RTF 240 is single height twips (1/1440th inches)
            // slmult: line height 0 = exact, 1 = multiple.  We want multiple here
            // sl240, slmult1 is single spaced
            // sl480, slmult1 is doubled spaced
            int spacing = (int)(240.0F * (1.0F + floatValue.floatValue()));
                
            result.append("\\sl").append(spacing).append(" \\slmult1 ");
        }
        Integer spaceLength = (Integer)attrs.getAttribute("spaceabove");
        if (spaceLength != null) {
            // Points to twips, so 6 points become 120. \sb is the space before (above) the
            // paragraph, \sa the space after (below) it.
            result.append("\\sb").append((int)spaceLength.floatValue() * RTF_SIZE_SCALE).append(" ");
        }
        spaceLength = (Integer)attrs.getAttribute("spacebelow");
        if (spaceLength != null) {
            result.append("\\sa").append((int)spaceLength.floatValue() * RTF_SIZE_SCALE).append(" ");
        }

        // Add the no-page-break within paragraph tag
        result.append("\\keep ");
        // Handle bullets
        boolean isBulleted = false;
        String bullet = (String)attrs.getAttribute("bullet");
        // Any bullet value other than "none" or "indent" makes a bulleted paragraph; "dash" uses
        // list 2 and all others list 1, and the attribute container is told that bullets are used.
        if (bullet != null && !bullet.equals("none") && !bullet.equals("indent")) {
            isBulleted = true;
            m_textAttributes.defineBullets(true);
            int bulletValue = 1;
            result.append("\\jclisttab{\\*\\pn \\pnlvlblt\\ilvl0\\ls");
            if (bullet.equals("dash")) {
                bulletValue = 2;
            }
            result.append(bulletValue).append(" \\pnrnot0 }\\ls").append(bulletValue).append(" ");
        }

        Integer leftIndent = (Integer)attrs.getAttribute("leftmargin");
        Integer rightIndent = (Integer)attrs.getAttribute("rightmargin");
        Integer firstIndent = (Integer)attrs.getAttribute("firstindent");
        // Since the left and right indent of 0 corresponds exactly to the standard position, and forcing the first indent
        // to be either front or back is the rub, the hacks all have to happen here.
        float pos = 0;
        // A negative first indent shifts the left indent to compensate.
        if (firstIndent != null && firstIndent.floatValue() < 0) {
            pos += firstIndent.floatValue();
        }

        float position = 0;
        // Without a left margin the left indent stays 0 even when the first indent is negative. A
        // positive first indent is not written, so \fi stays 0.
        if (leftIndent != null) {
            position = leftIndent.floatValue() - pos;
            if (isBulleted) {
                position += BULLET_INDENT;
            }
        }
        result.append("\\li").append((int)(position * RTF_SIZE_SCALE)).append(" ");
        result.append("\\fi").append((int)(pos * RTF_SIZE_SCALE)).append(" ");
        if (isBulleted) {
            // Insert a tab at the end of the bullet character.
            result.append("\\tx").append(BULLET_INDENT * RTF_SIZE_SCALE).append(" ");
        }
        // pos is reset, so the right indent is the right margin in twips, or 0 when it is absent.
        pos = 0;
        if (rightIndent != null) {
            pos = rightIndent.floatValue() - pos;
        }
        result.append("\\ri").append((int)(pos * RTF_SIZE_SCALE)).append(" ");

        return result.toString();
    }

    /**
     * Holds a math metafile with its width, height and baseline in the scaled units equationToWMF
     * computes; writeWMFImage reads the fields directly, multiplies width and height by 15, and
     * takes height minus baseline as the depth for \dn.
     */
    public static class WMFImageInfo {

        protected WMF image;
        protected int height;
        protected int width;
        protected int baseline;
        
        public WMFImageInfo(WMF image, int width, int height, int baseline) {
            super();
            this.image = image;
            this.width = width;
            this.height = height;
            this.baseline = baseline;
        }
    }

}
