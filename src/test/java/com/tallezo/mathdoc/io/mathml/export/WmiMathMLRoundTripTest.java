package com.tallezo.mathdoc.io.mathml.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * MathML imported by WmiMathMLImportParser and exported again by the MathML formatters.
 */
class WmiMathMLRoundTripTest {

    private static final String MATH = "<math xmlns='http://www.w3.org/1998/Math/MathML'>";

    @BeforeEach
    void italicIdentifiers() {
        // the editor's document view sets this for all identifiers; the default is italic
        WmiIdentifierModel.setUseItalics(true);
    }

    /** Parses the MathML into a new document and exports the document with the formatter. */
    static String roundTrip(String mathml, boolean content) throws Exception {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        WmiModelLock.writeLock(doc, true);
        try {
            new WmiMathMLImportParser().parse(new StringReader(mathml), doc, 0);
            WmiExportFormatter formatter = content ? new WmiMathMLContentFormatter(null)
                                                   : new WmiMathMLPresentationFormatter(null);
            StringWriter writer = new StringWriter();
            assertEquals(WmiExportFormatter.FORMAT_SUCCESS, formatter.format(writer, doc));
            return writer.toString();
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    /** The element structure and text of the markup: attributes and blanks left out. */
    static String structure(String markup) {
        return markup.replaceAll("<([a-z]+)[^>]*?(/?)>", "<$1$2>").replaceAll("\\s", "");
    }

    @Test
    void presentationMathMLComesBackEquivalent() throws Exception {
        String first = roundTrip(MATH + "<mrow><mi>x</mi><mo>+</mo><mfrac><mn>1</mn><mi>y</mi></mfrac></mrow></math>", false);
        assertTrue(first.startsWith(MATH), first);
        assertTrue(structure(first).contains("<mrow><mi>x</mi><mo>&plus;</mo><mfrac><mn>1</mn><mi>y</mi></mfrac></mrow>"), first);
        // importing the export and exporting again gives the same markup
        assertEquals(first.replaceAll("\\s+", " "), roundTrip(first, false).replaceAll("\\s+", " "));
        // a file naming its DTD (not at hand, as offline or beside another folder) is read without fetching it
        String declared = roundTrip("<?xml version='1.0'?>\n<!DOCTYPE math SYSTEM 'mathml2.dtd'>\n" + MATH + "<mi>x</mi><mo>&le;</mo><mn>2</mn></math>", false);
        assertTrue(structure(declared).contains("<mi>x</mi><mo>&le;</mo><mn>2</mn>"), declared);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "<msqrt><mi>x</mi></msqrt>|<msqrt>",
        "<mroot><mi>x</mi><mn>3</mn></mroot>|<mroot>",
        "<msub><mi>x</mi><mn>1</mn></msub>|<msub",
        "<msup><mi>x</mi><mn>2</mn></msup>|<msup",
        "<msubsup><mi>x</mi><mn>1</mn><mn>2</mn></msubsup>|<msubsup",
        "<munder><mi>x</mi><mo>_</mo></munder>|<munder",
        "<mover><mi>x</mi><mo>^</mo></mover>|<mover",
        "<munderover><mo>&sum;</mo><mn>1</mn><mi>n</mi></munderover>|<munderover",
        "<mmultiscripts><mi>x</mi><mn>1</mn><none/><mprescripts/><mn>2</mn><none/></mmultiscripts>|<mprescripts/>",
        // with two pairs before the prescripts, the second pair and the prescripts marker are kept (4 was dropped)
        "<mmultiscripts><mi>x</mi><mn>1</mn><mn>2</mn><mn>3</mn><mn>4</mn><mprescripts/><mn>5</mn><none/></mmultiscripts>|<mn>3</mn><mn>4</mn><mprescripts/>",
        "<mtable><mtr><mtd><mn>1</mn></mtd><mtd><mn>2</mn></mtd></mtr></mtable>|<mtd",
        "<mfenced open='[' close=']'><mi>a</mi><mi>b</mi></mfenced>|<mfenced",
        // fences given as entity references (the floor, ceiling, norm and angle templates) are written as such, not as &amp;lfloor;
        "<mfenced open='&lfloor;' close='&rfloor;'><mi>x</mi></mfenced>|open='&lfloor;' close='&rfloor;'",
        "<mtext>some text</mtext>|<mtext",
        "<ms>str</ms>|<ms",
        // markup characters in text and strings are escaped, so the export reads back
        "<mtext>a &amp; b &lt; c</mtext>|<mtext>a&amp;b&lt;c</mtext>",
        "<ms>s&amp;t</ms>|<ms>s&amp;t</ms>",
        // a line break in text is written as a reference, not as HTML's <br>, which the MathML reader rejects
        "<mtext>a&#10;b</mtext>|<mtext>a&#10;b</mtext>",
        // a blank at either end of text or a string is written as a reference, since a reader trims plain ones ("is " came back "is")
        "<mtext>&#32;is&#32;</mtext><ms>s&#32;</ms>|<mtext>&#32;is&#32;</mtext><ms>s&#32;</ms>",
        // an empty quote is written (left out it read back as the default "), one given as a hexadecimal reference as its character
        "<ms lquote='' rquote='&#x3E;'>[w</ms>|lquote='' rquote='&#62;'>[w</ms>",
        "<mspace width='1em'/>|<mspace",
        "<mstyle mathcolor='#ff0000'><mi>x</mi></mstyle>|<mstyle",
        // an mstyle after other children of the math keeps its own tags (only a first one shares the math's mstyle)
        "<mi>a</mi><mstyle mathcolor='#ff0000'><mi>x</mi></mstyle>|<mi>a</mi><mstyle><mi>x</mi></mstyle>",
        "<merror><mi>x</mi></merror>|<merror>",
        "<mpadded><mi>x</mi></mpadded>|<mpadded",
        "<mphantom><mi>x</mi></mphantom>|<mphantom>",
        "<menclose notation='box'><mi>x</mi></menclose>|notation='box'",
        "<maction actiontype='toggle' selection='1'><mi>x</mi><mi>y</mi></maction>|actiontype='toggle'",
        "<mi>&alpha;</mi>|<mi>&alpha;</mi>",
        // a reference to a character above U+FFFF keeps its code point (U+1D538, not the low 16 bits U+D538)
        "<mtext>&#x1D538;</mtext>|<mtext>\uD835\uDD38</mtext>",
        // an '&' that starts no reference (a neutral operator &*, a name &x) is written &amp;, so other XML readers take it
        "<mrow><mi>a</mi><mo>&amp;*</mo><mi>b</mi></mrow>|<mo>&amp;*</mo>",
        "<mi>&amp;x</mi>|<mi>&amp;x</mi>",
        // an '&' at the end of a token is read (x& was read as x, the operator && as nothing)
        "<mi>x&amp;</mi>|<mi>x&amp;</mi>",
        // names are kept as written, as the editor writes a typed pi or alpha1 (not turned into Greek letters)
        "<mi>pi</mi><mo>+</mo><mi>alpha1</mi>|<mi>pi</mi><mo>&plus;</mo><mi>alpha1</mi>",
        // a background colour leaves the identifier's italic variant (the default, not written)
        "<mi mathbackground='#ffff00'>x</mi>|mathbackground='#ffff00' mathsize='12' fontfamily=",
        // a monospace identifier is written monospace (its family, monospaced, was read back as normal)
        "<mi mathvariant='monospace'>x</mi>|mathvariant='monospace'",
        // content identifiers are written as MathML identifiers, without the model's own semantics attribute
        "<apply><plus/><ci>x</ci><cn>1</cn></apply>|fontfamily='Times New Roman'>x</mi>",
        // the two parts of a rational are read across its sep
        "<cn type='rational'>1<sep/>3</cn>|<mrow><mn>1</mn><mo>&sol;</mo><mn>3</mn></mrow>",
        // a semicolon in plain text stays as written (it was read as an entity: a; b became a b)
        "<mtext>a; b</mtext>|<mtext>a;b</mtext>",
        // an element whose attribute can't be read (a base that is no number) builds nothing, and what
        // follows stays in its own row and math (y went after the mrow, z after the math)
        "<mrow><cn base='x'>5</cn><mi>y</mi></mrow><mi>z</mi>|<mrow><mi>y</mi></mrow><mi>z</mi></mstyle></math>",
        // a derivative of a degree: the numerator is d to that power, the denominator d x to it
        "<apply><diff/><bvar><ci>x</ci><degree><cn>2</cn></degree></bvar><ci>f</ci></apply>|<mfrac><mrow><msup><mo>&DifferentialD;</mo><mi>2</mi></msup></mrow><mrow><mo>&DifferentialD;</mo><msup><mi>x</mi><mi>2</mi></msup></mrow></mfrac>",
        // a conjugate is its operand under a bar (macron), not an undeclared entity
        "<apply><conjugate/><ci>z</ci></apply>|<mover><mi>z</mi><mo>&macr;</mo></mover>",
        // a product with a number's dot after a minus is not bracketed: x - a.2 (it was x - (a.2))
        "<apply><minus/><ci>x</ci><apply><times/><ci>a</ci><cn>2</cn></apply></apply>|<mo>&minus;</mo><mrow><mi>a</mi><mo>&sdot;</mo><mn>2</mn></mrow>",
        // Euler's constant is a small gamma, not the capital of the gamma function
        "<apply><plus/><eulergamma/><cn>1</cn></apply>|<mi>&gamma;</mi><mo>&plus;</mo><mn>1</mn>",
    })
    void eachElementKindRoundTrips(String element, String expected) throws Exception {
        String first = roundTrip(MATH + element + "</math>", false);
        assertTrue(first.contains(expected) || structure(first).contains(expected), first);
        String second = roundTrip(first, false);
        assertEquals(structure(first), structure(second));
        // identifiers keep their default (italic) variant through a round trip
        assertEquals(first.contains("mathvariant"), second.contains("mathvariant"), second);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "<apply><plus/><ci>x</ci><cn>1</cn></apply>|<apply><plus/><ci>x</ci><cntype='integer'>1</cn></apply>",
        "<apply><divide/><cn>1.5</cn><pi/></apply>|<apply><divide/><cntype='real'>1.5</cn><pi/></apply>",
        "<apply><root/><degree><cn>3</cn></degree><ci>x</ci></apply>|<apply><root/><degree><cntype='integer'>3</cn></degree><ci>x</ci></apply>",
        "<matrix><matrixrow><cn>1</cn><cn>2</cn></matrixrow></matrix>|<matrix><matrixrow><cntype='integer'>1</cn><cntype='integer'>2</cn></matrixrow></matrix>",
        "<interval closure='open-closed'><cn>0</cn><cn>1</cn></interval>|<intervalclosure='open-closed'><cntype='integer'>0</cn><cntype='integer'>1</cn></interval>",
        // a rational, polar or cartesian number without its sep keeps its digits as the first part (the import
        // was aborted, or the cartesian one lost them)
        "<cn type='rational'>5</cn>|<cntype='rational'>5<sep/></cn>",
        "<cn type='complex-polar'>5</cn>|<cntype='complex-polar'>5<sep/></cn>",
        "<cn type='complex-cartesian'>5</cn>|<cntype='complex-cartesian'>5<sep/></cn>",
        // an interval without closure after an open one is closed (it was open too)
        "<interval closure='open'><cn>0</cn><cn>1</cn></interval><interval><cn>2</cn><cn>3</cn></interval>|<intervalclosure='open'><cntype='integer'>0</cn><cntype='integer'>1</cn></interval><interval><cntype='integer'>2</cn><cntype='integer'>3</cn></interval>",
        // a list without order after a numeric one is a plain list (it was numeric too)
        "<list order='numeric'><cn>1</cn></list><list><cn>2</cn></list>|<listorder='numeric'><cntype='integer'>1</cn></list><list><cntype='integer'>2</cn></list>",
        // the limits and the differential sit past the input placeholders their rows hold
        "<apply><int/><bvar><ci>x</ci></bvar><lowlimit><cn>0</cn></lowlimit><uplimit><cn>1</cn></uplimit><ci>x</ci></apply>|<apply><int/><bvar><ci>x</ci></bvar><lowlimit><cntype='integer'>0</cn></lowlimit><uplimit><cntype='integer'>1</cn></uplimit><ci>x</ci></apply>",
        "<apply><diff/><bvar><ci>x</ci></bvar><ci>f</ci></apply>|<apply><diff/><bvar><ci>x</ci></bvar><ci>f</ci></apply>",
        // a sum (as a product) keeps its bound variable and limits, which sit under and over its operator
        "<apply><sum/><bvar><ci>i</ci></bvar><lowlimit><cn>1</cn></lowlimit><uplimit><ci>n</ci></uplimit><ci>i</ci></apply>|<apply><sum/><bvar><ci>i</ci></bvar><lowlimit><cntype='integer'>1</cn></lowlimit><uplimit><ci>n</ci></uplimit><ci>i</ci></apply>",
        // a limit keeps its variable and lowlimit (or condition), which stand under lim as x -> 0
        "<apply><limit/><bvar><ci>x</ci></bvar><lowlimit><cn>0</cn></lowlimit><apply><sin/><ci>x</ci></apply></apply>|<apply><limit/><bvar><ci>x</ci></bvar><lowlimit><cntype='integer'>0</cn></lowlimit><apply><sin/><ci>x</ci></apply></apply>",
        "<apply><limit/><bvar><ci>x</ci></bvar><condition><apply><tendsto/><ci>x</ci><cn>0</cn></apply></condition><apply><sin/><ci>x</ci></apply></apply>|<apply><limit/><bvar><ci>x</ci></bvar><condition><apply><tendsto/><ci>x</ci><cntype='integer'>0</cn></apply></condition><apply><sin/><ci>x</ci></apply></apply>",
        // a sum with only an upper limit keeps its variable, which stands under the operator
        "<apply><sum/><bvar><ci>i</ci></bvar><uplimit><ci>n</ci></uplimit><ci>i</ci></apply>|<apply><sum/><bvar><ci>i</ci></bvar><uplimit><ci>n</ci></uplimit><ci>i</ci></apply>",
        // a log without a base names log once (not <log/><log/>); with a base, the base follows it
        "<apply><log/><ci>x</ci></apply>|<apply><log/><ci>x</ci></apply>",
        "<apply><log/><logbase><cn>2</cn></logbase><ci>x</ci></apply>|<apply><log/><logbase><cntype='integer'>2</cn></logbase><ci>x</ci></apply>",
        // a root without a degree is a square root
        "<apply><root/><ci>x</ci></apply>|<apply><root/><ci>x</ci></apply>",
        // a style round the content (as the viewer's MSTYLE_TAG puts it) keeps what it holds
        "<mstyle mathcolor='red'><apply><plus/><ci>x</ci><cn>1</cn></apply></mstyle>|<apply><plus/><ci>x</ci><cntype='integer'>1</cn></apply>",
        // relations and logic operators keep their element names (not <LT/>, <wedge/>, <NotEqual/>)
        "<apply><implies/><apply><or/><apply><and/><apply><lt/><ci>a</ci><ci>b</ci></apply><apply><gt/><ci>c</ci><ci>d</ci></apply></apply><apply><neq/><ci>e</ci><ci>f</ci></apply></apply><apply><equivalent/><apply><geq/><ci>g</ci><ci>h</ci></apply><apply><leq/><ci>i</ci><ci>j</ci></apply></apply></apply>|<apply><implies/><apply><or/><apply><and/><apply><lt/><ci>a</ci><ci>b</ci></apply><apply><gt/><ci>c</ci><ci>d</ci></apply></apply><apply><neq/><ci>e</ci><ci>f</ci></apply></apply><apply><equivalent/><apply><geq/><ci>g</ci><ci>h</ci></apply><apply><leq/><ci>i</ci><ci>j</ci></apply></apply></apply>",
    })
    void contentMathMLIsExportedAsContent(String element, String expected) throws Exception {
        String out = roundTrip(MATH + element + "</math>", true);
        assertEquals(MATH.replaceAll("\\s", "") + expected + "</math>", out.replaceAll("\\s", ""));
        assertEquals(out, roundTrip(out, true));
    }

    @Test
    void malformedInputIsReportedAsParseException() {
        assertThrows(WmiParseException.class, () -> roundTrip(MATH + "<mi>x</mo></math>", false));
    }
}
