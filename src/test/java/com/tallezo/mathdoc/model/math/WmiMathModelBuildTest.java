/*
 * Tests how math models are built: from a DAG through `WmiMathFactory`, from MathML through the
 * import parser, and how a row's delete handler joins the tokens around a deleted one. Each test
 * works on a fresh document that is write-locked before it runs and unlocked after it. The helpers
 * read a model tree by child index and token text, so each assertion names the exact position of a
 * model. Tests that import more than once clear the document in between, so the imported math is
 * again found under its first child.
 */
package com.tallezo.mathdoc.model.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.io.StringReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Math models built the way MathMLViewer builds them: from a DAG through WmiMathFactory with a
 * WmiMathContext, and from MathML through the MathML import parser.
 */
class WmiMathModelBuildTest {

    /**
     * A new document is made for each test. It is write-locked in `lock` and released in `unlock`,
     * so every build and import in a test happens under the write lock.
     */
    private WmiMathDocumentModel doc;

    @BeforeEach
    void lock() {
        // the editor's document view sets this for all identifiers; the default is italic
        WmiIdentifierModel.setUseItalics(true);
        doc = new WmiMathDocumentModel();
        assertTrue(WmiModelLock.writeLock(doc, true));
    }

    @AfterEach
    void unlock() {
        WmiModelLock.writeUnlock(doc);
    }

    /**
     * Builds a leaf DAG with no children, holding the given string. `num` differs only in the kind
     * number it passes.
     */
    private static Dag name(String n) {
        return Dag.createDag(8, null, n, false);
    }

    private static Dag num(String n) {
        return Dag.createDag(2, null, n, false);
    }

    /**
     * Assumes the model is composite. Any other model fails here with a ClassCastException.
     */
    private static WmiModel child(WmiModel m, int i) throws Exception {
        return ((WmiCompositeModel) m).getChild(i);
    }

    private static String text(WmiModel m) throws Exception {
        return ((com.tallezo.mathdoc.model.WmiTextModel) m).getText();
    }

    /** x^2+1 from .m text: a row of superscript, "+" and 1; tokens take the context style. */
    @Test
    void dagBuildsRowWithContextStyle() throws Exception {
        Dag sum = Dag.createDag(16, new Dag[] {Dag.createDag(13, new Dag[] {name("x"), num("2")}, null, false),
                                               num("1"), num("1"), num("1")}, null, false);
        // The DAG is written out as .m text and read back, so the factory works on a DAG as it
        // comes from that text.
        Dag dag = DagBuilder.createDag(DagBuilder.writeDotm(sum).getBytes());
        WmiFontAttributeSet style = new WmiFontAttributeSet();
        style.setSize(20);
        WmiMathModel row = WmiMathFactory.createMathModel(doc, dag, new WmiMathContext(style));

        assertEquals(WmiModelTag.MATH_ROW, row.getTag());
        assertEquals(3, ((WmiCompositeModel) row).getChildCount());
        WmiModel sup = child(row, 0);
        assertEquals(WmiModelTag.MATH_SUPERSCRIPT, sup.getTag());
        assertEquals("x", text(child(sup, 0)));
        assertEquals("2", text(child(sup, 1)));
        assertEquals("+", text(child(row, 1)));
        assertEquals("1", text(child(row, 2)));

        WmiMathAttributeSet x = (WmiMathAttributeSet) child(sup, 0).getAttributesForRead();
        WmiMathAttributeSet one = (WmiMathAttributeSet) child(row, 2).getAttributesForRead();
        // With italics switched on in `lock`, the identifier is italic and the number is not. Both
        // take their size of 20 from the context style.
        assertTrue(x.isItalic());
        assertFalse(one.isItalic());
        assertEquals(20, x.getSize());
        assertEquals(20, one.getSize());
    }

    /** try x finally y end from .m text: try, body, finally row and end, with no empty slot before end. */
    @Test
    void tryWithFinallyEndsWithItsEndToken() throws Exception {
        // The encoded bytes are read as a DAG. The built row has six children, and the last is the
        // `end` token, with no empty slot before it.
        Dag dag = DagBuilder.createDag("Z$C#%\"xGC#%\"yG".getBytes());
        WmiModel row = WmiMathFactory.createMathModel(doc, dag, new WmiMathContext(new WmiFontAttributeSet()));
        assertEquals(6, ((WmiCompositeModel) row).getChildCount());
        assertEquals("end", text(child(row, 5)));
    }

    /** ab + cd with the + deleted: the row's delete handler joins the identifiers to abcd, the caret after ab. */
    @Test
    void inlineDeleteHandlerJoinsTheIdentifiersAroundADelete() throws Exception {
        WmiMathContext context = new WmiMathContext(new WmiFontAttributeSet());
        WmiInlineMathModel row = new WmiInlineMathModel(doc);
        row.appendChild(WmiMathFactory.createMathIdentifierToken(doc, "ab", context));
        // The placeholder wraps the `+` operator, marking it as deleted between the two
        // identifiers.
        row.appendChild(new WmiDeletePlaceholderModel(WmiMathFactory.createMathOperatorToken(doc, "+", context)));
        row.appendChild(WmiMathFactory.createMathIdentifierToken(doc, "cd", context));
        WmiDeleteManager manager = new WmiDeleteManager();
        new WmiInlineMathModel.WmiInlineMathDeleteHandler(row).processDelete(manager);
        assertEquals(1, row.getChildCount());
        assertEquals("abcd", text(child(row, 0)));
        // The caret goes into the joined token at offset 2, which is the length of `ab`, so it
        // sits where the `+` was.
        assertEquals(child(row, 0), manager.getModelToReposition().getModel());
        assertEquals(2, manager.getModelToReposition().getOffset());
    }

    private WmiModel importMath(String mathML) throws Exception {
        // The MathML is first passed through `formatInput`, then parsed into the document at
        // offset 0.
        new WmiMathMLImportParser().parse(new StringReader(WmiMathMLImportParser.formatInput(mathML, null, 0)), doc, 0);
        // document > paragraph > math wrapper > content
        return child(child(child(doc, 0), 0), 0);
    }

    /** Content MathML gives the same presentation models as the DAG. */
    @Test
    void contentMathMLBuildsPresentationRow() throws Exception {
        WmiModel row = importMath("<math xmlns='http://www.w3.org/1998/Math/MathML'><apply><plus/>"
            + "<apply><power/><ci>x</ci><cn>2</cn></apply><cn>1</cn></apply></math>");
        assertEquals(WmiModelTag.MATH_ROW, row.getTag());
        assertEquals(WmiModelTag.MATH_SUPERSCRIPT, child(row, 0).getTag());
        assertEquals("x", text(child(child(row, 0), 0)));
        assertEquals("+", text(child(row, 1)));
        assertEquals("1", text(child(row, 2)));
    }

    /** An maction's attributes: its actiontype and selection, also fixed keys of the set, are named and counted once. */
    @Test
    void mathMLActionCountsEachAttributeOnce() throws Exception {
        WmiModel action = importMath("<math><maction actiontype='toggle' selection='2'><mi>a</mi><mi>b</mi></maction></math>");
        assertEquals(WmiModelTag.MATH_ACTION, action.getTag());
        com.tallezo.mathdoc.model.WmiAttributeSet attributes = action.getAttributes();
        java.util.List<Object> names = java.util.Collections.list(attributes.getAttributeNames());
        // A set of the names as big as the list means no name appears twice. The attribute count
        // must equal the same number.
        assertEquals(new java.util.HashSet<>(names).size(), names.size(), names.toString());
        assertEquals(names.size(), attributes.getAttributeCount());
        // The selection attribute is stored as the integer 2, not the string "2".
        assertEquals(2, attributes.getAttribute("selection"));
    }

    @Test
    void mathMLEncloseKeepsNotationAndRadicalBecomesRoot() throws Exception {
        WmiModel box = importMath("<math><menclose notation='box'><mi>x</mi></menclose></math>");
        assertEquals(WmiModelTag.MATH_ENCLOSE, box.getTag());
        assertEquals("box", ((WmiMathEncloseModel.WmiMathEncloseAttributeSet) box.getAttributesForRead()).getNotation());
        assertEquals("x", text(child(box, 0)));
        assertTrue(box.isVisible());

        // Clears the document so the second import is again found at child 0.
        doc.removeChildren(0, doc.getChildCount());
        // A radical notation does not stay a plain enclose. It builds an n-th root whose first
        // child is the enclose model.
        WmiModel root = importMath("<math><menclose notation='radical'><mn>2</mn></menclose></math>");
        assertEquals(WmiModelTag.MATH_NROOT, root.getTag());
        assertEquals(WmiModelTag.MATH_ENCLOSE, child(root, 0).getTag());
    }
}
