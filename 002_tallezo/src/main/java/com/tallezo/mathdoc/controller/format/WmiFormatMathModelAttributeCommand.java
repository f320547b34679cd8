package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

/**
 * This base class is for format commands that modify the attributes of
 * a (specific) math model. 
 * 
 * doCommand() is a template method which finds the target model, applies
 * the modified attributes and updates the document. It calls the
 * modifyAttribute() method which all subclasses must implement. 
 *
 */

public abstract class WmiFormatMathModelAttributeCommand extends WmiFormatMathCommand {

    /**
     * Matched by exact class in getTargetModel(), so a subclass of this type is not a direct
     * match.
     */
    private Class targetModelClass;

    /**
     * Contructor
     * @param name command name
     * @param targetModel model which is to be modified
     */
    protected WmiFormatMathModelAttributeCommand(String name, Class targetModel){
        super(name);
        this.targetModelClass = targetModel;
    }

    
    /**
     * Modifies the attribute set to be applied to the targetModel
     * 
     * @param attrs attribute set to modify
     * @return modified attribute set
     */
    public abstract WmiAttributeSet modifyAttribute(WmiAttributeSet attrs);

    
    /**
     * Finds the target model based on the current selection (ie the marker). 
     * The target model is the one we want to modify
     * 
     * @param marker current selection
     * @return model we want to modify
     * @throws WmiNoReadAccessException if locking fails due to an exception
     */
    protected WmiMathModel findTargetModel(WmiPositionMarker marker) throws WmiNoReadAccessException {
    	// A null marker or a marker without a view gives null, which disables the command.
    	WmiMathModel model = null;
    	if (marker != null){
    		WmiView viewAtMarker = marker.getView();
    		if (viewAtMarker != null){
    			WmiModel modelAtView = viewAtMarker.getModel();
    			model = getTargetModel(modelAtView);
    		}
    	}
    	return model;
    }
    
    /**
     * Finds the target model based on the given model (which is usually from a current selection)
     * The target model is is the one we want to modify
     * 
     * @throws WmiNoReadAccessException if locking fails due to an exception
     */
    protected WmiMathModel getTargetModel(WmiModel target) throws WmiNoReadAccessException{
        WmiMathModel model = null;
        // An exact class match uses the model itself; anything else, including a subclass, goes
        // through the ancestor search.
        if (target.getClass().equals(targetModelClass)){
            model = (WmiMathModel)target;
        }else{
            model = (WmiMathModel)WmiModelUtil.findAncestorOfClass(target, targetModelClass); 
        }
        return model;
    }
    
    
    /**
     * Template function for modifying the target model attribute
     * 
     * It is expected that any modifications to the attributes will be done
     * by the subclass implementing modifyAttribute.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException{
        WmiMathDocumentView docView = getDocumentView(e);
        if (docView != null && isEnabled(docView)){
            WmiPositionMarker marker = docView.getPositionMarker();
            WmiMathModel model = null;
            if ((model = findTargetModel(marker)) != null){
                WmiAttributeSet attrs = model.getAttributes();
                // The returned set is what gets applied, so a subclass may return the same set or
                // a new one.
                attrs = modifyAttribute(attrs);
                model.setAttributes(attrs);

                // must set the semantics null so they'll be regenerated
                model.setSemantics(null);
                // clear the semantics of every math ancestor up to the wrapper model
                WmiModel parent = model;
                // Walks up through non-math ancestors without touching them. The wrapper itself is
                // cleared only if it is also a WmiMathModel.
                while (!(parent instanceof WmiMathWrapperModel)){
                    parent = parent.getParent();
                    if (parent instanceof WmiMathModel){
                        ((WmiMathModel)parent).setSemantics(null);
                    }
                }

                try {
                    // An update failure is only logged; the attribute and semantics changes made
                    // above remain in the model.
                    model.getDocument().update(getResource(UNDO_KEY));
                } catch (WmiNoUpdateAccessException nua){
                    WmiErrorLog.log(nua);
                }
            }
        }
    }

    /**
     * Checks whether the format command should be enabled: a target model
     * must be found at the position marker and the marker must not be read-only.
     * 
     * @param view the active view
     * @return true if command can be enabled, false otherwise
     */
    public boolean isEnabled(WmiView view){
        boolean isEnabled = false;
        
        WmiMathDocumentView docView = (view != null ? view.getDocumentView() : null);
        
        if (docView != null){
            WmiPositionMarker marker = docView.getPositionMarker();
            
            // If the read lock cannot be taken the command stays disabled. The unlock in finally
            // runs only once the lock is held.
            if (WmiModelLock.readLock(view.getModel(), false)){
                try{
                    WmiModel model = findTargetModel(marker);
                    // Both a target model and a writable marker are required.
                    isEnabled = (model != null && !marker.isReadOnly());
                }catch(WmiNoReadAccessException nra){
                    WmiErrorLog.log(nra);
                }finally{
                    WmiModelLock.readUnlock(view.getModel());
                }
            }
        }
        return isEnabled;
    }
}
