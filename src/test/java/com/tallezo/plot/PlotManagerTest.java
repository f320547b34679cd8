package com.tallezo.plot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.plot.model.PlotComponentNode;
import com.tallezo.plot.model.option.OrientationOption;
import com.tallezo.plot.model.option.SelectedOption;
import com.tallezo.plot.view.OVPlotView;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PlotManagerTest {

    private static Dag num(double v) { return DagUtil.createDoubleDag(v); }
    private static Dag list(Dag... elements) { return DagUtil.createListDag(elements); }
    private static Dag f(String name, Dag... args) { return DagUtil.createFunctionDag(name, args); }
    private static Dag pt(double x, double y, double z) { return list(num(x), num(y), num(z)); }

    /** Read back from .m text and stripped of its PLOT3D head, as PlotExportFactory hands a 3-D plot on. */
    private static Dag exported(Dag plot) throws Exception {
        return DagBuilder.createDag(DagBuilder.writeDotm(plot)).getChild(1);
    }

    /** Pixels where the colour channel at shift stands out (lines are drawn anti-aliased on white). */
    private static int pixels(BufferedImage image, int shift) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                int channel = (rgb >> shift) & 0xff, other = (rgb >> (16 - shift)) & 0xff;
                n += channel - other > 100 ? 1 : 0;
            }
        }
        return n;
    }

    private static int[] row(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** 3-D plot: its structures are drawn in their colour, seen from the plot's orientation. */
    @Test
    void threeDPlotIsDrawnInItsColourFromItsOrientation() throws Exception {
        Dag plot = f("PLOT3D",
            f("POLYGONS", list(pt(0, 0, 0), pt(1, 0, 0), pt(1, 1, 1)), f("COLOUR", DagUtil.createNameDag("RGB"), num(0), num(0), num(1))),
            f("CURVES", list(pt(0, 0, 1), pt(0.5, 0.5, 0), pt(1, 0, 1))));
        PlotManager manager = new PlotManager(exported(plot), 3, null, false);
        assertEquals(2, manager.getVisibleComponents().size());
        assertFalse(manager.isAnimation());

        OVPlotView view = manager.createView("software");
        BufferedImage before = view.getImage();
        assertTrue(pixels(before, 0) > 50, "the polygon in its COLOUR");
        assertTrue(pixels(before, 16) > 50, "the curve in the default colour");

        manager.changePlotOption(new OrientationOption(90f, 10f));
        assertFalse(Arrays.equals(row(before), row(view.getImage())), "another orientation, another drawing");
        assertEquals(2, PlotManager.arguments(manager.toDag()).size());
    }

    /** Each row: a structure or option as the kernel writes it, drawn as its plain form in the second column. */
    @Test
    void kernelFormsOfStructuresAndOptionsAreDrawnAsTheirPlainForms() throws Exception {
        Dag line = list(pt(0, 0, 1), pt(1, 0, 0));
        Dag cyan = f("COLOUR", DagUtil.createNameDag("RGB"), num(0), num(1), num(1));
        Dag[][] rows = {
            // a point an argument (POINTS drew nothing)
            {f("POINTS", pt(1, 1, 1), pt(0.5, 0.5, 0.5)), f("POINTS", list(pt(1, 1, 1), pt(0.5, 0.5, 0.5)))},
            {f("POINTS", pt(1, 1, 1)), f("POINTS", list(pt(1, 1, 1)))},
            // COLOUR(HSV, h, s, v) was drawn as RGB(h, s, v), light cyan; COLOUR(HUE, h) was dropped, red
            {f("CURVES", line, f("COLOUR", DagUtil.createNameDag("HSV"), num(0.5), num(1), num(1))), f("CURVES", line, cyan)},
            {f("CURVES", line, f("COLOUR", DagUtil.createNameDag("HUE"), num(0.5))), f("CURVES", line, cyan)},
        };
        Dag curve = f("CURVES", list(pt(0, 0, 0), pt(1, 0, 1)));
        for (Dag[] structures : rows) {
            BufferedImage given = new PlotManager(exported(f("PLOT3D", curve, structures[0])), 3, null, false).createView("software").getImage();
            BufferedImage plain = new PlotManager(exported(f("PLOT3D", curve, structures[1])), 3, null, false).createView("software").getImage();
            assertArrayEquals(row(plain), row(given), DagBuilder.lPrint(structures[0]));
        }
    }

    /** The plot's own ORIENTATION is in force from the start, as if it had been changed to it. */
    @Test
    void threeDPlotIsSeenFromItsOwnOrientation() throws Exception {
        Dag curve = f("CURVES", list(pt(0, 0, 1), pt(0.5, 0.5, 0), pt(1, 0, 1)));
        PlotManager plain = new PlotManager(exported(f("PLOT3D", curve)), 3, null, false);
        PlotManager oriented = new PlotManager(exported(f("PLOT3D", curve, f("ORIENTATION", num(90), num(10)))), 3, null, false);
        int[] own = row(oriented.createView("software").getImage());
        assertFalse(Arrays.equals(row(plain.createView("software").getImage()), own));
        plain.changePlotOption(new OrientationOption(90f, 10f));
        assertArrayEquals(row(plain.createView("software").getImage()), own);
    }

    /** An animation: the frames of ANIMATE are lists of structures, drawn one image each. */
    @Test
    void animationDrawsOneImageForEachFrame() throws Exception {
        Dag plot = f("PLOT3D", f("ANIMATE",
            list(f("CURVES", list(pt(0, 0, 0), pt(1, 1, 1)))),
            list(f("CURVES", list(pt(0, 0, 0), pt(1, 1, 1))), f("POINTS", list(pt(0, 1, 0), pt(1, 0, 0))))));
        PlotManager manager = new PlotManager(exported(plot), 3, null, false);
        assertTrue(manager.isAnimation());
        assertEquals(1, manager.getVisibleComponents().size());

        BufferedImage[] frames = manager.createView("software").getImages(false);
        assertEquals(2, frames.length);
        assertFalse(Arrays.equals(row(frames[0]), row(frames[1])));
        assertEquals(0, manager.getAnimationModel().getFrame(), "the current frame is kept");
    }

    /** A component deleted in the shown frame is left out of that frame of the plot's DAG, and only of it. */
    @Test
    void componentDeletedInAFrameIsLeftOutOfThatFrame() throws Exception {
        Dag curve = f("CURVES", list(pt(0, 0, 0), pt(1, 1, 1)));
        Dag points = f("POINTS", list(pt(0, 1, 0), pt(1, 0, 0)));
        PlotManager manager = new PlotManager(exported(f("PLOT3D", f("ANIMATE", list(curve, points), list(curve, points)))), 3, null, false);
        PlotComponentNode shown = manager.getVisibleComponents().get(1);
        shown.setAttribute(AttributeKeyEnum.SELECTED, new SelectedOption(true, shown));
        manager.removeSelectedPlotComponent();
        assertEquals(1, manager.getVisibleComponents().size());

        List<Dag> frames = PlotManager.arguments(PlotManager.arguments(exported(f("PLOT3D", PlotManager.arguments(manager.toDag()).get(0)))).get(0));
        assertEquals(1, PlotManager.arguments(frames.get(0)).size(), "deleted in the first frame");
        assertEquals(2, PlotManager.arguments(frames.get(1)).size(), "kept in the second");
    }
}
