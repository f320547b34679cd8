/*
 * Pairs a model with an offset inside it, where NO_OFFSET means there is none, and splits text
 * models so that the range between two positions starts and ends on model boundaries.
 * splitTextModels changes the model and offset of the positions passed to it in place.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiModelPosition {

    public static final int NO_OFFSET = -1;

    private WmiModel model;
    private int offset = NO_OFFSET;

    public WmiModelPosition(WmiModel model, int offset) {
        this.model = model;
        this.offset = offset;
    }

    /**
     * Orders the positions by their paths, splits the lower text model at its offset so that the
     * range starts at offset 0 of the model splitModel returns, then splits the upper model at its
     * offset, and returns both in the caller's order. Example: in one text model with offsets 3
     * and 7, both positions point into the returned model after the first split, and the end
     * becomes 7 - 3 = 4, where the second split is made.
     */
    public static WmiModelPosition[] splitTextModels(WmiModelPosition firstPos, WmiModelPosition secondPos)
        throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiModelPosition[] answer = new WmiModelPosition[2];
        answer[0] = firstPos;
        answer[1] = secondPos;
        if (firstPos != null && secondPos != null) {
            WmiModelPosition lower = null;
            WmiModelPosition upper = null;
            WmiModelPath first = new WmiModelPath(firstPos);
            WmiModelPath second = new WmiModelPath(secondPos);
            boolean orderNotSwitched = second.greaterThan(first);
            if (orderNotSwitched) {
                lower = firstPos;
                upper = secondPos;
            } else {
                lower = secondPos;
                upper = firstPos;
            }
            WmiModel lowerModel = lower.getModel();
            int begin = lower.getOffset();
            int end = upper.getOffset();
            // No split is made at offset 0, at NO_OFFSET, or at or past the end, because there the
            // range already starts on a boundary.
            if (lowerModel instanceof WmiTextModel && begin > 0) {
                WmiTextModel currentModel = (WmiTextModel)lowerModel;
                if (begin < currentModel.getLength()) {
                    currentModel = currentModel.splitModel(begin);
                    lower.model = currentModel;
                    lower.offset = 0;
                    if (lowerModel == upper.getModel()) {
                        //  If the lower and upper are in the 
                        //  same text model, we need to update
                        //  the model and offset because now we are
                        //  in the split off text model and the
                        //  offset changes by that in which
                        //  we are shifting.
                        upper.model = currentModel;
                        end -= begin;
                        upper.offset = end;
                    }
                }
            }
            // A NO_OFFSET end skips the second split. After a split, the upper offset becomes the
            // length the model has afterwards.
            if (end > -1) {
                WmiModel upperModel = upper.getModel();
                if (upperModel instanceof WmiTextModel) {
                    WmiTextModel currentModel = (WmiTextModel)upperModel;
                    if (end < currentModel.getLength()) {
                        currentModel.splitModel(end);
                        upper.offset = currentModel.getLength();
                    }
                }
            }
            if (orderNotSwitched) {
                answer[0] = lower;
                answer[1] = upper;
            } else {
                answer[0] = upper;
                answer[1] = lower;
            }
        }
        return answer;
    }

    public WmiModel getModel() {
        return model;
    }

    public int getOffset() {
        return offset;
    }
}
