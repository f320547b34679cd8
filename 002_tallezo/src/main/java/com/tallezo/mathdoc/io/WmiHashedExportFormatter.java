package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.io.IOException;
import java.util.HashMap;

/**
 * Defines a hash-based export formatter.
 * <p>
 * This class simplifies the construction of formatters by allowing other
 * classes to concentrate on the translation of data rather than managing the
 * traversal of the model tree.
 * <p>
 * WmiHashedExportFormatter implements the format() method by traversing the
 * model tree and using actions stored in a hash table associated with model
 * tags. See the format() method for details. It is important to note, due to
 * the details of the implementation, null is a valid value for a
 * WmiExportAction in the hash table.
 * 
 */
public abstract class WmiHashedExportFormatter extends WmiExportFormatter {
    /**
     * Defines a map between model tags and actions. This hash table is
     * populated at construction time by calling the method hashActions().
     * <p>
     * The purpose of the map is to provide a quick lookup to a greatly reduce
     * the number of string compares needed to discover the relevant action.
     * 
     * @see hashActions()
     */
    private HashMap actionTable = new HashMap();

    /**
     * Creates a WmiHashedExportFormatter and hashes all actions.
     * 
     * @see #hashActions()
     */
    protected WmiHashedExportFormatter() {
        // hashActions runs inside this constructor, before any subclass field initializers.
        // Subclass fields it reads still hold their default values.
        super();
        this.hashActions();
    }

    /**
     * Populates the action table map, mapping model tags to actions.
     * <p>
     * This method is called at the end of the construction of
     * WmiHashedExportFormatter.
     */
    abstract protected void hashActions();

    /**
     * Adds an action to the action table for a given model tag.
     * 
     * @param tag the tag that the action operates on.
     * @param action the action associated with the tag.
     */
    protected void addAction(WmiModelTag tag, WmiExportAction action) {
        // A later call for the same tag replaces the earlier action. A stored null reads back the
        // same as no entry, so processModel reports that tag as unrecognized.
        this.actionTable.put(tag, action);
    }

    /**
     * Returns the format action for a given tag.
     * 
     * @param tag the tag that the action operates on.
     * @return the action for the tag or null if none specified.
     */
    protected WmiExportAction getFormatAction(WmiModelTag tag) {
        return (WmiExportAction) this.actionTable.get(tag);
    }

    /**
     * Returns true if the model is considered to be visible. This method is
     * overridden if special hiding behavior is required (e.g. performance).
     * <p>
     * By default, the model's own visibility is used.
     * 
     * @return true if visible, false otherwise.
     * @throws WmiNoReadAccessException
     * @see WmiModel.isVisible
     */
    protected boolean isModelVisible(WmiModel model) throws WmiNoReadAccessException {
        return model.isVisible();
    }

    /**
     * Performs any pre-formatting operations.
     * <p>
     * This method is called after beginFormat() but before formatting the
     * root model.
     * 
     * @throws IOException
     */
    protected void preFormat() throws IOException {
    }

    /**
     * Performs any post-formatting operations.
     * <p>
     * This method is called after formatting the root model but before
     * endFormat().
     * 
     * @throws IOException
     */
    protected void postFormat() throws IOException {
    }

    /**
     * Recursively processes the tree of models.
     * <p>
     * This non-linear structure allows unnecessary processing to be skipped by
     * enabling or disabling the model traversal.
     * <P>
     * This method implements the following sequence of actions:
     * <OL>
     * <LI>Get the tag associated with the model.</LI>
     * <LI>Get an action for the tag. If one is found, then open the model. If
     * no action is found, report the unhandled tag and continue.</LI>
     * <LI>If the action requires traversal of the model's children, process
     * them.</LI>
     * <LI>If an action found, close the model.</LI>
     * </OL>
     * The most important aspect of the process is that the action is always
     * balanced: open and close are always paired. The root node is handled
     * the same way as the other models so it will be bracketed too. Models
     * without an action are neither bracketed nor traversed.
     * 
     * @param model the model to operate on.
     * @throws WmiNoReadAccessException
     * @throws IOException
     * @see WmiExportAction
     */
    public void processModel(WmiModel model) throws WmiNoReadAccessException, IOException {
        // Hidden models are skipped completely: there is no open, no close, no traversal and no
        // report.
        if (ignoreHiddenModels() && !isModelVisible(model)) {
            return;
        }

        // A null model or a null tag is reported to observers as a model error, not thrown.
        WmiModelTag tag = (model != null) ? model.getTag() : null;
        if (tag != null) {
            boolean processChildren = false;

            // Now traverse down to the children if necessary. Note that if
            // no action is found, the children are not traversed.
            WmiExportAction action = this.getFormatAction(tag);
            // processChildModels is read before openModel runs.
            if (action != null) {
                processChildren = action.processChildModels();
                action.openModel(this, model); // REVEIW: maybe should
                // throw an exception if open goes bad
            } else {
                this.reportUnrecognizedTag(model);
            }

            // Only composite models are traversed. A leaf is opened and closed even when its
            // action asks for children. The child count is re-read on every iteration.
            if (processChildren && (model instanceof WmiCompositeModel)) {
                WmiCompositeModel parent = (WmiCompositeModel)model;
                for (int c = 0; c < parent.getChildCount(); c++) {
                    this.processModel(parent.getChild(c));
                }
            }

            if (action != null) {
                action.closeModel(this, model);
            }
        } else {
            this.reportModelError(model, "Could not identify model tag.");
        }
    }

    /**
     * Implements the format operation.
     * <p>
     * The format operation is accomplished by the following sequence of
     * operations: preFormat pass, process the model, then postFormat pass.
     * These operations are exception safe with respect to IOExceptions. As well,
     * it provides reporting support for unhandled errors. Its design is centered
     * around the needs of stream I/O for output formatters but certainly other
     * formatters would be suitable.
     * 
     * @see processModel()
     * @see preFormat()
     * @see postFormat()
     */
    protected int format() throws WmiFormatException, WmiNoReadAccessException {
        WmiModel model = this.getRootModel();
        int result = FORMAT_SUCCESS;

        // Observers hear begin before preFormat. End is reported after an IOException, but not
        // when any other exception escapes.
        this.reportFormatBegin();
        try {
            this.preFormat();
            this.processModel(model);
            this.postFormat();
        } catch (IOException ioe) {
            // IOExceptions are logged and returned as FORMAT_FAILURE instead of being propagated.
            WmiErrorLog.log(ioe);
            result = FORMAT_FAILURE;
        }
        this.reportFormatEnd();

        return result;
    }

    /**
     * Writes an attribute pair in HTML standard format. Specifically, it
     * creates a text string with the form "name=value". No quotes are around
     * the value.
     * 
     * @param key the name component of the name-value pair.
     * @param value the value component of the name-value pair.
     * @throws IOException
     */
    public void writeAttribute(Object key, Object value) throws IOException {
        // Key and value are encoded but "=" is written raw. For example, key "width" and value 10
        // give width=10.
        this.writeText(key.toString());
        this.writeBinary("=");
        this.writeText(value.toString());
    }

    /**
     * Writes a text model.
     * <p>
     * The default implementation is to write the text directly without
     * additional formatting.
     * 
     * @param text the text model to export.
     * @throws IOException
     * @throws WmiNoReadAccessException
     */
    public void writeTextModel(WmiTextModel text) throws WmiNoReadAccessException, IOException {
        // The text is written through the encoder with no other formatting.
        this.writeText(text.getText());
    }
}
