/*
 * Abstract base for math models with exactly two child slots, such as the under model. Children
 * are written straight into a fixed two-element array and given this model as their parent. The
 * model also keeps a semantics object, takes its visibility from the owning document and holds a
 * named font style under "font_style_name". Its delete handler is created lazily. Once a child has
 * been deleted, the handler puts the surviving child in the model's place in the parent and
 * retokenizes the parent's leading text token.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAbstractMathDeleteHandler;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;

public abstract class WmiTwoArgumentMathModel extends WmiAbstractArrayCompositeMathModel 
	implements WmiMathModel, WmiFontAttributeSource {

	private WmiMathSemantics semantics = null;
	
	protected WmiDeleteHandler deleteHandler = null;
    
    /**
     * Both slots start null while the length is already 2, so the model reports two children
     * before any are set.
     */
    protected WmiTwoArgumentMathModel(WmiMathDocumentModel model) {
        super(model);
        this.children = new WmiModel[2];
        this.length = 2;
    }
    
    /**
     * The children are written directly into the array rather than appended. Each non-null child
     * gets this model as its parent; a null argument leaves that slot empty.
     */
    protected WmiTwoArgumentMathModel(WmiMathDocumentModel model, WmiModel child1, WmiModel child2) throws WmiNoWriteAccessException {
        super(model);
        this.children = new WmiModel[2];      
        this.children[0] = child1;
        this.children[1] = child2;
        this.length = 2;
        if (child1 != null) {
            child1.setParent(this);
        }
        if (child2 != null) {
            child2.setParent(this);
        }        
    }

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.model.WmiAbstractModel#createCompatibleAttributeSet()
	 */
	protected WmiAttributeSet createCompatibleAttributeSet() {
		return new WmiFontAttributeSet();
	}
		
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.WmiMathModel#isVisible()
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        // With no owning document the model counts as visible; otherwise it is visible exactly
        // when the document does not report it hidden.
        boolean visible = true;
        
        WmiMathDocumentModel doc = this.getDocument();
        if (doc != null) {
            visible = !doc.isHidden(this);
        }
        return visible;
    }
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.model.math.WmiMathModel#setSemantics(com.tallezo.mathdoc.model.math.WmiMathSemantics)
	 */
	public void setSemantics(WmiMathSemantics semantics) {
		this.semantics = semantics;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.model.math.WmiMathModel#getSemantics()
	 */
	public WmiMathSemantics getSemantics() {
		return this.semantics;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.model.WmiCompositeModel#useScriptSize(com.tallezo.mathdoc.model.WmiModel)
	 * 
	 * Base implementation (i.e. the result of this method) has no effect on the
	 * font size of it's children.  We can override this method in sub-classes.
	 */
	public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
		return false;
	}
	
	public String getNamedFontStyle() throws WmiNoReadAccessException {
		// Returns null when there is no readable attribute set or no "font_style_name" value.
		String name = null;
		
		final WmiAttributeSet attrs = getAttributesForRead();
		if (attrs != null) {
			Object nameObj = attrs.getAttribute("font_style_name");
			if (nameObj != null) {
				name = nameObj.toString();
			}
		}
		return name;
	}
	
	public void updateFontStyle(String name) throws WmiNoReadAccessException,
	                                                WmiNoWriteAccessException {
		final WmiFontAttributeSet defSet = new WmiFontAttributeSet();
		defSet.setNamedFontStyle(name, this.getDocument());
		this.addAttributes(defSet);
	}

	/**
	 * The handler is created on first request and cached in deleteHandler, so each model reuses
	 * one handler bound to itself.
	 */
	public WmiDeleteHandler getDeleteHandler() {
		if (deleteHandler == null) {
			deleteHandler = new WmiTwoArgumentMathDeleteHandler(this);
		}
		return deleteHandler;
	}
	
	/**
	 * As an inner class, WmiTwoArgumentMathModel.this is the enclosing model. That is the same
	 * object passed in when getDeleteHandler creates the handler.
	 */
	public class WmiTwoArgumentMathDeleteHandler extends WmiAbstractMathDeleteHandler {
	    WmiTwoArgumentMathDeleteHandler(WmiTwoArgumentMathModel model) {
	        super();
	        this.model = model;
	    }

	    protected void processRestructure(WmiDeleteManager manager) throws WmiNoWriteAccessException,
	                                                               WmiNoReadAccessException,
	                                                               WmiModelIndexOutOfBoundsException {
	        // Nothing is restructured unless at least one child has been deleted. Example: with
	        // children [placeholder, x] at index 3 of the parent, x takes index 3 and this model
	        // is removed; with [x, placeholder], x is kept in the same way.
	        if (WmiModelUtil.getDeletedChildCount(model) > 0) {
	            WmiModel restructured = null;
	            // The index is looked up before the replacement, because afterwards this model is
	            // no longer in the parent.
	            WmiCompositeModel modelParent = WmiTwoArgumentMathModel.this.getParent();
	            int index = modelParent.indexOf(model);
	            if (WmiTwoArgumentMathModel.this.getChild(0) instanceof WmiDeletePlaceholderModel){
	                restructured = WmiTwoArgumentMathModel.this.getChild(1);
	            } else if (WmiTwoArgumentMathModel.this.getChild(1) instanceof WmiDeletePlaceholderModel) {
	                restructured = WmiTwoArgumentMathModel.this.getChild(0);
	            }
	            modelParent.replaceChild(restructured, index);
	            
	            //if the first child is a WmiTextModel then the delete of this model could have merged
	            //some tokens; only within this row: flattened into an enclosing row, this row would
	            //leave the caller's caret slot holding the replaced token
	            if(modelParent.getChild(0) instanceof WmiTextModel){
	                MathTokenizer.retokenize((WmiTextModel)modelParent.getChild(0), -1, false);
	            }
	        }
	    }
	}

}
