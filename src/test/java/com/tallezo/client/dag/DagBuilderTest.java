package com.tallezo.client.dag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.util.FormatConverter;
import com.tallezo.util.WmiByteArrayInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class DagBuilderTest {

    private static Dag name(String s) { return DagUtil.createNameDag(s); }
    private static Dag num(int k) { return DagUtil.createIntDag(k); }
    private static Dag dag(int type, Dag... kids) { return Dag.createDag(type, kids, null, true); }

    private static String inline(Dag d) {
        WmiLPrintOptions options = new WmiLPrintOptions();
        options.setInLineIfPossible(true);
        return DagBuilder.lPrint(d, options);
    }

    /** .m text of a list of numbers, names, sum, product, power, function and set. */
    @Test
    void readsDotmAndWritesItBack() throws Exception {
        String dotm = "7#6+\"\"(!\"$$\"#D!\"\"%\"xG,&%\"xG\"\"\"%\"yG\"\"#*&%\"xG\"\"#%\"yG\"\"\"),&%\"xG\"\"\"%\"yG\"\"\"\"\"$"
                + "-%$sinG6#%\"xG<#6$%\"xG\"\"&";
        Dag list = DagBuilder.createDag(dotm);
        assertEquals("[7, -3, 2.5, x, x+2*y, x^2*y, (x+y)^3, sin(x), {x, 5}]", inline(list));
        assertEquals("[7, -3, 2.5, x, `+`(x, `*`(2, `*`(y))), `*`(`^`(x, 2), `*`(y)), `^`(`+`(x, y), 3), sin(x), {x, 5}]",
                DagBuilder.lPrint(list));
        assertEquals(dotm, DagBuilder.writeDotm(list));
    }

    @Test
    void everyDagTypeSurvivesTheEncodingRoundTrip() throws Exception {
        Dag x = name("x"), y = name("y");
        Dag big = Dag.createDag(2, null, "123456789012345678901234567890123456789012345678901234567890123", false);
        Dag[] dags = { num(-7), num(7), big, dag(3, num(-3), num(4)), DagUtil.createDoubleDag(-2.5), dag(6, num(1), num(2)),
                DagUtil.createStringDag("s t|~"), x, dag(9, x, y), dag(10, x, y), dag(11, x, y), dag(12, x, y),
                dag(13, x, y), dag(14, x, num(2)), dag(16, x, num(1), y, num(-1)), DagUtil.createFunctionDag("f", new Dag[] {x}),
                dag(20, x, y), dag(21, x, y), dag(22, x, y), dag(23, x, y), dag(24, x, y), dag(25, x), dag(26, x, y),
                dag(27, x, y), dag(28, x, y), dag(29, x, y), dag(30, dag(29, x)), dag(35, num(1), x), dag(36, dag(29, x)),
                dag(41, x, y), dag(42, x, num(1), num(1), num(3), name("true"), x), dag(43, x, y, x), dag(44, x),
                dag(45, x), dag(46, x, y), dag(47), dag(48, x), dag(49, x, y), dag(50, x), dag(51), dag(52), dag(29, dag(17), x) };
        for (Dag d : dags) {
            String dotm = DagBuilder.writeDotm(d);
            Dag back = DagBuilder.createDag(dotm);
            assertEquals(d, back, DagBuilder.ELEMENT_NAME[d.getType()]);
            assertEquals(dotm, DagBuilder.writeDotm(back), DagBuilder.ELEMENT_NAME[d.getType()]);
        }
        // a repeated subexpression is written once and then as a back reference
        Dag sum = dag(16, x, num(1), y, num(1));
        Dag seq = dag(29, sum, dag(13, sum, num(2)), sum);
        String dotm = DagBuilder.createDotm(seq);
        assertTrue(dotm.length() < DagBuilder.writeDotm(seq).length());
        assertEquals("x+y, (x+y)^2, x+y", inline(DagBuilder.createDag(dotm)));
    }

    /** The long minimum, as a Java callback answers it or the kernel sends it, keeps its value. */
    @Test
    void theLongMinimumKeepsItsValueInADagAndItsDotm() throws Exception {
        Dag min = DagBuilder.createDag(DagBuilder.writeDotm(DagUtil.createIntDag(Long.MIN_VALUE)));
        assertEquals("-9223372036854775808", inline(min));
        assertEquals(Long.MIN_VALUE, DagUtil.parseLong(min));
    }

    /** Pi reads as its value; FAIL, like undefined, as no number. */
    @Test
    void namedConstantsReadAsTheirValues() {
        assertEquals(Math.PI, DagUtil.parseDouble(name("Pi")));
        assertTrue(Double.isNaN(DagUtil.parseDouble(name("FAIL"))));
    }

    /** An Array lists its indexing functions first; the older packed flag word reads as the seven flags do. */
    @Test
    void rtablesPrintTheirIndexingFunctionsAndFlags() throws Exception {
        String array = "Array(symmetric,1..2, {(1) = 5, (2) = 7}, datatype = integer[1])";
        assertEquals(array, DagBuilder.lPrint(DagBuilder.createDag("X*6\"6#%*symmetricG6\"[gl#!%!!!\"#\"#&(")));
        assertEquals(array, DagBuilder.lPrint(DagBuilder.createDag("X*6\"6#%*symmetricG6\"\\[[[[c[l#\"#&(")));
    }

    /** A sparse rtable of anything is written with its elements, which the reader takes, so what follows it stays. */
    @Test
    void aSparseRtableOfAnythingIsWrittenWithItsElements() throws Exception {
        RtableDag rt = (RtableDag) DagBuilder.createDag("X*6\"6#%*symmetricG6\"[gl#!%!!!\"#\"#&(");
        rt.setFlags(new int[] {RtableDag.RTABLE_DAG, 0, RtableDag.RTABLE_SPARSE, 0, 0, 0, 1});
        rt.setTableData(new RtableDagData(new Dag[] {num(5), num(7)}, null, rt.getSizes(), new int[] {2}));
        String dotm = DagBuilder.writeDotm(dag(30, dag(29, rt, name("x"))));
        Dag back = DagBuilder.createDag(dotm);
        assertEquals("x", back.getChild(0).getChild(1).getData());
        assertEquals(dotm, DagBuilder.writeDotm(back));
    }

    /** A zppoly normalizes to modp1 once; one already normalized, or with no children, is left as it is. */
    @Test
    void zppolysNormalizeToModp1AndOnlyOnce() {
        Dag zppoly = dag(17, name("x"), num(7), num(1), num(2));
        assertEquals("modp1(ConvertIn(2*x+1, x), 7)", inline(DagBuilder.normalize(zppoly)));
        assertEquals(null, new ZppolyDagFactory().normalize(zppoly));
        assertEquals(null, new ZppolyDagFactory().normalize(null));
        Dag empty = dag(17);
        assertTrue(empty == DagBuilder.normalize(empty));
    }

    /** The XML of a dag written over several lines converts to DotM; a newline or tab in a value is kept. */
    @Test
    void multiLineDagXmlConvertsToDotm() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n<list>\n\t<expseq>\n\t\t<name data=\"x\"\n\t\t/>\n"
                + "\t\t<string data='a\nb\tc'/>\n\t</expseq>\n</list>\n";
        Dag list = dag(30, dag(29, name("x"), DagUtil.createStringDag("a\nb\tc")));
        assertEquals(DagBuilder.createDotm(list, false), FormatConverter.convert("dotm:", xml, "dotm"));
    }

    /** HFloat infinity and undefined print as the kernel writes them, wrapped in HFloat() once. */
    @Test
    void hardwareFloatsPrintInOneHFloat() throws Exception {
        Dag list = DagBuilder.createDag("7#6%]400A000000000000]7FF0000000000000]7FF8000000000000");
        assertEquals("[HFloat(3.25), HFloat(infinity), HFloat(undefined)]", inline(list));
    }

    /** A float whose exponent does not fit an int keeps its exponent in the linear text. */
    @Test
    void floatsWithLongExponentsPrintTheirValue() throws Exception {
        Dag list = DagBuilder.createDag("7#6$$\"\"$\",+++++\"$!#D!,+++++\"");
        assertEquals("[0.3e10000000001, -0.25e-9999999998]", inline(list));
    }

    /** Binary (raw data), foreign (type code only) and debug (one child dag) in a list. */
    @Test
    void binaryForeignAndDebugDotmIsReadAndWrittenBack() throws Exception {
        String dotm = "7#6%e$a~|hrcP%\"xG";
        Dag seq = DagBuilder.createDag(dotm).getChild(0);
        Dag binary = seq.getChild(0), foreign = seq.getChild(1), debug = seq.getChild(2);
        assertEquals(54, binary.getType());
        assertEquals("a }", binary.getData());
        assertEquals(58, foreign.getType());
        assertEquals(0, foreign.getLength());
        assertEquals(60, debug.getType());
        assertEquals("x", debug.getChild(0).getData());
        assertEquals("[a }, foreign, DEBUG x]", inline(DagBuilder.createDag(dotm)));
        assertEquals(dotm, DagBuilder.writeDotm(DagBuilder.createDag(dotm)));
    }

    @Test
    void linearTextBracketsByPrecedence() {
        Dag x = name("x"), y = name("y");
        Dag sum = dag(16, x, num(1), y, num(2));
        assertEquals("(x+2*y)^3", inline(dag(13, sum, num(3))));
        assertEquals("x^(x+2*y)", inline(dag(13, x, sum)));
        assertEquals("(x+2*y)/y", inline(dag(14, sum, num(1), y, num(-1))));
        assertEquals("x^2*y-2*(x+2*y)^3", inline(dag(16, dag(14, x, num(2), y, num(1)), num(1), dag(13, sum, num(3)), num(-2))));
        assertEquals("(-3)^2", inline(dag(13, num(-3), num(2))));
        assertEquals("x = 5", inline(dag(20, x, num(5))));
        assertEquals("(x < y) = true", inline(dag(20, dag(23, x, y), name("true"))));
        assertEquals("x = (y <= 5)", inline(dag(20, x, dag(22, y, num(5)))));
        assertEquals("-3/4", inline(dag(3, num(-3), num(4))));
        assertEquals("f(x, x+2*y)", inline(dag(18, name("f"), dag(29, x, sum))));
        assertEquals("x/(x*y)", inline(dag(18, name("/"), dag(29, x, dag(14, x, num(1), y, num(1))))));
        assertEquals("x/(y/x)", inline(dag(18, name("/"), dag(29, x, dag(18, name("/"), dag(29, y, x))))));
        assertEquals("`a``b`+1", inline(dag(16, name("a`b"), num(1), num(1), num(1))));
    }

    @Test
    void malformedDotmIsReportedAsParseError() throws Exception {
        assertThrows(DotMParseError.class,
                () -> DagBuilder.parseShortInteger(new WmiByteArrayInputStream("{".getBytes())));
        // createDag hands the parse error back as a name holding its message
        Dag bad = DagBuilder.createDag("\"{");
        assertEquals(8, bad.getType());
        assertEquals("invalid character in short integer encoding 123 {", bad.getData());
        // so is a zppoly coefficient that cannot be read, not a zppoly with that coefficient left out
        assertEquals(bad.getData(), DagBuilder.createDag("d&%\"xG\"\"(\"{").getData());

        StringBuilder deep = new StringBuilder();
        for (int i = 0; i < 700; i++) {
            deep.append("7#");
        }
        deep.append("\"\"");
        assertEquals("Too many levels of recursion for display", DagBuilder.createDag(deep.toString()).getData());
        // a child that cannot be read fails the whole read, each time, instead of leaving a null child
        for (int i = 0; i < 700; i++) {
            assertThrows(IOException.class, () -> DagBuilder.createDag("7#\"[[[[[[[[[["));
        }
        // the depth count starts again for the next text
        assertEquals("[x]", inline(DagBuilder.createDag("7#%\"xG")));
    }
}
