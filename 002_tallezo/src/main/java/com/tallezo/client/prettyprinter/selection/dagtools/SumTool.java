/*
 * Builds a Dag for a selected run of sum and product notation by rewriting the caller's list in
 * place. It first folds a leading minus into the term after it, strips operator boxes that dangle
 * at either end, and then makes two left-to-right passes. The first pass collapses each operand,
 * multiply-or-solidus, operand triple into a product box. The second collapses each operand,
 * plus-or-minus, operand triple into a sum box, so products bind before sums. The result is read
 * from the first entry left in the list.
 */
package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.dag.ProdDagFactory;
import com.tallezo.client.dag.SumDagFactory;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.List;

/**
 * SumTool is responsible for creating a Dag parse tree from the selection list
 * for a sum type structure.
 */
public class SumTool extends DagBuilderTool {
    /**
     * @see com.tallezo.client.prettyprinter.selection.dagtools.DagBuilderTool#buildDag(java.util.List,
     * com.tallezo.client.prettyprinter.LayoutBox)
     */
    @Override
    public Dag buildDag(List items, LayoutBox root) {
        // previous and current hold the last two operand Dags seen, curOp is 1 while an operator
        // waits between them, and curSign and prevSign are the signs passed to the factories for
        // the right and left operand.
        Dag previous = null;
        Dag current = null;
        int curSign = 1;
        int curOp = 0;
        int prevSign = 1;

        // If we delete a minus sign, turn the following number to a minus
        if(items.size() > 1 && items.get(0) instanceof NotationLayoutBox) 
        {
        	NotationLayoutBox firstNotation = (NotationLayoutBox)items.get(0);
        	if(firstNotation.getType() == NotationLayoutBox.NB_RATIO_UMINUS || 
               firstNotation.getType() == NotationLayoutBox.NB_UMINUS || 
               firstNotation.getType() == NotationLayoutBox.NB_MINUS ) 
        	{
        		LayoutBox secondTerm = (LayoutBox)items.get(1);
        		if(secondTerm.getDag() != null)
            	{
            		// The second term's Dag is paired with DagConstants.MINUS_ONE through
            		// SumDagFactory.create, and that result replaces both the sign box and the
            		// term.
            		Dag[] dags = {
            				secondTerm.getDag(),
            				DagConstants.MINUS_ONE
            		};
            		Dag newDag = SumDagFactory.create(dags);
            		// Removing index 0 twice drops the sign and then the term that shifted into
            		// its place.
            		items.remove(0);
            		items.remove(0);
            		LayoutBox temp = new DefaultLayoutBox();
            		temp.setDag(newDag);
            		items.add(0, temp);
            	}
        	}
        }
        // If we delete the first thing of an equation, we don't want to leave
        // an extra + or -
        if(items.size() > 0 && 
           items.get(0) instanceof NotationLayoutBox &&
           ((LayoutBox)items.get(0)).getDag() == null)
        {
        	NotationLayoutBox nb = (NotationLayoutBox)items.get(0);
        	// A leading box is stripped only when it carries no Dag of its own; the solidus is
        	// stripped here but not at the end of the list.
        	if(nb.getType() == NotationLayoutBox.NB_IMPL_MULT ||
        	   nb.getType() == NotationLayoutBox.NB_EXPL_MULT ||
        	   nb.getType() == NotationLayoutBox.NB_PLUS ||
        	   nb.getType() == NotationLayoutBox.NB_MINUS ||
        	   nb.getType() == NotationLayoutBox.NB_UMINUS ||
        	   nb.getType() == NotationLayoutBox.NB_RATIO_UMINUS ||
        	   nb.getType() == NotationLayoutBox.NB_VSOLIDUS)
        	{
        		items.remove(0);
        	}
        }
        // If we delete the last thing of an equation, we don't want the next
        // operand to be a plus or minus
        if(items.size() > 0 && 
           items.get(items.size() - 1) instanceof NotationLayoutBox &&
           ((LayoutBox)items.get(items.size() - 1)).getDag() == null)
        {
        	NotationLayoutBox nb = (NotationLayoutBox)items.get(items.size() -1);
        	if(nb.getType() == NotationLayoutBox.NB_IMPL_MULT ||
               nb.getType() == NotationLayoutBox.NB_EXPL_MULT ||
               nb.getType() == NotationLayoutBox.NB_PLUS ||
               nb.getType() == NotationLayoutBox.NB_MINUS ||
               nb.getType() == NotationLayoutBox.NB_UMINUS ||
               nb.getType() == NotationLayoutBox.NB_RATIO_UMINUS)
            {
        		items.remove(items.size() - 1);
            }
        }
        // For [a, *, b, *, c]: a sets current, * sets curOp, b makes previous a and current b, so
        // the three entries collapse into one box ab at index 0; the next two steps reach * and c,
        // and ab is combined with c.
        for (int i = 0; i < items.size(); i++) {

            LayoutBox item = (LayoutBox) items.get(i);
            
            if (item instanceof NotationLayoutBox && item.getDag() == null) {
            	NotationLayoutBox nlb = (NotationLayoutBox) item;
            	int t = nlb.getType();
            	if(t == NotationLayoutBox.NB_IMPL_MULT ||
                   t == NotationLayoutBox.NB_EXPL_MULT)
                {
                	curOp = 1;
                	previous = null;
                	continue;
                }
                // A solidus combines like multiply, but the right operand goes to ProdDagFactory
                // with sign -1; previous is cleared, so nothing is combined on this step.
                if (t == NotationLayoutBox.NB_VSOLIDUS) {
                	curSign = -1;
                	curOp = 1;
                	previous = null;
                } else if (t == NotationLayoutBox.NB_CUSTOM) {
                	// A custom box with no Dag counts as an operand, named from its data, just
                	// like a box that carries a Dag.
                	previous = current;
                	current = NameDagFactory.createNameDag(nlb.getData());
                } else {
                	// Any other notation box clears a waiting operator, so its neighbours are not
                	// combined in this pass.
                	curOp = 0;                	
                }
            } else if (item.getDag() != null) {
                previous = current;
                current = item.getDag();
            }
            
           // The splice assumes the operator is at i-1 and the left operand at i-2; removing i,
           // i-1 and i-2 in that order keeps the indices valid. The merged box is inserted at i-2,
           // so the loop goes on with the entry after it.
           if (previous != null && current != null && curOp == 1) {
               current = ProdDagFactory.create(previous, 1, current, curSign);
               // if we made a product, go back through the first and delete
                // everything we don't need because it's part of the product
               items.remove(i);
               items.remove(i - 1);
               items.remove(i - 2);
               i -= 2;
               DefaultLayoutBox temp = new DefaultLayoutBox();
               temp.setDag(current);
               items.add(i, temp);
               // current keeps the merged Dag, so a chain of operators keeps growing from the
               // left.
               previous = null;
               curOp = 0;
               curSign = 1;
           }
        }
        
        // Now refresh all the variables to re-run the algorithm for sums.
        previous = null;
        current = null;
        curOp = 0;
        curSign = 1;
        prevSign = 1;
        
        // For [a, -, b, +, c]: the minus sets curSign to -1 with prevSign 1, giving
        // SumDagFactory.create(a, 1, b, -1). The plus leaves both signs at 1. c is then appended
        // through addTerm when the merged Dag reports MapleNumbers.SUM_CASE, and goes through
        // create again otherwise.
        for (int i = 0; i < items.size(); i++) {
            LayoutBox item = (LayoutBox) items.get(i);
            if (item instanceof NotationLayoutBox && item.getDag() == null) {
            	NotationLayoutBox nlb = (NotationLayoutBox) item;
            	int t = nlb.getType(); 
            	if (t == NotationLayoutBox.NB_PLUS) {
            		// prevSign keeps the sign that was in force before this operator and becomes
            		// the left operand's sign if a merge follows.
            		prevSign = curSign;
            		curSign = 1;
            		curOp = 1;
            		previous = null;
            	} else if (t == NotationLayoutBox.NB_MINUS) {
            		prevSign = curSign;
            		curSign = -1;
            		curOp = 1;
            		previous = null;
            	} else if (t == NotationLayoutBox.NB_CUSTOM) {
            		previous = current;
            		current = NameDagFactory.createNameDag(nlb.getData());
            	} else {
            		curOp = 0;
            	}
            } else if (item.getDag() != null) {
                previous = current;
                current = item.getDag();
            }
            
            if (previous != null && current != null && curOp == 1) {
                if(previous.getType() != MapleNumbers.SUM_CASE) {
                    current = SumDagFactory.create(previous, prevSign, current, curSign);
                } else {
                    current = SumDagFactory.addTerm(previous, curSign, current);
                }
                // if we made a sum, go back through the first and delete
                // everything we don't need because it's part of the sum.
                items.remove(i);
                items.remove(i - 1);
                items.remove(i - 2);
                i -= 2;
                DefaultLayoutBox temp = new DefaultLayoutBox();
                temp.setDag(current);
                items.add(i, temp);
                // Resetting both signs makes the next term's sign depend only on its own operator.
                prevSign = 1;
                curSign = 1;
                previous= null;
                curOp = 0;
                
            }
        }
        // returns EMPTY when we are doing a delete that should return EMPTY
        return (items.size() != 0) ? ((LayoutBox) items.get(0)).getDag()
                : DagConstants.EMPTY;
    }
}
