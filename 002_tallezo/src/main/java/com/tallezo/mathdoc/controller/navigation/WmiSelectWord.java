package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;
import com.tallezo.util.StringTools;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

/**
 * The <code>WmiSelectWord</code> class defines a command that performs the
 * select word view-wise within the content, text or otherwise. It only will create
 * a selection on a text view.
 * 
 */
public class WmiSelectWord extends WmiNavigationCommand
{

    public WmiSelectWord()
    {
        super("select.word");
    }

    public boolean isSelectionCommand()
    {
        return true;
    }

    /**
     * Acts on the position marker's view and offset, not the event's view. It does nothing without
     * a view or a marker, and beeps when updatePosition returns false.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException
    {
        WmiView view = this.getView(e);
        WmiView markerView = view;
        int offset = -1;
        if (view != null) {
            //use the position marker to determine where to select the word
            WmiMathDocumentView documentView = view.getDocumentView();
            WmiPositionMarker pMarker = documentView.getPositionMarker();
            if (pMarker != null) {

                markerView = pMarker.getView();
                offset = pMarker.getOffset();
                //deal with word selection
                WmiViewNavigator navigator = new WmiViewNavigator(markerView, offset, this.isSelectionCommand());

                //update the selection based on new position
                if (!this.updatePosition(navigator)) {
                    //if there was no update of the cursor position, there was no effect done, make a beep
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }
    }
    /**
     * Returns false only when the reference view is not under math, not a container and not a text
     * view.
     */
    public boolean updatePosition(WmiViewNavigator navigator) throws  WmiNoReadAccessException
    {
        // if the reference view model has a math-element ancestor or the reference view
        // is a container view, the whole view is selected; otherwise the word around the
        // current offset of a text view is selected

        WmiView refView = navigator.getReferenceView();
        WmiModel refModel = refView.getModel();

        boolean updateCompleted = true;
        int start = -1;
        int end = -1;
        
         //case where we are in math or the view is a container view so just select the view
        WmiModel mathParent = WmiModelUtil.findAncestorOfTag(refModel, WmiModelTag.MATH);
        // Math content and containers have no word boundaries, so the whole view is selected.
        if(mathParent != null || refView instanceof WmiContainerView){
            //select will extend this selection
            navigator.select(refView);
        }
        else if(refView instanceof WmiTextView){
            
            String text = ((WmiTextView)refView).getText();
            int pos = navigator.getViewOffset();
            start = pos;
            end = pos;
            
            int limit = text.length();
            
            // starting location for word selection
            if(limit > 0){
                
                // search backwards for start of word
                for(;start >= 0 && start < limit;start--){
                    // Start lands one past the nearest delimiter at or before pos. For example, in
                    // "ab cd" with pos 4, the space at 2 gives start 3. When pos equals limit the
                    // loop never runs, leaving start at limit.
                    if(StringTools.isWordDelimiter(text.charAt(start))){
                        start++;
                        break;
                    }
                }
                 // No delimiter before pos leaves start at -1, so the word begins at 0.
                 start = (start < 0) ? 0 : start;
                // special case at end of string
                if(start == limit){
                    // do the same thing backwards except start at one before
                    for(start = pos -1;start >= 0;start--){
                        // At the end of the string the scan starts at pos-1, so the last word is
                        // chosen. For example, "ab cd" with pos 5 gives start 3 and end 5.
                        if(StringTools.isWordDelimiter(text.charAt(start))){
                            start++;
                            break;
                        }
                    }
                    // at the end of the string, select the previous word
                    start = (start < 0) ? 0 : start;
                }
                // end location
                end = start;
                // End is exclusive and stops at the next delimiter or the end of the text.
                while(end < limit && !StringTools.isWordDelimiter(text.charAt(end))){
                    end++;
                }
            }
            
            WmiViewPath p1 = new WmiViewPath(refView);
            // Empty text leaves start and end at -1, so both paths point at the view alone.
            if(start >= 0){
                p1.push(start);
            }
            WmiViewPath p2 = new WmiViewPath(refView);
            if(end >= 0){
                p2.push(end);
            }
            WmiMathDocumentView dv = refView.getDocumentView();
            WmiViewFactory vf =  ((dv != null) ? dv.getViewFactory() : null);
            // Without a view factory no selection is created.
            if (vf != null) {
                vf.createSelection(p1,p2);
            }
            
            // see if we got a selection view, if the width is small or 0 then we got
            // a zero length selection, cancel it and move to start location of word
           WmiMathDocumentModel model =  (WmiMathDocumentModel)dv.getModel();
            try{
                // The selection highlight is read under the document read lock, which the finally
                // block always releases.
                WmiModelLock.readLock(model, true);
                WmiSelection sel = dv.getSelection();

                // check if the selection is just empty; if it is, then one can select an empty word by
                // double clicking within whitespace
                WmiHighlightPainter hp = sel.getSelectionHighlighter();
                if(hp != null){
                    Rectangle bounds = hp.getBounds();
                    // A highlight width of 1 or less counts as an empty word, for example a double
                    // click within whitespace. The selection is dropped and the cursor is placed
                    // at the word start.
                    if((bounds == null) || (bounds.width <= 1)){
                        dv.setSelection(null);
                        ((WmiPositionedView)refView).setPositionMarker(start);
                    }
                }
            }finally{
                WmiModelLock.readUnlock(model);
            }


        }
        else{
            // Any other view type cannot hold a word, so the caller beeps.
            updateCompleted = false;
        }
        
        return updateCompleted;
    }

}
