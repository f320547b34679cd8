package com.tallezo.mathdoc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import applethost.AppletHost;
import com.tallezo.applets.MathMLEditor;
import com.tallezo.mathdoc.components.palettes.WmiMathMLPaletteButtonFactory.TopLevelPaletteButton;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLPresentationFormatter;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The math editor's commands, reached as a user reaches them: a click into the shown editor,
 * then its keys (posted to the focus owner) or its palette buttons, on "x" followed by "2".
 */
class WmiEditorCommandsTest {

    private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
    private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

    private WmiMathMLEditorDocumentView view;
    private WmiMathDocumentModel doc;

    @AfterEach
    void close() throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Shows the editor view with the math in a frame and clicks into it. */
    private void open(String mathml) throws Exception {
        view = new WmiMathMLEditorDocumentView();
        // the active document view, as its host (the editor applet) makes it
        WmiMathDocumentView.setActiveDocumentView(view);
        doc = (WmiMathDocumentModel) view.getModel();
        WmiModelLock.writeLock(doc, true);
        try {
            new WmiMathMLImportParser().parse(new StringReader(WmiMathMLImportParser.formatInput(mathml, null, 0)), doc, 0);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        EventQueue.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.getContentPane().add(view);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
        click(view, 10, 10);
    }

    private static void post(AWTEvent e) throws Exception {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
        EventQueue.invokeAndWait(() -> { });
    }

    /** Press, release and click at a point of the component. */
    private static void click(Component c, int x, int y) throws Exception {
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
            post(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                    x, y, 1, false, MouseEvent.BUTTON1));
        }
    }

    /** A key pressed, typed (when it has a character) and released, aimed at the focus owner once the click has made the view that. */
    private void key(int code, char ch, int modifiers) throws Exception {
        for (int i = 0; i < 100 && !view.isFocusOwner(); i++) {
            Thread.sleep(50);
        }
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        assertEquals(view, owner);
        long when = System.currentTimeMillis();
        post(new KeyEvent(owner, KeyEvent.KEY_PRESSED, when, modifiers, code, ch));
        if (ch != KeyEvent.CHAR_UNDEFINED) {
            post(new KeyEvent(owner, KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, ch));
        }
        post(new KeyEvent(owner, KeyEvent.KEY_RELEASED, when, modifiers, code, ch));
    }

    private void key(int code, int modifiers) throws Exception {
        key(code, KeyEvent.CHAR_UNDEFINED, modifiers);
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
    void slashAndCaretWrapTheTermBeforeTheCaret() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        key(KeyEvent.VK_END, CTRL);
        key(KeyEvent.VK_SLASH, '/', 0);
        assertEquals("<mi>x</mi><mrow><mfrac><mn>2</mn><mi></mi></mfrac></mrow>", math());
        // the caret waits in the empty denominator
        assertEquals("MI@0", caret());
        key(KeyEvent.VK_3, '3', 0);
        key(KeyEvent.VK_6, '^', SHIFT);
        assertEquals("<mi>x</mi><mrow><mfrac><mn>2</mn><mrow><msup><mn>3</mn><mi></mi></msup></mrow></mfrac></mrow>", math());
    }

    @Test
    void caretMovesLeftRightAndToTheEndsAndBackspaceAtTheStartChangesNothing() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        key(KeyEvent.VK_END, CTRL);
        assertEquals("MN@1", caret());
        key(KeyEvent.VK_LEFT, 0);
        assertEquals("MN@0", caret());
        key(KeyEvent.VK_LEFT, 0);
        assertEquals("MI@1", caret());
        key(KeyEvent.VK_RIGHT, 0);
        assertEquals("MN@0", caret());
        key(KeyEvent.VK_HOME, CTRL);
        assertEquals("MI@0", caret());
        key(KeyEvent.VK_BACK_SPACE, '\b', 0);
        assertEquals("<mi>x</mi><mn>2</mn>", math());
        assertEquals("MI@0", caret());
    }

    @Test
    void selectionIsCopiedDeletedAndPasted() throws Exception {
        open("<math><mi>x</mi><mn>2</mn></math>");
        key(KeyEvent.VK_END, CTRL);
        key(KeyEvent.VK_LEFT, SHIFT);
        key(KeyEvent.VK_C, CTRL);
        key(KeyEvent.VK_DELETE, (char) KeyEvent.VK_DELETE, 0);
        assertEquals("<mi>x</mi><mi></mi>", math());
        assertNull(view.getSelection());
        key(KeyEvent.VK_HOME, CTRL);
        key(KeyEvent.VK_V, CTRL);
        // the 2 goes into a row with x, as a 2 typed there does
        assertEquals("<mrow><mn>2</mn><mi>x</mi></mrow><mi></mi>", math());
    }

    private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                all((Container) child, type, found);
            }
        }
        return found;
    }

    /** Clicks the toolbar's palette number index, then that palette's button number button. */
    private static void palette(MathMLEditor editor, int index, int button) throws Exception {
        click(all(editor.getContentPane(), TopLevelPaletteButton.class, new ArrayList<>()).get(index), 5, 5);
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !(w instanceof Frame)) {
                click(all(w, AbstractButton.class, new ArrayList<>()).get(button), 5, 5);
                return;
            }
        }
        throw new AssertionError("no palette window");
    }

    @Test
    void paletteSymbolsAndRootGoInAtTheCaret() throws Exception {
        MathMLEditor editor = new MathMLEditor();
        new AppletHost(editor, new String[] { "toolbar=true", "WIDTH=420", "HEIGHT=300",
                "mathml=" + URLEncoder.encode("<math><mi>x</mi><mn>2</mn></math>", "UTF-8") }).show();
        EventQueue.invokeAndWait(() -> { });
        view = all(editor.getContentPane(), WmiMathMLEditorDocumentView.class, new ArrayList<>()).get(0);
        doc = (WmiMathDocumentModel) view.getModel();
        click(view, 10, 10);
        key(KeyEvent.VK_END, CTRL);
        // Lower Greek's alpha, Relational's le: a letter joins the identifier before it, as a typed
        // letter does (x and 2 of the starting value stand in one row), an operator's entity is an operator
        palette(editor, 8, 0);
        palette(editor, 3, 2);
        assertEquals("MO@1", caret());
        // Layout's square root
        palette(editor, 0, 4);
        assertEquals("<mrow><mi>x2&alpha;</mi><mo>&le;</mo><mrow><msqrt><mrow><mi>z</mi></mrow></msqrt></mrow></mrow>", math());
    }
}
