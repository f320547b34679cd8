package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.HashSet;

/**
 * A math row (tag MATH_ROW) whose semantics are never null after construction. Mutable rows get
 * input placeholders inserted on update.
 */
public class WmiInlineMathModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {

    protected WmiDeleteHandler deleteHandler = null;
    private WmiMathSemantics semantics = null;
    
    public static final int FUNCTION_SIZE = 3;
    public static final int APPLY_FUNCTION_INDEX = 1;
    public static final int FENCED_MODEL_INDEX = 2;
    public static final int FUNCTION_NAME_INDEX = 0;

    
    // By default, the only semantics we have are implied
	private final static WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();
	
	/**
	 * Tags of children that need no input placeholder in front of them. Matching is by identity
	 * against the child's tag.
	 */
	private static WmiModelTag [] PLACEHOLDER_SKIP =  {WmiModelTag.MATH_FENCED,
		WmiModelTag.MATH_FRAC,
		WmiModelTag.MATH_IDENTIFIER,
		WmiModelTag.MATH_MULTISCRIPTS,
		WmiModelTag.MATH_NUMERIC,
		WmiModelTag.MATH_OPERATOR,
		WmiModelTag.MATH_OVER,
		WmiModelTag.MATH_SQUARE_ROOT,
		WmiModelTag.MATH_SUB_SUP,
		WmiModelTag.MATH_SUBSCRIPT,
		WmiModelTag.MATH_SUPERSCRIPT,
		WmiModelTag.MATH_UNDER,
		WmiModelTag.MATH_UNDER_OVER};
    
    /**
     * Creates an empty math row with implied semantics.
     */
    public WmiInlineMathModel(WmiMathDocumentModel doc) {
        super(doc);
        setSemantics(IMPLIED_SEMANTICS);
        
    }

    /**
     * Creates a math row with the given children and implied semantics.
     * @throws WmiInvalidModelInitializationException
     */
    public WmiInlineMathModel(WmiMathDocumentModel doc, WmiModel[] children)
    throws WmiInvalidModelInitializationException {
        super(doc, children);
        setSemantics(IMPLIED_SEMANTICS);
        
    }
    
    
    /**
     * Create a model as a row, but allow it to move its contents into rows during typesetting.  Handy for long
     * statements, etc.
     * @param children
     * @param context
     */
    private WmiInlineMathModel(WmiMathDocumentModel doc, WmiModel[] children, WmiMathContext context)  {
        // The given array is stored directly and length is taken from it. This bypasses the
        // children constructor of the superclass, so no WmiInvalidModelInitializationException is
        // thrown.
        super(doc);
        this.children = children;
        length = children.length;
        setSemantics(IMPLIED_SEMANTICS);  
    }
    
    /**
     * Construction method for creating a fancy math row that can be broken into lines.
     * @param children
     * @param context
     */
    public static WmiInlineMathModel createLinebreakingMathRow(WmiMathDocumentModel doc, WmiModel[] children, WmiMathContext context)  {
        return new WmiInlineMathModel(doc, children, context);
    }
    

    /**
     * Translates the current model and all of its children into
     * a single Dag object using the model's semantics.
     * 
     * @return The Dag that represents this is the underlying mathematical expression
     * @throws WmiNoReadAccessException 
     */
    public Dag toDag() throws WmiNoReadAccessException {
    	// The field is null until a constructor's setSemantics call runs, so implied semantics act
    	// as the fallback.
    	return (semantics != null ? 
                semantics.toDag(this) : IMPLIED_SEMANTICS.toDag(this));
    }

    /**
     * Creates the attribute set compatible with this model.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAttributeSet();
    }
    
    /**
     * Updates the model providing an undo edit description
     */
    public void update(String undoName) throws WmiNoUpdateAccessException {
        boolean mutable = false;
        
        // First ensure that we have write access to the model
        verifyUpdateLock();
        
        try {

            // Apply any update policies that we're concerned with
            mutable = getDocument().isMutableModel(this);
            // Function rows (identifier, apply-function operator, fenced) are skipped. A
            // placeholder would change the child count from 3, and isAFunction would then return
            // false.
            if (mutable && !isAFunction()) {
                guaranteeInsertPoints();
            }
        }
        catch (WmiNoWriteAccessException e) {
            // Each failure is only logged, and super.update still runs afterwards.
            WmiErrorLog.log(e);
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
       
        // now, let the parent do its thing
        super.update(undoName);
    }
        
    /**
     * Test to see if a given model is input method text, basically composed text.
     * @param model
     * @return
     * @throws WmiNoReadAccessException
     */
    private boolean isInputMethodText(WmiModel model) throws WmiNoReadAccessException {
        boolean composed = false;
        if (model != null) {
            WmiAttributeSet att = model.getAttributesForRead();
            if (att instanceof WmiFontAttributeSet && ((WmiFontAttributeSet) att).isInputMethodText()) {
                composed = true;
            }
        }
        return composed;
    }
    
    /**
     * Determine if the given model requires an input placeholder before it.  Models whose tag is in
     * PLACEHOLDER_SKIP do not; spaces and all other models do.
     * @param model
     * @return
     * @throws WmiNoReadAccessException 
     */
    private boolean requiresInputPlaceholder(WmiModel model) throws WmiNoReadAccessException {
        boolean required = true;
        WmiModelTag tag = model.getTag();
        // MATH_SPACE children always need a placeholder. Any other tag needs one unless it appears
        // in PLACEHOLDER_SKIP.
        if (tag != WmiModelTag.MATH_SPACE) {
            for (int i=0; i<PLACEHOLDER_SKIP.length; i++) {
                if (PLACEHOLDER_SKIP[i] == tag) {
                    required = false;
                    break;
                }
            }
        } else {
            WmiCompositeModel parent = model.getParent();
            boolean firstChild = false;
            if (parent != null && parent.getChildCount() > 0) {
                firstChild = parent.getChild(0) == model;
            }
            if (firstChild && MathTokenizer.isLinebreakingMSpace(model)) {
                required = true;
            }
            
        }
        return required;
    }
    
    /**
     * Ensure that the places users can type are properly recognized within this model, by inserting
     * placeholders where a child needs one and at the end of the row.
     */
    protected void guaranteeInsertPoints() throws WmiNoReadAccessException, WmiNoUpdateAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        // A non-empty Typesetting:-msemantics attribute stops all placeholder insertion for this
        // row.
        if (attributes != null) {
            // Rows carrying msemantics are left untouched.
            String semanticsValue = (String)attributes.getAttribute("Typesetting:-msemantics"); //$NON-NLS-1$
            if (semanticsValue != null && semanticsValue.length() > 0) {
                return;
            }
        }
        
        // Let's see if we're dealing with some composed text. If so, no placeholders are inserted.
        boolean foundInputMethodText = false;
        // A single input-method child anywhere in the row suppresses every insertion below,
        // including the trailing placeholder.
        for (int i=0; i<getChildCount(); i++) {
            WmiModel child = getChild(i);
            if (isInputMethodText(child)) {
                foundInputMethodText = true;
                break;
            }
        }
        
        // Now run through the children and add placeholders as needed
        if (!foundInputMethodText) {
            // The child count is re-read on each pass because addChild grows the row. Inserting at
            // i shifts the current child to i+1.
            for (int i=0; i<getChildCount(); i++) {
                WmiModel child = getChild(i);
                if (requiresInputPlaceholder(child)) {
                    if (i > 0) {
                        // A placeholder goes in only when the previous child is not a token model.
                        // The first child gets one at index 0 whenever it requires one.
                        if (!(getChild(i-1) instanceof WmiAbstractMathTokenModel)) {
                            addChild(getPlaceHolder(i), i);
                        }
                    } else {
                        addChild(getPlaceHolder(0), 0);
                    }
                }
            }
            
            // An empty row always gets one placeholder. Otherwise a trailing one is appended only
            // if the last child requires it; for example, a row ending in an identifier gets none.
            if (getChildCount() != 0 && !requiresInputPlaceholder(this.getChild(this.getChildCount()-1))) {
                return;
            }
            appendChild(getPlaceHolder(0));
        }
        
    }
    
    /**
     * Test to see if the current inline math model is a function.  Looks ahead to see if the given model
     * has three children of the correct tags, and the operator is the correct operator.  If so, assume it
     * is a function.
     * @return True if model is a function; else false.
     * @throws WmiNoReadAccessException
     */
    public boolean isAFunction() throws WmiNoReadAccessException {
        // True only for exactly three children: an identifier, an operator labelled
        // &ApplyFunction;, and a fenced model, in that order.
        if (getChildCount() == FUNCTION_SIZE && getChild(APPLY_FUNCTION_INDEX) instanceof WmiMathOperatorModel && 
                "&ApplyFunction;".equals(((WmiMathOperatorModel)getChild(APPLY_FUNCTION_INDEX)).getSemanticLabel()) && //$NON-NLS-1$
                getChild(FENCED_MODEL_INDEX) instanceof WmiMathFencedModel &&
                getChild(FUNCTION_NAME_INDEX) instanceof WmiIdentifierModel) {
            return true;
        }
        return false;
    }
    
    /**
     * Test to see if we are dealing with a function that is not wrapped within a math composite model, and so
     * is a candidate for wrapping.  Also ensure that we are in a mutable model.
     * @throws WmiNoReadAccessException if we can't read the contents
     */
    private boolean isAFunctionRequiringWrapping() throws WmiNoReadAccessException {
        // Requires a function shape, a parent that is not an inline row or is tagged MATH_FENCED,
        // and a mutable document model.
        if (isAFunction() && 
                (!(getParent() instanceof WmiInlineMathModel) || getParent().getTag() == WmiModelTag.MATH_FENCED) && 
                getDocument().isMutableModel(this)) {
            return true;
        }
        return false;
    }
    
    /**
     * Creates an input placeholder using the style of this row, its math ancestor, or the child at attrIdx.
     */
    private WmiModel getPlaceHolder(int attrIdx) throws WmiNoReadAccessException {
        // Style lookup order: this row's STYLE_KEY, then that of the nearest MATH ancestor,
        // resolved through getFontStyle. If that yields null, the row's own attributes or the
        // first leaf of child attrIdx are used.
        WmiAttributeSet attrs = getAttributesForRead();
        
        WmiMathDocumentModel docModel = getDocument();

        
        Object styleName = attrs.getAttribute(WmiFontAttributeSet.STYLE_KEY);
        if (styleName == null) {
            // no style, let's see if we are in a Math model
            WmiModel model = WmiModelUtil.findAncestorOfTag(this, WmiModelTag.MATH);
            if (model != null) {
                attrs = model.getAttributesForRead();
                styleName = attrs.getAttribute(WmiFontAttributeSet.STYLE_KEY);
            }
        }
        
        // we should have a style name
        if (styleName instanceof String) {
            attrs = docModel.getFontStyle((String) styleName);
        } 
        
        if (attrs == null) {
            // hey, still no style. Let's look at the child at attrIdx
            attrs = getAttributesForRead();
            // If attrIdx is out of range, the row's own attributes are kept.
            if (attrIdx >= 0 && attrIdx < this.getChildCount()) {
	            // Drill down to first leaf node.
	            WmiModel model = this.getChild(attrIdx);
	            WmiCompositeModel comp;
	            // Descends through first children until it reaches a leaf or an empty composite.
	            while (model instanceof WmiCompositeModel) {
	                comp = (WmiCompositeModel) model;
	                if (comp.getChildCount() > 0) {
	                    model = comp.getChild(0);
	                } else {
	                    break;
	                }
	            }
	            
	            if (model != null) {
	                attrs = model.getAttributesForRead();
	            }
            }
        }
        
        // Works on a copy so that adding the active edit attributes leaves the source set
        // unchanged.
        attrs = attrs.copyAttributes();
        
        // we also want to activate any active styles, without the input point or the placeholder mark
        // (2048) the caret takes from a selected placeholder, where Tab would stop at this empty one
        WmiFontAttributeSet active = getDocument().getActiveEditAttributes();
        if (active != null) {
            active = (WmiFontAttributeSet) active.copyAttributes();
            active.setStyle(WmiFontAttributeSet.SELECTION_PLACEHOLDER_STYLE | WmiFontAttributeSet.PLACEHOLDER_STYLE, false);
            attrs.addAttributes(active);
        }
        
        // finally, we use the style as the default attribute set
        return WmiMathWrapperModel.createPlaceHolder(getDocument(), attrs);
    }
    
 
    /**
     * Returns the WmiModelTag for this model
     */
    public WmiModelTag getTag() {
        return WmiModelTag.MATH_ROW;
    }
    

 
   
    /**
     * Can be used to hide the element in a WYSIWYG context
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        boolean visible = true;
        
        WmiMathDocumentModel doc = getDocument();
        
        if (doc != null) {
            visible = !doc.isHidden(this);
        }
        
        return visible;
    }

	/**
	 * Returns if the child element should be typeset with script size
	 */
	public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
		return false;
	}
	
	/**
	 * Returns the WmiDeleteHandler that's used to manage deleting a model
	 */
	public WmiDeleteHandler getDeleteHandler() {
		return deleteHandler;
	}
	
	/**
	 * Sets the semantics for the model.
	 */
    public void setSemantics(WmiMathSemantics semantics) {
        // Null maps to implied semantics, so getSemantics never returns null once a constructor
        // has run.
        this.semantics = (semantics == null ? IMPLIED_SEMANTICS : semantics);
    }

    
    /**
     * Returns the semantics associated with this model.
     */
    public WmiMathSemantics getSemantics() {
        return semantics;
    }
 
    
    /**
     * Manages deleting a WmiInlineMathModel. 
     * If all of the visible children of the math row are deleted, we do not want to leave behind
     * a row. So we replace its contents, or the row itself, with an empty identifier.
     */
    public static class WmiInlineMathDeleteHandler implements WmiDeleteHandler {
        
    	private WmiInlineMathModel model;
    	
        private static HashSet invisibleOperatorLabels = new HashSet();
        
        public WmiInlineMathDeleteHandler(WmiInlineMathModel model) {
            this.model = model;
        }
        
    	public void processDelete(WmiDeleteManager manager) throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException
        {
        	// Each pass handles the first delete placeholder. The loop ends only when none remain.
        	while (WmiModelUtil.getDeletedChildCount(model) > 0) {
        	    int index = WmiModelUtil.getFirstDeletePlaceHolderPosition(model);
                int offSet = 0;
                boolean joinModels = false;

                
                // Joining needs a neighbour on both sides, so index must be at least 1 and index+1
                // must be inside the row.
                if (index >= 1 && index + 1 < model.getChildCount()) {
                    // Ok, we've got a non-empty clear section.
                    // Let's see if the two text models next to the delete need to be concatenated.
                	WmiModel before = model.getChild(index - 1);
                	WmiModel after = model.getChild(index + 1);
                	
                	// Only identifier or numeric neighbours of the same class with equal
                	// attributes are joined. For example, "ab", deleted, "cd" becomes "abcd" with
                	// the cursor at offset 2.
                	if ((before instanceof WmiIdentifierModel || before instanceof WmiNumericModel) &&
                    			before.getClass().equals(after.getClass())) {
                	    WmiAttributeSet attr1 =  before.getAttributes();
                        WmiAttributeSet attr2 =  after.getAttributes();
                        joinModels = attr1.equals(attr2);
                	}
                }
                
                // Now, the child ends up just getting removed.
                model.removeChild(index);

                if (joinModels) {
                  // The two text blocks get combined and we put the position right between 'em.
                	WmiTextModel before = (WmiTextModel) model.getChild(index - 1);
                	int targetLoc = before.getLength();
                	WmiTextModel after = (WmiTextModel) model.getChild(index);
                	before.appendText(after.getText());
                	model.removeChild(index);
                	// Join with the first text model, but add in some offset.
                	manager.setModelToReposition(new WmiModelPosition(before, targetLoc));
                }
                
                // If the model before the delete is an apply-function operator, remove it and
                // place the cursor in a neighbouring identifier, inserting an empty identifier
                // when there is none.

                if (index > 1 && model.getChild(index - 1) instanceof WmiAbstractMathTokenModel) {
                	WmiAbstractMathTokenModel possibleTarget = (WmiAbstractMathTokenModel) model.getChild(index - 1);
                	String semanticText = possibleTarget.getSemanticLabel();
                    // This is reached only when index > 1, so index-2 is still a valid position
                    // after the operator is removed.
                    if (possibleTarget instanceof WmiMathOperatorModel && "&ApplyFunction;".equals(semanticText)) { //$NON-NLS-1$
                        // Deletes the apply-function operator.
                        model.removeChild(index - 1);
                        // Move the cursor to the end of the preceding identifier, if there is one
                        WmiModel nextPos;
                        if (model.getChild(index - 2) instanceof WmiIdentifierModel) {
                            nextPos = model.getChild(index - 2);
                            offSet = ((WmiIdentifierModel)nextPos).getLength();
                        } else {
                            // If the model after the index is WmiIdentifierModel, move the 
                            // cursor into that model.
                            if ((model.getChildCount() >= index) && model.getChild(index - 1) instanceof WmiIdentifierModel) {
                                nextPos = model.getChild(index - 1);
                            } else {
                                // Adds an empty WmiIdentifierModel and sets the cursor inside.
                                model.addChild(createEmptyIdentifier(), index - 1);
                                nextPos = model.getChild(index - 1);
                            }
                        }
                                
                        manager.setModelToReposition(new WmiModelPosition(nextPos, offSet));
                    }   
                }
            }

            // Ok, so the simple cases are all handled.  Now, we've got overarching 
            // processing to do which might involve mixing our containing model and
            // this one.

            if (this.getVisibleModelCount() == 0) {
                // We don't have anything here, so just get rid of whatever was typed in favor of our identifier
                WmiCompositeModel parent = model.getParent();
                
                // If the parent is a MathWrapperModel, we should just remove any remaining field values
                // since replacing the entire inline math model would destroy the MathWrapperModel.
                if (parent instanceof WmiMathWrapperModel) { 
                    // delete all children of the row and leave an empty identifier
                    int childCount = model.getChildCount();
                    // Inside a wrapper, the row itself is kept and only its children are replaced.
                    // A row that is already childless is left unchanged.
                    if (childCount > 0) {
                        model.removeChildren(0, childCount);
                        WmiModel emptyIdent = createEmptyIdentifier();
                        model.appendChild(emptyIdent);
                        manager.setModelToReposition(new WmiModelPosition(emptyIdent, 0));    
                    }
                } else {
                    // Otherwise the whole row is replaced in its parent by an empty identifier. An
                    // index below 0 means the row was not found, and nothing changes.
                    int index = parent.indexOf(model);
                    if (index >= 0) {
                        WmiModel emptyIdent = createEmptyIdentifier();
                        parent.replaceChild(emptyIdent, index);
                        manager.setModelToReposition(new WmiModelPosition(emptyIdent, 0));    
                        // Exact class match, so parents of subclasses of this row are not marked.
                        if (parent.getClass().equals(WmiInlineMathModel.class)) {
                            manager.mark(parent);
                        }
                    } 
                }
            }
        }	
    	
    	/**
    	 * Counts children that are neither empty identifiers nor invisible operators. For example,
    	 * an empty identifier plus an &ApplyFunction; operator counts as 0.
    	 */
    	private int getVisibleModelCount() throws WmiNoReadAccessException {
    		int count = 0;
            int childCount = model.getChildCount();
            
    		for(int i=0;i< childCount;i++) {
    			// Count the children that are neither empty identifiers nor invisible operators
    		   if (!WmiModelUtil.isEmptyIdentifierModel(model.getChild(i)) && 
    		        !isInvisibleOperator(model.getChild(i))) {
    		       count++;
    		   }
    		}

    		return count;
    	}

        /**
         * Check to see if the given model is on the list of invisible operators.
         * @param child
         * @return
         */
        private static boolean isInvisibleOperator(WmiModel child) {
            boolean invisible = false;
            if (child instanceof WmiMathOperatorModel) {
                WmiMathOperatorModel opModel = (WmiMathOperatorModel) child;
                String semanticLabel = opModel.getSemanticLabel();
                // A label counts as invisible only on an exact string match with an entry added in
                // the static block below. Both the long and short entity forms are listed.
                if (semanticLabel != null && invisibleOperatorLabels.contains(semanticLabel)) {
                    invisible = true;
                }
            }
            return invisible;
        }

    	private WmiMathTokenModel createEmptyIdentifier() throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		WmiMathDocumentModel doc = model.getDocument();
            WmiFontAttributeSet attribs = null;
            // Attribute source order: the enclosing MATH model, then this row's font attributes,
            // then a fresh math attribute set.
            WmiModel parentWrapper = WmiModelUtil.findAncestorOfTag(model, WmiModelTag.MATH);
            // Take the attributes of the enclosing math model, if any.
            if (parentWrapper != null) {
                // The cast assumes the MATH ancestor carries a font attribute set.
                attribs = (WmiFontAttributeSet) parentWrapper.getAttributes();
            }
            // Otherwise fall back to this row's attributes or a fresh set.
            if (attribs == null) {
               if (model.getAttributes() instanceof WmiFontAttributeSet) {
                   attribs = (WmiFontAttributeSet) model.getAttributes();
               } else {
                   attribs = new WmiMathAttributeSet();
               }
            }
            WmiMathContext context = new WmiMathContext(attribs);
            
    		return WmiMathFactory.createMathIdentifierToken(doc, "", context);
    	}

    	
        /**
         * Method to return if you want to force deletes to go through here.
         * @return
         */
        public boolean forceDeleteHandling() {
        	return false;
        }

        static
        {
            invisibleOperatorLabels.add("&ApplyFunction;"); //$NON-NLS-1$
            invisibleOperatorLabels.add("&af;"); //$NON-NLS-1$
            invisibleOperatorLabels.add("&InvisibleComma;"); //$NON-NLS-1$
            invisibleOperatorLabels.add("&ic;"); //$NON-NLS-1$
        }

    }
    
}
