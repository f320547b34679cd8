package com.tallezo.mathdoc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.ListDagFactory;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.plot.PlotCommand;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.view.PlotExportableView;
import com.tallezo.mathdoc.view.plot.Plot2DView;

import java.awt.Rectangle;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Job 21: a 2-D plot built from its structure by the plot builders is shown in a view, painted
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
    static Dag plotDag() {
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
    static int count(BufferedImage image, int rgb) {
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

    /** Runs a plot command on the event thread, as a menu item does (the program shows no plot menu). */
    static void run(String command, Plot2DView plot) throws Exception {
        EventQueue.invokeAndWait(() -> WmiCommand.getCommandInstance(command).actionPerformed(new ActionEvent(plot, 0, command)));
    }

    static void refresh(Plot2DView plot) throws Exception {
        WmiMathDocumentModel doc = plot.getModel().getDocument();
        assertTrue(WmiModelLock.readLock(doc, true));
        try {
            plot.updateView();
            plot.layoutView();
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    @Test
    void twoDPlotIsShownChangedByCommandsAndExported() throws Exception {
        job21(PlotExportFactory.getInstance());
    }

    static void job21(PlotExportFactory factory) throws Exception {
        PlotExportableView view = factory.createView(plotDag(), null, true, 400, 300);
        assertTrue(view instanceof Plot2DView, "a 2-D plot view: " + view);
        Plot2DView plot = (Plot2DView) view;
        BufferedImage shown = plot.getCurrentImage();
        assertEquals(400, shown.getWidth());
        assertTrue(count(shown, 0xFF0000) > 100, "the red line is drawn");
        assertTrue(count(shown, 0x000000) > 300, "the black parabola, the axes and their tickmarks are drawn");
        int grayBefore = count(shown, 0xC0C0C0);

        PlotCommand.loadCommands();
        run("Plot.Axes.DEFAULT_GRIDLINES", plot);
        run("Plot.Axes.Labels.ADDY", plot);
        run("Plot.Color.BLUE", plot);
        refresh(plot);

        Plot2DModel model = (Plot2DModel) plot.getModel();
        assertTrue(WmiModelLock.readLock(model, true));
        try {
            assertNotNull(model.getCanvasModel().getView(0).getAxisModel(PlotCoordinate.Y_COORDINATE).getLabel());
        } finally {
            WmiModelLock.readUnlock(model);
        }
        BufferedImage changed = plot.getCurrentImage();
        assertTrue(count(changed, 0xC0C0C0) > grayBefore + 1000, "gridlines are shown");
        assertTrue(count(changed, 0x0000FF) > 100, "the parabola takes the plot's new colour");
        assertTrue(count(changed, 0xFF0000) > 100, "the line keeps its own colour");
        assertTrue(count(changed, 0x000000) > 1000, "the axes, their tickmarks and labels stay black");

        String[][] formats = {{"gif", "GIF8"}, {"jpeg", "\u00FF\u00D8"}, {"eps", "%!PS-Adobe-3.0 EPSF-3.0"}, {"pdf", "%PDF"}};
        for (String[] format : formats) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals(PlotExportFactory.EXPORT_SUCCESS, factory.export(view, format[0], out), format[0]);
            String text = new String(out.toByteArray(), "ISO-8859-1");
            assertEquals(format[1], text.substring(0, format[1].length()), format[0]);
            if (format[0].equals("eps")) {
                assertTrue(text.contains("\n%%BoundingBox: 0 0 400 300\n"), "one page at the plot's size");
                assertTrue(text.contains("restore showpage"), "the page is shown");
            }
        }
    }

    static BufferedImage image(String command, Plot2DView plot) throws Exception {
        run(command, plot);
        refresh(plot);
        return plot.getCurrentImage();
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
        Plot2DView plot = (Plot2DView) PlotExportFactory.getInstance().createView(plotDag(), null, true, 400, 300);
        PlotCommand.loadCommands();
        BufferedImage normal = plot.getCurrentImage();
        int box = count(image("Plot.Axes.BOX", plot), 0);
        int frame = count(image("Plot.Axes.FRAME", plot), 0);
        int none = count(image("Plot.Axes.NONE", plot), 0);
        assertTrue(box > frame + 300 && frame > none + 600, "box " + box + ", frame " + frame + ", none " + none);
        assertEquals(null, changed(normal, image("Plot.Axes.NORMAL", plot)), "normal axes cross at the origin");

        // the legend (upper right by default) moves to the named edge of the data area
        Rectangle top = changed(normal, image("Plot.Legend.LegendPosition._TOP", plot));
        Rectangle bottom = changed(normal, image("Plot.Legend.LegendPosition._BOTTOM", plot));
        Rectangle left = changed(normal, image("Plot.Legend.LegendPosition._LEFT", plot));
        Rectangle right = changed(normal, image("Plot.Legend.LegendPosition._RIGHT", plot));
        assertTrue(top.getMaxY() < 100 && top.x > 100 && top.x < 200, "top " + top);
        assertTrue(bottom.getMaxY() > 250 && bottom.x > 100 && bottom.x < 200, "bottom " + bottom);
        assertTrue(left.x < 60 && left.getMaxY() > 150, "left " + left);
        assertTrue(right.x > 250 && right.getMaxY() > 150, "right " + right);

        BufferedImage solid = image("Plot.Linestyle.SOLID", plot);
        BufferedImage dash = image("Plot.Linestyle.DASH", plot);
        assertTrue(count(solid, 0xFF0000) > count(dash, 0xFF0000) + 40, "the red line is dashed");
        BufferedImage dot = image("Plot.Linestyle.DOT", plot);
        assertNotNull(changed(dash, dot));
        assertNotNull(changed(dot, image("Plot.Linestyle._SPACEDOT", plot)));
        assertEquals(null, changed(solid, image("Plot.Linestyle.DEFAULT", plot)), "the default line style is solid");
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
        assertTrue(blue > 0 && blue < 15, "the points' sample is their symbol, not a line: " + blue);
    }
}
