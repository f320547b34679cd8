package com.tallezo.plot.controller;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.model.plot.Plot2DModel;

/**
 * Re-evaluates a smartplot: its formulas are plotted, and its listeners are told when an
 * evaluation starts and ends.
 */
public interface ISmartplotHandler {

    public void addUpdateListener(Plot2DModel.SmartPlotUpdateListener listener);

    public void removeUpdateListener(Plot2DModel.SmartPlotUpdateListener listener);

    public void insertFormula(Dag formula);

    public void insertFormula(String formula);

    public void removeEquation(Dag equation);
}
