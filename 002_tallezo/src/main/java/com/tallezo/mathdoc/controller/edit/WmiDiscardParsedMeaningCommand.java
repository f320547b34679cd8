package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiSearchVisitor;

import java.awt.event.ActionEvent;

/**
 * This command allows users to discard the parsed semantic meaning of math
 * elements, breaking the link between the input representation and its
 * semantic tree.
 */
public class WmiDiscardParsedMeaningCommand extends WmiCommand {

    /**
     * Bundle path returned by getResourcePath, so resource lookups such as getResource in
     * doCommand resolve against it.
     */
    private static final String RESOURCE_LOCATION =
        "com.tallezo.mathdoc.controller.edit.resources.Edit";

    public WmiDiscardParsedMeaningCommand() {
        super("edit.discardmeaning");
    }


    /**
     * Perform the {@link #isEnabled} check against the supplied view.
     * <p/>
     * You can discard unparsed semantic meaning if the current position is in
     * a math wrapper model that is not read only.
     */
    public boolean isEnabled(WmiView view) {
        // Stays false when there is no document view, the read lock is not obtained, or reading
        // the model fails.
        boolean isEnabled = false;
        WmiMathDocumentView docView =
            (view != null) ? view.getDocumentView() : null;

        if (docView != null) {
            WmiPositionMarker marker = docView.getPositionMarker();

            // When the read lock cannot be taken, the command reports disabled instead of
            // inspecting the model.
            if (WmiModelLock.readLock(view.getModel(), false)) {
                try {
                    WmiMathWrapperModel model = getMathWrapper(marker);
                    if (model != null && !marker.isReadOnly()) {
                        isEnabled = true;
                    }
                } catch (WmiNoReadAccessException nra) {
                    WmiErrorLog.log(nra);
                } finally {
                    // The unlock is in finally so the lock taken above is released even when the
                    // wrapper lookup throws.
                    WmiModelLock.readUnlock(view.getModel());
                }
            }
        }

        return isEnabled;
    }


    /**
     * Tries to return the Math Wrapper model closest to the position marker.
     */
    private WmiMathWrapperModel getMathWrapper(WmiPositionMarker marker)
        throws WmiNoReadAccessException {
        // Returns null when the marker, its view, that view's model or a MATH-tagged ancestor is
        // missing.
        WmiMathWrapperModel model = null;
        if (marker != null) {
            WmiView viewAtMarker = marker.getView();
            if (viewAtMarker != null) {
                WmiModel modelAtView = viewAtMarker.getModel();
                if (modelAtView != null) {
                    // The cast relies on every model found by the MATH tag being a
                    // WmiMathWrapperModel; any other type throws ClassCastException.
                    model =
                        (WmiMathWrapperModel)WmiModelUtil.findAncestorOfTag(modelAtView,
                                                                       WmiModelTag.MATH);
                }
            }
        }
        return model;
    }


    /**
     * Performs the act of breaking the link between the input
     * representation and the semantic meaning.
     *
     * @param wrapper the Math Wrapper model that holds the parse tree
     */
    public static void discardSemantics(WmiMathWrapperModel wrapper)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {
        wrapper.discardSemantics();
    }


    /**
     * Removes the semantic representation from every Math Wrapper model in the
     * document.
     */
    public static void discardAllSemantics(WmiModel doc)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Every MATH-tagged model reached goes to DiscardSemanticsVisitor, which logs failures on
        // a single wrapper instead of stopping the walk.
        WmiModelUtil.visitModels(doc, new DiscardSemanticsVisitor(),
                                 WmiModelTag.MATH, WmiModelTag.MATH);
    }


    /**
     * Perform this command as part of the action event.
     * <p/>
     * If the there is a valid marker position in an editable region, strip the
     * semantics from the closest Math Wrapper model to the current position.
     *
     * @param event the triggering action event, used to find the document view
     */
    public void doCommand(ActionEvent event)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = getDocumentView(event);

        // Repeating isEnabled here means the wrapper is stripped only when the marker sits in math
        // that is not read-only.
        if (docView != null && isEnabled(docView)) {
            WmiPositionMarker marker = docView.getPositionMarker();
            WmiMathWrapperModel model = null;

            if ((model = getMathWrapper(marker)) != null) {
                discardSemantics(model);
                try {
                    // The document update runs after the change. An update access failure is only
                    // logged, and the semantics stay discarded.
                    model.getDocument().update(getResource(UNDO_KEY));
                } catch (WmiNoUpdateAccessException nua) {
                    WmiErrorLog.log(nua);
                }
            }
        }
    }


    /**
     * Answers with the resource bundle path for this plugin.
     */
    protected String getResourcePath() {
        return RESOURCE_LOCATION;
    }


    /**
     * Visitor that strips parse trees from the mutable math wrapper models it
     * visits.
     */
    private static class DiscardSemanticsVisitor implements WmiSearchVisitor {


        /**
         * Perform whatever search action is needed at the match.
         *
         * @param match an object selected via the search
         *
         * @return 1 if the match is a math wrapper model; 0 otherwise
         */
        public int visitMatch(Object match) {
            int res = 0;

            if (match instanceof WmiMathWrapperModel) {
                WmiMathWrapperModel wrapper = ((WmiMathWrapperModel)match);
                WmiMathDocumentModel doc = wrapper.getDocument();

                // Wrappers the document reports as immutable are left unchanged.
                try {
                    if (doc.isMutableModel(wrapper)) {
                        WmiDiscardParsedMeaningCommand.discardSemantics(wrapper);
                    }
                } catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                } catch (WmiNoWriteAccessException nwae) {
                    WmiErrorLog.log(nwae);
                }

                // Counts every wrapper as a match, including ones skipped as immutable or whose
                // discard failed.
                res = 1;
            }

            return res;
        }
    }
}
