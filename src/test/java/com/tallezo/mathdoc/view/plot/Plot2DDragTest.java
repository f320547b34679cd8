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
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.plot.PlotCommand;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.util.PlotExportFactory;
import com.tallezo.mathdoc.util.PlotExportFactoryTest;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/**
 * Job 21: a 2-D plot from PlotExportFactory shown in a document in a frame is panned with the
 * mouse; its smartplot handler re-evaluates the plot's expressions through the kernel.
 */
public class Plot2DDragTest {

    /** A factory whose plots go into a document view that listens to the mouse. */
    public static PlotExportFactory factory() {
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

    static double[] range(Plot2DModel plot) throws Exception {
        assertTrue(WmiModelLock.readLock(plot, true));
        try {
            Plot2DViewModel view = plot.getCanvasModel().getView(0);
            return view.getRangeExtents();
        } finally {
            WmiModelLock.readUnlock(plot);
        }
    }

    static void post(WmiMathDocumentView docView, int id, Point p) {
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new MouseEvent(docView, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    /** The plot put in a paragraph of its document and shown in the frame. */
    public static Plot2DView show(Plot2DView created, JFrame frame) throws Exception {
        Plot2DModel plot = (Plot2DModel) created.getModel();
        WmiMathDocumentModel doc = plot.getDocument();
        WmiMathDocumentView docView = created.getDocumentView();
        assertTrue(WmiModelLock.writeLock(doc, true));
        try {
            WmiParagraphModel paragraph = new WmiParagraphModel(doc);
            paragraph.appendChild(plot);
            doc.appendChild(paragraph);
            doc.update(null);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        EventQueue.invokeAndWait(() -> {
            frame.getContentPane().add(docView);
            frame.setBounds(0, 0, 500, 420);
            frame.setVisible(true);
        });
        return (Plot2DView) WmiViewUtil.modelToView(docView, plot, 0);
    }

    /**
     * The plot shown, in the mouse mode. The program shows no menu or toolbar that picks a plot's
     * mouse mode (PlotMenu is never built and no context menu serves plot models), so the mode
     * command is called as such a menu item would.
     */
    static Plot2DView show(Plot2DView created, JFrame frame, String mode) throws Exception {
        Plot2DView shown = show(created, frame);
        PlotCommand.loadCommands();
        EventQueue.invokeAndWait(() -> WmiCommand.getCommandInstance(mode).actionPerformed(new ActionEvent(shown, 0, mode)));
        return shown;
    }

    /** A drag posted on the shown plot from its point (200, 150) by dx, dy in three steps; what it logged. */
    static String drag(Plot2DView shown, int dx, int dy) throws Exception {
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

    @Test
    void aPanDragOnAShownPlotMovesItsRange() throws Exception {
        Plot2DView created = (Plot2DView) factory().createView(plotDag(), null, true, 400, 300);
        Plot2DModel plot = (Plot2DModel) created.getModel();
        JFrame frame = new JFrame("2-D plot");
        try {
            Plot2DView shown = show(created, frame, "Plot.Transform.MODE_TRANSLATE");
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
            EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Zoomed in, the plot is drawn as one built for the new range: its tickmarks stay on its axes. */
    @Test
    void aScaleDragDrawsThePlotOfTheNewRange() throws Exception {
        Plot2DView created = (Plot2DView) factory().createView(plotDag(), null, true, 400, 300);
        JFrame frame = new JFrame("2-D plot");
        try {
            Plot2DView shown = show(created, frame, "Plot.Transform.MODE_SCALE");
            drag(shown, 30, -15);
            double[] r = range((Plot2DModel) created.getModel());
            assertTrue(r[1] - r[0] < 3, "zoomed in: " + r[0] + ".." + r[1]);
            Dag view = DagUtil.createFunctionDag("VIEW", new Dag[] {DagUtil.createRangeDag(r[0], r[1]), DagUtil.createRangeDag(r[2], r[3])});
            Plot2DView same = (Plot2DView) PlotExportFactory.getInstance().createView(plotDag(view), null, true, 400, 300);
            assertNull(PlotExportFactoryTest.changed(same.getCurrentImage(), shown.getCurrentImage()));
        } finally {
            EventQueue.invokeAndWait(frame::dispose);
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
