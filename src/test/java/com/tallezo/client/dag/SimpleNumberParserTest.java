/*
 * Checks that SimpleNumberParser turns decimal text into a dag: "-3.14" yields a type-4 dag with
 * two type-1 children, "314" and "2", printing back as "-3.14"; "42" yields type 2.
 */
package com.tallezo.client.dag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SimpleNumberParserTest {

    /** Number text to a DAG. */
    @Test
    void parsesNumberTextIntoDag() {
        Dag dag = SimpleNumberParser.parse("-3.14");
        assertEquals(4, dag.getType());
        assertEquals(1, dag.getChild(0).getType());
        assertEquals("314", dag.getChild(0).getData());
        assertEquals(1, dag.getChild(1).getType());
        assertEquals("2", dag.getChild(1).getData());
        assertEquals("-3.14", DagBuilder.lPrint(dag));

        assertEquals(2, SimpleNumberParser.parse("42").getType());
        assertEquals("0.5", DagBuilder.lPrint(SimpleNumberParser.parse("0.5")));
    }
}
