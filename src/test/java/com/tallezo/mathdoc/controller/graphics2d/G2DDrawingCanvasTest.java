package com.tallezo.mathdoc.controller.graphics2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.components.WmiContextualMenu;
import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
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
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The drawing canvas (job 22): its tools draw a line and an oval, the selection tool selects
 * them and moves them. Mouse events reach the tools through the canvas's G2DDrawingController,
 * in canvas coordinates.
 */
class G2DDrawingCanvasTest {

    private static final JPanel COMPONENT = new JPanel();

    private WmiMathDocumentModel doc;
    private WmiMathDocumentView view;
    private G2DDefaultRootModel root;
    private WmiPositionedView canvas;
    private WmiController controller;
    private G2DToolContext tools;

    @BeforeEach
    void openCanvas() throws Exception {
        doc = new WmiMathDocumentModel();
        view = new WmiMathDocumentView(doc, new WmiIndexedViewFactory());
        WmiMathDocumentView.setActiveDocumentView(view);
        // the editor gives its document view a context manager; selections report to it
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
            paragraph.appendChild(root);
            doc.appendChild(paragraph);
            doc.update(null);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        view.layoutView();
        canvas = (WmiPositionedView) WmiViewUtil.modelToView(view, root, 0);
        controller = view.getViewFactory().getController(canvas);
        // the caret goes into the canvas, as a click on it puts it there
        canvas.setPositionMarker(0);
        tools = view.getDrawingContext().getToolContext();
    }

    private void mouse(int id, int x, int y) {
        int mods = (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED) ? InputEvent.BUTTON1_DOWN_MASK : 0;
        MouseEvent e = new MouseEvent(COMPONENT, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1);
        e.setSource(canvas);
        switch (id) {
            case MouseEvent.MOUSE_PRESSED: controller.getMouseListener().mousePressed(e); break;
            case MouseEvent.MOUSE_RELEASED: controller.getMouseListener().mouseReleased(e); break;
            case MouseEvent.MOUSE_DRAGGED: controller.getMouseMotionListener().mouseDragged(e); break;
            default: controller.getMouseMotionListener().mouseMoved(e);
        }
        view.layoutView();
    }

    private void drag(int x0, int y0, int x1, int y1) {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
        // the mouse reports the drag in three steps, as a real drag does
        for (int i = 1; i <= 3; i++) {
            mouse(MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3);
        }
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
    }

    private Rectangle2D shown(int child) {
        G2DView drawn = (G2DView) ((WmiCompositeView) canvas).getChild(child);
        return drawn.getTransformedBounds(null);
    }

    private void drawLineAndOval() {
        tools.setCurrentTool(G2DDefaultDrawingContext.LINE_TOOL);
        mouse(MouseEvent.MOUSE_PRESSED, 20, 20);
        mouse(MouseEvent.MOUSE_MOVED, 100, 60);
        mouse(MouseEvent.MOUSE_PRESSED, 100, 60);
        // a second press on the last point finishes the line
        mouse(MouseEvent.MOUSE_PRESSED, 100, 60);
        tools.setCurrentTool(G2DDefaultDrawingContext.OVAL_TOOL);
        drag(150, 30, 190, 70);
    }

    @Test
    void drawsALineAndAnOvalThenSelectsAndMovesThem() throws Exception {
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

        tools.setCurrentTool(0);
        // an unfilled oval is hit on its outline; pressing there selects it and drags it
        drag(153, 40, 173, 70);
        assertSame(((WmiCompositeView) canvas).getChild(1), ((G2DSelection) view.getSelection()).getFirstSelectedView());
        assertEquals(new Rectangle(170, 60, 40, 40), shown(1));

        drag(60, 40, 60, 50);
        assertEquals(1, ((G2DSelection) view.getSelection()).getViewCount());
        assertEquals(new Rectangle(20, 30, 80, 40), shown(0));

        // a marquee over both selects both; dragging one of them moves the two together
        drag(5, 5, 295, 195);
        assertEquals(2, ((G2DSelection) view.getSelection()).getViewCount());
        drag(60, 50, 90, 60);
        assertEquals(new Rectangle(50, 40, 80, 40), shown(0));
        assertEquals(new Rectangle(200, 70, 40, 40), shown(1));
    }

    @Test
    void aClickWithTheOvalToolGivesTheDefaultSize() throws Exception {
        tools.setCurrentTool(G2DDefaultDrawingContext.OVAL_TOOL);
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
        tools.setCurrentTool(0);
        drag(200, 120, 290, 190);
        assertNull(view.getSelection());
    }

    @Test
    void aPressWithTheCaretOutsideTheCanvasGoesBackToSelecting() throws Exception {
        tools.setCurrentTool(G2DDefaultDrawingContext.LINE_TOOL);
        view.setPositionMarker(null);
        mouse(MouseEvent.MOUSE_PRESSED, 20, 20);
        assertTrue(tools.getCurrentTool() instanceof G2DSelectionTool);
        WmiModelLock.readLock(doc, true);
        try {
            assertEquals(0, root.getChildCount());
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }
}
