package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.controller.edit.WmiCustomDeleteHandler;
import com.tallezo.mathdoc.controller.metadata.WmiMetadataManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * WmiMathDocumentModel is the root model for the entire document
 * 
 */

public class WmiMathDocumentModel extends WmiAbstractArrayCompositeModel
{
    /**
     * Performs a copy of a WmiMathDocumentModel's styles into another WmiMathDocumentModel
     * 
     * @param src The WmiMathDocumentModel to obtain styles from 
     * @param dest The WmiMathDocumentModel to which the copied styles will be added
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static void copyStyles(WmiMathDocumentModel src, WmiMathDocumentModel dest) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // The family count comes from the source, and each index is used directly on the
        // destination's styles array. The destination must therefore have at least as many
        // families as the source.
        int families = src.getStyleFamilyCount();
        
        for (int f = 0; f < families; f++)
        {
            // getStyle hands back a copy, so the destination never shares a style object with the
            // source. Each copy is stored under its own style name, and one whose name is null is
            // dropped by setStyle.
            Iterator it = src.getStyleNames(f);
            while (it.hasNext())
                dest.setStyle(f, src.getStyle(f, (String)it.next()));
        }
    }

    /**
     * UPDATE_NOTIFY is a constant for notifying listeners of a model update.
     */
    public static final int UPDATE_NOTIFY = 0;

    /**
     * UPDATE_NOTIFY_COMPLETE is a constant for notifying listeners that a model update is complete.
     */
    public static final int UPDATE_NOTIFY_COMPLETE = 1;

    /**
     * UPDATE_NOTIFY_BEGIN is a constant for notifying listeners that a model update is starting.
     */
    public static final int UPDATE_NOTIFY_BEGIN = 2;

    /**
     * CREATE_EDIT_NOTIFY is a constant for notifying listeners that a compound edit has been created.
     */
    public static final int CREATE_EDIT_NOTIFY = 3;

    /**
     * END_EDIT_NOTIFY is a constant for notifying listeners that a compound edit has ended, but not been released.
     */
    public static final int END_EDIT_NOTIFY = 4;

    /**
     * RELEASE_EDIT_NOTIFY is a constant for notifying listeners that a compound edit has been released.
     */
    public static final int RELEASE_EDIT_NOTIFY = 5;

    /**
     * UNDO_NOTIFY is a constant for notifying listeners that an edit is being undone.
     */
    public static final int UNDO_NOTIFY = 6;

    /**
     * REDO_NOTIFY is a constant for notifying listeners that an edit is being redone.
     */
    public static final int REDO_NOTIFY = 7;

    /**
     * POSITION_NOTIFY is a constant for notifying listeners of a position change.
     */
    public static final int POSITION_NOTIFY = 8;

    // Default zoom factor returned for the document.
    public static final int DEFAULT_ZOOM = 133;

    /**
     * FONT_STYLE identifies the style family for font styles.
     */
    public static final int FONT_STYLE = 0;

    /**
     * LAYOUT_STYLE identifies the style family for layout styles.
     */
    public static final int LAYOUT_STYLE = 1;

    /**
     * DRAWING_STYLE identifies the style family for drawing styles.
     */
    public static final int DRAWING_STYLE = 2;

    /**
     * STYLE_COUNT is the total number of style families.
     */
    public static final int STYLE_COUNT = 3;

    /**
     * DEFAULT_HIERARCHY_VALIDATOR is a hierarchy validator 
     * that may be used for most document types.
     */
    private static final WmiMathDocumentHierarchyValidator DEFAULT_HIERARCHY_VALIDATOR = new WmiMathDocumentHierarchyValidator();

    /**
     * The font style used for displaying active edit regions in the document.
     */
    private WmiFontAttributeSet activeEditAttributes = new WmiActiveEditAtttributeSet();

    /**
     * The attribute set used for the active edit attributes of the document.
     */
    public class WmiActiveEditAtttributeSet extends WmiMathAttributeSet
    {
        /**
         * You can't cache an active edit attribute set because all math models in the document have access to a single
         * one.
         */
        public HashMap getCache()
        {
            return null;
        }


        /**
         * You can't share an active edit attribute set because it can be changed independent of the rest of the
         * document.
         */
        public WmiAbstractArrayAttributeSet pack()
        {
            return this;
        }


        /**
         * When an active edit attribute set is changed, the semantics needs to be regenerated at some point. Invalidate
         * them to make sure they get updated eventually.
         */
        public void addAttributes(WmiAttributeSet addSet)
        {
            super.addAttributes(addSet);
            this.setSemantics(null);
        }
    }

    /**
     * readOnly is a boolean flag indicating whether or not the document is in read only mode. Read only mode will not
     * prevent the document from being refreshed, so a server operation can push changes out.
     */
    private boolean readOnly = false;

    /**
     * dirtyModels stores a collection of models that have been updated into an invalid state, in need of being fleshed
     * out.
     */
    private HashSet dirtyModels = new HashSet();

    /**
     * listeners should never be null for the document (or destroy will fail), but I'm making sure of it anyway.
     */
    private ArrayList listeners = new ArrayList();

    /**
     * styles is an array of HashMaps, one HashMap per style family.
     */
    private HashMap[] styles = null;

    /**
     * undoManager stores all of the undoable edits performed in the model
     */
    private WmiUndoManager undoManager = null;

    /**
     * The model lock that can be used to control access to this model.
     */
    private WmiModelLock modelLock = null;

    /**
     * The model lock that can be used to control whether or not input can enter this model. This is a bit orthogonal to
     * the standard locking mechanism because it does not deal with access control for the model. It merely prevents
     * input from entering the system through this model.
     */
    private WmiInputLock inputLock = null;

    /**
     * Needed when quitting Maple since a user should be prompted to save a document the first time it has changed since
     * the original save.
     */
    private boolean documentChangedSinceSave = false;

    /**
     * Needed for autosaving which should only work if there have been changes to the document since the last autosave
     * since, otherwise, we don't know what to save to.
     */
    private boolean documentChangedSinceAutosave = false;

    /**
     * Some modules (i.e. Plot Builder) need to use metadata that is encoded inside the document content for various
     * purposes. The metadata manager acts as a proxy for the actual metadata storing subsystem, the WmiMetadataElement
     * subclass (and indirectly the metadata model sequence). This class brokers access to this information, abstracting
     * away the details of the document model.
     */
    private WmiMetadataManager metadataManager = null;

    /**
     * When a .dotm is loaded, by default we will process the document into its math expressions;
     * however when the user is simply browsing the styles of a given document we don't need
     * to load the math, we just need the styles and the text. Therefore, we implement a
     * flag to decide whether to process the math on load.
     */
    private boolean processMath = true;


    /**
     * Only getLastExcelFile and setLastExcelFile use this field, and release leaves it as it is.
     */
    private String lastExcelFile = null;


    /**
     * Constructs a new WmiMathDocumentModel object, devoid of any particular content or state. Typically, this
     * constructor is only used by OEM applications that want to construct and manage the root of the document model
     * that they wish to maintain. In most cases, constructing the document model will be via WmiParser.parse().
     */
    public WmiMathDocumentModel()
    {
        // Create an empty document structure
        this.undoManager = new WmiUndoManager(this);
        this.metadataManager = new WmiMetadataManager(this);
        
        this.modelLock = new WmiModelLock(this);
        this.inputLock = new WmiInputLock(this);
        // getStyleFamilyCount can be overridden and runs here during construction, before any
        // subclass field initializers. An override must therefore not depend on subclass instance
        // fields. With the base count of 3, the array holds FONT_STYLE, LAYOUT_STYLE and
        // DRAWING_STYLE at indices 0, 1 and 2.
        int numStyleFamilies = getStyleFamilyCount();
        this.styles = new HashMap[numStyleFamilies];
        for (int i = 0; i < numStyleFamilies; ++i)
        {
            // Every slot is filled here, and release and the style accessors rely on that. A
            // family index outside 0 to count minus one throws ArrayIndexOutOfBoundsException in
            // every style method.
            this.styles[i] = new HashMap();
        }
    }


    /**
     * release causes a model structure, and all of its children recursively, to be destroyed. The model, and all of its
     * descendents can no longer be used, as any internal objects are removed. The document model is the only model
     * whose full release must be called specifically as it holds the lock for the models below it. This should only
     * happen when the whole document is being removed.
     * 
     * @throws WmiNoWriteAccessException
     */
    public void release() throws WmiNoWriteAccessException
    {
        // The base release runs first, while the locks are still enabled. The locks are disabled
        // only as the last step.
        super.release();

        // Remove references to other objects.
        this.activeEditAttributes = null;
        if (this.dirtyModels != null)
        {
            this.dirtyModels.clear();
        }
        if (this.listeners != null)
        {
            this.listeners.clear();
        }
        if (this.styles != null)
        {
            for (int i = 0; i < this.styles.length; ++i)
            {
                this.styles[i].clear();
            }
            // After this, any style method fails with a NullPointerException, because the array
            // itself is gone.
            this.styles = null;
        }

        // From here on, getUndoManager and getMetadataManager return null.
        this.undoManager = null;
        this.metadataManager = null;

        // The locks are disabled but kept, so getLock and getInputLock still return the same
        // objects after release.
        this.modelLock.disable();
        this.inputLock.disable();
    }


    public void debugPrintLight(WmiModelPathInterval selection)
    {
        // When the read lock cannot be taken, nothing is printed, and the unlock in finally runs
        // only on the path where the lock was taken. Output goes to standard output without the
        // style table.
        if (WmiModelLock.readLock(this, true))
        {
            try
            {
                WmiModelWriter reporter = new WmiModelWriter(System.out);
                reporter.setProcessStyleTable(false);
                reporter.report(this, false, selection);
            }
            catch (WmiNoReadAccessException noRead)
            {}
            finally
            {
                WmiModelLock.readUnlock(this);
            }
        }
    }


    public void debugPrintVerbose(WmiModelPathInterval selection)
    {
        if (WmiModelLock.readLock(this, true))
        {
            try
            {
                WmiModelWriter reporter = new WmiModelWriter(System.out);
                reporter.setProcessStyleTable(false);
                reporter.setMaximumAttributeLength(100);
                // The second argument asks for the verbose report. Apart from the attribute length
                // limit set above, this is the only difference from debugPrintLight.
                reporter.report(this, true, selection);
            }
            catch (WmiNoReadAccessException noRead)
            {}
            finally
            {
                WmiModelLock.readUnlock(this);
            }
        }
    }


    /**
     * getStyleFamilyCount returns the number of families of styles that should be used for this document model. For
     * most document models, there are only three families of styles; those for fonts, layouts, and drawing, but other
     * document models may require additional families. If these styles are global throughout the document, they should
     * be stored in the root document model for the document. If they are not global, they should be stored locally in
     * the closest container.
     * 
     * @return The number of style families in use in this document.
     */
    protected int getStyleFamilyCount()
    {
        return STYLE_COUNT;
    }


    /**
     * getActiveEditAttributes returns the font style attribute set being used by the text cursor for the current
     * location of the cursor in the document.
     * 
     * @return A style containing the fonts that the text cursor is using for input.
     * @throws WmiNoReadAccessException If the document can not be read, then the attributes may not be retrieved.
     */
    public WmiFontAttributeSet getActiveEditAttributes() throws WmiNoReadAccessException
    {
        // This is the single shared instance, not a copy. A change made through it applies to
        // every math model in the document and clears its semantics through addAttributes.
        verifyReadLock();
        return activeEditAttributes;
    }


    /**
     * getStyle finds an existing style of a given type.
     * 
     * @param styleFamily The style family to use when retrieving the style.
     * @param name The name of the style to return.
     * @return The style requested.
     * @throws WmiNoReadAccessException If the document can not be read, then the style may not be retrieved.
     */
    public WmiStyleAttributeSet getStyle(int styleFamily, String name) throws WmiNoReadAccessException
    {
        verifyReadLock();
        WmiStyleAttributeSet style = null;
        if (name != null)
        {
            // A null name, or one not present in the family, yields null.
            WmiAttributeSet spec = (WmiAttributeSet)styles[styleFamily].get(name);
            if (spec != null)
            {
                // The caller receives a copy, and changes to it are not seen by the document until
                // the copy is passed back through setStyle.
                style = (WmiStyleAttributeSet)spec.copyAttributes();
            }
        }
        return style;
    }


    /**
     * getStyleNames retrieves the set of all the names of styles for a given style type.
     * 
     * @param styleFamily The style family to use when retrieving the style.
     * @return An iterator over all available styles of this type in this document.
     * @throws WmiNoReadAccessException if the model can not be read from
     */
    public Iterator getStyleNames(int styleFamily) throws WmiNoReadAccessException
    {
        verifyReadLock();
        // The iterator walks the live key set, so calling setStyle or removeStyle on the same
        // family while iterating can throw ConcurrentModificationException.
        return styles[styleFamily].keySet().iterator();
    }


    /**
     * getFontStyle finds an existing font style with a given name.
     * 
     * @param name The name of the style to return.
     * @return The style requested.
     * @throws WmiNoReadAccessException If the document can not be read, then the style may not be retrieved.
     */
    public WmiFontAttributeSet getFontStyle(String name) throws WmiNoReadAccessException
    {
        // The cast requires that whatever is stored in the font family copies to a
        // WmiFontAttributeSet; anything else throws ClassCastException. The same holds for the
        // layout family below.
        return (WmiFontAttributeSet)getStyle(FONT_STYLE, name);
    }


    /**
     * getFontStyleNames retrieves the set of all the names of font styles.
     * 
     * @return An iterator over all available font styles in this document.
     * @throws WmiNoReadAccessException if the model can not be read from
     */
    public Iterator getFontStyleNames() throws WmiNoReadAccessException
    {
        return getStyleNames(FONT_STYLE);
    }


    /**
     * getLayoutStyle finds an existing layout style with a given name.
     * 
     * @param name The name of the style to return.
     * @return The style requested.
     * @throws WmiNoReadAccessException If the document can not be read, then the style may not be retrieved.
     */
    public WmiLayoutAttributeSet getLayoutStyle(String name) throws WmiNoReadAccessException
    {
        return (WmiLayoutAttributeSet)getStyle(LAYOUT_STYLE, name);
    }


    /**
     * getLayoutStyleNames retrieves the set of all the names of layout styles.
     * 
     * @return An iterator over all available layout styles in this document.
     * @throws WmiNoReadAccessException if the model can not be read from
     */
    public Iterator getLayoutStyleNames() throws WmiNoReadAccessException
    {
        return getStyleNames(LAYOUT_STYLE);
    }


    /**
     * getZoomFactor returns the zooming factor for the document.
     * 
     * @return An integer that repersents the current zooming factor
     * @throws WmiNoReadAccessException If the document can not be read, then the style may not be retrieved.
     */
    public int getZoomFactor() throws WmiNoReadAccessException
    {
        // This provides a default zoom.
        return DEFAULT_ZOOM;
    }


    /**
     * isHidden determines if the model passed in is visible in the current context.
     * 
     * @param idref The idref path to a descendent of this model that is search for.
     * @return True if the model or any model between it and the document model are hidden.
     * @throws WmiNoReadAccessException Since this method needs to travel up the model tree, a read access exception
     *             may be thrown.
     */
    public boolean isHidden(String idref) throws WmiNoReadAccessException
    {
        // A false check is performed as a baseline; override this
        // as necessary.
        return false;
    }


    /**
     * isHidden determines if the model passed in is visible in the current context.
     * 
     * @param model A descendant of the document model that is being queried.
     * @return True if the model or any model between it and the document model are hidden.
     * @throws WmiNoReadAccessException Since this method needs to travel up the model tree, a read access exception
     *             may be thrown.
     */
    public boolean isHidden(WmiModel model) throws WmiNoReadAccessException
    {
        return isHidden(model, true);
    }


    /**
     * isHidden determines if the model passed in is visible in the current context.
     * 
     * @param model A descendant of the document model that is being queried.
     * @param travelUp If set to true, the test to see if the model is hidden should travel up the model hierarchy until
     *            it hits another document model.
     * @return True if the model or any model between it and the document model are hidden.
     * @throws WmiNoReadAccessException Since this method needs to travel up the model tree, a read access exception
     *             may be thrown.
     */
    public boolean isHidden(WmiModel model, boolean travelUp) throws WmiNoReadAccessException
    {
        // A false check is performed as a baseline; override this
        // as necessary.
        return false;
    }


    
    /**
     * isMutableModel is used to determine whether it is legal to mutate the
     * model (i.e. whether the document is read only or the model passed in is).
     * 
     * @param model The model to verify the document is read only.
     * @return True if the document is fine for mutations.
     * @throws WmiNoReadAccessException Read Access is needed to examine read
     *             only ranges.
     */
    public boolean isMutableModel(WmiModel model) throws WmiNoReadAccessException
    {
        boolean isMutable = true;
        // The check compares by identity with the root returned from the model's getDocument. A
        // model from another document throws IllegalArgumentException rather than returning false.
        if (model.getDocument() != this)
        {
            throw new IllegalArgumentException("Model not a child of this model.");
        }

        WmiAttributeSet attr = model.getAttributesForRead();
        if (attr != null)
        {
            // Only the exact, case-sensitive string "true" makes the model read only; any other
            // value, or no attribute at all, leaves it mutable. Only the model's own attributes
            // are read, not those of its ancestors.
            isMutable = !"true".equals(attr
                .getAttribute("readonly"));
        }

        if (isMutable)
        {
            // The document flag is consulted only when the model itself allows changes, and either
            // one being set makes the result false.
            isMutable = !isReadOnly();
        }

        return isMutable;
    }


    /**
     * getCustomDeleteHandler returns an object that's responsible for
     * performing deletion. Some document implements may want to change the
     * rules for deletion or prompt the user for information on how to delete.
     * 
     * @return An interface to objects that perform deletion for the document.
     *         null should be returned to indicate no custom handling should
     *         be done.
     */
    public WmiCustomDeleteHandler getCustomDeleteHandler()
    {
        // A null return means deletion follows the default rules.
        return null;
    }


    /**
     * documentHasChangedSinceSave returns true if the document has changed since it's been saved.
     * 
     * @return True if the document has changed since the last regular save.
     */
    public boolean documentHasChangedSinceSave()
    {
        return this.documentChangedSinceSave;
    }


    /**
     * documentHasChangedSinceAutosave returns true if the document has changed since last regular save or the last
     * checkpoint autosave (whichever is more recent).
     * 
     * @return True if the document has changed since the last autosave.
     */
    public boolean documentHasChangedSinceAutosave()
    {
        return this.documentChangedSinceAutosave;
    }


    /**
     * setDocumentChanged can be called directly to try and partially avoid problems caused by not correctly
     * recording and/or reporting all document changes.
     */
    public void setDocumentChanged()
    {
        // Report the change so Maple can decide whether documents have changed.
        this.documentChangedSinceSave = true;
        // Both flags are raised together. documentSaved clears both, while documentAutosaved
        // clears only its own flag, so a change followed by an autosave leaves
        // documentHasChangedSinceSave true until the next regular save.
        this.documentChangedSinceAutosave = true;
    }


    /**
     * documentSaved should be called by the app after a regular save of the document. It resets the document changed
     * flag to false.
     */
    public void documentSaved()
    {
        this.documentChangedSinceSave = false;
        this.documentChangedSinceAutosave = false;
    }


    /**
     * documentAutosaved should be called by the app each time an autosave is performed. It resets the document changed
     * flag. Note that documentAutosaved should be 'noisy' unless this reset to false is called, since autosaving of
     * unchanged documents should not be done.
     */
    public void documentAutosaved()
    {
        this.documentChangedSinceAutosave = false;
    }


    public String getLastExcelFile()
    {
        return lastExcelFile;
    }

 
    public void setLastExcelFile(String lastExcelFile)
    {
        this.lastExcelFile = lastExcelFile;
    }


    /**
     * resetStyleFamily removes all styles within a given family in a document.
     * 
     * @param family The style family to reset.
     * @throws WmiNoWriteAccessException
     */
    public void resetStyleFamily(int family) throws WmiNoWriteAccessException
    {
        verifyWriteLock();
        this.styles[family].clear();
    }


    /**
     * removeStyle removes a style from a family of styles. If the style does not exist, then no change is performed.
     * 
     * @param family The style family from which to remove.
     * @param name The name of the style being removed.
     * @throws WmiNoWriteAccessException
     */
    public void removeStyle(int family, Object name) throws WmiNoWriteAccessException
    {
        verifyWriteLock();
        if (name != null)
        {
            // Keys are compared with equals and are always style names from setStyle, so a name of
            // any other type removes nothing.
            this.styles[family].remove(name);
        }
    }


    /**
     * setStyle adds a style to a family of styles. If one exists with the same name, it gets replaced.
     * 
     * @param family The family to which the style is added.
     * @param attrs The attributes with a style name.
     * @throws WmiNoWriteAccessException
     */
    public void setStyle(int family, WmiStyleAttributeSet attrs) throws WmiNoWriteAccessException
    {
        verifyWriteLock();
        if (attrs != null)
        {
            String name = attrs.getStyleName();
            if (name != null)
            {
                // The set is stored by reference under the name it has at this moment, and
                // renaming it later does not move its entry. A null set, or one with no style
                // name, is ignored without error.
                this.styles[family].put(name, attrs);
            }
        }
    }


    /**
     * setFontStyle puts a new style in the font style collection. If one exists with the same name, it gets replaced.
     * 
     * @param attrs The attributes with a style name.
     * @throws WmiNoWriteAccessException
     */
    public void setFontStyle(WmiFontAttributeSet attrs) throws WmiNoWriteAccessException
    {
        setStyle(FONT_STYLE, attrs);
    }


    /**
     * setLayoutStyle puts a new style in the layout style collection. If one exists with the same name, it gets
     * replaced.
     * 
     * @param attrs The attributes with a style name.
     * @throws WmiNoWriteAccessException
     */
    public void setLayoutStyle(WmiLayoutAttributeSet attrs) throws WmiNoWriteAccessException
    {
        setStyle(LAYOUT_STYLE, attrs);
    }


    /**
     * getLock returns the model lock being used to control access to the model hierarchy from this model on down. There
     * is no reason to call this because you should use the WmiModelLock class to acquire a lock.
     * 
     * @return The hierarchy's lock (or null depending on how the lock is stored).
     */
    public WmiModelLock getLock()
    {
        return this.modelLock;
    }


    /**
     * getInputLock returns the model lock being used to deactivate input events from a model. There is no reason to
     * call this because you should use the WmiInputLock class to acquire a lock.
     * 
     * @return The hierarchy's input lock (or null depending on how the lock is stored).
     */
    public WmiInputLock getInputLock()
    {
        return this.inputLock;
    }


    /**
     * getModelHierarchyValidator returns an object that contains rules about what types of model are legal in a
     * hierarchy. This can be used to keep various bits of code from falling over.
     * 
     * @return The rules about what can be inserted as a child node to which model.
     */
    public WmiMathDocumentHierarchyValidator getModelHierarchyValidator()
    {
        // One validator instance is shared by every document that does not override this method.
        return DEFAULT_HIERARCHY_VALIDATOR;
    }


    /**
     * By default, all documents should be set to have the math processed on load.
     * This should only be called in order to set the documents to not process math...
     * in most cases you should leave it alone.
     * @param state - a boolean indicating whether to postprocess math in the dotm
     */
    public void setProcessMathForDotm(boolean state)
    {
        this.processMath = state;
    }


    /**
     * @return a boolean indicating whether to postprocess math in the dotm
     */
    public boolean getProcessMathforDotm()
    {
        return this.processMath;
    }


    /**
     * getDocument returns the WmiMathDocumentModel that is the root of the document that contains this node in the
     * document model.
     * 
     * @return The root document model that contains this model.
     */
    public WmiMathDocumentModel getDocument()
    {
        return this;
    }


    /**
     * getTag returns a tag that identifies the type of model this. This method only exists as a performance tuning
     * measure. It allow a table to be used for finding the types of related models in the editor. The document model
     * returns the value DOCUMENT.
     * 
     * @return DOCUMENT since this is the tag that is reserved for the document model.
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.DOCUMENT;
    }


    /**
     * isVisible returns true. The document is the root element and it is always visible.
     * 
     * @return true because the document is always visible.
     * @throws WmiNoReadAccessException
     */
    public boolean isVisible() throws WmiNoReadAccessException
    {
        return true;
    }


    /**
     * isDeletionBoundary returns true. The document is alway a deletion boundary, since it is the root of the document
     * model and cannot delete any further by definition.
     * 
     * @return true because the document is always a deletion boundary.
     */
    public boolean isDeletionBoundary()
    {
        return true;
    }


    /**
     * markDirty records that a descendent of the document model has changed. The document model lazily flags it's
     * collective view of the document as not being in a valid state. This enables changes to occur to the model without
     * requiring a layout after every change. The update will instead occur when requested. It also allows multiple
     * models that are reacting to a single document change to share the cost of the layout instead of having every
     * model affected by a change needing to update immediately.
     * 
     * @param model the descendant of the document model that has changed.
     * @throws WmiNoWriteAccessException
     */
    public void markDirty(WmiModel model) throws WmiNoWriteAccessException
    {
        verifyWriteLock();
        // The set ignores a second mark for the same model. The document itself may be marked, in
        // which case update handles it after all other models.
        this.dirtyModels.add(model);
    }


    /**
     * markClean records that a descendent of the document model has been serviced. The document model lazily records
     * the models that have changed, waiting for an update. This method records that a change has been serviced in some
     * other fashion.
     * 
     * @param model the descendant of the document model that has changed.
     * @throws WmiNoWriteAccessException
     */
    public void markClean(WmiModel model) throws WmiNoWriteAccessException
    {
        verifyWriteLock();
        // Unmarking a model that was never marked changes nothing.
        this.dirtyModels.remove(model);
    }


    /**
     * isDirty returns true if the document has changes that have not yet been finalized in the view. The document model
     * lazily updates the view of the document. This hold off any changes until a later time, but it also means that
     * parts of of the model are "dirty"; that is, out of date. This method returns true until the changes have been
     * communicated to the view.
     * 
     * @return False if there are no pending changes to the model view; true otherwise.
     * @throws WmiNoReadAccessException
     */
    public boolean isDirty() throws WmiNoReadAccessException
    {
        verifyReadLock();
        return (!this.dirtyModels.isEmpty());
    }


    /**
     * update updates all the models marked dirty and notifies the listeners.
     * 
     * @param context The name of the undoable edit, or null to use the active edit's name.
     * @throws WmiNoUpdateAccessException
     */
    public void update(String context) throws WmiNoUpdateAccessException
    {
        boolean rootUpdate = false;

        try
        {
            // If this check fails, nothing is updated. The finally block still calls updateUnlock,
            // and listeners still receive UPDATE_NOTIFY_COMPLETE.
            verifyWriteLock();

            boolean resetEdit = false;
            WmiCompositeUndoableEdit edit = null;
            if (this.undoManager != null)
            {
                edit = this.undoManager.getActiveEdit();
                // A null context borrows the name of the active edit, if there is one. A non-null
                // context with no active edit opens a new edit, which this method closes below
                // after the updates. If an edit is already active, the given context is kept and
                // no edit is opened.
                if (context == null)
                {
                    if (edit != null)
                    {
                        context = edit.getName();
                    }
                }
                else if (edit == null)
                {
                    edit = this.undoManager.beginEdit(context);
                    resetEdit = true;
                }
            }

            // Listeners receive UPDATE_NOTIFY_BEGIN before the update lock is requested, so they
            // get it even when the lock is not obtained.
            notifyModelListeners(this, UPDATE_NOTIFY_BEGIN);

            // When the update lock is not obtained, the dirty set is left as it is for a later
            // call.
            if (WmiModelLock.updateLock(this, true))
            {
                // The set is copied to an array so that model updates can mark further models
                // without disturbing this loop. Models marked during the loop land in the set and
                // are then dropped by the clear below without being updated.
                Object[] models = this.dirtyModels.toArray();
                int size = models.length;
                if (size > 0)
                {
                    // The changed flags are raised only when at least one model was marked; an
                    // update with an empty set leaves them alone.
                    setDocumentChanged();

                    // Flush the document if it's not being edited.
                    if (edit == null)
                    {
                        // edit is null here only when no edit was active and the context was null,
                        // since a non-null context would have opened an edit above.
                        this.undoManager.flush();
                    }
                }
                for (int i = 0; i < size; ++i)
                {
                    WmiModel model = (WmiModel)models[i];
                    // Null entries and the document itself are skipped here, and the document is
                    // updated once, after every other model.
                    if (model != this && model != null)
                    {
                        model.update(context);
                        // Each model gets its own UPDATE_NOTIFY immediately after its own update.
                        notifyModelListeners(model, UPDATE_NOTIFY);
                    }
                    else
                    {
                        rootUpdate = true;
                    }
                }
                // The set is cleared before the root update, so anything the root update marks
                // stays for the next call.
                this.dirtyModels.clear();

                // Update the root model after the other models, since those
                // models will (likely) construct views that the root model
                // needs.
                if (rootUpdate)
                {
                    super.update(context);
                    notifyModelListeners(this, UPDATE_NOTIFY);
                }

                if (resetEdit)
                {
                    // Only the edit opened above is closed. An edit that was already active is
                    // left open for its owner.
                    this.undoManager.endEdit();
                }
            }
        }
        // If any of this goes wrong, either the code is broken, or the 
        // document is broken. It isn't anything the user will be able to 
        // do anything about, but the exception needs to be reported so 
        // somebody can actually do something about it.
        catch (WmiNoWriteAccessException wae)
        {
            WmiErrorLog.log(wae);
        }
        catch (WmiNoReadAccessException rae)
        {
            WmiErrorLog.log(rae);
        }
        catch (NullPointerException npe)
        {
            WmiErrorLog.log(npe);
        }
        finally
        {
            // This runs on every path, including when the write check failed or the update lock
            // was never obtained.
            WmiModelLock.updateUnlock(this);
        }

        try
        {
            // The completion notice is sent outside the first try, so listeners get it even after
            // a logged failure.
            notifyModelListeners(this, UPDATE_NOTIFY_COMPLETE);
        }
        catch (WmiNoReadAccessException nrae)
        {
            WmiErrorLog.log(nrae);
        }
    }


    /**
     * revertPendingUpdates clears the collection of models registered as needing to be updated. This collection is
     * cleared when the updates happen. If the updates don't happen, but the collection is cleared nonetheless, this
     * method must be called. Otherwise, the collection will grow indefinitely.
     * 
     * @throws WmiNoWriteAccessException
     */
    public void revertPendingUpdates() throws WmiNoWriteAccessException
    {
        verifyWriteLock();

        if (this.dirtyModels.size() > 0)
        {
            // Every marked model is reverted, including the document itself if it was marked, and
            // only then is the set cleared.
            Iterator i = this.dirtyModels.iterator();
            while (i.hasNext())
            {
                WmiModel model = (WmiModel)i.next();
                model.revert();
            }
            this.dirtyModels.clear();
        }
    }


    /**
     * addModelListener connects an interested viewer to the document contents. The listeners are notified of several
     * things that happen internally in the editor. Notifications include model updates (direct layout requests), undo
     * notifications, and caret movement notifications.
     * 
     * @param listener The object that will be notified of the various states of the model as the document contents
     *            change.
     */
    public void addModelListener(WmiModelListener listener)
    {
        // The list accepts duplicates. A listener added twice is notified twice per event, and
        // each removeModelListener call removes one occurrence.
        this.listeners.add(listener);
    }


    /**
     * removeModelListener removes the specified listener so that it no longer receives notification regarding states
     * of a model.
     * 
     * @param listener The object that will no longer be notified of the various states of a model as the document
     *            changes.
     */
    public void removeModelListener(WmiModelListener listener)
    {
        this.listeners.remove(listener);

    }


    /**
     * positionUpdateNotification sends a position update notification to all listeners of the model.
     * 
     * @param source The model containing the new position.
     * @param offset The offset of the new position within the source model.
     * @param position Whether the position marker should be shown.
     * @throws WmiNoReadAccessException
     */
    public void positionUpdateNotification(WmiModel source, int offset, boolean position) throws WmiNoReadAccessException
    {
        // Listeners are walked on the live list, so a listener that adds or removes listeners from
        // inside a callback causes ConcurrentModificationException.
        Iterator it = this.listeners.iterator();
        while (it.hasNext())
        {
            WmiModelListener listener = (WmiModelListener)it.next();
            listener.positionUpdateNotify(source, offset, position);
        }
    }


    /**
     * notifyModelListeners sends a model update notification to all listeners of the model. This allows the view
     * components to be updated when an update happens.
     * 
     * @param source The model or undoable edit the notification is about.
     * @param notificationType The type of notification to send.
     * @throws WmiNoReadAccessException
     */
    public void notifyModelListeners(Object source, int notificationType) throws WmiNoReadAccessException
    {
        // The same live-list rule applies here as in positionUpdateNotification.
        Iterator it = this.listeners.iterator();
        while (it.hasNext())
        {
            WmiModelListener listener = (WmiModelListener)it.next();
            // The source must match the notification type. The three UPDATE kinds cast it to
            // WmiModel, and the edit, undo and redo kinds cast it to WmiUndoableEdit, so a
            // mismatch throws ClassCastException. POSITION_NOTIFY has no case here and is logged
            // as invalid; positions go through positionUpdateNotification.
            switch (notificationType)
            {
                case UPDATE_NOTIFY:
                    listener.updateNotify((WmiModel)source);
                    break;
                case UPDATE_NOTIFY_COMPLETE:
                    listener.updateCompleteNotify((WmiModel)source);
                    break;
                case UPDATE_NOTIFY_BEGIN:
                    listener.updateBeginNotify((WmiModel)source);
                    break;
                case CREATE_EDIT_NOTIFY:
                    listener.createEditNotify((WmiUndoableEdit)source);
                    break;
                case END_EDIT_NOTIFY:
                    listener.endEditNotify((WmiUndoableEdit)source);
                    break;
                case RELEASE_EDIT_NOTIFY:
                    listener.releaseEditNotify((WmiUndoableEdit)source);
                    break;
                case UNDO_NOTIFY:
                    listener.undoNotify((WmiUndoableEdit)source);
                    break;
                case REDO_NOTIFY:
                    listener.redoNotify((WmiUndoableEdit)source);
                    break;
                default:
                    // The error is logged once per listener and nothing is thrown. With no
                    // listeners registered, an invalid type is never reported.
                    WmiErrorLog.log(new Exception("Invalid notification"));
            }
        }
    }


    /**
     * getUndoManager gets the undo stack associated with the document.
     * 
     * @return The stack that stores a document's undoable edits.
     */
    public WmiUndoManager getUndoManager()
    {
        return this.undoManager;
    }


    /**
     * startUndoableEdit starts an edit so that changes to the document are recorded and persisted in the even an UNDO
     * is requested. A compound edit is started and recording will continue until the edit is explicitly stopped.
     * Compound edits may be nested; the internal implementation will take care of things appropriately when edits are
     * nested.
     * 
     * @param name The name given to the compound edit being requested so that the user may see the name associated with
     *            the operation when undo/redo is selected.
     */
    public void startUndoableEdit(String name)
    {
        // Both this call and endUndoableEdit use the undo manager directly, and it is null after
        // release.
        this.undoManager.beginEdit(name);
    }


    /**
     * endUndoableEdit terminates a recording session so that changes to the document stop being recorded.
     */
    public void endUndoableEdit()
    {
        this.undoManager.endEdit();
    }


    /**
     * isReadOnly returns the current status of the model.
     * 
     * @return The current readability status of the document.
     */
    public boolean isReadOnly()
    {
        return this.readOnly;
    }


    /**
     * setReadOnly sets the current status of the model so that the document cannot be edited
     * 
     * @param readOnly The new status of the model.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }


    /**
     * The default implementation of isExecutable, this returns !isReadOnly.  In most instances, this
     * should be what happens:  if a document is writable, it should be executable, and if it isn't
     * writeable, it isn't executable either.  Subclasses might want to override this implementation.
     * @return true if the document is executable, false otherwise
     */
    public boolean isExecutable()
    {
        // By default, executability simply follows the read-only flag.
        return !isReadOnly();
    }


    /**
     * The default implementation of this function throws an UnsupportedOperationException
     * when called.  This really should only be overridden by subclasses whose definition
     * of executable doesn't match !isReadOnly.
     * @param executable - whether the doc is executable
     */
    public void setExecutable(boolean executable)
    {
        // This class always throws here, so callers change executability through
        // setReadOnly(!executable).
        throw new UnsupportedOperationException("Cannot set executability status for an instance of "
            + WmiMathDocumentModel.class.getSimpleName()
            + ".  Default implmentation of isExecutable returns !isReadOnly."
            + "  To set executable on " + WmiMathDocumentModel.class.getSimpleName()
            + ", call setReadOnly(!newIsExecutable).  If executable property and read-only property "
            + "need to be divergent, you need to work with a subclass of " + WmiMathDocumentModel.class.getSimpleName() + ".");
    }


    /**
     * getMetadataManager gets the metadata manager.
     * 
     * @return The metadata manager
     */
    public WmiMetadataManager getMetadataManager()
    {
        return this.metadataManager;
    }
    
    
    /**
     * Should be called after a change in state occurs that results in changes
     * to objects in the containing tree that contain semantics that may be affected
     * by the model state change.
     * @param changed The model whose state has been changed.
     * @throws WmiNoReadAccessException
     */
    public void refreshSemantics(WmiModel changed) throws WmiNoReadAccessException
    {
        WmiModel editParentForSemantics = changed;

        // Example: a non-math model X sits under math model A, A under math model B, and B under a
        // non-math model P. The walk starts at A, clears the semantics of A and B, and stops at P.
        // If X's parent is not a math model, nothing is cleared.
        if (!(editParentForSemantics instanceof WmiMathModel))
        {
            // Go up a level if the parent is a WmiMathModel. This handle the case where
            // an implicitmultiply has explicitly multiply inserted
            if (editParentForSemantics.getParent() != null && editParentForSemantics.getParent() instanceof WmiMathModel)
            {
                editParentForSemantics = editParentForSemantics.getParent();
            }
        }
        // The walk stops at the first ancestor that is not a WmiMathModel, or at a null parent.
        while (editParentForSemantics instanceof WmiMathModel)
        {
            ((WmiMathModel)editParentForSemantics).setSemantics(null);
            editParentForSemantics = editParentForSemantics.getParent();
        }
    }

}
