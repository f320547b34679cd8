package com.tallezo.mathdoc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WmiTypeMKParserTest {

    /** The main prints the MathML of its TypeMK sample. */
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

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {
        // attributes go inside the start tag and nesting is kept
        "#mrow(mo(\"+\",fence=\"true\"),mi(\"x\"))|<mrow><mo fence=\"true\">+</mo><mi>x</mi></mrow>",
        // an element with three attributes keeps the sibling after it
        "#mrow(mi(\"x\",mathvariant=\"italic\",fontweight=\"bold\",mathsize=\"12pt\"),mi(\"y\"))|<mrow><mi mathvariant=\"italic\" fontweight=\"bold\" mathsize=\"12pt\">x</mi><mi>y</mi></mrow>",
        // parentheses and commas inside a string are its text
        "#mrow(mo(\"(\"),mi(\"a,b\",mathvariant=\"italic\"),mo(\",\"),mi(\"y\"),mo(\")\"))|<mrow><mo>(</mo><mi mathvariant=\"italic\">a,b</mi><mo>,</mo><mi>y</mi><mo>)</mo></mrow>",
        // an element with attributes only gets them in its start tag
        "#mrow(mi(\"x\"),mspace(height=\"0.0ex\",width=\"0.5em\"),mi(\"y\"))|<mrow><mi>x</mi><mspace height=\"0.0ex\" width=\"0.5em\"></mspace><mi>y</mi></mrow>",
        // attributes written after the children go into the start tag too
        "#mrow(mover(mi(\"x\"),mo(\"&rarr;\"),accent=\"true\"),mi(\"y\"))|<mrow><mover accent=\"true\"><mi>x</mi><mo>&rarr;</mo></mover><mi>y</mi></mrow>",
        // a comma inside an attribute value stays a comma
        "#mrow(mfenced(mi(\"a\"),mi(\"b\"),separators=\",\"),mi(\"c\"))|<mrow><mfenced separators=\",\"><mi>a</mi><mi>b</mi></mfenced><mi>c</mi></mrow>",
    })
    void elementsAreWrittenAsMathML(String typeMK, String expected) {
        assertEquals(expected, WmiTypeMKParser.parse(typeMK).replaceAll("\\s+", " "));
    }

    @Test
    void rejectsTextWithoutMarkOrUnknownTag() {
        assertNull(WmiTypeMKParser.parse("mi(\"x\")"));
        assertNull(WmiTypeMKParser.parse("#foo(\"x\")"));
    }
}
