package com.tallezo.mathdoc.view.plot;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the views drawn in a GL selection pass the names (ids) they are picked by, and finds
 * the view of a picked name.
 */
public class Plot3DSelectionIdentityManager {

    private static final Plot3DSelectionIdentityManager INSTANCE = new Plot3DSelectionIdentityManager();

    private final List<PlotView> views = new ArrayList<PlotView>();

    public static Plot3DSelectionIdentityManager getInstance() {
        return INSTANCE;
    }

    /**
     * The name of the view in this selection pass.
     */
    public synchronized int getViewID(PlotView view) {
        int index = views.indexOf(view);
        if (index < 0) {
            views.add(view);
            index = views.size() - 1;
        }
        return index;
    }

    /**
     * The view of the name, or null.
     */
    public synchronized PlotView identify(int id) {
        return id >= 0 && id < views.size() ? views.get(id) : null;
    }

    /**
     * Forgets the names, for the next selection pass.
     */
    public synchronized void reset() {
        views.clear();
    }
}
