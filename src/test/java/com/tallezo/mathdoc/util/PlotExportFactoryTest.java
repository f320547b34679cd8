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

    static void run(String command, Plot2DView plot) throws Exception {
        WmiMathDocumentModel doc = plot.getModel().getDocument();
        assertTrue(WmiModelLock.writeLock(doc, true));
        try {
            WmiCommand.getCommandInstance(command).doCommand(new ActionEvent(plot, 0, command));
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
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

        String[][] formats = {{"gif", "GIF8"}, {"jpeg", "\u00FF\u00D8"}, {"eps", "%!PS"}, {"pdf", "%PDF"}};
        for (String[] format : formats) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals(PlotExportFactory.EXPORT_SUCCESS, factory.export(view, format[0], out), format[0]);
            String head = new String(out.toByteArray(), 0, format[1].length(), "ISO-8859-1");
            assertEquals(format[1], head, format[0]);
        }
    }
}
