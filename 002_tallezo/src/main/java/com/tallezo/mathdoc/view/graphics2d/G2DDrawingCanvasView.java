package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeKeys;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

/**
 * The canvas view of a drawing: the background, the grid and the drawing objects on it. Its
 * size is the size stored in the canvas model; resizing the canvas stores the new size there.
 */
public class G2DDrawingCanvasView extends G2DAbstractCanvasView {

    public G2DDrawingCanvasView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    /**
     * Stores the new width (and height, if asked) in the canvas model and updates the document
     * under the resize command's name.
     */
    public void resizeModel(int width, int height, boolean shouldUpdateHeight) {
        WmiModel model = getModel();
        WmiMathDocumentModel doc = model != null ? model.getDocument() : null;
        if (doc != null && WmiModelLock.writeLock(doc, true)) {
            try {
                model.addAttribute(G2DCanvasAttributeKeys.BOUNDS_WIDTH, new Float(width));
                if (shouldUpdateHeight) {
                    model.addAttribute(G2DCanvasAttributeKeys.BOUNDS_HEIGHT, new Float(height));
                }
                doc.update(getResizeUpdateName());
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(doc);
            }
        }
    }
}
