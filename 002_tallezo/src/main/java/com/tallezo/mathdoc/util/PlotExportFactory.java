package com.tallezo.mathdoc.util;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImageUtilities;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DContext;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.builders.PlotFactory;
import com.tallezo.mathdoc.view.PlotExportableView;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPlotView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.paint.PlotPSGraphics2D;
import com.tallezo.plot.controller.ISmartplotHandler;
import com.pietjonas.wmfwriter2d.WMF;
import com.pietjonas.wmfwriter2d.WMFGraphics2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Vector;

import org.freehep.graphics2d.PrintColor;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Exports plots to image and vector formats.
 */
public class PlotExportFactory {
    /**
     * Successfully exported this dag to the specified format.
     */
    public static final int EXPORT_SUCCESS = 0;
    /**
     * Unknown failure to export plot.
     */
    public static final int EXPORT_FAILURE_UNKNOWN = -1;
    /**
     * No view could be created from the dag passed in.
     */
    public static final int EXPORT_FAILURE_PLOT_PARSE_ERROR = 1;
    /**
     * The output stream threw an exception of some sort.
     */
    public static final int EXPORT_FAILURE_IO_ERROR = 2;
    /**
     * The requested format is not supported.
     */
    public static final int EXPORT_FAILURE_UNKNOWN_FORMAT = 3;

    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    // singleton
    private static PlotExportFactory instance = null;

    /**
     * Get an instance of PlotExportFactory.
     */
    public static PlotExportFactory getInstance() {
        // The instance is created on the first call, and later calls return the same one.
        if (instance == null) {
            instance = new PlotExportFactory();
        }

        return instance;
    }

    /**
     * Protected so that only getInstance() and subclasses create instances.
     */
    protected PlotExportFactory() {

    }

    /**
     * Given a string from the export options tell if it is a Dimension (width/height) option.
     */
    private static boolean isDimension(String dimStr) {
        // The match ignores case, so "Width" and "HEIGHT" count as dimensions.
        return WIDTH.equalsIgnoreCase(dimStr) || HEIGHT.equalsIgnoreCase(dimStr);
    }

    /**
     * Given a string in the same form as the export command parse out any format options.
     *
     * @param optionsStr may be null; width=# and height=# change the dimensions, all other options are returned.
     * @param dim        a Dimension instance which will hold the width and height to use for the export process.
     * @return parsed options expected to be passed to writePlot (or export)
     */
    public static Object[] parseOptions(String optionsStr, Dimension dim) {
        // Each returned entry is an Object[] holding {key} or {key, value} as trimmed Strings. dim
        // is changed only for width or height values that parse.
        Object[] options = null;
        Vector opts = new Vector();

        // parse out options
        if (optionsStr != null && optionsStr.length() > 0) {
            String w = null;
            String h = null;

            /*
             * for each option find the key/value pair
             */
            String[] pairs = optionsStr.split(",");
            for (int i = 0; i < pairs.length; i++) {
                // A pair with more than one "=" (e.g. "a=b=c") matches neither branch and is
                // dropped. String.split drops trailing empty strings, so "key=" yields one element
                // and is kept as a bare option, like "transparent".
                String[] strArr = pairs[i].split("=");

                if (strArr != null) {
                    if (strArr.length == 1) {
                        // Required for gif options
                        String str = strArr[0];
                        if (str != null) {
                            str = str.trim();
                            opts.add(new Object[]{str});
                        }
                    } else if (strArr.length == 2) {
                        String key = strArr[0];
                        String value = strArr[1];
                        if (key != null) {
                            key = key.trim();
                        }
                        if (value != null) {
                            value = value.trim();
                        }

                        /*
                         * Treat dimensions differently.
                         */
                        if (isDimension(key)) {
                            if (WIDTH.equalsIgnoreCase(key)) {
                                w = value;
                            } else { // HEIGHT
                                h = value;
                            }
                        } else if (key != null) {
                            if (value == null) {
                                opts.add(new Object[]{key});
                            } else {
                                opts.add(new Object[]{key, value});
                            }
                        }
                    }
                }
            }

            if (w != null) {
                try {
                    // The value is parsed as a double and truncated, so "640.9" gives 640 and
                    // "1e3" gives 1000. Text that is not a number leaves the caller's value in
                    // dim.
                    dim.width = (int) Double.parseDouble(w);
                } catch (NumberFormatException nfe) {
                    // Keep the existing width
                }
            }
            if (h != null) {
                try {
                    dim.height = (int) Double.parseDouble(h);
                } catch (NumberFormatException nfe) {
                    // Keep the existing height
                }
            }
        }

        /*
         * Collect the remaining options.
         */
        if (opts.size() > 0) {
            // Width and height are never included. If they were the only options, null is returned
            // rather than an empty array.
            options = opts.toArray();
        }

        return options;
    }

    /**
     * Write a specific plot from the supplied dag to the specified output stream in the designated format.
     *
     * @param output   an object such as an OutputStream, a File or a file name.
     * @return one of the EXPORT_ result codes
     */
    public synchronized int writePlot(String dagText, String format, Object output, int width, int height, boolean twoD, Object[] options) {
        Dag plotDag = null;

        try {
            plotDag = DagBuilder.createDag(dagText);
        } catch (java.io.IOException ioe) {
            // Error Reading dag
            WmiErrorLog.log(ioe);
            // A dag that cannot be read reports EXPORT_FAILURE_UNKNOWN, not
            // EXPORT_FAILURE_PLOT_PARSE_ERROR.
            return EXPORT_FAILURE_UNKNOWN;
        }

        // No update dag is passed, so smartplots are exported as they stand.
        return writePlot(plotDag, null, format, output, width, height, twoD, options);
    }

    /**
     * Write a specific plot from the supplied dag to the specified output stream in the designated format.
     * <p/>
     * More specifically use the plotDag to create a view based on the dimensions and write that view.
     *
     * @param updateDag will allow smartplot plots to update.  This method blocks until they finish.
     * @param output   an object such as an OutputStream, a File or a file name.
     * @return one of the EXPORT_ result codes
     */
    public synchronized int writePlot(Dag plotDag, Dag updateDag, String format, Object output, int width, int height, boolean twoD, Object[] options) {
        int res = EXPORT_SUCCESS;

        PlotExportableView view = createView(plotDag, updateDag, twoD, width, height);

        try {
            if (view != null) {
                res = export(view, format, output, options);
            } else {
                res = EXPORT_FAILURE_PLOT_PARSE_ERROR;
            }
        } catch (java.io.IOException ioe) {
            WmiErrorLog.log(ioe);
            res = EXPORT_FAILURE_IO_ERROR;
        } finally {
            // The view is released even when export throws.
            if (view != null) {
                view.release();
            }
        }

        return res;
    }

    /**
     * Create an empty document model to contain scratch plots.  This will then be passed to the DAG to view
     * factory.
     *
     * @return a WmiMathDocumentModel instance.
     */
    protected WmiMathDocumentModel createDocumentModel() {
        return (WmiMathDocumentModel) (new WmiMathDocumentView().getModel());
    }

    /**
     * Create a smartplot handler for 3D plots.
     * <p/>
     * In the base class a null value is returned.
     *
     * @return a smartplot handler, or null if none is available
     */
    protected ISmartplotHandler createAVSSmartplotHandler(final WmiPlotModel plotModel) {
        return null;
    }

    /**
     * Given a dag representing a plot then create an appropriate Model
     * and view for use when producing a WMF or an image.
     *
     * @return the view of the plot, or null if it could not be created
     */
    public synchronized PlotExportableView createView(Dag plotDag, Dag updateDag, boolean twoD, int width, int height) {
        // create document model for plots
        WmiMathDocumentModel docModel = createDocumentModel();

        WmiModel[] model = new WmiModel[1];
        PlotExportableView view = null;

        // For a dag of type 18, child 0 holds the plot type name and child 1 the plot itself. A
        // name ending in "3D" forces the 3D path whatever twoD says, and only child 1 is passed
        // on.
        if (plotDag.getType() == MapleNumbers.FUNCTION_CASE) {
            // Strip the type portion; a type ending in "3D" selects a 3D plot.
            String plotType = plotDag.getChild(0).getDataOnly();
            if (plotType != null && plotType.endsWith("3D")) {
                twoD = false;
            }
            plotDag = plotDag.getChild(1);
        }


        Integer w = new Integer(width);
        Integer h = new Integer(height);

        if (twoD) {
            // create a Plot2DModel
            final Plot2DContext context = new Plot2DContext();
            Plot2DModel plotModel = null;

            // If the write lock is not obtained or model creation fails, plotModel stays null. No
            // view is then made, and writePlot reports EXPORT_FAILURE_PLOT_PARSE_ERROR.
            if (WmiModelLock.writeLock(docModel, true)) {
                try {
                    plotModel = (Plot2DModel) PlotFactory.createPlotModel(docModel, plotDag, null, context);

                    /*
                     * Set the width/height of the plot model.
                     */
                    plotModel.addAttribute(WIDTH, w);
                    plotModel.addAttribute(HEIGHT, h);
                } catch (WmiNoWriteAccessException wnwe) {
                    wnwe.printStackTrace();
                } catch (PlotException pe) {
                    pe.printStackTrace();
                } finally {
                    WmiModelLock.writeUnlock(docModel);
                }
            }

            // Check to see if we have a smart plot that needs updating
            if (plotModel != null && updateDag != null) {
                // If we have a plot and a smartplot then we need to add the variable value substitutions
                final Plot2DModel.SmartplotHandlerInterface smartHandler = plotModel.getSmartHandler();
                if (smartHandler != null) {
                    Updater listener = new Updater();
                    smartHandler.addSmartplotUpdateListener(listener);
                    smartHandler.addExpressionDag(updateDag);

                    // Wait until the evaluation has ended
                    while (!listener.finished) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ie) {
                            // wake up and wait again
                        }
                    }

                    smartHandler.removeSmartplotUpdateListener(listener);
                }
            }

            model[0] = plotModel;
        } else {
            // create a WmiPlotModel
            if (WmiModelLock.writeLock(docModel, true)) {
                WmiPlotModel plotModel = new WmiPlotModel(docModel);

                try {
                    /*
                     * Set the width/height of the 3D plot model.
                     */
                    plotModel.addAttribute(WIDTH, w);
                    plotModel.addAttribute(HEIGHT, h);
                    plotModel.addAttribute("type", "three-dimensional");
                    plotModel.addAttribute("plot", plotDag);
                } catch (WmiNoWriteAccessException wnwe) {
                    wnwe.printStackTrace();
                } finally {
                    WmiModelLock.writeUnlock(docModel);
                }

                // Check to see if we have a smart plot that needs updating
                if (updateDag != null) {
                    // The base class returns null here, so a 3D update dag has no effect unless a
                    // subclass supplies a handler.
                    final ISmartplotHandler smartplotHandler = createAVSSmartplotHandler(plotModel);

                    if (smartplotHandler != null) {
                        Updater listener = new Updater();
                        smartplotHandler.addUpdateListener(listener);

                        plotModel.setSmartplotHandler(smartplotHandler);
                        plotModel.addExpression(updateDag);

                        // This is the same unbounded wait as in the 2D case. It returns only after
                        // the handler signals the end of evaluation.
                        while (!listener.finished) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ie) {
                                // wake up and wait again
                            }
                        }

                        smartplotHandler.removeUpdateListener(listener);
                    }
                }

                plotModel.getModelProxy();
                model[0] = plotModel;
            }
        }

        // Update the document model so the new plot models are processed
        if (WmiModelLock.writeLock(docModel, true)) {
            try {
                // This runs after the plot model exists and before the view is created, so the
                // view factory sees the processed model.
                docModel.update(null);
            } catch (WmiNoUpdateAccessException wnue) {
                wnue.printStackTrace();
            } finally {
                WmiModelLock.writeUnlock(docModel);
            }
        }

        if (model[0] != null) {
            // Get the document view, if possible, that contains the model
            WmiMathDocumentView mdview = getDocumentView(docModel);

            // Get a view factory that can be used to create new views from the model
            final WmiViewFactory viewFactory = mdview == null ? new WmiIndexedViewFactory() : mdview.getViewFactory();

            // Get the view for the plot model that we created
            if (viewFactory != null && WmiModelLock.readLock(docModel, true)) {
                try {
                    // The view must also be a WmiGenericView and a WmiPositionedView because of
                    // the casts below. It is updated before it is laid out, so the layout uses
                    // current model data.
                    view = (PlotExportableView) viewFactory.createView(model[0], null);

                    if (view != null) {
                        view.invalidate(WmiView.LAYOUT_VALIDITY);
                        final WmiGenericView gview = (WmiGenericView) view;
                        gview.updateView();
                        final WmiPositionedView pview = (WmiPositionedView) view;
                        pview.layoutView();
                    }
                } catch (WmiNoReadAccessException wnrae) {
                    wnrae.printStackTrace();
                } finally {
                    WmiModelLock.readUnlock(docModel);
                }
            }
        }

        return view;
    }

    /*
     * Find a view in the model's observer list which is a
     * WmiMathDocumentView, if possible.
     */
    private static WmiMathDocumentView getDocumentView(WmiMathDocumentModel docModel) {
        // Walks the observer chain to the first WmiMathDocumentView, or asks a WmiView for its
        // document view. Returns null when the chain ends without one, and createView then falls
        // back to a WmiIndexedViewFactory.
        WmiModelObserver observer = docModel.getObserver();
        WmiMathDocumentView docView = null;

        boolean done = false;
        do {
            if (observer instanceof WmiMathDocumentView) {
                docView = (WmiMathDocumentView) observer;
                done = true;
            } else if (observer instanceof WmiView) {
                docView = ((WmiView) observer).getDocumentView();
                done = docView != null;
            } else if (observer != null) {
                observer = observer.getNextObserver();
            } else {
                done = true;
            }
        } while (!done);

        return docView;
    }

    /**
     * Writes out the specified format to the specified output object.
     *
     * @param output an object such as an OutputStream, a File or a file name.
     * @return one of the EXPORT_ result codes
     */
    public synchronized int export(PlotExportableView view, String format, Object output) throws IOException {
        return export(view, format, output, null);
    }

    /**
     * Writes out the specified format to the specified output object.
     *
     * @param output  an object such as an OutputStream, a File or a file name.
     * @return one of the EXPORT_ result codes
     */
    public synchronized int export(PlotExportableView view, String format, Object output, Object[] options) throws IOException {
        int res = EXPORT_FAILURE_UNKNOWN;

        if (view != null) {
            OutputStream output2write = null;

            if (format != null) {
                // Lower-casing makes the exporter lookup case-insensitive. A null format finds no
                // exporter and gives EXPORT_FAILURE_UNKNOWN_FORMAT.
                format = format.toLowerCase();
            }

            boolean closeOutput = true;

            // A stream supplied by the caller stays open and belongs to the caller. Streams opened
            // here from a File or a file name are closed after the export. Any other output type
            // returns EXPORT_FAILURE_UNKNOWN.
            if (output instanceof OutputStream) {
                output2write = (OutputStream) output;
                closeOutput = false;
            } else if (output instanceof File) {
                output2write = new FileOutputStream((File) output);
            } else if (output instanceof String) {
                output2write = new FileOutputStream((String) output);
            }

            if (output2write != null) {
                try {
                    // Find the proper Exporter for the format
                    ImageExporter exporter = getExporter(format);

                    if (exporter != null) {
                        // PLOT-tagged views are WmiPlotView instances and are initialized before
                        // any exporter draws them.
                        if (view.getModel() != null && view.getModel().getTag() == WmiModelTag.PLOT) {
                            WmiPlotView plotView = (WmiPlotView) view;
                            plotView.forceInitialize();
                        }
                        res = exporter.export(view, output2write, options);
                    } else {
                        res = EXPORT_FAILURE_UNKNOWN_FORMAT;
                    }

                } finally {
                    if (closeOutput) {
                        output2write.close();
                    }
                }
            } // Else output isn't set, just fall through and return
        } // else result is Plot View is null

        return res;
    }


    /**
     * This method should be implemented by each of the nested classes, so that PlotExportFactory only needs to
     * call this method.
     */
    private static abstract class ImageExporter {
        /**
         * CommonFormatExporter passes this format name ("JPEG", "BMP" or "PNG") to
         * WmiImageUtilities.exportToFormat. The other exporters store it without reading it.
         */
        protected String format;

        protected ImageExporter(String format) {
            this.format = format;
        }

        public abstract int export(PlotExportableView view, OutputStream output, Object[] options) throws IOException;
    }

    private static class Updater implements Plot2DModel.SmartPlotUpdateListener {
        /**
         * Set once the smartplot evaluation ends. createView polls this flag.
         */
        public volatile boolean finished = false;

        @Override
        public void notifyEvaluationEnd() {
            finished = true;
        }

        @Override
        public void notifyEvaluationStart() {
        }
    }

    /**
     * Exports Plot2D views into Portable Document Format.
     */
    private static class PdfExporter extends ImageExporter {
        protected PdfExporter() {
            super("pdf");
        }

        public int export(PlotExportableView view, OutputStream output, Object[] options) throws IOException {
            int retVal = EXPORT_FAILURE_UNKNOWN;

            if (view != null && output != null) {
                if (view.getModel().getTag() == WmiModelTag.PLOT) {
                    WmiPlotView plotView = (WmiPlotView) view;

                    // A null result from exportToPDF is reported as a failure.
                    retVal = plotView.exportToPDF(output) == null ? EXPORT_FAILURE_UNKNOWN : EXPORT_SUCCESS;
                } else {
                    Plot2DView plotView = (Plot2DView) view;

                    int width = plotView.getWidth();
                    int height = plotView.getHeight();

                    // Parse options if there are some
                    if (options != null && options.length > 0) {
                        boolean widthIsSet = false;
                        boolean heightIsSet = false;

                        for (int i = 0; i < options.length; i++) {
                            if (options[i] instanceof Object[]) {
                                Object[] nv = (Object[]) options[i];
                                if (nv.length > 1) {   // Allow for options without values
                                    String param = String.valueOf(nv[0]);
                                    // Only the first width and the first height option are used,
                                    // and each value must be a Number. Options from parseOptions
                                    // never carry width or height and hold only String values, so
                                    // with them the page is the view size.
                                    if (!widthIsSet && WIDTH.equalsIgnoreCase(param)) { // Set the width of the plot
                                        try {
                                            width = ((Number) nv[1]).intValue();
                                            widthIsSet = true;
                                        } catch (ClassCastException e) {
                                            WmiErrorLog.log(e);
                                        }
                                    } else if (!heightIsSet && HEIGHT.equalsIgnoreCase(param)) { // Set the height of the plot
                                        try {
                                            height = ((Number) nv[1]).intValue();
                                            heightIsSet = true;
                                        } catch (ClassCastException e) {
                                            WmiErrorLog.log(e);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    retVal = export(plotView, output, width, height);
                }
            }

            return retVal;
        }

        private int export(Plot2DView plotView, OutputStream output, int width, int height) {
            PrintStream ps = new PrintStream(output);
            // The page size comes from width and height options when given, otherwise from the
            // view.
            Dimension wantedPageSize = new Dimension(width, height);

            PDFGraphics2D pdfGraphics = new PDFGraphics2D(ps, wantedPageSize);
            pdfGraphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            WmiRenderPath renderPath = new WmiRenderPath(plotView.getDocumentView());
            renderPath.drawStringsWithGlyphVectors(false);
            renderPath.setScreenDraw(false);

            // drawBounds uses the view size, independent of the requested page size.
            Rectangle drawBounds = new Rectangle(plotView.getWidth(), plotView.getHeight());
            UserProperties userProperties = new UserProperties(PDFGraphics2D.getDefaultProperties());
            userProperties.setProperty(PDFGraphics2D.ORIENTATION, "Portrait");
            pdfGraphics.setProperties(userProperties);

            pdfGraphics.startExport();
            // Center the plot on the page; a plot shown in a document draws itself at its offset there
            double xTrans = (double) ((wantedPageSize.width - plotView.getWidth()) / 2);
            double yTrans = (double) ((wantedPageSize.height - plotView.getHeight()) / 2);
            pdfGraphics.translate(xTrans - plotView.getHorizontalOffset(), yTrans - plotView.getVerticalOffset());

            plotView.draw(pdfGraphics, renderPath, drawBounds);
            pdfGraphics.endExport();

            return EXPORT_SUCCESS;
        }
    }

    private static class WmfExporter extends ImageExporter {
        protected WmfExporter() {
            super("wmf");
        }

        public int export(PlotExportableView view, OutputStream output, Object[] options) throws IOException {
            int retVal = EXPORT_FAILURE_UNKNOWN;

            if (view != null && output != null) {
                if (view.getModel().getTag() == WmiModelTag.PLOT) {
                    // 3D
                    WmiPlotView plotView = (WmiPlotView) view;

                    retVal = plotView.exportToWMF(output) == null ? EXPORT_FAILURE_UNKNOWN : EXPORT_SUCCESS;
                } else {    // 2D
                    Plot2DView plotView = (Plot2DView) view;

                    WMF plotFile = new WMF();

                    int imgWidth = plotView.getWidth();
                    int imgHeight = plotView.getHeight();

                    WMFG wmfg2d = new WMFG(plotFile, imgWidth, imgHeight);

                    WmiRenderPath renderPath = new WmiRenderPath(plotView.getDocumentView());
                    renderPath.setCloneGCForClip(true);
                    renderPath.drawStringsWithGlyphVectors(false);
                    renderPath.setScreenDraw(false);

                    plotView.draw(wmfg2d, renderPath, plotView.getBounds());

                    // Writes a placeable WMF that covers the view's full width and height from the
                    // origin.
                    plotFile.writePlaceableWMF(output, 0, 0, imgWidth, imgHeight, 150);

                    retVal = EXPORT_SUCCESS;
                }
            }

            return retVal;
        }
    }

    /**
     * Export the view to a Graphics Interchange Format (GIF) file.
     */
    private static class GifImageExporter extends ImageExporter {
        public GifImageExporter() {
            super("gif");
        }

        public int export(PlotExportableView view, OutputStream os, Object[] options) throws IOException {
            int res = EXPORT_FAILURE_UNKNOWN;

            try {
                if (view != null && os != null) {
                    // These defaults apply when no option overrides them: up to 256 colors,
                    // opaque, delay 100.
                    int maxColors = 256;
                    boolean transparency = false;
                    int delay = 100;

                    if (options != null && options.length > 0) {
                        // determine delay, colors and transparency; ignore values that aren't numbers
                        for (int i = 0; i < options.length; i++) {
                            if (options[i] != null && options[i] instanceof Object[]) {
                                Object[] curOpt = (Object[]) options[i];
                                if (curOpt.length == 2) { // probably is a (name,value) pair
                                    String name = String.valueOf(curOpt[0]);
                                    if (name.equalsIgnoreCase("delay")) {
                                        try {
                                            // A non-numeric value is logged and the default is
                                            // kept.
                                            delay = Integer.parseInt(String.valueOf(curOpt[1]));
                                        } catch (NumberFormatException nfe) {
                                            WmiErrorLog.log(nfe);
                                        }
                                    } else if (name.equalsIgnoreCase("colors")) {
                                        try {
                                            maxColors = Integer.parseInt(String.valueOf(curOpt[1]));
                                        } catch (NumberFormatException nfe) {
                                            WmiErrorLog.log(nfe);
                                        }
                                    } else if (name.equalsIgnoreCase("transparent")) {
                                        // Boolean.valueOf accepts only "true" in any case, so
                                        // "transparent=yes" turns transparency off. The bare
                                        // "transparent" option turns it on.
                                        transparency = Boolean.valueOf(String.valueOf(curOpt[1])).booleanValue();
                                    }
                                } else if (curOpt.length == 1) {
                                    if (String.valueOf(curOpt[0]).equalsIgnoreCase("transparent")) {
                                        transparency = true;
                                    }
                                }
                            }
                        }
                    }

                    if (view.isAnimation()) {
                        int direction = PlotExportableView.DIRECTION_FORWARDS;

                        if (WmiModelLock.readLock(view.getModel(), true)) {
                            try {
                                direction = view.getAnimationDirection();
                                // Animation settings from the view replace any delay option. For
                                // example, 4 fps gives a delay of 25 and 3 fps gives 33. If the
                                // read lock is not obtained, direction stays 1 and the option delay
                                // is kept.
                                delay = (int) (100.0 / view.getAnimationFPS());
                            } finally {
                                WmiModelLock.readUnlock(view.getModel());
                            }
                        }

                        if (WmiImageUtilities.exportToGIF(view.getAllFrames(transparency), direction, delay, os, maxColors)) {
                            res = EXPORT_SUCCESS;
                        }
                    } else {
                        BufferedImage image = view.getCurrentImage(transparency);
                        BufferedImage frameArr[] = {image};

                        // A still image is written as a single frame without a delay value.
                        if (WmiImageUtilities.exportToGIF(frameArr, 1, os, maxColors)) {
                            res = EXPORT_SUCCESS;
                        }
                    }
                }
            } catch (WmiNoReadAccessException wnrae) {
                WmiErrorLog.log(wnrae);
            }

            return res;
        }
    }

    private static HashMap exporters = null;

    private static ImageExporter getExporter(String format) {
        // The map is built on first use. Keys are lower case to match the lower-cased format in
        // export. jpg and jpeg share one exporter, as do eps and ps.
        if (exporters == null) {
            exporters = new HashMap();

            CommonFormatExporter jpgExporter = new CommonFormatExporter("JPEG");
            exporters.put("jpg", jpgExporter);
            exporters.put("jpeg", jpgExporter);
            exporters.put("bmp", new CommonFormatExporter("BMP"));
            exporters.put("png", new CommonFormatExporter("PNG"));


            PostscriptExporter postscriptExporter = new PostscriptExporter();
            exporters.put("eps", postscriptExporter);
            exporters.put("ps", postscriptExporter);

            exporters.put("gif", new GifImageExporter());

            exporters.put("wmf", new WmfExporter());

            exporters.put("pdf", new PdfExporter());
        }

        return (ImageExporter) exporters.get(format);
    }

    private static class WMFG extends WMFGraphics2D {
        public WMFG(WMF wmf, int width, int height) {
            super(wmf, width, height);
        }

        protected WMFG(WMFG other) {
            super(other);
        }

        public void drawPolyline(int[] x, int[] y, int len) {
            if (len > 0) {
                GeneralPath path = new GeneralPath();

                path.moveTo(x[0], y[0]);
                for (int i = 1; i < len; i++) {
                    path.lineTo(x[i], y[i]);
                }

                Shape transShape = getTransform().createTransformedShape(path);
                Shape currentClip = getClip();

                // Draw segment by segment when the polyline is not fully inside the clip
                if (currentClip == null || currentClip.contains(transShape.getBounds())) {
                    draw(path);
                } else {
                    for (int i = 0; i < len - 1; i++) {
                        drawLine(x[i], y[i], x[i + 1], y[i + 1]);
                    }
                }
            }
        }

        /**
         * Returning a WMFG keeps the drawPolyline override in graphics derived through create().
         */
        public Graphics create() {
            return new WMFG(this);
        }
    }

    private static class CommonFormatExporter extends ImageExporter {
        public CommonFormatExporter(String format) {
            super(format);
        }

        public int export(PlotExportableView view, OutputStream os, Object[] options) throws IOException {
            int res = EXPORT_FAILURE_UNKNOWN;

            if (view != null && os != null) {
                // A couple things to make sure we're up-to-date
                if (view instanceof WmiPlotView) {
                    WmiPlotView plot = (WmiPlotView) (view);
                    plot.forceInitialize();
                }

                BufferedImage image = view.getCurrentImage();
                boolean result = WmiImageUtilities.exportToFormat(image, os, this.format);

                if (result) {
                    res = EXPORT_SUCCESS;
                }
            }

            return res;
        }
    }

    private static class PostscriptExporter extends ImageExporter {
        /*
         * Option used to include (or not include) a border for a graphic
         */
        private static final String NOBORDER = "noborder";

        public PostscriptExporter() {
            super("eps");
        }

        public int export(PlotExportableView view, OutputStream output, Object[] options) {
            int retVal = EXPORT_FAILURE_UNKNOWN;

            // Only take a read lock if the model isn't already locked
            final boolean hasLock = WmiModelLock.hasLock(view.getModel(), WmiModelLock.READ_LOCK);
            // A read lock is taken on the document only when no lock is already held. The unlock
            // flag records whether this method must release it.
            final boolean unlock = !hasLock && WmiModelLock.readLock(view.getModel().getDocument(), true);

            if (hasLock || unlock) {
                try {
                    final Rectangle plotSize = view.getDrawingBounds();
                    final int width = plotSize.width;
                    final int height = plotSize.height;

                    final PlotPSGraphics2D ps = new PlotPSGraphics2D(output, new Dimension(width, height));
                    // Exporting starts in mode 0. A "color" option in setOptions can replace it
                    // before export starts.
                    ps.setColorMode(PrintColor.COLOR);

                    final UserProperties userProperties = new UserProperties(PSGraphics2D.getDefaultProperties());
                    userProperties.setProperty(PSGraphics2D.BACKGROUND, "true");
                    userProperties.setProperty(PSGraphics2D.BACKGROUND_COLOR,
                            view.getDocumentView().getBackground());
                    setOptions(ps, userProperties, options);
                    ps.setProperties(userProperties);

                    ps.startExport();

                    final WmiRenderPath renderPath = new WmiRenderPath(view.getDocumentView());
                    renderPath.setScreenDraw(false);
                    renderPath.setCloneGCForClip(true);
                    renderPath.drawStringsWithGlyphVectors(false);

                    final Rectangle bounds = plotSize;
                    // Plot2DView draws against the document view bounds, while the border uses the
                    // plot's drawing bounds.
                    final Rectangle renderSize = view.getDocumentView().getBounds();

                    if (view instanceof Plot2DView) {
                        // a plot shown in a document draws itself at its offset there
                        Point offset = new Point(((Plot2DView) view).getHorizontalOffset(), ((Plot2DView) view).getVerticalOffset());
                        ps.translate(-offset.x, -offset.y);
                        ((Plot2DView) view).draw(ps, renderPath, renderSize);
                        ps.translate(offset.x, offset.y);
                    } else if (view instanceof WmiPlotView) {
                        ((WmiPlotView) view).print(ps);
                    }

                    final boolean noborder = ps.isProperty(NOBORDER);
                    if (!noborder) {
                        ps.setColor(Color.black);
                        // The border is drawn after the plot so it lies on top. The -1 keeps the
                        // right and bottom edges inside the bounds, e.g. a 400x300 plot gets a
                        // rectangle from (0,0) to (399,299).
                        ps.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
                    }

                    ps.endExport();

                    retVal = EXPORT_SUCCESS;
                } catch (java.lang.Exception e) {
                    WmiErrorLog.log(e);
                } finally {
                    if (unlock) {
                        WmiModelLock.readUnlock(view.getModel());
                    }
                }
            }

            return retVal;
        }


        private void setOptions(PlotPSGraphics2D ps, UserProperties userProperties, Object[] options) {
            if (userProperties == null) {
                return;
            }

            // Every PostScript export turns off FreeHEP warnings and errors and embeds fonts as
            // Type3.
            userProperties.setProperty(AbstractVectorGraphicsIO.EMIT_WARNINGS, Boolean.toString(false));
            userProperties.setProperty(AbstractVectorGraphicsIO.EMIT_ERRORS, Boolean.toString(false));

            userProperties.setProperty(PSGraphics2D.EMBED_FONTS, "true");

            userProperties.setProperty(PSGraphics2D.EMBED_FONTS_AS, "Type3");

            // noborder is a custom property
            userProperties.setProperty(NOBORDER, "true");

            // A null options array means portrait. Any options array, even one without orientation
            // entries, defaults to landscape. A "landscape" or "portrait" option overrides that,
            // and the last one wins.
            if (options == null) {
                userProperties.setProperty(PSGraphics2D.ORIENTATION, "Portrait");
            } else {
                userProperties.setProperty(PSGraphics2D.ORIENTATION, "Landscape");

                for (int i = 0, len = options.length; i < len; i++) {
                    String[] kv = getOption(options[i], null);

                    if (NOBORDER.equalsIgnoreCase(kv[0])) {
                        boolean nob = true;

                        if (kv[1] != null) {
                            // Boolean.parseBoolean treats anything but "true" (any case) as false.
                            // A bare "noborder" means true.
                            nob = Boolean.parseBoolean(kv[1]);
                        }

                        userProperties.put((Object) NOBORDER, (Object) Boolean.toString(nob));
                    } else if ("color".equalsIgnoreCase(kv[0]) || "colour".equalsIgnoreCase(kv[0])) {
                        int colorMode = PrintColor.COLOR;

                        if (kv[1] != null) {
                            if (kv[1].equalsIgnoreCase("none")) {
                                colorMode = PrintColor.BLACK_AND_WHITE;
                            } else if (kv[1].indexOf("grey") > -1 || kv[1].indexOf("gray") > -1) {
                                colorMode = PrintColor.GRAYSCALE;
                            }
                        }

                        ps.setColorMode(colorMode);
                    } else if ("landscape".equalsIgnoreCase(kv[0])) {
                        userProperties.put((Object) PSGraphics2D.ORIENTATION, "Landscape");
                    } else if ("portrait".equalsIgnoreCase(kv[0])) {
                        userProperties.put((Object) PSGraphics2D.ORIENTATION, "Portrait");
                    }
                }
            }
        }

        /**
         * Normalizes an option into {name, value}. A null option gives {"", null}, a non-array
         * gives {text, null}, and an array uses its first two elements. A passed array shorter
         * than 2 is copied into a new one, and both slots are always reset.
         */
        private String[] getOption(Object obj, String[] res) {
            if (res == null) {
                res = new String[]{"", null};
            } else if (res.length < 2) {
                String[] res2 = new String[2];
                System.arraycopy(res, 0, res2, 0, res.length);

                res = res2;
            }

            // result is a String array holding the option name in [0] and its value (or null) in [1]
            res[0] = "";
            res[1] = null;

            if (obj != null) {
                if (obj instanceof Object[]) {
                    Object[] oArr = (Object[]) obj;

                    if (oArr.length > 0) {
                        if (oArr[0] != null) {
                            res[0] = String.valueOf(oArr[0]);  //prevent null pointers
                        }

                        if (oArr.length > 1 && oArr[1] != null) {
                            res[1] = String.valueOf(oArr[1]);//prevent null pointers
                        }
                    }
                } else {
                    res[0] = String.valueOf(obj); //prevent null pointers
                }
            }

            return res;
        }
    }
}
