package com.tallezo.mathdoc.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.ListDagFactory;
import com.tallezo.client.dag.PowerDagFactory;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.view.plot.Plot2DDragTest;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import plothost.PlotHostExample;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JWindow;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A 2-D plot built from its structure by the plot builders is shown in a view, painted
 * with its axes and legend, changed by plot commands and exported as GIF, JPEG, PostScript and
 * PDF.
 */
public class PlotExportFactoryTest {

    static Dag num(double d) {
        return DagUtil.createDoubleDag(d);
    }

    static Dag list(Dag... items) {
        return ListDagFactory.create(new Dag[] {Dag.createDag(29, items, null, false)});
    }

    static Dag fn(String name, Dag... args) {
        return DagUtil.createFunctionDag(name, args);
    }

    /** PLOT(CURVES(x^2), CURVES(x, red, legend), AXESLABELS, TITLE) on -2..2. */
    public static Dag plotDag() {
        Dag[] parabola = new Dag[21];
        Dag[] line = new Dag[21];
        for (int i = 0; i <= 20; i++) {
            double x = -2 + i * 0.2;
            parabola[i] = list(num(x), num(x * x));
            line[i] = list(num(x), num(x));
        }
        return fn("PLOT", fn("CURVES", list(parabola), fn("LEGEND", DagUtil.createStringDag("parabola"))),
            fn("CURVES", list(line), fn("COLOUR", DagUtil.createNameDag("RGB"), num(1), num(0), num(0)),
                fn("LEGEND", DagUtil.createStringDag("line"))),
            fn("AXESLABELS", DagUtil.createStringDag("x"), DagUtil.createStringDag("y")),
            fn("TITLE", DagUtil.createStringDag("Two curves")));
    }

    /** The number of pixels near the colour rgb (each channel within 40). */
    public static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int p = image.getRGB(x, y);
                boolean near = true;
                for (int shift = 0; shift <= 16; shift += 8) {
                    near &= Math.abs(((p >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) <= 40;
                }
                n += near ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void twoDPlotIsShownChangedByCommandsAndExported() throws Exception {
        showChangeAndExport(PlotExportFactory.getInstance());
    }

    static void showChangeAndExport(PlotExportFactory factory) throws Exception {
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            BufferedImage shown = current(plot);
            assertEquals(400, shown.getWidth());
            assertTrue(count(shown, 0xFF0000) > 100, "the red line is drawn");
            assertTrue(count(shown, 0x000000) > 300, "the black parabola, the axes and their tickmarks are drawn");
            int grayBefore = count(shown, 0xC0C0C0);

            Plot2DDragTest.choose(plot, "Axes", "Gridlines");
            Plot2DDragTest.choose(plot, "Axes", "Labels", "Remove Y label");
            Plot2DDragTest.choose(plot, "Color", "Blue");

            Plot2DModel model = (Plot2DModel) plot.getModel();
            assertTrue(WmiModelLock.readLock(model, true));
            try {
                assertNull(model.getCanvasModel().getView(0).getAxisModel(PlotCoordinate.Y_COORDINATE).getLabel());
            } finally {
                WmiModelLock.readUnlock(model);
            }
            BufferedImage changed = current(plot);
            assertTrue(count(changed, 0xC0C0C0) > grayBefore + 1000, "gridlines are shown");
            assertTrue(count(changed, 0x0000FF) > 100, "the parabola takes the plot's new colour");
            assertTrue(count(changed, 0xFF0000) > 100, "the line keeps its own colour");
            assertTrue(count(changed, 0x000000) > 1000, "the axes, their tickmarks and labels stay black");

            String[][] formats = {{"gif", "GIF8"}, {"jpeg", "\u00FF\u00D8"}, {"eps", "%!PS-Adobe-3.0 EPSF-3.0"}, {"pdf", "%PDF"}};
            for (String[] format : formats) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                assertEquals(PlotExportFactory.EXPORT_SUCCESS, factory.export(plot, format[0], out), format[0]);
                String text = new String(out.toByteArray(), "ISO-8859-1");
                assertEquals(format[1], text.substring(0, format[1].length()), format[0]);
                if (format[0].equals("eps")) {
                    assertTrue(text.contains("\n%%BoundingBox: 0 0 400 300\n"), "one page at the plot's size");
                    assertTrue(text.contains("restore showpage"), "the page is shown");
                }
            }
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    static BufferedImage image(Plot2DView plot, String... item) throws Exception {
        Plot2DDragTest.choose(plot, item);
        return current(plot);
    }

    /**
     * The shown plot's image, drawn on the event thread as the program draws it: after the repaint
     * that a command's update queued there, never beside it (two drawings at once share the views'
     * saved graphics state, so an axis label's box could put the other thread's transform back).
     */
    public static BufferedImage current(Plot2DView plot) throws Exception {
        BufferedImage[] image = new BufferedImage[1];
        EventQueue.invokeAndWait(() -> image[0] = plot.getCurrentImage());
        return image[0];
    }

    /** The bounds of the pixels that differ between two images of the same size. */
    public static Rectangle changed(BufferedImage a, BufferedImage b) {
        Rectangle bounds = null;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    bounds = bounds == null ? new Rectangle(x, y, 1, 1) : bounds.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return bounds;
    }

    @Test
    void axesLegendAndLineStyleCommandsChangeTheDrawing() throws Exception {
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            BufferedImage normal = current(plot);
            int box = count(image(plot, "Axes", "Box"), 0);
            int frame = count(image(plot, "Axes", "Frame"), 0);
            int none = count(image(plot, "Axes", "None"), 0);
            assertTrue(box > frame + 300 && frame > none + 600, "box " + box + ", frame " + frame + ", none " + none);
            assertEquals(null, changed(normal, image(plot, "Axes", "Normal")), "normal axes cross at the origin");

            // the legend (upper right by default) moves to the named edge of the data area
            Rectangle top = changed(normal, image(plot, "Legend", "Legendposition", "Top"));
            Rectangle bottom = changed(normal, image(plot, "Legend", "Legendposition", "Bottom"));
            Rectangle left = changed(normal, image(plot, "Legend", "Legendposition", "Left"));
            Rectangle right = changed(normal, image(plot, "Legend", "Legendposition", "Right"));
            assertTrue(top.getMaxY() < 100 && top.x > 100 && top.x < 200, "top " + top);
            assertTrue(bottom.getMaxY() > 250 && bottom.x > 100 && bottom.x < 200, "bottom " + bottom);
            assertTrue(left.x < 60 && left.getMaxY() > 150, "left " + left);
            assertTrue(right.x > 250 && right.getMaxY() > 150, "right " + right);

            BufferedImage solid = image(plot, "Linestyle", "Solid");
            BufferedImage dash = image(plot, "Linestyle", "Dash");
            assertTrue(count(solid, 0xFF0000) > count(dash, 0xFF0000) + 40, "the red line is dashed");
            BufferedImage dot = image(plot, "Linestyle", "Dot");
            assertNotNull(changed(dash, dot));
            assertNotNull(changed(dot, image(plot, "Linestyle", "Spacedot")));
            assertEquals(null, changed(solid, image(plot, "Linestyle", "Default")), "the default line style is solid");

            // point style: the chosen symbol at each point; transparency: the alpha of the drawing
            BufferedImage points = image(plot, "Style", "Point");
            int diamonds = count(points, 0xFF0000);
            int run = 0;
            for (int y = 0; y < points.getHeight(); y++) {
                for (int x = 0, n = 0; x < points.getWidth(); x++, run = Math.max(run, n)) {
                    Color c = new Color(points.getRGB(x, y));
                    n = c.getRed() > 200 && c.getGreen() < 180 && c.getBlue() < 180 ? n + 1 : 0;
                }
            }
            assertTrue(run < 20, "the legend's sample of a curve drawn as points is its symbol, not a line: " + run);
            int boxes = count(image(plot, "Symbol", "Solidbox"), 0xFF0000);
            assertTrue(diamonds > count(solid, 0xFF0000) + 200 && boxes > diamonds + 1000, "line " + count(solid, 0xFF0000) + ", diamonds " + diamonds + ", boxes " + boxes);
            BufferedImage half = image(plot, "Transparency", "50%");
            assertTrue(count(half, 0xFF0000) < 200 && count(half, 0xFF8080) > 1000, "the boxes are half transparent");
            // the legend's sample is drawn as the component: none of it at 100% (it stayed opaque)
            BufferedImage clear = image(plot, "Transparency", "100%");
            assertEquals(0, count(clear, 0xFF0000) + count(clear, 0xFF8080), "nothing of the red line is drawn, nor its sample");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** Whether the last item of the path shows its check mark once its menu is opened by clicks. */
    static boolean ticked(Plot2DView plot, String... path) throws Exception {
        Plot2DDragTest.choose(plot, Arrays.copyOf(path, path.length - 1));
        JMenuItem item = ((JFrame) SwingUtilities.getWindowAncestor(plot.getDocumentView())).getJMenuBar().getMenu(0);
        for (String text : path) {
            for (Component c : ((JMenu) item).getMenuComponents()) {
                item = c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()) ? (JMenuItem) c : item;
            }
        }
        boolean ticked = item.isSelected();
        EventQueue.invokeAndWait(MenuSelectionManager.defaultManager()::clearSelectedPath);
        return ticked;
    }

    @Test
    void theMenuTicksTheAxesColourSymbolTransparencyScalingAndLegendOfThePlot() throws Exception {
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            assertTrue(ticked(plot, "Axes", "Normal"), "default axes are drawn, and ticked, as normal");
            Plot2DDragTest.choose(plot, "Color", "Yellow");
            assertTrue(ticked(plot, "Color", "Yellow"));
            Plot2DDragTest.choose(plot, "Symbol", "Box");
            assertTrue(ticked(plot, "Symbol", "Box"));
            Plot2DDragTest.choose(plot, "Transparency", "50%");
            assertTrue(ticked(plot, "Transparency", "50%"));
            Plot2DDragTest.choose(plot, "Constrained Scaling");
            assertTrue(ticked(plot, "Constrained Scaling"));
            Plot2DDragTest.choose(plot, "Constrained Scaling");
            assertTrue(!ticked(plot, "Constrained Scaling"), "a second click unconstrains the scaling");
            Plot2DDragTest.choose(plot, "Legend", "Show Legend");
            assertTrue(!ticked(plot, "Legend", "Show Legend"), "a click hides the legend");
            Plot2DDragTest.choose(plot, "Legend", "Show Legend");
            assertTrue(ticked(plot, "Legend", "Show Legend"), "a second click shows it again");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** Animation > Last Frame showed the first frame, First Frame the second (the commands' 1 and -1 taken as indexes from 0). */
    @Test
    void firstAndLastFrameShowTheAnimationsFirstAndLastFrames() throws Exception {
        Dag[] frames = new Dag[3];
        for (int f = 0; f < 3; f++) {
            frames[f] = list(fn("CURVES", list(list(num(0), num(f)), list(num(1), num(f + 1)))));
        }
        Plot2DView plot = Plot2DDragTest.show(fn("PLOT", fn("ANIMATE", frames)));
        try {
            BufferedImage[][] all = new BufferedImage[1][];
            EventQueue.invokeAndWait(() -> all[0] = plot.getAllFrames());
            assertNull(changed(all[0][2], image(plot, "Animation", "Last Frame")), "the last frame is shown");
            assertNull(changed(all[0][0], image(plot, "Animation", "First Frame")), "the first frame is shown");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** A plot of a curve without LEGEND has no legend model: pointing at Legend threw on the event thread, its menu stayed shut. */
    @Test
    void theLegendMenuOfAPlotWithoutALegendOpensWithShowLegendUnticked() throws Exception {
        Plot2DView plot = Plot2DDragTest.show(fn("PLOT", fn("CURVES", list(list(num(0), num(0)), list(num(1), num(1))))));
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Plot2DDragTest.choose(plot, "Legend");
            JMenu legend = null;
            for (Component c : ((JFrame) SwingUtilities.getWindowAncestor(plot.getDocumentView())).getJMenuBar().getMenu(0).getMenuComponents()) {
                legend = c instanceof JMenu && "Legend".equals(((JMenu) c).getText()) ? (JMenu) c : legend;
            }
            for (int i = 0; i < 50 && !legend.isPopupMenuVisible(); i++) {
                Thread.sleep(50);
            }
            assertTrue(legend.isPopupMenuVisible(), "the Legend menu opens");
            assertEquals(List.of(), thrown);
            assertTrue(!ticked(plot, "Legend", "Show Legend"), "no legend is shown");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            Plot2DDragTest.close(plot);
        }
    }

    /** A plot without LEGEND has no legend model: Legend > Add Legend on a clicked curve gave it a legend nothing showed. */
    @Test
    void addLegendOnACurveOfAPlotWithoutALegendShowsALegend() throws Exception {
        Robot robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(fn("PLOT", fn("CURVES", list(list(num(-2), num(-2)), list(num(2), num(2))),
            fn("COLOUR", DagUtil.createNameDag("RGB"), num(1), num(0), num(0)))));
        try {
            BufferedImage before = current(plot);
            int y = 0; // the reddest pixel of the column at x = 160
            for (int i = 0; i < before.getHeight(); i++) {
                int p = before.getRGB(160, i), q = before.getRGB(160, y);
                y = ((p >> 16) & 0xFF) - (p & 0xFF) > ((q >> 16) & 0xFF) - (q & 0xFF) ? i : y;
            }
            Point at = WmiViewUtil.getAbsoluteOffset(plot);
            at.translate(plot.getDocumentView().getLocationOnScreen().x + 160, plot.getDocumentView().getLocationOnScreen().y + y);
            robot.mouseMove(at.x, at.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();
            Plot2DDragTest.choose(plot, "Legend", "Add Legend");
            assertTrue(count(current(plot), 0) > count(before, 0) + 50, "the legend's box and entry are drawn");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** The plot exported on the event thread, as the Export menu does. */
    static byte[] export(Plot2DView plot, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> PlotExportFactory.getInstance().export(plot, format, out)));
        return out.toByteArray();
    }

    /** The probe's cross hairs and pointer line went into the GIF, JPEG and PDF, and stayed when the mouse left for the menu bar. */
    @Test
    void thePointProbeShowsCrossHairsAndTheCoordinatesAtTheMouseOnScreenOnly() throws Exception {
        Robot robot = new Robot();
        Plot2DView plot = Plot2DDragTest.show(plotDag());
        try {
            Plot2DDragTest.choose(plot, "Transform", "Point Probe");
            BufferedImage gif = ImageIO.read(new ByteArrayInputStream(export(plot, "gif")));
            Point at = WmiViewUtil.getAbsoluteOffset(plot);
            at.translate(plot.getDocumentView().getLocationOnScreen().x, plot.getDocumentView().getLocationOnScreen().y);
            Rectangle screen = new Rectangle(at.x, at.y, 400, 300);
            int gray = count(robot.createScreenCapture(screen), 0x808080);
            robot.mouseMove(at.x + 240, at.y + 110);
            robot.mouseMove(at.x + 250, at.y + 120);
            Thread.sleep(500);
            robot.waitForIdle();
            Window frame = SwingUtilities.getWindowAncestor(plot.getDocumentView());
            assertTrue(Arrays.stream(frame.getOwnedWindows()).anyMatch(w -> w instanceof JWindow && w.isShowing()), "the report window is shown");
            assertTrue(count(robot.createScreenCapture(screen), 0x808080) > gray + 400, "the cross hairs are drawn");
            assertNull(changed(gif, ImageIO.read(new ByteArrayInputStream(export(plot, "gif")))), "the GIF has no cross hairs");
            assertFalse(new String(export(plot, "pdf"), "ISO-8859-1").contains(".50196 .50196 .50196 RG"), "the PDF has no grey lines");
            // straight up to the menu bar
            robot.mouseMove(at.x + 250, ((JFrame) frame).getJMenuBar().getLocationOnScreen().y + 5);
            Thread.sleep(300);
            robot.waitForIdle();
            assertTrue(Arrays.stream(frame.getOwnedWindows()).noneMatch(w -> w instanceof JWindow && w.isShowing()), "the report window is hidden");
            assertTrue(count(robot.createScreenCapture(screen), 0x808080) < gray + 100, "the cross hairs go");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** PLOT(CURVES(x^2, LEGEND), POINTS(blue), POLYGONS(green), TITLE, TEXT([-1, 1], "a label")), with or without TEXT and LEGEND. */
    static Dag userPlot(boolean text, boolean legend) {
        Dag rgb = DagUtil.createNameDag("RGB");
        Dag[] parabola = new Dag[21];
        for (int i = 0; i <= 20; i++) {
            parabola[i] = list(num(-2 + i * 0.2), num((-2 + i * 0.2) * (-2 + i * 0.2)));
        }
        Dag[] arguments = {legend ? fn("CURVES", list(parabola), fn("LEGEND", DagUtil.createStringDag("parabola"))) : fn("CURVES", list(parabola)),
            fn("POINTS", list(list(num(-1), num(3)), list(num(0), num(2))), fn("COLOUR", rgb, num(0), num(0), num(1))),
            fn("POLYGONS", list(list(num(0.5), num(0.5)), list(num(1.5), num(0.5)), list(num(1), num(1.5))), fn("COLOUR", rgb, num(0), num(0.8), num(0))),
            fn("TITLE", DagUtil.createStringDag("My plot")), fn("TEXT", list(num(-1), num(1)), DagUtil.createStringDag("a label"))};
        return fn("PLOT", java.util.Arrays.copyOf(arguments, text ? 5 : 4));
    }

    static BufferedImage shown(Dag plot) {
        return ((Plot2DView) PlotExportFactory.getInstance().createView(plot, null, true, 400, 300)).getCurrentImage();
    }

    @Test
    void aTextLabelIsDrawnAndPointsAndPolygonsShowTheirOwnLegendSamples() throws Exception {
        BufferedImage shown = shown(userPlot(true, true));
        Rectangle label = changed(shown(userPlot(false, true)), shown);
        assertTrue(label != null && label.width > 30 && label.x > 60 && label.getMaxX() < 200, "the label left of the y axis: " + label);

        // the points and the polygon have no legend of their own: theirs is the default one
        Rectangle legend = changed(shown(userPlot(true, false)), shown);
        BufferedImage box = shown.getSubimage(legend.x, legend.y, legend.width, legend.height);
        assertTrue(count(box, 0x00CC00) > 100, "the polygons' sample is their fill");
        int blue = count(box, 0x0000FF);
        // the sample is the symbol the points are drawn with (an outline diamond by default): over more rows than a line or dot
        int rows = 0;
        for (int y = 0; y < box.getHeight(); y++) {
            rows += count(box.getSubimage(0, y, box.getWidth(), 1), 0x0000FF) > 0 ? 1 : 0;
        }
        assertTrue(blue > 0 && blue < 30 && rows > 4, "the points' sample is their symbol, not a line: " + blue + " pixels in " + rows + " rows");
    }

    /** Style > Line draws the polygons as outlines, but the legend's sample of them stayed a filled box. */
    @Test
    void polygonsDrawnAsLinesHaveALineAsTheirLegendSample() throws Exception {
        Plot2DView plot = Plot2DDragTest.show(userPlot(false, true));
        try {
            BufferedImage lines = image(plot, "Style", "Line");
            // rows holding a green run as long as the legend's sample: the polygon's base and the sample's line, not a box's rows
            int rows = 0;
            for (int y = 0; y < lines.getHeight(); y++) {
                int run = 0;
                for (int x = 0, n = 0; x < lines.getWidth(); x++, run = Math.max(run, n)) {
                    Color c = new Color(lines.getRGB(x, y));
                    n = c.getGreen() > 160 && c.getRed() < 100 && c.getBlue() < 100 ? n + 1 : 0;
                }
                rows += run >= 15 ? 1 : 0;
            }
            assertTrue(rows < 4, "the polygons' sample is a line: " + rows + " rows");
        } finally {
            Plot2DDragTest.close(plot);
        }
    }

    /** The plot of the .m text of plot, as the host example reads and shows it. */
    static BufferedImage hostShown(Dag plot) throws Exception {
        Plot2DView shown = PlotHostExample.show(DagBuilder.createDag(DagBuilder.writeDotm(plot)));
        try {
            return current(shown);
        } finally {
            Plot2DDragTest.close(shown);
        }
    }

    /** Each row: a structure or option in a form the kernel writes, shown by the host example as its plain form in the second column. */
    @Test
    void kernelFormsOfStructuresAndOptionsAreShownAsTheirPlainForms() throws Exception {
        Dag line = list(list(num(-1), num(-1)), list(num(1), num(1)));
        Dag x = DagUtil.createNameDag("x");
        Dag cyan = fn("COLOUR", DagUtil.createNameDag("RGB"), num(0), num(1), num(1));
        Dag[][] rows = {
            // POINTS([x1, y1], [x2, y2], ...): the points as a sequence (the builder threw, nothing was shown)
            {fn("POINTS", list(num(-1), num(3)), list(num(0), num(2))), fn("POINTS", list(list(num(-1), num(3)), list(num(0), num(2))))},
            // COLOUR(HSV, h, s, v) was drawn as RGB(h, s, v), light cyan; COLOUR(HUE, h) (full saturation and value) was dropped, black
            {fn("CURVES", line, fn("COLOUR", DagUtil.createNameDag("HSV"), num(0.5), num(1), num(1))), fn("CURVES", line, cyan)},
            {fn("CURVES", line, fn("COLOUR", DagUtil.createNameDag("HUE"), num(0.5))), fn("CURVES", line, cyan)},
            // a legend or title that is an expression, not a string, was shown as the dag's debugging dump
            {fn("CURVES", line, fn("LEGEND", fn("sin", x))), fn("CURVES", line, fn("LEGEND", DagUtil.createStringDag("sin(x)")))},
            {fn("TITLE", PowerDagFactory.create(x, DagUtil.createIntDag(2))), fn("TITLE", DagUtil.createStringDag("x^2"))},
        };
        for (Dag[] row : rows) {
            Rectangle differs = changed(hostShown(fn("PLOT", row[1])), hostShown(fn("PLOT", row[0])));
            assertNull(differs, DagBuilder.lPrint(row[0]) + " differs from " + DagBuilder.lPrint(row[1]) + " at " + differs);
        }
    }
}
