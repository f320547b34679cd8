package com.tallezo.mathdoc.controller.plot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.components.WmiToolBarSpinControl;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.util.PlotExportFactoryTest;
import com.tallezo.mathdoc.view.plot.Plot2DDragTest;
import com.tallezo.mathdoc.view.plot.Plot2DView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The plot dialogs: opened on a clicked 2-D plot of the host example through the items of
 * its frame's plot menu, and used with the mouse and keyboard.
 */
public class PlotDialogsTest {

    static Robot robot;

    /** PLOT(CURVES(x^2 on -2..2, LEGEND)). */
    static Dag plotDag() {
        Dag[] points = new Dag[21];
        for (int i = 0; i <= 20; i++) {
            double x = -2 + i * 0.2;
            points[i] = DagUtil.createListDag(new Dag[] {DagUtil.createDoubleDag(x), DagUtil.createDoubleDag(x * x)});
        }
        return DagUtil.createFunctionDag("PLOT", new Dag[] {DagUtil.createFunctionDag("CURVES", new Dag[] {DagUtil.createListDag(points),
            DagUtil.createFunctionDag("LEGEND", new Dag[] {DagUtil.createStringDag("parabola")})})});
    }

    /** The dialog of the menu item clicked in the plot menu of the shown plot's frame. */
    static Dialog open(Plot2DView plot, String... item) throws Exception {
        java.util.List<Window> before = java.util.Arrays.asList(Window.getWindows());
        Plot2DDragTest.choose(plot, item);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && !before.contains(w)) {
                    robot.waitForIdle();
                    return (Dialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog for " + String.join(" > ", item));
    }

    static Component find(Container in, Predicate<Component> test) {
        for (Component c : in.getComponents()) {
            if (c.isShowing() && test.test(c)) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Component button(Container in, String text) {
        return find(in, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
    }

    /** Clicks posted at the middle of c, count times in a row, as the mouse gives them. */
    static void click(Component c, int count) throws Exception {
        int x = c.getWidth() / 2, y = c.getHeight() / 2;
        for (int n = 1; n <= count; n++) {
            long when = System.currentTimeMillis();
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                int mods = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(c, id, when, mods, x, y, n, false, MouseEvent.BUTTON1));
            }
        }
        EventQueue.invokeAndWait(() -> { });
        for (int i = 0; i < 20 && c instanceof JTextField && !c.isFocusOwner(); i++) {
            Thread.sleep(100);
        }
    }

    static void type(int... keys) {
        for (int key : keys) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        robot.waitForIdle();
    }

    /** The least x the plot shows, once the event thread is free again. */
    static double xMin(Plot2DView plot) throws Exception {
        EventQueue.invokeAndWait(() -> { });
        Plot2DModel model = (Plot2DModel) plot.getModel();
        assertTrue(WmiModelLock.readLock(model, true));
        try {
            return model.getCanvasModel().getView(0).getRangeExtents()[0];
        } finally {
            WmiModelLock.readUnlock(model);
        }
    }

    /** The tickmarks of the shown plot's x axis, once the event thread is free again. */
    static double[] xTicks(Plot2DView plot) throws Exception {
        EventQueue.invokeAndWait(() -> { });
        Plot2DModel model = (Plot2DModel) plot.getModel();
        assertTrue(WmiModelLock.readLock(model, true));
        try {
            return model.getCanvasModel().getView(0).getAxisModel(PlotCoordinate.X_COORDINATE).getTickmarks();
        } finally {
            WmiModelLock.readUnlock(model);
        }
    }

    /**
     * Apply waited for ever on the read lock the task monitor took for the command (its lock type was missing); a tick
     * count typed and left with Tab was not the one Apply set; Draw subticks showed unticked on reopening.
     */
    @Test
    void axisPropertiesApplyAndRevertChangeTheShownPlot() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), PlotDialogsTest::useAxisProperties);
    }

    static void useAxisProperties() throws Exception {
        robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Dialog dialog = open(plot, "Axes", "Axis Properties...");
            minAppliedAsMinusOne(plot, dialog);
            click(button(dialog, "Revert All"), 1);
            assertEquals(-2, xMin(plot), 1e-9, "Revert All takes it back");
            // a tick count typed and left with Tab (no Enter) is the one Apply sets
            click(button(dialog, "Let renderer choose"), 1);
            click(button(dialog, "Number of tickmarks"), 1);
            click(find(dialog, c -> c instanceof JTextField && c.getParent() instanceof WmiToolBarSpinControl), 3);
            type(KeyEvent.VK_8, KeyEvent.VK_TAB);
            click(button(dialog, "Apply"), 1);
            assertEquals(0.5, xTicks(plot)[1] - xTicks(plot)[0], 1e-9, "8 ticks on -2..2 are 0.5 apart");
            // Draw subticks, ticked and taken with OK, is shown ticked when the dialog is opened again
            click(button(dialog, "Draw subticks"), 1);
            click(button(dialog, "OK"), 1);
            assertTrue(!dialog.isShowing());
            EventQueue.invokeAndWait(() -> { });
            dialog = open(plot, "Axes", "Axis Properties...");
            assertTrue(((JCheckBox) button(dialog, "Draw subticks")).isSelected());
            // the axis set to a number of tickmarks can be given a custom spacing (its radio was disabled on reopening)
            click(button(dialog, "Custom spacing"), 1);
            click(button(dialog, "Apply"), 1);
            assertEquals(1, xTicks(plot)[1] - xTicks(plot)[0], 1e-9, "the default spacing 1");
            click(button(dialog, "Cancel"), 1);
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** Use data extents unticked, -1 typed over the x range's -2 and applied: the x min field. */
    static JTextField minAppliedAsMinusOne(Plot2DView plot, Dialog dialog) throws Exception {
        click(button(dialog, "Use data extents"), 1);
        JTextField min = (JTextField) find(dialog, c -> c instanceof JTextField && "-2".equals(((JTextField) c).getText()));
        click(min, 3);
        type(KeyEvent.VK_MINUS, KeyEvent.VK_1, KeyEvent.VK_TAB);
        click(button(dialog, "Apply"), 1);
        assertEquals(-1, xMin(plot), 1e-9, "Apply sets the typed range");
        return min;
    }

    /**
     * A range typed back to the one the dialog opened with, after another was applied, was not applied; Logarithmic
     * or Use data extents ticked was dropped by the next click in the panel (taken against the click before).
     */
    @Test
    void axisValuesKeptThroughApplyAndLaterClicks() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(plotDag());
            try {
                Dialog dialog = open(plot, "Axes", "Axis Properties...");
                JTextField min = minAppliedAsMinusOne(plot, dialog);
                click(min, 3);
                type(KeyEvent.VK_MINUS, KeyEvent.VK_2, KeyEvent.VK_TAB);
                click(button(dialog, "Apply"), 1);
                assertEquals(-2, xMin(plot), 1e-9, "-2 typed back after -1 is applied");
                click(button(dialog, "Use data extents"), 1);
                click(button(dialog, "Logarithmic"), 1);
                click(button(dialog, "Draw subticks"), 1);
                click(button(dialog, "OK"), 1);
                EventQueue.invokeAndWait(() -> { });
                dialog = open(plot, "Axes", "Axis Properties...");
                assertTrue(((JCheckBox) button(dialog, "Use data extents")).isSelected(), "Use data extents kept");
                assertTrue(((JCheckBox) button(dialog, "Logarithmic")).isSelected(), "Logarithmic kept");
                click(button(dialog, "Cancel"), 1);
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /** Use data extents ticked again over a blank range field threw NumberFormatException; Apply kept the typed range. */
    @Test
    void dataExtentsTickedOverABlankRangeField() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(plotDag());
            try {
                Dialog dialog = open(plot, "Axes", "Axis Properties...");
                click(minAppliedAsMinusOne(plot, dialog), 3);
                type(KeyEvent.VK_DELETE);
                click(button(dialog, "Use data extents"), 1);
                click(button(dialog, "Apply"), 1);
                assertEquals(-2, xMin(plot), 1e-9, "the data's range again");
                click(button(dialog, "Cancel"), 1);
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /**
     * Logarithmic ticked for the x axis and taken with OK was kept by the dialog, but the axis stayed linear: its ticks
     * at 2, 4, .., 10 evenly spaced and the curve mapped linearly (Scale and Pan drags too). Unticked, the axis is linear
     * again.
     */
    @Test
    void logarithmicAxisDrawnOnALogScale() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(curveOver0Point1To10(101, x -> x, DagUtil.createFunctionDag("COLOUR", new Dag[] {
                DagUtil.createNameDag("RGB"), DagUtil.createDoubleDag(1), DagUtil.createDoubleDag(0), DagUtil.createDoubleDag(0)})));
            try {
                for (boolean log : new boolean[] {true, false, true}) {
                    Dialog dialog = open(plot, "Axes", "Axis Properties...");
                    click(button(dialog, "Logarithmic"), 1);
                    click(button(dialog, "OK"), 1);
                    EventQueue.invokeAndWait(() -> { });
                    BufferedImage image = PlotExportFactoryTest.current(plot);
                    int[] xs = ticksDrawn(image, true);
                    int[] ys = ticksDrawn(image, false);
                    assertArrayEquals(log ? new double[] {0.1, 1, 10} : new double[] {2, 4, 6, 8, 10}, xTicks(plot), 1e-9);
                    assertEquals(xs[1] - xs[0], xs[xs.length - 1] - xs[xs.length - 2], 1, "the x ticks are drawn evenly spaced");
                    // the red curve y = x crosses the column of the x tick 1 (log) or 2 at the height of y = 1 or 2; y ticks 2, 4, .., 10
                    int y2 = ys[ys.length - 1];
                    int at = xs[log ? 1 : 0], red = 0; // the reddest pixel of the column
                    for (int y = 0; y < image.getHeight(); y++) {
                        int p = image.getRGB(at, y), q = image.getRGB(at, red);
                        red = ((p >> 16) & 0xFF) - ((p >> 8) & 0xFF) > ((q >> 16) & 0xFF) - ((q >> 8) & 0xFF) ? y : red;
                    }
                    assertEquals(log ? y2 + (y2 - ys[ys.length - 2]) / 2.0 : y2, red, 2, (log ? "log" : "linear") + ": the curve at x = y");
                }
                // on the log axis a Scale drag keeps the middle decade (about x = 1), a Pan drag the decades shown
                Plot2DDragTest.choose(plot, "Transform", "Scale");
                Plot2DDragTest.drag(plot, 30, -15);
                double[] scaled = Plot2DDragTest.range((Plot2DModel) plot.getModel());
                assertEquals(1, Math.sqrt(scaled[0] * scaled[1]), 1e-6, "scaled about x = 1: " + scaled[0] + ".." + scaled[1]);
                Plot2DDragTest.choose(plot, "Transform", "Pan");
                Plot2DDragTest.drag(plot, 60, 0);
                double[] panned = Plot2DDragTest.range((Plot2DModel) plot.getModel());
                assertEquals(scaled[1] / scaled[0], panned[1] / panned[0], 1e-6, "panned: " + panned[0] + ".." + panned[1]);
                // Min 2, Max 8 hold no power of ten: the linear ticks 2, 3, .., 8, drawn at their log positions and labelled
                Dialog dialog = open(plot, "Axes", "Axis Properties...");
                Component min = find(dialog, c -> c instanceof JTextField);
                click(find(dialog, c -> c instanceof JTextField && c != min), 3);
                type(KeyEvent.VK_8);
                click(min, 3);
                type(KeyEvent.VK_2);
                click(button(dialog, "OK"), 1);
                assertArrayEquals(new double[] {2, 3, 4, 5, 6, 7, 8}, xTicks(plot), 1e-9);
                BufferedImage image = PlotExportFactoryTest.current(plot);
                int[] xs = ticksDrawn(image, true);
                assertEquals(7, xs.length, "ticks drawn");
                assertEquals(Math.log(2.5) / Math.log(4), (xs[3] - xs[0]) / (double) (xs[6] - xs[0]), 0.02, "tick 5 at its log position");
                // the axis line's row between the ticks 2 and 3; each tick's label is drawn in the rows below its mark
                int line = java.util.stream.IntStream.range(0, image.getHeight()).filter(y -> (image.getRGB((xs[0] + xs[1]) / 2, y) & 0xFFFFFF) == 0).max().getAsInt();
                for (int x : xs) {
                    assertTrue(java.util.stream.IntStream.range(line + 6, line + 20).anyMatch(y -> (image.getRGB(x, y) & 0xFF) < 0x80
                        || (image.getRGB(x - 1, y) & 0xFF) < 0x80 || (image.getRGB(x + 1, y) & 0xFF) < 0x80), "a label under the tick at " + x);
                }
                // Min 20, Max 500: the ticks 400 and 500 lie closer than their labels are wide, which were drawn as "400500".
                // No two labels' ink touches: each run of label ink (more than 4 blank columns from the next; the digits of
                // one label lie at most 3 apart) is centred under a tick
                dialog = open(plot, "Axes", "Axis Properties...");
                Component from = find(dialog, c -> c instanceof JTextField);
                click(find(dialog, c -> c instanceof JTextField && c != from), 3);
                type(KeyEvent.VK_5, KeyEvent.VK_0, KeyEvent.VK_0);
                click(from, 3);
                type(KeyEvent.VK_2, KeyEvent.VK_0);
                click(button(dialog, "OK"), 1);
                assertArrayEquals(new double[] {100, 200, 300, 400, 500}, xTicks(plot), 1e-9);
                BufferedImage wide = PlotExportFactoryTest.current(plot);
                int[] at = ticksDrawn(wide, true);
                int[] ink = java.util.stream.IntStream.range(at[0] - 30, wide.getWidth()).filter(x -> java.util.stream.IntStream.range(line + 6, line + 20)
                    .anyMatch(y -> (wide.getRGB(x, y) & 0xFF) < 0x80)).toArray();
                for (int i = 0, start = 0; i < ink.length; i++) {
                    if (i == ink.length - 1 || ink[i + 1] - ink[i] > 5) {
                        double middle = (ink[start] + ink[i]) / 2.0;
                        assertTrue(java.util.Arrays.stream(at).anyMatch(x -> Math.abs(x - middle) <= 3), "a label run " + ink[start] + ".." + ink[i]
                            + " centred under none of the ticks " + java.util.Arrays.toString(at));
                        start = i + 1;
                    }
                }
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /** Logarithmic ticked for an x axis whose data run through 0 (-2..2) blanked the plot: a range through 0 stays linear. */
    @Test
    void logarithmicAxisThroughZeroStaysLinear() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(PlotExportFactoryTest.plotDag());
            try {
                BufferedImage before = PlotExportFactoryTest.current(plot);
                Dialog dialog = open(plot, "Axes", "Axis Properties...");
                click(button(dialog, "Logarithmic"), 1);
                click(button(dialog, "OK"), 1);
                EventQueue.invokeAndWait(() -> { });
                BufferedImage after = PlotExportFactoryTest.current(plot);
                int width = before.getWidth(), height = before.getHeight();
                assertArrayEquals(before.getRGB(0, 0, width, height, null, 0, width), after.getRGB(0, 0, width, height, null, 0, width));
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /**
     * On a logarithmic y axis over 0.01..100 the least tick was labelled 0, and with Use data extents unticked the
     * dialog filled Min with 0, which it then refused (a logarithmic range cannot include 0): the format of the ends
     * had the digits of the span 0.01..100 alone.
     */
    @Test
    void logarithmicAxisShowsItsLeastDecade() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(curveOver0Point1To10(100, x -> x * x));
            try {
                Dialog dialog = open(plot, "Axes", "Axis Properties...");
                click(button(dialog, "Vertical Axis"), 1);
                click(button(dialog, "Logarithmic"), 1);
                click(button(dialog, "OK"), 1);
                dialog = open(plot, "Axes", "Axis Properties...");
                click(button(dialog, "Vertical Axis"), 1);
                click(button(dialog, "Use data extents"), 1);
                assertNotNull(find(dialog, c -> c instanceof JTextField && "0.01".equals(((JTextField) c).getText())), "Min 0.01");
                click(button(dialog, "OK"), 1);
                EventQueue.invokeAndWait(() -> { });
                assertEquals(0.01, Plot2DDragTest.range((Plot2DModel) plot.getModel())[2], 1e-9, "the y range kept from 0.01");
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /**
     * The x range 0.1..10 typed over the one the dialog opened with (Max 10, then Min 0.1) and Logarithmic, OK: the range
     * became 0..10 and stayed linear; the panel kept the value of an earlier keystroke (the 0 of 0.1) when the fields
     * ended at the opening values.
     */
    @Test
    void rangeTypedBackToTheOpeningOneIsTakenAsShown() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(curveOver0Point1To10(100, x -> x));
            try {
                Dialog dialog = open(plot, "Axes", "Axis Properties...");
                click(button(dialog, "Use data extents"), 1);
                click(find(dialog, c -> c instanceof JTextField && "10".equals(((JTextField) c).getText())), 3);
                type(KeyEvent.VK_1, KeyEvent.VK_0);
                click(find(dialog, c -> c instanceof JTextField && "0.1".equals(((JTextField) c).getText())), 3);
                type(KeyEvent.VK_0, KeyEvent.VK_PERIOD, KeyEvent.VK_1);
                click(button(dialog, "Logarithmic"), 1);
                click(button(dialog, "OK"), 1);
                EventQueue.invokeAndWait(() -> { });
                assertArrayEquals(new double[] {0.1, 10}, java.util.Arrays.copyOf(Plot2DDragTest.range((Plot2DModel) plot.getModel()), 2), 1e-9);
                assertArrayEquals(new double[] {0.1, 1, 10}, xTicks(plot), 1e-9, "drawn on a log scale");
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /** PLOT(CURVES(y = f(x) at n points evenly over 0.1..10, options)). */
    static Dag curveOver0Point1To10(int n, java.util.function.DoubleUnaryOperator f, Dag... options) {
        Dag[] curve = new Dag[options.length + 1];
        Dag[] points = new Dag[n];
        for (int i = 0; i < n; i++) {
            double x = 0.1 + i * 9.9 / (n - 1);
            points[i] = DagUtil.createListDag(new Dag[] {DagUtil.createDoubleDag(x), DagUtil.createDoubleDag(f.applyAsDouble(x))});
        }
        curve[0] = DagUtil.createListDag(points);
        System.arraycopy(options, 0, curve, 1, options.length);
        return DagUtil.createFunctionDag("PLOT", new Dag[] {DagUtil.createFunctionDag("CURVES", curve)});
    }

    /** The pixel positions of the tick marks drawn on the x (or y) axis: the black pixels beside its line, the longest black line. */
    static int[] ticksDrawn(BufferedImage image, boolean xAxis) {
        int along = xAxis ? image.getWidth() : image.getHeight(), across = xAxis ? image.getHeight() : image.getWidth();
        int line = 0, most = 0;
        for (int a = 0; a < across; a++) {
            int n = 0;
            for (int i = 0; i < along; i++) {
                n += (image.getRGB(xAxis ? i : a, xAxis ? a : i) & 0xFFFFFF) == 0 ? 1 : 0;
            }
            line = n > most ? a : line;
            most = Math.max(n, most);
        }
        int beside = xAxis ? line + 2 : line - 2;
        return java.util.stream.IntStream.range(0, along).filter(i -> (image.getRGB(xAxis ? i : beside, xAxis ? beside : i) & 0xFFFFFF) == 0).toArray();
    }

    /**
     * A value typed into the running dialog was dropped on OK, and its update waited on the task monitor's read lock;
     * in the PDF export the second curve was stroked 1 wide (the first curve's clip reset dropped the width).
     */
    @Test
    void lineThicknessTypedAndTakenWithOk() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(PlotExportFactoryTest.plotDag());
            try {
                // a thickness typed below the least is taken as 1, where the spinner's arrows stop
                Dialog dialog = open(plot, "Linestyle", "Line Thickness...");
                click(find(dialog, c -> c instanceof JTextField), 3);
                type(KeyEvent.VK_0);
                click(button(dialog, "OK"), 1);
                EventQueue.invokeAndWait(() -> { });
                assertEquals(1, attribute(plot, PlotAttributeSet::getLinethickness));
                dialog = open(plot, "Linestyle", "Line Thickness...");
                click(find(dialog, c -> c instanceof JTextField), 3);
                type(KeyEvent.VK_4);
                // the dialog's buttons are reused, and a press within their multi-click threshold of the one before is
                // dropped as a double click: a person is never that quick
                Thread.sleep(((AbstractButton) button(dialog, "OK")).getMultiClickThreshhold());
                click(button(dialog, "OK"), 1);
                EventQueue.invokeAndWait(() -> { });
                assertEquals(4, attribute(plot, PlotAttributeSet::getLinethickness));
                // the width of each red stroke as a PDF reader keeps it: q saves width and colour, Q puts them back
                String[] state = {"", ""};
                Deque<String[]> saved = new ArrayDeque<>();
                Set<String> redWidths = new HashSet<>();
                for (String op : exportPdf(plot).split("\n")) {
                    if (op.equals("q")) {
                        saved.push(state.clone());
                    } else if (op.equals("Q")) {
                        state = saved.pop();
                    } else if (op.endsWith(" w") || op.endsWith(" RG")) {
                        state[op.endsWith(" w") ? 0 : 1] = op;
                    } else if (op.equals("S") && state[1].startsWith("1.0000 0.0000 0.0000")) {
                        redWidths.add(state[0]);
                    }
                }
                assertEquals(Set.of("4.0000 w"), redWidths, "the red line and its legend sample are stroked 4 wide");
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /** The legend and export commands looked for the plot only in the selection, not at the event's view. */
    @Test
    void legendAndExportDialogsOpenForThePlot() throws Exception {
        robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Dialog legends = open(plot, "Legend", "Edit Legend...");
            assertEquals("parabola", ((JComboBox<?>) find(legends, c -> c instanceof JComboBox)).getSelectedItem());
            click(button(legends, "Cancel"), 1);
            EventQueue.invokeAndWait(() -> { });
            assertTrue(!legends.isShowing());
            Dialog save = open(plot, "Export", "GIF...");
            JFileChooser chooser = (JFileChooser) find(save, c -> c instanceof JFileChooser);
            click(button(save, "Save"), 1);
            EventQueue.invokeAndWait(() -> { });
            File gif = chooser.getSelectedFile();
            assertEquals("GIF8", new String(Files.readAllBytes(gif.toPath()), 0, 4, "ISO-8859-1"));
            gif.delete();
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** The major lines set to 0 after 2 were applied were not written: the count's baseline was never set. */
    @Test
    void gridlineMajorLinesSetToZeroAreApplied() throws Exception {
        robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Dialog dialog = open(plot, "Axes", "Gridline Properties...");
            click(find(dialog, c -> c instanceof JCheckBox && "Use tickmarks".equals(((JCheckBox) c).getText())), 1);
            click(find(dialog, c -> c instanceof JTextField), 3);
            type(KeyEvent.VK_4, KeyEvent.VK_TAB);
            int[] n = {0};
            JTextField major = (JTextField) find(dialog, c -> c instanceof JTextField && ++n[0] == 2);
            for (int lines : new int[] {2, 0}) {
                click(major, 3);
                type(KeyEvent.VK_0 + lines, KeyEvent.VK_TAB);
                click(button(dialog, "Apply"), 1);
                EventQueue.invokeAndWait(() -> { });
                Plot2DModel model = (Plot2DModel) plot.getModel();
                assertTrue(WmiModelLock.readLock(model, true));
                try {
                    assertEquals(lines, ((PlotAxisAttributeSet) WmiModelUtil.findFirstDescendantOfTag(model.getCanvasModel().getView(0)
                        .getAxisModel(PlotCoordinate.X_COORDINATE), PlotModelTag.PLOT_2D_GRIDLINES).getAttributesForRead()).getGridMajorlines());
                } finally {
                    WmiModelLock.readUnlock(model);
                }
            }
            click(button(dialog, "Cancel"), 1);
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** An attribute of the plot, read under its read lock. */
    static int attribute(Plot2DView plot, ToIntFunction<PlotAttributeSet> read) throws Exception {
        Plot2DModel model = (Plot2DModel) plot.getModel();
        assertTrue(WmiModelLock.readLock(model, true));
        try {
            return read.applyAsInt((PlotAttributeSet) model.getAttributesForRead());
        } finally {
            WmiModelLock.readUnlock(model);
        }
    }

    /**
     * Cancel in the transparency dialog, the slider untouched, undid the edit made before it; after a session ended
     * with OK, opening the dialog (the slider set to the plot's value) undid it as well.
     */
    @Test
    void transparencyCancelledKeepsTheEarlierEdit() throws Exception {
        robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Dialog first = open(plot, "Transparency", "Transparency...");
            click(find(first, c -> c instanceof JSlider), 1);
            type(KeyEvent.VK_PAGE_UP);
            click(button(first, "OK"), 1);
            Thread.sleep(500);
            Plot2DDragTest.choose(plot, "Transparency", "50%");
            int solid = attribute(plot, PlotAttributeSet::getLinestyle);
            Plot2DDragTest.choose(plot, "Linestyle", "Dash");
            int dash = attribute(plot, PlotAttributeSet::getLinestyle);
            assertTrue(dash != solid);
            for (int i = 0; i < 2; i++) {
                Dialog dialog = open(plot, "Transparency", "Transparency...");
                click(button(dialog, "Cancel"), 1);
                Thread.sleep(500); // the command ends its modal loop and handles the answer
                EventQueue.invokeAndWait(() -> { });
            }
            assertEquals(dash, attribute(plot, PlotAttributeSet::getLinestyle));
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /**
     * The slider of the transparency dialog moved over several steps, then OK or Cancel: the next command acted on the
     * whole plot, not on the clicked line (the undo of each earlier step put back a selection without the line).
     */
    @Test
    void transparencyDialogKeepsTheClickedCurveTheTarget() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            robot = new Robot();
            Plot2DView plot = Plot2DDragTest.show(PlotExportFactoryTest.plotDag());
            try {
                Plot2DDragTest.clickTheRedLine(plot);
                int black = PlotExportFactoryTest.count(PlotExportFactoryTest.current(plot), 0);
                for (String answer : new String[] {"OK", "Cancel"}) {
                    Dialog dialog = open(plot, "Transparency", "Transparency...");
                    JSlider slider = (JSlider) find(dialog, c -> c instanceof JSlider);
                    assertTrue(answer.equals("OK") ? slider.getValue() == 0 : slider.getValue() > 0, "the dialog opens with the line's value");
                    click(slider, 1);
                    type(KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_UP);
                    click(button(dialog, answer), 1);
                    Thread.sleep(500); // the command ends its modal loop and handles the answer
                    Plot2DDragTest.choose(plot, "Color", answer.equals("OK") ? "Blue" : "Green");
                    // the line's crossings with the axes shade a few of their pixels; the parabola alone holds hundreds
                    int after = PlotExportFactoryTest.count(PlotExportFactoryTest.current(plot), 0);
                    assertTrue(after > black - 50, "the parabola keeps its black after " + answer + ": " + black + " -> " + after);
                }
            } finally {
                Plot2DDragTest.close(plot);
            }
        });
    }

    /** The PDF of the shown plot, exported through Export > PDF... and the file chooser's Save. */
    static String exportPdf(Plot2DView plot) throws Exception {
        return export(plot, "PDF...");
    }

    /** The file of the shown plot, exported through the Export item and the file chooser's Save. */
    static String export(Plot2DView plot, String item) throws Exception {
        Dialog save = open(plot, "Export", item);
        JFileChooser chooser = (JFileChooser) find(save, c -> c instanceof JFileChooser);
        click(button(save, "Save"), 1);
        EventQueue.invokeAndWait(() -> { });
        String pdf = new String(Files.readAllBytes(chooser.getSelectedFile().toPath()), "ISO-8859-1");
        chooser.getSelectedFile().delete();
        return pdf;
    }

    /**
     * Transparency 50% was drawn half transparent on screen and in GIF and JPEG, but fully opaque in
     * the PDF; with Style Point the PDF then drew the symbols, whose image holds the alpha, at half
     * alpha again.
     */
    @Test
    void transparencyKeptInThePdf() throws Exception {
        robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Plot2DDragTest.choose(plot, "Transparency", "50%");
            assertTrue(exportPdf(plot).contains("/ca .49804"), "the curve's alpha is half");
            Plot2DDragTest.choose(plot, "Style", "Point");
            String pdf = exportPdf(plot);
            String drawn = pdf.substring(0, pdf.indexOf(" Do"));
            String state = drawn.substring(drawn.lastIndexOf("/Alpha"), drawn.lastIndexOf(" gs"));
            assertTrue(pdf.matches("(?s).*" + state + "\\s*<<\\s*/ca 1\\.0000.*"), "the symbol images are drawn at full alpha");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /**
     * The symbols of a dashed curve drawn as points (Style > Point) were dashed in the PostScript: drawn there as
     * shapes, they took the curve's stroke, where the screen, GIF and PDF draw them from their solid one-pixel image.
     */
    @Test
    void symbolsOfADashedCurveAreSolidInThePostScript() throws Exception {
        robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Plot2DDragTest.choose(plot, "Linestyle", "Dash");
            Plot2DDragTest.choose(plot, "Style", "Point");
            // the dash each closed outline (a diamond symbol, the legend box) is stroked with: q saves it, Q puts it back
            String dash = "";
            Deque<String> saved = new ArrayDeque<>();
            Set<String> outlined = new HashSet<>();
            String last = "";
            for (String op : export(plot, "PostScript...").split("\n")) {
                if (op.equals("q")) {
                    saved.push(dash);
                } else if (op.equals("Q")) {
                    dash = saved.pop();
                } else if (op.endsWith(" d")) {
                    dash = op.startsWith("[ ]") ? "" : op;
                } else if (op.equals("S") && last.equals("h")) {
                    outlined.add(dash);
                }
                last = op;
            }
            assertEquals(Set.of(""), outlined, "the symbols and the legend's sample are solid");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /**
     * The gridline style and number chosen in the dialog reached the model, but the gridlines stayed drawn light-gray
     * and solid, one at each tickmark; a count or thickness typed and left with Tab (no Enter) was not the one set;
     * Use axis color unticked itself on Apply and showed unticked on reopening.
     */
    @Test
    void gridlineStyleAndNumberChosenInTheDialogAreDrawn() throws Exception {
        robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Dialog dialog = open(plot, "Axes", "Gridline Properties...");
            click(find(dialog, c -> c instanceof JCheckBox && "Show gridlines".equals(((JCheckBox) c).getText())), 1);
            click(button(dialog, "Apply"), 1);
            EventQueue.invokeAndWait(() -> { });
            BufferedImage solid = PlotExportFactoryTest.current(plot);
            click(find(dialog, c -> c instanceof JComboBox), 1);
            type(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
            click(button(dialog, "Apply"), 1);
            EventQueue.invokeAndWait(() -> { });
            assertNotNull(PlotExportFactoryTest.changed(solid, PlotExportFactoryTest.current(plot)), "the dashed gridlines are drawn");
            // two gridlines asked for on -2..2: at -2, 0 and 2 (2 apart), not at the five tickmarks
            int atTicks = PlotExportFactoryTest.count(PlotExportFactoryTest.current(plot), 0xC0C0C0);
            click(find(dialog, c -> c instanceof JCheckBox && "Use tickmarks".equals(((JCheckBox) c).getText())), 1);
            click(find(dialog, c -> c instanceof JTextField), 3);
            // left with Tab, no Enter, as the thickness below
            type(KeyEvent.VK_2, KeyEvent.VK_TAB);
            click(button(dialog, "Apply"), 1);
            EventQueue.invokeAndWait(() -> { });
            int two = PlotExportFactoryTest.count(PlotExportFactoryTest.current(plot), 0xC0C0C0);
            assertTrue(two > atTicks / 3 && two < atTicks - 100, "gridlines at -2, 0, 2, not at the five ticks or none: " + atTicks + " -> " + two);
            // the thickness field, the third of the horizontal axis
            int[] n = {0};
            click(find(dialog, c -> c instanceof JTextField && ++n[0] == 3), 3);
            type(KeyEvent.VK_3, KeyEvent.VK_TAB);
            click(button(dialog, "OK"), 1);
            EventQueue.invokeAndWait(() -> { });
            int thick = PlotExportFactoryTest.count(PlotExportFactoryTest.current(plot), 0xC0C0C0);
            assertTrue(thick > 2 * two, "the gridlines are drawn 3 wide: " + two + " -> " + thick);
            // Use axis color: the vertical gridlines drawn in the (black) axis colour, the box still ticked after
            // Apply and on reopening
            dialog = open(plot, "Axes", "Gridline Properties...");
            JCheckBox axisColor = (JCheckBox) find(dialog, c -> c instanceof JCheckBox && "Use axis color".equals(((JCheckBox) c).getText()));
            click(axisColor, 1);
            click(button(dialog, "Apply"), 1);
            EventQueue.invokeAndWait(() -> { });
            assertTrue(axisColor.isSelected(), "Use axis color stays ticked after Apply");
            int black = PlotExportFactoryTest.count(PlotExportFactoryTest.current(plot), 0xC0C0C0);
            assertTrue(black < thick / 2, "the vertical gridlines are no longer light gray: " + thick + " -> " + black);
            click(button(dialog, "OK"), 1);
            dialog = open(plot, "Axes", "Gridline Properties...");
            assertTrue(((JCheckBox) find(dialog, c -> c instanceof JCheckBox && "Use axis color".equals(((JCheckBox) c).getText()))).isSelected(),
                "Use axis color ticked on reopening");
            click(button(dialog, "Cancel"), 1);
        } finally {
            Plot2DDragTest.close(plot);
        }
    }
}
