/*
 * Imports a cn number: createModel makes an empty numeric token, processAttributes records the
 * type and base, and endAction rebuilds the finished token according to the type. An integer with
 * a base of 2 or more becomes a subscript of the number and its base. Rational, complex-polar and
 * complex-cartesian split the token text at the first space into two numbers and build a fraction,
 * a polar(...) call or a first + second·i row. A constant is only tagged, and any other type
 * leaves the token unchanged. Each rebuilt model gets the old token's parent, is tagged with the
 * type, and replaces the token as the parser's active model.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;

import org.xml.sax.Attributes;

/**
 * Import the mathml token <cn> into the mathdoc</br>
 */
public class WmiMathMLContentCnImportAction extends WmiMathMLImportAction
{
    private static final String TYPE = "type"; //$NON-NLS-1$
    private static final String BASE = "base"; //$NON-NLS-1$
    /**
     * Type of the current cn; processAttributes resets it for each element, and an absent or
     * unknown type leaves the token untouched.
     */
    private String type;
    /**
     * Base of the current cn; it is 0 when absent, so only an explicit base of 2 or more gives the
     * subscript form.
     */
    private int base;


    public WmiMathMLContentCnImportAction()
    {
        type = ""; //$NON-NLS-1$
        base = 0;
    }


    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return WmiMathFactory.createMathNumericToken(doc, "", context); //$NON-NLS-1$
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathDocumentModel doc = parser.getDocument();
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        WmiModel active = ((WmiMathMLImportParser)parser).getActiveModel();
        // The parent is read before any rebuilding so that each new model can be attached to the
        // same parent as the token it replaces.
        WmiCompositeModel parent = active.getParent();

        try {
            // Example: type integer, base 16 and text FF give a subscript whose child 0 is the
            // existing FF token and whose child 1 is a new token 16. An integer with base 0 or 1
            // matches no branch and stays as it is.
            if (type.equals("integer") && base >= 2) { //$NON-NLS-1$
                WmiSubscriptModel sub = new WmiSubscriptModel(doc);
                sub.replaceChild(active, 0);
                sub.replaceChild(WmiMathFactory.createMathNumericToken(doc, String.valueOf(base), context), 1);
                sub.setParent(parent);
                sub.addAttribute("Typesetting:-msemantics", "integer"); //$NON-NLS-1$ //$NON-NLS-2$
                ((WmiMathMLImportParser)parser).setActiveModel(sub);
            }
            else if (type.equals("rational")) { //$NON-NLS-1$
                String value = ((WmiNumericModel)active).getText().trim();
                // Example: the text "3 4" splits at index 1 into numerator 3 and denominator 4.
                // The text "7" has no space, so spaceIndex is its length and the denominator text
                // is empty.
                int spaceIndex = value.indexOf(" ") > -1 ? value.indexOf(" ") : value.length(); //$NON-NLS-1$ //$NON-NLS-2$
                String num = value.substring(0, spaceIndex).trim();
                String denom = value.substring(spaceIndex).trim();
                WmiMathModel numerator = WmiMathFactory.createMathNumericToken(doc, num, context);
                WmiMathModel denominator = WmiMathFactory.createMathNumericToken(doc, denom, context);
                WmiMathModel rational = WmiNumericModel.WmiRationalBuilder.createInlineFraction(doc, numerator, denominator, context);
                rational.setParent(parent);
                rational.addAttribute("Typesetting:-msemantics", "rational"); //$NON-NLS-1$ //$NON-NLS-2$
                ((WmiMathMLImportParser)parser).setActiveModel(rational);
            }
            else if (type.equals("complex-polar")) { //$NON-NLS-1$
                WmiInlineMathModel row = new WmiInlineMathModel(doc);
                WmiMathModel polar = WmiMathFactory.createMathIdentifierToken(doc, "polar", context); //$NON-NLS-1$
                WmiMathModel applyF = WmiMathFactory.createMathOperatorToken(doc, "&ApplyFunction;", context); //$NON-NLS-1$
                String value = ((WmiNumericModel)active).getText().trim();
                // Example: "2 3.14" gives a row of the identifier polar, an apply-function
                // operator and a fenced pair holding 2 and 3.14.
                int spaceIndex = value.indexOf(" ") > -1 ? value.indexOf(" ") : value.length(); //$NON-NLS-1$ //$NON-NLS-2$
                String firstParam = value.substring(0, spaceIndex).trim();
                String secondParam = value.substring(spaceIndex).trim();
                WmiMathModel first = WmiMathFactory.createMathNumericToken(doc, firstParam, context);
                WmiMathModel second = WmiMathFactory.createMathNumericToken(doc, secondParam, context);
                WmiModel[] children = {first, second};
                WmiMathFencedModel fence = new WmiMathFencedModel(doc, children, context);

                row.appendChild(polar);
                row.appendChild(applyF);
                row.appendChild(fence);
                row.setParent(parent);
                row.addAttribute("Typesetting:-msemantics", "complex-polar"); //$NON-NLS-1$ //$NON-NLS-2$
                ((WmiMathMLImportParser)parser).setActiveModel(row);
            }
            else if (type.equals("complex-cartesian")) { //$NON-NLS-1$
                WmiInlineMathModel row = new WmiInlineMathModel(doc);
                WmiMathModel plus = WmiMathFactory.createMathOperatorToken(doc, "&plus;", context); //$NON-NLS-1$
                WmiMathModel invTimes = WmiMathFactory.createMathOperatorToken(doc, "&InvisibleTimes;", context); //$NON-NLS-1$
                String value = ((WmiNumericModel)active).getText().trim();
                int spaceIndex = value.indexOf(" ") > -1 ? value.indexOf(" ") : value.length(); //$NON-NLS-1$ //$NON-NLS-2$
                String firstParam = value.substring(0, spaceIndex).trim();
                String secondParam = value.substring(spaceIndex).trim();
                WmiMathModel first = WmiMathFactory.createMathNumericToken(doc, firstParam, context);
                WmiMathModel second = WmiMathFactory.createMathNumericToken(doc, secondParam, context);
                // Example: "1 2" gives the row 1 + (2 invisible-times imaginary i), where the
                // second number and i share their own inline row.
                WmiInlineMathModel mult = new WmiInlineMathModel(doc);
                WmiMathModel imaginaryI = WmiMathFactory.createMathIdentifierToken(doc, "&ImaginaryI;", context); //$NON-NLS-1$

                mult.appendChild(second);
                mult.appendChild(invTimes);
                mult.appendChild(imaginaryI);
                row.appendChild(first);
                row.appendChild(plus);
                row.appendChild(mult);
                row.setParent(parent);
                row.addAttribute("Typesetting:-msemantics", "complex-cartesian"); //$NON-NLS-1$ //$NON-NLS-2$
                ((WmiMathMLImportParser)parser).setActiveModel(row);
            }
            else if (type.equals("constant")) { //$NON-NLS-1$
                // A constant keeps its own token and only gets the semantics tag.
                active.addAttribute("Typesetting:-msemantics", "constant"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        catch(WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        catch(WmiModelIndexOutOfBoundsException e)  {
            WmiErrorLog.log(e);
        }
        catch(WmiInvalidModelInitializationException e)  {
            WmiErrorLog.log(e);
        }
        
        super.endAction(parser, inputSource);
    }


    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Both fields are reset first so that values from a previous cn handled by this instance
        // do not carry over.
        this.type = "";
        this.base = 0;

        String typeString = source.getValue(TYPE);
        if (typeString != null) {
            this.type = typeString;
        }

        String baseString = source.getValue(BASE);
        if (baseString != null) {
            // A base that is not a whole number makes Integer.parseInt throw
            // NumberFormatException, which is not caught here.
            this.base = Integer.parseInt(baseString);
        }
    }

}
