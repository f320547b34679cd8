package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.BranchDag;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutVector;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

import java.util.HashMap;

/** The RtableTemplate class knows how to lay out rtables. 
  */
public class RtableTemplate implements SpecialFunctionTemplate {

    // Constants
    private static final String ARRAY_TYPE = "Array";
    /**
     * Written after the dimension count, so 2 dimensions give " 2-D ".
     */
    private static final String DIMENSION_STRING = "-D ";
    // Expression Sequence constants
    private static final int NAME_POS = 0;
    private static final int FUNCTION_POS = 1;
    private static final int FUNCTION_ARG_POS = 1;
    private static final int DATA_TYPE_POS = 1;
    private static final int OBJECT_TYPE_POS = 2;
    private static final int STORAGE_POS = 3;
    private static final int ORDER_POS = 4;
    /**
     * Argument 6 holds the number of dimensions, and the per-dimension sizes follow at 7, 8, and
     * so on, one per dimension.
     */
    private static final int DIMENSION_COUNT_POS = 6;
    private static final int UPPER_RANGE_POS = 1;
    // Statics
    private static MatrixTemplate matrixFormatter = new MatrixTemplate();
    private static VectorTemplate vectorFormatter = new VectorTemplate();
    /**
     * These maps are static, so every instance and every static helper reads and writes the same
     * ID tables, keyed by boxed Long ID values.
     */
    private static HashMap rtableMap = new HashMap();
    private static HashMap idTranslationMap = new HashMap();
    private static HashMap idAliasMap = new HashMap();

    /** Creates a <CODE>RtableTemplate</CODE>.
      */
    public RtableTemplate() {
        super();
    }

    /**
     * Applies this formatter to a <CODE>Dag</CODE> of type
     * <CODE>DagHelper.FUNCTION</CODE> to create a <CODE>LayoutBox</CODE>.
     *
     * @param formatter a copy of the top <CODE>LayoutFormatter</CODE> at
     * the time the instance on which this method is called was registered.
     * @param functionDag the Dag of type <CODE>DagHelper.FUNCTION</CODE>
     * to format.
     *
     * @param argumentArray an array holding the <CODE>Dag</CODE>s representing
     * the arguments to the <CODE>functionDag</CODE>. Note, the array is
     * <CODE>null</CODE> if the <CODE>functionDag</CODE> contains no
     * arguments.
     *
     * @return the <CODE>LayoutBox</CODE> which is built by formatting
     *  <CODE>functionDag</CODE>.
     */
    @Override
    public LayoutBox apply(LayoutFormatter formatter, Dag functionDag, Dag[] argumentArray) {
        LayoutBox box = null;

        if (argumentArray != null) {
            Dag idDag = null;

            // With a single argument, idDag stays null and nothing is built, because argument 1 is
            // read below.
            if (argumentArray.length > 1) {
                idDag = argumentArray[NAME_POS];
            }

            if (idDag != null) {
                // Type 2 is an integer Dag
                if (idDag.getType() == MapleNumbers.INTPOS_CASE) {
                    // Parse the ID out of the Dag
                    long idFromDag = Long.parseLong(idDag.getData());

                    // Add the ID to the map.
                    addRtableID(idFromDag, functionDag);
                }

                // Only reached when there are at least two arguments, so index 1 exists.
                Dag exprseqDag = argumentArray[FUNCTION_POS];

                if (exprseqDag.getType() == MapleNumbers.FUNCTION_CASE) {
                    String exprseqArg = exprseqDag.getChild(NAME_POS).getData();
                    Dag exprseqDagArgument = exprseqDag.getChild(FUNCTION_POS);
                    // If child 1 is not a branch, or the name is neither MATRIX nor VECTOR, box
                    // stays null.
                    Dag[] matrixArrayArgument = (exprseqDagArgument instanceof BranchDag) ?
                    	((BranchDag) exprseqDagArgument).getChildrenAsArray() : null;

                    if (matrixArrayArgument != null) {
                        if (exprseqArg.equals("MATRIX")) {
                            box = matrixFormatter.apply(formatter, functionDag, matrixArrayArgument);
                        } else if (exprseqArg.equals("VECTOR")) {
                            box = vectorFormatter.apply(formatter, functionDag, matrixArrayArgument);
                        }
                    }
                } else if (argumentArray.length > DIMENSION_COUNT_POS) {
                    LayoutBox dimensionBox = createDimensionBox(formatter, argumentArray);

                    // A non-range dimension makes the whole result null, not just a partial box.
                    if (dimensionBox != null) {
                        // Stack the dimension and property boxes vertically
                        box = new DefaultLayoutBox();
                        box.addChild(dimensionBox);
                        box.addChild(createPropertyBox(formatter, argumentArray, DATA_TYPE_POS, "Data Type"));
                        box.addChild(createPropertyBox(formatter, argumentArray, STORAGE_POS, "Storage"));
                        box.addChild(createPropertyBox(formatter, argumentArray, ORDER_POS, "Order"));

                        // Anchors each row's north-west corner to the previous row's south-west
                        // corner, giving dimension, data type, storage and order from top to
                        // bottom.
                        for (int j = 1; j < box.numChildren(); j++) {
                            box.addLayoutAnchor(new LayoutAnchor(j - 1, LayoutVector.SOUTHWEST, j, LayoutVector.NORTHWEST));
                        }

                        box.applyLayout();
                        // Centres the stack on the surrounding line; a height of 40 gives a
                        // baseline of 20.
                        box.setBaseline(box.getHeight() / 2.0);

                        SelectionData sd = new SelectionData(SelectionData.SELECTABLE);
                        // ns[0] keeps its default 0, so the traversal is 0, 1, 2, 3, one entry per
                        // row.
                        int[] ns = new int[4];

                        ns[1] = 1;
                        ns[2] = 2;
                        ns[3] = 3;

                        int[] northSouthTraversal = ns;

                        sd.setStandardEastWestArray(box);
                        sd.setTraversalNorthSouth(northSouthTraversal);
                        box.setSelectionData(sd);

                        // Enclose in brackets.
                        box = BracketTemplate.apply(formatter, box, NotationLayoutBox.NB_VLBRACKET, NotationLayoutBox.NB_VRBRACKET);
                    }
                }
            }
        }

        return box;
    }

    /**
     * Creates a <CODE>LayoutBox</CODE> containing the dimensions and the
     * object type.
     *
     * @param formatter the Pretty Printer to use to create all layout boxes.
     * @param argumentsDag the array containing the Rtable arguments.
     *
     * @return a box containing the dimensions and object type, or
     * <CODE>null</CODE> if a dimension is not a range.
     */
    private LayoutBox createDimensionBox(LayoutFormatter formatter, Dag[] argumentsDag) {
        LayoutBox box = null;
        boolean error = false;
        Dag dimensionDag = argumentsDag[DIMENSION_COUNT_POS];
        Dag dataTypeDag = argumentsDag[OBJECT_TYPE_POS];
        // A null object type becomes the empty string, so the Array suffix is skipped.
        String objectType = (dataTypeDag != null) ? DagBuilder.lPrint(dataTypeDag) : "";
        // The count is parsed from the printed Dag, so text that is not an integer throws
        // NumberFormatException.
        int numberOfDimensions = Integer.parseInt(DagBuilder.lPrint(dimensionDag));
        StringBuffer sizeBuffer = new StringBuffer(" ");

        // With one dimension, argument 7 is printed whole. With more, each must be a range, and
        // only its upper bound is shown, so 1..3 and 1..4 give " 3 x 4". A count of 0 takes this
        // branch and adds nothing.
        if (numberOfDimensions != 1) {
            for (int dim = 1; dim <= numberOfDimensions; dim++) {
                Dag dimensionSizeDag = argumentsDag[DIMENSION_COUNT_POS + dim];

                // Type 35 is a range Dag
                if (dimensionSizeDag.getType() != MapleNumbers.RANGE_CASE) {
                    error = true;
                    // The partial text is dropped, because box stays null when error is set.
                    break;
                }

                Dag upperRangeDag = dimensionSizeDag.getChild(UPPER_RANGE_POS);

                sizeBuffer.append(DagBuilder.lPrint(upperRangeDag));

                if (dim < numberOfDimensions) {
                    sizeBuffer.append(" x ");
                }
            }
        } else {
            Dag dimensionSizeDag = argumentsDag[DIMENSION_COUNT_POS + 1];

            sizeBuffer.append(DagBuilder.lPrint(dimensionSizeDag));
        }

        // For an Array of 3 x 4 the final text is " 3 x 4 2-D  Array ". This suffix is added even
        // on error, but then it is never used.
        if (objectType.equals(ARRAY_TYPE)) {
            sizeBuffer.append(" ");
            sizeBuffer.append(numberOfDimensions);
            sizeBuffer.append(DIMENSION_STRING);
        }

        // Create a NotationLayoutBox.
        if (!error) {
            sizeBuffer.append(" ");
            sizeBuffer.append(objectType);
            sizeBuffer.append(" ");
            box = NotationLayoutBox.createCustomBox(formatter, sizeBuffer.toString());

            SelectionData sd = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

            box.setSelectionData(sd);
        }

        return box;
    }

    /** Creates a <CODE>NotationLayoutBox</CODE> containing the property
      * name and value.
      * @param argumentArray the array containing the Rtable arguments.
      * @see DefaultLayoutBox
      */
    private LayoutBox createPropertyBox(LayoutFormatter formatter, Dag[] argumentArray, int propertyPosition, String propertyName) {
        StringBuffer buffer = new StringBuffer(" ");
        buffer.append(propertyName);
        buffer.append(": ");

        // When the property is absent only the label is shown, for example " Storage: ".
        if (argumentArray.length > propertyPosition) {
            buffer.append(DagBuilder.lPrint(argumentArray[propertyPosition]));
            buffer.append(" ");
        }

        LayoutBox box = NotationLayoutBox.createCustomBox(formatter, buffer.toString());
        SelectionData sd = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

        box.setSelectionData(sd);

        return box;
    }

    /** Helper method to correct an ID for rendering purposes.
      */
    public static long getCorretedRTableID(long rtableID) {
        // Use the alias if the ID itself is no longer in the Rtable map.
        long correctedRTableID = rtableID;
        Long iRTableID = new Long(rtableID);
        // An alias is followed only when the ID itself is no longer mapped, and only one step. The
        // ID returned need not be in rtableMap.
        if (!rtableMap.containsKey(iRTableID) && idAliasMap.containsKey(iRTableID)) {
            correctedRTableID = ((Long) idAliasMap.get(iRTableID)).longValue();
        }
        return correctedRTableID;
    }

    /** Adds an ID to the internal map using a Dag from which to build the Rtable.
      */
    private void addRtableID(long idFromDag, Dag functionDag) {
        Long iIdFromDag = new Long(idFromDag);

        // First check if there's an ID that has been replaced, and
        // use that entry ID instead if it is found.
        if (idTranslationMap.containsKey(iIdFromDag)) {
            // A translation was stored before this ID arrived. The old ID is aliased to the new
            // one, and the Dag is rewritten and mapped under the new ID.
            Long aliasID = (Long) idTranslationMap.get(iIdFromDag);

            idAliasMap.put(iIdFromDag, aliasID);
            // From here on the new ID is the key used for rtableMap.
            iIdFromDag = aliasID;

            // Write the new ID into the Dag and map it
            if (iIdFromDag != null) {
                RtableTemplate.updateRTableID(functionDag, iIdFromDag.longValue());
                rtableMap.put(iIdFromDag, functionDag);
            }

            // Remove the ID from the ID translation map
            idTranslationMap.remove(new Long(idFromDag));
        }

        // Add the ID to the map.
        rtableMap.put(iIdFromDag, functionDag);
    }

    /** Helper method to determine if the ID is in the Rtable map.
      */
    public static boolean containsRTableID(long id) {
        return rtableMap.containsKey(new Long(id));

    }

    /** Helper method to remove an ID from the Rtable map.
      */
    public static void release(long id) {
        // Translations in idTranslationMap, and aliases that point to this ID, are left in place.
        Long iId = new Long(id);
        // Remove the ID from the Rtable and alias maps
        rtableMap.remove(iId);
        idAliasMap.remove(iId);
    }

    /** Helper method to help to translate between old and new IDs.
      */
    public static void addRTableTranslation(long oldID, long newID) {
        // A known ID is rewritten at once. An unknown one is stored so that addRtableID can apply
        // it when that ID is later seen.
        if (RtableTemplate.containsRTableID(oldID)) {
            // First, find the Dag stored under the old ID.
            Long iOldID = new Long(oldID);
            Long iNewID = new Long(newID);
            Dag originalDag = (Dag) rtableMap.get(iOldID);

            // If it's found:
            if (originalDag != null) {
                // Update the old ID in the dag
                RtableTemplate.updateRTableID(originalDag, newID);
                // Remove old instance, from the rtable map.
                rtableMap.remove(iOldID);
                // Alias the old ID to the new one and map the Dag under the new ID.
                idAliasMap.put(iOldID, iNewID);
                // After this, getCorretedRTableID(oldID) returns newID.
                rtableMap.put(iNewID, originalDag);
            }
        }
        // If the old instance isn't found, add the old and the new ID to the map of translations
        // so that we can pick it up when it comes down the pipe.
        else {
            // A later translation for the same old ID replaces the earlier one.
            idTranslationMap.put(new Long(oldID), new Long(newID));
        }
    }

    /** Updates the ID portion of the Dag Expseq.
    * @param functionDag  the DAG to use to update the ID.
    * @param newID the ID to replace the DAG's ID.
    */
    public static void updateRTableID(Dag functionDag, long newID) {
        // Child 1 of the function is the argument sequence; its first
        // element holds the ID. getChild() returns the same Dag so we can
        // directly update it in here.
        Dag expseq = functionDag.getChild(FUNCTION_POS);

        // The ID is stored as decimal text in a type 2 Dag, the form apply() parses back with
        // Long.parseLong.
        expseq.setChild(NAME_POS, Dag.createDag(MapleNumbers.INTPOS_CASE, null, Long.toString(newID), false));
    }
}
