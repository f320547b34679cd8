package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiView;

/**
 * The <code>WmiSelectPlaceholder</code> class defines a set of additional programmatic API for 
 * commands which traverse between placeholders in a document.
 */
public abstract class WmiSelectPlaceholder extends WmiSearchAndSelect
{

    /**
     * The two-character marker searched for in text models; the highlight length of 2 set below
     * depends on this length.
     */
    public final static String EMPTY_PLACEHOLDER = "%?";
    
    protected WmiSelectPlaceholder(String name)
    {
        super(name);
    }
   
    /**
     * Percent-question-mark placeholders take priority, and the paragraph style search runs only
     * when no sibling text holds one.
     */
    protected WmiModel searchForSelection(WmiView currentView, int currentOffset, int[] offsets) 
        throws WmiNoReadAccessException
    {
        WmiModel selection = searchForPercentQuestionMarkPlaceholder(currentView, currentOffset, offsets);
        if (selection == null) {
            selection = searchForStylePlaceholder(currentView, currentOffset, offsets);
        }
        return selection;
    }
    
    /**
     * Scans the current model and then its siblings in traversal order, in the direction given by
     * scanForwards(). On a hit, offsets[0] is the start of "%?" in that text and offsets[1] is 2,
     * so offsets needs at least two elements. Returns null when the model has no parent or no
     * sibling text matches.
     */
    protected WmiTextModel searchForPercentQuestionMarkPlaceholder(WmiView currentView, int currentOffset, int[] offsets) 
    throws WmiNoReadAccessException
    {
        int length;
        WmiTextModel selection = null;
        WmiCompositeModel parent;
        WmiModel model;
        String text;
        int searchIndex;
        int directionShift;
        int modOffset = -1; //handle placeholders end in %
        boolean scanForwards;
        int currentPosition = -1;

        
        
        //first, we scan through the math content looking for cell context based placeholders (%?)
        // define some variables to help us keep track of our progress through the content
        // for checking ourselves against the original start offset
        scanForwards = scanForwards();
        directionShift = scanForwards ? 1 : -1;
        
        // get the initial content parent
        model = currentView.getModel();
        parent = model.getParent();
        // A model without a parent has no siblings to walk, so no placeholder is reported.
        if (parent == null) {
            return selection;
        }
        
        searchIndex = parent.indexOfInTraversalOrder(model);
        // The loop ends as soon as searchIndex leaves the range 0 to length-1.
        length = parent.getChildCount();
        
        do {
            if (model instanceof WmiTextModel) {
                // we have text in placeholder model, so we can search it for
                // a set of placeholder characters
                text = ((WmiTextModel)model).getText();
                
                //have to start the search with the offsets from the cursor location of the current model,
                //to deal with placeholder next traversal.  If we are on the second character of a placeholder 
                //and want to traverse to the next one, the next offset search will find our current placeholder
                //unless we search from the starting character (third char) of the next placeholder
                currentPosition = searchAndUpdateCurrentPosition(text, currentOffset, scanForwards);
                        
                //check if the placeholder is in our initial search spot
                //based on the direction it could be in the previous model as well
                if(isInOffsetRange(currentPosition, currentOffset, scanForwards)){
                    //start just after the offset, regardless of the direction
                    modOffset = scanForwards ? currentOffset+0 : currentOffset-3;
                    
                    //search again for a placeholder that starts at least after the current placeholder
                    currentPosition = searchAndUpdateCurrentPosition(text, modOffset, scanForwards);
                }
                
                // if we got a match, then set the return values and break out of the loop
                if (currentPosition > -1) {
                    // Only text models are searched, so the cast always holds here.
                    selection = (WmiTextModel)model;
                    offsets[0] = currentPosition;
                    //highlight the two placeholder characters
                    offsets[1] = 2;
                }
            }
            
            // if we didn't find a hit in the current model, we should move onto the
            // next model in traversal order
            if (selection == null) {
                // Non-text siblings are stepped over without searching, but the offset below is
                // still reset for the next text model.
                searchIndex += directionShift;
                model = parent.getChildInTraversalOrder(searchIndex);
                
                //if we are scanning backwards, start searching from the end of the text
                if(!scanForwards){
                    if (model instanceof WmiTextModel) {
                        // Searching backwards from the full length still finds a placeholder at
                        // the very end; for example, "x%?" has length 3, and lastIndexOf from 3
                        // returns 1.
                        currentOffset = ((WmiTextModel)model).getText().length();
                    }
                }
                //when going forwards, search from the start of the next text model
                else {
                    // Starting from 0 lets a placeholder at the very start of the next sibling be
                    // found.
                    currentOffset = 0;
                }
            }
        } while (selection == null && searchIndex >= 0 && searchIndex < length);
        
        return selection;  
    }
    
    /**
     * Looks for the next or previous traversal-ordered model in the enclosing paragraph that
     * matches "placeholder" and "true". Returns null when there is no paragraph ancestor or no
     * match.
     */
    protected WmiModel searchForStylePlaceholder(WmiView currentView, int currentOffset, int[] offsets) 
    throws WmiNoReadAccessException
    {
        WmiModel model;
        WmiModel selection = null;
        WmiModel paragraph;
        WmiModel foundModel = null; 
        
        model = currentView.getModel();
        paragraph = WmiModelUtil.findAncestorOfClass(model, WmiParagraphModel.class);
        if (paragraph != null) {
            // search the paragraph for a style based placeholder
            if (scanForwards()) {
                foundModel = WmiModelUtil.findNextTraversalOrderedModel(paragraph, model, "placeholder", "true");
            } else {
                foundModel = WmiModelUtil.findPreviousTraversalOrderedModel(paragraph, model, "placeholder", "true");
            }
            // if we didn't find a placeholder within the current paragraph, the selection stays null
            if (foundModel instanceof WmiTextModel) {
                selection = (WmiTextModel) foundModel;
                offsets[0] = 0;
                // A text placeholder is selected whole, so offsets[1] is its full text length.
                offsets[1] = ((WmiTextModel)selection).getText().length();
            } else if (foundModel instanceof WmiCompositeModel) {
                selection = (WmiCompositeModel) foundModel;
                offsets[0] = 0;
                // A composite placeholder gets a zero-length range at its start.
                offsets[1] = 0;
            }
        }
        return selection;
    }
    
    /*
     * Override this method to specify the direction that is used to 
     * search through the document
     */
    
    protected abstract boolean scanForwards();
    
    /**
     * The range is inclusive and three positions wide. Forwards it is offset to offset+2;
     * backwards it is offset-2 to offset. For example, offset 5 forwards accepts positions 5, 6
     * and 7.
     */
    private boolean isInOffsetRange(int currentPosition, int currentOffset, boolean scanForwards){
        int offsetBottom;
        int offsetTop;
        
        offsetBottom = currentOffset;
        offsetTop = currentOffset+2;
        
        if(!scanForwards){
            offsetBottom = currentOffset-2;
            offsetTop = currentOffset;
        }
        
        if(currentPosition >= offsetBottom && currentPosition <= offsetTop){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Returns the start index of the nearest "%?" at or after the offset when going forwards, or
     * at or before it when going backwards. Returns -1 when there is none.
     */
    private int searchAndUpdateCurrentPosition(String text, int currentOffset, boolean scanForwards){
        int currentPosition;
        
        currentPosition = -1;
        //search for the next/prev empty placeholder from the current position
        if(scanForwards){
            currentPosition = text.indexOf(EMPTY_PLACEHOLDER, currentOffset);
        }
        else{
            currentPosition = text.lastIndexOf(EMPTY_PLACEHOLDER, currentOffset);
        }
        
        return currentPosition;
    
    }
}
