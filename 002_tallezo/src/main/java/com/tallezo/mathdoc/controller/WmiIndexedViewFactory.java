package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * <code>WmiIndexedViewFactory</code> is an implementation of the
 * <code>WmiAbstractViewFactory</code> class that uses an ArrayList to hold
 * its registered <code>WmiViewBuilder</code>s and <code>WmiController</code>s.
 * The look up of this class associates a <code>WmiModelTag</code> ID
 * to its corresponding element in the ArrayLists.
 * 
 */
public class WmiIndexedViewFactory extends WmiAbstractViewFactory
{
    /**
     * The position in each list is the tag ID; unregistered IDs hold null.
     */
    private ArrayList viewList;
    private ArrayList controllerList;

    /**
     * @inheritDoc
     */
    protected void initialize()
    {
        viewList = new ArrayList();
        controllerList = new ArrayList();
    }

    /**
     * @inheritDoc
     */
    protected Object getBuilder(WmiModelTag tag)
    {
        int id = tag.getID();
        Object builder = null;
        // IDs outside the list give a null builder instead of throwing.
        if (id >= 0 && id < viewList.size()) {
            builder = viewList.get(id);
        }
        return builder;
    }

    /**
     * @inheritDoc
     */
    public WmiController getController(WmiView view)
    {
        WmiController controller = null;

        WmiModel model = (view != null) ? view.getModel() : null;
        if (model != null) {
            WmiModelTag tag = model.getTag();

            int id = tag.getID();
            // IDs past the end of the list mean no controller for that tag.
            if (id < controllerList.size()) {
                WmiControllerBuilder builder = (WmiControllerBuilder)controllerList.get(id);
                if (builder != null) {
                    controller = builder.createController();
                }
            }
        }

        return controller;
    }

    /**
     * @inheritDoc
     */
    public void addViewMapping(WmiModelTag tag, WmiViewBuilder builder)
    {
        insert(viewList, tag, builder);
    }

    /**
     * @inheritDoc
     */
    public void addViewMapping(WmiModelTag tag, Constructor c)
    {
        insert(viewList, tag, c);
    }    

    /**
     * @inheritDoc
     */
    public void addControllerMapping(WmiModelTag tag, WmiControllerBuilder builder)
    {
        // The assertion only runs when assertions are enabled; otherwise a null builder is stored.
        assert builder != null : "invalid builder for " + tag;
        insert(controllerList, tag, builder);
    }

    /**
     * This routine inserts a new item into an ArrayList, filling in any skipped
     * positions with null if the desired 'id' is greater than the current size
     * of the ArrayList. Any items being overwritten will be garbage collected.
     * 
     * @param list
     *            The ArrayList to insert into.
     * @param tag
     *            The tag whose ID is the position in the ArrayList that
     *            'value' is to be inserted at.
     * @param value
     *            The item to be inserted into the ArrayList.
     */
    private void insert(ArrayList list, WmiModelTag tag, Object value)
    {
        // Model tag ids are non-negative indices into this list.
        int id = tag.getID();
        // Pad with nulls up to the ID, e.g. size 3 and ID 5 add slots 3, 4 and 5 before the set; a
        // negative ID adds nothing and set throws IndexOutOfBoundsException.
        for (int i = list.size(); i <= id; i++) {
            list.add(null);
        }
        // An existing entry at this ID is replaced.
        list.set(id, value);
    }

    public WmiViewFactory copyFactory()
    {
        // The cloned lists are new, so later mappings on the copy do not change this factory, but
        // both share the same builder objects, except the drawing controller builder, which reads
        // its own factory's root: the copy gets one of its own.
        WmiIndexedViewFactory factory = (WmiIndexedViewFactory)super.copyFactory();
        factory.viewList = (ArrayList)viewList.clone();
        factory.controllerList = (ArrayList)controllerList.clone();
        WmiControllerBuilder drawingController = factory.new DrawingControllerBuilder();
        for (int i = 0; i < controllerList.size(); i++) {
            if (controllerList.get(i) instanceof DrawingControllerBuilder) {
                factory.controllerList.set(i, drawingController);
            }
        }

        return factory;
    }

    public void releaseFactory()
    {
        // The null checks let release run more than once; after it, lookups on this factory throw
        // NullPointerException.
        if (viewList != null) {
            viewList.clear();
            viewList = null;
        }

        if (controllerList != null) {
            controllerList.clear();
            controllerList = null;
        }

        super.releaseFactory();
    }
}
