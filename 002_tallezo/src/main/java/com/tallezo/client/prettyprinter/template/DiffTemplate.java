package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.BranchDag;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * Lays out diff as the differential fraction, notation 76 and the bracketed function; returns null
 * so the caller falls back to the default layout when the arguments do not fit this form.
 */
public class DiffTemplate implements SpecialFunctionTemplate {
	
	/**
	 * Instance state set by extractVariables; apply resets it before and after each use so one
	 * call's failure does not carry into the next.
	 */
	boolean fail =false;  // used to fail
	
	@Override
	public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
		LayoutBox box = null;		  
		// Ancestor paths given to wrapWithAncestorData for the function box and the differential
		// box respectively.
		int[] funcPath = new int[] {1, 0};
		int[] varPath = new int[] {1,1};
		
		// validate arguments
		// diff is essentially an n-ary function because you can curry it:
		// diff(diff(func,with(deparams)+a,a,b,c)
		if(args != null && args.length >= 2 && !formatter.isInProc()) {		
			// use an algorithm that takes the max number of varaibles there could
			// be and then trims off the invalid entries.
			int maxSize = extractMaxVariables(args, 1);
			// differentials and their orders
			Dag[] vars =  new Dag[maxSize];
			// Arrays are sized to the upper bound from extractMaxVariables; vars is filled from
			// index 0 without gaps, so the first null slot ends the list and unused slots keep
			// order 0 and label null.
			int[] order = new int[maxSize];
			String[] labels = new String[maxSize];
			
			// check for unknowns that don't allow us to
			// go down this path.
			fail = false;
			
			// Sets fail when any argument has a type not handled below.
			extractVariables(args,1,vars,order,labels);
			
			if (fail==false){
				// Also fail unless some variable has a positive numeric order, e.g. diff(f, x$n)
				// gives x order 0 with label "n" and falls back to the default layout.
				fail = true;
				
				for(int i=0;i<maxSize;i++)
					if (order[i]>0){
						fail =false;
						break;
					}
			}
			
			if(maxSize > 0 && fail==false) {				
				// build the differential box and wrap it
				// in ancestor data so it behaves as part
				// of the function.
				LayoutBox diff = buildDifferentialBox(formatter, args[0], vars, order, labels);
				diff = AncestorArrayLayoutBox.wrapWithAncestorData(diff, function, varPath);
				
				// get the function box and build the function box 
				LayoutBox func = DagBuilder.createLayout(formatter,args[0]);
				func = BracketTemplate.apply(formatter, func, args[0], 3);
				func = AncestorArrayLayoutBox.wrapWithAncestorData(func, function, funcPath);							

				// our template will use this.
				box = new DiffLayoutBox(diff,NotationLayoutBox.createNotationBox(formatter,NotationLayoutBox.NB_IMPL_MULT),func);						
			}

			// Reset so the next call starts clean.
			fail =false;
		}
		
		// null indicates WU needs to handle this the default way
		return box;		
	}

	/**
	 * builds something like:    df     ^         2+a+b
	 *                         -------,dx,dx:dx^(a + b ) :
	 *                          d x 
	 */
	private LayoutBox buildDifferentialBox(LayoutFormatter formatter, Dag freeVar,
			                               Dag[] vars, int[] order, String[] labels)
	{
		// Numeric orders are summed and symbolic ones joined with "+", e.g. x, x$n, y gives
		// totalOrder 2 and label "n", so the numerator exponent reads 2+n.
		int totalOrder = 0;
		int numvars = 0;
		int i = 0;
		boolean firstLabel = true;
		StringBuffer buffer = new StringBuffer();
		for(i = 0; i < vars.length && vars[i] != null; i++) {
			totalOrder += order[i];
			numvars++;
			if(labels[i] != null) {
				if (!firstLabel){
					buffer.append("+");
				}
				buffer.append(labels[i]);
				firstLabel = false;
			}
		}
		// A null label tells buildVarBox there is no symbolic part in the exponent.
		if(buffer.length() == 0) {
			buffer = null;
		}
		// Plain "d" is used only for a single variable when the function contains no other
		// variable names; otherwise notation 31 is used.
		boolean dNotation = (numvars == 1) ? (numFunctionVars(freeVar, vars[0]) == 0):false;
		LayoutBox numerator = buildVarBox(formatter, null, totalOrder, buffer != null ? buffer.toString() : null, dNotation);
		LayoutBox denominator = new InlineLayoutBox(vars.length);
		for(i = numvars - 1; i > -1; i--) {
            denominator.addChild(NotationLayoutBox.createNotationBox(formatter,NotationLayoutBox.NB_IMPL_MULT));
			if(vars[i] == null) {
				break;
			}
			denominator.addChild(buildVarBox(formatter, vars[i], order[i], labels[i], dNotation));

		}
		
		// create the fractional goodness as our numerator/denominator here ...
		return DivideTemplate.apply(formatter, numerator, denominator);
	}
	
	
	/**
	 * With a null var this builds the numerator, where the d or notation 31 becomes the base, so
	 * the exponent sits on the symbol itself.
	 */
	private LayoutBox buildVarBox(LayoutFormatter formatter, Dag var, int order, String label, boolean dNotation) {
		
		LayoutBox box = new InlineLayoutBox(2);
		LayoutBox base = null;
		int n = 0;
	
		if(dNotation) {			
			if(var == null) {
				base = NotationLayoutBox.createCustomBox(formatter, "d");
			} else {
	            box.addChild(NotationLayoutBox.createCustomBox(formatter, "d"));
	            base = DagBuilder.createLayout(formatter,var);
			}
		} else {
			// forward reference, no d either
			if(var == null) {
	            base = NotationLayoutBox.createNotationBox(formatter,NotationLayoutBox.NB_DI);
			} else {
				box.addChild(NotationLayoutBox.createNotationBox(formatter,NotationLayoutBox.NB_DI));
				base = DagBuilder.createLayout(formatter, var);
			}			
		}
		// Order 1 with no label needs no exponent.
		if(order == 1 && label == null) {
			// the most trivial case where there is neither
			// a label nor an order.
			box.addChild(base);
		} else {
			String value = null;
			// Exponent text: order 3 with no label gives "3", order 0 with label "n" gives "n",
			// and order 2 with "n" gives "2+n".
			if(label == null) {
				value = Integer.toString(order);
			} else if(order == 0) {
				value = label;
			} else {
				value = Integer.toString(order) + "+" + label;
			}
			
			// The superscript count is raised only while the exponent is built, so it is drawn at
			// superscript size; each increment must be matched.
			formatter.incSuperscriptCount();
			LayoutBox exp = NotationLayoutBox.createCustomBox(formatter,value);
			formatter.decSuperscriptCount();			

			// Only the non-d numerator symbol uses the no-space power variant.
			if (dNotation || var != null )
	            box.addChild(PowerTemplate.apply(formatter,base, exp));
			 else// no space case(think diff(f,x+1))
			 	box.addChild(PowerTemplate.apply(formatter,base, exp,true)); 	
		}
		
		return box;
	}
	
	
	/**
	 * Counts leaf arguments, recursing into type 30 the same way extractVariables does. This is an
	 * upper bound: repeated variables are counted each time they appear.
	 */
	private int extractMaxVariables(Dag[] args, int base) {
		int count = 0;
		
		for(int i = base; i < args.length; i++) {
			count += extractMaxVariables(args[i]);
		}
		
		return count;		
	}
	private int extractMaxVariables(Dag arg) {		
		int count = 0;
		if (arg.getType() == MapleNumbers.LIST_CASE) {
			int length = arg.getLength();
			for(int j = 0; j < length; j++) {
				count += extractMaxVariables(arg.getChild(j));
			}
			return count;
		} 
		
		count++;
		return count;
	}
	/**
	 * finds the numbers of variables in the function
	 */
	private int numFunctionVars(Dag dag, Dag var){
		int numvars =0;

		boolean checkSubDags = false;
		int base = 0;
		int i=0;
		
		if (dag == null)
			numvars = 0;
		else{
			switch(dag.getType()){
				case MapleNumbers.POWER_CASE:
				case MapleNumbers.PROD_CASE:
				case MapleNumbers.SUM_CASE:
				case MapleNumbers.EXPSEQ_CASE:
					base = 0;
					checkSubDags = true;
					break;
				case MapleNumbers.FUNCTION_CASE:
				case MapleNumbers.PROC_CASE:
					base = 1;
					checkSubDags = true;
					break;
				case MapleNumbers.NAME_CASE:
				case MapleNumbers.TABLEREF_CASE:
					// compare the printed forms to see if we have different variables
					// if we do increase our count
					numvars = (DagBuilder.lPrint(dag).equals(DagBuilder.lPrint(var))) ? 0 : 1;
					break;
				default:
					numvars = 0;
					break;
			}
			
			if(checkSubDags) {
				int length = dag.getLength();
				for(i = base; i < length; i++) {
					numvars += numFunctionVars(dag.getChild(i), var);
				}
			}
		}
		return numvars;}
	
	/**
	 * extracts variables from a list of Dag objects
	 */
	private void extractVariables(Dag[] args, int base, Dag[] vars, int[] order, String[] labels) {
		Dag varDiff = null;
		Dag varOrder = null;
		Dag name = null;
		Dag[] kids = null;
		int position = 0;
		BranchDag expression = null;
		
		for(int i = base; i < args.length; i++) {
			switch(args[i].getType()) {
				case MapleNumbers.NAME_CASE:				
				case MapleNumbers.MEMBER_CASE:
				case MapleNumbers.TABLEREF_CASE:
					// a variable taken on its own.
					varDiff = args[i];
					// findVariable matches by reference, so equal variables held in separate Dag
					// objects take separate slots.
					position = findVariable(vars, varDiff);
					if(position < 0) {
						position = addVariable(vars, varDiff);
					}
					// addVariable returns -1 when every slot is taken.
					if (position>=0) // check here because can fail in previous block also
                        order[position]++;
                    break;
				case MapleNumbers.FUNCTION_CASE:
					// this case is not handled by any of the constructors here.
					// need special support for parsing back to objects.
					// unfortunately this means we're going to have to deconstruct the
					// internal constructs to salvage the data here.  We need
					// to return the correct object and dig out the info on it so that
					// we can do the bookkeeping for the diff stuff.
					name = args[i].getChild(0);
					// yes that's a dollar sign ...
					if(name.getData().equals("$")) {
						// For the "$" form, child 1 holds the variable at child 0 and its order at
						// child 1.
						if(args[i].getLength() > 1) {							
							Dag varDag = args[i].getChild(1);
							varDiff = varDag.getChild(0);
							varOrder = varDag.getChild(1);
							position = findVariable(vars, varDiff);
							if(position < 0) {
								position = addVariable(vars, varDiff);
							}
						} else {
							position = -1;
						}
						if(position >= 0) {
							if(varOrder.getType() == MapleNumbers.INTPOS_CASE) {
								// parseInt throws NumberFormatException for data outside int
								// range; continue here has the same effect as break.
								int value = Integer.parseInt(varOrder.getData());
								order[position] += value;
								continue;
							}
							// Symbolic orders for the same variable accumulate, e.g. x$n then x$m
							// gives "n+m".
							if(labels[position] == null) {
								labels[position] = DagBuilder.lPrint(varOrder);
							} else {
								labels[position] += "+";
								labels[position] += DagBuilder.lPrint(varOrder);
							}							
						}
					}
					break;
				case MapleNumbers.LIST_CASE:
					// A type 30 argument that is not a BranchDag is skipped without setting fail.
					if (args[i] instanceof BranchDag){
                        expression = (BranchDag)(args[i]);
                        Dag[] argdags = expression.getChildrenAsArray();
                        extractVariables(argdags, 0, vars, order, labels);						
					}
					break;
				default:
					// Any other argument type makes apply return null.
					fail = true;
					break;
			}
		}
	}
	
	/**
	 * Takes the first free slot; returns -1 when the array is full.
	 */
	private int addVariable(Dag[] vars, Dag varDiff) {
		int position = -1;
		for(int i = 0; i < vars.length; i++) {
			if(vars[i] == null) {
				vars[i] = varDiff;
				position = i;
				break;
			}
		}
		return position;
	}
	
	/**
	 * Identity comparison; stops at the first null because slots are filled in order.
	 */
	private int findVariable(Dag[] vars, Dag varDiff) {
		int position = -1;
		for(int i = 0; i < vars.length; i++) {
			if(vars[i] == varDiff) {
				position = i;
				break;
			}
			if(vars[i] == null) {
				break;
			}
		}
		return position;
	}
	
	/**
	 * Child order is differential, notation, then function.
	 */
	static class DiffLayoutBox extends InlineLayoutBox {
		DiffLayoutBox(LayoutBox diff,LayoutBox notation, LayoutBox func){
			super(3);
			
			addChild(diff);
			addChild(notation);
			addChild(func);
		}

		DiffLayoutBox() {}
	}
}
