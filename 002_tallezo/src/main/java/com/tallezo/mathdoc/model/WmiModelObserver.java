package com.tallezo.mathdoc.model;

/**
 * This interface provides mechanisms for registering yourself with
 * a model so you know when changes occur. Observers can be registered
 * only once per model.
 * 
 * 
 */
public interface WmiModelObserver {

    /**
     * Get the next observer in the chain of observers of a single model
     * 
     * @return next observer in the chain
     */
    public WmiModelObserver getNextObserver();
    
    /**
     * Set the next observer of the chain of observers of a single model
     * 
     * @param observer next observer in the chain
     */
    public void setNextObserver(WmiModelObserver observer);

    /**
     * Called when you want to register yourself with a model as an
     * observer to listen for updates to the model.
     */
    public void registerObserver();
    
    /**
     * Called when you want to remove yourself as an observer so you 
     * do not get further updates from the model.
     */
    public void releaseObserver();}
