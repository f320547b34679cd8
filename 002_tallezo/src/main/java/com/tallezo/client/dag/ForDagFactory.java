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

public class ForDagFactory extends AbstractCommandDagFactory {

    // keywords for the iterator, start, increment, end value, condition
    // and the "in" form of the loop.
	public static final String[] FOR_KEYWORDS = {"for ","from ","by ","to ","while ", "in "};

    public Dag readDotm(WmiByteArrayInputStream is) throws IOException{
	    return readDotm(is, MapleNumbers.FOR_CASE, 
      					DagBuilder.parseShortInteger(is)); 
    }

	public void writeDotm(StringBuffer sb, Dag dag){
    	writeDotm(sb, dag, MapleNumbers.FOR_CASE, true);
   	}

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
	    int length = dag.getLength();
	    // A 6-child loop holds variable, from, by, to, while and then the body at index 5. Any
	    // other length is read as the short form: variable, in, while, with the body at index 3,
	    // so it needs at least 4 children.
	    if(length == 6){
	        result.append(buildFirstLine(dag, options));
	        DagBuilder.linePrint(result, dag.getChild(5), options);
            result.append(" end do");

        }else{    // short "for ... in ..." form
	    	result.append(buildShortFirstLine(dag, options));
	        DagBuilder.linePrint(result, dag.getChild(3), options);
            result.append(" end do");
    	}
    }


    /**
     * Create a Layout from the specified dag.
     * Parameters:
     * LayoutFormatter f, the 'mother' of all layout boxes.
     *                      The box you are expected to create depends
     *                      on it.
     * 	Dag             d, the description of the structure you need
     * return: A new layout box.
     */
    public LayoutBox createLayout(LayoutFormatter f, Dag dag){


        LayoutBox b = new InlineLayoutBox(4);
        LayoutBox temp = null;

        int targetLocation = 0; 
            
		int length = dag.getLength();
	    
	    if (length == 6){
	    	b.addChild(layoutFirstLine(f, dag));
	    	targetLocation = 5;
	    }else{    // short "for ... in ..." form
	        b.addChild(layoutShortFirstLine(f, dag));
	     	targetLocation = 3;   
	    }
	    

            temp = ProcTemplate.layoutStatement(f, dag.getChild(targetLocation));
            boolean z = temp.getChild(0) instanceof ProcTemplate.ProcDelimiter;
            b.addChild(temp);
            
            ProcTemplate.addNeededDelimiter(f, b);

            b.addChild(NotationLayoutBox.createNotationBox(f, longForm ? NotationLayoutBox.NB_ENDDO : NotationLayoutBox.NB_OD));
            b.addChild(ProcTemplate.createSemiColon(f));
            b.addChild(new ProcTemplate.ProcDelimiter(f));
    	   
    	   // Set after all children are added.
    	   b.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PROC));

        return b;
    }    

    private LayoutBox layoutFirstLine(LayoutFormatter f, Dag dag) {

        // special layout box to fill.
        LayoutBox b = new InlineLayoutBox(2);

        Dag child;

        // first add the "for" keyword.
        child = dag.getChild(0);
        // Default clauses are left out: a null variable, from 1, by 1, a null "to", and while
        // true. These tests must match buildFirstLine so layout and line print agree.
        if (!DagUtil.isNull(child)) {
            appendLayout(f, b, NotationLayoutBox.NB_FOR, child);
        }

        // then add the "from" keyword.
        child = dag.getChild(1);
        if (!DagUtil.isOne(child)) {
            appendLayout(f, b, NotationLayoutBox.NB_FROM, child);
        }

        // add the by keyword
        child = dag.getChild(2);
        if (!DagUtil.isOne(child)) {
            appendLayout(f, b, NotationLayoutBox.NB_BY, child);
        }

        // add the to keyword
        child = dag.getChild(3);
        if (!DagUtil.isNull(child)) {
            appendLayout(f, b, NotationLayoutBox.NB_TO, child);
        }

        // add the while keyword
        child = dag.getChild(4);
        // The while clause is dropped only when the child is the name true.
        if (!DagUtil.isName(child) || !DagUtil.isTrue(child)) {
            appendLayout(f, b, NotationLayoutBox.NB_WHILE, child);
        }

        // add the do keyword
        appendLayout(f, b, NotationLayoutBox.NB_DO, null);

        return b;
    }


	private LayoutBox layoutShortFirstLine(LayoutFormatter f, Dag dag) {

	 
	    // special layout box to fill.
	    LayoutBox b = new InlineLayoutBox();

	    Dag child;

	    // first add the "for" keyword.
	   	child = dag.getChild(0);
	    if (!DagUtil.isNull(child)) {
			appendLayout(f, b, NotationLayoutBox.NB_FOR, child);
    	}

	    // then add the "in" keyword.
	    child = dag.getChild(1);
	    // The "in" clause is dropped when its value is one, like "from".
	    if (!DagUtil.isOne(child)) {
			appendLayout(f, b, NotationLayoutBox.NB_IN, child);
	    }

	    // add the while keyword
	    child = dag.getChild(2);
	    if (!DagUtil.isName(child) || !DagUtil.isTrue(child)) {
			appendLayout(f, b, NotationLayoutBox.NB_WHILE, child);
	    }

	    // add the do keyword
	    appendLayout(f, b, NotationLayoutBox.NB_DO, null);

	    return b;
	}



    /**
     * Adds the keyword and a space, then the value and another space only when dag is non-null.
     * The "do" keyword passes null.
     */
    private void appendLayout(LayoutFormatter f, LayoutBox b, int notation, Dag dag) {

		b.addChild(NotationLayoutBox.createNotationBox(f, notation));
        b.addChild(NotationLayoutBox.createCustomBox(f, " "));

        if (dag != null) {
            b.addChild(DagBuilder.createLayout(f, dag));
            b.addChild(NotationLayoutBox.createCustomBox(f, " "));
        }

    }


	/**
	 * FOR_KEYWORDS indices 0 to 4 line up with children 0 to 4. For example, variable i, from 2,
	 * by 1, to 10 and while true give "for i from 2 to 10 do ". The caller then adds the body and
	 * " end do".
	 */
	private String buildFirstLine(Dag dag, WmiLPrintOptions options){

         StringBuffer result = new StringBuffer();

	    Dag child = dag.getChild(0);

	    if(!DagUtil.isNull(child)){
		     result.append(FOR_KEYWORDS[0]);

		     DagBuilder.linePrint(result, child, options);
		     result.append(" ");
	     }

	    // then add the "from" keyword.
	    child = dag.getChild(1);

	    if(!DagUtil.isOne(child)){
		     result.append(FOR_KEYWORDS[1] );
		     DagBuilder.linePrint(result, child, options);
		     result.append(" ");
	    }

	    // add the by keyword
	    child = dag.getChild(2);

	    if(!DagUtil.isOne(child)){
		     result.append(FOR_KEYWORDS[2]);
		     DagBuilder.linePrint(result, child, options);
		     result.append(" ");
	    }
	    // add the to keyword
	    child = dag.getChild(3);

	    if(!DagUtil.isNull(child)){
		     result.append(FOR_KEYWORDS[3]);
		     DagBuilder.linePrint(result, child, options);
		     result.append(" ");
	    }

	    // add the while keyword
	    child = dag.getChild(4);

	    if(!DagUtil.isName(child) || !DagUtil.isTrue(child)){
		     result.append(FOR_KEYWORDS[4]);
		     DagBuilder.linePrint(result, child, options);
		     result.append(" ");
	    }

	    result.append("do ");

	    return result.toString();

	}

/**
 * Uses FOR_KEYWORDS 0, 5 and 4 for children 0, 1 and 2. For example, variable x, in L and while
 * true give "for x in L do ".
 */
private String buildShortFirstLine(Dag dag, WmiLPrintOptions options){

	  StringBuffer result = new StringBuffer();

	    Dag child = dag.getChild(0);


	    if(!DagUtil.isNull(child)){
		     result.append(FOR_KEYWORDS[0]);
		     DagBuilder.linePrint(result, child, options);
		     result.append(" ");
	    }

	    // then add the "in" keyword.
	    child = dag.getChild(1);

	    if(!DagUtil.isOne(child)){
		    result.append(FOR_KEYWORDS[5]);
		    DagBuilder.linePrint(result, child, options);
		    result.append(" ");
	    }

	    // add the while keyword
	    child = dag.getChild(2);
	    if(!DagUtil.isName(child) || !DagUtil.isTrue(child)){
		    result.append(FOR_KEYWORDS[4]);
		    DagBuilder.linePrint(result, child, options);
		    result.append(" ");
	    }

	    result.append("do ");

	    return result.toString();

}
}
