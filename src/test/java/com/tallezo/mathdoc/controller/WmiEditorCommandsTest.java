package com.tallezo.mathdoc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.tallezo.mathdoc.controller.insert.WmiInsertEntityCommand;
import com.tallezo.mathdoc.controller.insert.WmiInsertMathMLCommand;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLPresentationFormatter;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The math editor's commands, run by name as its keys, palettes and menus run them, on a small
 * document: "x" followed by "2".
 */
class WmiEditorCommandsTest {

    private WmiMathMLEditorDocumentView view;
    private WmiMathDocumentModel doc;

    @BeforeAll
    static void loadCommands() {
        // the key listener's class loads the navigation, edit and insert command bundles
        new WmiDefaultKeyListener();
    }

    private void open(String mathml) throws Exception {
        view = new WmiMathMLEditorDocumentView();
        WmiMathDocumentView.setActiveDocumentView(view);
        doc = (WmiMathDocumentModel) view.getModel();
        WmiModelLock.writeLock(doc, true);
        try {
            new WmiMathMLImportParser().parse(new StringReader(WmiMathMLImportParser.formatInput(mathml, null, 0)), doc, 0);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        view.layoutView();
    }

    private void run(String... commands) {
        for (String name : commands) {
            WmiCommand.invokeCommand(name);
            view.layoutView();
        }
    }

    /** The document's MathML without attributes and style wrapper. */
    private String math() throws Exception {
        WmiModelLock.readLock(doc, true);
        try {
            StringWriter writer = new StringWriter();
            new WmiMathMLPresentationFormatter(view).format(writer, doc);
            return writer.toString().replaceAll(" [a-z]+='[^']*'", "").replaceAll("</?(math|mstyle)>", "");
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    private String caret() {
        WmiPositionMarker marker = view.getPositionMarker();
        return marker.getView().getModel().getTag().getName() + "@" + marker.getOffset();
    }

    @Test
    void fractionTakesTheTermBeforeTheCaretAsNumerator() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.end", "Insert.Mfrac");
        assertEquals("<mi>x</mi><mrow><mfrac><mn>2</mn><mi></mi></mfrac></mrow>", math());
        // the caret waits in the empty denominator
        assertEquals("MI@0", caret());
    }

    @Test
    void superscriptWrapsTheTermBeforeTheCaret() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.end", "Insert.Msup");
        assertEquals("<mi>x</mi><mrow><msup><mn>2</mn><mi></mi></msup></mrow>", math());
    }

    @Test
    void paletteRootGoesInAtTheCaret() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.end");
        WmiModelLock.writeLock(doc, true);
        try {
            assertTrue(WmiInsertMathMLCommand.DEFAULT_MATHML_INSERTER.insert(view, "<mrow><msqrt><mi>a</mi></msqrt></mrow>"));
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        view.layoutView();
        assertEquals("<mi>x</mi><mrow><mn>2</mn><mrow><msqrt><mrow><mi>a</mi></mrow></msqrt></mrow></mrow>", math());
    }

    @Test
    void paletteEntitiesGoInAsIdentifierOrOperator() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.end");
        // the symbol palettes hand an entity reference to the entity insert command
        for (String entity : new String[] { "&alpha;", "&le;" }) {
            WmiModelLock.writeLock(doc, true);
            try {
                assertTrue(WmiInsertEntityCommand.DEFAULT_ENTITY_INSERTER.insert(view, entity));
            } finally {
                WmiModelLock.writeUnlock(doc);
            }
            view.layoutView();
        }
        // a letter becomes an identifier (after an implied product), an operator's entity an operator
        assertEquals("<mi>x</mi><mrow><mn>2</mn><mo>&#32;</mo><mi>&alpha;</mi><mo>&le;</mo></mrow>", math());
        assertEquals("MO@1", caret());
    }

    @Test
    void caretMovesLeftRightAndToTheEnds() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.end");
        assertEquals("MN@1", caret());
        run("move.left");
        assertEquals("MN@0", caret());
        run("move.left");
        assertEquals("MI@1", caret());
        run("move.right");
        assertEquals("MN@0", caret());
        run("move.document.start");
        assertEquals("MI@0", caret());
    }

    @Test
    void deleteRemovesTheSelection() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.end", "select.left", "edit.delete");
        assertEquals("<mi>x</mi><mi></mi>", math());
        assertNull(view.getSelection());
    }

    @Test
    void backspaceWithNoSelectionAtTheStartChangesNothing() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.start", "edit.backspace");
        assertEquals("<mi>x</mi><mn>2</mn>", math());
        assertEquals("MI@0", caret());
    }

    @Test
    void pasteInsertsWhatWasCopied() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the clipboard needs a display");
        open("<math><mi>x</mi><mn>2</mn></math>");
        run("move.document.end", "select.left", "MathDoc.Edit.Copy", "move.document.start", "MathDoc.Edit.Paste");
        assertEquals("<mn>2</mn><mi>x</mi><mn>2</mn>", math());
    }

    @Test
    void keysReachTheirCommands() throws Exception {
        open("<math><mi>x</mi></math>");
        int[][] keys = { { KeyEvent.VK_LEFT, 0 }, { KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK },
                { KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK }, { KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK } };
        String[] commands = { "move.left", "select.left", "move.document.end", "MathDoc.Edit.Paste" };
        for (int i = 0; i < keys.length; i++) {
            KeyEvent key = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, keys[i][1], keys[i][0], KeyEvent.CHAR_UNDEFINED);
            assertEquals(commands[i], WmiCommand.getCommandProxy(key).getName());
        }
    }
}
