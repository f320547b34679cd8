package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Base for parsers that map tag names to import actions and build models under a root parent.
 * Subclasses register their actions in hashActions. The active model marks where the next child
 * goes.
 */
public abstract class WmiHashedImportParser implements WmiImportParser
{
    // Maps specification tags to WmiImportActionProxy actions.
    private HashMap actionTable = new HashMap();
    /**
     * Holds saved versions of charAttr. pushCharacterAttributes adds one and
     * popCharacterAttributes restores it, so pushes and pops must pair up.
     */
    private Stack charAttributeStack = new Stack();
    private WmiModel activeModel = null;
    /**
     * Index of the next insert into rootModel. It advances by one per root-level child, so those
     * children keep their input order.
     */
    private int rootLevelOffset = 0;
    private ArrayList observers = new ArrayList();
    private Stack textEncodingStack = new Stack(); // Stack of text encodings
    protected WmiFontAttributeSet charAttr = new WmiFontAttributeSet();
    protected WmiCompositeModel rootModel = null;


    protected WmiHashedImportParser()
    {
        // This runs before subclass field initializers, so hashActions must not rely on subclass
        // fields being set.
        hashActions();
    }

    
    protected abstract void hashActions();


    /**
     * Moves to the parent without committing, so the abandoned model is never added to the tree.
     * Does nothing when no model is active.
     */
    protected void cancelActiveModel() throws WmiNoReadAccessException
    {
        if (activeModel != null) {
            activeModel = activeModel.getParent();
        }
    }

    protected void commitChild(WmiModel child) throws WmiNoWriteAccessException
    {
        if (child != null) {
            // A child is dropped without a report when no model is active or the active model
            // cannot hold children.
            if (activeModel instanceof WmiCompositeModel) {
                WmiCompositeModel currentParent = (WmiCompositeModel)activeModel;
                // Root-level children are inserted at rootLevelOffset rather than appended, so
                // imported content lands at the requested index. Example: offset 2 puts the first
                // child at 2 and the next at 3.
                if (currentParent == rootModel) {
                    try {
                        currentParent.addChild(child, rootLevelOffset++);
                    } catch (WmiModelIndexOutOfBoundsException boundsE) {
                        // An out-of-range offset is reported to observers and the child is not
                        // added. The offset has still advanced by one.
                        reportObjectError(currentParent.getTag().toString(), null, currentParent, boundsE);
                    }
                } else {
                    currentParent.appendChild(child);
                }
            }
        }
    }

    /**
     * Return the model that is currently the being built. Models are often added
     * to this model as the are completed. The active model will automatically change
     * when an element in the import file indicates that it should change, through the
     * <code>openModel</code> and <code>closeModel</code> methods. Implementations of
     * Parse actions will typically call these methods, as will the <code>wmparse</code>
     * class, when it encounters WMI specification element.
     * @return the model currently being built by the importer.
     */
    public WmiModel getActiveModel()
    {
        return activeModel;
    }
    
    /**
     * Set the model that is currently being imported. This model will change as the <code>openModel</code>
     * and <code>closeModel</code> methods are called.
     * @param active the model under which child models will be appended.
     */
    public void setActiveModel(WmiModel active)
    {
        activeModel = active;
    }


    /**
     * Return the current text encoding.
     *
     * @return a String indicating the text encoding.
     */
    protected String getTextEncoding()
    {
        // null means no encoding has been pushed.
        String encoding = null;
        if (!textEncodingStack.empty()) {
            encoding = (String)textEncodingStack.peek();
        }
        return encoding;
    }


    /**
     * Search active model and its ancestors for a model with the given
     * tag.
     * @return true if active model is of, or has an ancestor of given tag.
     */
    protected boolean hasAncestor(WmiModelTag tag) throws WmiNoReadAccessException
    {
        boolean ancestorExists = false;
        if (activeModel != null) {
            // Tags are compared by identity, so the same WmiModelTag instance must be used on both
            // sides. The active model itself counts as a match.
            if (activeModel.getTag() == tag) {
                ancestorExists = true;
            } else {
                ancestorExists = (WmiModelUtil.findAncestorOfTag(activeModel, tag) != null);
            }
        }
        return ancestorExists;
    }

    /**
     * Search active model and its ancestors
     * for a model with any of the given tags.
     * @return true if active model matches, or has an ancestor that matches one of the given tags.
     */
    protected boolean hasAncestor(WmiModelTag[] tags) throws WmiNoReadAccessException
    {
        boolean ancestorExists = false;
        if (activeModel != null) {
            // Stops at the first tag that matches the active model itself. Only when none does are
            // the ancestors searched.
            for (int i = 0; !ancestorExists && (i < tags.length); i++) {
                WmiModelTag tag = tags[i];
                if (activeModel.getTag() == tag) {
                    ancestorExists = true;
                }
            }
            if (!ancestorExists) {
                ancestorExists = (WmiModelUtil.findAncestorOfTag(activeModel, tags) != null);
            }
        }
        return ancestorExists;
    }

    
    /**
     * Initialize the parser for a new request. The two primary parameters to the
     * parser for this task are the root parent model under which the parsed elements
     * are inserted and the root-level offset at which these elements will be added to
     * the parent.
     *
     * @param parentModel the model to which imported elements will be appended.
     * @param parentInsertOffset the inex at which the imported elements will be added to the
     *                           root parent model. Actual inexes for the imported elements will
     *                           begin at this offset and be inserted one-by-one until all root-level
     *                           elements have been processed.
     */
     protected void parserInitialization(WmiCompositeModel parentModel, final int parentInsertOffset)
     {
         // Only the stacks are reset here. activeModel is set by openRootModel, and charAttr keeps
         // whatever the previous parse left in it.
         this.rootModel = parentModel;
         this.rootLevelOffset = parentInsertOffset;
         this.charAttributeStack.clear();
         this.textEncodingStack.clear();
     }

    /**
     * Report to all the parse observers that a new parse is beginning.
     *
     * @see WmiParseObserver
     */
    protected void reportParseBegin()
    {
        WmiParseObserver obsv;
        if (observers != null) {
            for (int i = 0; i < observers.size(); i++) {
                obsv = (WmiParseObserver)observers.get(i);
                obsv.parseBegin(this.getDocument());
            }
        }
    }

    /**
     * Report to all the parse observers that a new parse has ended.
     *
     * @see WmiParseObserver
     */
    protected void reportParseEnd()
    {
        WmiParseObserver obsv;
        if (observers != null) {
            for (int i = 0; i < observers.size(); i++) {
                obsv = (WmiParseObserver)observers.get(i);
                obsv.parseEnd(this.getDocument());
            }
        }
    }

    /**
     * Report an unrecognized object at the current active model.
     * @param specTag the tag of the unrecognized object.
     * @param specs extra information about the unrecognized object.
     */
    protected void reportUnrecognizedObject(String specTag, Object specs)
    {
        WmiParseObserver obsv;
        if (observers != null) {
            for (int i = 0; i < observers.size(); i++) {
                obsv = (WmiParseObserver)observers.get(i);
                obsv.unrecognizedInputObject(specTag, specs);
            }
        }
    }

    /**
     * Report an unsupported object at the current active model.
     * @param specTag the tag of the unsupported object.
     * @param specs extra information about the unsupported object.
     */
    protected void reportUnsupportedObject(String specTag, Object specs)
    {
        WmiParseObserver obsv;
        if (observers != null) {
            for (int i = 0; i < observers.size(); i++) {
                obsv = (WmiParseObserver)observers.get(i);
                obsv.unsupportedInputObject(specTag, specs);
            }
        }
    }


    /**
     * Add an action to the action table. If a previous action already exists at
     * this location, the old action will be overwritten.
     *
     * @param specTag the name of the WMI specification tag associated with the given
     *                action. When this specification tag is encountered, the action
     *                will be performed.
     * @param action the action to perform on the specification tag.
     */
    public void addAction(WmiModelTag specTag, WmiImportActionProxy action)
    {
        // Keys by the tag's string form, so tag and string registrations share one table entry.
        this.addAction(specTag.toString(), action);
    }
    
      /**
     * Add an action to the action table. If a previous action already exists at
     * this location, the old action will be overwritten.
     *
     * @param specTag the name of the WMI specification tag associated with the given
     *                action. When this specification tag is encountered, the action
     *                will be performed.
     * @param action the action to perform on the specification tag.
     */
    public void addAction(String specTag, WmiImportActionProxy action)
    {
        // A later registration for the same key replaces the earlier one.
        actionTable.put(specTag, action);
    }
    
    /**
     * As for addAction(WmiModelTag specTag, WmiImportActionProxy action), but delay the creation (with
     * Class.forName) of the WmiImportAction until it is needed. The parameters are the strings used to 
     * construct the class name, which must be available on disk in the classpath.
     **/ 
    public void addAction(WmiModelTag tag, String pname, String action)
    {
        this.addAction(tag, new WmiImportActionProxy(pname, action));
    }
    
    public void addAction(String tag, String pname, String action)
    {
        this.addAction(tag, new WmiImportActionProxy(pname, action));
    }

    public void closeRootModel()
    {
        // The stacks and the active model are cleared before observers hear parseEnd. getDocument
        // still resolves through rootModel.
        this.charAttributeStack.clear();
        this.textEncodingStack.clear();
        activeModel = null;
        this.reportParseEnd();
    }

    /**
     * Return the itegration action associated with a specified WMI specification tag.
     *
     * @param specTag the WMI specification tag to check for an action
     * @return the action associated with the given specification tag or <b>null</b>
     */
    public WmiImportAction getParseAction(String specTag)
    {
        // Lookup tries the exact tag, then lower case, then upper case, so a mixed-case key
        // matches only exactly. specTag must not be null.
        WmiImportAction action = (WmiImportAction)actionTable.get(specTag);
        if (action == null) {
            action = (WmiImportAction)actionTable.get(specTag.toLowerCase());
        }
        if (action == null) {
            action = (WmiImportAction)actionTable.get(specTag.toUpperCase());
        }
        return action;
    }

    public void openRootModel()
    {
        // Observers are told first, so at parseBegin the active model is still whatever it was
        // before.
        this.reportParseBegin();
        this.activeModel = rootModel;
    }

    /**
     * Close the current model and commit the model as a child
     * of its parent. If the given <code>newModel</code> does
     * not match the active model, then the active model is considered
     * to be an ancestor of <code>newModel</code>. All models below the
     * active one, and up to that ancestor node, will also be committed
     * as children of their parents. That is, the "<code>/<i>name</i></code>"
     * specification tag will close everything in the document up to and including
     * the first element with a start tag of "<code>&lt;<i>name</i><<</code>" (the
     * definition for the above tags is the WMI Exchange Format specification).
     *
     * @param newModel the new model to add.
     */

    public void closeModel(WmiModel newModel) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (newModel == null) {
            // no model supplied; assume that we want to close the active model
            newModel = activeModel;
        } else {
            // check to see if the active model matches the specified new model. If it does not match, then
            // the active model is considered to be a child of the new model, so we will close them as well.
            // This skipping over elements handles documents that have errors in their specification. This will
            // charge along past an errors and try to continue to build the document.
            while (activeModel != null && newModel != activeModel) {
                activeModel = activeModel.getParent();
            }
            // The walk has left activeModel null. Later commits are dropped and openModel reports
            // errors until an active model is set again.
            if (activeModel == null) {
                // this means that we cascaded all the way from the leaf to the root, but didn't
                // find a WmiModel that matched the supplied model
                reportObjectError(null, null, newModel, "Tried to close model that did not exist in hierarchy.");
                return;
            }
        }
        // newModel is still null only when null was passed and no model was active. In that case
        // nothing is closed.
        if (newModel != null) {
            // The parent must become active first, because commitChild adds to the active model.
            activeModel = activeModel.getParent();
            commitChild(newModel);
        }
    }


    /**
     * Decode the specified string based on whatever encoding was established
     * during parser initialization. The encoding information is NOT part of
     * the model or data. It woud typically be created from parsing XML.
     * If no encoding was specified, then no decoding will be done.
     *
     * At this time, strings for this should be really, really short. Generally,
     * this method is intended for use on model and element names, which are normally
     * only single words.
     */
    public String decode(String in)
    {
        return in;
    }

    /**
     * Set the text content for the current model. This appends a new WmiTextModel
     * as a child of the the current model. It is only correct to call this if the
     * current model does not already have a text child. Most parsers will assume
     * that a call to this method will only occur once before the corresponding close
     * model call. If this assumption is not true for a parsing scenario, then the
     * following code should be used to get a sub-component of this method's functionality:
     * <pre><code>
     * WmiTextModel newChild = new WmiTextModel(XMLDoc.this, content, charAttr);
     * commitChild(newChild);
     * <code></pre>
     * @param contents the text content to set.
     */
    public void defineTextContent(String contents) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        int start, pos;
        
        if (contents != null) {
            // defining empty strings should still be done, so don't just
            // drop the appending of the childModel
            if (contents.length() == 0) {
                // An empty string still yields one empty text model, so the element keeps a text
                // child. Each model receives copyAttributes() of the current set rather than
                // charAttr itself, which setActiveCharAttributes keeps modifying.
                WmiTextModel model = new WmiTextModel(getDocument(), contents, (WmiFontAttributeSet)this.getActiveCharAttributes().copyAttributes());
                this.commitChild(model);
            } else {
                // break up lines so that each text model spans from newline to newline,
                // giving exactly one text model per row.
                for (start = 0; start < contents.length(); start = pos + 1) {
                    pos = contents.indexOf('\n', start);
                    if (pos < 0) {
                        // No newline remains, so the last piece runs to the end of the string.
                        pos = contents.length()-1;
                    }
                    String subContents = contents.substring(start, pos+1);
                    WmiTextModel model = new WmiTextModel(getDocument(), subContents, (WmiFontAttributeSet)this.getActiveCharAttributes().copyAttributes());
                    this.commitChild(model);
                }
            }
        }
    }


    /**
     * This method will cause an implementation to do whatever is needed
     * to make its input parsed data look like a complete file model.
     * This might mean doing an update on the document, might mean doing
     * something else, or might be a complete no-op in the implementation.
     * For example, an XML text book parser will do something as a result
     * of this call, but an SXW parser will have no reason to do anything.
     */
    public void flush()
    {
        WmiMathDocumentModel doc = getDocument();
        if (doc != null) {
            try {
                // Update failures are reported to observers instead of being thrown.
                doc.update(null);
            } catch (WmiNoUpdateAccessException updateE) {
                reportObjectError(doc.getTag().toString(), null, doc, updateE);
            }
        }
    }

    /**
     * Return the current set of character attributes. This method is only
     * valid during an integration action.
     */
    public WmiFontAttributeSet getActiveCharAttributes()
    {
        return charAttr;
    }

    /**
     * Return the document model associated with the WmiImportParser implementation. If
     * the root parent model is associated with a document model, then that document model
     * is returned, otherwise <b>null</b> is returned.
     *
     * @return a reference to the document associated with the parser.
     */
    public WmiMathDocumentModel getDocument()
    {
        return (rootModel != null) ? rootModel.getDocument() : null;
    }

    /**
     * Open a new model and make it the active model. This model will become a child
     * of the current active model. Note that implementations of this method may use
     * <code>WmiModel.setParent()</code> instead of <code>commitChild()</code> since
     * committing a child should occur only when the model is closed.
     *
     * @param newModel the new model to add.
     */

    public void openModel(WmiModel newModel) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (newModel != null) {
            if (activeModel instanceof WmiCompositeModel) {
                // Only the parent link is set now. The model joins its parent's children when
                // closeModel commits it.
                newModel.setParent((WmiCompositeModel)activeModel);
                activeModel = newModel;
            } else {
                // The model is not opened and the active model is unchanged, so a matching
                // closeModel will not find it in the hierarchy.
                reportObjectError(newModel.toString(), null, activeModel, "Active model is not a valid parent.");
            }
        }
    }


    /**
     * Parse the data from the input stream. All parse errors will report as warnings to
     * the error log, so the absence of errors is not a sufficient indicator that everything
     * was processed correctly. Errors will also be indicated in the model itself, if possible,
     * so it should be reloaded to verify that it processed correctly.
     *
     * @param input the source of the data to be parsed into the model.
     * @throws WmiParseException
     */
    public boolean parse(InputStream input, WmiCompositeModel parent, int offset) throws WmiParseException,
                                                                                        WmiNoReadAccessException,
                                                                                        WmiNoWriteAccessException,
                                                                                        WmiModelIndexOutOfBoundsException
    {
        // No charset is given, so the platform default charset decodes the stream. The reader is
        // not closed here.
        InputStreamReader reader = new InputStreamReader(input);
        return parse(reader, parent, offset);
    }

    public void popCharacterAttributes()
    {
        if (!charAttributeStack.empty()) {
            // Restores the saved set. An unmatched pop leaves the current attributes as they are.
            charAttr = (WmiFontAttributeSet)charAttributeStack.peek();
            charAttributeStack.pop();
        }
    }

    public void popTextEncoding()
    {
        if (!textEncodingStack.empty()) {
            textEncodingStack.pop();
        }
    }

    /**
     * Push the current attributes onto stack of character-level attribute settings.
     * This keeps the current phrase attribute settings so that they can be retrieved.
     * Push and pop need to be matched up in the actions. There is an inherent assumption
     * in this location that the <code>endAction</code>() method will be called, since this
     * is the only chance to restore the previous attributes that were used.
     */
    public WmiFontAttributeSet pushCharacterAttributes()
    {
        // What is pushed is the result of copyAttributes(), not charAttr itself.
        // setActiveCharAttributes merges into charAttr without replacing it. The live set is
        // returned, not the pushed one.
        charAttributeStack.push(charAttr.copyAttributes());
        return this.getActiveCharAttributes();
    }

    /**
     * Adds the given new encoding to the encoding stack. If the supplied name is
     * null, then the current encoding is used for the newly pushed encoding. When
     * popping, the previous encoding will be restored. If no encodings have been
     * pushed, then it is assumed that the encoding will match the file being read.
     * All push/pop calls should match up.
     *
     * @param name either the new encoding type or <b>null</b>
     */
    public void pushTextEncoding(String name)
    {
        // A null name repeats the current encoding, so every push still has its pop. With an empty
        // stack, that repeats null.
        textEncodingStack.push((name != null) ? name : this.getTextEncoding());
    }

    public boolean registerObserver(WmiParseObserver newObserver)
    {
        if (newObserver != null) {
            // Null observers are ignored, and the result is always true.
            observers.add(newObserver);
        }
        return true;
    }

    /**
     * Report an object error. This report is generally a warning about a bad model. This
     * means that model construction will continue, by replacing the problematic model
     * with something more valid. One example of when this would be appropriate, is when
     * an image cannot be loaded, so an error message shuld be placed in the parent model
     * instead of the image. These types of errors should only be produced when something
     * has been replaced by another model. The related method <code>reportUnsupportedObject</code>
     * should be used when something has been deleted from the model.
     */
    public void reportObjectError(String specTag, Object specs, WmiModel model, Object details)
    {
        WmiParseObserver obsv;
        if (observers != null) {
            for (int i = 0; i < observers.size(); i++) {
                obsv = (WmiParseObserver)observers.get(i);
                obsv.objectError(specTag, specs, model, details);
            }
        }
    }

    public void reportObjectWarning(int type, String specTag, Object specs, WmiModel model, Object details)
    {
        // -1 maps to an object error, -2 to an unrecognized object and -3 to an unsupported
        // object. Any other type is ignored.
        switch (type) {
            case WARNING_PARSE_ERROR:
                reportObjectError(specTag, specs, model, details);
                break;

            case WARNING_NO_ACTION:
                reportUnrecognizedObject(specTag, specs);
                break;

            case WARNING_UNSUPPORTED:
                reportUnsupportedObject(specTag, specs);
                break;
        }
    }

    public void setActiveCharAttributes(WmiAttributeSet newAttr)
    {
        // Merges into the current set instead of replacing it.
        charAttr.addAttributes(newAttr);
    }
    
    /**
     * Overridden by implementers which require a license check to read the given file.
     * @return true iff the file may be read
     */
    public boolean confirmLicense(File inputFile){
        // This base allows every file.
        return true;
    }
}
