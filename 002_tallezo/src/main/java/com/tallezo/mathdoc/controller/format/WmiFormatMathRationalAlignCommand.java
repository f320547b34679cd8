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
 * Sets one alignment attribute of a fraction to a fixed value. The three commands sharing a
 * location act as a group, and at most one of them shows as checked.
 */
public abstract class WmiFormatMathRationalAlignCommand extends WmiFormatMathRationalCommand {
    private String alignmentLocation, alignmentValue;

    /**
     * Contructor
     * @param name command name
     * @param alignmentLocation location attribute (ie numerator or denominator)
     * @param alignmentValue value for the given location (ie left, right, center)
     */
    protected WmiFormatMathRationalAlignCommand(String name,
            String alignmentLocation, String alignmentValue) {
        super(name);
        this.alignmentLocation = alignmentLocation;
        this.alignmentValue = alignmentValue;
    }


    /**
     * Modifies the attribute set to be applied to the targetModel.  
     * 
     * @param attrs attribute set to modify
     * @return modified attribute set
     */
    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs) {
        // This does not toggle: choosing a command that is already checked writes the same value
        // again.
        attrs.addAttribute(getAlignmentLocation(), getAlignmentValue());
        return attrs;
    }

    private String getAlignmentLocation(){
        return alignmentLocation;
    }

    private String getAlignmentValue(){
        return alignmentValue;
    }

    /**
     * Checks whether the alignment specified for this command is currently
     * set on the given attribute set for the specified target model. 
     */
    private boolean isAlignmentChecked(WmiFractionModel.WmiFractionAttributeSet attrs){
        boolean alignment = false;
        Object val = attrs.getAttribute(getAlignmentLocation());
        // An absent or non-String value counts as unchecked, so a fraction with default alignment
        // shows none of the group checked.
        if (val instanceof String){
            alignment = ((String)val).equals(getAlignmentValue());
        }
        return alignment;
    }

    /**
     * Checkbox implies that this is a two state boolean button
     */
    public int getType() {
        return 1;
    }


    /**
     * Determines if the command is checked/selected based
     * on the target model found from the given model
     * (the model at the marker's location). 
     * 
     * @return true if the command is checked, false otherwise
     */
    public boolean isSelected() {
        boolean alignmentCorrect = false;
        WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
        if (docView != null){
            WmiPositionMarker marker = docView.getPositionMarker();
            // A missing marker leaves the command unchecked, as in the bevel command.
            WmiView view = marker != null ? marker.getView() : null;
            if (view != null){
                WmiModel model = view.getModel();
                boolean locked = false;
                try{
                    // If the lock is not available the command reports unchecked; the lock is
                    // released only if it was taken.
                    if (locked = WmiModelLock.readLock(model, false)){
                        // The cast holds because WmiFormatMathRationalCommand fixes the target
                        // class to WmiFractionModel.
                        WmiFractionModel rational = (WmiFractionModel)getTargetModel(model);
                        if (rational != null){
                            // Assumes a fraction's attribute set is always a
                            // WmiFractionAttributeSet.
                            WmiFractionModel.WmiFractionAttributeSet attrs = (WmiFractionModel.WmiFractionAttributeSet)rational.getAttributes();
                            alignmentCorrect = isAlignmentChecked(attrs);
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
        return alignmentCorrect;
    }


    /**
     * Specialized sub-classes for aligning the numerator and denominator
     * of a rational
     *
     */

    public static class WmiFormatMathRationalNumeratorLeft extends WmiFormatMathRationalAlignCommand{
        public WmiFormatMathRationalNumeratorLeft() {
            super("format.rational.align.nleft", "numalign", 
            		"left");
        }
    }

    public static class WmiFormatMathRationalNumeratorCenter extends WmiFormatMathRationalAlignCommand{
        public WmiFormatMathRationalNumeratorCenter() {
            super("format.rational.align.ncenter", "numalign", 
            		"center");
        }
    }

    public static class WmiFormatMathRationalNumeratorRight extends WmiFormatMathRationalAlignCommand{
        public WmiFormatMathRationalNumeratorRight() {
            super("format.rational.align.nright", "numalign", 
            		"right");
        }
    }


    public static class WmiFormatMathRationalDenominatorLeft extends WmiFormatMathRationalAlignCommand{
        public WmiFormatMathRationalDenominatorLeft() {
            super("format.rational.align.dleft", "denomalign", 
            		"left");
        }
    }

    public static class WmiFormatMathRationalDenominatorCenter extends WmiFormatMathRationalAlignCommand{
        public WmiFormatMathRationalDenominatorCenter() {
            super("format.rational.align.dcenter", "denomalign", 
            		"center");
        }
    }

    public static class WmiFormatMathRationalDenominatorRight extends WmiFormatMathRationalAlignCommand{
        public WmiFormatMathRationalDenominatorRight() {
            super("format.rational.align.dright", "denomalign", 
            		"right");
        }
    }
}
