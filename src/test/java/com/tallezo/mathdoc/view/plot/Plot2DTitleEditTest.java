package com.tallezo.mathdoc.view.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DLegendEntryModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.util.PlotExportFactory;
import com.tallezo.mathdoc.util.PlotExportFactoryTest;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The title of a plot shown by the host example, added through Title > Add Title of its
 * frame's plot menu, edited in place with the keyboard.
 */
public class Plot2DTitleEditTest {

    static void type(WmiMathDocumentView view, char c) throws Exception {
        long when = System.currentTimeMillis();
        int code = KeyEvent.getExtendedKeyCodeForChar(c);
        for (KeyEvent e : new KeyEvent[] {new KeyEvent(view, KeyEvent.KEY_PRESSED, when, 0, code, c),
            new KeyEvent(view, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c),
            new KeyEvent(view, KeyEvent.KEY_RELEASED, when, 0, code, c)}) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
        }
        EventQueue.invokeAndWait(() -> { });
    }

    /** Clicks (a double click for 2) posted on the document at the right end of the box (just inside it, past its text). */
    static void click(WmiPositionedView box, int clicks) throws Exception {
        Point at = WmiViewUtil.getAbsoluteOffset(box);
        at.translate(box.getWidth() - 2, box.getHeight() / 2);
        for (int count = 1; count <= clicks; count++) {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                int mods = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(box.getDocumentView(), id,
                    System.currentTimeMillis(), mods, at.x, at.y, count, false, MouseEvent.BUTTON1));
            }
        }
        EventQueue.invokeAndWait(() -> { });
    }

    /** The text typed into the open editor, then a click on the plot outside it, which ends the edit. */
    static void typeAndLeave(Plot2DView shown, String text) throws Exception {
        // keys reach the document once its new frame has the keyboard focus, which the window system gives a while after showing it
        for (int i = 0; i < 250 && !shown.getDocumentView().isFocusOwner(); i++) {
            Thread.sleep(20);
        }
        for (char c : text.toCharArray()) {
            type(shown.getDocumentView(), c);
        }
        Plot2DDragTest.click(shown);
        assertNull(G2DDrawingContainerView.getActiveContainerView());
    }

    interface Read {
        String of(Plot2DModel plot) throws Exception;
    }

    /** A text of the shown plot's model, read under its read lock. */
    static String read(Plot2DView shown, Read read) throws Exception {
        Plot2DModel plot = (Plot2DModel) shown.getModel();
        assertTrue(WmiModelLock.readLock(plot, true));
        try {
            return read.of(plot);
        } finally {
            WmiModelLock.readUnlock(plot);
        }
    }

    /** The text in the drawing container of the plot's title. */
    static String title(Plot2DModel plot) throws Exception {
        for (int i = 0; i < plot.getChildCount(); i++) {
            if (plot.getChild(i).getTag() == PlotModelTag.PLOT_2D_TITLE_CONTAINER) {
                WmiCompositeModel drawing = (WmiCompositeModel) ((WmiCompositeModel) plot.getChild(i)).getChild(0);
                return ((WmiTextModel) drawing.getChild(0)).getText();
            }
        }
        return null;
    }

    interface Edit {
        void on(Plot2DView shown) throws Exception;
    }

    /** The edit done on a plot shown by the host example and clicked, the frame closed after it. */
    static void onShownPlot(Edit edit) {
        onShownPlot(Plot2DDragTest.plotDag(), edit);
    }

    static void onShownPlot(Dag plot, Edit edit) {
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            Plot2DView shown = Plot2DDragTest.show(plot);
            try {
                edit.on(shown);
            } finally {
                Plot2DDragTest.close(shown);
            }
        });
    }

    @Test
    void anAddedTitleIsEditedInPlace() {
        onShownPlot(shown -> {
            Plot2DDragTest.choose(shown, "Title", "Remove Title");
            Plot2DDragTest.click(shown);
            Plot2DDragTest.choose(shown, "Title", "Add Title");
            // the added title's editor is open, its caret at the start of the text
            typeAndLeave(shown, "My ");
            assertEquals("My New title", read(shown, Plot2DTitleEditTest::title));
        });
    }

    /** The canvas kept its height under an added caption, which hid the x axis' tick labels, until a later command laid it out. */
    @Test
    void anAddedCaptionIsDrawnBelowTheAxisAsInAPlotBuiltWithIt() {
        onShownPlot(shown -> {
            Plot2DDragTest.choose(shown, "Title", "Add Caption");
            typeAndLeave(shown, "A ");
            Dag caption = DagUtil.createFunctionDag("CAPTION", new Dag[] {DagUtil.createStringDag("A New caption")});
            Plot2DView same = (Plot2DView) PlotExportFactory.getInstance().createView(Plot2DDragTest.plotDag(caption), null, true, 400, 300);
            assertNull(PlotExportFactoryTest.changed(same.getCurrentImage(), PlotExportFactoryTest.current(shown)));
        });
    }

    @Test
    void aDoubleClickedTitleIsEditedInPlace() {
        onShownPlot(shown -> {
            G2DDrawingContainerView box = (G2DDrawingContainerView) WmiViewUtil.findFirstDescendantOfClass(
                WmiViewUtil.findFirstDescendantOfClass(shown, Plot2DTextView.class), G2DDrawingContainerView.class);
            click(box, 2);
            // the caret stands where the title was clicked, at the end of its text
            typeAndLeave(shown, " too");
            assertEquals("A parabola too", read(shown, Plot2DTitleEditTest::title));
        });
    }

    @Test
    void anAxisLabelIsEditedInPlace() {
        onShownPlot(shown -> {
            Plot2DDragTest.choose(shown, "Axes", "Labels", "Add X label");
            Plot2DDragTest.click(shown);
            Plot2DDragTest.choose(shown, "Axes", "Labels", "Edit X label");
            typeAndLeave(shown, "t ");
            assertEquals("t x", read(shown, plot -> plot.getCanvasModel().getView(0).getAxisModel(PlotCoordinate.X_COORDINATE).getLabel()));
        });
    }

    @Test
    void aDoubleClickedLegendEntryIsEditedInPlace() {
        onShownPlot(shown -> {
            editFirstLegendEntry(shown);
            assertEquals("parabola too", entry(shown, 0));
        });
    }

    /** The first entry of the shown plot's legend double-clicked, " too" typed at its end and the edit left. */
    static void editFirstLegendEntry(Plot2DView shown) throws Exception {
        WmiPositionedView[] box = new WmiPositionedView[1];
        EventQueue.invokeAndWait(() -> box[0] = (WmiPositionedView) WmiViewUtil.findFirstDescendantOfClass(
            WmiViewUtil.findFirstDescendantOfClass(shown, Plot2DLegendView.class), G2DDrawingContainerView.class));
        assertTrue(box[0] != null, "no text box in the legend");
        click(box[0], 2);
        // a click in the open editor between the end of the text and the box's edge leaves the caret at the end
        click(box[0], 1);
        typeAndLeave(shown, " too");
    }

    /** The text of the legend entry at index. */
    static String entry(Plot2DView shown, int index) throws Exception {
        return read(shown, plot -> ((Plot2DLegendEntryModel) plot.getLegendModel().getChild(index)).getLabel());
    }

    /** Remove Legend and Add Legend on the other curve rebuilt the entries, and the edited one read its first text again. */
    @Test
    void anEditedLegendEntryKeepsItsTextWhenTheOtherCurvesLegendChanges() {
        onShownPlot(PlotExportFactoryTest.plotDag(), shown -> {
            editFirstLegendEntry(shown);
            Plot2DDragTest.clickTheRedLine(shown);
            Plot2DDragTest.choose(shown, "Legend", "Remove Legend");
            assertEquals("parabola too", entry(shown, 0));
            assertEquals("Curve 2", entry(shown, 1), "the clicked line's legend is removed");
            Plot2DDragTest.choose(shown, "Legend", "Add Legend");
            assertEquals("parabola too", entry(shown, 0));
            assertEquals("New legend", entry(shown, 1), "the clicked line's legend is added");
        });
    }
}
