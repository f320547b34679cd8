/*
 * Implements every KernelListener callback shown here as a no-op that returns false and leaves the
 * event unchanged, and reports no parent listener. Subclasses override only the event kinds they
 * act on and inherit these defaults for the rest. The class declares no fields.
 */
package com.tallezo.client;

/**
 *  This adapter provides an empty implementation of the KernelListener
 *  interface, so that subclasses can avoid having to implement methods
 *  that they don't use.
 */
public class KernelAdapter implements KernelListener {

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processText(com.tallezo.client.KernelEvent)
     */
    public boolean processText(KernelEvent event) {
        // Returns false without reading the event, so no text is ever built; KernelEvent.getText
        // is what triggers the lazy conversion from Dag to text.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processChar(com.tallezo.client.KernelEvent)
     */
    public boolean processChar(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processDebug(com.tallezo.client.KernelEvent)
     */
    public boolean processDebug(KernelEvent event) {
        // Debug events are declined the same way; nothing is written back, so the event's response
        // for the kernel stays null as its constructor set it.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processStatus(com.tallezo.client.KernelEvent)
     */
    public boolean processStatus(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processError(com.tallezo.client.KernelEvent)
     */
    public boolean processError(KernelEvent event) {
        // Errors and warnings get the same silent default, and this default neither shows nor
        // records them.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processWarning(com.tallezo.client.KernelEvent)
     */
    public boolean processWarning(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processSpreadsheet(com.tallezo.client.KernelEvent)
     */
    public boolean processSpreadsheet(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processPlot(com.tallezo.client.KernelEvent)
     */
    public boolean processPlot(KernelEvent event) {
        // Plot, 3D plot and smart plot events are ignored, and their Dag is not even parsed,
        // because buildDAG runs only when getDag or getText is called.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processPlot3D(com.tallezo.client.KernelEvent)
     */
    public boolean processPlot3D(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processSmartPlot(com.tallezo.client.KernelEvent)
     */
    public boolean processSmartPlot(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processHelp(com.tallezo.client.KernelEvent)
     */
    public boolean processHelp(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processReadLine(com.tallezo.client.KernelEvent)
     */
    public boolean processReadLine(KernelEvent event) {
        // No input line is supplied here; an override can answer a read-line request through
        // setResponseAsText or setResponseForKernel on the event.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processRealMath(com.tallezo.client.KernelEvent)
     */
    public boolean processRealMath(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processRedirect(com.tallezo.client.KernelEvent)
     */
    public boolean processRedirect(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processCallback(com.tallezo.client.KernelEvent)
     */
    public boolean processCallback(KernelEvent event) {
        // Callback events are declined with false and given no response.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processStream(com.tallezo.client.KernelEvent)
     */
    public boolean processStream(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processSet(com.tallezo.client.KernelEvent)
     */
    public boolean processSet(KernelEvent event) {
        // Set and get requests are left unanswered, and no response Dag is attached to the event.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processGet(com.tallezo.client.KernelEvent)
     */
    public boolean processGet(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processComputationStateChange(com.tallezo.client.KernelEvent)
     */
    public boolean processComputationStateChange(KernelEvent event) {
        // Computation state changes are ignored; overriding this is the way to observe them
        // through this adapter.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processLicense(com.tallezo.client.KernelEvent)
     */
    public boolean processLicense(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processSystem(com.tallezo.client.KernelEvent)
     */
    public boolean processSystem(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processMapletStatus(com.tallezo.client.KernelEvent)
     */
    public boolean processMapletStatus(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processAdml(com.tallezo.client.KernelEvent)
     */
    public boolean processAdml(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processAcml(com.tallezo.client.KernelEvent)
     */
    public boolean processAcml(KernelEvent event) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processAcmlPlot(com.tallezo.client.KernelEvent)
     */
	public boolean processAcmlPlot(KernelEvent event) {
		return false;
	}

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#processAcmlPlot3D(com.tallezo.client.KernelEvent)
     */
	public boolean processAcmlPlot3D(KernelEvent event) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.client.KernelListener#processJava(com.tallezo.client.KernelEvent)
	 */
	public boolean processJava(KernelEvent event) {
		// JavaCallbackListener does not extend this adapter. Its static processJava takes the same
		// KernelEvent and returns true, so an override of this method can delegate to it.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.client.KernelListener#processWorksheet(com.tallezo.client.KernelEvent)
	 */
	public boolean processWorksheet(KernelEvent event) {
		return false;
	}

	/**
	 * Component get and set have no doc comment but use the same default as the callbacks above:
	 * false and no response.
	 */
	public boolean processComponentGet(KernelEvent event) {
		return false;
	}

	public boolean processComponentSet(KernelEvent event) {
		return false;
	}

    /* (non-Javadoc)
     * @see com.tallezo.client.KernelListener#getParentListener()
     */
    public KernelListener getParentListener() {
        // Null here means this listener reports no parent.
        return null;
    }
   
}
