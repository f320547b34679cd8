package com.tallezo.mathdoc.view.plot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.KernelProxy;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.ListDagFactory;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTableAttributeSet;
import com.tallezo.mathdoc.model.WmiTableCellModel;
import com.tallezo.mathdoc.model.WmiTableColumnModel;
import com.tallezo.mathdoc.model.WmiTableModel;
import com.tallezo.mathdoc.model.WmiTableRowModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.util.PlotExportFactory;
import com.tallezo.mathdoc.util.PlotExportFactoryTest;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import plothost.PlotHostExample;

/**
 * A 2-D plot shown by the host example is clicked, and panned or scaled with the mouse
 * after Transform > Pan or Scale is clicked in its frame's plot menu; its smartplot handler
 * re-evaluates the plot's expressions through the kernel.
 */
public class Plot2DDragTest {

    /** A factory whose plots go into a document view that listens to the mouse. */
    static PlotExportFactory factory() {
        return new PlotExportFactory() {
            protected WmiMathDocumentModel createDocumentModel() {
                return (WmiMathDocumentModel) new WmiMathMLDocumentView().getModel();
            }
        };
    }

    /** PLOT(CURVES(x^2 on -2..2, LEGEND), TITLE, options). */
    static Dag plotDag(Dag... options) {
        Dag[] points = new Dag[21];
        for (int i = 0; i <= 20; i++) {
            double x = -2 + i * 0.2;
            Dag[] xy = {DagUtil.createDoubleDag(x), DagUtil.createDoubleDag(x * x)};
            points[i] = ListDagFactory.create(new Dag[] {Dag.createDag(29, xy, null, false)});
        }
        Dag curve = ListDagFactory.create(new Dag[] {Dag.createDag(29, points, null, false)});
        Dag[] arguments = java.util.Arrays.copyOf(options, options.length + 2);
        arguments[options.length] = DagUtil.createFunctionDag("CURVES", new Dag[] {curve,
            DagUtil.createFunctionDag("LEGEND", new Dag[] {DagUtil.createStringDag("parabola")})});
        arguments[options.length + 1] = DagUtil.createFunctionDag("TITLE", new Dag[] {DagUtil.createStringDag("A parabola")});
        return DagUtil.createFunctionDag("PLOT", arguments);
    }

    public static double[] range(Plot2DModel plot) throws Exception {
        assertTrue(WmiModelLock.readLock(plot, true));
        try {
            Plot2DViewModel view = plot.getCanvasModel().getView(0);
            return view.getRangeExtents();
        } finally {
            WmiModelLock.readUnlock(plot);
        }
    }

    static void post(Component c, int id, Point p) {
        int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    /** A click posted on the shown plot at its point (200, 150): the plot the plot menu acts on. */
    public static Plot2DView click(Plot2DView shown) throws Exception {
        Point at = WmiViewUtil.getAbsoluteOffset(shown);
        at.translate(200, 150);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            post(shown.getDocumentView(), id, at);
        }
        EventQueue.invokeAndWait(() -> { });
        return shown;
    }

    /** The plot shown by the host example (PlotMenu in its frame's menu bar) and clicked. */
    public static Plot2DView show(Dag plot) throws Exception {
        return click(PlotHostExample.show(plot));
    }

    /** The items of the menu path clicked in the PlotMenu of the plot's frame, e.g. "Transform", "Pan". */
    public static void choose(Plot2DView plot, String... path) throws Exception {
        JMenuItem item = ((JFrame) SwingUtilities.getWindowAncestor(plot.getDocumentView())).getJMenuBar().getMenu(0);
        post(item, MouseEvent.MOUSE_PRESSED, new Point(5, 5));
        post(item, MouseEvent.MOUSE_RELEASED, new Point(5, 5));
        for (String text : path) {
            JPopupMenu popup = ((JMenu) item).getPopupMenu();
            for (int i = 0; i < 50 && !popup.isShowing(); i++) {
                Thread.sleep(50);
            }
            item = null;
            for (Component c : popup.getComponents()) {
                if (item == null && c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                    item = (JMenuItem) c;
                }
            }
            assertTrue(item != null && item.isEnabled(), text);
            Point middle = new Point(item.getWidth() / 2, item.getHeight() / 2);
            post(item, MouseEvent.MOUSE_ENTERED, middle);
            if (!(item instanceof JMenu)) {
                post(item, MouseEvent.MOUSE_PRESSED, middle);
                post(item, MouseEvent.MOUSE_RELEASED, middle);
            }
        }
        EventQueue.invokeAndWait(() -> { });
    }

    public static void close(Plot2DView plot) throws Exception {
        EventQueue.invokeAndWait(SwingUtilities.getWindowAncestor(plot.getDocumentView())::dispose);
    }

    /** A drag posted on the shown plot from its point (200, 150) by dx, dy in three steps; what it logged. */
    public static String drag(Plot2DView shown, int dx, int dy) throws Exception {
        WmiMathDocumentView docView = shown.getDocumentView();
        Point at = WmiViewUtil.getAbsoluteOffset(shown);
        at.translate(200, 150);
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            post(docView, MouseEvent.MOUSE_PRESSED, at);
            for (int i = 1; i <= 3; i++) {
                post(docView, MouseEvent.MOUSE_DRAGGED, new Point(at.x + dx * i / 3, at.y + dy * i / 3));
            }
            post(docView, MouseEvent.MOUSE_RELEASED, new Point(at.x + dx, at.y + dy));
            EventQueue.invokeAndWait(() -> { });
        } finally {
            System.setErr(err);
        }
        return logged.toString();
    }

    /** As the README runs it by hand: the host example's plot clicked, Transform > Pan clicked in its plot menu, the plot dragged. */
    @Test
    void aPanDragOnAShownPlotMovesItsRange() throws Exception {
        PlotHostExample.main(new String[] {"stubs/plothost/two-curves.m"});
        Plot2DView shown = (Plot2DView) WmiViewUtil.findFirstDescendantOfTag(WmiMathDocumentView.getActiveDocumentView(), PlotModelTag.PLOT_2D);
        Plot2DModel plot = (Plot2DModel) shown.getModel();
        try {
            click(shown);
            choose(shown, "Transform", "Pan");
            List<String> items = new ArrayList<>();
            for (Component c : ((JMenu) ((JFrame) SwingUtilities.getWindowAncestor(shown.getDocumentView())).getJMenuBar().getMenu(0).getMenuComponent(10)).getMenuComponents()) {
                items.add(((JMenuItem) c).getText());
            }
            assertEquals(List.of("No Mode", "Point Probe", "Scale", "Pan"), items, "the Transform menu lists its four modes once");
            double[] before = range(plot);
            int kernels = KernelProxy.getInstance().getNumberKernels();
            String logged = drag(shown, 60, 30);
            assertFalse(logged.contains("Exception"), logged);
            double[] after = range(plot);
            // dragged right and down by 60 x 30 pixels: the plot shows less of the right and top
            assertTrue(after[0] < before[0] && after[1] < before[1], "x range moved left");
            assertTrue(after[2] > before[2] && after[3] > before[3], "y range moved up");
            assertEquals(before[1] - before[0], after[1] - after[0], 1e-9, "a pan keeps the width");
            assertEquals(kernels, KernelProxy.getInstance().getNumberKernels(), "no expression: no kernel");
        } finally {
            close(shown);
        }
    }

    /** A plot in a table cell narrower than the plot keeps its whole canvas: a Pan drag from a point of it shown in the cell moves its range. */
    @Test
    void aPanDragOnAPlotInANarrowTableCellMovesItsRange() throws Exception {
        WmiMathDocumentView docView = new WmiMathDocumentView() {
            {
                createListeners();
            }
        };
        WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();
        Plot2DModel plot = (Plot2DModel) new PlotExportFactory() {
            protected WmiMathDocumentModel createDocumentModel() {
                return doc;
            }
        }.createView(plotDag(), null, true, 400, 300).getModel();
        WmiModelLock.writeLock(doc, true);
        try {
            // a table 100 wide: its one cell is narrower than the plot it holds
            WmiTableModel table = new WmiTableModel(doc);
            table.addAttribute(WmiTableAttributeSet.WIDTH, "100");
            table.appendChild(new WmiTableColumnModel(doc));
            WmiTableRowModel row = new WmiTableRowModel(doc);
            WmiTableCellModel cell = new WmiTableCellModel(doc);
            WmiParagraphModel paragraph = new WmiParagraphModel(doc);
            paragraph.appendChild(plot);
            cell.appendChild(paragraph);
            row.appendChild(cell);
            table.appendChild(row);
            doc.appendChild(table);
            doc.update(null);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        PlotHostExample.showInFrame(docView);
        Plot2DView shown = (Plot2DView) WmiViewUtil.modelToView(docView, plot, 0);
        try {
            Point at = WmiViewUtil.getAbsoluteOffset(shown);
            at.translate(60, 100);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                post(docView, id, at);
            }
            choose(shown, "Transform", "Pan");
            double[] before = range(plot);
            // from a point near the lower left of the plot, inside the cell, left and up by 50 x 30 pixels
            at.translate(90, 130);
            post(docView, MouseEvent.MOUSE_PRESSED, at);
            for (int i = 1; i <= 3; i++) {
                post(docView, MouseEvent.MOUSE_DRAGGED, new Point(at.x - 50 * i / 3, at.y - 30 * i / 3));
            }
            post(docView, MouseEvent.MOUSE_RELEASED, new Point(at.x - 50, at.y - 30));
            EventQueue.invokeAndWait(() -> { });
            double[] after = range(plot);
            assertTrue(after[0] > before[0] && after[2] < before[2], "the range moved right and down");
        } finally {
            close(shown);
        }
    }

    /** A selection from the end of the document to the plot, shift held at the click in the plot, washes the plot evenly. */
    @Test
    void aSelectedPlotIsWashedEvenly() throws Exception {
        Plot2DView shown = PlotHostExample.show(plotDag());
        WmiMathDocumentView docView = shown.getDocumentView();
        try {
            Point at = WmiViewUtil.getAbsoluteOffset(shown);
            // a click below the drawing canvas, then a click in the plot with shift held
            Point end = new Point(at.x + 445, at.y + 527);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                post(docView, id, end);
            }
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                int mods = InputEvent.SHIFT_DOWN_MASK | (id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0);
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                    new MouseEvent(docView, id, System.currentTimeMillis(), mods, at.x + 150, at.y + 157, 1, false, MouseEvent.BUTTON1));
            }
            BufferedImage image = new BufferedImage(docView.getWidth(), docView.getHeight(), BufferedImage.TYPE_INT_RGB);
            EventQueue.invokeAndWait(() -> docView.paint(image.getGraphics()));
            // blank points beside the title and in the lower right of the canvas
            int title = image.getRGB(at.x + 20, at.y + 10);
            assertTrue((title & 0xFFFFFF) != 0xFFFFFF, "the plot is washed");
            assertEquals(title, image.getRGB(at.x + 380, at.y + 280), "in one wash");
        } finally {
            close(shown);
        }
    }

    /** Zoomed in, the plot is drawn as one built for the new range: its tickmarks stay on its axes. */
    @Test
    void aScaleDragDrawsThePlotOfTheNewRange() throws Exception {
        Plot2DView shown = show(plotDag());
        try {
            choose(shown, "Transform", "Scale");
            drag(shown, 30, -15);
            double[] r = range((Plot2DModel) shown.getModel());
            assertTrue(r[1] - r[0] < 3, "zoomed in: " + r[0] + ".." + r[1]);
            Dag view = DagUtil.createFunctionDag("VIEW", new Dag[] {DagUtil.createRangeDag(r[0], r[1]), DagUtil.createRangeDag(r[2], r[3])});
            Plot2DView same = (Plot2DView) PlotExportFactory.getInstance().createView(plotDag(view), null, true, 400, 300);
            assertNull(PlotExportFactoryTest.changed(same.getCurrentImage(), PlotExportFactoryTest.current(shown)));
        } finally {
            close(shown);
        }
    }

    /** A click posted on the red line of the shown plot (PlotExportFactoryTest.plotDag), the curve the plot menu then acts on. */
    public static void clickTheRedLine(Plot2DView shown) throws Exception {
        BufferedImage image = PlotExportFactoryTest.current(shown);
        int y = 0; // the reddest pixel of the column at x = -0.5, where the line runs below the parabola
        for (int i = 0; i < image.getHeight(); i++) {
            int p = image.getRGB(160, i), q = image.getRGB(160, y);
            y = ((p >> 16) & 0xFF) - (p & 0xFF) > ((q >> 16) & 0xFF) - (q & 0xFF) ? i : y;
        }
        Point at = WmiViewUtil.getAbsoluteOffset(shown);
        at.translate(160, y);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            post(shown.getDocumentView(), id, at);
        }
        EventQueue.invokeAndWait(() -> { });
    }

    /** A click on the red line makes it what the plot menu acts on: Color > Blue turns it blue, the parabola and axes stay black. */
    @Test
    void aClickOnACurveMakesItTheTargetOfColor() throws Exception {
        Plot2DView shown = show(PlotExportFactoryTest.plotDag());
        try {
            BufferedImage before = PlotExportFactoryTest.current(shown);
            clickTheRedLine(shown);
            choose(shown, "Color", "Blue");
            BufferedImage after = PlotExportFactoryTest.current(shown);
            assertEquals(0, PlotExportFactoryTest.count(after, 0xFF0000), "the line is no longer red");
            assertEquals(PlotExportFactoryTest.count(before, 0), PlotExportFactoryTest.count(after, 0), "the parabola and axes keep their black");
        } finally {
            close(shown);
        }
    }

    /** The stand-in kernel gives back text, not a plot: the wait ends and the plot stays. */
    @Test
    void anExpressionTheKernelDoesNotPlotLeavesThePlotAsItWas() throws Exception {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        Dag sine = DagUtil.createFunctionDag("sin", new Dag[] {DagUtil.createNameDag("x")});
        PlotExportFactory factory = factory();
        double[] plain = range((Plot2DModel) ((Plot2DView) factory.createView(plotDag(), null, true, 400, 300)).getModel());
        try {
            Plot2DView view = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> (Plot2DView) factory.createView(plotDag(), sine, true, 400, 300));
            // the range comes from the curve's data: the curve is still there
            assertArrayEquals(plain, range((Plot2DModel) view.getModel()));
        } finally {
            KernelProxy proxy = KernelProxy.getInstance();
            for (int id : proxy.getKernelIDs()) {
                proxy.shutdownConnection(id);
            }
        }
    }
}
