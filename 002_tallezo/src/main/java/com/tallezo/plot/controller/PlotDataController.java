/*
 * Keeps the PlotManager given to setModel and a list of PlotDataCtrListener objects that the
 * plot's mouse actions are meant for.
 */
package com.tallezo.plot.controller;

import com.tallezo.plot.PlotManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a plot's data to the listeners of its mouse actions.
 */
public class PlotDataController {

    private PlotManager model;
    private final List<PlotDataCtrListener> listeners = new ArrayList<PlotDataCtrListener>();

    public void setModel(PlotManager model) {
        this.model = model;
    }

    public void addCtrListener(PlotDataCtrListener listener) {
        // A listener already in the list is not added again, so each appears at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCtrListener(PlotDataCtrListener listener) {
        listeners.remove(listener);
    }
}
