/*
 * Abstract base for math models with three children. The constructor merges the context's style
 * into the model's font attributes, then appends the three children in order. The model holds the
 * semantics object that toDag delegates to and takes its visibility from the owning document. It
 * reads and updates a named font style kept under the "font_style_name" attribute. Children are
 * never shown in script size unless a subclass overrides useScriptSize.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

public abstract class WmiThreeArgumentMathModel extends WmiAbstractArrayCompositeMathModel implements
    WmiMathModel, WmiFontAttributeSource {

	private WmiMathSemantics semantics = null;
	
	protected WmiDeleteHandler deleteHandler = null;

	/**
	 * The style is added before the children are appended. A WmiNoWriteAccessException from any
	 * step is only logged, so the constructor still returns, possibly with fewer than three
	 * children attached.
	 */
	protected WmiThreeArgumentMathModel(WmiMathDocumentModel docModel, WmiModel child1, WmiModel child2, WmiModel child3, WmiMathContext context) {
		super(docModel);
		WmiFontAttributeSet defSet = new WmiFontAttributeSet();
	    
	    try
        {
	        defSet.addAttributes(context.getStyle());
	        this.addAttributes(defSet);        
            appendChild(child1);            
            appendChild(child2); 
            appendChild(child3); 
        }
        catch (WmiNoWriteAccessException e)
        {            
            WmiErrorLog.log(e);
        }
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.model.WmiAbstractModel#createCompatibleAttributeSet()
	 */
	protected WmiAttributeSet createCompatibleAttributeSet() {
		// Attribute sets created for this model are font sets, the same type that the constructor
		// and updateFontStyle build.
		return new WmiFontAttributeSet();
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.model.WmiMathModel#isVisible()
	 */
	public boolean isVisible() throws WmiNoReadAccessException {
		// With no owning document the model counts as visible; otherwise it is visible exactly
		// when the document does not report it hidden.
		boolean visible = true;
		WmiMathDocumentModel doc = getDocument();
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
	 * @see com.tallezo.mathdoc.model.math.WmiMathModel#toDag()
	 */
	public Dag toDag() throws WmiNoReadAccessException {
		WmiMathSemantics mySemantics = getSemantics();
		// Without semantics there is no dag, so callers get null rather than an exception.
		return (mySemantics != null)?mySemantics.toDag(this):null;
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
		// Returns null when there is no readable attribute set or no "font_style_name" value; any
		// other value is returned through toString.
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
		// The named style is resolved against this model's document and merged into the existing
		// attributes, so other attributes are kept.
		final WmiFontAttributeSet defSet = new WmiFontAttributeSet();
		defSet.setNamedFontStyle(name, this.getDocument());
		this.addAttributes(defSet);
	}

}
