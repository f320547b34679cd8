package com.tallezo.client.prettyprinter;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagRenderContext;

/**
 * A LayoutFormatter lays out expressions as trees of <code>LayoutBox</code> objects for one
 * kind of output. It gives the layout constants and metrics of its target (fonts, separators,
 * break width), creates the notation boxes, and keeps the state of the layout in progress
 * (procedure and superscript nesting, post layout jobs).
 *
 * @see com.tallezo.client.prettyprinter.AbstractFormatter
 * @see com.tallezo.client.prettyprinter.LayoutBox
 */
public interface LayoutFormatter {

    /**
     * Returns the render context used for the dag factories.
     */
    public DagRenderContext getContext();

    /**
     * Returns the width available for the layout.
     */
    public double getBreakWidth();

    /**
     * Returns the break width less one column separator.
     */
    public double getSafeBreakWidth();

    public int getRowSeparator();

    public int getColumnSeparator();

    public double getBearingMultiplier();

    public double getFontWidth(int fontID);

    public double getFontHeight(int fontID);

    public boolean useSymbolFont();

    public boolean useRootSymbol();

    /**
     * Determines whether the dag is to be laid out inline (on one row).
     */
    public boolean useInLine(Dag dag);

    public NotationLayoutBox createNotationBox(int type);

    public NotationLayoutBox createNotationBox(int type, String value, int fontID);

    public void resizeNotationBox(NotationLayoutBox b);

    public void resizeNotationBox(NotationLayoutBox b, double hint);

    public void resizeNotationBox(NotationLayoutBox b, double hint1, double hint2);

    public void incProcCount();

    public void decProcCount();

    public boolean isInProc();

    public int getProcCount();

    public boolean isInOperatorProc();

    public void setInOperatorProc(boolean b);

    public void incSuperscriptCount();

    public void decSuperscriptCount();

    public boolean isInSuperscript();

    public boolean isFunctionName();

    public void setIsFunctionName(boolean funcName);

    public void addPostLayoutJob(Object identifier, PostLayoutJob job);

    public boolean containsJobForIdentifier(Object jobID);

    public PostLayoutJobQueue getPostLayoutJobQueue();
}
