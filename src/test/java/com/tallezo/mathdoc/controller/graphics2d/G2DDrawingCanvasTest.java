package com.tallezo.mathdoc.controller.graphics2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.components.WmiContextualMenu;
import com.tallezo.mathdoc.controller.WmiHashedViewFactory;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultRootModel;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.mathdoc.model.graphics2d.G2DPrimitiveModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.function.IntPredicate;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;

/**
 * The drawing canvas in a document view in a frame, driven by mouse and key events
 * posted to the view: a click puts the caret into the canvas, typing 1 or 2 there picks the line
 * or oval tool, Escape the selection tool; the shapes drawn show and are moved by a drag; a click
 * with Tab held selects whatever tool is current; Delete while a line is drawn drops that line.
 * An oval drawn up and to the left shows, one dragged past the canvas edge is finished where the
 * mouse is released, and a shape shift-clicked off the selection loses its handles on the screen;
 * a handle hovered with Ctrl held shows the rotate cursor; a click beside the canvas, or the Right
 * arrow, finishes the line being drawn.
 */
class G2DDrawingCanvasTest {

    private WmiMathDocumentModel doc;
    private WmiMathDocumentView view;
    private G2DDefaultRootModel root;
    private WmiPositionedView canvas;
    private JFrame frame;
    private Point origin;

    @BeforeEach
    void openCanvas() throws Exception {
        openCanvas(new WmiIndexedViewFactory());
    }

    private void openCanvas(WmiViewFactory factory) throws Exception {
        EventQueue.invokeAndWait(() -> {
            try {
                open(factory);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // a click on the empty canvas puts the caret into it
        mouse(MouseEvent.MOUSE_PRESSED, 250, 150);
        mouse(MouseEvent.MOUSE_RELEASED, 250, 150);
        // typed keys go to the focus owner: wait until the click has given the view the focus
        for (int i = 0; i < 100 && !view.isFocusOwner(); i++) {
            Thread.sleep(50);
        }
        assertTrue(view.isFocusOwner());
    }

    private void open(WmiViewFactory factory) throws Exception {
        doc = new WmiMathDocumentModel();
        // a document view with its own mouse and key listeners, as an editing host has
        view = new WmiMathDocumentView(doc, factory) {
            {
                createListeners();
            }
        };
        WmiMathDocumentView.setActiveDocumentView(view);
        view.setContextManager(new WmiContextManager() {
            protected WmiContextualMenu getMenuForModel(WmiModel model) {
                return null;
            }
        });
        WmiModelLock.writeLock(doc, true);
        try {
            WmiParagraphModel paragraph = new WmiParagraphModel(doc);
            root = new G2DDefaultRootModel(doc);
            root.addAttribute(G2DCanvasAttributeKeys.BOUNDS_WIDTH, new Float(300));
            root.addAttribute(G2DCanvasAttributeKeys.BOUNDS_HEIGHT, new Float(200));
            root.addAttribute(G2DCanvasAttributeKeys.CANVAS_BACKGROUND_COLOR, Color.WHITE);
            paragraph.appendChild(root);
            doc.appendChild(paragraph);
            doc.update(null);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        frame = new JFrame();
        frame.getContentPane().add(view);
        frame.setSize(400, 300);
        frame.setVisible(true);
        canvas = (WmiPositionedView) WmiViewUtil.modelToView(view, root, 0);
        origin = WmiViewUtil.getAbsoluteOffset(canvas);
    }

    @AfterEach
    void close() throws Exception {
        EventQueue.invokeAndWait(() -> frame.dispose());
    }

    /** Posts a mouse event at a point of the canvas and waits until it is handled. */
    private void mouse(int id, int x, int y) throws Exception {
        mouse(id, x, y, 1);
    }

    private void mouse(int id, int x, int y, int clicks) throws Exception {
        int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        post(new MouseEvent(view, id, System.currentTimeMillis(), mods, origin.x + x, origin.y + y, clicks, false, button));
    }

    /** Press, release and click, the click being the given one of a run (2: a double click). */
    private void click(int x, int y, int count) throws Exception {
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            mouse(id, x, y, count);
        }
    }

    private void drag(int x0, int y0, int x1, int y1) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
        for (int i = 1; i <= 3; i++) {
            mouse(MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3);
        }
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
    }

    /** Types a key on the view: pressed, typed, released. */
    private void type(int code, char c) throws Exception {
        long when = System.currentTimeMillis();
        post(new KeyEvent(view, KeyEvent.KEY_PRESSED, when, 0, code, c));
        post(new KeyEvent(view, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
        post(new KeyEvent(view, KeyEvent.KEY_RELEASED, when, 0, code, c));
    }

    private void post(AWTEvent e) throws Exception {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
        EventQueue.invokeAndWait(() -> { });
    }

    private void drawLineAndOval() throws Exception {
        type(KeyEvent.VK_1, '1');
        click(20, 20, 1);
        mouse(MouseEvent.MOUSE_MOVED, 100, 60);
        click(100, 60, 1);
        // a double click on the last point finishes the line
        click(100, 60, 2);
        type(KeyEvent.VK_2, '2');
        drag(150, 30, 190, 70);
    }

    /** True when the rendered canvas has a dark pixel within 2 pixels of the point. */
    private boolean drawnAt(int x, int y) throws Exception {
        return paintedAt(x, y, rgb -> (rgb & 0xff) < 100);
    }

    /** True when the rendered canvas has a pixel of the light blue selection highlight within 2 pixels of the point. */
    private boolean highlightedAt(int x, int y) throws Exception {
        return paintedAt(x, y, rgb -> (rgb & 0xff) - (rgb >> 16 & 0xff) > 40);
    }

    private boolean paintedAt(int x, int y, IntPredicate colour) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> view.paint(image.getGraphics()));
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (colour.test(image.getRGB(origin.x + x + dx, origin.y + y + dy))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the screen shows a dark pixel within 2 pixels of the point of the canvas. */
    private boolean onScreenAt(int x, int y) throws Exception {
        Robot robot = new Robot();
        robot.waitForIdle();
        Toolkit.getDefaultToolkit().sync();
        Point at = view.getLocationOnScreen();
        BufferedImage image = robot.createScreenCapture(new Rectangle(at.x + origin.x + x - 2, at.y + origin.y + y - 2, 5, 5));
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                if ((image.getRGB(dx, dy) & 0xff) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    private Rectangle shown(int child) throws Exception {
        G2DView drawn = (G2DView) ((WmiCompositeView) canvas).getChild(child);
        return drawn.getTransformedBounds(null).getBounds();
    }

    @Test
    void drawsALineAndAnOvalThatShowAndMoveByADrag() throws Exception {
        drawLineAndOval();
        WmiModelLock.readLock(doc, true);
        try {
            assertEquals(2, root.getChildCount());
            GfxArray points = ((G2DLineModel) root.getChild(0)).getDataArrayForRead();
            assertEquals(2, points.getValueCount(0));
            assertEquals(100f, points.getXValueF(1));
            G2DPrimitiveModel oval = (G2DPrimitiveModel) root.getChild(1);
            assertEquals(G2DPrimitiveFactory.OVAL, oval.getPrimitiveType());
            assertEquals(new Rectangle(150, 30, 40, 40), oval.getBounds2D());
        } finally {
            WmiModelLock.readUnlock(doc);
        }
        assertTrue(drawnAt(60, 40), "the line is drawn");
        assertTrue(drawnAt(150, 50), "the oval is drawn");

        // an unfilled oval is hit on its outline; pressing there selects it and drags it
        type(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
        drag(153, 40, 173, 70);
        assertEquals(new Rectangle(170, 60, 40, 40), shown(1));
        assertTrue(drawnAt(170, 80));
        // the selected oval is highlighted along its outline and has its handles, one at each corner
        // of its bounds
        assertTrue(highlightedAt(176, 66), "the selected oval is highlighted");
        assertTrue(drawnAt(170, 60), "the selected oval's handle is drawn");

        // selecting the line takes the highlight and the handles off the oval
        click(60, 40, 1);
        assertTrue(highlightedAt(60, 40), "the selected line is highlighted");
        assertFalse(highlightedAt(176, 66), "the oval is no longer highlighted");
        assertFalse(drawnAt(170, 60), "the oval's handle is gone");
    }

    @Test
    void aCanvasShownThroughACopyOfTheFactoryDrawsInItsOwnDocument() throws Exception {
        drawsThroughACopyOfTheFactory();
    }

    @Test
    void aCanvasShownThroughACopyOfAHashedFactoryDrawsInItsOwnDocument() throws Exception {
        EventQueue.invokeAndWait(() -> frame.dispose());
        openCanvas(new WmiHashedViewFactory());
        drawsThroughACopyOfTheFactory();
    }

    private void drawsThroughACopyOfTheFactory() throws Exception {
        JFrame first = frame;
        try {
            openCanvas(view.getViewFactory().copyFactory());
            // its drawing controller works on its own drawing context, not on the first one's
            // (there an oval drawn waits for ever on the first document's lock)
            type(KeyEvent.VK_2, '2');
            assertFalse(view.getDrawingContext().getToolContext().getCurrentTool() instanceof G2DSelectionTool);
            drag(150, 30, 190, 70);
            WmiModelLock.readLock(doc, true);
            try {
                assertEquals(1, root.getChildCount());
            } finally {
                WmiModelLock.readUnlock(doc);
            }
        } finally {
            EventQueue.invokeAndWait(() -> first.dispose());
        }
    }

    @Test
    void aSelectedShapeAndAMarqueedPairMoveByADrag() throws Exception {
        drawLineAndOval();
        type(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
        // a click on its top selects the oval; a press on the selected oval then drags it
        mouse(MouseEvent.MOUSE_PRESSED, 165, 31);
        mouse(MouseEvent.MOUSE_RELEASED, 165, 31);
        mouse(MouseEvent.MOUSE_CLICKED, 165, 31);
        drag(165, 31, 185, 61);
        assertEquals(new Rectangle(170, 60, 40, 40), shown(1));
        // a marquee over both selects them; a drag on the line moves both
        drag(5, 5, 260, 150);
        Rectangle line = shown(0);
        drag(60, 40, 80, 50);
        line.translate(20, 10);
        assertEquals(line, shown(0));
        assertEquals(new Rectangle(190, 70, 40, 40), shown(1));
    }

    @Test
    void aClickWithTheOvalToolGivesTheDefaultSize() throws Exception {
        type(KeyEvent.VK_2, '2');
        mouse(MouseEvent.MOUSE_PRESSED, 40, 40);
        mouse(MouseEvent.MOUSE_RELEASED, 40, 40);
        WmiModelLock.readLock(doc, true);
        try {
            assertEquals(new Rectangle(40, 40, 5, 5), ((G2DPrimitiveModel) root.getChild(0)).getBounds2D());
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    @Test
    void aMarqueeOverEmptyCanvasSelectsNothing() throws Exception {
        drawLineAndOval();
        type(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
        drag(200, 120, 290, 190);
        assertNull(view.getSelection());
    }

    @Test
    void deleteWhileALineIsDrawnDropsTheLineNotTheCanvas() throws Exception {
        drawingALineOfTwoPoints();
        type(KeyEvent.VK_DELETE, (char) KeyEvent.VK_DELETE);
        WmiModelLock.readLock(doc, true);
        try {
            assertNotNull(WmiViewUtil.modelToView(view, root, 0), "the canvas stays");
            assertEquals(0, root.getChildCount(), "the line is dropped");
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    /** The line tool, a line from 20,20 to 100,60 clicked, the mouse moved on: the line is still being drawn. */
    private void drawingALineOfTwoPoints() throws Exception {
        type(KeyEvent.VK_1, '1');
        click(20, 20, 1);
        mouse(MouseEvent.MOUSE_MOVED, 100, 60);
        click(100, 60, 1);
        mouse(MouseEvent.MOUSE_MOVED, 150, 80);
    }

    @Test
    void typing2WhileALineIsDrawnFinishesItAndTheOvalToolDraws() throws Exception {
        Thread[] eventThread = new Thread[1];
        EventQueue.invokeAndWait(() -> eventThread[0] = Thread.currentThread());
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                type(KeyEvent.VK_1, '1');
                click(20, 20, 1);
                mouse(MouseEvent.MOUSE_MOVED, 100, 60);
                type(KeyEvent.VK_2, '2');
                drag(150, 30, 190, 70);
            });
        } catch (AssertionFailedError e) {
            // the event thread hangs waiting for the document's lock: interrupted, it gives up
            // the wait, so the other tests can run
            eventThread[0].interrupt();
            throw e;
        }
        WmiModelLock.readLock(doc, true);
        try {
            assertEquals(2, root.getChildCount(), "the line is finished and the oval drawn");
            GfxArray points = ((G2DLineModel) root.getChild(0)).getDataArrayForRead();
            assertEquals(100f, points.getXValueF(points.getValueCount(0) - 1));
            G2DPrimitiveModel oval = (G2DPrimitiveModel) root.getChild(1);
            assertEquals(G2DPrimitiveFactory.OVAL, oval.getPrimitiveType());
            assertEquals(new Rectangle(150, 30, 40, 40), oval.getBounds2D());
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    @Test
    void aClickWithTabHeldSelectsWhileTheOvalToolIsCurrent() throws Exception {
        drawLineAndOval();
        // Tab is held (pressed, not yet released) while the oval is clicked
        post(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t'));
        click(165, 31, 1);
        post(new KeyEvent(view, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t'));
        assertTrue(highlightedAt(156, 36), "the oval is selected");
    }

    @Test
    void aClickBesideTheCanvasFinishesTheLineBeingDrawn() throws Exception {
        drawingALineOfTwoPoints();
        // a click beside the canvas takes the caret out of it; the mouse then comes back and clicks
        click(340, 100, 1);
        assertTheLineEndsWhereItWasLeftAfterAClickBack();
    }

    @Test
    void theRightArrowFinishesTheLineBeingDrawn() throws Exception {
        drawingALineOfTwoPoints();
        // the Right arrow takes the caret out of the canvas
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            post(new KeyEvent(view, id, System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
        }
        assertTheLineEndsWhereItWasLeftAfterAClickBack();
    }

    private void assertTheLineEndsWhereItWasLeftAfterAClickBack() throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, 200, 150);
        click(200, 150, 1);
        WmiModelLock.readLock(doc, true);
        try {
            GfxArray points = ((G2DLineModel) root.getChild(0)).getDataArrayForRead();
            assertEquals(3, points.getValueCount(0), "the line ends where it was left");
            assertEquals(150f, points.getXValueF(2));
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    @Test
    void aPressWithTheCaretOutsideTheCanvasGoesBackToSelecting() throws Exception {
        type(KeyEvent.VK_1, '1');
        // a click beside the canvas takes the caret out of it
        mouse(MouseEvent.MOUSE_PRESSED, 340, 100);
        mouse(MouseEvent.MOUSE_RELEASED, 340, 100);
        mouse(MouseEvent.MOUSE_PRESSED, 20, 20);
        assertTrue(view.getDrawingContext().getToolContext().getCurrentTool() instanceof G2DSelectionTool);
        WmiModelLock.readLock(doc, true);
        try {
            assertEquals(0, root.getChildCount());
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    @Test
    void aClickOnACanvasHoldingAShapePutsTheCaretBackIntoIt() throws Exception {
        type(KeyEvent.VK_2, '2');
        drag(150, 30, 190, 70);
        // a click beside the canvas takes the caret out of it, a click on its empty part puts it back
        click(340, 100, 1);
        click(100, 150, 1);
        type(KeyEvent.VK_1, '1');
        click(20, 20, 1);
        mouse(MouseEvent.MOUSE_MOVED, 60, 20);
        click(60, 20, 1);
        click(60, 20, 2);
        WmiModelLock.readLock(doc, true);
        try {
            assertEquals(2, root.getChildCount(), "the line is drawn beside the oval");
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    @Test
    void anOvalDrawnUpAndToTheLeftShows() throws Exception {
        type(KeyEvent.VK_2, '2');
        drag(190, 70, 150, 30);
        assertEquals(new Rectangle(150, 30, 40, 40), shown(0));
        assertTrue(drawnAt(150, 50), "the oval is drawn");
    }

    @Test
    void anOvalDraggedPastTheCanvasEdgeIsFinishedWhereTheMouseIsReleased() throws Exception {
        type(KeyEvent.VK_2, '2');
        // the canvas is 300 wide: the drag ends beside it
        drag(150, 30, 350, 100);
        assertNull(view.getSelection(), "the drag selects nothing of the document");
        assertEquals(new Rectangle(150, 30, 200, 70), shown(0));
    }

    @Test
    void aHandleHoveredWithCtrlHeldShowsTheRotateCursor() throws Exception {
        type(KeyEvent.VK_2, '2');
        drag(150, 30, 190, 70);
        type(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
        click(165, 31, 1);
        // Ctrl held over the selected oval's bottom right handle: a drag there turns the oval
        post(new MouseEvent(view, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK,
            origin.x + 190, origin.y + 70, 0, false, MouseEvent.NOBUTTON));
        assertEquals("RotateSE", view.getCursor().getName());
    }

    /** Two lines along one horizontal, the pair's height 0: turning it gave their points NaN and they vanished. */
    @Test
    void aMarqueedPairOfLinesOnOneHorizontalTurnsByAHandleWithCtrlHeld() throws Exception {
        for (int x : new int[] {50, 140}) {
            type(KeyEvent.VK_1, '1');
            click(x, 70, 1);
            mouse(MouseEvent.MOUSE_MOVED, x + 50, 70);
            click(x + 50, 70, 1);
            click(x + 50, 70, 2);
        }
        type(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
        drag(5, 5, 260, 90);
        // Ctrl held, the pair's right handle dragged about its centre (120,70) by about 50 degrees
        int[][] path = {{190, 70}, {180, 90}, {170, 105}, {155, 114}};
        for (int i = 0; i < path.length; i++) {
            int[] ids = i == 0 ? new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED} : new int[] {MouseEvent.MOUSE_DRAGGED};
            for (int id : ids) {
                int mods = InputEvent.CTRL_DOWN_MASK | (id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK);
                post(new MouseEvent(view, id, System.currentTimeMillis(), mods, origin.x + path[i][0], origin.y + path[i][1], 0, false,
                    id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON));
            }
        }
        post(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK,
            origin.x + 155, origin.y + 114, 1, false, MouseEvent.BUTTON1));
        // the first line's centre (75,70) turned about the pair's centre
        assertTrue(drawnAt(92, 35), "the turned line is drawn");
    }

    @Test
    void theLastSelectedShapeShiftClickedOffLosesItsHandlesOnTheScreen() throws Exception {
        type(KeyEvent.VK_2, '2');
        drag(150, 30, 190, 70);
        type(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
        click(165, 31, 1);
        assertTrue(onScreenAt(150, 30), "the selected oval's handle is shown");
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            int mods = InputEvent.SHIFT_DOWN_MASK | (id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0);
            post(new MouseEvent(view, id, System.currentTimeMillis(), mods, origin.x + 165, origin.y + 31, 1, false, MouseEvent.BUTTON1));
        }
        assertNull(view.getSelection());
        assertFalse(onScreenAt(150, 30), "the handle is gone from the screen");
    }
}
