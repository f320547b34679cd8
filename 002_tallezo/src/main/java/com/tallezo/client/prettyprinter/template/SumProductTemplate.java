package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutVector;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.TTYFormatter;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * A class to create a LayoutBox's for sum and product objects in notation/NC mode.
 * The correct builder class is chosen based on the arguments to the function and an
 * instance is created to construct the appropriate layout structure.
 *
 */
public class SumProductTemplate implements SpecialFunctionTemplate {

	/**
	 * Fractional coordinates for the anchor that places the upper bound box in non-TTY formatters;
	 * used only in addToBox.
	 */
	private static final double NOTATION_CENTER = 0.5;
	private static final double NOTATION_TOP = 0.2;

	// Used to supply selection data to all notation boxes
	private static SelectionData notationSD = null;
	/**
	 * Passed to createNotationBox to choose the sign drawn; fixed for the life of this template.
	 */
	private int notationType;

	SumProductTemplate(int type) {
		notationType = type;
	}

	/** method returns the correct builder class based on arguments */
	public SumLayoutBuilder getSumLayoutBuilder(LayoutFormatter formatter, Dag function, Dag args[]){
		// Returns null when args is null, when its length is neither 1 nor 2, or when args[1] is
		// null or has a type not handled below.
		SumLayoutBuilder box = null;
		Dag eval = null;

		// Only the two-argument form carries an index or range argument; for any other length eval
		// stays null.
		if(args != null && args.length == 2){
			eval = args[1];
		}

		if(eval != null){
			Dag var = null, from = null, to = null;

			// For type 20, child 0 is read as the index variable and child 1 as its range or
			// value.
			if(eval.getType() == MapleNumbers.EQUATION_CASE){
				var = eval.getChild(0);
				Dag range = eval.getChild(1);
				// A type 35 child supplies the lower and upper bounds as its children 0 and 1; any
				// other child type is laid out whole by ExprLayoutBuilder.
				if(range.getType() == MapleNumbers.RANGE_CASE){
					from = range.getChild(0);
					to = range.getChild(1);
					if(from.getType() > 19 || to.getType() > 19){
						// We have a_1, b_1, ...
						box = null;
					}
					box = new RangeLayoutBuilder(formatter, function, args);
				}
				else{
					box = new ExprLayoutBuilder(formatter, function, args);
				}
			}
			else if(eval.getType() == MapleNumbers.NAME_CASE){
				if(eval.getType() > 19){
					// We have a_1 form
					box = null;
				}
				box = new NameLayoutBuilder(formatter, function, args);
			}		
		}
		// add(i): not particularly interesting but we need to do something
		else if(args != null && args.length == 1){
			box = new NoArgsLayoutBuilder(formatter, function, args);	
		}

		return box;
	}

	@Override
	public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag args[]) {
		LayoutBox box = null;
		// A null builder means no form matched, and apply then returns null.
		SumLayoutBuilder builder = getSumLayoutBuilder(formatter, function, args);
		if(builder != null){
			box = builder.getBox();
		}
		return box;
	}

	/**
	 * Abstract inner class to build a LayoutBox within the Sum family of layout diagrams. 
	 * The notation part of the layout is the same across all forms, just the
	 * the contents differ. Subclasses must implement the getBox() method.
	 */
	private abstract class SumLayoutBuilder{
		/**
		 * All boxes of one builder share this formatter, so superscript count changes made here
		 * affect every layout created in between.
		 */
		protected LayoutFormatter formatter = null;

		/** ancestor path of the function argument */
		protected int[] funcPath = new int[]{1, 0};

		/** Constructor for sub classes which should do all of their combing to do the work */
		protected SumLayoutBuilder(LayoutFormatter formatter){
			this.formatter = formatter;
		}
		/**
		 * Build the LayoutBox for the function passed in the constructor. All forms have the
		 * same first argument so that code can be put in this method. 
		 * 
		 * @param function  - owning dag to wrap with ancestor data for selection
		 * @param argOne - the First argument in the function call 
		 * 
		 * @return a LayoutBox to display the function
		 */
		public LayoutBox buildFunctionBox(Dag function, Dag argOne){
			// Brackets are applied after wrapping, so the bracket box encloses the summand that
			// already carries its ancestor path.
			LayoutBox functionBox = DagBuilder.createLayout(formatter, argOne);
			functionBox = AncestorArrayLayoutBox.wrapWithAncestorData(functionBox, function, funcPath);
			functionBox = BracketTemplate.apply(formatter, functionBox, argOne, 4);
			return functionBox;
		}

		/**
		 * Build the box for the notation symbol (Sigma, Pi). All forms have a notation as well
		 * so this method generate the LayoutBox for the region.
		 *  
		 * @return A LayoutBox for the notation region.
		 */
		public LayoutBox buildNotationBox(){
			NotationLayoutBox notationSign = NotationLayoutBox.createNotationBox(formatter, notationType);
			// Created once and then shared by every notation sign built by any instance, so a
			// change to this object affects all of them.
			if(notationSD == null){
				notationSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
				notationSD.setContextHelpAvailable(false);
			}
			notationSign.setSelectionData(notationSD);
			formatter.resizeNotationBox(notationSign);

			LayoutBox notationBox = new DefaultLayoutBox();

			// The bearing scales with the formatter; a multiplier of 2 gives a right bearing of 6.
			notationSign.setRightSideBearing(3*formatter.getBearingMultiplier());
			// The sign is always child 0 of notationBox; SumProdLayoutBox.applyLayout reads
			// notation.getChild(0) as the sign.
			notationBox.addChild(notationSign);

			return notationBox;
		}

		/**
		 * A refactoring out of the common policy used for the notation NS arrow traversal.
		 * 
		 * @param notationBox box for the notation part of the command
		 * @param toExists whether a to argument exists which will change the traversal order
		 */
		public void buildNotationTraversal(LayoutBox notationBox, boolean toExists){
			int[] NSNotationTraversal = null;
			if(toExists){
				// Entries are child indices of notationBox: 0 is the sign, 1 the lower bound box
				// and 2 the upper bound box, so the order is upper, sign, lower.
				NSNotationTraversal = new int[]{2, 0, 1};
			}
			else{ // no to
				NSNotationTraversal = new int[]{0, 1}; 
			}

			// This local shadows the static field; each notation box gets its own traversal data,
			// while the sign keeps the shared one.
			SelectionData notationSD = new SelectionData(SelectionData.SUBSELECTABLE);
			notationSD.setTraversalNorthSouth(NSNotationTraversal);
			notationSD.setStandardEastWestArray(notationBox);

			notationBox.setSelectionData(notationSD);
		}

		/**
		 * Generate the LayoutBox for the sum or prod command. 
		 * 
		 * @return The LayoutBox needed to represent the command
		 */
		public abstract LayoutBox getBox();
	}

	/**
	 * This LayoutBuilder creates LayoutBox's for sum(i, i= 1..10) type expression.
	 *
	 */
	private class RangeLayoutBuilder extends SumLayoutBuilder{
		private LayoutBox box = null;
		/**
		 * The paths follow the structure read in the constructor: the variable is child 0 of
		 * args[1], and the bounds are children 0 and 1 of its child 1.
		 */
		protected int[] varPath = new int[]{1, 1, 0};
		protected int[] fromPath = new int[]{1, 1, 1, 0};
		protected int[] toPath = new int[]{1, 1, 1, 1};

		private RangeLayoutBuilder(LayoutFormatter formatter, Dag function, Dag args[]){
			super(formatter);
			Dag eval = args[1];

			Dag var = eval.getChild(0);
			Dag range = eval.getChild(1);
			Dag from = range.getChild(0);
			Dag to = range.getChild(1);

			LayoutBox functionBox = buildFunctionBox(function, args[0]);
			LayoutBox notationBox = buildNotationBox();

			// i= 1
			formatter.incSuperscriptCount();
			addFromBox(notationBox, function, var, from);
			formatter.decSuperscriptCount();
			notationBox.addLayoutAnchor(LayoutAnchor.OVER_01);

			// ..9
			addToBox(notationBox, function, to);

			// A non-null upper bound selects the three-entry traversal that includes child 2.
			buildNotationTraversal(notationBox, to != null);

			box = new SumProdLayoutBox(notationBox, functionBox, formatter);
		}
		/**
		 * utility method to ease some refactoring. This always adds the to bit as a superscript.
		 */
		public void addToBox(LayoutBox notationBox, Dag function, Dag to){
			if(to != null){
				formatter.incSuperscriptCount();
				LayoutBox toBox = DagBuilder.createLayout(formatter, to);
				toBox = AncestorArrayLayoutBox.wrapWithAncestorData(toBox, function, toPath);
				notationBox.addChild(toBox);

				// TTY output uses the predefined anchor; other formatters use the fractional
				// anchor built from NOTATION_CENTER and NOTATION_TOP.
				if(formatter instanceof TTYFormatter){
					notationBox.addLayoutAnchor(LayoutAnchor.UNDER_02);
				}
				else{
					notationBox.addLayoutAnchor(new LayoutAnchor(0, 
							new LayoutVector(NOTATION_CENTER, NOTATION_TOP), 
							2, 
							LayoutVector.SOUTH));
				}
				formatter.decSuperscriptCount();
			}
		}
		/**
		 * utility method to ease some refactoring. This always adds the from bit as 
		 * <expr> = <val> and adds the from anchor 
		 */
		public void addFromBox(LayoutBox notationBox, Dag function, Dag var, Dag from){
			LayoutBox varBox = DagBuilder.createLayout(formatter, var);
			varBox = AncestorArrayLayoutBox.wrapWithAncestorData(varBox, function, varPath);

			LayoutBox fromB = DagBuilder.createLayout(formatter, from);
			fromB = AncestorArrayLayoutBox.wrapWithAncestorData(fromB, function, fromPath);

			// With a lower bound, var, the equal sign and the bound become one box; without one,
			// only the variable box is added.
			if(from != null){
				LayoutBox equalBox = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_EQUAL);
				// The equal sign and the combined box share this selection data.
				SelectionData esd = new StandardSelectionData(SelectionData.SELECT_ALL_ONLY);
				esd.setContextHelpAvailable(false); // internal box
				equalBox.setSelectionData(esd);
				LayoutBox fromBox = new SumProdFromLayoutBox(varBox, equalBox, fromB);
				fromBox.setSelectionData(esd);
				notationBox.addChild(fromBox);
			}
			else{
				notationBox.addChild(varBox);
			}
		}

		@Override
		public LayoutBox getBox(){
			return box;
		}
	}
	/**
	 * This builder generates LayoutBox's for expressions like "add(1/i, 1..4)". 
	 *
	 */
	private class ExprLayoutBuilder extends SumLayoutBuilder{
		private LayoutBox box = null;
		/**
		 * Path {1, 1} points at args[1] itself, because the whole second argument is shown below
		 * the sign.
		 */
		protected int[] fromPath = new int[]{1, 1};

		private ExprLayoutBuilder(LayoutFormatter formatter, Dag function, Dag args[]){
			super(formatter);
			Dag from = args[1];

			LayoutBox functionBox = buildFunctionBox(function, args[0]);
			LayoutBox notationBox = buildNotationBox();

			// i= 1
			formatter.incSuperscriptCount();
			// The whole second argument is laid out at superscript level as the lower region.
			addFromBox(notationBox, function, from);
			formatter.decSuperscriptCount();
			notationBox.addLayoutAnchor(LayoutAnchor.OVER_01);

			buildNotationTraversal(notationBox, false);

			box = new SumProdLayoutBox(notationBox, functionBox, formatter);
		}
		/**
		 * utility method to ease some refactoring. This always adds the from bit as 
		 * a box that YOU created with the expr syntax. 
		 */
		public void addFromBox(LayoutBox notationBox, Dag function, Dag from){
			LayoutBox fromBox = DagBuilder.createLayout(formatter, from);
			fromBox = AncestorArrayLayoutBox.wrapWithAncestorData(fromBox, function, fromPath);
			if(from != null){
				notationBox.addChild(fromBox);
			}
		}

		@Override
		public LayoutBox getBox(){
			return box;
		}
	}
	/**
	 * This builder creates LayoutBox's for expressions like "add(1/ma_b, n)". 
	 *
	 */
	private class NameLayoutBuilder extends SumLayoutBuilder{
		private LayoutBox box = null;
		/**
		 * As in ExprLayoutBuilder, the whole second argument is shown under the sign via path {1,
		 * 1}.
		 */
		protected int[] fromPath = new int[]{1, 1};

		private NameLayoutBuilder(LayoutFormatter formatter, Dag function, Dag args[]){
			super(formatter);
			Dag from = args[1];
			LayoutBox functionBox = buildFunctionBox(function, args[0]);
			LayoutBox notationBox = buildNotationBox();

			// n
			formatter.incSuperscriptCount();
			addFromBox(notationBox, function, from);
			formatter.decSuperscriptCount();
			notationBox.addLayoutAnchor(LayoutAnchor.OVER_01);

			buildNotationTraversal(notationBox, false);

			box = new SumProdLayoutBox(notationBox, functionBox, formatter);
		}
		/**
		 * utility method to ease some refactoring. This always adds the from bit as 
		 * a box that YOU created with the expr syntax. 
		 */
		public void addFromBox(LayoutBox notationBox, Dag function, Dag from){
			LayoutBox fromBox = DagBuilder.createLayout(formatter, from);
			fromBox = AncestorArrayLayoutBox.wrapWithAncestorData(fromBox, function, fromPath);
			if(from != null){
				notationBox.addChild(fromBox);
			}
		}

		@Override
		public LayoutBox getBox(){
			return box;
		}
	}
	/**
	 * This builder creates LayoutBoxs for expressions like "add(i)"
	 *
	 */
	private class NoArgsLayoutBuilder extends SumLayoutBuilder{
		private LayoutBox box = null;

		private NoArgsLayoutBuilder(LayoutFormatter formatter, Dag function, Dag args[]){
			super(formatter);
			LayoutBox functionBox = buildFunctionBox(function, args[0]);
			LayoutBox notationBox = buildNotationBox();
			// Put the traversal on the notation sign instead of the from bit
			buildNotationTraversal(notationBox, false);

			box = new SumProdLayoutBox(notationBox, functionBox, formatter);
		}

		@Override
		public LayoutBox getBox(){
			return box;
		}
	}

	/**
	 * The LayoutBox to hold the function and the notation to maintain the relative spacing
	 * of the layout in all situations. 
	 */
	static class SumProdLayoutBox extends InlineLayoutBox{

		/**
		 * The adjustment to make to the baseline to get them to align, since the symbols
		 * for the notation are drawn on one box instead of one per line box.
		 */
		private static final double BASELINE_ADJUST = .65;

		/** shared linebreaker */
		private static LineBreaker lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_CENTRAL_GLYPH);

		/** caches the amount of space required on the Maple pretty print diagrams */
		private double functionSpace;

		/**
		 * Child order is fixed: notation first, function second, as applyLayout reads them by
		 * index. TTY formatters keep functionSpace at 0.
		 */
		SumProdLayoutBox(LayoutBox notation, LayoutBox func, LayoutFormatter formatter){
			super(2);
			addChild(notation);
			addChild(func);

			if(!(formatter instanceof TTYFormatter)){
				functionSpace = 3.0;
			} 
		}

		/**
		 * Leaves the box without children; applyLayout needs both children before it runs.
		 */
		SumProdLayoutBox(){}

		//**************************************************
		// Takes the baseline of the notation we are generating and alligns herizontally with the 
		// expression after it using INLINE layout.
		//**************************************************
		@Override
		public void applyLayout() {
			if(!isLayoutValid()){
				setOrigin(0,0);

				LayoutBox notation = this.getChild(0);
				LayoutBox function = this.getChild(1);

				if(!notation.isLayoutValid()){
					notation.applyLayout();
				}
				if(!function.isLayoutValid()){
					function.applyLayout();
				}

				// Only the sign, not the whole notation box with its bounds, sets the vertical
				// alignment.
				LayoutBox notationSign = notation.getChild(0);

				double notationHeight = notationSign.getHeight();
				double notationOffset = notationSign.getYorig();

				double functionBaseline = function.getBaseline();
				// Puts the function baseline 65% of the way down the sign. With sign offset 2,
				// height 20 and function baseline 8, the offset is 2 + 13 - 8 = 7, so the baseline
				// lands at 15.
				double functionOffset = notationOffset + (BASELINE_ADJUST*notationHeight) - functionBaseline;

				// The function sits right of the notation, separated by functionSpace, and the
				// notation takes the function's baseline so the row aligns.
				function.setOrigin(notation.getWidth() + functionSpace, functionOffset);                                 
				notation.setBaseline(functionOffset + functionBaseline);

				// Size is computed only after both children have their origins.
				computeSize();
			}
		}
		// The shared line breaker is always used; it cannot be replaced.
		@Override
		public void setLineBreaker(LineBreaker l){}                                                   
		@Override
		public LineBreaker getLineBreaker(){return lb;}                                               
	}                                        

	static class SumProdFromLayoutBox extends InlineLayoutBox{
		/** shared linebreaker */
		private static LineBreaker lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BINOP);

		SumProdFromLayoutBox(){
		}
		/**
		 * Child order is variable, equal sign, then lower bound value.
		 */
		SumProdFromLayoutBox(LayoutBox var, LayoutBox notation, LayoutBox term){
			super(3);
			addChild(var);
			addChild(notation);
			addChild(term);
		}
		// The shared line breaker is always used; it cannot be replaced.
		@Override
		public void setLineBreaker(LineBreaker l){}                                                   
		@Override
		public LineBreaker getLineBreaker(){return lb;}                                               
	}
}
