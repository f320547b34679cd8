package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModel;

public abstract class WmiNonzoomingResizableContainerView extends WmiResizableContainerView {

	
	
	public WmiNonzoomingResizableContainerView(WmiModel inModel, WmiMathDocumentView inDocView) 
	{
		super(inModel, inDocView);
	}

	
	
	public WmiNonzoomingResizableContainerView(WmiModel inModel, WmiMathDocumentView inDocView, WmiCompositeView parentView) 
	{
		super(inModel, inDocView, parentView);
	}
	
	
	/**
	 * Always 100, whatever the document zoom, so these containers do not scale with the zoom
	 * setting.
	 */
	public int getZoomFactor()
    {
        return FIXED_CONTAINER_ZOOM;
    }
    
    private static int FIXED_CONTAINER_ZOOM = 100;
	
}
