/*
 * Inserts an empty 2D math structure at the caret of a text model, and provides helpers that build
 * math contexts and structures for it. isEnabled and doCommand both go from the view to its
 * position marker, then to the marker's view, then to that view's model. doCommand asks
 * WmiMathWrapperModel to insert at the marker's offset, commits the change with an undo label and
 * moves the marker into the new wrapper. createAppropriateContextForModel picks font attributes
 * for new math, and the remaining helpers hand their work straight to WmiMathWrapperModel.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiStyleAttributeSet;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

/**
 * 2D math insertion command. It is enabled only when the position marker is
 * in a text model and nothing is selected.
 */
public class WmiInsert2DMathCommand extends WmiCommand
{

    private static final String RESOURCE_LOCATION = "com.tallezo.mathdoc.controller.insert.resources.Insert";

    public WmiInsert2DMathCommand()
    {
        super( "Insert.2DMath" );
    }


    public WmiInsert2DMathCommand( String name )
    {
        super( name );
    }


    public WmiInsert2DMathCommand( String name, boolean replace )
    {
        super( name, replace );
    }


    protected String getResourcePath()
    {
        return RESOURCE_LOCATION;
    }

    

    /**
     * A missing marker, marker view or model leaves model null, so the instanceof test fails and
     * the command stays disabled; an existing selection also disables it.
     */
    public boolean isEnabled( WmiView invokingView )
    {
		boolean enabledNow = false;
		WmiModel model = null;
        
        if ( invokingView != null ) {
            WmiMathDocumentView docView = invokingView.getDocumentView();
            
            WmiPositionMarker marker = docView.getPositionMarker();
            if ( marker != null ) {
                WmiView viewAtMarker = marker.getView();   
                if ( viewAtMarker != null ) {
                    model = viewAtMarker.getModel();
                }
            }
            enabledNow = ( model instanceof WmiTextModel ) && (docView.getSelection() == null);
        }

        return enabledNow;
    }

    public void doCommand( ActionEvent e ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathDocumentModel doc = null;
        WmiMathDocumentView docView = null;
        WmiPositionMarker marker = null;
        WmiModel targetModel = null;
        boolean commandActive = false;
        WmiView view = null;

        // get the document view for the event
        docView = getDocumentView( e );
        if ( docView != null ) {
            marker = docView.getPositionMarker();
            if ( marker != null ) {
                view = marker.getView();
                if ( view != null ) {
                    targetModel = view.getModel();
                    doc = targetModel.getDocument();
                }
                // When any of these checks fails, doCommand returns without touching the document.
                commandActive = !marker.isReadOnly() && targetModel != null && doc != null; // can't change document if its markers are not updatable
            }
        }

        if ( commandActive ) {
        	WmiModelPosition mpos = marker.getModelPosition();
            int targetOffset = mpos.getOffset();
           
            try {
                WmiMathWrapperModel inserted = WmiMathWrapperModel.insert2DMath(targetModel, targetOffset, doc);
                // doc.update commits the insertion under the undo resource label before the marker
                // moves. If update throws, control jumps to the first catch and the caret stays
                // where it was.
                doc.update(getResource(UNDO_KEY));
            	
            	// Move the caret to the first child inside the inserted wrapper.
            	targetModel = inserted.getChild(0);
            	// The caret goes to offset 0 of the wrapper's grandchild only when the wrapper's
            	// first child is composite; otherwise the marker is left untouched.
            	if (targetModel instanceof WmiCompositeModel) {
            		targetModel = ((WmiCompositeModel)targetModel).getChild(0);
            		marker.updateMarkerPosition(targetModel, 0);
            	}
            }
            catch (WmiNoUpdateAccessException nua) {
                // We should not get here, otherwise our update failed.
                // For now we just log the exception.
                WmiErrorLog.log(nua);
            }
            catch (WmiModelIndexOutOfBoundsException miob) {
                // We should not get here, otherwise the text model is
                // somehow corrupt. For now we just log the exception.
                WmiErrorLog.log(miob);
            }
        }
    }
    
    public static WmiMathContext createContext( WmiAttributeSet attrs)
    {
        return WmiMathWrapperModel.createContext( attrs );
    }

    /**
     * Font attributes are chosen by priority: first the model's own attributes if it is a text
     * model, then the nearest math wrapper ancestor's font attributes, then the document's 2D
     * Input font style. If none qualifies, null is passed to createContext.
     */
    public static WmiMathContext createAppropriateContextForModel( WmiModel model ) throws WmiNoReadAccessException
    {
        WmiFontAttributeSet targetAttribs = null;
        WmiAttributeSet wrapperAttributeSet = null;
        
        targetAttribs = (model instanceof WmiTextModel)? (WmiFontAttributeSet) model.getAttributes() : null; 
    
        WmiModel wrapper = WmiModelUtil.findAncestorOfClass( model, WmiMathWrapperModel.class );
        if ( wrapper != null ) {
            wrapperAttributeSet = wrapper.getAttributes();
            // The wrapper's attribute set is kept even when the text model supplied the fonts,
            // because its foreground is used below.
            if ( wrapperAttributeSet instanceof WmiFontAttributeSet && targetAttribs == null ) {
                targetAttribs = (WmiFontAttributeSet) wrapperAttributeSet;
            }
        }
        if ( targetAttribs == null ) {
            WmiMathDocumentModel docModel = model.getDocument();
            WmiStyleAttributeSet style = docModel.getStyle( WmiMathDocumentModel.FONT_STYLE, "2D Input" ); // get default 2D Input style
            if ( style instanceof WmiFontAttributeSet) {
                targetAttribs = (WmiFontAttributeSet) style;
            }
        }

        // Inside a placeholder or with the internal 2D math style, take the wrapper's
        // foreground color and clear the internal 2D math style bit.
        WmiModel placeholderAncestor = WmiModelUtil.findAncestorWithAttribute(model, "placeholder", "true");
        // Example: for a text model under an ancestor marked placeholder=true, the wrapper's
        // foreground is copied onto targetAttribs and the placeholder style bit is cleared. Both
        // changes are made on that set itself before the context is built.
        if( targetAttribs != null && ( placeholderAncestor != null ||
            targetAttribs.hasStyle(WmiFontAttributeSet.PLACEHOLDER_STYLE) ) ) {
            if ( wrapperAttributeSet != null ) {
                Object foreground = wrapperAttributeSet.getAttribute( "foreground" );
                targetAttribs.addAttribute( "foreground", foreground );
            }
            
            int extendedStyle = targetAttribs.getExtendedStyle();
            // ANDing with the complement drops only the placeholder bit. If that bit is set
            // alongside other extended style bits, the others survive.
            extendedStyle &= (~WmiFontAttributeSet.PLACEHOLDER_STYLE);
            targetAttribs.setExtendedStyle(extendedStyle);
        }
        
        return createContext(targetAttribs);
    }


    public static final WmiMathModel createDefaultEmptyStructure( WmiMathDocumentModel doc, WmiAttributeSet attrs ) throws WmiNoWriteAccessException
    {
        return WmiMathWrapperModel.createDefaultEmptyStructure(doc, attrs);
    }
    
    public WmiMathModel createPlaceHolder( WmiMathDocumentModel doc, WmiMathContext context )
    {
        return WmiMathWrapperModel.createPlaceHolder(doc, context);
    }

    /**
     * Unlike doCommand, this neither updates the document nor moves a marker, so callers that need
     * those steps do them themselves.
     */
    public static final WmiMathWrapperModel insert2DMath( WmiModel targetModel, int targetOffset, WmiMathDocumentModel doc ) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return WmiMathWrapperModel.insert2DMath(targetModel, targetOffset, doc);
    }

    public static final void addStyleMapping( String oldStyleName, String newStyleName )
    {
        WmiMathWrapperModel.addStyleMapping(oldStyleName, newStyleName);
    }
    
}
