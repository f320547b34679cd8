/*
 * Turns the visible components of a PlotManager into lists of 3-D points and draws them with Java
 * 2D, onto the screen or into an image, PDF, PostScript or Windows metafile. collectShapes reads
 * each component's DAG into Shape3D entries with a colour and a drawing style. render projects
 * every point with the root's orientation, fits the projected bounds into the area less a margin,
 * applies the manager's PlotTransform and strokes or fills each shape. Every output path calls
 * render, so all share one drawing; getImages steps the shared AnimationState through every frame
 * and back.
 */
package com.tallezo.plot.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.plot.AttributeKeyEnum;
import com.tallezo.plot.PlotManager;
import com.tallezo.plot.model.AnimationState;
import com.tallezo.plot.model.PlotComponentNode;
import com.tallezo.plot.model.option.OrientationOption;
import com.tallezo.plot.util.PlotTransform;
import com.pietjonas.wmfwriter2d.WMF;
import com.pietjonas.wmfwriter2d.WMFGraphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;

/**
 * Draws a plot of a PlotManager with Java 2D: the points, curves, polygons and meshes of its
 * visible components, a 3-D plot projected as seen from its orientation (theta, phi).
 * It stands in for the OpenGL renderer of the plot library, which is not drawn here.
 */
public class OVPlotView extends JComponent {

    /**
     * Side in pixels of the preferred size, and of the drawing area used before the component has
     * been laid out.
     */
    public static final int DEFAULT_SIZE = 400;
    /**
     * Blank border in pixels on each side; the points are fitted into the width and height less
     * twice this.
     */
    private static final int MARGIN = 20;
    /**
     * Angles in degrees used when no ORIENTATION option is set on the plot's root.
     */
    private static final float DEFAULT_THETA = 45f;
    private static final float DEFAULT_PHI = 45f;

    private final PlotManager manager;

    public OVPlotView(PlotManager manager) {
        this.manager = manager;
        setPreferredSize(new Dimension(DEFAULT_SIZE, DEFAULT_SIZE));
    }

    /**
     * Returns the view itself; PlotManager and PlotComponentNode reach repaint through this
     * method.
     */
    public JComponent getComponent() {
        return this;
    }

    /** One structure of a component: its points (x, y, z), colour, and how they are drawn. */
    private static class Shape3D {
        /**
         * Coordinates (x, y, z); a coordinate that was missing stays 0 and one that was not
         * numeric is NaN.
         */
        final List<double[]> points = new ArrayList<double[]>();
        Color color = Color.RED;
        /**
         * closed joins the last point to the first (POLYGONS); dots draws each point as a disc
         * instead of a line (POINTS).
         */
        boolean closed;
        boolean dots;
    }

    /**
     * Reads every visible component of the current frame into shapes: the last colour argument
     * sets the colour of all its shapes, every list argument is point data, and other arguments
     * are ignored. A list whose first element is a point becomes one shape; otherwise each element
     * becomes a shape, and a MESH also gets its columns.
     */
    private List<Shape3D> collectShapes() {
        List<Shape3D> shapes = new ArrayList<Shape3D>();
        for (PlotComponentNode node : manager.getVisibleComponents()) {
            Dag component = node.getDag();
            // The component's function name, such as CURVES, decides in shape whether the points
            // are closed or dotted.
            String name = component.getChild(0).getData();
            Color color = Color.RED;
            List<Dag> data = new ArrayList<Dag>();
            for (Dag argument : PlotManager.arguments(component)) {
                if (DagUtil.isFunctionNamed(argument, "COLOUR") || DagUtil.isFunctionNamed(argument, "COLOR")) {
                    List<Dag> values = PlotManager.arguments(argument);
                    if (values.size() >= 2 && (DagUtil.isNameNamed(values.get(0), "HSV") || DagUtil.isNameNamed(values.get(0), "HUE"))) {
                        // COLOUR(HSV, h, s, v), or COLOUR(HUE, h) at full saturation and value
                        color = values.size() >= 4 ? Color.getHSBColor(unit(values.get(1)), unit(values.get(2)), unit(values.get(3))) : Color.getHSBColor(unit(values.get(1)), 1, 1);
                    } else if (values.size() >= 4) {
                        // Any other colour with at least three values is read as red, green and
                        // blue, each clamped to 0..1; its first value is then ignored.
                        color = new Color(unit(values.get(1)), unit(values.get(2)), unit(values.get(3)));
                    }
                } else if (DagUtil.isList(argument)) {
                    // a point given on its own (POINTS([x1, y1, z1], [x2, y2, z2]), the kernel's form) is a list of one point
                    data.add(isPoint(argument) ? DagUtil.createListDag(new Dag[] {argument}) : argument);
                }
            }
            for (Dag list : data) {
                if (isPoint(element(list, 0))) {
                    shapes.add(shape(list, color, name));
                } else {
                    // a list of structures (MESH rows, several curves or polygons)
                    List<Shape3D> rows = new ArrayList<Shape3D>();
                    for (int i = 0; i < length(list); i++) {
                        rows.add(shape(element(list, i), color, name));
                    }
                    shapes.addAll(rows);
                    // Column j gathers the j-th point of every row, so 3 rows of 4 points give 4
                    // columns of 3 points; the count comes from the first row, and rows too short
                    // for an index are skipped.
                    if ("MESH".equals(name) && !rows.isEmpty()) {
                        // the columns of the mesh
                        for (int j = 0; j < rows.get(0).points.size(); j++) {
                            Shape3D column = new Shape3D();
                            column.color = color;
                            for (Shape3D row : rows) {
                                if (j < row.points.size()) {
                                    column.points.add(row.points.get(j));
                                }
                            }
                            shapes.add(column);
                        }
                    }
                }
            }
        }
        return shapes;
    }

    /**
     * Clamps a number to the range 0..1 that a colour channel needs: 1.5 gives 1, -0.2 gives 0.
     */
    private static float unit(Dag dag) {
        return (float) Math.max(0, Math.min(1, DagUtil.parseDouble(dag)));
    }

    /**
     * A list may hold its elements directly or inside one expression sequence child; for
     * LIST(EXPSEQ(a, b, c)) this gives 3, not 1.
     */
    private static int length(Dag list) {
        return list.getLength() == 1 && DagUtil.isExpSeq(list.getChild(0)) ? list.getChild(0).getLength() : list.getLength();
    }

    private static Dag element(Dag list, int i) {
        return list.getLength() == 1 && DagUtil.isExpSeq(list.getChild(0)) ? list.getChild(0).getChild(i) : list.getChild(i);
    }

    /**
     * A point is a non-empty list whose first element is numeric; the later coordinates are not
     * checked here.
     */
    private static boolean isPoint(Dag dag) {
        return DagUtil.isList(dag) && length(dag) > 0 && DagUtil.isNumeric(element(dag, 0));
    }

    private static Shape3D shape(Dag list, Color color, String name) {
        Shape3D shape = new Shape3D();
        shape.color = color;
        shape.closed = "POLYGONS".equals(name);
        shape.dots = "POINTS".equals(name);
        for (int i = 0; i < length(list); i++) {
            Dag point = element(list, i);
            if (isPoint(point)) {
                double[] p = new double[3];
                // At most three coordinates are read: a 2-D point [x, y] keeps z = 0, and a
                // non-numeric coordinate becomes NaN, which render leaves out and at which it
                // breaks the line.
                for (int k = 0; k < 3 && k < length(point); k++) {
                    Dag value = element(point, k);
                    p[k] = DagUtil.isNumeric(value) ? DagUtil.parseDouble(value) : Double.NaN;
                }
                shape.points.add(p);
            }
        }
        return shape;
    }

    /**
     * Projects the point onto the view plane: (u, v) with v upwards.
     */
    private double[] project(double[] p, double theta, double phi) {
        // A 2-D plot is drawn as given, dropping z; the angles matter only in 3-D.
        if (manager.getDimension() == 2) {
            return new double[] {p[0], p[1]};
        }
        double t = Math.toRadians(theta);
        double f = Math.toRadians(phi);
        // u runs across the viewing direction set by theta, v mixes the depth direction and z by
        // phi. With theta = phi = 45: (1, 0, 0) maps to (-0.707, -0.5) and (0, 0, 1) to (0,
        // 0.707).
        double u = -p[0] * Math.sin(t) + p[1] * Math.cos(t);
        double v = -p[0] * Math.cos(t) * Math.cos(f) - p[1] * Math.sin(t) * Math.cos(f) + p[2] * Math.sin(f);
        return new double[] {u, v};
    }

    /**
     * Draws the plot into a w x h area.
     */
    public void render(Graphics2D g, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        // Read from the root only, so this is the orientation of the whole plot; without one both
        // angles are 45 degrees.
        OrientationOption orientation = (OrientationOption) manager.getPlotDataModel().findAttribute(AttributeKeyEnum.ORIENTATION);
        double theta = orientation != null ? orientation.getTheta() : DEFAULT_THETA;
        double phi = orientation != null ? orientation.getPhi() : DEFAULT_PHI;
        List<Shape3D> shapes = collectShapes();
        // bounds of the projected points
        double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
        List<List<double[]>> projected = new ArrayList<List<double[]>>();
        for (Shape3D shape : shapes) {
            List<double[]> uv = new ArrayList<double[]>();
            for (double[] p : shape.points) {
                double[] q = project(p, theta, phi);
                uv.add(q);
                // NaN points take no part in the bounds, so a missing value cannot spread into the
                // scale.
                if (!Double.isNaN(q[0]) && !Double.isNaN(q[1])) {
                    minU = Math.min(minU, q[0]);
                    maxU = Math.max(maxU, q[0]);
                    minV = Math.min(minV, q[1]);
                    maxV = Math.max(maxV, q[1]);
                }
            }
            projected.add(uv);
        }
        // With no finite point the bounds keep their start values, so only the white background is
        // drawn.
        if (minU > maxU) {
            return;
        }
        // A zero span (all points on one vertical or horizontal line, or a single point) becomes 1
        // to avoid dividing by zero.
        double spanU = maxU > minU ? maxU - minU : 1;
        double spanV = maxV > minV ? maxV - minV : 1;
        PlotTransform transform = manager.getPlotTransform();
        double scale = transform != null ? transform.getScale() : 1;
        double dx = transform != null ? transform.getTranslation().getValue(0) : 0;
        double dy = transform != null ? transform.getTranslation().getValue(1) : 0;
        // Pixels per unit: with w = 400, a span of 2 and scale 1, sx = (400 - 40) / 2 = 180.
        double sx = (w - 2 * MARGIN) / spanU * scale;
        double sy = (h - 2 * MARGIN) / spanV * scale;
        // 3-D uses one scale on both axes so the projection keeps its proportions; 2-D stretches
        // each axis to fill the area.
        if (manager.getDimension() == 3) {
            sx = sy = Math.min(sx, sy);
        }
        g.setStroke(new BasicStroke(1f));
        for (int i = 0; i < shapes.size(); i++) {
            Shape3D shape = shapes.get(i);
            g.setColor(shape.color);
            GeneralPath path = new GeneralPath();
            boolean open = false;
            for (double[] q : projected.get(i)) {
                // A NaN point ends the current line; the next valid point starts a new one instead
                // of joining across the gap.
                if (Double.isNaN(q[0]) || Double.isNaN(q[1])) {
                    open = false;
                    continue;
                }
                // Centres the bounds in the area, with the translation as a fraction of the size.
                // With the numbers above, centre 0 and q[0] = 1 give x = 200 + 180 = 380, and dx =
                // 0.1 adds 40.
                float x = (float) (w / 2.0 + (q[0] - (minU + maxU) / 2) * sx + dx * w);
                // Minus because screen y grows downwards while v points up.
                float y = (float) (h / 2.0 - (q[1] - (minV + maxV) / 2) * sy - dy * h);
                if (shape.dots) {
                    // A 4-pixel disc centred on the point; the path stays empty for dotted shapes.
                    g.fill(new Ellipse2D.Float(x - 2, y - 2, 4, 4));
                } else if (!open) {
                    path.moveTo(x, y);
                    open = true;
                } else {
                    path.lineTo(x, y);
                }
            }
            if (shape.closed) {
                path.closePath();
            }
            g.draw(path);
        }
    }

    /**
     * Draws at the component's current size, using the Graphics passed by Swing as a Graphics2D.
     */
    protected void paintComponent(Graphics g) {
        render((Graphics2D) g, getWidth(), getHeight());
    }

    /**
     * Before the view is laid out its size is 0, so exports then use 400 x 400.
     */
    private Dimension getRenderSize() {
        return getWidth() > 0 && getHeight() > 0 ? getSize() : new Dimension(DEFAULT_SIZE, DEFAULT_SIZE);
    }

    public BufferedImage getImage() {
        return getImage(false);
    }

    /**
     * The plot drawn into an image of the view's size; the drawing is made anew each time, so
     * forceRender changes nothing here.
     */
    public BufferedImage getImage(boolean forceRender) {
        Dimension size = getRenderSize();
        // A new RGB image on each call; render's white fill covers all of it.
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        render(g, size.width, size.height);
        g.dispose();
        return image;
    }

    /**
     * One image for each animation frame, or the current image of a still plot.
     */
    public BufferedImage[] getImages(boolean forceRender) {
        AnimationState animation = manager.getAnimationModel();
        if (!manager.isAnimation()) {
            return new BufferedImage[] {getImage(forceRender)};
        }
        // Each setFrame notifies the animation's observers, and getVisibleComponents draws from
        // the frame that is set, so the frame shown before is restored at the end.
        int current = animation.getFrame();
        BufferedImage[] images = new BufferedImage[animation.getNoFrames()];
        for (int i = 0; i < images.length; i++) {
            animation.setFrame(i);
            images[i] = getImage(forceRender);
        }
        animation.setFrame(current);
        return images;
    }

    public void renderToPDF(OutputStream out) {
        Dimension size = getRenderSize();
        PDFGraphics2D g = new PDFGraphics2D(out, size);
        // startExport and endExport bracket the drawing, as the FreeHEP graphics classes require.
        g.startExport();
        render(g, size.width, size.height);
        g.endExport();
    }

    public void renderToPostscript(OutputStream out) {
        Dimension size = getRenderSize();
        PSGraphics2D g = new PSGraphics2D(out, size);
        g.startExport();
        render(g, size.width, size.height);
        g.endExport();
    }

    /**
     * Writes the plot as a Windows metafile; reference is the graphics of the screen it is
     * shown on (not needed for the drawing here).
     */
    public void renderToWmf(OutputStream out, Graphics reference) {
        Dimension size = getRenderSize();
        WMF wmf = new WMF();
        WMFGraphics2D g = new WMFGraphics2D(wmf, size.width, size.height);
        render(g, size.width, size.height);
        try {
            wmf.writeWMF(out);
        } catch (IOException e) {
            // Wraps the write failure in an unchecked error so callers need not declare
            // IOException.
            throw new com.tallezo.plot.util.PlotAPIError("could not write wmf: " + e.getLocalizedMessage());
        }
    }

    public void clearSelection() {
        // Passes true, so when a component is selected, its observers and those of its parents
        // hear that the selection ended.
        manager.clearSelection(true);
    }

    public void destroy() {
        // Takes the view off the manager's live list, after which option and transform changes no
        // longer repaint it.
        manager.releaseView(this);
    }
}
