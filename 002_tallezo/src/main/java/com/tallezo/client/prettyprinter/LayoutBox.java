package com.tallezo.client.prettyprinter;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;
import java.util.List;

/**
 * A LayoutBox is one node of the tree that a <code>LayoutFormatter</code> builds for an
 * expression. It holds its size (width, height, bearings), its baseline and its origin,
 * its children and the anchors that place them, the dag it shows, its selection data and
 * the line breaker that breaks it when it is too wide.
 *
 * @see com.tallezo.client.prettyprinter.AbstractLayoutBox
 */
public interface LayoutBox {

    // tree

    public boolean hasChildren();

    public int numChildren();

    public int indexOf(LayoutBox child);

    public LayoutBox getChild(int i);

    public void addChild(LayoutBox child);

    public void removeChild(int i);

    public Iterator getChildren();

    public String getName();

    public String getData();

    // size and position

    public double getWidth();

    public double getHeight();

    public double getAdjustedHeight();

    public double getTotalWidth();

    public double getLeftSideBearing();

    public double getRightSideBearing();

    public void setLeftSideBearing(double bearing);

    public void setRightSideBearing(double bearing);

    public double getDescentAdjustment();

    public void setSize(double w, double h);

    public double getBaseline();

    public void setBaseline(double base);

    public LayoutPoint getOrigin();

    public void setOrigin(double x, double y);

    public void translateOrigin(LayoutPoint pt);

    public void setTheFirstOrigin();

    public double getXorig();

    public double getYorig();

    public double getAdjustedYorig();

    // layout

    public void addLayoutAnchor(LayoutAnchor anchor);

    public void applyLayout();

    public boolean isLayoutValid();

    public void invalidateAll();

    // line breaking

    public LineBreaker getLineBreaker();

    public void setLineBreaker(LineBreaker linebreaker);

    public void linebreak(LayoutFormatter formatter, double width);

    public LayoutBox getDisplayLayoutBox();

    public void setDisplayLayoutBox(LayoutBox display);

    public LayoutBox getIdealLayoutBox();

    public void setIdealLayoutBox(LayoutBox ideal);

    public LayoutBox getPairEndPointBox();

    public void setPairEndPointBox(LayoutBox box);

    // dag and selection

    public Dag getDag();

    public void setDag(Dag dag);

    public void setAllDags(Dag dag);

    public int[] getAncestorPath();

    public SelectionData getSelectionData();

    public void setSelectionData(SelectionData sD);

    public List getSelectionBoxes();

    public void setSelectionBoxes(List list);
}
