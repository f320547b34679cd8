/*
 * Lays out a vector shorthand as an inline row of entries, with a separator notation box between
 * them, bracketed with NB_LANGLE and NB_RANGLE. The row box's line breaker is fixed to the
 * expression-sequence breaker. Expression-sequence arguments are flattened into one entry per
 * element. Each entry is bracketed against precedence 20 and wrapped with its ancestor path,
 * meaning the child indices that lead from function down to that entry. generateDagPath finds that
 * path by a depth-first search by reference, and generateAncestorPath turns it into indices
 * through getIndex.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;

import java.util.LinkedList;

public class VectorShorthandTemplate
  implements SpecialFunctionTemplate
{
    
    /**
     * Notation code for the box placed between entries. buildLayout creates a fresh notation box
     * from it for every entry.
     */
    private int separator;
    
    public VectorShorthandTemplate(int separator) {
        this.separator = separator;
    }
    
    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] argList)
    {
        LayoutBox box = new VectorShorthandLayoutBox();
        for (int i = 0; i < argList.length; i++) {
            Dag child = argList[i];
            getAncestorPath(function, child);
            
            // expression sequences are flattened into the vector
            if (child.getType() == MapleNumbers.EXPSEQ_CASE) {
                int length = child.getLength();
                for (int j = 0; j < length; j++) {
                    // The build index is i + j. For example, a three-element expression sequence
                    // as the first argument gives indices 0, 1 and 2, so only its first element
                    // goes without a separator.
                    buildLayout(formatter, box, separator, function, child.getChild(j), i + j);
                }
            } else {
                buildLayout(formatter, box, separator, function, child, i);
            }
        }
        
        return BracketTemplate.apply(formatter, box, NotationLayoutBox.NB_LANGLE, NotationLayoutBox.NB_RANGLE);
    }
    
    /**
     * A separator goes before an entry only when buildIndex > 0. Only the first entry of the first
     * argument therefore gets no separator.
     */
    private void buildLayout(LayoutFormatter formatter, LayoutBox box, int separator, Dag function, Dag child, int buildIndex) 
    {
        NotationLayoutBox trueSeparator = NotationLayoutBox.createNotationBox(formatter, separator);
        LayoutBox newChild = DagBuilder.createLayout(formatter, child);
        // 20 is passed as the parent precedence, and BracketTemplate uses it to decide whether
        // this entry needs brackets.
        newChild = BracketTemplate.apply(formatter, newChild, 
                                         child, 20);
        int[] ancestorArray = getAncestorPath(function, child);
        // The path is rooted at function, not at the argument, so it starts with the argument's
        // index within function.
        newChild = AncestorArrayLayoutBox.wrapWithAncestorData(newChild, function, ancestorArray);
        if (buildIndex > 0) {
            box.addChild(trueSeparator);
        }
        box.addChild(newChild);
    }

    
    private int[] getAncestorPath(Dag parent, Dag child) 
    {
        LinkedList dagPath = generateDagPath(parent, child, null);
        int[] ancestorPath = generateAncestorPath(dagPath);
        return ancestorPath;
    }
    
    
    private int[] generateAncestorPath(LinkedList dagPath) 
    {
        // one index per parent/child step, so one less than the path length
        int[] path = new int[dagPath.size() - 1];
        // generateDagPath builds the list with addFirst, so the root is last. Removing from the
        // end walks from the root down to the target. The list is emptied as a side effect.
        Dag parent = (Dag)dagPath.removeLast();
        int count= 0;
        while (dagPath.size() > 0) {
            Dag child = (Dag)dagPath.removeLast();
            path[count++] = getIndex(parent, child);
            parent = child;
        }
        
        return path;
    }
    
    
    private int getIndex(Dag parent, Dag child)
    {
        // Returns -1 when child is not one of parent's children. Matching is by reference, not
        // equality.
        int index = -1;
        for (int i = 0; i < parent.getLength(); i++) {
            if (child == parent.getChild(i)) {
                index = i;
                break;
            }
        }
        return index;
    }
    

    /**
     * Pushes parent on the front, then scans its children. A direct match pushes the child and
     * returns, so on success the list runs from the child back up to the root. Deeper children are
     * searched recursively, and the same list is threaded through every call.
     */
    private LinkedList generateDagPath(Dag parent, Dag child, LinkedList list) 
    {
        list = (list == null) ? new LinkedList() : list;
        // Once an earlier branch has put the child at the front, later calls return at once
        // without pushing anything.
        if (list.size() > 0 && list.getFirst() == child) {
            return list;
        }
        list.addFirst(parent);
        for (int i = 0; i < parent.getLength(); i++) {
            Dag tchild = parent.getChild(i);
            if (tchild == child) {
                list.addFirst(tchild);
                return list;
            } else if (tchild.getLength() > 0) {
                list = generateDagPath(tchild, child, list);
                // child not found below tchild: discard that branch
                if (list.getFirst() != child) {
                    // Pops what the failed subtree search left in the list, down to and including
                    // tchild. The list is then as it was before that branch.
                    while (list.getFirst() != tchild) {
                        list.removeFirst();
                    }
                    list.removeFirst();
                }
            }
        }
        return list;
    }
    
    static class VectorShorthandLayoutBox extends InlineLayoutBox 
    {
        /**
         * One breaker is shared by every instance. setLineBreaker ignores its argument, so the
         * breaker cannot be replaced.
         */
        private static LineBreaker lb = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_EXPSEQ);

        VectorShorthandLayoutBox(String s, int i) {
            super(s, i);
        }
        
        VectorShorthandLayoutBox() {
            super();
        }
        
        public void setLineBreaker(LineBreaker l) {
            // the line breaker of this box is fixed
        }
        
        public LineBreaker getLineBreaker() {
            return lb; 
        }
    }
}
