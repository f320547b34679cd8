/*
 * Maps model tags to view builders or constructors and to controller builders, each in its own
 * hash map. getController follows a view to its model's tag and asks the registered builder for a
 * controller, while getBuilder returns the view entry for a tag. Both maps are created by
 * initialize, so it must run before any mapping is added or looked up. copyFactory gives the copy
 * its own maps.
 */
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * <code>WmiHashedViewFactory</code> is an implementation of the
 * <code>WmiAbstractViewFactory</code> class that uses a HashMap to lookup
 * registered <code>WmiViewBuilders</code> and <code>WmiController</code>s
 * based on their corresponding <code>WmiModelTags</code>.
 * 
 */
@SuppressWarnings("unchecked")
public class WmiHashedViewFactory extends WmiAbstractViewFactory
{
    /**
     * Values are either WmiViewBuilder or Constructor objects; mapping a tag again replaces its
     * earlier entry.
     */
    private HashMap viewMap;
    private HashMap controllerMap;

    /**
     * @inheritDoc
     */
    public WmiController getController(WmiView view)
    {
        WmiController controller = null;

        if (view != null) {
            WmiModel model = view.getModel();
            if (model != null) {
                WmiModelTag tag = model.getTag();
                // An unregistered tag gives null here, so the method returns null instead of
                // failing.
                WmiControllerBuilder builder = (WmiControllerBuilder)controllerMap.get(tag);
                if (builder != null) {
                    // Each call builds a new controller; nothing is cached per tag.
                    controller = builder.createController();
                }
            } else {
                // A null view simply yields null, but a view without a model is treated as a
                // caller error.
                throw new IllegalArgumentException("getController() received a view with a null model:" + view);
            }
        }
        return controller;
    }

    /**
     * @inheritDoc
     */
    protected void initialize()
    {
        viewMap = new HashMap();
        controllerMap = new HashMap();
    }

    /**
     * @inheritDoc
     */
    public void addViewMapping(WmiModelTag tag, WmiViewBuilder builder)
    {
        viewMap.put(tag, builder);
    }

    /**
     * @inheritDoc
     */
    public void addViewMapping(WmiModelTag tag, Constructor c)
    {
        viewMap.put(tag, c);
    }    

    /**
     * @inheritDoc
     */
    public void addControllerMapping(WmiModelTag tag, WmiControllerBuilder builder)
    {
        controllerMap.put(tag, builder);
    }

    /**
     * @inheritDoc
     */
    protected Object getBuilder(WmiModelTag tag)
    {
        return viewMap.get(tag);
    }

    public WmiViewFactory copyFactory()
    {
        // As in WmiIndexedViewFactory: the copy gets maps of its own and a drawing controller
        // builder of its own, which reads the copy's root.
        WmiHashedViewFactory factory = (WmiHashedViewFactory)super.copyFactory();
        // The clone is shallow, so both factories share the builder objects held in the maps.
        factory.viewMap = (HashMap)viewMap.clone();
        factory.controllerMap = (HashMap)controllerMap.clone();
        WmiControllerBuilder drawingController = factory.new DrawingControllerBuilder();
        // Iterating this factory's map while writing to the copy's avoids changing the map being
        // iterated; every drawing entry in the copy gets the same new builder.
        for (Object tag : controllerMap.keySet()) {
            if (controllerMap.get(tag) instanceof DrawingControllerBuilder) {
                factory.controllerMap.put(tag, drawingController);
            }
        }

        return factory;
    }
}
