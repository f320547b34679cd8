package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLPresentationFormatter;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiMathMLDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiSelection;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * This class is the implementation for cutting or copying math elements from
 * the document to the clipboard as MathML text and image.
 */
public class WmiMathMLTransfer extends WmiTransfer implements Transferable, ClipboardOwner
{
    public static final DataFlavor MATHML_STRING_FLAVOR = new DataFlavor("application/x-java-maple-mathml;class=java.lang.String", "MathML");
    public static final DataFlavor MATHML_IMAGE_FLAVOR = new DataFlavor("application/x-java-maple-mathml-image", "MathML Image");

    // instances are created through createTransferable
    private WmiMathMLTransfer()
    {
    }

    /**
     * Returns null when the selection does not resolve to a model interval or the transfer cannot
     * be built. The selection's source document must be a WmiMathMLDocumentView.
     */
    public static WmiTransfer createTransferable(WmiSelection selection)
    {
        WmiMathMLTransfer transfer = null;
        WmiModel[] models = new WmiModel[2];
        int[] offsets = new int[2];
        if (selection.getModelInterval(models, offsets))
        {
            WmiMathMLDocumentView mathDocView = (WmiMathMLDocumentView)selection.getSourceDocument();
            transfer = createCompositeModelTransferable(models[0], offsets[0], models[1], offsets[1], mathDocView);
        }
        return transfer;
    }

    private static WmiMathMLTransfer createCompositeModelTransferable(WmiModel startModel, int startIndex, WmiModel endModel, int endIndex, WmiMathMLDocumentView mathDocView)
    {
        WmiMathMLTransfer transfer = null;
        // The path walk below starts from the document root.
        WmiCompositeModel parent = startModel.getDocument();
        WmiTransferModel transferModel = null;
        WmiMathDocumentModel docModel = null;
        try
        {
            WmiModelPath startPath = new WmiModelPath(startModel);
            WmiModelPath endPath = new WmiModelPath(endModel);
            // A path of depth zero points at the document root itself, so there is nothing to
            // transfer.
            if (startPath.depth() == 0 || endPath.depth() == 0)
            {
                return null;
            }
            int startDepth = startPath.depth();
            int endDepth = endPath.depth();
            // A common ancestor can only lie along the prefix that both paths share.
            int minDepth = (startDepth < endDepth) ? startDepth : endDepth;
            int depth;
            // Descends while both paths agree. For example, with paths [2,0,3] and [2,0,5], parent
            // becomes child 0 of child 2, depth ends at 2, and the transfer covers children 3 to
            // 5.
            for (depth = 0; depth < minDepth; depth++)
            {
                int peek = startPath.peek(depth);
                if (peek != endPath.peek(depth))
                {
                    break;
                }
                WmiModel child = parent.getChild(peek);
                // Stopping at startModel or endModel keeps it a child of parent rather than the root
                // of the transfer.
                if (child instanceof WmiCompositeModel && child != startModel && child != endModel)
                {
                    parent = (WmiCompositeModel)child;
                }
                else
                {
                    break;
                }
            }
            if (isValidTransferModelRoot(parent))
            {
                transferModel = new WmiTransferModel(parent, startPath.peek(depth), endPath.peek(depth));
                if (parent instanceof WmiMathModel)
                {
                    WmiMathModel mathModel = (WmiMathModel)parent;
                    // Semantics of an enclosing math model travel with the copied fragment.
                    transferModel.setSemantics(mathModel.getSemantics());
                }
                // Both ends in one child (a name alone in a numerator or a script's base): the model
                // carries that child alone, without the placeholders a fraction or script is padded
                // with, so that trimEndPath cuts the selected child.
                if (startPath.equals(endPath))
                {
                    for (int i = transferModel.getChildCount() - 1; i > 0; i--)
                        transferModel.trim(i);
                }
                // Partial content at both ends is trimmed using the selection offsets.
                trimStartPath(transferModel, startPath, depth, startIndex);
                // The start offset counts only when both ends lie in one token, the one trimStartPath cut.
                trimEndPath(transferModel, endPath, depth, endIndex, startModel == endModel ? startIndex : 0);
                transfer = new WmiMathMLTransfer();
                StringWriter writer = new StringWriter();
                WmiMathMLPresentationFormatter formatter = new WmiMathMLPresentationFormatter(mathDocView);
                // When both ends lie in the same child, that child (as trimmed to the selection)
                // is formatted on its own instead of the transfer model.
                if (startPath.equals(endPath))
                {
                    // Both ends at one offset of one name: trimEndPath left it out, so nothing is copied.
                    if (transferModel.getChildCount() == 0)
                        return null;
                    WmiModel m = transferModel.getChild(0);
                    formatter.format(writer, m);
                }
                else
                {
                    // The transfer model itself adds no markup: its children are the fragment.
                    for (int i = 0; i < transferModel.getChildCount(); i++)
                    {
                        formatter.format(writer, transferModel.getChild(i));
                    }
                }
                String mathml = writer.toString();
                // wrap the fragment in a math element if it is not one already
                if (!mathml.startsWith("<math"))
                {
                    mathml = "<math xmlns='http://www.w3.org/1998/Math/MathML'>" + mathml + "</math>";
                }
                transfer.addDataFlavor(DataFlavor.stringFlavor, mathml);
                
                // The image comes from importing the MathML just produced into a separate view, so
                // it shows what that markup renders to.
                WmiMathMLDocumentView docView = new WmiTransferMathMLView();
                // add the mathml content to the document
                docModel = (WmiMathDocumentModel)docView.getModel();
                WmiMathMLImportParser parser = new WmiMathMLImportParser();
                Reader reader = new StringReader(mathml);
                // docModel is already set here, so the finally block releases this write lock on
                // every exit path.
                WmiModelLock.writeLock(docModel, true);
                parser.parse(reader, docModel, 0);
                docModel.update(null);
                
                // The size is read after the update, so it reflects the laid-out content.
                int height = docView.getHeight();
                int width = docView.getWidth();
                // Areas the view does not paint stay transparent in an ARGB image.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                docView.draw(g, new WmiRenderPath(docView), new Rectangle(0, 0, width, height));
                transfer.addDataFlavor(DataFlavor.imageFlavor, image);
                g.dispose();
            }
        }
        catch (WmiNoReadAccessException e)
        {
            // Failures are only logged. The result may then be null, or hold the string flavor
            // without the image.
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiModelIndexOutOfBoundsException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiParseException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiNoUpdateAccessException e)
        {
            WmiErrorLog.log(e);
        }
        catch (WmiFormatException e)
        {
            transfer = null;
            WmiErrorLog.log(e);
        }
        finally
        {
            if (docModel != null)
            {
                WmiModelLock.writeUnlock(docModel);
            }
        }
        return transfer;
    }
    
    // View used to render the transferred MathML with a fixed break width
    protected static class WmiTransferMathMLView extends WmiMathMLDocumentView
    {
        /**
         * Fixed line-break width, so the rendered image does not depend on any on-screen view
         * width.
         */
        private final static int EQUATION_WIDTH = 400;
        @Override
        public int getBreakWidth()
        {
            return EQUATION_WIDTH;
        }
    }
}
