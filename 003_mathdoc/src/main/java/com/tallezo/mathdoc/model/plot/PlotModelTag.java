/*
 * Defines the shared tag constants that mark each kind of node in 2-D and 3-D plot trees, one
 * instance per kind, each built with a distinct name string.
 */
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * The model tags of the nodes of a plot tree.
 */
public class PlotModelTag extends WmiModelTag {

    public static final PlotModelTag PLOT_2D = new PlotModelTag("Plot2D");
    public static final PlotModelTag PLOT_2D_CANVAS = new PlotModelTag("Plot2D-Canvas");
    public static final PlotModelTag PLOT_2D_VIEW = new PlotModelTag("Plot2D-View");
    public static final PlotModelTag PLOT_2D_POLAR_VIEW = new PlotModelTag("Plot2D-Polar-View");
    public static final PlotModelTag PLOT_2D_AXIS = new PlotModelTag("Plot2D-Axis");
    public static final PlotModelTag PLOT_2D_GRIDLINES = new PlotModelTag("Plot2D-Gridlines");
    public static final PlotModelTag PLOT_2D_TICKMARK_CONTAINER = new PlotModelTag("Plot2D-Tickmark-Container");
    public static final PlotModelTag PLOT_2D_CURVES = new PlotModelTag("Plot2D-Curves");
    public static final PlotModelTag PLOT_2D_POINTS = new PlotModelTag("Plot2D-Points");
    public static final PlotModelTag PLOT_2D_POLYGONS = new PlotModelTag("Plot2D-Polygons");
    public static final PlotModelTag PLOT_2D_LEGEND = new PlotModelTag("Plot2D-Legend");
    public static final PlotModelTag PLOT_2D_LEGEND_ENTRY = new PlotModelTag("Plot2D-Legend-Entry");
    public static final PlotModelTag PLOT_2D_TITLE_CONTAINER = new PlotModelTag("Plot2D-Title-Container");
    public static final PlotModelTag PLOT_2D_TITLE = new PlotModelTag("Plot2D-Title");
    public static final PlotModelTag PLOT_2D_CAPTION_CONTAINER = new PlotModelTag("Plot2D-Caption-Container");
    public static final PlotModelTag PLOT_2D_CAPTION = new PlotModelTag("Plot2D-Caption");
    public static final PlotModelTag PLOT_2D_TEXT = new PlotModelTag("Plot2D-Text");
    public static final PlotModelTag PLOT_2D_ANIMATION_FRAME = new PlotModelTag("Plot2D-Animation-Frame");
    public static final PlotModelTag PLOT_2D_STATIC_FRAME = new PlotModelTag("Plot2D-Static-Frame");
    /**
     * The 3-D tags here cover only the canvas, the view and the axis; other 3-D node tags are
     * declared in their own model classes, as Plot3DPolygonsModel does for its polygons.
     */
    public static final PlotModelTag PLOT_3D_CANVAS = new PlotModelTag("Plot3D-Canvas");
    public static final PlotModelTag PLOT_3D_VIEW = new PlotModelTag("Plot3D-View");
    public static final PlotModelTag PLOT_3D_AXIS = new PlotModelTag("Plot3D-Axis");

    /**
     * Protected access still lets subclasses and this package create tags, which is how
     * Plot3DPolygonsModel builds its tag as an anonymous subclass.
     */
    protected PlotModelTag(String name) {
        super(name);
    }
}
