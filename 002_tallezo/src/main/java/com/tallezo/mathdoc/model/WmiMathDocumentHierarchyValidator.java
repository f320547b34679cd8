package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.util.HashSet;

/**
 * This class knows the models that can be nested within other models and therefore knows if a parent/child relationship
 * is valid.
 */
public class WmiMathDocumentHierarchyValidator {
    /**
     * the number of WmiMathDocumentTagDefinition instances being used by the system.
     */
    private static final int DEFAULT_TABLE_SIZE = 150;
    /**
     * Number of rows and columns in dataTable. Tag IDs at or above it never have valid links.
     */
    private int tableSize;
    /**
     * Holds the valid parent/child relationships on a per model tag type basis.
     */
    private boolean[][] dataTable;
    /**
     * Indexed by tag ID and sized by getDefaultTableSize(). A tag ID at or beyond that size makes
     * the add and has methods throw ArrayIndexOutOfBoundsException, since they have no bounds
     * check.
     */
    private boolean[] postDeleteMergePermission;
    private HashSet wrapperTypes;

    public WmiMathDocumentHierarchyValidator() {
        // Must exist before addLinks() runs, because addLinks() calls addWrapperType().
        this.wrapperTypes = new HashSet();
        this.addLinks();
        this.addPostDeleteMergePermissions();
    }

    protected int getDefaultTableSize() {
        return DEFAULT_TABLE_SIZE;
    }

    /**
     * This method is meant to be overriden if you need to customize the parent/child tags relationships
     */
    protected void addLinks() {
        int numtags = this.getDefaultTableSize();
        // The table is square and indexed [parentID][childID]. With the default size 150, tag IDs
        // 0 to 149 can be linked.
        this.dataTable = new boolean[numtags][];

        for (int i = 0; i < numtags; i++) {
            this.dataTable[i] = new boolean[numtags];
        }

        // addLink() checks against tableSize, so it must be set before any link is added. An
        // override of addLinks() must also allocate the table and set this first.
        this.tableSize = numtags;

        // Define the legal parent/child relationships
        this.addLink(WmiModelTag.DOCUMENT, WmiModelTag.PARAGRAPH);
        this.addLink(WmiModelTag.PARAGRAPH, WmiModelTag.TEXT);
        this.addLink(WmiModelTag.PARAGRAPH, WmiModelTag.PLOT);
        this.addLink(WmiModelTag.PARAGRAPH, WmiModelTag.MATH);
        // A metatag wrapper is never checked as a child itself. Its children are checked against
        // the paragraph instead, so it may only hold children the paragraph accepts directly.
        this.addLink(WmiModelTag.PARAGRAPH, WmiModelTag.METATAG_WRAPPER);
        this.addLink(WmiModelTag.METATAG_WRAPPER, WmiModelTag.TEXT);
        this.addMathLinks(WmiModelTag.MATH);
        this.addMathLinks(WmiModelTag.MATH_FRAC);
        this.addMathLinks(WmiModelTag.MATH_NROOT);
        this.addMathLinks(WmiModelTag.MATH_OVER);
        this.addMathLinks(WmiModelTag.MATH_ROW);
        this.addMathLinks(WmiModelTag.MATH_SQUARE_ROOT);
        this.addMathLinks(WmiModelTag.MATH_SUB_SUP);
        this.addMathLinks(WmiModelTag.MATH_SUBSCRIPT);
        this.addMathLinks(WmiModelTag.MATH_SUPERSCRIPT);
        this.addMathLinks(WmiModelTag.MATH_TABLE_CELL);
        this.addMathLinks(WmiModelTag.MATH_UNDER);
        this.addMathLinks(WmiModelTag.MATH_UNDER_OVER);
        this.addMathLinks(WmiModelTag.MATH_FENCED);
        this.addMathLinks(WmiModelTag.MATH_STYLE);
        this.addLink(WmiModelTag.MATH_TABLE,
                WmiModelTag.MATH_TABLE_ROW);
        this.addLink(WmiModelTag.MATH_TABLE_ROW,
                WmiModelTag.MATH_TABLE_CELL);
        this.addWrapperType(WmiModelTag.METATAG_WRAPPER);
    }

    protected void addPostDeleteMergePermissions() {
        int numtags = this.getDefaultTableSize();
        this.postDeleteMergePermission = new boolean[numtags];

        this.addPostDeletePermission(WmiModelTag.TEXT);
        this.addPostDeletePermission(WmiModelTag.PARAGRAPH);
    }

    protected void addPostDeletePermission(WmiModelTag tag) {
        this.postDeleteMergePermission[tag.getID()] = true;
    }

    public boolean hasPostDeletePermission(WmiModelTag tag) {
        return this.postDeleteMergePermission[tag.getID()];
    }

    /**
     * Every math container accepts the same set of math children. A container listed here also
     * becomes a valid child of the others.
     */
    protected void addMathLinks(WmiModelTag parent) {
        this.addLink(parent, WmiModelTag.MATH_ACTION);
        this.addLink(parent, WmiModelTag.MATH_FENCED);
        this.addLink(parent, WmiModelTag.MATH_FRAC);
        this.addLink(parent, WmiModelTag.MATH_IDENTIFIER);
        this.addLink(parent, WmiModelTag.MATH_NROOT);
        this.addLink(parent, WmiModelTag.MATH_NUMERIC);
        this.addLink(parent, WmiModelTag.MATH_OPERATOR);
        this.addLink(parent, WmiModelTag.MATH_OVER);
        this.addLink(parent, WmiModelTag.MATH_ROW);
        this.addLink(parent, WmiModelTag.MATH_SPACE);
        this.addLink(parent, WmiModelTag.MATH_SQUARE_ROOT);
        this.addLink(parent, WmiModelTag.MATH_STRING);
        this.addLink(parent, WmiModelTag.MATH_STYLE);
        this.addLink(parent, WmiModelTag.MATH_SUB_SUP);
        this.addLink(parent, WmiModelTag.MATH_SUBSCRIPT);
        this.addLink(parent, WmiModelTag.MATH_SUBSCRIPT);
        this.addLink(parent, WmiModelTag.MATH_SUPERSCRIPT);
        this.addLink(parent, WmiModelTag.MATH_TABLE);
        this.addLink(parent, WmiModelTag.MATH_TEXT);
        this.addLink(parent, WmiModelTag.MATH_UNDER);
        this.addLink(parent, WmiModelTag.MATH_UNDER_OVER);
    }

    /**
     * This method is used to mark that the child model tag type is a valid child for the parent model tag type.
     * <p>
     * Note the <b>parent</b> and <b>child</b> may be interchanged, but the validator will not know that, it simply
     * matters that they are used in calls to {@link #isValid(WmiModelTag, WmiModelTag)} in a consistent manner with how
     * they were entered using this method.
     *
     * @param parent the parent WmiModelTag
     * @param child  the child WmiModelTag
     */
    protected void addLink(WmiModelTag parent, WmiModelTag child) {
        int parentID = parent.getID();
        int childID = child.getID();

        // Links with an ID outside the table are dropped without error, and isValid() then reports
        // them as invalid.
        if (parentID < this.tableSize && childID < this.tableSize)
            this.dataTable[parentID][childID] = true;
    }

    protected void addWrapperType(WmiModelTag wrapperTag) { this.wrapperTypes.add(wrapperTag); }
    
    /**
     * Determines if the relationship between the parent model tag type and the child model tag type is a valid one. The
     * caller of this method is responsible for entering the correct parent/child relationships at initialization.
     *
     * @param parent the WmiModelTag that would be the parent to the child tag
     * @param child  the WmiModelTag that would be the child of the parent tag
     * @return <code>true</code> if the <b>child</b> can be a child of the <b>parent</b>
     */
    public boolean isValid(WmiModelTag parent, WmiModelTag child) {
        boolean valid = false;
        int parentID = parent.getID();
        int childID = child.getID();

        if (parentID < this.tableSize && childID < this.tableSize) {
            valid = this.dataTable[parentID][childID];
        }

        return valid;
    }

    /**
     * Checks if the parent-child relationship between <code>WmiModel</code> parent and array of <code>WmiModel</code>
     * children is a valid one.
     * <p>
     * It is typically used to ensure that WmiModel tree node swapping does not put a WmiModel in a non-valid parent.
     *
     * @param parent The <code>WmiModel</code> whose relationship with its children <code>WmiModel</code>s is being
     *               tested
     * @param children The children <code>WmiModel</code>s of <code>WmiModel</code> parent
     * @return <code>true</code> if <code>WmiModel</code> parent can be a legal parent for each of the
     *           <code>WmiModel</code>s in the <code>children</code> array
     * @throws WmiNoReadAccessException if any <code>WmiModel</code> in the test data structure is locked
     */

    public boolean isValid(WmiModel parent, WmiModel[] children) throws WmiNoReadAccessException {
        boolean valid = true;
        WmiModelTag parentTag = parent.getTag();


        for (int i = 0; i < children.length; i++) {
            WmiModelTag childTag = children[i].getTag();

            // WrapperModel is used to hold in-place hierarchical data.
            // for each of these children then more children need to be added
            // and tested for the correct parent type.
            if (this.wrapperTypes.contains(childTag)) {
                WmiCompositeModel compChild = (WmiCompositeModel)children[i];

                for (int j = 0; j < compChild.getChildCount(); j++) {
                    if (!this.isValid(parentTag, compChild.getChild(j).getTag())) {
                        valid = false;
                        break;
                    }
                }
            } else {
                if (!this.isValid(parentTag, childTag)) {
                    valid = false;
                    break;
                }
            }
        }

        return valid;
    }
}
