/*
 * Each test builds operator tokens through the factory in a fresh document that stays write-locked
 * until the test ends, then checks the spacing and flags that the operator dictionary gives each
 * form. The static disableStretchyOps flag is shared by every operator, so it is reset after each
 * test.
 */
package com.tallezo.mathdoc.model.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The operator dictionary resource read by WmiMathOperatorDictionary: the attributes that operator
 * tokens get for each form.
 */
class WmiMathOperatorDictionaryTest {

    private static final float DELTA = 1e-4f;
    private WmiMathDocumentModel doc;

    @BeforeEach
    void lock() {
        doc = new WmiMathDocumentModel();
        // The write lock must be taken before any token is created; the test fails at once if it
        // is refused.
        assertTrue(WmiModelLock.writeLock(doc, true));
    }

    @AfterEach
    void unlock() {
        WmiModelLock.writeUnlock(doc);
        // A test sets this static flag, so without the reset later tests would see fences that are
        // not stretchy.
        WmiMathOperatorModel.disableStretchyOps = false;
    }

    /**
     * Creates a token for the text with empty math attributes and returns the attribute set the
     * dictionary filled for it.
     */
    private WmiMathOperatorModel.WmiMathOperatorAttributeSet op(String text) throws Exception {
        WmiMathOperatorModel model = (WmiMathOperatorModel) WmiMathFactory.createMathOperatorToken(
            doc, text, new WmiMathContext(new WmiMathAttributeSet()));
        // The cast holds only while operator models keep their attributes in this subtype.
        return (WmiMathOperatorModel.WmiMathOperatorAttributeSet) model.getAttributesForRead();
    }

    @Test
    void infixSpacingByOperatorKind() throws Exception {
        WmiMathOperatorModel.WmiMathOperatorAttributeSet plus = op("+");
        assertEquals(0.2222222f, plus.getLSpace(), DELTA);   // mediummathspace
        assertEquals(0.2222222f, plus.getRSpace(), DELTA);
        WmiMathOperatorModel.WmiMathOperatorAttributeSet equals = op("=");
        assertEquals(0.2777778f, equals.getLSpace(), DELTA); // thickmathspace
        WmiMathOperatorModel.WmiMathOperatorAttributeSet comma = op(",");
        assertTrue(comma.isSeparator());
        assertEquals(0f, comma.getLSpace(), DELTA);
        assertEquals(0.3333333f, comma.getRSpace(), DELTA);  // verythickmathspace
    }

    @Test
    void fencesAreStretchyUnlessSwitchedOff() throws Exception {
        WmiMathOperatorModel.WmiMathOperatorAttributeSet open = op("(");
        assertTrue(open.isFence());
        assertTrue(open.isStretchy());
        assertEquals(0f, open.getLSpace(), DELTA);
        // The set was filled before the flag changed, yet isStretchy now answers false, so the
        // flag is read each time the question is asked.
        WmiMathOperatorModel.disableStretchyOps = true;
        assertFalse(open.isStretchy());
    }

    @Test
    void eachFormHasItsOwnEntry() throws Exception {
        WmiMathOperatorModel minus = (WmiMathOperatorModel) WmiMathFactory.createMathOperatorToken(
            doc, "-", new WmiMathContext(new WmiMathAttributeSet()));
        // A fresh, empty set for each form keeps one form's values from mixing into another's.
        WmiMathOperatorModel.WmiMathOperatorAttributeSet prefix = new WmiMathOperatorModel.WmiMathOperatorAttributeSet();
        assertTrue(WmiMathOperatorDictionary.installAttributes(minus, WmiMathOperatorDictionary.FORM_PREFIX, prefix));
        assertEquals(0f, prefix.getLSpace(), DELTA);
        assertEquals(0.0555556f, prefix.getRSpace(), DELTA); // veryverythinmathspace
        WmiMathOperatorModel.WmiMathOperatorAttributeSet postfix = new WmiMathOperatorModel.WmiMathOperatorAttributeSet();
        // The false result means "-" has no postfix entry in the dictionary.
        assertFalse(WmiMathOperatorDictionary.installAttributes(minus, WmiMathOperatorDictionary.FORM_POSTFIX, postfix));
        assertTrue(WmiMathOperatorDictionary.isNameForOperator("Sum"));
        assertFalse(WmiMathOperatorDictionary.isNameForOperator("alpha"));
    }
}
