package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

/**
 * This command is for toggling the bevelled state of a rational
 * (based on the current position marker in the math document). 
 * 
 * Uses the mechanism provided by WmiFormatMathModelAttributeCommand in 
 * which a subclass overrides the modifyAttribute method
 * to do the actual attribute modification.
 *
 */

public class WmiFormatMathRationalBevelCommand extends WmiFormatMathRationalCommand {

    public WmiFormatMathRationalBevelCommand() {
        super("format.rational.bevelled");
    }

    // for the given rational object, modify its bevelled state, inverting the
    // current bevel value
    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs){
        // The cast assumes the fraction model's attribute set type.
        boolean bevel = ((WmiFractionModel.WmiFractionAttributeSet)attrs).isBevelled();
        // Stored as the strings "true"/"false", so a bevelled fraction becomes "false" and a plain
        // one becomes "true".
        attrs.addAttribute("bevelled", Boolean.toString(!bevel));
    	return attrs;
    }

    /**
     * Checkbox implies that this is a two state boolean button
     */
    public int getType() {
        return 1;
    }


    /**
     * Determines whether the command is checked/selected based
     * on whether the target model is currently bevelled
     * 
     * @return true if the command is checked, false otherwise
     */
    public boolean isSelected() {
    	
    	// Unchecked is the result when there is no view, no marker, no fraction, or the read lock
    	// cannot be taken.
    	boolean selectedMeansBevelled = false;
        WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
        if (docView != null){
            WmiPositionMarker marker = docView.getPositionMarker();
            if (marker != null){
                WmiView view = marker.getView();
                if (view != null){
                    WmiModel model = view.getModel();
                    boolean locked = false;
                    try{
                        // Unlock runs in finally only when the lock was actually acquired.
                        if (locked = WmiModelLock.readLock(model, false)){
                            // The cast is valid because the target class is fixed to
                            // WmiFractionModel.
                            WmiFractionModel rational = (WmiFractionModel)getTargetModel(model);
                            if (rational != null){
                                WmiFractionModel.WmiFractionAttributeSet attrs = (WmiFractionModel.WmiFractionAttributeSet)rational.getAttributes();
                                selectedMeansBevelled = attrs.isBevelled();
                            }
                        }
                    }catch(WmiNoReadAccessException nra){
                        WmiErrorLog.log(nra);
                    } finally{
                        if (locked){
                            WmiModelLock.readUnlock(model);
                        }
                    }
                }
            }
        }
        return selectedMeansBevelled;
    }

}
