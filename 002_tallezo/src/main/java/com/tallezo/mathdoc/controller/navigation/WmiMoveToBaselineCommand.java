package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathCaret;

import java.awt.event.ActionEvent;

/**
 * This is a utility command for moving the position marker directly to a 
 * math model's baseline.
 *
 */
public class WmiMoveToBaselineCommand extends WmiNavigationCommand
{
    private final static String DEFAULT_NAME = "move.math.baseline";
    
    
    protected WmiMoveToBaselineCommand(String name)
    {
        super(name);
    }
    
    public WmiMoveToBaselineCommand()
    {
        this(WmiMoveToBaselineCommand.DEFAULT_NAME);
    }
    
    /**
     * This command moves the position marker to the a math model's baseline.
     * In order to do this in one hop, we need to walk up and collapse
     * on/off of simple 1D math containers, i.e. where the baseline ought to be 
     * preserved between them.
     */
    @Override
    public void doCommand(ActionEvent event) throws WmiNoReadAccessException
    {
        WmiView view = this.getView(event);
        // isEnabled only passes when the marker is a WmiMathCaret, so the cast below holds.
        if (view != null && this.isEnabled(view)) {
            WmiMathDocumentView docView = view.getDocumentView();
            WmiMathCaret caret = (WmiMathCaret)docView.getPositionMarker();
            WmiModel basePosition = caret.getModelPosition().getModel();
            WmiModel targetPosition = basePosition;
            
            // We walk up until the parent is a direct child of the current math's
            // MathWrapperModel, and then down and collapse any InlineMathModels we find
            WmiCompositeModel parent = targetPosition.getParent();
            // Walks up until parent is a direct child of the WmiMathWrapperModel, with
            // targetPosition one of parent's children. If the caret's model already sits directly
            // in the wrapper, nothing is walked.
            if (!(parent instanceof WmiMathWrapperModel)) {
                WmiCompositeModel grandParent = parent.getParent();
                while(!(grandParent instanceof WmiMathWrapperModel)){
                    targetPosition = parent;
                    parent = targetPosition.getParent();
                    grandParent = parent.getParent();
                }
            }
            
            // Aims at the sibling after targetPosition. If targetPosition is the last child, the
            // index is clamped back to it and position -1 puts the marker after it instead.
            int index = parent.indexOf(targetPosition) + 1;
            int position = 0;
            if (index >= parent.getChildCount()) {
                index--;
                position = -1;
                targetPosition = parent.getChild(index);
            } else {
                targetPosition = parent.getChild(index);
            }
            
            // Descends into each WmiInlineMathModel just before the target and aims at its last
            // child, repeating through nested ones. The check index > 0 keeps index - 1 a valid
            // child index, so a sibling at index 0 is entered too.
            while(index > 0 && parent.getChild(index - 1) instanceof WmiInlineMathModel) {
                parent = (WmiCompositeModel) parent.getChild(index - 1);
                index = parent.getChildCount() - 1;
                targetPosition = parent.getChild(index);
            }

            // A negative position value, -1, means put the position marker after the 
            // model. A position of whole number 0 or greater places the marker above/before
            // that model's child (in the case of a composite model). When the target is the
            // model the caret started on, -1 is used to treat the target like a leaf
            // and a target for the caret.
            if (targetPosition == basePosition) {
                position = -1;
            }
            
            WmiModelPosition pos = new WmiModelPosition(targetPosition, position);
            docView.updatePosition(pos, 1);
        }
    }
    

    /**
     * This command is enabled when the current view of the given view is
     * containing math and the position marker is a caret.
     */
    @Override
    public boolean isEnabled(WmiView view)
    {
        boolean enabled = false;
        if (view != null) {
            WmiMathDocumentView docView = view.getDocumentView();
            WmiPositionMarker marker = docView.getPositionMarker();
            enabled = marker instanceof WmiMathCaret;

        }

        return enabled;
    }


    @Override
    public boolean updatePosition(WmiViewNavigator navigator)
    {
        // The navigation for this command is done in doCommand.
        return false;
    }

}
