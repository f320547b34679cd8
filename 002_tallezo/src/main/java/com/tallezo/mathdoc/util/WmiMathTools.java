/*
 * Converts math given as MathML or dotM text into GIF files, in-memory images, JPEG bytes,
 * measured dimensions, lprinted text or Base64-encoded dotM. Each conversion builds a fresh
 * document model and write-locks it. It then parses or builds the input into a paragraph holding a
 * math wrapper, builds a document view, and hands the wrapper to a nested formatter whose target
 * decides what happens to the drawn image. The static docView, the formatter's static max width
 * and the static stretchy-operator flag on WmiMathOperatorModel are set by each rendering call and
 * shared by all callers. A nested harness evaluates sample formulas in a kernel and feeds the
 * printed results through these conversions.
 */
package com.tallezo.mathdoc.util;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.JavaCallbackListener;
import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelConnectionEvent;
import com.tallezo.client.KernelConnectionListener;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelInterfacePropertiesChangeAdapter;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.SetGetHandler;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImageUtilities;
import com.tallezo.mathdoc.io.html.WmiHTMLFormatter;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMathMLParagraphModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.util.Base64Encoder;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Arrays;

import javax.media.jai.JAI;

/**
 * Contains tools to convert Maple math to images, image data,
 * image dimensions and other math formats.
 * The tools accept math in the following forms:
 *      - MathML math
 *      - Document Math (.m)
 */
public class WmiMathTools
{

    /**
     * Lower bound applied by every rendering path before setMaxWidth: a requested breakWidth of 50
     * becomes 96, while 750 is kept as is.
     */
    private static final int MIN_BREAK_WIDTH = 96; 
    /**
     * Shared by all conversions and replaced by each one. getImageDimensions(WmiMathWrapperModel,
     * ...) reads whatever view was set last; the GIF and byte-array conversions release theirs and
     * leave none.
     */
    private static WmiMathDocumentView docView = null;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WmiMathTools()
    {
    }


    /**
     * Delegates with stretchy operators left enabled (false) and returns the four-argument form's
     * success flag unchanged.
     */
    public static boolean convertMathMLToGIF(String mathML, int breakWidth, String fileAndPath) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        return convertMathMLToGIF(mathML, breakWidth, fileAndPath, false);
    }
    
    /**
     * Parses the MathML into a new model under a write lock and renders the first child of the
     * first paragraph when it is a math wrapper, writing it through a WmiRawFileWriter at
     * fileAndPath. Returns false when the lock is refused or any exception is thrown, after
     * printing its trace. The flag stays true when the parsed child is not a wrapper, and then
     * nothing is formatted.
     */
    public static boolean convertMathMLToGIF(String mathML, int breakWidth, String fileAndPath, boolean disableStretchyOps) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        boolean success = true;
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        String dotM = null;
        
        // disableStretchyOps is a static flag on WmiMathOperatorModel; each conversion sets it to
        // its own argument, so passing false gives stretchy operators again after a call with true.
        WmiMathOperatorModel.disableStretchyOps = disableStretchyOps;
        
        // Lock the math model
        if (WmiModelLock.writeLock(docModel, true))
        {
            WmiMathMLImportParser parser = null;
            WmiModel child = null;
            WmiMathMLParagraphModel paragraph = null;
            try
            {
                parser = new WmiMathMLImportParser();
                parser.parse(new StringReader(mathML), docModel, 0);

                // The import is read back as paragraph 0 and its child 0; a paragraph of another
                // type makes the cast throw ClassCastException, which the catch below turns into
                // false.
                paragraph = (WmiMathMLParagraphModel)docModel.getChild(0);
                if (paragraph != null)
                {
                    child = paragraph.getChild(0);
                }
                
                // instanceof is false for null, so a missing paragraph or child skips rendering
                // without an exception.
                if (child instanceof WmiMathWrapperModel)
                {
                    WmiMathWrapperModel wrapper = (WmiMathWrapperModel) child;

                    // Used for GUI elements, like colors and layout rectangles
                    docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());

                    // Output 
                    WmiRawFileWriter writer = new WmiRawFileWriter(fileAndPath);
                    // GIF_TARGET makes exportPositionedView call createImageFile, which writes the
                    // picture under the formatter's file name.
                    WmiMathToolsFormatter formatter = new WmiMathToolsFormatter(docView, WmiMathToolsFormatter.GIF_TARGET, disableStretchyOps);

                    // Page width
                    if (breakWidth < MIN_BREAK_WIDTH)
                        breakWidth = MIN_BREAK_WIDTH;
                    
                    // setMaxWidth is static, so the clamped width stays in force for later
                    // formatters until another call changes it; drawViewToImage reads it back
                    // through getMaxWidth.
                    WmiMathToolsFormatter.setMaxWidth(breakWidth);

                    try
                    {
                        formatter.format(writer, wrapper);
                    }
                    finally
                    {
                        // Closed in finally so the file is released even when formatting throws;
                        // the exception still reaches the outer catch and turns into false.
                        writer.close();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                success = false;
            }
            finally
            {
                // Once the lock is held, unlocking, view release and the caret timer cancel run on
                // every path; docView is nulled so a later dimension call does not format against
                // this released view.
                WmiModelLock.writeUnlock(docModel);
                if (docView != null)
                    docView.release();
                docView = null;
                WmiCaret.cancelTimer();
            }
        }
        else
        {
            // Lock not granted: nothing is parsed and false is returned.
            success = false;
        }

        return success;
    }
    
    
    /**
     * Returns an Image representation of the given MathML string.
     * 
     * @param mathML
     * @param breakWidth
     * @return Image representation of the given MathML, or null if none was created
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiParseException
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiInvalidModelInitializationException
     * @throws IOException
     */
    public static BufferedImage convertMathMLToImage(String mathML, int breakWidth) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        return convertMathMLToImage(mathML, breakWidth, false);
    }
    
    /**
     * Same parse as the GIF path, but IMAGE_TARGET keeps the drawn BufferedImage on the formatter,
     * and writeMathModel renders the wrapper directly with no writer. Exceptions propagate to the
     * caller after the finally block unlocks. Null is returned when the lock is refused or the
     * parsed child is not a wrapper.
     */
    public static BufferedImage convertMathMLToImage(String mathML, int breakWidth, boolean disableStretchyOps) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        BufferedImage image = null;
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        
        WmiMathOperatorModel.disableStretchyOps = disableStretchyOps;
        
        // Lock the math model
        if (WmiModelLock.writeLock(docModel, true))
        {
            WmiMathMLImportParser parser = null;
            WmiModel child = null;
            WmiMathMLParagraphModel paragraph = null;
            try
            {
                parser = new WmiMathMLImportParser();
                parser.parse(new StringReader(mathML), docModel, 0);

                paragraph = (WmiMathMLParagraphModel)docModel.getChild(0);
                if (paragraph != null)
                {
                    child = paragraph.getChild(0);
                }
                
                if (child instanceof WmiMathWrapperModel)
                {
                    WmiMathWrapperModel wrapper = (WmiMathWrapperModel) child;
                    
                    // Used for GUI elements, like colors and layout rectangles
                    docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());

                    // Output 
                    WmiMathToolsFormatter formatter = new WmiMathToolsFormatter(docView, WmiMathToolsFormatter.IMAGE_TARGET, disableStretchyOps);

                    // Page width
                    if (breakWidth < MIN_BREAK_WIDTH)
                        breakWidth = MIN_BREAK_WIDTH;
                    
                    WmiMathToolsFormatter.setMaxWidth(breakWidth);

                    formatter.writeMathModel(wrapper);
                    // getImage returns the image set by exportPositionedView; it stays null if no
                    // positioned view was exported.
                    image = formatter.getImage();
                }
            }
            finally
            {
                WmiModelLock.writeUnlock(docModel);
                WmiCaret.cancelTimer();
            }
        }
        return image;
    }
    
    
    /**
     * Turns the parsed wrapper into a Dag and prints it in one line with DagBuilder.lPrint.
     * Returns an empty string when the lock is refused or no wrapper is found. No view is built
     * and the stretchy flag is left as it was.
     */
    public static String convertMathMLToTypeMK(String mathML) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        String result = "";
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        
        // Lock the math model
        if (WmiModelLock.writeLock(docModel, true))
        {
            WmiMathMLImportParser parser = null;
            WmiModel child = null;
            WmiMathMLParagraphModel paragraph = null;
            try
            {
                parser = new WmiMathMLImportParser();
                parser.parse(new StringReader(mathML), docModel, 0);

                paragraph = (WmiMathMLParagraphModel)docModel.getChild(0);
                if (paragraph != null)
                {
                    child = paragraph.getChild(0);
                }
                
                if (child instanceof WmiMathWrapperModel)
                {
                    WmiMathWrapperModel wrapper = (WmiMathWrapperModel) child;
                    Dag dag = wrapper.toDag();
                    result = DagBuilder.lPrint(dag);
                }
            }
            finally
            {
                WmiModelLock.writeUnlock(docModel);
            }
        }
        
        return result;
    }
    

    
    public static boolean convertDotMToGIF(String dotM, int breakWidth, String fileAndPath) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        return convertDotMToGIF(dotM, breakWidth, fileAndPath, false);
    }

    /**
     * Builds the model from dotM instead of parsing MathML: a wrapper is created under docModel,
     * filled by createMathChildren and placed in a new paragraph before the view is built. The
     * lock is taken on the wrapper rather than the document. Any exception, including one from a
     * bad dotM string, makes the result false without printing a trace.
     */
    public static boolean convertDotMToGIF(String dotM, int breakWidth, String fileAndPath, boolean disableStretchyOps) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        boolean success = true;
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        WmiMathWrapperModel wrapper = new WmiMathWrapperModel(docModel);
        
        WmiMathOperatorModel.disableStretchyOps = disableStretchyOps;
        
        if (WmiModelLock.writeLock(wrapper, true))
        {
            try
            {
                // createMathChildren fills the wrapper from the dotM text; if it throws, nothing
                // is drawn and false is returned.
                wrapper.createMathChildren(dotM);

                WmiModel[] modelList = { wrapper };
                // The paragraph object is not kept in a variable; its constructor receives
                // docModel and the wrapper, and the view below is then built from docModel.
                new WmiParagraphModel(docModel, modelList);

                // Used for GUI elements, like colors and layout rectangles
                docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());

                // Output 
                WmiRawFileWriter writer = new WmiRawFileWriter(fileAndPath);
                WmiMathToolsFormatter formatter = new WmiMathToolsFormatter(docView, WmiMathToolsFormatter.GIF_TARGET, disableStretchyOps);

                // Page width
                if (breakWidth < MIN_BREAK_WIDTH)
                    breakWidth = MIN_BREAK_WIDTH;

                WmiMathToolsFormatter.setMaxWidth(breakWidth);

                try
                {
                    formatter.format(writer, wrapper);
                }
                finally
                {
                    writer.close();
                }

            }
            catch (Exception e)
            {
                success = false;
            }
            finally
            {
                WmiModelLock.writeUnlock(wrapper);
                if (docView != null)
                    docView.release();
                docView = null;
                WmiCaret.cancelTimer();
            }
        }
        else
        {
            success = false;
        }

        return success;
    }


    /**
     * Renders a dotM string to JPEG image data.
     * @param dotM  - dotM string
     * @param breakWidth - break page width
     * @return the JPEG image data, or null if it could not be created
     * @throw IOException
     * @throw WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitialization 
     */
    public static byte[] convertMathToByteArray(String dotM, int breakWidth) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        return convertMathToByteArray(dotM, breakWidth, false);
    }
    
    /**
     * Renders dotM to JPEG bytes: BYTE_ARRAY_TARGET makes exportPositionedView encode the drawn
     * image, and getImageData hands those bytes back. Only WmiFormatException is caught here; it
     * is logged and the result stays null. The declared exceptions propagate after the finally
     * block unlocks and releases the view. Null is also returned when the lock is refused.
     */
    public static byte[] convertMathToByteArray(String dotM, int breakWidth, boolean disableStretchyOps) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        byte[] imageData = (byte[])null;
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        WmiMathWrapperModel wrapper = new WmiMathWrapperModel(docModel);

        WmiMathOperatorModel.disableStretchyOps = disableStretchyOps;
        
        if (WmiModelLock.writeLock(wrapper, true))
        {
            try
            {
                // Create Math Children
                wrapper.createMathChildren(dotM);
                new WmiParagraphModel(docModel, new WmiModel[] { wrapper });

                // Used for GUI elements, like colors and layout rectangles
                docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());

                // Output
                ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                // The writer is passed to format, but the returned bytes are taken from the
                // formatter's getImageData, not from bStream.
                OutputStreamWriter writer = new OutputStreamWriter(bStream);
                WmiMathToolsFormatter formatter = new WmiMathToolsFormatter(docView, WmiMathToolsFormatter.BYTE_ARRAY_TARGET, disableStretchyOps);

                // Page width
                if (breakWidth < MIN_BREAK_WIDTH)
                    breakWidth = MIN_BREAK_WIDTH;

                WmiMathToolsFormatter.setMaxWidth(breakWidth);

                // Format and Rendered
                formatter.format(writer, wrapper);
                // Null here when the JPEG encoder failed or no positioned view was exported.
                imageData = formatter.getImageData();
            }
            catch (WmiFormatException fe)
            {
                WmiErrorLog.log(fe);
            }
            finally
            {
                WmiModelLock.writeUnlock(wrapper);
                if (docView != null)
                    docView.release();
                docView = null;
                WmiCaret.cancelTimer();
            }
        }
        else
        {
            imageData = null;
        }
        
        return imageData;
    }
    
    
    /**
     * Delegates with a new document model and stretchy operators enabled.
     */
    public static int[] getImageDimensions(String math, int breakWidth) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        return getImageDimensions(math, breakWidth, null, false);
    }
    
    /**
     * Uses the caller's model, so the input is parsed or built into doc and the lock is taken on
     * doc.
     */
    public static int[] getImageDimensions(String math, WmiMathDocumentModel doc, int breakWidth) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        return getImageDimensions(math, breakWidth, doc, false);
    }
    
    /**
     * Returns {baseline, width, height}, or all zeros when the lock is refused or no wrapper
     * results. isMathML chooses the branch, and either branch sets the static docView that the
     * wrapper overload then formats against. Parse and model exceptions propagate after the
     * finally block unlocks.
     */
    public static int[] getImageDimensions(String math, int breakWidth, WmiMathDocumentModel doc, boolean disableStretchyOps) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException, WmiInvalidModelInitializationException, IOException
    {
        int dimArr[] = new int[3];
        WmiMathDocumentModel docModel;
        
        // See if we were given a math document model already...
        if (doc == null)
        {
            docModel = new WmiMathDocumentModel();
        }
        else // if so, use it.
        {
            docModel = doc;
        }
        
        WmiMathWrapperModel wrapper = null;
        
        WmiMathOperatorModel.disableStretchyOps = disableStretchyOps;
        
        // Lock the math model
        if (WmiModelLock.writeLock(docModel, true))
        {
            try
            {
                // See if we were given some MathML or DotM
                if (isMathML(math))
                {
                    WmiMathMLImportParser parser = new WmiMathMLImportParser();

                    parser.parse(new StringReader(math), docModel, 0);

                    WmiModel child = null;
                    // As in the other MathML paths, the wrapper is expected as child 0 of
                    // paragraph 0 of the model.
                    WmiMathMLParagraphModel paragraph = (WmiMathMLParagraphModel)docModel.getChild(0);
                    if (paragraph != null)
                    {
                        child = paragraph.getChild(0);
                    }
                    
                    if (child instanceof WmiMathWrapperModel)
                    {
                        wrapper = (WmiMathWrapperModel) child;

                        // Used for GUI elements, like colors and layout rectangles
                        docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());
                    }
                }
                else // Assume dotM...
                {
                    // Non-MathML input is built the same way as in convertDotMToGIF: wrapper, dotM
                    // children, then a paragraph under docModel.
                    wrapper = new WmiMathWrapperModel(docModel);

                    wrapper.createMathChildren(math);

                    WmiModel[] modelList = { wrapper };
                    new WmiParagraphModel(docModel, modelList);

                    // Used for GUI elements, like colors and layout rectangles
                    docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());
                }

                // A MathML parse without a wrapper leaves wrapper null, and the overload answers
                // that with zeros.
                dimArr = getImageDimensions(wrapper, breakWidth, disableStretchyOps);
            }
            finally
            {
                WmiModelLock.writeUnlock(docModel);
                WmiCaret.cancelTimer();
            }
        }
        
        return dimArr;
    }
    
    
    /**
     * Measures a wrapper against whatever docView was set last, using DIMENSIONS_TARGET so no file
     * or bytes are produced. Returns {baseline, width, height}. The result is all zeros when
     * docView or model is null, and also after logging when drawing throws
     * WmiNoReadAccessException or IOException.
     */
    public static int[] getImageDimensions(WmiMathWrapperModel model, int breakWidth, boolean disableStretchyOps) throws WmiNoReadAccessException
    {
        int dimArr[] = new int[3];
        
        if (docView != null && model != null)
        {
            WmiMathToolsFormatter formatter = new WmiMathToolsFormatter(docView, WmiMathToolsFormatter.DIMENSIONS_TARGET, disableStretchyOps);

            // Page width
            if (breakWidth < MIN_BREAK_WIDTH)
                breakWidth = MIN_BREAK_WIDTH;

            // Clamped and stored statically exactly as in the rendering paths, so measured sizes
            // match what a GIF at the same breakWidth would get.
            WmiMathToolsFormatter.setMaxWidth(breakWidth);

            try
            {
                formatter.writeMathModel(model);

                dimArr[0] = formatter.getBaseline();
                dimArr[1] = formatter.getWidth();
                dimArr[2] = formatter.getHeight();
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
                Arrays.fill(dimArr, 0);
            }
            catch(IOException e)
            {
                WmiErrorLog.log(e);
                Arrays.fill(dimArr, 0);
            }
        }
        
        return dimArr;
    }

    
    /**
     * Wraps all parsed content in one inline math model (the mrow the comment below describes),
     * converts the wrapper to a Dag, creates dotM from it and returns that text Base64-encoded.
     * Returns an empty string when the lock is refused or the parse yields no wrapper.
     */
    public static String convertMathMLToDotM(String mathML) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException, WmiModelIndexOutOfBoundsException
    {
        String result = "";
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();

        // Lock the math model
        if (WmiModelLock.writeLock(docModel, true))
        {
            try
            {
                WmiMathMLImportParser parser = new WmiMathMLImportParser();

                parser.parse(new StringReader(mathML), docModel, 0);
 
                WmiModel child = null;
                WmiMathMLParagraphModel paragraph = (WmiMathMLParagraphModel)docModel.getChild(0);
                if (paragraph != null)
                {
                    child = paragraph.getChild(0);
                }
                
                if (child instanceof WmiMathWrapperModel)
                {
                    // Create an <mrow> container to hold all the other contents of the
                    // wrapper model. This is done so that the newly imported MathML
                    // contents are always contained in a <mrow>
                    WmiInlineMathModel mrow = new WmiInlineMathModel(docModel);
                    
                    WmiMathWrapperModel wrapper = (WmiMathWrapperModel) child;
                    for (int i = 0; i < wrapper.getChildCount(); i++)
                    {
                        mrow.appendChild(wrapper.getChild(i));
                    }
                    
                    // removeChildren(0, count) clears the wrapper, whose only child then becomes
                    // mrow.
                    wrapper.removeChildren(0, wrapper.getChildCount());
                    
                    wrapper.appendChild(mrow);
                    
                    Dag displayDag = wrapper.toDag();
                    String dotM = DagBuilder.createDotm(displayDag);
                    StringBuffer buff = new StringBuffer();
                    // The encoder appends the encoded dotM to buff, which starts empty, so result
                    // holds only this encoding.
                    Base64Encoder.encode(dotM, buff);
                    result = buff.toString();
                }
            }
            finally
            {
                WmiModelLock.writeUnlock(docModel);
            }
        }
        
        return result;
    }
    
    
    /**
     * Checks only the trimmed ends: "  <math>x</math> " counts as MathML, while "<mrow>x</mrow>"
     * or any dotM text goes to the dotM branch. Nothing between the tags is validated.
     */
    private static boolean isMathML(String math)
    {
        boolean isMathML = false;
        
        if (math.trim().startsWith("<math") && math.trim().endsWith("</math>"))
            isMathML = true;
        
        return isMathML;
    }


    /**
     * Renders one content-MathML sample to a GIF with a break width of 750; the returned success
     * flag is ignored and any throwable is printed.
     */
    public static void main(String[] args)
    {
        try
        {
            String mathML = "<math><apply><minus/><apply><times/><cn>2</cn><apply><minus/><ci>y</ci><cn>10</cn></apply></apply></apply></math>";
            int breakWidth = 750;

            try
            {
                convertMathMLToGIF(mathML, breakWidth, "C:\\test.gif");
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Formatter whose target decides what becomes of the drawn math: GIF_TARGET writes a file,
     * BYTE_ARRAY_TARGET encodes JPEG bytes, and IMAGE_TARGET and DIMENSIONS_TARGET keep only the
     * image and its sizes. Results are stored in fields and read back through the getters once
     * formatting returns.
     */
    protected static class WmiMathToolsFormatter extends WmiHTMLFormatter
    {

        private static final int GIF_TARGET = 0;
        private static final int BYTE_ARRAY_TARGET = 1;
        private static final int IMAGE_TARGET = 2;
        private static final int DIMENSIONS_TARGET = 3;


        /**
         * Pixels added on each side of the image width; drawing is shifted right by this amount.
         */
        private static final int HORIZONTAL_PADDING = 3;
        private int target;
        private boolean disableStretchyOps;

        private byte[] imageData = null;
        private BufferedImage image = null;

        /**
         * Filled by exportPositionedView; they stay 0 if no positioned view was exported.
         */
        private int baseline = 0;
        private int height = 0;
        private int width = 0;

        public WmiMathToolsFormatter(WmiMathDocumentView docView, int target, boolean disableStretchyOps)
        {
            super(docView);
            this.target = target;
            this.disableStretchyOps = disableStretchyOps;
        }


        /**
         * Empty, so formatting runs no extra step after the content.
         */
        @Override
        protected void postFormat() throws IOException
        {
        }


        /**
         * Empty, so formatting runs no extra step before the content.
         */
        @Override
        protected void preFormat() throws IOException, WmiNoReadAccessException
        {
        }


        public byte[] getImageData()
        {
            return this.imageData;
        }
        
        public BufferedImage getImage()
        {
            return this.image;
        }

        public int getBaseline()
        {
            return this.baseline;
        }


        public int getHeight()
        {
            return this.height;
        }


        public int getWidth()
        {
            return this.width;
        }


        /**
         * Returns the maxWidth value last stored by the static setMaxWidth, shared by every
         * formatter instance.
         */
        public static int getMaxWidth()
        {
            return maxWidth;
        }


        /**
         * Pushes the negated paragraph offsets so a paragraph at, say, (20, 40) is drawn from the
         * image origin, then pops them once the export is done.
         */
        @Override
        protected void formatLinebrokenMathView(WmiParagraphView paragraph, String altText) throws WmiCancelException, WmiNoReadAccessException
        {
            // Compensate for the offset of the paragraph
            WmiRenderPath path = new WmiRenderPath(this.docView);
            path.push(-paragraph.getHorizontalOffset(), -paragraph.getVerticalOffset());
            this.exportPositionedView(paragraph, path, altText);
            path.pop();
        }


        /**
         * Draws the view into an image capped at the max width, records its baseline and size, and
         * then acts according to the target.
         */
        @Override
        protected void exportPositionedView(WmiPositionedView view, WmiRenderPath path, String altText) throws WmiCancelException, WmiNoReadAccessException
        {
            // Convert the formatted math
            // view to an image.
            this.image = this.drawViewToImage(view, path, getMaxWidth());
            // These are read after drawViewToImage has called setWidth and setHeight on the view,
            // so width and height are the values set there rather than the layout's originals.
            this.baseline = view.getBaseline();
            this.height = view.getHeight();
            this.width = view.getWidth();


            // Write the image to a file, or encode it
            // as JPEG image data.
            if(target == WmiMathToolsFormatter.GIF_TARGET)
                this.createImageFile(image, altText);
            else if(target == WmiMathToolsFormatter.BYTE_ARRAY_TARGET)
            {
                // An encoder IOException is printed and imageData stays null, which
                // convertMathToByteArray then returns.
                try
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(stream);
                    encoder.encode(image);
                    this.imageData = stream.toByteArray();
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        /**
         * Sizes the image from the view: width is capped at maxWidth, height is scaled by the
         * overflow ratio and padded by 10 percent, and HORIZONTAL_PADDING is added on both sides.
         * Example: an 800x50 view with maxWidth 400 gives origHeight round(50*2.0)=100,
         * imageHeight 110 and a 406x110 image; a 300x40 view gives origHeight 40 and a 306x44
         * image.
         */
        public BufferedImage drawViewToImage(WmiPositionedView view, WmiRenderPath path, int maxWidth) throws WmiNoReadAccessException
        {
            BufferedImage image = null;

            int imageWidth = Math.min(view.getWidth(), maxWidth);

            // Grow the height in proportion when the view is wider
            // than the maximum width, then add 10% extra height.
            int origHeight = view.getHeight();
            if (view.getWidth() > maxWidth)
            {
                origHeight = (int)Math.round(origHeight * (view.getWidth() * 1.0 / maxWidth));
            }
            int imageHeight = (int)Math.round(origHeight * 1.1);

            image = WmiImageUtilities.createImageObject(imageWidth + (2 * HORIZONTAL_PADDING), imageHeight);
            // Resizes the view before drawing; exportPositionedView reads the view's size only
            // after this.
            view.setWidth(imageWidth);
            view.setHeight(imageHeight);
            Graphics2D graphics = image.createGraphics();
            Rectangle rect = new Rectangle(image.getWidth(), image.getHeight());


            // Fill with the document's background colour
            WmiMathDocumentView myDoc = view.getDocumentView();
            // Falls back to white when the view has no document view.
            Color fillColour = (myDoc != null) ? myDoc.getColor(WmiMathDocumentView.BACKGROUND_COLOR_INDEX) : Color.WHITE;

            graphics.setPaint(fillColour);

            graphics.fill(new Rectangle2D.Double(0, 0, rect.getWidth(), rect.getHeight()));
            path.setScreenDraw(false);
            path.drawStringsWithGlyphVectors(false);

            // Centres the content vertically in the extra height: imageHeight 110 and origHeight
            // 100 give an offset of (110-100)/2 = 5, and integer division drops an odd pixel.
            graphics.translate(HORIZONTAL_PADDING, (imageHeight - origHeight) / 2);

            // rect covers the whole image, padding included.
            view.draw(graphics, path, rect);

            return image;
        }


        /**
         * Returns false only when both the GIF export and the JAI JPEG store fail; the JPEG
         * failure's trace is printed.
         */
        @Override
        protected boolean createImageFile(BufferedImage image, String altText) throws WmiCancelException
        {
            // First, try to write this to a GIF
            File imgFile = new File(getFilename());
            // GIF is tried first at getFilename(). Only if that export reports failure is a JPEG
            // written to getNextImageFile(IMAGE_JPG) through JAI's "filestore" operation.
            boolean success = WmiImageUtilities.exportToGIF(image, imgFile.getAbsolutePath());

            if (!success)
            {
                imgFile = getNextImageFile(IMAGE_JPG);

                try
                {
                    // Fall back to storing the image as JPEG
                    RenderedImage renderImage = (RenderedImage) image;
                    // The cast always holds, because BufferedImage implements RenderedImage.
                    JAI.create("filestore", renderImage, imgFile.getPath(), "JPEG");
                    success = true;
                }
                catch (Exception tE)
                {
                    tE.printStackTrace();
                }
            }

            return success;
        }
    }


    /**
     * Command-line harness: it connects to a kernel, evaluates each testData formula or its MathML
     * export, and passes the printed result to the WmiMathTools conversion chosen by the
     * arguments. It also acts as the kernel listener for its own evaluations and answers error,
     * print, Java and set/get events.
     */
    protected static class WmiMathToolsTest extends KernelAdapter implements KernelConnectionListener
    {
        /**
         * Each row holds a formula and, as text, the break width used when that formula's result
         * is converted.
         */
        private static String[][] testData = { { "int(x,x)", "50" },
                                               { "Int(1/x^(2*m+1)/sqrt(x^2+a^2),x)=(2*m)!/(m!)^2*(sqrt(x^2+a^2)/a^2*Sum((-1)^(m-r+1)*r!*(r-1)!/2/(2*r)!/(4*a^2)^(m-r)/x^(2*r),r=1..m)+(-1)^(m+1)/2^(2*m)/a^(2*m+1)*log((sqrt(x^2+a^2)+a)/x))", "400"},
                                               { "Int(1/x^(2*m+1)/sqrt(x^2+a^2),x)=(2*m)!/(m!)^2*(sqrt(x^2+a^2)/a^2*Sum((-1)^(m-r+1)*r!*(r-1)!/2/(2*r)!/(4*a^2)^(m-r)/x^(2*r),r=1..m)+(-1)^(m+1)/2^(2*m)/a^(2*m+1)*log((sqrt(x^2+a^2)+a)/x))", "400"},
                                               { "sqrt(X)=sqrt(c)*abs(x+b/2/c)", "400" },
                                               { "Int(1/(a+b*x+c*x^2)^n/sqrt((a+b*x+c*x^2)),x)=2*(2*c*x+b)*sqrt((a+b*x+c*x^2))/(2*n-1)/(4*a*c-b^2)/(a+b*x+c*x^2)^n+2*(4*c/(4*a*c-b^2))*(n-1)/(2*n-1)*Int(1/(a+b*x+c*x^2)^(n-1)/sqrt((a+b*x+c*x^2)),x)", "400" },
                                               { "Int((a+b*x+c*x^2)^n*sqrt(a+b*x+c*x^2),x)=(2*n+2)!/((n+1)!)^2/(4*(4*c/(4*a*c-b^2)))^(n+1)*((4*c/(4*a*c-b^2))*(2*c*x+b)*sqrt(a+b*x+c*x^2)/c*Sum(r!*(r+1)!*(4*(4*c/(4*a*c-b^2))*(a+b*x+c*x^2))^r/(2*r+2)!,r=0..n) + Int(1/sqrt(a+b*x+c*x^2),x))", "400" },
                                               { "Int(sqrt(x/(a^3-x^3)),x)=2/3*arcsin((x/a)^(3/2))", "400" },
                                               { "Int(x^m*sin(a*x),x)=cos(a*x)*Sum((-1)^(r+1)*m!/(m-2*r)!*x^(m-2*r)/a^(2*r+1),r=0..floor(m/2))+sin(a*x)*Sum((-1)^r*m!/(m-2*r-1)!*x^(m-2*r-1)/a^(2*r+2),r=0..floor((m-1)/2))", "400" },
                                               { "Int(x^m*cos(a*x),x)=sin(a*x)*Sum((-1)^r*m!/(m-2*r)!*x^(m-2*r)/a^(2*r+1),r=0..floor(m/2))+cos(a*x)*Sum((-1)^r*m!/(m-2*r-1)!*x^(m-2*r-1)/a^(2*r+2),r=0..floor((m-1)/2))", "400" },
                                               { "Int(x^n*arccsc(a*x),x)=x^(n+1)/(n+1)*arccsc(a*x)+1/(n+1)*Int(x^n/sqrt(a^2*x^2-1),x)", "400" },
                                               { "Int(1/x^2*log((x+a)/(x-a)),x)=1/x*log((x-a)/(x+a))-1/a*log((x^2-a^2)/x^2)+(2*a^(m+1))/(m+1)*Sum(1/(m-2*r+2)*(x/a)^(m-2*r+2),r=1..floor((m+1)/2))", "400" },
                                               { "Int(1/x^2*log((x+a)/(x-a)),x)=1/x*log((x-a)/(x+a))-1/a*log((x^2-a^2)/x^2)+(2*a^(m+1))/(m+1)*Sum(1/(m-2*r+2)*(x/a)^(m-2*r+2),r=1..floor((m+1)/2))", "400" },
                                               { "Int(log((a+b*x+c*x^2)),x)=(x+b/2/c)*log(a+b*x+c*x^2)-2*x+sqrt(b^2-4*a*c)/c*arctanh((2*c*x+b)/sqrt(b^2-4*a*c))", "400" },
                                               { "Int(1/(a*exp(m*x)+b*exp(-m*x)),x)=1/m/sqrt(a*b)*arctan(exp(m*x)*sqrt(a/b))", "400" },
                                               { "Int(exp(a*x)*(cos(x))^m*(sin(x))^n,x)=exp(a*x)*(cos(x))^(m-1)*(sin(x))^n*(a*cos(x)+(m+n)*sin(x))/((m+n)^2+a^2)-n*a/((m+n)^2+a^2)*Int(exp(a*x)*(cos(x))^(m-1)*(sin(x))^(n-1),x)+(m-1)*(m+n)/((m+n)^2+a^2)*Int(exp(a*x)*(cos(x))^(m-2)*(sin(x))^n,x)", "400" },
                                               { "Int(x^(-p+1)*BesselJ(p,x),x)=-x^(-p+1)*BesselJ(p-1,x)", "400" },
                                               { "Int(x^(m-1)/(1+x^n),x=0..infinity)=Pi/n/sin(m*Pi/n)", "400" },
                                               { "Int(x^a/(m+x^b)^c,x=0..infinity)=m^((a+1-b*c)/b)/b*GAMMA((a+1)/b)*GAMMA(c-(a+1)/b)/GAMMA(c)", "400" },
                                               { "Int((cos(a*x)-cos(b*x))/x,x=0..infinity)=log(abs(b/a))", "400" },
                                               { "Int(1/(1+tan(x)^m),x=0..Pi/2)=Pi/4", "400" },
                                               { "Int(exp(-a*x^2-b/x^2),x=0..infinity)=sqrt(Pi/a)/2*exp(-2*sqrt(a*b))", "400" }, };

        /**
         * Format codes local to the harness; they are compared only within this class and are not
         * the formatter's target values.
         */
        private static final int MATHML_SOURCE = 0;
        private static final int DOTM_SOURCE = 1;
        private static final int GIF_TARGET = 0;
        private static final int BYTE_ARRAY_TARGET = 1;
        private static final int IMAGE_TARGET = 2;
        private static final int TYPEMK_TARGET = 3;
        private static final int DIMENSIONS_TARGET = 4;

        /**
         * Counts processed formulas from 1. It names the output files and selects the testData row
         * at counter minus 1, and runTests resets it to 1.
         */
        private static int outputFileCounter;
        /**
         * User home directory plus the platform separator, set by the constructor; GIF results are
         * written there.
         */
        private static String homeDir;

        private int inputFormat = MATHML_SOURCE;
        private int outputFormat = GIF_TARGET;
        private boolean disableStretchy = false;
        
        private SetGetHandler setGetHandler;

        private KernelConnection kernelConnection = null;
        private int kernelID = -999;


        public KernelConnection getConnection()
        {
            return this.kernelConnection;
        }


        public int getKernelID()
        {
            return this.kernelID;
        }


        /**
         * Sends restart; through the shared proxy with a fresh KernelAdapter as listener rather
         * than this harness.
         */
        public void restart()
        {
            KernelProxy proxy = KernelProxy.getInstance();
            proxy.evaluate(this.getKernelID(), new KernelAdapter(), "restart;");
        }


        /**
         * On a connection event whose kernel state is 1, asks the kernel to run gc(); with this
         * harness as listener.
         */
        public void processConnection(KernelConnectionEvent kce)
        {
            if (kce.getKernelState() == 1)
            {
                KernelProxy proxy = KernelProxy.getInstance();
                proxy.evaluate(this.getKernelID(), this, "gc();");
            }
        }


        public void processDisconnection(KernelConnectionEvent kce)
        {
        }


        /**
         * Stores the connection and registers a change listener on its interface properties; kc
         * must not be null.
         */
        public void setConnection(KernelConnection kc)
        {
            this.kernelConnection = kc;
            this.kernelConnection.getInterfaceProperties().addChangeListener(new KernelInterfacePropertiesChangeAdapter());
        }


        /**
         * Prints the kernel's error text and reports the event as handled.
         */
        public boolean processError(KernelEvent ke)
        {
            System.out.println(ke.getText());
            return true;
        }


        public boolean processJava(KernelEvent ke)
        {
            return JavaCallbackListener.processJava(ke);
        }


        public boolean processChar(KernelEvent ke)
        {
            // Print the data of the first child
            // of the output dag
            System.out.println(ke.getDag().getChild(0).getData());
            return true;
        }


        public boolean processRealMath(KernelEvent ke)
        {
            // Real math output is not handled here
            return false;
        }


        /**
         * Set and get events both go to the SetGetHandler created in the constructor and are
         * reported as handled.
         */
        public boolean processSet(KernelEvent kevt)
        {
            this.setGetHandler.processSetHandler(kevt);
            return true;
        }


        public boolean processGet(KernelEvent kevt)
        {
            this.setGetHandler.processGetHandler(kevt);
            return true;
        }


        /**
         * Needs three arguments for input format, output format and the stretchy flag; only the
         * text after each first '=' is used, for example in=mathml out=gif stretchy=false.
         */
        public static void main(String[] args)
        {
            WmiMathToolsTest tester = new WmiMathToolsTest();
            tester.runTests(WmiMathToolsTest.testData, args[0], args[1], args[2]);
        }


        public WmiMathToolsTest()
        {
            // homeDir is static but is set again by each new instance.
            this.setGetHandler = new SetGetHandler(this);
            homeDir = System.getProperty("user.home") + System.getProperty("file.separator");
        }


        /**
         * An argument without '=' is used whole, since indexOf returns -1 and substring then
         * starts at 0. Any input other than mathml (case-insensitive) means dotM, an unknown
         * output name means dimensions, and only true disables stretchy operators.
         */
        public void runTests(String[][] testData, String inputFormat, String outputFormat, String dStretchy)
        {
            String inputString = inputFormat.substring(inputFormat.indexOf("=") + 1);
            String outputString = outputFormat.substring(outputFormat.indexOf("=") + 1);
            String dS = dStretchy.substring(dStretchy.indexOf("=") + 1);


            if(inputString.toLowerCase().equals("mathml"))
                this.inputFormat = MATHML_SOURCE;
            else
                this.inputFormat = DOTM_SOURCE;

            if(outputString.toLowerCase().equals("gif"))
                this.outputFormat = GIF_TARGET;
            else if(outputString.toLowerCase().equals("bytearray"))
                this.outputFormat = BYTE_ARRAY_TARGET;
            else if(outputString.toLowerCase().equals("image"))
                this.outputFormat = IMAGE_TARGET;
            else if(outputString.toLowerCase().equals("typemk"))
                this.outputFormat = TYPEMK_TARGET;
            else
                this.outputFormat = DIMENSIONS_TARGET;
            
            if(dS.toLowerCase().equals("true"))
                disableStretchy = true;
            else
                disableStretchy = false;


            KernelProxy proxy = KernelProxy.getInstance();

            // Every command goes to the first kernel ID the proxy reports after this connection is
            // created.
            proxy.createKernelConnection(this);
            outputFileCounter = 1;
            for(int i = 0; i < testData.length; i++)
            {
                WmiMathToolsTest.TestCommand command;

                if (this.inputFormat == MATHML_SOURCE)
                    command = new WmiMathToolsTest.TestCommand("MathML:-ExportPresentation(" + testData[i][0] + ");", proxy.getKernelIDs()[0], this);
                else
                    command = new WmiMathToolsTest.TestCommand(testData[i][0] + ";", proxy.getKernelIDs()[0], this);


                command.process();
                // Reads the lprinted text stored by update after process has run the command.
                String result = command.getLPrintResult();
                // Drops the first and last characters, so a printed value of length 5 becomes its
                // middle 3 characters.
                result = result.substring(1, result.length() - 1);

                this.processResult(result);
            }

        }

        /**
         * Converts one result using the width from testData row outputFileCounter-1: the first
         * formula, at counter 1, uses row 0 and writes MathToolsResult_1.gif. BYTE_ARRAY always
         * uses the dotM converter, and IMAGE and TYPEMK always use the MathML converters. Both
         * dimension branches call the same overload, which detects the format itself. Exceptions
         * are printed so the loop continues.
         */
        private void processResult(String result)
        {
            try
            {
                // Each test formula has its own break width.
                // NOTE:
                // The output files are labeled from
                // 1 to n. The test formulas in testData
                // start at 0. Be careful of this
                // inconsistency!
                int width = Integer.parseInt(testData[outputFileCounter-1][1]);

                // Output to GIF
                if (this.outputFormat == GIF_TARGET)
                {
                    if(this.inputFormat == MATHML_SOURCE)
                        WmiMathTools.convertMathMLToGIF(result, width, homeDir + "MathToolsResult_" + outputFileCounter + ".gif", disableStretchy);
                    else
                        WmiMathTools.convertDotMToGIF(result, width, homeDir + "MathToolsResult_" + outputFileCounter + ".gif", disableStretchy);
                }
                else if (this.outputFormat == BYTE_ARRAY_TARGET)
                {

                    // Output to ByteArray
                    WmiMathTools.convertMathToByteArray(result, width, disableStretchy);
                }
                else if(this.outputFormat == IMAGE_TARGET)
                {
                    WmiMathTools.convertMathMLToImage(result, width, disableStretchy);
                }
                else if(this.outputFormat == TYPEMK_TARGET)
                {
                    // The one-line form is printed to standard output rather than saved.
                    System.out.println(WmiMathTools.convertMathMLToTypeMK(result));
                }
                else if(this.inputFormat == MATHML_SOURCE && this.outputFormat == DIMENSIONS_TARGET)
                {
                    int dimArr[] = WmiMathTools.getImageDimensions(result, width, null, disableStretchy);
                    System.out.println(dimArr[0] + ", " + dimArr[1] + ", " + dimArr[2]);
                }
                else
                {
                    int dimArr[] = WmiMathTools.getImageDimensions(result, width, null, disableStretchy);
                    System.out.println(dimArr[0] + ", " + dimArr[1] + ", " + dimArr[2]);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Advanced after a failed conversion too, so the next formula keeps its own row.
            outputFileCounter++;
        }

        /**
         * Evaluation of one command on a given kernel; update stores the Dag result and its
         * lprinted text, which getLPrintResult and getDagResult return.
         */
        protected static class TestCommand extends BlockingEvaluation
        {

            String command = null;
            String lprintedResult = null;
            Dag dagResult = null;

            protected TestCommand(String command, int kernelid, WmiMathToolsTest test)
            {
                super(kernelid, test);
                this.command = command;
            }


            public String getCommand()
            {
                return this.command;
            }


            /**
             * Stores the evaluation result and its lprinted form.
             */
            public void update()
            {
                // The cast treats the evaluation result as a Dag; with a null result,
                // lprintedResult stays null.
                this.dagResult = (Dag) this.getResult();

                if (this.dagResult != null)
                {
                    this.lprintedResult = DagBuilder.lPrint(this.dagResult);
                }
            }


            public String getLPrintResult()
            {
                return this.lprintedResult;
            }

            public Dag getDagResult()
            {
                return this.dagResult;
            }
        }

    }
}
