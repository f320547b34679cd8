package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.model.WmiValidForTypeMK;
import com.tallezo.util.encoder.UnicodeEscapeEncoder;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class converts a math model into TypeMK, and is used for converting models without
 * any semantics information into TypeMK.  Some conversion may be used as defaults for 
 * models which do have semantics information, but this class has been made separate so
 * that this process is isolated in one location.
 */
public class WmiImpliedSemantics implements WmiMathSemantics {
	
	private static final String SHORT_SEMANTICS = "msemantics";
	
	/** 
	 * This maps the tag names to function names for TypeMK
	 */
	private static final HashMap TAG_TO_FUNCTION_NAMES = new HashMap();

	/**
	 * This maps the functional name to the set of valid names to be written.
	 */
	private static final HashMap TAG_TO_VALID_ATTRIBUTES = new HashMap();
	
	private static final HashSet DO_NOT_REPORT_FOR_NON_ATOMIC = new HashSet();
	
	/*
	 * This maps attribute semantics names to and from their alias' values
	 */
	public static final HashMap ATTRIBUTE_ALIAS_MAP = new HashMap();
	
	private static final int FUNCTION_DAG_SIZE = 2;
	
	private static final int FUNCTION_NAME_INDEX = 0;

	private static final int FUNCTION_ARGS_INDEX = 1;
	
	private static final int BASE_TEXT_MODEL_DAG_SIZE = 1;

	private static final int EQUATION_DAG_SIZE = 2;
	
	private static final int LHS = 0;
	
	private static final int RHS = 1;
	
	private static final int FIRST_DAG_ARGUMENT = 0;
	
	public static final boolean DO_NOT_USE_MVERBATIM = false;
	
	public static final boolean USE_MVERBATIM = true;
	
	// flags for whether or not the output should be prepared for saving or not
	public static final boolean FOR_SAVE = true;  
	public static final boolean NOT_FOR_SAVE = false;

	// These are temporary Dags which apply function and invisible times produce
	private static Dag APPLY_FUNCTION_TYPEMK_DAG = null;
	
	private static Dag INVISIBLE_TIMES_TYPEMK_DAG = null;
	
	private static Dag EMPTY_TYPEMK_DAG = null;
		
	// These are temporary Dag arrays which apply function and invisible times produce
	private static Dag[] INVISIBLE_TIMES_DAG_ARRAY = null;
	
	private static Dag[] APPLY_FUNCTION_DAG_ARRAY = null;
	
	private static KeyValuePair[] attributeDagCache = new KeyValuePair[30];
	
	private static Dag TYPESETTING_NAME_ATTRIBUTES_DAG = null;
	
	// used trying to attach these not only to composite but also to tokens.
	private static Dag EMPTY_EXPRSEQ_DAG = Dag.createDag(MapleNumbers.EXPSEQ_CASE, null, null, false);
	
	/*
	 * Static constructor
	 */
	static {
		TAG_TO_FUNCTION_NAMES.put(WmiModelTag.MATH_NONE, "none");

		// tag-to-valid-attribute name tables
		
		storeAttributeList("mfrac", WmiFractionModel.WmiFractionAttributeSet.ATTR_NAMES);

		storeAttributeList("mrow", WmiMathAttributeSet.EXTENDED_KEYS);
		
		storeAttributeList("mfenced", WmiMathFencedModel.WmiFencedAttributeSet.EXTENDED_KEYS_FENCE);

		storeAttributeList("mambiguous", null);
		
		storeAttributeList("mroot", WmiRootModel.ATTRS);
		
		storeAttributeList("msqrt", WmiRootModel.ATTRS);
		
		storeAttributeList("msup", WmiSuperscriptModel.WmiSuperscriptAttributeSet.ATTRIBUTES);
		
		storeAttributeList("msub", WmiSubscriptModel.WmiSubscriptAttributeSet.ATTRIBUTES);
		
		storeAttributeList("munderover", WmiUnderOverModel.WmiUnderOverAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mover", WmiOverModel.WmiOverAttributeSet.ATTRIBUTES);
		
		storeAttributeList("munder", WmiUnderModel.WmiUnderAttributeSet.ATTRIBUTES);
		
		storeAttributeList("msubsup", WmiSubSupModel.WmiSubSupAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mo", WmiMathOperatorModel.WmiMathOperatorAttributeSet.EXTENDED_KEYS_OPERATOR);
		
		storeAttributeList("mi", WmiMathAttributeSet.EXTENDED_KEYS);
		
		storeAttributeList("mglyph", WmiMathGlyphModel.WmiMathGlyphAttributeSet.EXTENDED_KEYS);
		
		storeAttributeList("mpadded", WmiMathPaddedModel.WmiMathPaddedAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mphantom", WmiMathPhantomModel.WmiMathPhantomAttributeSet.ATTRIBUTES);
		
		storeAttributeList("menclose", new String[] { WmiMathEncloseModel.NOTATION });
		
		storeAttributeList("mproxy", null);
		
		storeAttributeList("mspace", WmiMathSpaceModel.WmiMathSpaceAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mstyle", WmiMathAttributeSet.EXTENDED_KEYS);
		
		storeAttributeList("mtext", WmiMathAttributeSet.EXTENDED_KEYS);
		
		storeAttributeList("merror", WmiMathAttributeSet.EXTENDED_KEYS);
		
		storeAttributeList("ms", WmiMathStringModel.WmiMathStringAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mtable", WmiMathTableModel.WmiMathTableAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mtr", WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mlabeledtr", WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mtd", WmiMathTableModel.WmiMathTableDataModel.WmiMathTableDataAttributeSet.ATTRIBUTES);
		
		storeAttributeList("mn", WmiMathAttributeSet.EXTENDED_KEYS);
		
		storeAttributeList("maction", WmiMathActionAttributeSet.MACTION_ATTRIBUTE_KEY_SET);
		
		storeAttributeList("mmultiscripts", null);
		
		storeAttributeList("mprescripts", null);
		
		storeAttributeList("none", null);
		
		// attribute name alias translations to msemantics
		// this is needed to prevent double reporting attributes like mathsize on composites, and fontfamily/fontstyle/fontweight on all models
		ATTRIBUTE_ALIAS_MAP.put("fontfamily", "family");
		ATTRIBUTE_ALIAS_MAP.put("mathcolor", "foreground");
		ATTRIBUTE_ALIAS_MAP.put("mathbackground", "background");
		ATTRIBUTE_ALIAS_MAP.put("mathsize", "size");
		
		// Extended keys are withheld from non-atomic models unless saving.
		for (int i = 0; i < WmiMathAttributeSet.EXTENDED_KEYS.length; i++) {
			DO_NOT_REPORT_FOR_NON_ATOMIC.add(WmiMathAttributeSet.EXTENDED_KEYS[i]);
		}
	}
		
	public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
		return WmiImpliedSemantics.getDag(model);
	}
		
	public static Dag getDag(WmiMathModel model) throws WmiNoReadAccessException {
		return WmiImpliedSemantics.getDag(model, true, false);
	}
	
	public static Dag getDag(WmiMathModel model, boolean useMVerbatim, boolean forSave) throws WmiNoReadAccessException {
		return WmiImpliedSemantics.getDag(model, useMVerbatim, forSave, false);
	}
	
	public static Dag getDag(WmiMathModel model, boolean useMVerbatim, boolean forSave, boolean useSemantics) throws WmiNoReadAccessException {
		Dag finalDag = null;
		String funcName = WmiImpliedSemantics.prepareFunctionName(model);
		// A top-level "math" wrapper is skipped and its only child is converted instead; a wrapper
		// with several children is converted as one row of them. If the only child is not a
		// WmiMathModel, funcName stays "math"; no attribute list is stored under "math", so the
		// lookup below throws IllegalArgumentException.
		if (funcName.equals("math")) {
			
			// this should not be wrapped in a <math> object...
			WmiModel child = ((WmiCompositeModel)model).getChild(0);
			if (((WmiCompositeModel)model).getChildCount() > 1) {
				funcName = "mrow";
			} else if (child instanceof WmiMathModel) {
				model = (WmiMathModel)child;
				funcName = WmiImpliedSemantics.prepareFunctionName(model);
			}
		}
		
		// Stale assigned semantics are not used as mverbatim unless forSave is true;
		// in that case implied semantics are generated instead.
		WmiMathSemantics semantics = model.getSemantics();
		boolean stale = false;
		if (semantics instanceof WmiAssignedSemantics) {
			WmiAssignedSemantics assignedSemantics = (WmiAssignedSemantics)semantics;
			if (assignedSemantics.isStale() && !forSave) {
				stale = true;
			}
		}
		Dag dag = null;
		// When useSemantics is set, some transfer and action models are rebuilt from their
		// assigned semantics into a fresh "2D Output" model, and that model is typeset instead.
		if (useSemantics && (model instanceof WmiTransferModel || model instanceof WmiMathActionModel)) {
			if (model instanceof WmiTransferModel && model.getSemantics() instanceof WmiAssignedSemantics)
				dag = ((WmiAssignedSemantics)(model.getSemantics())).toDag(model);
			if (model instanceof WmiMathActionModel && model.getAttributesForRead().getAttribute("actiontype").equals("tallezo:numeric_formatting")) {
				WmiMathModel child = (WmiMathModel)((WmiCompositeModel)model).getChild(0);
				dag = ((WmiAssignedSemantics)(model.getSemantics())).toDag(child);
			}	
			if (model instanceof WmiMathActionModel 
					&& model.getAttributesForRead().getAttribute("actiontype").equals("browsertable")) {
				dag = ((WmiAssignedSemantics)(model.getSemantics())).toDag(model);
			}
		}
		
		if (dag != null) {
			try {
				WmiMathModel newchild = WmiMathFactory.createMath(model.getDocument(), dag, new WmiMathContext(new WmiFontAttributeSet("2D Output")));
				funcName = WmiImpliedSemantics.prepareFunctionName(newchild);
				AttributeTargetList attrList = (AttributeTargetList)TAG_TO_VALID_ATTRIBUTES.get(funcName);
				if (attrList == null) {
					throw new IllegalArgumentException(
							"Attempted to convert model " + funcName + " to typesetting."
					);
				}
				attrList = attrList.copy();
				finalDag = createTypesetting(newchild, funcName, attrList, useMVerbatim, forSave, useSemantics);
			} catch (WmiNoReadAccessException e) {
				e.printStackTrace();
				finalDag = createFillDagOnError();
			} catch (WmiNoWriteAccessException e) {
				e.printStackTrace();
				finalDag = createFillDagOnError();
			}
		} else if (useMVerbatim 
			// assigned MathML
			&& model.getSemantics() != null && !(model.getSemantics() instanceof WmiImpliedSemantics) && !searchForProvidesOwnTypeMK(model) && !stale
		) { 
			finalDag = createMVerbatim(model.getSemantics(), model);
		} else {
			AttributeTargetList attrList = (AttributeTargetList)TAG_TO_VALID_ATTRIBUTES.get(funcName);
			if (attrList == null) {
				throw new IllegalArgumentException(
						"Attempted to convert model " + funcName + " to typesetting."
				);
			}
			attrList = attrList.copy();
			finalDag = createTypesetting(model, funcName, attrList, useMVerbatim, forSave, useSemantics);	
		}
		return finalDag;
	}
	
	public static Dag getDag(WmiMathModel model, boolean useMVerbatim) throws WmiNoReadAccessException {
		return WmiImpliedSemantics.getDag(model, useMVerbatim, false);
	}
	

	/**
	 * This function searches a model and its descendants and returns whether any of them
	 * supplies its own TypeMK.
	 */
	private static boolean searchForProvidesOwnTypeMK(WmiModel model)
		throws WmiNoReadAccessException 
	{
		boolean result = false;
		if (model instanceof WmiValidForTypeMK) {
			result = ((WmiValidForTypeMK)model).suppliesOwnTypeMK();
		}
		if (!result && model instanceof WmiCompositeModel) {
			WmiCompositeModel comp = (WmiCompositeModel)model;
			int itlength = comp.getChildCount();
			for (int i = 0; i < itlength && !result; i++) { 
				result = searchForProvidesOwnTypeMK(comp.getChild(i));
			}
		}
		return result;
	}
		


	/**
	 * This will create the TypeMK equivalent to a given model
	 * @param model
	 * @param funcName
	 * @param attrList
	 * @return
	 * @throws WmiNoReadAccessException
	 */
	private static Dag createTypesetting(WmiMathModel model, String funcName, AttributeTargetList attrList, boolean useMVerbatim, boolean forSave, boolean useSemantics) throws WmiNoReadAccessException {
		WmiAttributeSet attributesObj = model.getAttributesForRead();
		WmiMathWrapperModel wrapper = (WmiMathWrapperModel)WmiModelUtil.findAncestorOfTag(model, WmiModelTag.MATH);
		WmiAttributeSet wrapperAttributes = (wrapper != null) ? wrapper.getAttributesForRead() : null;
		if(wrapperAttributes != null)
		{
			String styleName = (String)wrapperAttributes.getAttribute("font_style_name");
			// Comparisons use the document font style named by the wrapper, not the wrapper's own
			// attribute values.
			wrapperAttributes = model.getDocument().getFontStyle(styleName);
		}
		
		// Prepare the attribute list for the model
		boolean modelReportsAttributes = false; // This determines which attributes are valid for a model
		// mstyle and mfenced always report their own attributes. Otherwise only atomic,
		// non-empty-identifier models do.
		if (funcName.equals("mstyle") || funcName.equals("mfenced")) {
			modelReportsAttributes = true;
		} else if (!WmiMathAttributeSet.testForAtomic(model) || WmiModelUtil.isEmptyIdentifierModel(model)) {
			modelReportsAttributes = false; // all non-atomic models with attributes report them as mstyle
		} else {
			modelReportsAttributes = true; // all atomic models report attributes
		}
		if (attrList != null) {
			Iterator atIt = attrList.iterator();
			while(atIt.hasNext()) {
				Object key = atIt.next();
				boolean removed = false;
				Object value = attributesObj.getAttribute(key);
				// Filtering runs in order. Absent attributes are dropped first, so value is
				// non-null in the later checks.
				if (value == null) {
					atIt.remove();
					removed = true;
				} else if(wrapperAttributes != null && value.equals(wrapperAttributes.getAttribute(key))){
					if(!model.forceSave(key, value)){
						atIt.remove();
						removed = true;
					}
				}

				if (!removed) {
					// When an aliased attribute such as mathcolor has the same value as its alias
					// (foreground), it is dropped so the value is not reported twice. Keys with no
					// alias look up a null name.
					Object compare = attributesObj.getAttribute(ATTRIBUTE_ALIAS_MAP.get(key.toString()));
					if (value.equals(compare)) {
						atIt.remove();
						removed = true;
					}
				}

				// do not report implied semantics information on all composites
				// which report attributes in their mstyle
				if (!forSave && !modelReportsAttributes && DO_NOT_REPORT_FOR_NON_ATOMIC.contains(key) && !removed) {
					atIt.remove();
				}
			}
		}
		Dag[] children = (Dag[])null;
		if (model instanceof WmiCompositeModel) {
			children = constructDagArrayForComposite(model, attrList, useMVerbatim, forSave, useSemantics);
		} else if(model instanceof WmiAbstractMathTokenModel && model.getTag() != WmiModelTag.MATH_SPACE) {
			children = getDagArrayForToken(model, attrList, forSave);
		} else {
			// Non-composite models that are not text tokens, and mspace, produce only attribute
			// equations, with no text argument.
			children = new Dag[attrList.getSize()];
			fillAttributes(attributesObj, children, 0, attrList);
		}
		return getTypeMkFunction(funcName, children);
	}
	
	/**
	 * This uses the given semantics to turn the model into a Dag, which is converted to 
	 * a dotm string, then re-fitted with a MVERBATIM function.
	 * @param model
	 * @return
	 * @throws WmiNoReadAccessException 
	 */
	private static Dag createMVerbatim(WmiMathSemantics semantics, WmiMathModel model) throws WmiNoReadAccessException {
		Dag createdDag = null;
		Dag modelDag = semantics.toDag(model);
		if (modelDag != null) {
			String dotm = DagBuilder.createDotm(modelDag, false);
			Dag stringDotmDag = DagUtil.createStringDag(dotm);
			Dag[] args = new Dag[] { stringDotmDag };
			createdDag = getTypeMkFunction("mverbatim", args);
		}
		return createdDag;
	}
	
	/**
	 * This function will return the appropriate function dag, and is the exclusive agency
	 * for creating the transitory functions defined above.
	 * @param funcName
	 * @param arguments
	 * @return
	 */
	public static Dag getTypeMkFunction(String funcName, Dag[] arguments) {
		Dag dag = null;
		
		// A first argument of the kind built for token text may select a shared, cached dag.
		// Shared dags are returned to many callers and must not be modified.
		if(arguments != null && arguments.length > 0 && arguments[0].getType() == MapleNumbers.STRING_CASE)
		{
			String firstArg = arguments[0].getData();
			// Empty text shares one dag, except for mspace and ms.
			if(firstArg.length() == 0 && !funcName.equals("mspace") && !funcName.equals("ms")) {
				if(EMPTY_TYPEMK_DAG == null) {
					EMPTY_TYPEMK_DAG = createTypeMkFunction(funcName, arguments);
				}
				
				dag = EMPTY_TYPEMK_DAG;
			}
			else if(firstArg.equals("&ApplyFunction;"))
			{
				if(APPLY_FUNCTION_TYPEMK_DAG == null)
					APPLY_FUNCTION_TYPEMK_DAG = createTypeMkFunction(funcName, arguments);
				
				dag = APPLY_FUNCTION_TYPEMK_DAG;
			}
			else if(firstArg.equals("&InvisibleTimes;"))
			{
				if(INVISIBLE_TIMES_TYPEMK_DAG == null)
					INVISIBLE_TIMES_TYPEMK_DAG = createTypeMkFunction(funcName, arguments);
				
				dag = INVISIBLE_TIMES_TYPEMK_DAG;
			}
		}
		
		if(dag == null)
			dag = createTypeMkFunction(funcName, arguments);
		
		return dag;
	}
	
	/*
	 * Builds a Typesetting function dag with the given name and arguments.
	 */
	private static Dag createTypeMkFunction(String funcName, Dag[] arguments) {
		// The result has the shape funcName(arguments): the name is marked as a Typesetting name
		// and followed by the argument sequence.
		Dag[] topLevelChildren = new Dag[FUNCTION_DAG_SIZE];
		topLevelChildren[FUNCTION_NAME_INDEX] = Dag.createDag(MapleNumbers.NAME_CASE, null, funcName, true);
		topLevelChildren[FUNCTION_NAME_INDEX].setAttributes(getTypesettingNameAttributes());
		topLevelChildren[FUNCTION_ARGS_INDEX] = Dag.createDag(MapleNumbers.EXPSEQ_CASE, arguments, null, false);
		return Dag.createDag(MapleNumbers.FUNCTION_CASE, topLevelChildren, null, false);
	}
		
	private static Dag[] constructDagArrayForComposite(WmiMathModel model, AttributeTargetList attrList, boolean useMVerbatim, boolean forSave, boolean useSemantics) 
		throws WmiNoReadAccessException 
	{
		Dag[] children = (Dag[])null;
		Dag[] finalDags = (Dag[])null;
		WmiCompositeModel composite = (WmiCompositeModel)model;
		int modelChildren = composite.getChildCount();
		int usedChildren = countValidChildren(composite);
		// One slot is sized per child plus one per remaining attribute. A child whose conversion
		// yields null leaves its slot null, and those nulls are squeezed out below.
		children = new Dag[usedChildren + attrList.getSize()];
		int countKids = 0;
		for (int i = 0; i < modelChildren; i++) {
			if (composite.getChild(i) instanceof WmiValidForTypeMK) {
				WmiValidForTypeMK child = (WmiValidForTypeMK)composite.getChild(i);
				if (child.suppliesOwnTypeMK()) {
					Dag newTypeMK = child.getTypeMk();
					if (newTypeMK != null) {
						children[countKids++] = newTypeMK;
					}
				} else if (child instanceof WmiMathModel) {
					if (isValidForTypeMK((WmiModel)child)) {
						children[countKids++] = 
							WmiImpliedSemantics.getDag((WmiMathModel)child, useMVerbatim, forSave, useSemantics) 
							;
					}		
				} else {
					// Children that cannot be converted take the place of an empty mi, so argument
					// positions still line up with the model's children.
					children[countKids++] = createFillDagOnError();
				}
			} else {
				children[countKids++] = createFillDagOnError();
			}
		}
		fillAttributes(model.getAttributes(), children, countKids, attrList);
		
		// count any storable children, and if there are some, copy them to a tiny child array, which will store
		// everything in the final children array but without all the null values which can exist in between.
		int nonNulls = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) 
				nonNulls++;
		}
		// The array is returned as it is when it has no nulls, or when every slot is null.
		if (nonNulls <= 0 || nonNulls == children.length) {
			finalDags = children;
		} else {
			finalDags = new Dag[nonNulls];
			int finalIndex = 0;
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					finalDags[finalIndex++] = children[i];
				}
			}
		}
		return finalDags;
	}
	
	/**
	 * This function returns an array whose first element is the String with the given
	 * text inside it, followed by the associated attributes converted to equation dags.
	 */
	private static Dag[] getDagArrayForToken(WmiMathModel model, AttributeTargetList attrList, boolean forSave)
		throws WmiNoReadAccessException
	{
		Dag[] children = (Dag[])null;
		String text = ((WmiAbstractMathTokenModel)model).getSemanticLabel();
		if (text != null) {
			if (forSave) {
				text = UnicodeEscapeEncoder.convertUnicodeToEscapeSequence(text, false);
			}
			WmiAttributeSet attributes = model.getAttributesForRead();
			if(text.equals("&ApplyFunction;")) {
				// Later tokens with this text reuse the first array built, whatever their own
				// attributes.
				if(APPLY_FUNCTION_DAG_ARRAY == null)
					APPLY_FUNCTION_DAG_ARRAY = createDagArrayForToken(attributes, text, attrList);
				children= APPLY_FUNCTION_DAG_ARRAY;
			} else if(text.equals("&InvisibleTimes;")) {					
				if(INVISIBLE_TIMES_DAG_ARRAY == null)
					INVISIBLE_TIMES_DAG_ARRAY = createDagArrayForToken(attributes, text, attrList);
				children = INVISIBLE_TIMES_DAG_ARRAY;
			} else {
				children = createDagArrayForToken(attributes, text, attrList);
			}
		}
		return children;
	}
	
	/**
	 * This function creates the data array for the giving token.
	 * @param attributes
	 * @param text
	 * @param attrList
	 * @return
	 * @throws WmiNoReadAccessException
	 */
	private static Dag[] createDagArrayForToken(WmiAttributeSet attributes, String text, AttributeTargetList attrList)
		throws WmiNoReadAccessException
	{		
		Dag[] children = new Dag[BASE_TEXT_MODEL_DAG_SIZE + attrList.getSize()];
		children[0] = Dag.createDag(MapleNumbers.STRING_CASE, null, text, true);
		children[0].setAttributes(EMPTY_EXPRSEQ_DAG);
		fillAttributes(attributes, children, BASE_TEXT_MODEL_DAG_SIZE, attrList);
		return children;
	}
	
	/**
	 * This function will traverse the attribute target to build up an equation dag array
	 * @param attributes
	 * @param children
	 * @param attributePosition
	 * @param attrList
	 * @throws WmiNoReadAccessException 
	 */
	private static void fillAttributes(WmiAttributeSet attributes, Dag[] children, int attributePosition, AttributeTargetList attrList) 
		throws WmiNoReadAccessException 
	{
		if (attrList != null) {
			Iterator atIt = attrList.iterator();
			while(atIt.hasNext()) {

					Object key = atIt.next();
					Object value = attributes.getAttribute(key);
					children[attributePosition++] = WmiImpliedSemantics.getAttributeDag(key, value);

			}
		}
	}
	
	private static class KeyValuePair implements Comparable {
		private Object key, value;
		private Dag dag;
		public KeyValuePair(Object key, Object value, Dag dag) {
			this.key = key;
			this.value = value;
			this.dag = dag;
		}
		public int compareTo(Object other) {
			// Ordering is by key text, then value text; a null argument sorts after this pair.
			if (other == null) 
				return -1;
			String okey = ((KeyValuePair)other).key.toString();
			int res = key.toString().compareTo(okey);
			if (res == 0) {
				String ovalue = ((KeyValuePair)other).value.toString();
				res = value.toString().compareTo(ovalue);
			}
			return res;
		}
		public Dag getDag() {
			return dag;
		}
		public Object getKey() {
			return key;
		}
		public Object getValue() {
			return value;
		}
	}
	
	/**
	 * This function will look at the cache to try to find the requested Dag, and if it is not found,
	 * it will create one and cache it.
	 * @param key
	 * @param value
	 * @return
	 */
	private static Dag getAttributeDag(Object key, Object value) {
		/*
		 *  This is the cache algorithm.
		 */
		int i = 0;
		
		// The cache holds at most 30 attribute dags; once full, new dags are not cached.
		for (i = 0; i < attributeDagCache.length && attributeDagCache[i] != null; i++) {
			if (key.equals(attributeDagCache[i].getKey()) && value.equals(attributeDagCache[i].getValue())) {
				return attributeDagCache[i].getDag();
			}
		}
		
		// We wish to produce an Dag which corresponds to the notation used to
		// view these objects.  That is, we wish to turn the key value pair into
		// 		Typesetting:-msemantics(key=value)
		// In order to make this pretty in the end, what we actually produce will be
		//
		//		msemantics = Typesetting(_syslib)
		//
		Dag keyDag = null;
		// The full msemantics name is written short, with Typesetting module attributes, so it
		// displays as msemantics = ... rather than the qualified name.
		if (key != null && "Typesetting:-msemantics".equals(key.toString())) {
			keyDag = Dag.createDag(MapleNumbers.NAME_CASE, null, SHORT_SEMANTICS, true); 
			keyDag.setAttributes(getTypesettingNameAttributes());
		} else {
			keyDag = Dag.createDag(MapleNumbers.NAME_CASE, null, key, false);
		}
		Dag valDag = Dag.createDag(MapleNumbers.STRING_CASE, null, value, false);
		Dag eqDag = produceEquationDag(keyDag, valDag);
		if (i < attributeDagCache.length) {
			// we have room in the cache.
			attributeDagCache[i] = new KeyValuePair(key, value, eqDag);
		}
		return eqDag;
	}
	
	private static String prepareFunctionName(WmiMathModel model) {
		String funcName = null;
		WmiModelTag functionTag = model.getTag();
		// Names are cached per tag. Unlisted tags map to their lower-cased tag text, and MATH_NONE
		// is preset to "none".
		if (TAG_TO_FUNCTION_NAMES.containsKey(functionTag)) 
			funcName = (String)TAG_TO_FUNCTION_NAMES.get(functionTag);
		else {
			funcName = functionTag.toString().toLowerCase();
			TAG_TO_FUNCTION_NAMES.put(functionTag, funcName);
		}
		return funcName;
	}
	
	/*
	 * Counts the children of the model which are valid for TypeMK.
	 */
	public static int countValidChildren(WmiCompositeModel model) throws WmiNoReadAccessException {
		int total = model.getChildCount();
		int rtotal = total;
		for (int i = 0; i < total; i++) {
			// isValidForTypeMK always returns true, so this count equals getChildCount.
			if (!isValidForTypeMK(model.getChild(i))) {
				rtotal--;
			}
		}
		return rtotal;
	}
	
	public static boolean isValidForTypeMK(WmiModel model) throws WmiNoReadAccessException {
		return true;
	}
	
	private static Dag createFillDagOnError() 
	{
		// an empty mi is used in place of models which cannot be converted
		Dag[] kids = new Dag[2];
		kids[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, "mi", true);
		kids[0].setAttributes(getTypesettingNameAttributes()); // marks "mi" as a Typesetting name
		kids[1] = Dag.createDag(MapleNumbers.EXPSEQ_CASE, new Dag[] {Dag.createDag(MapleNumbers.STRING_CASE, null, "", false)}, null, false);
		return Dag.createDag(MapleNumbers.FUNCTION_CASE, kids, null, false);
	}
	
	private static Dag produceEquationDag(Dag lhs, Dag rhs) {
		Dag[] equationDagChildren = new Dag[EQUATION_DAG_SIZE];
		equationDagChildren[LHS] = lhs;
		equationDagChildren[RHS] = rhs;
		return Dag.createDag(MapleNumbers.EQUATION_CASE, equationDagChildren, null, false);
	}
	
	/**
	 * This will return a cached version of the modulename = Typesetting(_syslib) attributes.
	 * @return
	 */
	private static Dag getTypesettingNameAttributes() {
		// Built once and shared by every Typesetting name dag.
		if(TYPESETTING_NAME_ATTRIBUTES_DAG == null) {
				Dag[] attrDags = new Dag[1];
				
				Dag moduleNameKey = Dag.createDag(MapleNumbers.NAME_CASE, null, "modulename", true);
				moduleNameKey.setAttributes(EMPTY_EXPRSEQ_DAG);
				Dag typesettingValue = Dag.createDag(MapleNumbers.NAME_CASE, null, "Typesetting", true);
				Dag syslibAttr = Dag.createDag(MapleNumbers.NAME_CASE, null, "_syslib", true);
				syslibAttr.setAttributes(EMPTY_EXPRSEQ_DAG);
				typesettingValue.setAttributes(syslibAttr);
				
				attrDags[0] = WmiImpliedSemantics.produceEquationDag(moduleNameKey, typesettingValue);
				
				TYPESETTING_NAME_ATTRIBUTES_DAG = Dag.createDag(MapleNumbers.EXPSEQ_CASE, attrDags, null, false);
		}
		return TYPESETTING_NAME_ATTRIBUTES_DAG;
	}
	
	private static void storeAttributeList(String key, Object[] attrKeys) {
		TAG_TO_VALID_ATTRIBUTES.put(key, new AttributeTargetList(attrKeys));
	}
	
	/**
	 * This class abstracts the concept of which list of attributes will be rendered for
	 * the given math models.  It should not be mutated cross threads.  This is an internal
	 * class because it only defines a set of semantics which only make sense inside this
	 * context.  It also should not be used to store any information which is not simply
	 * the key list in a reserved list format.
	 * 
	 * The point is that for TypeMK conversion, each model type takes a specific set of
	 * attributes which are valid.  There will be instances however, where even though a
	 * given attribute is valid, it is not present.  Therefore, when this value is converted
	 * to a DAG, it becomes the key set for all of the valid attributes, and they are not
	 * stored unless they are present.
	 * @see com.tallezo.mathdoc.model.math.WmiImpliedSemantics.getDag
	 */
	private static class AttributeTargetList {
		
		private static String SEMANTICS_KEY = "Typesetting:-msemantics";
		
		private static String[] DEFAULT_KEYS = new String[] { SEMANTICS_KEY };
		
		protected Object[] keys;
		
		/**
		 * Creates a new AttributeTargetList with a given array of keys.  The array of keys
		 * may be null, in which case the default keys are just the "msemantics" key.
		 * @param keys This may be null.
		 */
		public AttributeTargetList(Object[] keys) {
			// Unless the msemantics key is already present, it is appended: three keys become
			// four, and null becomes the single default key. Every list therefore holds at least
			// that key.
			if (keys != null) {
				boolean semanticsSeen = false;
				for (int i = 0; i < keys.length; i++) {
					if (keys[i] != null && keys[i].toString().equals(SEMANTICS_KEY)) { 
						semanticsSeen = true;
						break;
					}
				}
				if (semanticsSeen) 
					this.keys = keys;
				else {
					this.keys = new Object[keys.length + 1];
					System.arraycopy(keys, 0, this.keys, 0, keys.length);
					this.keys[this.keys.length - 1] = SEMANTICS_KEY;
				}
			} else {
				this.keys = DEFAULT_KEYS;	
			}
		}
		
		/**
		 * Creates a new copy of the given list of attributes.  Subclasses should 
		 * override this function in order to copy their own internal variables
		 * @param other
		 */
		protected AttributeTargetList(AttributeTargetList other) {
			if (other != null) {
				// The keys array is shared, not copied; subclasses must treat it as read-only.
				this.keys = other.keys;
			}
		}
		
		/**
		 * This function should not be called, aside from internally by subclasses
		 * @return
		 */
		public Iterator iterator() {
			// Only lists returned by copy() can be iterated, so callers must copy the table entry
			// before filtering it.
			throw new UnsupportedOperationException("Can't iterate on a base attr target list. Make a copy first.");
		}
		
		/**
		 * returns an iterable copy of this attribute target list.  If this list has no keys,
		 * the returned AttributeTargetList will also have no valid values and its iterator
		 * will contain no values.
		 * A user of this List may only remove elements from the iterator they are given with the
		 * remove method.
		 * @return
		 */
		public AttributeTargetList copy() {
			// The constructors above always store at least one key, so the null list is reached
			// only for a list with no keys.
			return (keys != null && keys.length > 0) ? new IterableAttributeTargetList(this) : new NullIterableAttributeTargetList();
		}
		
		/**
		 * Gets the number of valid elements in the AttributeTargetList.  If the method returns 0, it signifies
		 * that this Attribute List will have no iteratable key values if the iterator method is used.
		 * Subclasses should override this method is order to return the correct value for the constrained
		 * situation
		 * @return
		 */
		public int getSize() {
			return keys.length;
		}
		
		public String toString() {
			StringBuffer buffy = new StringBuffer();
			buffy.append('[');
			if (keys != null) {
				for (int i = 0; i < keys.length; i++) {
					buffy.append(keys[i]);
					if (i < keys.length-1) {
						buffy.append(", ");
					}
				}
			}
			buffy.append(']');
			return buffy.toString();
		}

		
		/**
		 * This class is used to reduce the number of attributes of a model down to
		 * only the attributes which are valid; removed keys are tracked in a bit set.
		 * @see com.tallezo.mathdoc.model.math.WmiImpliedSemantics.AttributeTargetList
		 *
		 */
		private static class IterableAttributeTargetList 
			extends AttributeTargetList
			implements Iterator, Cloneable
		{
			private BitSet bitset;
			
			private int iterIndex;
			
			private int currIndex;
			
			private IterableAttributeTargetList(AttributeTargetList list) {
				super(list);
				bitset = new BitSet(keys.length);
				iterIndex = 0;
			}
			
			public Iterator iterator() {
				// The list is its own iterator, so it supports one pass at a time, and each call
				// restarts the pass. Removals are kept in the bit set across passes. This is why
				// fillAttributes, iterating after createTypesetting's filtering pass, sees only
				// the surviving keys.
				iterIndex = currIndex = bitset.nextClearBit(0);
				return this;
			}
			
			public int getSize() {
				// Counts only keys not yet removed. For example, keys [a, b, c, msemantics] with b
				// removed gives 4 - 1 = 3, and the sizes of the children arrays depend on this.
				return keys.length - bitset.cardinality();
			}
			
			public boolean hasNext() {
				// nextClearBit never returns a negative value, so the pass ends when iterIndex
				// passes the last key.
				if (iterIndex < 0 || iterIndex >= keys.length || bitset.nextClearBit(iterIndex) < 0) {
					return false;
				}
				return true;
			}
			
			public Object next() {
				Object o = keys[iterIndex];
				currIndex = iterIndex;
				iterIndex = bitset.nextClearBit(iterIndex+1);
				return o;
			}
			
			public void remove() {
				// Removal only sets a bit. The keys array shared with the source list is never
				// changed, so the static tables stay intact.
				bitset.set(currIndex);
			}
			
			public String toString() {
				return bitset.toString() + super.toString();
			}
		}
		
		private static class NullIterableAttributeTargetList
			extends AttributeTargetList
			implements Iterator, Cloneable 
		{
			private NullIterableAttributeTargetList() {
				super((AttributeTargetList)null);
			}
			
			public Iterator iterator() {
				return this;
			}
			
			public int getSize() {
				return 0;
			}
			
			public boolean hasNext() {
				return false;
			}
			
			public Object next() {
				return null;
			}
			
			public void remove() {
				
			}
		}
	}
	
	/**
	 * This static function takes in a given WmiModel and returns its dag.
	 * @param model WmiModel to convert.
	 * @return The dag corresponding to model.
	 */
	public static Dag getDagFromModel(WmiModel model) throws WmiNoReadAccessException {
		Dag dag = null;
		if (model instanceof WmiMathModel) {
			dag = ((WmiMathModel)model).toDag();
		} else if (model instanceof WmiValidForTypeMK) {
			WmiValidForTypeMK vtmkModel = (WmiValidForTypeMK)model;
			if (vtmkModel.suppliesOwnTypeMK()) {
				dag = vtmkModel.getTypeMk();
			}
		}
		// This throws IllegalArgumentException when the model is neither a math model nor a model
		// that supplies its own TypeMK dag.
		if (dag == null) {
			throw new IllegalArgumentException("toDag attempted with " + model + " which can't be turned into a Dag.");
		}
		return dag;
		
	}
}
