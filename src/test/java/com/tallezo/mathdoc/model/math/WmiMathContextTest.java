/*
 * Tests `WmiMathContext`, the state passed along while math models are built. Attribute sets made
 * from it copy the style's family, size and colour, and the kind of token sets bold or italic. A
 * procedure counter and an operator-procedure flag together decide `useProcRules`. The first
 * recoverable error recorded is the one kept. Italic identifiers are switched on before each test,
 * because the identifier check depends on that shared setting.
 */
package com.tallezo.mathdoc.model.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WmiMathContextTest {
    @BeforeEach
    void italicIdentifiers() {
        // the editor's document view sets this for all identifiers; the default is italic
        WmiIdentifierModel.setUseItalics(true);
    }


    /** Tokens inherit the style's family, size and colour; the kind of token decides the font style. */
    @Test
    void attributesInheritStyleAndSetFontStyleByCode() {
        WmiFontAttributeSet style = new WmiFontAttributeSet();
        style.setSize(18);
        style.setForeground(0x3366FF);
        WmiMathContext context = new WmiMathContext(style);

        // The attribute code for each token comes from the identifier model or from the operator
        // model's type. Here `x` is a plain identifier, `&alpha;` is Greek, `proc` is a keyword
        // and `(` is a fence.
        WmiMathAttributeSet identifier = context.createAttributes(WmiIdentifierModel.getAppropriateAttributeCode("x", false));
        WmiMathAttributeSet greek = context.createAttributes(WmiIdentifierModel.getAppropriateAttributeCode("&alpha;", false));
        WmiMathAttributeSet keyword = context.createAttributes(WmiMathOperatorModel.getType("proc"));
        WmiMathAttributeSet fence = context.createAttributes(WmiMathOperatorModel.getType("("));

        for (WmiMathAttributeSet a : new WmiMathAttributeSet[] {identifier, greek, keyword, fence}) {
            assertEquals(18, a.getSize());
            assertEquals(0x3366FF, a.getForeground());
            assertEquals(style.getFamily(), a.getFamily());
        }
        assertTrue(identifier.isItalic());
        assertFalse(greek.isItalic());
        assertTrue(keyword.isBold());
        assertFalse(fence.isBold() || fence.isItalic());
        // the style itself is left as it was
        assertFalse(style.isItalic());
    }

    @Test
    void procRulesHoldInsideProceduresButNotInArrowBodies() {
        // A context may be built with a null style.
        WmiMathContext context = new WmiMathContext(null);
        assertFalse(context.useProcRules());
        context.incrementProcCounter();
        assertTrue(context.useProcRules());
        // Marking an operator procedure turns the proc rules off, but the context still counts as
        // inside a procedure.
        context.setOperatorProc(true);
        assertFalse(context.useProcRules());
        assertTrue(context.isInProc());
        context.setOperatorProc(false);
        context.decrementProcCounter();
        // One increment followed by two decrements leaves the count at 0, not −1.
        context.decrementProcCounter();
        assertFalse(context.isInProc());
        assertEquals(0, context.getProcCount());
    }

    @Test
    void firstRecoverableErrorIsKept() {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        assertFalse(context.hasRecoverableErrorOccured());
        ArrayIndexOutOfBoundsException first = new ArrayIndexOutOfBoundsException("first");
        context.recordRecoverableError(first);
        // A second error does not replace the first; `getRecoverableError` still returns the first
        // one.
        context.recordRecoverableError(new ArrayIndexOutOfBoundsException("second"));
        assertTrue(context.hasRecoverableErrorOccured());
        assertEquals(first, context.getRecoverableError());
    }
}
