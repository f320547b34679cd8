/*
 * Reads, writes, line-prints and lays out if statements whose children alternate condition and
 * statement, with an optional trailing else statement when the child count is odd. Reading and
 * writing delegate to the command factory superclass with the IF type and an explicit length.
 * linePrint and createLayout walk the children in the same pairs: the first pair becomes if-then,
 * later pairs become elif-then, and an odd last child becomes the else branch.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.template.ProcTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public class IfDagFactory extends AbstractCommandDagFactory {

    @Override
    public Dag readDotm( WmiByteArrayInputStream is ) throws IOException
    {
        // The child count comes from a short integer read ahead of the children.
        return readDotm( is, MapleNumbers.IF_CASE, DagBuilder.parseShortInteger( is ) );
    }

    @Override
    public void writeDotm( StringBuffer sb, Dag dag )
    {
        writeDotm( sb, dag, MapleNumbers.IF_CASE, true );
    }

    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
        int length = dag.getLength();
        boolean isIntEven = isEven(length);

        result.append("if ");
        DagBuilder.linePrint(result, dag.getChild(0), options);
        result.append(" then ");
        DagBuilder.linePrint(result, dag.getChild(1), options);

        // The bound length-1 stops before an unpaired else child; for length 5 this prints if 0
        // then 1, elif 2 then 3, then else 4, while length 4 gives if, one elif and no else.
        for (int i=2; i < length-1; i+=2){
            result.append(" elif ");
            DagBuilder.linePrint(result, dag.getChild(i), options);
            result.append(" then ");
            DagBuilder.linePrint(result, dag.getChild(i + 1), options);

        }

        if (!isIntEven){
            result.append(" else ");
            DagBuilder.linePrint(result, dag.getChild(length -1), options);
        }

        result.append(" end if");
    }

    /**
     * Tests the low bit, so it also answers correctly for negative numbers.
     */
    public boolean isEven(int number){
        if((number & 1) == 0) {
            return true;
        }else{
            return false;
        }
    }

    @Override
    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        int length = dag.getLength();
        boolean isDagEven = isEven(length);

        // The constructor argument grows with the child count; for example, five children give 5 +
        // 4 + 2 = 11.
        LayoutBox b = new InlineLayoutBox(5 + (length - 1) + (length - 1)/2);

        // The first child is an if-then clause
        b.addChild(layout_if_then(f, dag.getChild(0)));
        b.addChild(new ProcTemplate.ProcDelimiter(f));
        b.addChild(layout_statement(f,dag.getChild(1)));

        for (int i=2; i < length-1; i+=2){
            // Each elif, the else and the closing keyword are preceded by a call to
            // addNeededDelimiter.
            ProcTemplate.addNeededDelimiter(f, b);
            b.addChild(layout_if_then(f, dag.getChild(i), NotationLayoutBox.NB_ELSEIF));
            b.addChild(new ProcTemplate.ProcDelimiter(f));
            b.addChild(layout_statement(f,dag.getChild(i+1)));
        }

        if (!isDagEven){
            InlineLayoutBox row = new InlineLayoutBox(1);
            row.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_ELSE));
            ProcTemplate.addNeededDelimiter(f, b);
            b.addChild(row);
            b.addChild(new ProcTemplate.ProcDelimiter(f));
            b.addChild(layout_statement(f,dag.getChild(length-1)));
        }
        ProcTemplate.addNeededDelimiter(f, b);
        // The end [if or proc] statement
        b.addChild(NotationLayoutBox.createNotationBox(f, longForm ? NotationLayoutBox.NB_ENDIF : NotationLayoutBox.NB_FI));

        // The closing keyword before this semicolon is end if or fi, according to the inherited
        // longForm flag.
        b.addChild(ProcTemplate.createSemiColon(f));
        b.addChild(new ProcTemplate.ProcDelimiter(f));
        // LB_PROC governs breaking of the whole statement, while each if-then row gets
        // LB_PROC_STMT.
        b.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PROC));
        return b;
    }

    private LayoutBox layout_if_then(LayoutFormatter f,Dag condition){
        return layout_if_then(f,condition,NotationLayoutBox.NB_IF);
    }

    /**
     * Builds one row of five pieces: the keyword passed in ifType, a space, the condition, a space
     * and then.
     */
    private LayoutBox layout_if_then(LayoutFormatter f,Dag condition,int ifType){
        LayoutBox row = new InlineLayoutBox(5); // 5 columns
        // Add the "if" notation
        row.addChild(NotationLayoutBox.createNotationBox(f,ifType));
        row.addChild(NotationLayoutBox.createCustomBox(f, " "));
        // Add the expression DAG
        row.addChild(DagBuilder.createLayout(f,condition));
        row.addChild(NotationLayoutBox.createCustomBox(f, " "));
        // add the "then" notation
        row.addChild(NotationLayoutBox.createNotationBox(f,NotationLayoutBox.NB_THEN));
        // if-then control is minimum bounded
        row.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PROC_STMT));
        return row;
    }

    private LayoutBox layout_statement(LayoutFormatter f,Dag statement){
        return ProcTemplate.layoutStatement(f,statement);
    }
}
