package com.tallezo.mathdoc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class WmiTypeMKParserTest {

    /** Job 10: the main prints the MathML of its TypeMK sample. */
    @Test
    void mainPrintsMathML() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            WmiTypeMKParser.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("<mscripts><mi>A</mi><none/><none/><none/><none/><none/><mi>b</mi></mscripts>",
                     out.toString().trim());
    }

    @Test
    void attributesGoInsideStartTagAndNestingIsKept() {
        String mathML = WmiTypeMKParser.parse("#mrow(mo(\"+\",fence=\"true\"),mi(\"x\"))");
        assertEquals("<mrow><mo fence=\"true\">+</mo><mi>x</mi></mrow>", mathML.replaceAll("\\s+", " "));
    }

    @Test
    void elementWithThreeAttributesKeepsTheFollowingSibling() {
        String mathML = WmiTypeMKParser.parse(
                "#mrow(mi(\"x\",mathvariant=\"italic\",fontweight=\"bold\",mathsize=\"12pt\"),mi(\"y\"))");
        assertEquals("<mrow><mi mathvariant=\"italic\" fontweight=\"bold\" mathsize=\"12pt\">x</mi><mi>y</mi></mrow>",
                     mathML.replaceAll("\\s+", " "));
    }

    @Test
    void parenthesesAndCommasInsideAStringAreItsText() {
        String mathML = WmiTypeMKParser.parse(
                "#mrow(mo(\"(\"),mi(\"a,b\",mathvariant=\"italic\"),mo(\",\"),mi(\"y\"),mo(\")\"))");
        assertEquals("<mrow><mo>(</mo><mi mathvariant=\"italic\">a,b</mi><mo>,</mo><mi>y</mi><mo>)</mo></mrow>",
                     mathML.replaceAll("\\s+", " "));
    }

    @Test
    void anElementWithAttributesOnlyGetsThemInItsStartTag() {
        String mathML = WmiTypeMKParser.parse("#mrow(mi(\"x\"),mspace(height=\"0.0ex\",width=\"0.5em\"),mi(\"y\"))");
        assertEquals("<mrow><mi>x</mi><mspace height=\"0.0ex\" width=\"0.5em\"></mspace><mi>y</mi></mrow>",
                     mathML.replaceAll("\\s+", " "));
    }

    @Test
    void rejectsTextWithoutMarkOrUnknownTag() {
        assertNull(WmiTypeMKParser.parse("mi(\"x\")"));
        assertNull(WmiTypeMKParser.parse("#foo(\"x\")"));
    }
}
