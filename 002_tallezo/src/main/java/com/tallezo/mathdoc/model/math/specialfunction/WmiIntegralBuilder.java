package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiImpliedSemantics;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.util.WmiMathEntityNameMapper;

/**
 * <p>
 * The WmiIntegralBuilder class creates 2-D math models for integral expressions. The
 * build supports both definite (range) and indefinite forms, and both single-integrals and 
 * multi-integrals.
 * </p>
 * 
 */
public class WmiIntegralBuilder extends WmiAbstractSpecialFunctionBuilder {

    public static final String INTEGRAL_OPERATOR = "\u222b";
    
    // the integral function dag contains two elements, the function (operand)
    // of the integral and the variable spec (independent variable) for
    // the integration
	private static final int FUNCTION_DAG_INDEX = 0;        // 2-D argument index for function to integrate
	private static final int EVAL_DAG_INDEX = 1;            // 2-D argument index for evaluation point

	// for a definite integral the evaluation dag is an equation whose
    // LHS is the integration variable and whose RHS is the range.
	private static final int LHS_DAG_INDEX = 0;             // index for integration variable (definite form)
	private static final int RHS_DAG_INDEX = 1;             // index for range (definite form)

    // indices of the lower and upper bounds within a range dag
	private static final int FROM_DAG_INDEX = 0;            // index for range form "From" 
	private static final int TO_DAG_INDEX = 1;              // index for range form "To"

	/**
	 * A single instance is shared by all integral builders. It holds no per-model fields, only
	 * static index constants.
	 */
	private static final WmiMathSemantics INTEGRAL_SEMANTICS = new WmiIntegralSemantics();

	public static final boolean INERT = true;               // Constructor parameter for an inert integral
	public static final boolean NONINERT = false;           // Constructor parameter for a noninert integral

	private boolean isInert;

	/**
	 * Constructs an integral builder (non-inert).
	 */
	public WmiIntegralBuilder() {
		this(NONINERT);
	}

	/**
	 * Constructs an integral builder depending on the inert parameter
	 * 
	 * @param inert true if the builder is for inert Int, false otherwise
	 */
	public WmiIntegralBuilder(boolean inert) {
		this.isInert = inert;
	}

	@Override
	public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// error starts true and only a recognised form clears it. Any other evaluation type makes
		// the method return null.
		boolean error = true;
        
		WmiMathModel model = new WmiInlineMathModel(doc);
        WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel) model;

        Dag function = argParent.getChild(FUNCTION_DAG_INDEX);
        Dag evalPoint = argParent.getChild(EVAL_DAG_INDEX);
        
        Dag  from = null;
        Dag  to = null;
        Dag  var = evalPoint;

        // create the function model, and wrap it in parens if necessary
        WmiMathModel functionModel = WmiMathFactory.createMath(doc, function, context);

        if (DagBuilder.getPrecedence(function) >= 6) {
            functionModel = WmiMathFactory.addBrackets(functionModel, context);
        }
            
        // This operator is shared in all expressions; it is made inert for an
        // inert integral
        WmiMathTokenModel integralSign = WmiMathFactory.createMathOperatorToken(doc, WmiIntegralBuilder.INTEGRAL_OPERATOR, context);
        // The sign and the differential d are each created once, and the same instance is reused
        // in every place they appear in the layout.
        if (this.isInert) {
            inertize((WmiMathOperatorModel) integralSign);
        }

        // This operator is also shared between expressions
        WmiMathTokenModel diffD = WmiMathFactory.createMathOperatorToken(doc, "&DifferentialD;", context);
        if (this.isInert) {
            inertize((WmiMathOperatorModel) diffD);
        }

        // This space is shared between expressions
        WmiMathSpaceModel space = new WmiMathSpaceModel(doc);
        // This width sets the gap between the integrand and the differential d.
        space.addAttribute("width", "0.3em");

        // dispatch on the evaluation point type
        if ( evalPoint.getType() == MapleNumbers.EQUATION_CASE) {  // definite form (equation)

        	// get the function variable (x in "int(f(x),x=a..b)")
        	var = evalPoint.getChild(LHS_DAG_INDEX);

        	// The definite form is built only when the LHS is an identifier and the RHS is a
        	// range. Otherwise error stays true and null is returned.
        	if (var.getType() == MapleNumbers.NAME_CASE ) {  // identifier

        		// get the range (a..b)" 
        		Dag range = evalPoint.getChild(RHS_DAG_INDEX);

        		// if there is a range, use it to create the lower and upper limit models
        		if (range.getType() == MapleNumbers.RANGE_CASE) {  // range
        			error = false;
        			from = range.getChild(FROM_DAG_INDEX); 
        			to = range.getChild(TO_DAG_INDEX);

        			WmiMathModel upper = WmiMathFactory.createMath(doc, to, context);
        			WmiMathModel lower = WmiMathFactory.createMath(doc, from, context);
        			WmiSubSupModel center = new WmiSubSupModel(doc, integralSign, lower, upper, context);
        			center.addAttribute("superscriptshift", "2");

        			WmiMathModel varModel = WmiMathFactory.createMath(doc, var, context);

        			// The child order is sign, integrand, space, d, variable, which is indices 0
        			// to 4. WmiIntegralSemantics reads the operator at 0, the integrand at 1 and
        			// requires more than 4 children, so changing this order breaks toDag.
        			composite.appendChild(center);
        			composite.appendChild(functionModel);
        			composite.appendChild(space);
        			composite.appendChild(diffD);
        			composite.appendChild(varModel);
        		}
        	}
        } else if (evalPoint.getType() == MapleNumbers.LIST_CASE){ // multi-integral form (expression sequence)

        	// Each sequence element is taken to be var = lo..hi. shouldBeUsed checks that every
        	// element is an equation with a range RHS.
        	error = false;
        	// All limit signs are built first, then the integrand, then the d-variable pairs in
        	// the same sequence order. For example, x=a..b, y=c..d renders the two signs, the
        	// integrand, then dx dy.
        	for (int i = 0; i < evalPoint.getLength(); i++) {
        		Dag d = evalPoint.getChild(i);
        		Dag range = d.getChild(1);
        		from = range.getChild(0); 
        		to = range.getChild(1);

        		WmiMathModel upper = WmiMathFactory.createMath(doc, to, context);
        		WmiMathModel lower = WmiMathFactory.createMath(doc, from, context);
        		WmiSubSupModel center = new WmiSubSupModel(doc, integralSign, lower, upper, context);
        		center.addAttribute("superscriptshift", "2");

        		composite.appendChild(center);
        	}

        	composite.appendChild(functionModel);
        	composite.appendChild(space);

        	for (int i = 0; i < evalPoint.getLength(); i++) {
        		Dag d = evalPoint.getChild(i);
        		var = d.getChild(0);

        		WmiMathModel varModel = WmiMathFactory.createMath(doc, var, context);
        		composite.appendChild(diffD);
        		composite.appendChild(varModel);
        	}
        } else if ( evalPoint.getType() == MapleNumbers.NAME_CASE) {  // indefinite form (identifier)
        	// The indefinite form has no limits, and var is still evalPoint itself, as set at its
        	// declaration.
        	error = false;
        	composite.appendChild(integralSign);
        	composite.appendChild(functionModel);
        	composite.appendChild(space);
        	composite.appendChild(diffD);
        	WmiMathModel varModel = WmiMathFactory.createMath(doc, var, context);
        	composite.appendChild(varModel);
        }

        // Any third argument forces a null result, whichever form matched above.
        if ( argParent.getLength() > 2 ) {
        	error = true;
        } else if (! error) {
        	model.setSemantics(INTEGRAL_SEMANTICS);
        }

        return  (error) ? null : model;
	}

	/**
	 * Returns true as long as there is a minimum of two arguments to the dag,
	 * the evaluation point is a valid integration variable or range, and any
	 * further arguments are identifiers.
	 */
	@Override
	public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
		boolean useTemplate = super.shouldBeUsed(dag, context);
		if (useTemplate) {
			Dag argDags = dag.getChild(1);
			// Both the integrand and the evaluation spec must be present.
			useTemplate = (argDags != null && argDags.getLength() >= 2);
			if (useTemplate) {
				Dag eval = argDags.getChild(WmiIntegralBuilder.EVAL_DAG_INDEX);
				// For an equation only the RHS is checked here. A non-identifier LHS passes this
				// test but still yields null from createSpecialFunctionModel.
				if (eval.getType() == MapleNumbers.EQUATION_CASE) {
					useTemplate = (eval.getLength() == 2 && eval.getChild(1) != null 
							&& eval.getChild(1).getType() == MapleNumbers.RANGE_CASE);
				} else if  (eval.getType() == MapleNumbers.LIST_CASE) {
					// An empty sequence is rejected, as is any element that is not an equation
					// with a range RHS.
					int n = eval.getLength();
					if (n == 0) {
						useTemplate = false;
					} else {
						for (int i = 0; i < n; i++) {
							Dag d = eval.getChild(i);
							if ( d.getType() == MapleNumbers.EQUATION_CASE) {
								Dag rhs = d.getChild(1);
								if (rhs == null || rhs.getType() != MapleNumbers.RANGE_CASE) {
									useTemplate = false;
									break;
								}
							} else {
								useTemplate = false;
								break;
							}
						}
					}
				}
				// Arguments after the second must all be identifiers (type 8). Evaluation types
				// other than 20 and 30 are not checked above.
				if (argDags.getLength() > 2) {
					for (int i = 2; i < argDags.getLength(); i++) {
						if (argDags.getChild(i).getType() != MapleNumbers.NAME_CASE) {
							useTemplate = false;
							break;
						}
					}
				}
			}

		}
		return useTemplate;
	}
	
	public static class WmiIntegralSemantics implements WmiMathSemantics {
	    private static final int OPERATOR_MODEL_INDEX = 0;
	    private static final int ITEGRAND_MODEL_INDEX = 1;
	    private static final int VARIABLE_MODEL_INDEX = 4;
	    private static final int OPTIONS_MODEL_INDEX = 6;
	    private static final int SUB_SUP_LOWER_RANGE_MODEL_INDEX = 1;
	    private static final int SUB_SUP_UPPER_RANGE_MODEL_INDEX = 2;

	    @Override
	    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

	        Dag function = null;
	        if (model != null && model.isComposite()) {

	            WmiCompositeModel acModel = (WmiCompositeModel) model;
	            // At least five children are needed, because the variable sits at index 4 in the
	            // layout built above.
	            if (acModel.getChildCount() > VARIABLE_MODEL_INDEX) {
	                // A multi-integral has one sub-sup sign per range in front of the integrand.
	                int numSigns = 0;
	                while (isIntegralSign(acModel.getChild(numSigns))) {
	                    numSigns++;
	                }
	                int extraSigns = Math.max(numSigns - 1, 0);
	                WmiModel functionModel = acModel.getChild(ITEGRAND_MODEL_INDEX + extraSigns);
	                // The input placeholder an updated row puts in front of the integrand moves it on by one.
	                if (WmiModelUtil.isEmptyIdentifierModel(functionModel)) functionModel = acModel.getChild(ITEGRAND_MODEL_INDEX + extraSigns + 1);
	                // An integrand in brackets is a fence holding them as attributes: its one child is the integrand.
	                if (functionModel instanceof WmiMathFencedModel) functionModel = ((WmiCompositeModel) functionModel).getChild(0);
	                if (functionModel != null) {
	                    Dag functionDag = WmiImpliedSemantics.getDagFromModel(functionModel);
	                    WmiMathModel operatorModel = (WmiMathModel) acModel.getChild(OPERATOR_MODEL_INDEX);

	                    Dag rangeOrVarDag = null;
	                    WmiModel var = findVariableModel(acModel);
	                    WmiModelTag opTag = operatorModel.getTag();
	                    // A plain operator tag means the indefinite form, so the variable dag is
	                    // used alone. A sub-sup tag means the definite form, so the equation var =
	                    // lower..upper is rebuilt.
	                    if (numSigns > 1) {
	                        // Each extra sign pairs with the variable after the matching differential.
	                        Dag[] eqDags = new Dag[numSigns];
	                        for (int i = 0; i < numSigns; i++) {
	                            eqDags[i] = createRangeDag((WmiMathModel) acModel.getChild(i), findVariableModel(acModel, i));
	                        }
	                        WmiSemanticDagUtil.fillNullDags(eqDags);
	                        rangeOrVarDag = Dag.createDag(MapleNumbers.LIST_CASE, eqDags, null, false);
	                    } else if (opTag == WmiModelTag.MATH_OPERATOR && var != null) {
	                        rangeOrVarDag = WmiImpliedSemantics.getDagFromModel(var);
	                    } else if (opTag == WmiModelTag.MATH_SUB_SUP) {
	                        rangeOrVarDag = createRangeDag(operatorModel, var);
	                    }
	                    Dag optDag = null;
	                    // Each extra range adds a sign, a differential and a variable before the option.
	                    int optIndex = OPTIONS_MODEL_INDEX + 3 * extraSigns;
	                    if (acModel.getChildCount() >= optIndex) {
	                        // Each input placeholder in front of the option moves it on by one.
	                        WmiModel optModel = acModel.getChild(optIndex + WmiModelUtil.getNumEmptyIdentifiers(acModel));
	                        if (optModel != null) {
	                            optDag = WmiImpliedSemantics.getDagFromModel(optModel);
	                        }
	                    }
	                    // When an options dag is present it becomes the third argument of the
	                    // call.
	                    Dag functionName = WmiSemanticDagUtil.INTEGRAL_FUNC_NAME;
	                    if (optDag != null) {
	                        function = WmiSemanticDagUtil.createFunction(functionName, functionDag,
	                                rangeOrVarDag, optDag);
	                    } else {
	                        function = WmiSemanticDagUtil.createFunction(functionName, functionDag,
	                                rangeOrVarDag);
	                    }

	                }
	            }
	        }
	        function = WmiSemanticDagUtil.handleNullDag(function, model);
	        return function;
	    }

	    /**
	     * Returns the child right after the first operator whose text is "d" or the character of
	     * the entity DifferentialD, which the differential built above shows. Returns null when
	     * there is no such operator, when it is the first child, or when it is the last child.
	     */
	    private WmiModel findVariableModel(WmiCompositeModel acModel)
	        throws WmiNoReadAccessException {
	        WmiModel varModel = null;
	        int childCount = acModel.getChildCount();
	        int index;
	        for (index = 0; index < childCount; index++) {
	            WmiModel child = acModel.getChild(index);
	            if (child instanceof WmiMathOperatorModel) {
	                String text = ((WmiMathOperatorModel) child).getText();
	                if ("d".equals(text) || String.valueOf(WmiMathEntityNameMapper.getUnicodeCharacter("DifferentialD")).equals(text)) {
	                    break;
	                }
	            }
	        }
	        // If the loop ran to the end, index equals childCount, which fails index + 1 <
	        // childCount. That is how "not found" gives null.
	        if ((index > 0) && (index + 1 < childCount)) {
	            varModel = acModel.getChild(index + 1);
	        }
	        return varModel;
	    }

	    /**
	     * True for a sub-sup whose base is the integral sign, as the definite forms above build it;
	     * an integrand such as x[1]^2 is a sub-sup too.
	     */
	    private static boolean isIntegralSign(WmiModel model) throws WmiNoReadAccessException {
	        WmiModel base = WmiSemanticDagUtil.getModelSafely(model, 0);
	        return model instanceof WmiSubSupModel && base instanceof WmiMathOperatorModel
	                && INTEGRAL_OPERATOR.equals(((WmiMathOperatorModel) base).getText());
	    }

	    /**
	     * Returns the child right after the differential with the given zero-based occurrence,
	     * or null when there is none.
	     */
	    private WmiModel findVariableModel(WmiCompositeModel acModel, int occurrence)
	        throws WmiNoReadAccessException {
	        int childCount = acModel.getChildCount();
	        for (int index = 1; index + 1 < childCount; index++) {
	            WmiModel child = acModel.getChild(index);
	            if (child instanceof WmiMathOperatorModel) {
	                String text = ((WmiMathOperatorModel) child).getText();
	                if (("d".equals(text) || String.valueOf(WmiMathEntityNameMapper.getUnicodeCharacter("DifferentialD")).equals(text))
	                        && occurrence-- == 0) {
	                    return acModel.getChild(index + 1);
	                }
	            }
	        }
	        return null;
	    }

	    private Dag createRangeDag(WmiMathModel subSup, WmiModel var)
	        throws WmiNoReadAccessException {
	        Dag answer = null;
	        if ((subSup != null) && subSup.isComposite()) {
	            WmiCompositeModel compSubSup = (WmiCompositeModel) subSup;
	            // The lower and upper limits are read from sub-sup children 1 and 2.
	            WmiModel lowerRange = compSubSup.getChild(SUB_SUP_LOWER_RANGE_MODEL_INDEX);
	            WmiModel upperRange = compSubSup.getChild(SUB_SUP_UPPER_RANGE_MODEL_INDEX);
	            if ((var != null) && (lowerRange != null) && (upperRange != null)) {
	                Dag identifierDag = WmiImpliedSemantics.getDagFromModel(var);
	                Dag[] rangeDagKids = new Dag[2];
	                rangeDagKids[0] = WmiImpliedSemantics.getDagFromModel(lowerRange);
	                rangeDagKids[1] = WmiImpliedSemantics.getDagFromModel(upperRange);
	                WmiSemanticDagUtil.fillNullDags(rangeDagKids);
	                // Type codes 35 (range) and 20 (equation) are the same ones
	                // createSpecialFunctionModel and shouldBeUsed recognise, so the rebuilt dag
	                // round-trips through this builder.
	                Dag rangeDag = Dag.createDag(MapleNumbers.RANGE_CASE, rangeDagKids, null, false);
	                Dag[] equationDagKids = new Dag[] { identifierDag, rangeDag };
	                WmiSemanticDagUtil.fillNullDags(equationDagKids);
	                answer = Dag.createDag(MapleNumbers.EQUATION_CASE, equationDagKids, null, false);
	            }
	        }
	        return answer;
	    }
	}
}
