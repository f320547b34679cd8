package com.tallezo.mathdoc.model.plot;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelCommunicationError;
import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelConnectionEvent;
import com.tallezo.client.KernelConnectionListener;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.builders.PlotFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The smartplot handler of a 2-D plot. It keeps the expressions the plot is drawn from; a
 * finished recalculation has the kernel plot them again over the plot's current range, on a
 * thread of its own, and the components of the plot that comes back take the place of the
 * plot's components. Its listeners hear when each evaluation starts and when it ends, also when
 * the kernel gives nothing that plots (the plot then stays as it was). With no expression there
 * is nothing to evaluate and the kernel is not asked.
 */
public class Plot2DSmartplotHandler extends KernelAdapter implements Plot2DModel.SmartplotHandlerInterface, KernelConnectionListener {

    private final Plot2DModel plot;
    private final List<Dag> expressions = new ArrayList<Dag>();
    private final List<Plot2DModel.SmartPlotUpdateListener> listeners = new CopyOnWriteArrayList<Plot2DModel.SmartPlotUpdateListener>();
    private int kernelID = -1;
    private KernelConnection connection = null;

    public Plot2DSmartplotHandler(Plot2DModel plot) {
        this.plot = plot;
    }

    public void addSmartplotUpdateListener(Plot2DModel.SmartPlotUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeSmartplotUpdateListener(Plot2DModel.SmartPlotUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps the expression and plots the expressions anew.
     */
    public void addExpressionDag(Dag expression) {
        if (expression != null) {
            synchronized (expressions) {
                expressions.add(expression);
            }
            recalculateSmartplotComponents(true);
        }
    }

    /**
     * Re-evaluates the expressions once a change is finished; the steps of a drag only move the
     * view.
     */
    public void recalculateSmartplotComponents(boolean finished) {
        final Dag[] current;
        synchronized (expressions) {
            current = expressions.toArray(new Dag[expressions.size()]);
        }
        if (finished && current.length > 0) {
            Thread evaluation = new Thread(new Runnable() {
                public void run() {
                    evaluate(current);
                }
            }, "Smartplot evaluation");
            evaluation.setDaemon(true);
            evaluation.start();
        }
    }

    private synchronized void evaluate(Dag[] current) {
        for (Plot2DModel.SmartPlotUpdateListener listener : listeners) {
            listener.notifyEvaluationStart();
        }
        try {
            Dag[] latest;
            synchronized (expressions) {
                latest = expressions.toArray(new Dag[expressions.size()]);
            }
            String command = plotCommand(latest);
            int id = command != null ? kernel() : -1;
            if (id >= 0) {
                PlotEvaluation evaluation = new PlotEvaluation(id, this, command);
                evaluation.process();
                Object result = evaluation.getResult();
                if (result instanceof Dag && DagUtil.isFunctionNamed((Dag) result, "PLOT")) {
                    replaceComponents((Dag) result);
                }
            }
        } catch (RuntimeException e) {
            WmiErrorLog.log(e);
        } finally {
            for (Plot2DModel.SmartPlotUpdateListener listener : listeners) {
                listener.notifyEvaluationEnd();
            }
        }
    }

    /**
     * plot([expressions], xmin .. xmax, view = [xmin .. xmax, ymin .. ymax]) over the plot's
     * range, or null when the range can't be read.
     */
    private String plotCommand(Dag[] current) {
        double[] range = null;
        if (WmiModelLock.readLock(plot, true)) {
            try {
                range = plot.getCanvasModel().getView(0).getRangeExtents();
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(plot);
            }
        }
        if (range == null) {
            return null;
        }
        StringBuilder command = new StringBuilder("plot([");
        for (int i = 0; i < current.length; i++) {
            command.append(i > 0 ? ", " : "").append(DagBuilder.lPrint(current[i]));
        }
        String x = range[0] + " .. " + range[1];
        return command.append("], ").append(x).append(", view = [").append(x).append(", ")
            .append(range[2]).append(" .. ").append(range[3]).append("]);").toString();
    }

    /**
     * The running kernel, started when there is none; -1 when it can't be started.
     */
    private int kernel() {
        KernelProxy proxy = KernelProxy.getInstance();
        if (kernelID < 0 || !proxy.isKernelConnectionValid(kernelID)) {
            int[] running = proxy.getKernelIDs();
            if (running.length > 0) {
                kernelID = running[0];
            } else {
                kernelID = proxy.getNextConnectionID(true);
                try {
                    proxy.createKernelConnection(this);
                } catch (KernelCommunicationError e) {
                    WmiErrorLog.log(new Exception(e.getMessage()));
                    kernelID = -1;
                }
            }
        }
        return kernelID;
    }

    /**
     * Puts the components of the plot the kernel gave in place of the plot's components; the
     * range shown stays.
     */
    private void replaceComponents(Dag result) {
        WmiMathDocumentModel doc = plot.getDocument();
        if (WmiModelLock.writeLock(doc, true)) {
            try {
                Plot2DModel fresh = (Plot2DModel) PlotFactory.createPlotModel(doc, result, null, new Plot2DContext());
                Plot2DViewModel source = fresh.getCanvasModel().getView(0);
                Plot2DViewModel target = plot.getCanvasModel().getView(0);
                for (int i = target.getChildCount() - 1; i >= 0; i--) {
                    if (target.getChild(i) instanceof AbstractPlot2DComponentModel) {
                        target.removeChild(i);
                    }
                }
                for (int i = 0; i < source.getChildCount(); i++) {
                    WmiModel child = source.getChild(i);
                    if (child instanceof AbstractPlot2DComponentModel) {
                        target.appendChild(child);
                    }
                }
                Plot2DLegendModel legend = plot.getLegendModel();
                if (legend != null) {
                    legend.createLegendEntries();
                }
                target.updateAxesTickmarks();
                doc.update(null);
            } catch (PlotException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(doc);
            }
        }
    }

    //
    // KernelConnectionListener
    //

    public int getKernelID() {
        return kernelID;
    }

    public void setConnection(KernelConnection connection) {
        this.connection = connection;
    }

    public KernelConnection getConnection() {
        return connection;
    }

    public void processConnection(KernelConnectionEvent event) {
    }

    public void processDisconnection(KernelConnectionEvent event) {
    }

    /**
     * One evaluation of the plot command; its result is the kernel's last answer.
     */
    private static class PlotEvaluation extends BlockingEvaluation {
        private final String command;

        PlotEvaluation(int kernelID, KernelListener parent, String command) {
            super(kernelID, parent);
            this.command = command;
        }

        protected String getCommand() {
            return command;
        }

        protected void update() {
        }
    }
}
