package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * A template for layout of the <tt>limit</tt> command.
 */
public class LimitTemplate implements SpecialFunctionTemplate {

	private static final SelectionData limSD =
		new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

	/**
	 * Apply the template
	 * 
	 * @param app the LayoutFormatter that is responsible for this layout,
	 *            used to query for context-specific rendering properties.
	 * @param lim the function Dag to template
	 * @param args the arguments of the Dag
	 * 
	 * @return the <tt>LayoutBox</tt> representing the rendering of the
	 *     template
	 */
	public LayoutBox apply(LayoutFormatter app, Dag lim, Dag[] args) {

		LayoutBox result = null;

		// paths from the root to the variable, the point and the function argument
		int [] varPathArray = {1, 1, 0};
		int [] atPath = {1, 1, 1};
		int [] funcPathArray = {1, 0};

		// Only two or three arguments are handled; any other count, or a null array, returns null.
		if((args != null) && (args.length <= 3) && (args.length >= 2)) {

			Dag eval = args[1];

			// The second argument must be a type 20 Dag, otherwise the result stays null.
			if ((eval != null) && (eval.getType() == MapleNumbers.EQUATION_CASE) ) {

				Dag child = eval.getChild(1);
				// Despite its name, typeCount holds the type of the point Dag, and only types up
				// to 19 are laid out here.
				int typeCount = child.getType();
				if(typeCount <= 19){
					// important to get the ordering correct (variable first)
					app.incSuperscriptCount();

					// get and wrap layout of LHS
					LayoutBox variable = DagBuilder.createLayout(app, eval.getChild(0));
					// The variable, point and function are each wrapped with their path inside
					// lim, so the three paths above must stay in step with the argument positions
					// read here.
					variable = AncestorArrayLayoutBox.wrapWithAncestorData(variable, lim, varPathArray);

					// get and wrap layout of RHS
					LayoutBox at = DagBuilder.createLayout(app, eval.getChild(1));
					at = AncestorArrayLayoutBox.wrapWithAncestorData(at, lim, atPath);
					// The variable and point are built one superscript level up; the level is
					// dropped before the function so that it renders at normal size.
					app.decSuperscriptCount();

					// get and wrap layout of the function
					LayoutBox function = DagBuilder.createLayout(app, args[0]);
					// The function is bracketed before the ancestor wrap, so the wrapped box
					// includes any brackets.
					function = BracketTemplate.apply(app, function, args[0], 3);
					function = AncestorArrayLayoutBox.wrapWithAncestorData(function, lim, funcPathArray);

					LayoutBox direction = null;
					// A direction is read only from a third argument, compared ignoring case; an
					// unmatched name or null data leaves direction null and selects the
					// three-child under box.
					if (args.length == 3)	{
						String dirName = args[2].getData();

						if (dirName != null) {

							app.incSuperscriptCount();
							if (dirName.equalsIgnoreCase("right")) {
								direction = NotationLayoutBox.createNotationBox(app,
																				NotationLayoutBox.NB_LIMIT_RIGHT);
							}
							else if (dirName.equalsIgnoreCase("left")) {
								direction = NotationLayoutBox.createNotationBox(app,
																				NotationLayoutBox.NB_LIMIT_LEFT);
							}
							else if (dirName.equalsIgnoreCase("real")) {
								direction = NotationLayoutBox.createNotationBox(app,
																				NotationLayoutBox.NB_LIMIT_REAL);
							}
							else if (dirName.equalsIgnoreCase("complex")) {
								direction = NotationLayoutBox.createNotationBox(app,
																				NotationLayoutBox.NB_LIMIT_COMPLEX);
							}

							// Selection data is set only when one of the four direction names
							// matched.
							if (direction != null) {
								direction.setSelectionData(limSD);
							}
							app.decSuperscriptCount();
						}
					}

					LayoutBox rhs = null;
					// The under part is built one superscript level up, matching the variable and
					// point it holds.
					app.incSuperscriptCount();
					if(direction != null) {
						rhs = new LimitUnderLayoutBox(variable,
													  NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_RIGHTARROW),
													  at,
													  direction);
					}
					else {
						rhs = new LimitUnderLayoutBox(variable,
													  NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_RIGHTARROW),
													  at);
					}

					SelectionData sd = new StandardSelectionData(SelectionData.SUBSELECTABLE);
					rhs.setSelectionData(sd);


					app.decSuperscriptCount();



                    LayoutBox left = new DefaultLayoutBox();
					NotationLayoutBox limit = NotationLayoutBox.createCustomBox(app, "lim");
					limit.setSelectionData(limSD);

					left.addChild(limit);
					left.addChild(rhs);
				    // OVER_01 anchors child 0 ('lim') relative to child 1 (the under part).
				    left.addLayoutAnchor(LayoutAnchor.OVER_01);

					// Layout must run before getWidth, since the width is computed by applyLayout.
					rhs.applyLayout();

					// If the under part is too wide, everything built so far is dropped and lim is
					// laid out as a plain function call.
					if(rhs.getWidth() < app.getSafeBreakWidth()){
						SelectionData limitSD = new SelectionData(SelectionData.SUBSELECTABLE);

						int[] limitNS = new int[3];
						// Alter this if the structure of the LayoutTree changes!
						limitNS[0] = 0;
						// North-south traversal visits child 0 ('lim') then child 1 (the under
						// part); -10 closes the list.
						limitNS[1] = 1;
						limitNS[2] = SelectionData.TRAVERSE_ASCEND;

						limitSD.setStandardEastWestArray(left);

						limitSD.setTraversalNorthSouth(limitNS);
						left.setSelectionData(limitSD);

						result = new LimitLayoutBox(left,
								NotationLayoutBox.createNotationBox(app, NotationLayoutBox.NB_IMPL_MULT),
								function);

						// A line breaker is attached only on this success path.
						rhs.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
					}
					else {
						result = FunctionDagFactory.createGenericLayout(app, lim);
					}
				}
			}
		}

		return result;
	}

	/**
	 * This is a utility class that lays out the 'lim' expression
	 */
	static class LimitLayoutBox extends InlineLayoutBox {
		/**
		 * Children are kept in argument order: the 'lim' block, the notation box, then the
		 * function.
		 */
		LimitLayoutBox(LayoutBox limit, LayoutBox rarrow, LayoutBox expr) {

			super(3);
			this.addChild(limit);
			this.addChild(rarrow);
			this.addChild(expr);

			// constrain selection to be within the entire 'lim'
			SelectionData sd = new StandardSelectionData(SelectionData.SUBSELECTABLE);

			this.setSelectionData(sd);
		}

		/**
		 * This constructor adds no children, only the selection data.
		 */
		LimitLayoutBox() {
			// constrain selection to be within the entire structure
			SelectionData sd = new StandardSelectionData(SelectionData.SUBSELECTABLE);
			this.setSelectionData(sd);
		}
	}

	/**
	 * This is a utility class used to create the under: var to at [direction] part of the
	 * 'lim' expression
	 */
	static class LimitUnderLayoutBox extends InlineLayoutBox {

		LimitUnderLayoutBox(LayoutBox var, LayoutBox to, LayoutBox at) {
			// Capacity 3 matches the three children added below; the four-argument form uses 4.
			super(3);

			this.addChild(var);
			this.addChild(to);
			this.addChild(at);

			attachSelectionData(to);
		}

		LimitUnderLayoutBox(LayoutBox var, LayoutBox to, LayoutBox at,
							LayoutBox dir) {
			super(4);

			this.addChild(var);
			this.addChild(to);
			this.addChild(at);
			this.addChild(dir);

			attachSelectionData(to);
			attachSelectionData(dir);
		}

		/**
		 * Each target gets its own SelectionData instance, because the east-west array is built
		 * from that target.
		 */
		private void attachSelectionData(LayoutBox target) {
			SelectionData SD = new SelectionData(SelectionData.SELECT_ALL_IN_PARENT);
			SD.setStandardNorthSouthArray();
			SD.setStandardEastWestArray(target);
			target.setSelectionData(SD);
		}

		LimitUnderLayoutBox() {
		}
	}

  }
