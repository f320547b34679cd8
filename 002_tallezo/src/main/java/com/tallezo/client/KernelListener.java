package com.tallezo.client;

/**
 * Each kind of kernel event has its own handler, and none has a default body, so adding a method
 * here forces a change in every implementing class.
 */
public interface KernelListener
{
    // methods for processing kernel events
    abstract public boolean processText ( KernelEvent e );
    abstract public boolean processChar ( KernelEvent e );
    abstract public boolean processDebug ( KernelEvent e );
    abstract public boolean processStatus ( KernelEvent e );
    abstract public boolean processError ( KernelEvent e );
    abstract public boolean processWarning ( KernelEvent e );
    abstract public boolean processPlot ( KernelEvent e );
    abstract public boolean processSpreadsheet ( KernelEvent e );
    abstract public boolean processPlot3D ( KernelEvent e );
    abstract public boolean processSmartPlot( KernelEvent e );
    abstract public boolean processReadLine ( KernelEvent e );
    abstract public boolean processHelp ( KernelEvent e );
    abstract public boolean processRealMath(KernelEvent e);
    abstract public boolean processSet( KernelEvent e );
    abstract public boolean processComputationStateChange( KernelEvent e );

    // processing for fast Get command
    public abstract boolean processGet( KernelEvent e );

    // process for license kernel event
    abstract public boolean processLicense( KernelEvent e );

    // kernel I/O redirect
    abstract public boolean processRedirect( KernelEvent e );

    // kernel callbacks
    abstract public boolean processCallback( KernelEvent e );
    
    // methods for stream data
    abstract public boolean processStream( KernelEvent e );

    // method for system event
    abstract public boolean processSystem ( KernelEvent e );

    //method for content of maplet status, etc:
    abstract public boolean processMapletStatus ( KernelEvent e );
    
    // method for ADML
    abstract public boolean processAdml( KernelEvent e );
    
    // process for ACML kernel event
    abstract public boolean processAcml( KernelEvent e );
    
    // process for ACML plot kernel event
    abstract public boolean processAcmlPlot( KernelEvent e );
    // process for ACML 3D plot kernel event
    abstract public boolean processAcmlPlot3D( KernelEvent e );
    
    // process for Java command
    abstract public boolean processJava( KernelEvent e );

    // process for worksheet command
    abstract public boolean processWorksheet ( KernelEvent e );
    
    // commands for getting and setting components in GUI
    public boolean processComponentGet( KernelEvent e );
    /**
     * Interface methods are implicitly public and abstract, so these two are declared the same as
     * the rest without the keyword.
     */
    public boolean processComponentSet( KernelEvent e );

    // analog for EventThrower, for developing a a tree of
    // listeners, which aren't neccessarily in the hierarchy
    abstract public KernelListener getParentListener();

}
