/*
 * Checks that a TTYFormatter takes digit elision and the long form of closing delimiters from the
 * DagRenderContext it is given. The anonymous context answers only the elision-digit properties
 * and "longdelim", returning the caller's default for any other int or boolean property and null
 * otherwise. display renders one dag through a fresh formatter and trims the output. The test
 * renders a 20-digit integer and an if-dag under two contexts.
 */
package com.tallezo.client.dag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallezo.client.KernelInterfaceProperties;
import com.tallezo.client.prettyprinter.TTYFormatter;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class DagRenderContextTest {

    /** Interface properties of a session; digits settings are the only ones set. */
    private static DagRenderContext context(final int threshold, final int sample, final boolean longdelim) {
        return new DagRenderContext() {
            public Object getInterfaceProperty(String name) { return null; }
            public int getInterfaceProperty(String name, int defaultValue) {
                if (name.equals("elisiondigitsthreshold")) return threshold;
                // The threshold check must stay first, because "elisiondigitsthreshold" also
                // starts with "elisiondigits" and would otherwise get the sample count.
                return name.startsWith("elisiondigits") ? sample : defaultValue;
            }
            public boolean getInterfaceProperty(String name, boolean defaultValue) {
                return name.equals("longdelim") ? longdelim : defaultValue;
            }
            public KernelInterfaceProperties getInterfaceProperties() { return null; }
        };
    }

    private static String display(DagRenderContext context, Dag dag) {
        TTYFormatter f = new TTYFormatter();
        f.setContext(context);
        StringWriter out = new StringWriter();
        f.display(dag, new PrintWriter(out));
        return out.toString().trim();
    }

    @Test
    void contextSetsElisionAndLongDelimiters() {
        Dag big = Dag.createDag(2, null, "12345678901234567890", false);
        Dag x = DagUtil.createNameDag("x");
        Dag ifDag = Dag.createDag(43, new Dag[] {x, x}, null, true);
        try {
            // Threshold 10 is exceeded by the 20 digits, so 3 digits are kept at each end and 20 -
            // 3 - 3 = 14 are elided.
            assertEquals("123[...14 digits...]890", display(context(10, 3, true), big));
            // the context reaches only the for factory, yet every command factory follows it
            assertEquals("if x then x end if;", display(context(10, 3, true), ifDag));
            // a negative threshold turns elision off
            assertEquals("12345678901234567890", display(context(-1, 3, false), big));
            assertEquals("if x then x fi;", display(context(-1, 3, false), ifDag));
        } finally {
            // Runs whether or not an assertion failed, so rendering ends under a context with a
            // high threshold and longdelim false.
            display(context(10000, 100, false), x);
        }
    }
}
