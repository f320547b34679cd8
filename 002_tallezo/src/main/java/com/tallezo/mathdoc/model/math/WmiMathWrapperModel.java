package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentHierarchyValidator;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class represents the <math> document tag. This is the top-level tag that
 * contains a <mathrow> child and has attributes associated with it that can be
 * used to control the flow/alignment of the embedded math expression.
 * 
 */
public class WmiMathWrapperModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel, WmiFontAttributeSource {
    /**
     * The associated dagMagic Semantics for this expression
     */
    private WmiMathSemantics semantics = null;

    /**
     * The DotM for this Math Rows current contents. Note: we check this all the
     * time to save runtime calling DagBuilder.createDotM()
     */
    private String dotm = null;
    /**
     * This display form is kept beside the semantic dotM. Rebuilding children draws it when set,
     * and saving reuses it only for models the document does not treat as mutable.
     */
    private String displayDotM = null;
    private boolean replacingLabel = false;

    /**
     * The math content always sits at child 0 of the wrapper.
     */
    private static final int MATH_CHILD_INDEX = 0;
    /**
     * These index the children of a two-part typesetting output dag.
     */
    public static final int DISPLAY_DAG_CHILD_INDEX = 0;
    public static final int SEMANTIC_DAG_CHILD_INDEX = 1;
    
    /**
     * These index the array returned by getTypesettingDagComponents.
     */
    public static final int DISPLAY_DAG_PART = 0;
    public static final int SEMANTIC_DAG_PART = 1;

    public static final String TYPESET_PACKAGE = "Typesetting";
    
    private static final int FUNCTION_NAME_INDEX = 0;
    private static final String MODULE_NAME_ATTR = "modulename";

    private static final String EMPTY_DOTM_CLASSIC = "%#%?G";

    /**
     * This map is shared by every wrapper and document in the process. Entries added through
     * addStyleMapping are never removed here.
     */
    protected static HashMap styleMapper = new HashMap();

    /**
     * Constructs a new <code>WmiMathWrapperModel</code> model
     * 
     * @see WmiCompositeModel#WmiCompositeModel(WmiMathDocumentModel)
     */
    public WmiMathWrapperModel(WmiMathDocumentModel doc) {
        super(doc);
    }
    
    public static boolean identifyTypesettingOutputDag(Dag dag) {
    	boolean isTypeset = false;
    	// The dag must be non-null. This matches only a type 29 dag with exactly two children
    	// whose display child, at index 0, is a typesetting call or garbage. The child at index 1
    	// is not examined here.
    	if(dag.getType() == MapleNumbers.EXPSEQ_CASE && dag.getLength() == 2) {
    		final Dag tdDag = dag.getChild(WmiMathWrapperModel.DISPLAY_DAG_CHILD_INDEX);
    		isTypeset = isTypesettingDag(tdDag) || DagUtil.isGarbage(tdDag);
    	}
		return isTypeset;
    }
    
    public static boolean isTypesettingDag(Dag dag) {
    	boolean isTypeset = false;
		// A null dag gives false.
		if(dag != null) {
			Dag testDag = dag;
			
			
			// A type 29 dag with a single child is unwrapped one level, so the wrapped form and
			// the bare call test alike.
			if(dag.getType() == MapleNumbers.EXPSEQ_CASE && dag.getLength() == 1) {
				testDag = dag.getChild(0);
			}
			
			if(testDag.getType() == MapleNumbers.FUNCTION_CASE) {
	    		// the function is always the 0th child
	    		final Dag nameDag = testDag.getChild(WmiMathWrapperModel.FUNCTION_NAME_INDEX);
	    		final Dag typesetAttr = DagUtil.searchForAttribute(nameDag, WmiMathWrapperModel.MODULE_NAME_ATTR);
	    		// Only a type 18 dag whose function name, child 0, carries a "modulename"
	    		// attribute equal to TYPESET_PACKAGE counts. A missing attribute gives false.
	    		isTypeset = typesetAttr != null && typesetAttr.getData().equals(WmiMathWrapperModel.TYPESET_PACKAGE);
	    	}
		}
		return isTypeset;
	}

	public static Dag[] getTypesettingDagComponents(Dag dag) {
        /*
         * This is broken into a separate method so that if there is additional processing that needs to occur
         * on dags in this form, it can be done solely with knowledge of the Dag structure. That will help validate
         * the dags better when correcting for issues with typesetting output meaning we can isolate some complex 
         * corrective code in one place where the assumptions/structure of a dag can be seen all together.
         */
        final Dag[] parts = new Dag[]{dag, dag};
        // Both slots start as the input dag. A dag that is not typesetting output, or whose
        // display child is neither type 18 nor garbage, comes back unchanged in both slots.
        if(identifyTypesettingOutputDag(dag)) {
    		final Dag tdDag = dag.getChild(WmiMathWrapperModel.DISPLAY_DAG_CHILD_INDEX);
    		final Dag tsDag = dag.getChild(WmiMathWrapperModel.SEMANTIC_DAG_CHILD_INDEX);
        	if(tdDag.getType() == MapleNumbers.FUNCTION_CASE) {
	    		parts[WmiMathWrapperModel.DISPLAY_DAG_PART] = tdDag;
	    		if(DagUtil.isOneElementList(tsDag)) {
	    			parts[WmiMathWrapperModel.SEMANTIC_DAG_PART] = tsDag.getChild(0);
	    		} else {
	    			parts[WmiMathWrapperModel.SEMANTIC_DAG_PART] = tsDag;
	    			// retype the semantic part so it is interpreted like a multiple statement sequence
	    			if(tsDag != null && tsDag.getType() == MapleNumbers.LIST_CASE) {
	    				// This changes the type of the caller's dag in place, so anything else
	    				// holding that dag also sees the retyped node. The display part is never
	    				// retyped.
	    				tsDag.setType(MapleNumbers.EXPSEQ_CASE);
	    			}
	    		}
        	} else if(DagUtil.isGarbage(tdDag)) {
        		// When the display child is garbage, both slots take the semantic child, unwrapped
        		// if it is a one-element list, so display and semantics are then the same dag.
        		parts[WmiMathWrapperModel.DISPLAY_DAG_PART] = tsDag;
        		parts[WmiMathWrapperModel.SEMANTIC_DAG_PART] = tsDag;
            	if(DagUtil.isOneElementList(tsDag)) {
        			parts[WmiMathWrapperModel.SEMANTIC_DAG_PART] = tsDag.getChild(0);
        			parts[WmiMathWrapperModel.DISPLAY_DAG_PART] = parts[WmiMathWrapperModel.SEMANTIC_DAG_PART];
        		}
        	}
        }
        return parts;
    }
    
   

    /**
     * Creates a <code>WmiMathWrapperModel</code> that is a clone of this one
     * 
     * @see WmiMathModel#createInputMath()
     */
    public WmiMathWrapperModel createInputMath() throws WmiNoReadAccessException {
        WmiMathWrapperModel model = null;
        try {
            model = (WmiMathWrapperModel) this.clone();
            WmiAttributeSet set = model.getAttributes();
            // The clone is switched to the "2D Math" named font style. Null is returned when
            // cloning is not supported.
            set.addAttribute("font_style_name", "2D Math");
            model.attributes = set;
        } catch (CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }
        return model;
    }

    /**
     * Creates the child <code>WmiMathRowModel</code> instance based on the <code>dag</code>
     * supplied.
     * 
     * @param dag
     *            that should be used to create the child model that represents
     *            the mathematical content of this <code>WmiMathWrapperModel</code>.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException 
     */
    private void recreateChildren(Dag dag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.recreateChildren(dag, dag, context);
    }

    /**
     * This method will try and recreate the children for this math model. It will store the semantics even if the 
     * original dag dealt with are different. It will attempt to use the dag requested, but alternatives are available.
     * 
     * @param displayDag the dag for the display form
     * @param semanticDag the dag for the semantics, if it exists
     * @param context the math context object which controls various features (such as canvas, etc)
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException 
     */
    private void recreateChildren(Dag displayDag, Dag semanticDag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        try {
            // remove all our prior children, we will create using the dag's content
            this.removeChildren(0, this.getChildCount());
        } catch (WmiModelIndexOutOfBoundsException boundsE) {
            // A failed removal is only logged. Building continues, and the new child is appended
            // after whatever remained.
            WmiErrorLog.log(boundsE);
        }
        // The display dag is drawn unless it is garbage or an mverbatim. In those cases the
        // semantic dag is drawn instead.
        Dag renderDag = (!DagUtil.isGarbage(displayDag) && !DagUtil.isMVerbatim(displayDag)) ? displayDag : semanticDag;
        
        // Only the dag being drawn is normalized. The semantic dag is stored in the semantics as
        // given.
        if(!renderDag.isNormalized()) {
            renderDag = DagBuilder.normalize(renderDag);
        }
        WmiMathModel child = WmiMathFactory.createMathModel(getDocument(), renderDag, context);
        // The reference check means the fallback runs only when two distinct dag objects were
        // passed. With a single dag, a failed build leaves the wrapper with no children, because
        // the old ones were already removed.
        if(child == null && displayDag != semanticDag) {
        	// Things like f(x) often fail to parse correctly
        	//       due to the paren ambiguity issues in 2D math. As a result,
        	//       a dag that can be renderd into a nice display form cannot 
        	//       even be entered into our parser. 
        	// To help with this case, we fall back to building the model
        	// from the semantic dag.
        	child = WmiMathFactory.createMathModel(getDocument(), semanticDag, context);
        }
        if (child != null) {
            this.appendChild(child);
            if (child.getSemantics() != null) {
            	// Semantics that the factory already attached are kept only when the semantic dag
            	// is typesetting output. Otherwise they are replaced by assigned semantics over
            	// the semantic dag. The last flag is true only when the display and semantic dags
            	// are different objects.
            	if(!isTypesettingDag(semanticDag)) {
            		final WmiAssignedSemantics newSemantics = new WmiAssignedSemantics(semanticDag, 0, semanticDag != displayDag);
	                child.setSemantics(newSemantics);
            	}
            } else {
                final WmiAssignedSemantics newSemantics = new WmiAssignedSemantics(semanticDag, 0, semanticDag != displayDag);
                child.setSemantics(newSemantics);
            }
        }
    }

    /**
     * 
     * Creates the child <code>WmiMathRowModel</code> instance based on the
     * <code>dotM</code> supplied.
     * 
     * @param dotM
     *            that should be used to create the child model that represents
     *            the mathematical content of this <code>WmiMathWrapperModel</code>.
     * @throws IOException 
     * @throws WmiNoWriteAccessException 
     */
    public void createMathChildren(String dotM) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathContext context = new WmiMathContext((WmiFontAttributeSet) this.getAttributes());
        this.createMathChildren(dotM, context);
    }

    /**
     * Creates the child model from the <code>dotM</code> supplied, using the stored
     * display dotM for rendering when one is present.
     * @param dotM
     * @param context
     * @throws IOException
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void createMathChildren(String dotM, WmiMathContext context) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
        Dag semanticDag = DagBuilder.createDag(dotM.getBytes());
        semanticDag = DagBuilder.normalize(semanticDag);
        // When a display dotM is stored, it is drawn while the supplied dotM supplies the
        // semantics. Only the semantic dag is normalized here; recreateChildren normalizes the
        // display dag if needed.
        final Dag displayDag= this.displayDotM == null ? null : DagBuilder.createDag(this.displayDotM.getBytes());
        Dag dag = null, tdDag = null, tsDag = null;
        if(displayDag != null) {
        	dag = tdDag = displayDag;
        	tsDag = semanticDag;
        } else {
        	dag = semanticDag;
        	tdDag = tsDag = null;
        }
        
        // Without a stored display form, two-part typesetting output is split. Child 0 is drawn,
        // and child 1, unwrapped if it is a one-element list, supplies the semantics.
        if(tdDag == null && identifyTypesettingOutputDag(dag)) {
        	tdDag = dag.getChild(WmiMathWrapperModel.DISPLAY_DAG_CHILD_INDEX);
        	tsDag = dag.getChild(WmiMathWrapperModel.SEMANTIC_DAG_CHILD_INDEX);
        	if(DagUtil.isOneElementList(tsDag)) {
        		tsDag = tsDag.getChild(0);
        	}
        }
        
        if(tsDag != null && tdDag != null) {
        	this.recreateChildren(tdDag, tsDag, context);
        } else {
        	this.recreateChildren(dag, dag, context);
        }
        
        // The recoverable error is thrown only after the children were rebuilt, so the new content
        // stays in place when the caller sees the exception.
        if (context.hasRecoverableErrorOccured()) {
            throw context.getRecoverableError();
        }
    }

    /**
     * Creates the child <code>WmiMathRowModel</code> instance based on the <code>dag</code>
     * supplied.
     * 
     * @param dag
     *            that should be used to create the child model that represents
     *            the mathematical content of this <code>WmiMathWrapperModel</code>.
     * @param fontAttr
     *            the font attributes to interpret the expression with
     * @throws WmiNoWriteAccessException 
     * @throws WmiNoReadAccessException 
     */
    public void createMathChildren(Dag dag, WmiFontAttributeSet fontAttr) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.createMathChildren(dag, new WmiMathContext(fontAttr));
    }

    /**
     * Creates the child <code>WmiMathRowModel</code> instance based on this the two dag parameters it is
     * provided.
     * 
     * @param renderDag dag rendered for display
     * @param semanticDag dag rendered to produce semantics
     * @param fontAttr the font attributes to interpret the expression with
     */
    public void createMathChildren(Dag renderDag, Dag semanticDag, WmiFontAttributeSet fontAttr) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.createMathChildren(renderDag, semanticDag, new WmiMathContext(fontAttr));
    }
    
    
    /**
     * This creates math children with two different dag's. It will ensure that the children render 
     * the gived displayDag, but ssemantics are generated based on the semanticDag.
     * 
     * @param displayDag the dag to render for display
     * @param semanticDag the dag to use to generate semantics for the expression
     * @param context the math context object that controls parts of the rendering
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void createMathChildren(Dag displayDag, Dag semanticDag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.recreateChildren(displayDag, semanticDag, context);
    }
    
    public void createMathChildren(Dag dag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.createMathChildren(dag, dag, context);
    }

    /**
     * This skips the wrapper's own assigned semantics, but assigned semantics on child 0 still
     * apply.
     */
    public Dag getNonSemanticDag() throws WmiNoReadAccessException {
        return this.toDag(false);
    }

    public Dag getDag() throws WmiNoReadAccessException {
        return this.toDag();
    }

    /**
     * Stores the given dotm string.
     * 
     * @param dotm
     *            to store.
     */
    public void storeDotm(String dotm) {
        this.dotm = dotm;
    }

    /**
     * Returns the stored DotM string, or one built from the math child when none is stored.
     * 
     * @return the dotm string of the current content.
     * @throws WmiNoReadAccessException
     */
    public String getDotM() throws WmiNoReadAccessException {
        String dotM = this.dotm;
        // A stored dotm always wins, even when it no longer matches the children. Only without one
        // is the dotm built from child 0. The result is null when child 0 is not a math model or
        // gives no dag.
        if (dotM == null && getChild(MATH_CHILD_INDEX) instanceof WmiMathModel) {
            Dag dag = ((WmiMathModel) this.getChild(MATH_CHILD_INDEX)).toDag();
            if (dag != null) {
                dotM = DagBuilder.createDotm(dag);
            }
        }
        return dotM;
    }
    
    public String getDotMClassic() throws WmiNoReadAccessException{
    	String dotM = null;
    	boolean forceUpdate = false;
    	// An empty structure yields EMPTY_DOTM_CLASSIC, unless a stored dotm replaces it below.
    	if(isEmptyMath()){
    		dotM = EMPTY_DOTM_CLASSIC;
    	}else{
	    	Dag dag = WmiImpliedSemantics.getDag(this, false, true);
	    	// When the implied display dag is typesetting output, the math child's own toDag() is
	    	// used instead.
	    	if(WmiMathWrapperModel.isTypesettingDag(dag) && getChild(MATH_CHILD_INDEX) instanceof WmiMathModel) {
	            dag = ((WmiMathModel) this.getChild(MATH_CHILD_INDEX)).toDag();
	        }
	        if(dag != null){
	        	dag = DagUtil.getDisplayDataFromPrintslash(dag);
	        }
	        // This will simulate previous behaviour.
            if(dag != null && DagUtil.isList(dag) && dag.getLength() == 2 && WmiMathWrapperModel.isTypesettingDag(dag.getChild(0))) {
            	dag = dag.getChild(1);
            	forceUpdate = true;
            }
	        if(dag != null){
	            dotM = DagBuilder.createDotm(dag);
	        }
    	}
        // In every case except the forced one above, a stored dotm replaces the computed value,
        // even for empty math.
        if(!forceUpdate && this.dotm != null){
        	dotM = this.dotm;
        }
        return dotM;
    }

    public String getSaveDotM() throws WmiNoReadAccessException {
        String dotM = null;
        final Dag dag = this.getSaveDag();
        if (dag != null) {
            dotM = DagBuilder.createDotm(dag);
        }
        return dotM;
    }

    public Dag getSaveDag() throws WmiNoReadAccessException {
        Dag dag = null;

        // Without a math model at child 0, this falls back to toDag(), which prefers this
        // wrapper's assigned semantics.
        if (this.getChild(MATH_CHILD_INDEX) instanceof WmiMathModel) {
            WmiMathModel mathChild = (WmiMathModel) this.getChild(MATH_CHILD_INDEX);
            final Dag displayDag = WmiImpliedSemantics.getDag(this.getChildCount() > 1 ? this : mathChild, false, true);
            dag = displayDag;
            // If the child contains assigned semantics regenerate the graph.
            // This is only necessary if the user edits the input
            // data. Otherwise, the graph should remain the same.
            Dag semanticDag = null;
            final WmiMathSemantics childSemantics = mathChild.getSemantics();
            // Priority order is the child's assigned semantics, this wrapper's assigned semantics,
            // any non-implied semantics of the child, then any of the wrapper. Implied semantics
            // never supply the saved dag.
            if (childSemantics instanceof WmiAssignedSemantics) {
                semanticDag = childSemantics.toDag(mathChild);
            } else if (this.getSemantics() instanceof WmiAssignedSemantics) {
                semanticDag = this.getSemantics().toDag(this);
            } else if (childSemantics != null && !(childSemantics instanceof WmiImpliedSemantics)) {
                // if we haven't figured out a dag yet we should just use the existing
                // semantics if possible
                semanticDag = childSemantics.toDag(mathChild);
            } else if (this.getSemantics() != null && !(this.getSemantics() instanceof WmiImpliedSemantics)) {
                semanticDag = this.getSemantics().toDag(this);
            }
            if (semanticDag != null) {
            	dag = semanticDag;
            } else {
            	dag = displayDag;
            	// The hard construction added to handle empty text 
                // runs within math will never be seen by the parser
                // since it needs to never be sent in the ParseTree.
                // This becomes the case on save.
                WmiModelTag tag = mathChild.getTag();
                // A one-child row is unwrapped one level only, so an empty identifier nested
                // deeper is saved from its display dag.
                if (tag == WmiModelTag.MATH_ROW && ((WmiCompositeModel) mathChild).getChildCount() == 1) {
                    mathChild = (WmiMathModel) ((WmiCompositeModel) mathChild).getChild(0);
                    tag = mathChild.getTag();
                }
                if (tag == WmiModelTag.MATH_IDENTIFIER) {
                    // This relies on identifier models being text models. An identifier with no
                    // text is saved as the fixed dag built below instead of the display dag.
                    String value = ((WmiTextModel)mathChild).getText();
                    if(value.length() == 0) {
                        dag = Dag.createDag(MapleNumbers.NAME_CASE, null, "", false);
                    }
                }
            }
        } else {
            dag = this.toDag();
        }

        return dag;
    }
    
    public Dag getSaveDisplayDag() throws WmiNoReadAccessException {
    	Dag displayDag = null;
    	if (this.getChild(MATH_CHILD_INDEX) instanceof WmiMathModel) {
            WmiMathModel mathChild = (WmiMathModel) this.getChild(MATH_CHILD_INDEX);
            displayDag = WmiImpliedSemantics.getDag(mathChild, false, true);
    	}
    	return displayDag;
    }
    
    public String getSaveDisplayDotM() throws WmiNoReadAccessException {
        // The stored display dotM is used only for models the document does not treat as mutable.
        // Editable models always rebuild it from child 0, so a stale stored value cannot hide
        // edits.
        String dotM = this.getDocument().isMutableModel(this) ? null : this.displayDotM;
        if (dotM == null) {
            final Dag dag = this.getSaveDisplayDag();
            if (dag != null) {
                dotM = DagBuilder.createDotm(dag);
            }
        }
        return dotM;    	
    }
    
    public void setDisplayDotM(String dotM) {
    	this.displayDotM = dotM;
    }

    /**
     * Return the expr-html auto-eval attribute
     * 
     * @see com.tallezo.mathdoc.model.math.WmiMathModel#getAutoSimplifiedInput()
     */
    public String getAutoSimplifiedInput() throws WmiNoReadAccessException {
        String input = null;
        Dag dag = this.toDag();

        boolean collapse = false;
        if (dag != null) {
            dag = DagUtil.getSemanticDataFromPrintslash(dag);
            // Only a type 46 dag of even length whose odd-index children are all 1 or -1 is
            // collapsed. For example, children (a, 1, b, -1) print as "a;b:", where a and b are
            // lPrint output. A zero-length dag also passes and yields an empty string.
            if (dag != null && dag.getType() == MapleNumbers.STATSEQ_CASE) {
                int length = dag.getLength();
                if (length % 2 == 0) {
                    collapse = true;
                    for (int i = 1; i < length; i += 2) {
                        Dag child = dag.getChild(i);
                        if (!DagUtil.isOne(child) && !DagUtil.isMinusOne(child)) {
                            collapse = false;
                            break;
                        }
                    }
                }
            }
            if (collapse) {
                StringBuffer sb = new StringBuffer();

                // children come in pairs: a statement followed by its terminator flag
                for (int i = 0; i < dag.getLength(); i += 2) {
                    sb.append(DagBuilder.lPrint(dag.getChild(i)));

                    Dag terminator = dag.getChild(i + 1);
                    if (DagUtil.isOne(terminator)) {
                        sb.append(";");
                    } else {
                        sb.append(":");
                    }
                }
                input = sb.toString();

                return input;

            } else {
                // Any dag that fails the pairing test, odd length included, is printed whole.
                input = DagBuilder.lPrint(dag);
            }
        }
        return input;
    }

    /**
     * WmiMathRowModels may define a font-style name
     * 
     * @see WmiFontAttributeSource#getNamedFontStyle()
     */
    @Override
    public String getNamedFontStyle() throws WmiNoReadAccessException {
        String name = null;
        WmiAttributeSet attrs = getAttributesForRead();
        if (attrs != null) {
            Object nameObj = attrs.getAttribute("font_style_name");
            if (nameObj != null) {
                name = nameObj.toString();
            }
        }
        return name;
    }

    /**
     * Updates the attributes to add the named font style attributes.
     * 
     * @see WmiFontAttributeSource#updateFontStyle(String)
     */
    @Override
    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        defSet.setNamedFontStyle(name, this.getDocument());
        this.addAttributes(defSet);
    }

    /**
     * @see WmiMathModel#getSemantics()
     */
    @Override
    public WmiMathSemantics getSemantics() {
        return this.semantics;
    }

    /**
     * @see WmiMathModel#setSemantics(WmiMathSemantics)
     */
    @Override
    public void setSemantics(WmiMathSemantics semantics) {
        // we can only have Implied or Assigned semantics at for a model, no
        // joins allowed
        if (semantics == null || semantics instanceof WmiImpliedSemantics || semantics instanceof WmiAssignedSemantics) {
            // Any other semantics type is silently ignored, and the current value is kept.
            this.semantics = semantics;
        }
    }

    /**
     * @see WmiMathModel#toDag()
     */
    @Override
    public Dag toDag() throws WmiNoReadAccessException {
        return this.toDag(true);
    }

    public Dag toDag(boolean useAssignedSemanticsIfPossible) throws WmiNoReadAccessException {
        Dag dag = null;

        // The wrapper's assigned semantics come first unless the caller opts out, as
        // getNonSemanticDag() does.
        if (this.semantics instanceof WmiAssignedSemantics && useAssignedSemanticsIfPossible) {
            dag = this.semantics.toDag(this);
        } else {
            boolean gotDagFromMathChild = false;
            if (this.getChild(MATH_CHILD_INDEX) instanceof WmiMathModel) {
                WmiMathModel mathChild = (WmiMathModel) this.getChild(MATH_CHILD_INDEX);
                WmiMathSemantics childSemantics = mathChild.getSemantics();
                if (childSemantics instanceof WmiAssignedSemantics) {
                    dag = childSemantics.toDag(mathChild);
                } else {
                    // several children are converted together, as one row
                    dag = this.getChildCount() > 1 ? WmiImpliedSemantics.getDag(this) : ((WmiMathModel) this.getChild(MATH_CHILD_INDEX)).toDag();
                    gotDagFromMathChild = true;
                }
            }

            // When the dag came from child 0's own toDag(), only the stored dotm serves as a
            // fallback, since getDotM() would just ask child 0 again. When child 0 had assigned
            // semantics that produced null, getDotM() may rebuild from child 0's toDag().
            String dotMString = gotDagFromMathChild ? this.dotm : this.getDotM();
            if (dag == null) {
                if (dotMString != null) {
                    try {
                        dag = DagBuilder.createDag(dotMString.getBytes());
                    } catch (IOException ioE) {
                        WmiErrorLog.log(ioE);
                    }
                } else {
                    // As a last resort, implied semantics are built from this wrapper's content.
                    WmiMathSemantics semantics = new WmiImpliedSemantics();
                    dag = semantics.toDag(this);
                }
            }

        }
        return dag;
    }

    /**
     * Children of the wrapper are never drawn in script size.
     * 
     * @param child
     *            model whose size is to be returned
     * @return always false
     */
    @Override
    public boolean useScriptSize(WmiModel child) {
        return false;
    }

    /**
     * Allow the view to dictate whether or not we're replacing a label
     * 
     * @param state
     */
    public void setReplacingLabel(boolean state) {
        this.replacingLabel = state;
    }

    /**
     * Answers whether or not we're replacing a label in the graph
     * 
     * @return true if a label is being replaced
     */
    public boolean isReplacingLabel() {
        return this.replacingLabel;
    }

    /**
     * WmiMathModels only support instances of WmiFontAttributeSet
     */
    @Override
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiFontAttributeSet();
    }

    /**
     * Returns WmiModelTag.MATH as the tag value
     */
    @Override
    public WmiModelTag getTag() {
        return WmiModelTag.MATH;
    }

    @Override
    public boolean isVisible() throws WmiNoReadAccessException {
        boolean visible = true;
        WmiMathDocumentModel doc = this.getDocument();
        if (doc != null) {
            visible = !doc.isHidden(this);
        }
        return visible;
    }

    /**
     * Inserts a new 2D math wrapper into the document at the target offset.
     * <p>
     * If the target model (or the parent if not a composite model) does not
     * accept math models as children then the parent is used as the insertion
     * location. If the target is a text model the expression is inserted before
     * or after, as appropriate or the <code>targetOffset</code>. If the
     * <code>targetOffset</code> is at the end or start of the text then no new
     * text models are created. Otherwise the text model is split into two at
     * the <code>targetOffset</code> and the 2D wrapper inserted between the
     * split parts.
     * 
     * @param targetModel
     *            at which the 2D wrapper is inserted.
     * @param targetOffset
     *            into the targetModel (if containing text) where the wrapper
     *            will be inserted.
     * @param doc
     *            the document
     * @return a reference to the newly created WmiMathWrapperModel.
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static final WmiMathWrapperModel insert2DMath(WmiModel targetModel, int targetOffset, WmiMathDocumentModel doc) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAttributeSet attrs = targetModel.getAttributes();
        return insert2DMath(targetModel, targetOffset, doc, attrs);
    }

    /**
     * Inserts a new 2D math wrapper into the document at the target offset.
     * <p>
     * If the target model (or the parent if not a composite model) does not
     * accept math models as children then the parent is used as the insertion
     * location. If the target is a text model the expression is inserted before
     * or after, as appropriate or the <code>targetOffset</code>. If the
     * <code>targetOffset</code> is at the end or start of the text then no new
     * text models are created. Otherwise the text model is split into two at
     * the <code>targetOffset</code> and the 2D wrapper inserted between the
     * split parts.
     * 
     * @param targetModel
     *            at which the 2D wrapper is inserted.
     * @param targetOffset
     *            into the targetModel (if containing text) where the wrapper
     *            will be inserted.
     * @param doc
     *            the document
     * @param attrs
     *            the document attributes at the location in the document, this
     *            may or may not be the same as the targetModel's attributes
     * @return a reference to the newly created WmiMathWrapperModel.
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static final WmiMathWrapperModel insert2DMath(WmiModel targetModel, int targetOffset, WmiMathDocumentModel doc, WmiAttributeSet attrs) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        // need to map style here, otherwise we'll potentially copied the named
        // style set, that doesn't exist.
        attrs = mapStyleFromAttributes(doc, attrs);
        WmiMathModel placeHolderStructure = WmiMathWrapperModel.createDefaultEmptyStructure(doc, attrs);
        return WmiMathWrapperModel.insert2DMath(targetModel, targetOffset, doc, placeHolderStructure, attrs);
    }

    /**
     * Inserts a new 2D math wrapper into the document at the target offset.
     * <p>
     * If the target model (or the parent if not a composite model) does not
     * accept math models as children then the parent is used as the insertion
     * location. If the target is a text model the expression is inserted before
     * or after, as appropriate or the <code>targetOffset</code>. If the
     * <code>targetOffset</code> is at the end or start of the text then no new
     * text models are created. Otherwise the text model is split into two at
     * the <code>targetOffset</code> and the 2D wrapper inserted between the
     * split parts.
     * 
     * @param targetModel
     *            at which the 2D wrapper is inserted.
     * @param targetOffset
     *            into the targetModel (if containing text) where the wrapper
     *            will be inserted.
     * @param doc
     *            the document.
     * @param insertedModel
     *            an empty 2D math-mode model that is to be appended into the
     *            new wrapper
     * @return a reference to the newly created WmiMathWrapperModel.
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static final WmiMathWrapperModel insert2DMath(WmiModel targetModel, int targetOffset, WmiMathDocumentModel doc, WmiMathModel insertedModel, WmiAttributeSet attrs) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathWrapperModel mathWrapper = new WmiMathWrapperModel(doc);
        // The mapped attributes may be null, in which case the wrapper keeps its defaults.
        if(attrs != null) {
            mathWrapper.addAttributes(attrs);
        }
        mathWrapper.appendChild(insertedModel);

        // construct a font attribute set for any new text runs that
        // may get added as a side effect.
        WmiFontAttributeSet newTextRunAttributes = createAttributesForNewTextRuns(targetModel, doc);

        WmiMathDocumentHierarchyValidator validator = doc
                .getModelHierarchyValidator();

        // Search up the hierarchy to find a parent that is a composite and can
        // hold a Wrapper node; the wrapper is placed next to the last model
        // passed on the way up.
        WmiModel targetParent = (targetModel instanceof WmiCompositeModel) ? targetModel : targetModel.getParent();
        // If no ancestor accepts a wrapper, the climb runs to the root, and targetModel ends as
        // the topmost model on the path.
        while (targetParent != null && !validator.isValid(targetParent.getTag(), mathWrapper.getTag())) {
            targetModel = targetParent;
            targetParent = targetParent.getParent();
        }

        WmiModel parentModel = WmiModelUtil.findAncestorOfClass(targetModel, WmiCompositeModel.class);

        if (targetModel instanceof WmiTextModel) {
            WmiTextModel textModel = (WmiTextModel) targetModel;
            insertIntoText(textModel, targetOffset, parentModel, doc, mathWrapper, newTextRunAttributes);
        } else {
            // simply at the target model or it's parent
            if (parentModel == null && targetModel instanceof WmiCompositeModel) {
                parentModel = (WmiCompositeModel) targetModel;
            }
            if (parentModel != null) {
                WmiCompositeModel composite = (WmiCompositeModel) parentModel;
                // For a non-text target, the wrapper is placed at the target's index, that is, in
                // front of it. When the target is the parent itself, the wrapper goes first. If no
                // composite is found, nothing is inserted, but the unattached wrapper is still
                // returned.
                int modelIndex = (targetModel == parentModel) ? 0 : composite.indexOf(targetModel);
                composite.addChild(mathWrapper, modelIndex);
            }
        }
        return mathWrapper;
    }

    /**
     * This should only be called be other methods in this class. It inserts the math wrapper into the text model
     * at the specific target offset and takes care of the case where the offset is at 0 or the text model is empty.
     * 
     * @param textModel the model to insert into
     * @param targetOffset the offset to insert at
     * @param parentModel the text model's parent
     * @param doc the document to insert into
     * @param mathWrapper the 2d math wrapper to insert
     * @param textAttrs the attribute set to use if a new text model needs to be created (see targetOffset == 0)
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private static final void insertIntoText(WmiTextModel textModel, int targetOffset, WmiModel parentModel, WmiMathDocumentModel doc, WmiMathWrapperModel mathWrapper, WmiFontAttributeSet textAttrs) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        int modelLength = textModel.getLength();
        WmiCompositeModel composite = (WmiCompositeModel) parentModel;
        // The position starts at the text model's own index, which means in front of it.
        int finalInsertPosition = composite.indexOf(textModel);
        // Split the text model at the insertion point if necessary
        if (modelLength > 0) {
            // A split happens only strictly inside the text, so a one-character run is never
            // split. For example, "abcde" at index 3 with offset 2: if the split yields a separate
            // model at index 4, the wrapper goes at 4, between the halves.
            if (modelLength > 1 && targetOffset > 0 && targetOffset < modelLength) {
                WmiTextModel splitModel = textModel.splitModel(targetOffset);
                if (splitModel != textModel) {
                    finalInsertPosition = composite.indexOf(splitModel);
                }
            } else if (targetOffset == modelLength) {
                // An offset at the end places the wrapper after the text model.
                finalInsertPosition++;
            }
            
            // At offset 0, an empty text run with textAttrs is put in front, then the wrapper,
            // then the original text. With the text at index 3, the run lands at 3, the wrapper at
            // 4 and the text at 5.
            if(targetOffset == 0 && modelLength > 0) {
                composite.addChild(new WmiTextModel(doc, "", textAttrs), finalInsertPosition);
                finalInsertPosition += 1;
            }

            composite.addChild(mathWrapper, finalInsertPosition);
            
        } else {
            // An empty text model is replaced by the wrapper rather than kept beside it.
            composite.replaceChild(mathWrapper, finalInsertPosition);
        }
    }

    /**
     * This method should only be ever internally called to create attributes for new text models created within the insert2DMath method.
     * 
     * @param targetModel the model the caret is located in
     * @param doc the document model
     * @return a set of calculated font attributes that should be reasonable for the new text model.
     * @throws WmiNoReadAccessException
     */
    private static final WmiFontAttributeSet createAttributesForNewTextRuns(WmiModel targetModel, WmiMathDocumentModel doc) throws WmiNoReadAccessException {
        final WmiAttributeSet surroundingAttributes = targetModel.getAttributes();
        WmiFontAttributeSet newTextRunAttributes = null;
        // A font set is used as it is, not copied. Otherwise the document's style named by
        // font_style_name is used, and the result is null when there is neither.
        if(surroundingAttributes instanceof WmiFontAttributeSet) {
            newTextRunAttributes = (WmiFontAttributeSet)surroundingAttributes;
        } else {
            String styleName = (String)surroundingAttributes.getAttribute("font_style_name");
            if(styleName != null) {
                newTextRunAttributes = doc.getFontStyle(styleName);
            }
        }
        return newTextRunAttributes;
    }

    public static WmiMathModel createPlaceHolder(WmiMathDocumentModel doc, WmiMathContext context) {
        // The placeholder is an identifier with empty contents, which is the shape isPlaceHolder()
        // looks for.
        return new WmiIdentifierModel(doc, "", "", context, false);
    }

    public static WmiMathModel createPlaceHolder(WmiMathDocumentModel doc, WmiAttributeSet attrs) {
        return createPlaceHolder(doc, createContext(attrs));
    }

    public static WmiMathContext createContext(WmiAttributeSet attrs) {
        WmiMathContext context = null;
        if (attrs instanceof WmiFontAttributeSet) {
            context = new WmiMathContext((WmiFontAttributeSet) attrs);
        } else {
            // A non-font set is copied into a fresh font set, so the context always receives a
            // font set.
            WmiFontAttributeSet fontr = new WmiFontAttributeSet();
            fontr.addAttributes(attrs);
            context = new WmiMathContext(fontr);
        }
        return context;
    }

    public static final WmiMathModel createDefaultEmptyStructure(WmiMathDocumentModel doc, WmiAttributeSet attrs) throws WmiNoWriteAccessException {
        WmiInlineMathModel newRow = new WmiInlineMathModel(doc);
        final WmiMathContext context = createContext(attrs);
        WmiMathModel newIdModel = createPlaceHolder(doc, context);

        newRow.appendChild(newIdModel);
        return newRow;
    }

    public static final WmiMathWrapperModel createEmptyMathWrapper(WmiMathDocumentModel doc, WmiAttributeSet attrs) throws WmiNoWriteAccessException {
        WmiMathWrapperModel wrapper = new WmiMathWrapperModel(doc);
        // Unlike insert2DMath, this uses the attributes directly, without mapping the style name.
        wrapper.setAttributes(attrs);
        wrapper.appendChild(createDefaultEmptyStructure(doc, attrs));
        return wrapper;
    }

    /**
     * Tells you if a model is an empty math structure. This is a more flexible
     * check than <code>isPlaceholder()</code>: it follows single-child composites
     * down to an empty text model or a childless composite.
     * 
     * @return true if the structure holds no content
     */
    public boolean isEmptyMath() throws WmiNoReadAccessException {
        boolean structureEmpty = false;
        WmiModel model = this;
        // A fenced model never counts as empty, even with nothing inside. Descent follows
        // only-children. A childless composite is empty, and so is a single text leaf of length 0.
        // Two or more children, or a non-text leaf, mean not empty.
        while (model instanceof WmiCompositeModel && !(model instanceof WmiMathFencedModel)) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            if (composite.getChildCount() < 2) {
                if (composite.getChildCount() == 1) {
                    model = composite.getChild(0);
                    if (model instanceof WmiTextModel) {
                        structureEmpty = ((WmiTextModel) model).getLength() == 0;
                        break;
                    }
                } else {
                    structureEmpty = true;
                    break;
                }
            } else {
                break;
            }
        }
        return structureEmpty;
    }

    public boolean isPlaceHolder() throws WmiNoReadAccessException {
        boolean isPlaceHolder = false;
        WmiModel model = this;
        // This is true only when a chain of only-children reaches an identifier with empty token
        // contents. A composite with zero or several children ends the search.
        while (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            if (composite.getChildCount() == 1) {
                model = composite.getChild(0);
                if (model instanceof WmiIdentifierModel) {
                    isPlaceHolder = ((WmiIdentifierModel) model).getTokenContents().length() == 0;
                }
            } else {
                break;
            }
        }
        return isPlaceHolder;
    }

    /**
     * @param sourceName the logical name of the style group
     * @param targetName the actual set name to use
     */
    public static final void addStyleMapping(String sourceName, String targetName) {
        styleMapper.put(sourceName, targetName);
    }

    /**
     * Maps the font style named in the source attributes to the document's font style.
     * Assumes the document already knows about the mapped style name.
     * 
     * @param doc
     *            the document holding the font styles.
     * @param sourceAttrs
     *            the attributes whose style name is mapped.
     * @throws WmiNoReadAccessException
     */
    public static final WmiFontAttributeSet mapStyleFromAttributes(WmiMathDocumentModel doc, WmiAttributeSet sourceAttrs) throws WmiNoReadAccessException {
        // With a style name, the document's named style replaces the source set entirely, so other
        // attributes in sourceAttrs are not carried over. Without one, the source is returned only
        // if it is already a font set, otherwise null.
        WmiFontAttributeSet newAttributes = (sourceAttrs instanceof WmiFontAttributeSet) ? (WmiFontAttributeSet) sourceAttrs : null;
        String styleName = (String) sourceAttrs.getAttribute("font_style_name");
        styleName = mapStyleName(styleName);
        if (styleName != null) {
            newAttributes = doc.getFontStyle(styleName);
        }
        return newAttributes;
    }

    public static final String mapStyleName(String name) {
        // Names with no mapping, null included, are returned unchanged.
        String returned = (String) styleMapper.get(name);
        returned = (returned == null) ? name : returned;
        return returned;
    }

    /**
     * Determine the number of kP a model should use when rendering.
     * @return int the number of kerning points.
     * @throws WmiNoReadAccessException
     */
    @Override
    public int kerningPoints() throws WmiNoReadAccessException {
        WmiFontAttributeSet fontattr = mapStyleFromAttributes(getDocument(), getAttributes());
        int kP = 0;
        if (fontattr != null) {
            // Kerning is 30% of the font size, truncated. Size 12 gives 3.6, so 3. When no font
            // set can be resolved, the result is 0.
            double d = fontattr.getSize() * .3;
            kP = (int) d;
        }
        return kP;
    }

    /**
     * Remove/demote all existing semantics throughout the expression.
     * 
     * @throws WmiNoReadAccessException
     */
    public void discardSemantics() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.removeSemantics(this);
    }
    

    private void removeSemantics(WmiMathModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.removeSemantics(model, false);
    }
    /**
     * Remove/demote all existing semantics throughout the expression.
     * 
     * @throws WmiNoReadAccessException
     */
    public void removeSemantics(WmiMathModel model, boolean forceReset) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean continueTraversal = true;
        boolean summaryRTable = false;
        
        // For an action carrying an rtableid, a "browsertable" action keeps its semantics and its
        // whole subtree untouched. Any other action type has its rtableid cleared and is treated
        // like any other model.
        if( model.getTag() == WmiModelTag.MATH_ACTION) {
        	WmiAttributeSet attrs = model.getAttributesForRead();
        	summaryRTable = attrs.getAttribute("rtableid") != null;
        	Object actionType = attrs.getAttribute("actiontype");
        	if(summaryRTable) {
        		summaryRTable = "browsertable".equals(actionType);
        		if(!summaryRTable) {
        			attrs = model.getAttributes();
        			attrs.addAttribute("rtableid", null);
        			model.setAttributes(attrs);
        		}
        	}
        }
        
        // if we are forcing semantics to reset, then this stops the mark as stale stuff from occuring and just 
        // drop all semantics. Ideally, with a forced reset, we wouldn't need to traverse children anymore.
        if(forceReset && !summaryRTable) {
        	// Even with a forced reset the subtree is still traversed, so every math descendant is
        	// cleared as well.
        	model.setSemantics(null);
        } else {
        	final WmiMathSemantics semantics = model.getSemantics();
            if(summaryRTable) { // this is good for when we generate some summary wmitable
            	continueTraversal = false;
            } else if (semantics instanceof WmiAssignedSemantics) {
                ((WmiAssignedSemantics) semantics).markStale();
            } else {
                // Without a forced reset, assigned semantics survive but are marked stale, while
                // other semantics are dropped.
                model.setSemantics(null);
            }
        }
        // Recursion visits only math-model children. Non-math children and everything below them
        // are left as they are.
        if (continueTraversal && model instanceof WmiCompositeModel) {
            WmiCompositeModel comp = (WmiCompositeModel) model;
            for (int i = 0, itlen = comp.getChildCount(); i < itlen; i++) {
                WmiModel child = comp.getChild(i);
                if (child instanceof WmiMathModel) {
                    this.removeSemantics((WmiMathModel) child, forceReset);
                }
            }
        }
    }
    
    /**
     * WmiMathWrapperModel can't have their content selected from outside the model.
     */
    @Override
    public boolean isCrossBoundarySubselectable() {
        return false;
    }

}
