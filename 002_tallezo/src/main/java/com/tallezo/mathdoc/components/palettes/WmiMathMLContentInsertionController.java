package com.tallezo.mathdoc.components.palettes;

import com.tallezo.mathdoc.components.WmiMathMLEditorButtonMenu;
import com.tallezo.mathdoc.controller.insert.WmiInsertEntityCommand;
import com.tallezo.mathdoc.controller.insert.WmiInsertMathMLCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;

import java.awt.Component;

/**
 * Serves as controller to insert a single string value of palette content
 * (a MathML fragment or an entity name) into a MathML document.
 */
public class WmiMathMLContentInsertionController {

    /**
     * Locates the document view served by the palette or button menu that
     * contains the given component.
     *
     * @param con the component to start searching from
     *
     * @return the document view, or null if none is found
     */
    public static WmiMathMLEditorDocumentView componentToView(Component con) {
        WmiMathMLEditorDocumentView returnedView = null;
        // Walks up to the nearest enclosing button-menu panel or palette, or stops at the topmost
        // component if there is neither.
        while (con.getParent() != null && !(con instanceof WmiMathMLEditorButtonMenu.WmiMathMLButtonMenuPanel) &&
                !(con instanceof WmiMathMLEditorPalette)) {
            con = con.getParent();
        }
        // If the walk reached the top without a match, neither branch applies and null is
        // returned.
        if (con instanceof WmiMathMLEditorButtonMenu.WmiMathMLButtonMenuPanel) {
            returnedView = ((WmiMathMLEditorButtonMenu.WmiMathMLButtonMenuPanel) con).getPaletteManager().getView();
        } else if (con instanceof WmiMathMLEditorPalette) {
            returnedView = ((WmiMathMLEditorPalette) con).getPaletteManager().getView();
        }
        return returnedView;
    }

    private static void insertInMathOrText(WmiMathMLEditorDocumentView documentView, String twoDMath, WmiModelTag mathTag) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Only a string that starts exactly with "<mrow>" counts as MathML. Leading whitespace or
        // any other root makes it an entity name.
        if (twoDMath.startsWith("<mrow>")) {
            // In this case, we recognize that twoDMath is a mathml fragment,
            // with mrow as the root tag. Otherwise twoDMath is an entity.
            WmiInsertMathMLCommand cmd = WmiInsertMathMLCommand.DEFAULT_MATHML_INSERTER;
            cmd.doInsertionCommand(documentView, twoDMath);
        } else {
            WmiInsertEntityCommand cmd = WmiInsertEntityCommand.DEFAULT_ENTITY_INSERTER;
            StringBuffer buffy = new StringBuffer();
            // Wraps the name as an entity reference, so "alpha" becomes "&alpha;".
            buffy.append('&').append(twoDMath).append(';');
            cmd.insert(documentView, buffy.toString());
        }
    }

    /**
     * This method causes the passed in string to be inserted into a document,
     * either as MathML or as an entity.
     *
     * @param source The button that was pressed to cause this insertion. This
     * is used to help the controller locate the correct document into which to
     * insert the content.
     *
     * @param twoDMath The MathML fragment or entity name to be inserted
     * into the document.
     */
    public static void insertPaletteContent(Component source, String twoDMath) {
        insertPaletteContent(source, twoDMath, null);
    }

    /**
     * Insertion errors are logged rather than thrown, so a palette click never passes them to the
     * caller.
     */
    public static void insertPaletteContent(Component source,
                                            String twoDMath,
                                            WmiModelTag mathTag) {
        WmiMathMLEditorDocumentView documentView = componentToView(source);
        // If no document view is found, the click does nothing.
        if (documentView != null) {
            WmiMathDocumentModel doc = (WmiMathDocumentModel) documentView.getModel();
            // Content is inserted only while holding the document's write lock. If the lock is not
            // granted, nothing is inserted.
            if (WmiModelLock.writeLock(doc, true)) {
                try {
                    insertInMathOrText(documentView, twoDMath, mathTag);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    // The unlock is in finally so the lock is released even if an exception that
                    // is not caught here escapes.
                    WmiModelLock.writeUnlock(doc);
                }
            }
        }
    }
}
