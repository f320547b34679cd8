package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.MatrixLayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * A template for <tt>Matrix</tt> commands
 */
public class MatrixTemplate implements SpecialFunctionTemplate {

	/**
	 * The <tt>Matrix</tt> command has two forms:
	 * 
	 *   Matrix(expr)
	 *   Matrix(expr,expr,options)
	 * 
	 * The first form takes a nested list of rows.
	 * The second form takes two lists, treated as the coefficients and
	 * elements of a component vector.
	 * 
	 * @param f the LayoutFormatter that is responsible for this layout,
	 *          used to query for context-specific rendering properties.
	 * @param query the function Dag to template
	 * @param args the arguments of the Dag
	 * 
	 * @return the <tt>LayoutBox</tt> representing the rendering of the
	 *    template
	 */
	public LayoutBox apply(LayoutFormatter f, Dag query, Dag[] args) {

		LayoutBox result = null;

		if(args != null) {
			// A single type 30 argument selects the row-list form; anything else falls through to
			// the basis form or returns null.
			if((args.length == 1) && (args[0].getType() == MapleNumbers.LIST_CASE) ) {
				result = buildMatrix(f, args);
			}
			else if((args.length >= 2) &&
			   	    (args[0].getType() == MapleNumbers.LIST_CASE) &&
					(args[1].getType() == MapleNumbers.LIST_CASE)) {
					Dag coeff = args[0];
					Dag bases = args[1];
					Dag option = null;
					if(args.length > 2) {
						option = args[2];
					}

					// The option is compared by its printed form including the quotes, so only the
					// quoted string "field" sets the flag.
					String optionName = (option != null) ? DagBuilder.lPrint(option) : null;

					boolean field = (optionName != null) ? optionName.equals("\"field\"") : false;

					// Coefficient and basis lists of different lengths give a null result.
					if(coeff.getLength() == bases.getLength()) {
						result = buildBasisVector(f, coeff, bases, field);
					}
			}
		}

		return result;
	}

	/**
	 * General forming Matrix:
	 *  - iterates through the Dag to see if it is well formed
	 *  - builds the MatrixLayoutBox if it is
	 *
	 * The form:
	 *   Matrix([ [1,2,3,...,m],
	 *            [4,5,6,...,n],
	 *            ... ] );
	 */
	public LayoutBox buildMatrix(LayoutFormatter f, Dag[] args) {

		LayoutBox result = null;
		boolean malformed = false;
		boolean justification = true;

		int r=0, c=0;

		// go through the first list (rows) and get the lengths of the columns and rows
		// check for well-formedness.

		Dag temp = args[0];
		int rows = temp.getLength();
		// -1 means no row has been seen yet; the first row fixes the column count.
		int columns = -1;
		for(r = 0; r < rows; r++){
			Dag row = temp.getChild(r);
			if (row.getType() != MapleNumbers.LIST_CASE){
			   malformed = true;
			   break;
			}
			else{
			   if(columns > 0 && row.getLength() != columns){
	  			   malformed = true;
				   break;
			   }
			   else{
			   	   columns = (columns < 0) ? row.getLength() : columns;
			   }
			}
		}

		if(!malformed){
			LayoutBox child;
			LayoutBox firstChild = null;

			// this is the start of real formatting
			result = new MatrixLayoutBox(rows, columns, MatrixLayoutBox.ROW_FILL_ORDER);

			// Example with font height 12: a multi-row matrix gets a fudge of 6.0, a single row
			// 2.0.
			if (rows > 1) {
				((MatrixLayoutBox)result).setBaselineFudgeFactor(f.getFontHeight(NotationLayoutBox.FONT_PLAIN)/2.0);
			} else {
				((MatrixLayoutBox)result).setBaselineFudgeFactor(f.getFontHeight(NotationLayoutBox.FONT_PLAIN)/6.0);
			}

			for (r = 0; r < rows; r++) {
				Dag row = temp.getChild(r);
				for (c = 0; c < columns; c++) {
					SelectionData elementSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
					child = DagBuilder.createLayout(f, row.getChild(c));
					child.setSelectionData(elementSD);
					result.addChild(child);

					// The first element is kept so a single-row matrix can take its baseline.
					firstChild = (firstChild == null) ? child : firstChild;

					if (justification && !DagUtil.isNumeric(row.getChild(c))) {
						justification = false;
					}
				}
			}

			// numeric matrices are right justified, others left justified
			((MatrixLayoutBox)result).setJustification(justification ? MatrixLayoutBox.RIGHT_JUSTIFY : MatrixLayoutBox.CENTER_JUSTIFY);
			((MatrixLayoutBox)result).setSeparators(f.getRowSeparator(),f.getColumnSeparator());

			// Layout must run first, because the baseline below depends on the computed height.
			result.applyLayout();


			if (rows == 1){
				if (firstChild != null) {
					result.setBaseline(firstChild.getBaseline());
				}
			} else {
				// A multi-row matrix is centred only when it is taller than font height 0;
				// otherwise the baseline stays as laid out.
				if (result.getHeight() > f.getFontHeight(0)){
					result.setBaseline(result.getHeight()/2.0);
				}
			}


			if(result.numChildren() > 0){

				SelectionData sd = new SelectionData(SelectionData.SELECTABLE);

				// Children are stored row by row, and this lists them column by column. Example:
				// rows=2, columns=3 gives {0,3,1,4,2,5,-10}.
				int[] NStraversal = new int[rows * columns + 1];

				for(int k = 0; k < columns; k++){
					for(int l = 0; l < rows; l++){
						NStraversal[l + k * rows] = k + l * columns;
					}
					NStraversal[rows * (k + 1)] = SelectionData.TRAVERSE_ASCEND;
				}

				sd.setTraversalNorthSouth(NStraversal);
				sd.setStandardEastWestArray(result);
				result.setSelectionData(sd);
			}

			// Brackets are added after the selection data is set, then layout runs again so the
			// width check sees the bracketed size.
			result = BracketTemplate.apply(f, result, NotationLayoutBox.NB_VLBRACKET, NotationLayoutBox.NB_VRBRACKET);
			result.applyLayout();

			// If the bracketed matrix is too wide, it falls back to the plain layout of the list
			// argument.
			if(result.getWidth() < f.getSafeBreakWidth()){
				result.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
			}
			else{
				result = DagBuilder.createLayout(f, args[0]);
			}
		}

		return result;
	}

	/**
	 * Build for basis vector form:
	 * Will build a simplified form for the components:
	 *   Matrix([a, b, c, ...], [B1, B2, B3, ...]);
	 */
	public LayoutBox buildBasisVector(LayoutFormatter app, Dag coeff, Dag bases, boolean field) {

		LayoutBox result = null;
		Dag termData = null;
		int i = 0;

		result = new DefaultLayoutBox("BasisVector");
		int length = coeff.getLength();

		for(i = 0; i < length; i++){
			termData = coeff.getChild(i);
			// A coefficient given as a list contributes only its first element.
			termData = (termData.getType() == MapleNumbers.LIST_CASE) ? termData.getChild(0) : termData;
			this.addBasisVectorTerm(app, result, termData, bases.getChild(i), field);
		}

		// Only when every coefficient is zero: "0" is shown with the first basis coordinate.
		if(result.numChildren() == 0){
			result.addChild(NotationLayoutBox.createCustomBox(app, "0 "));
			result.addChild(createBasisVectorCoordinate(app, bases.getChild(0), field));
			result.addLayoutAnchor(LayoutAnchor.INLINE_01);
		}

		SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
		sd.setStandardNorthSouthArray();
		sd.setStandardEastWestArray(result);
		result.setSelectionData(sd);

		return result;
	}

	/**
	 * Add coefficent and basic vector element:
	 *   - correctly adjusts dag for negative terms:
	 *      -Vector(...) and -1*Vector(...)
	 */
	public void addBasisVectorTerm(LayoutFormatter app, LayoutBox output, Dag term, Dag base, boolean field) {

		boolean positive = true;
		LayoutBox result = null;

		// A type 29 term is unwrapped to its first child before any test.
		if(term.getType() == MapleNumbers.EXPSEQ_CASE){
			term = term.getChild(0);
		}

		// Two-operand type 16 terms are not bracketed below, and their second operand may be
		// negated.
		boolean simpleSum = (term.getType() == MapleNumbers.SUM_CASE) && (term.getLength() == 2);

		// Coefficients of 1 and -1 print only the coordinate, with -1 carried by the sign flag.
		if(DagUtil.isOne(term)){
			result = createBasisVectorCoordinate(app, base, field);
		}
		else if(DagUtil.isMinusOne(term)) {
			positive = false;
			result = createBasisVectorCoordinate(app, base, field);
		}
		else{
			if(!DagUtil.isZero(term)){

				// Signs are moved out of a term only when earlier output exists; a leading term
				// keeps its minus inside the layout.
				if(output.numChildren() > 0){

					// check for leading negative ie.    -MVector(...) or -1*MVector(...)
					if(DagUtil.isNegative(term)){
						term = DagUtil.negate(term);
						positive = false;
					}
					else if(simpleSum && DagUtil.isNegative(term.getChild(1))){
						positive = false;
						Dag[] modTermChildren = new Dag[2];
						modTermChildren[0] = term.getChild(0);
						modTermChildren[1] = DagUtil.negate(term.getChild(1));
						term = Dag.createDag(MapleNumbers.SUM_CASE, modTermChildren, null, false);
					}

				}

				result = new DefaultLayoutBox("Term");
				LayoutBox block = DagBuilder.createLayout(app, term);

				if(!simpleSum){
					block = BracketTemplate.apply(app, block, term, 4);
				}

				result.addChild(block);
				result.addChild(NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_IMPL_MULT));
				result.addChild(createBasisVectorCoordinate(app, base, field));
				result.addLayoutAnchor(LayoutAnchor.INLINE_01);
				result.addLayoutAnchor(LayoutAnchor.INLINE_12);

			}
			else{
				// Zero coefficients add nothing, not even a sign.
				result = null;
			}
		}

		if(result != null){
			int size = output.numChildren();

			if(size != 0){
				NotationLayoutBox sign = (positive) ? // + or -
					NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_PLUS) :
			        NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_MINUS);
				output.addChild(sign);
			}
			else if(size == 0 && !positive){
				output.addChild(NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_UMINUS));
			}

			output.addChild(result);
			// Each new child after index 0 is anchored left-to-right to the one before it, so a
			// sign and its term each get one anchor.
			while(size < output.numChildren()){
				if(size > 0){
					output.addLayoutAnchor(LayoutAnchor.createLeftToRightAnchor(size-1));
				}
				size++;
			}
		}
	}

	/**
	 * Create the correctly formatted coordinate aspect:
	 *   - formats e_{i} and e_{i} with a bar
	 */
	public LayoutBox createBasisVectorCoordinate(LayoutFormatter app, Dag base, boolean overbar) {

		LayoutBox baseIndicator = new DefaultLayoutBox("Coordinate");
		NotationLayoutBox e_base = NotationLayoutBox.createCustomBox(app, "e");
		baseIndicator.addChild(e_base);

		// names are shown as plain text, other bases as regular layouts
        app.incSuperscriptCount();
        if (base.getType() == MapleNumbers.STRING_CASE) {
            baseIndicator.addChild(NotationLayoutBox.createCustomBox(app, base.getData()));
        } else {
            baseIndicator.addChild(DagBuilder.createLayout(app, base));
        }
        app.decSuperscriptCount();

		baseIndicator.addLayoutAnchor(LayoutAnchor.SUBSCRIPT_10);

		if(overbar){
			// The bar is sized against the "e" box and anchored to it as child 2.
			LayoutBox bar = new ResizableNotationBox(app, NotationLayoutBox.NB_VOVERBAR, ResizableNotationBox.WIDTH_CONSTRAINT, e_base);
			baseIndicator.addChild(bar);
			baseIndicator.addLayoutAnchor(LayoutAnchor.UNDER_02);
		}

		return baseIndicator;
	}

}
