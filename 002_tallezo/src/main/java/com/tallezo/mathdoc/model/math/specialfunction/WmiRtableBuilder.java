/*
 * Builds document math models for rtable calls and turns those models back into rtable dags.
 * createSpecialFunctionModel reads the call's argument sequence. With four or more arguments it
 * renders a read-only, bracketed four-row summary of size, data type, storage and order. Otherwise
 * it renders the data expression and picks a matrix, vector or array semantics from the type
 * argument. Either result is wrapped in a math action model that holds the rtable id, and the
 * nested semantics classes walk the model layout built here and read that id back through
 * getRtableId, so builder indices and reader indices must stay in step.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.model.math.WmiImpliedSemantics;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathActionModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

/**
 * Argument positions read by this builder: 0 holds the id, 1 the data expression (short form) or
 * data type (summary form), 2 the type name, 3 storage, 4 order, 6 the dimension count, and 7
 * onward one range per dimension.
 */
public class WmiRtableBuilder extends WmiAbstractSpecialFunctionBuilder
{
	/**
	 * Action type stored on the wrapper for the summary form; short forms get
	 * RTABLE_ADDRESS_ACTION instead.
	 */
	static public final String BROWSE_RTABLE_ACTION_TYPE = "browsertable";
	static public final String RTABLE_ADDRESS_ACTION = "rtableaddress";
	/**
	 * Attribute key under which the wrapper keeps the id string; getRtableId reads it back.
	 */
	static public final String RTABLE_ID_ATTR_KEY = "rtableid";

	/**
	 * The range for dimension d sits at DIMENSION_COUNT_POS + d, so the first range is at argument
	 * 7.
	 */
	private static final int DIMENSION_COUNT_POS = 6;
	private static final int LOWER_RANGE_POS = 0;
	private static final int UPPER_RANGE_POS = 1;

	/**
	 * In the short form, child 1 is the data function and child 2 is the type, either a plain name
	 * or a tableref such as a vector with a row or column index.
	 */
	private static final int FUNC_DAG_INDEX = 1;
	private static final int NAME_DAG_INDEX = 2;
	private static final int TYPE_DAG_INDEX_IN_TABLEREF = 1;
	/**
	 * Child 1 of the data function is its argument sequence; a sequence of exactly two entries
	 * marks a basis vector.
	 */
	private static final int EXP_SEQ_INDEX = 1;
	private static final int BASIS_LIST_INDEX_IN_EXP_SEQ = 1;

	/**
	 * Argument positions that supply the value column of the summary rows.
	 */
	private static final int RTABLE_ID_INDEX = 0;
	private static final int DATA_TYPE_INDEX = 1;
	private static final int ARRAY_TYPE_INDEX = 2;
	private static final int STORAGE_TYPE_INDEX = 3;
	private static final int ORDER_TYPE_INDEX = 4;
	// number of rows in the summary table
	private static final int RTABLE_SIZE = 4;

	/**
	 * Key labels shown in the first column of summary rows 1 to 3.
	 */
	private static final String DATA_TYPE_KEY = "Data Type: ";
	private static final String STORAGE_TYPE_KEY = "Storage: ";
	private static final String ORDER_TYPE_KEY = "Order: ";

	// shared semantics instances
	private static final WmiMathSemantics RTABLE_SEMANTICS = new WmiRTableWrapperSemantics();
	/**
	 * Semantics objects hold no state, so one instance is shared by every model built here.
	 */
	private static final WmiMathSemantics COLLAPSED_RTABLE_SEMANTICS = new WmiCollapsedRtableSemantics();

	// rtable semantics
	private static final WmiMathSemantics MATRIX_SEMANTICS = new WmiMatrixSemantics();
	private static final WmiMathSemantics ROW_VECTOR_SEMANTICS = new WmiRowVectorSemantics();
	private static final WmiMathSemantics COLUMN_VECTOR_SEMANTICS = new WmiColumnVectorSemantics();
	private static final WmiMathSemantics ARRAY_MATRIX_SEMANTICS = new WmiArrayMatrixSemantics();
	private static final WmiMathSemantics ARRAY_VECTOR_SEMANTICS = new WmiArrayVectorSemantics();
	/**
	 * Basis vectors get implied semantics rather than an rtable rebuild.
	 */
	private static final WmiMathSemantics BASIS_VECTOR_SEMANTICS = new WmiImpliedSemantics();

	private final static String MATRIX_NAME = "Matrix";
	private final static String ARRAY_NAME = "Array";
	/**
	 * Compared with the data of the data function's first child, which names the function.
	 */
	private final static String MATRIX_NAME_IN_DAG = "MATRIX";
	private final static String ROW_NAME = "row";
	private final static String COLUMN_NAME = "column";
	private final static String VECTOR_NAME = "Vector";
	private final static String VECTOR_NAME_IN_DAG = "VECTOR";

	/**
	 * Child positions that the table and vector semantics expect inside the bracketed model, its
	 * inline, and each table cell.
	 */
	private static final int INDEX_OF_INLINE = 1;
	private static final int INDEX_OF_TABLE_IN_INLINE = 0;
	private static final int INDEX_OF_DATA_IN_TABLE_CELL = 0;

	/**
	 * Chooses summary or short form from the argument count, builds and tags the inner model, then
	 * always wraps it in an action model; the wrapper, not the inner model, carries the id and the
	 * action type.
	 */
	public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
	{
		boolean summaryForm = this.isSummaryForm(argParent);
		final Dag function = argParent.getChild(FUNC_DAG_INDEX);

		WmiMathModel model = null;

		if (!summaryForm) {
			// The data expression is rendered as ordinary math; only its semantics decide how it
			// converts back.
			model = WmiMathFactory.createMath(doc, function, context);
			if (argParent.getLength() >= 3) {
				final Dag nameDag = argParent.getChild(NAME_DAG_INDEX);
				// A length of zero means the type is a bare name such as Matrix or Array rather
				// than an indexed tableref.
				if (nameDag.getLength() == 0) {
					final String name = nameDag.getData();
					if (MATRIX_NAME.equals(name)) {
						setSemantics(model, MATRIX_SEMANTICS, MATRIX_NAME);
					} else if (ARRAY_NAME.equals(name)) {
						// For Array the shape comes from the data function's name: MATRIX gives
						// array-matrix semantics, VECTOR gives array-vector, and any other name
						// leaves the factory's semantics in place.
						final String functionName = function.getChild(0).getData();

						if (MATRIX_NAME_IN_DAG.equals(functionName)) {
							setSemantics(model, ARRAY_MATRIX_SEMANTICS, MATRIX_NAME);
						} else if (VECTOR_NAME_IN_DAG.equals(functionName)) {
							setSemantics(model, ARRAY_VECTOR_SEMANTICS, VECTOR_NAME);
						}
					}
				} else {
					final Dag expSeq = function.getChild(EXP_SEQ_INDEX);
					// Example: an argument sequence of length 2 makes isBasisVector true, and
					// either row or column then uses the basis semantics.
					final boolean isBasisVector = expSeq.getLength() == BASIS_LIST_INDEX_IN_EXP_SEQ + 1;
					final Dag typeDag = nameDag.getChild(TYPE_DAG_INDEX_IN_TABLEREF);
					// The type's index sequence holds the orientation name; any value other than
					// row is treated as a column.
					final String type = typeDag.getChild(0).getData();

					if (ROW_NAME.equals(type)) {
						if (isBasisVector) {
							setSemantics(model, BASIS_VECTOR_SEMANTICS, VECTOR_NAME);
						} else {
							setSemantics(model, ROW_VECTOR_SEMANTICS, "RowVector");
						}
					} else {
						if (isBasisVector) {
							setSemantics(model, BASIS_VECTOR_SEMANTICS, VECTOR_NAME);
						} else {
							setSemantics(model, COLUMN_VECTOR_SEMANTICS, "ColVector");
						}
					}
				}
			} else {
				// With fewer than three arguments there is no type argument, so column-vector
				// semantics are the default.
				setSemantics(model, COLUMN_VECTOR_SEMANTICS, "ColVector");
			}
		} else {
			final WmiModel rows[] = new WmiModel[RTABLE_SIZE];

			WmiMathTableModel tmodel = new WmiMathTableModel(doc);

			// The size row uses the type argument as its value, and its key column is the computed
			// size text.
			rows[0] = this.createArraySizeRow(doc, argParent, context, "", ARRAY_TYPE_INDEX);
			rows[1] = this.createKeyValueRow(doc, argParent, context, DATA_TYPE_KEY, DATA_TYPE_INDEX);
			rows[2] = this.createKeyValueRow(doc, argParent, context, STORAGE_TYPE_KEY, STORAGE_TYPE_INDEX);
			rows[3] = this.createKeyValueRow(doc, argParent, context, ORDER_TYPE_KEY, ORDER_TYPE_INDEX);

			try {
				// Inserts all four rows into the empty table at position 0; failures are only
				// logged, leaving the table as the insert left it.
				tmodel.replaceChildren(rows, 0, 0);
			} catch (WmiNoWriteAccessException ex) {
				WmiErrorLog.log(ex);
			} catch (WmiModelIndexOutOfBoundsException ex) {
				WmiErrorLog.log(ex);
			}

			// Read-only is set after adding brackets so the bracket tokens are locked too; the
			// collapsed semantics go on the bracketed model, which is the shape
			// WmiCollapsedRtableSemantics walks.
			model = WmiMathFactory.addBrackets(tmodel, "[", "]", context);
			this.setReadOnly(model);
			model.setSemantics(COLLAPSED_RTABLE_SEMANTICS);
		}

		// wrap in a math action model
		model = new WmiMathActionModel(doc, model);

		// add the action information
		model.addAttribute("actiontype", summaryForm ? BROWSE_RTABLE_ACTION_TYPE : RTABLE_ADDRESS_ACTION);

		// The id is kept as the dag's data string, not parsed, and becomes the wrapper's rtableid
		// attribute.
		final Dag idDag = argParent.getChild(RTABLE_ID_INDEX);
		final String idData = idDag.getData();
		model.addAttribute(RTABLE_ID_ATTR_KEY, idData);

		if (model != null) {
			model.setSemantics(RTABLE_SEMANTICS);
		}

		return model;
	}

	/**
	 * Sets the conversion semantics and, only when the attribute set is a math attribute set, also
	 * records the typesetting semantics name and writes the set back.
	 */
	private void setSemantics(WmiMathModel model, WmiMathSemantics semantics, String typesetSemantics) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		model.setSemantics(semantics);

		// If we also get typesetting semantics, add those as well
		final WmiAttributeSet attrs = model.getAttributes();

		if (attrs instanceof WmiMathAttributeSet) {
			attrs.addAttribute("Typesetting:-msemantics", typesetSemantics);
			model.setAttributes(attrs);
		}
	}

	/**
	 * Example: a sequence of length 4 exceeds RTABLE_SIZE - 1 = 3, so it is a summary form.
	 */
	private boolean isSummaryForm(Dag rtableExpSeqDag)
	{
		// result of isSummary form is false if there are three or fewer arguments
		if (rtableExpSeqDag.getLength() > RTABLE_SIZE - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Set READ_ONLY attribute on this model and all children
	 * 
	 * @param model
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	private void setReadOnly(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Applied depth first, so every descendant of a composite is marked as well.
		model.addAttribute(WmiFontAttributeSet.READ_ONLY_KEY, Boolean.TRUE);
		if (model instanceof WmiCompositeModel) {
			WmiCompositeModel c = (WmiCompositeModel) model;
			for (int i = 0; i < c.getChildCount(); i++) {
				this.setReadOnly(c.getChild(i));
			}
		}
	}

	/**
	 * Builds the size-and-type row whose key column is the size text. Example: two ranges 1..3 and
	 * 1..4 give " 3 x 4 " for a Matrix and " 1..3 x 1..4 " for an Array; a single range 1..5 gives
	 * " 1..5 ". The row's value column is the argument at validIndex.
	 */
	private WmiModel createArraySizeRow(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context, String key, int validIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
	{
		boolean error = false;

		final Dag dimensionDag = argParent.getChild(DIMENSION_COUNT_POS);
		// The count is printed and parsed, so a count that does not print as a decimal integer
		// makes parseInt throw NumberFormatException.
		final int numberOfDimensions = Integer.parseInt(DagBuilder.lPrint(dimensionDag));

		final StringBuffer sizes = new StringBuffer(" ");
		// Only Array types show lower bounds, since the reader assumes a lower bound of 1 when
		// none is shown.
		final boolean isArray = ARRAY_NAME.equals(argParent.getChild(validIndex).getData());
		if (numberOfDimensions != 1) {
			for (int dim = 1; dim <= numberOfDimensions; dim++) {

				final Dag range = argParent.getChild(DIMENSION_COUNT_POS + dim);

				// A non-range entry stops the loop, leaving the size text with only the dimensions
				// read so far.
				if (range.getType() != MapleNumbers.RANGE_CASE) {
					error = true;
					break;
				} else {
					final Dag lower = range.getChild(LOWER_RANGE_POS);
					final Dag upper = range.getChild(UPPER_RANGE_POS);
					if (isArray) {
						sizes.append(DagBuilder.lPrint(lower));
						sizes.append("..");
					}
					sizes.append(DagBuilder.lPrint(upper));

					// The separator " x " is what the collapsed semantics split on to count
					// dimensions.
					if (dim < numberOfDimensions) {
						sizes.append(" x ");
					}
				}
			}
		} else {
			// single dimension: print the whole range entry
			final Dag range = argParent.getChild(DIMENSION_COUNT_POS + 1);
			// With one dimension the whole range is printed, lower bound included, whatever the
			// type.
			sizes.append(DagBuilder.lPrint(range));
		}

		// Padding on both ends is removed again by trim when the text is parsed back.
		sizes.append(" ");

		return this.createKeyValueRow(doc, argParent, context, sizes.toString(), validIndex);
	}

	/**
	 * Returns a table row holding one cell whose inline has the key as an identifier token at
	 * position 0 and the rendered argument at position 1; getModelForRowAndIdentifier walks
	 * exactly this row, cell, inline path.
	 */
	private WmiModel createKeyValueRow(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context, String key, int validIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
	{
		WmiModel data[] = new WmiModel[2];

		data[0] = WmiMathFactory.createMathIdentifierToken(doc, key, context);
		data[1] = WmiMathFactory.createMath(doc, argParent.getChild(validIndex), context);

		final WmiInlineMathModel rowData = new WmiInlineMathModel(doc, data);
		final WmiMathTableModel.WmiMathTableDataModel thisRow = new WmiMathTableModel.WmiMathTableDataModel(doc, rowData);

		return new WmiMathTableModel.WmiMathTableRowModel(doc, thisRow);
	}

	/**
	 * Returns the id stored on the nearest math action ancestor, or "0" when there is none.
	 */
	public static String getRtableId(WmiModel model) throws WmiNoReadAccessException
	{
		// get id from math action ancestor
		// since it may be an rtable inside many layers of transfer models, we
		// have to strip these away before finding
		// the action model

		WmiModel firstNonTransferChild = model;
		// Descends through first children while the model is a non-empty transfer model, so nested
		// transfer wrappers do not hide the action ancestor.
		while (firstNonTransferChild instanceof WmiTransferModel && ((WmiTransferModel) firstNonTransferChild).getChildCount() != 0) {
			firstNonTransferChild = ((WmiTransferModel) firstNonTransferChild).getChild(0);
		}
		final WmiModel action = WmiModelUtil.findAncestorOfTag(firstNonTransferChild, WmiModelTag.MATH_ACTION);

		String id = "0";
		if (action != null) {
			final WmiAttributeSet attrs = action.getAttributesForRead();
			id = (String) attrs.getAttribute(RTABLE_ID_ATTR_KEY);
		}

		return id;
	}

	/**
	 * Semantics of the action wrapper: conversion is delegated to its first child, the inner model
	 * built by createSpecialFunctionModel; a model that is not composite fails the cast.
	 */
	public static class WmiRTableWrapperSemantics implements WmiMathSemantics
	{
		public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException
		{
			Dag answer = null;
			final WmiCompositeModel composite = (WmiCompositeModel) model;
			answer = ((WmiMathModel) composite.getChild(0)).toDag();

			return answer;
		}
	}

	/**
	 * Rebuilds a full rtable call from the summary table by reading each row's text back and
	 * placing it at the same argument position the builder read it from.
	 */
	public static class WmiCollapsedRtableSemantics implements WmiMathSemantics
	{
		// index in collapsed rtable
		private static final int INDEX_OF_TABLE = 1;

		/**
		 * Row and inline positions matching the rows created in createSpecialFunctionModel: row 0
		 * holds size at 0 and type at 1; rows 1 to 3 hold their values at 1.
		 */
		private static final int INDEX_OF_SIZE_AND_TYPE_ROW = 0;
		private static final int INDEX_OF_TYPE_IN_INLINE = 1;
		private static final int INDEX_OF_SIZE_IN_INLINE = 0;

		private static final int INDEX_OF_DATA_TYPE_ROW = 1;
		private static final int INDEX_OF_DATA_TYPE_IN_INLINE = 1;

		private static final int INDEX_OF_STORAGE_ROW = 2;
		private static final int INDEX_OF_STORAGE_IN_INLINE = 1;

		private static final int INDEX_OF_ORDER_ROW = 3;
		private static final int INDEX_OF_ORDER_IN_INLINE = 1;

		/**
		 * A composite type is read as the type name at child 0 and an inline holding the subtype
		 * at child 1.
		 */
		private static final int INDEX_OF_TYPE_IN_SUBSCRIPT = 0;
		private static final int INDEX_OF_SUBTYPE_IN_SUBSCRIPT = 1;

		// number of rtable arguments before the ranges
		private static final int ARG_LENGTH_BEFORE_RANGES = 7;

		/**
		 * Argument positions of the rebuilt call, mirroring the builder's indices.
		 */
		private static final int ID_IN_DAG = 0;
		private static final int DATA_TYPE_IN_DAG = 1;
		private static final int TYPE_IN_DAG = 2;
		private static final int STORAGE_IN_DAG = 3;
		private static final int ORDER_IN_DAG = 4;
		private static final int LIST_IN_DAG = 5;
		private static final int DIMENTION_IN_DAG = 6;

		public Dag toDag(final WmiMathModel model) throws WmiNoReadAccessException
		{
			Dag answer = null;
			if (model != null && model.isComposite()) {
				// Child 1 of the bracketed model is the summary table.
				final WmiModel tableModel = ((WmiCompositeModel) model).getChild(INDEX_OF_TABLE);
				if (tableModel != null && tableModel.isComposite()) {
					final WmiCompositeModel table = (WmiCompositeModel) tableModel;

					final WmiModel sizeModel = this.getModelForRowAndIdentifier(INDEX_OF_SIZE_AND_TYPE_ROW, INDEX_OF_SIZE_IN_INLINE, table);
					if (sizeModel instanceof WmiTextModel) {
						final String sizeString = ((WmiTextModel) sizeModel).getText();

						if (sizeString != null) {
							// Example: " 3 x 4 " trims to "3 x 4" and splits into ["3", "4"],
							// giving two dimensions; " 1..5 " gives the single token "1..5".
							final String[] tokens = sizeString.trim().split("\\s*x\\s*");
							final int dimension = tokens.length;

							// Seven fixed arguments plus one range per dimension: for two
							// dimensions the array has nine slots.
							final Dag[] args = new Dag[ARG_LENGTH_BEFORE_RANGES + dimension];
							final String id = getRtableId(model);
							args[ID_IN_DAG] = WmiSemanticDagUtil.createIntpos(id);

							// A plain text type becomes a name, a composite type becomes an
							// indexed tableref, and anything else leaves the slot null.
							final WmiModel typeModel = this.getModelForRowAndIdentifier(INDEX_OF_SIZE_AND_TYPE_ROW, INDEX_OF_TYPE_IN_INLINE, table);
							args[TYPE_IN_DAG] = null;
							if (typeModel instanceof WmiTextModel) {
								final String typeString = ((WmiTextModel) typeModel).getText();
								args[TYPE_IN_DAG] = WmiSemanticDagUtil.createName(typeString);
							} else if (typeModel instanceof WmiCompositeModel) {
								args[TYPE_IN_DAG] = this.getArgWithSubType((WmiCompositeModel) typeModel);
							}
							args[DATA_TYPE_IN_DAG] = this.getNameDagForRowAndIdentifier(INDEX_OF_DATA_TYPE_ROW, INDEX_OF_DATA_TYPE_IN_INLINE, table);
							args[STORAGE_IN_DAG] = this.getNameDagForRowAndIdentifier(INDEX_OF_STORAGE_ROW, INDEX_OF_STORAGE_IN_INLINE, table);
							args[ORDER_IN_DAG] = this.getNameDagForRowAndIdentifier(INDEX_OF_ORDER_ROW, INDEX_OF_ORDER_IN_INLINE, table);
							// empty placeholder for the list argument
							args[LIST_IN_DAG] = Dag.createDag(MapleNumbers.LIST_CASE, null, null, false);
							// The list slot is always an empty list, since the summary does not
							// hold the data.
							args[DIMENTION_IN_DAG] = WmiSemanticDagUtil.createIntpos(Integer.toString(dimension));

							for (int i = 0; i < dimension; i++) {

								// A token without a dot has an implied lower bound of 1; otherwise
								// the text before the first dot is the lower bound and the text
								// after the two-character ".." is the upper. Example: "0..4" gives
								// 0 and 4, "3" gives 1 and 3.
								final int position = tokens[i].indexOf('.');
								String lower = null;
								String upper = null;
								if (position == -1) {
									lower = "1";
									upper = tokens[i];
								} else {
									lower = tokens[i].substring(0, position);
									upper = tokens[i].substring(position + 2);
								}

								final Dag[] rangeChildren = new Dag[2];
								// A lower bound of 1 reuses the shared constant dag instead of
								// building a new integer.
								if ("1".equals(lower)) {
									rangeChildren[LOWER_RANGE_POS] = DagConstants.ONE;
								} else {
									rangeChildren[LOWER_RANGE_POS] = WmiSemanticDagUtil.createIntpos(lower);
								}
								rangeChildren[UPPER_RANGE_POS] = WmiSemanticDagUtil.createIntpos(upper);

								args[ARG_LENGTH_BEFORE_RANGES + i] = Dag.createDag(MapleNumbers.RANGE_CASE, rangeChildren, null, false);
							}

							boolean success = true;
							// Slot 0, the id, is not checked; every other fixed slot must have
							// been filled, or no call is built.
							for (int i = 1; i < ARG_LENGTH_BEFORE_RANGES; i++) {
								if (args[i] == null) {
									success = false;
									break;
								}
							}
							if (success) {
								answer = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.RTABLE_FUNC_NAME, args);
							}
						}
					}
				}
			}
			// A null result, from any unexpected shape or empty slot, is passed with the model to
			// handleNullDag.
			answer = WmiSemanticDagUtil.handleNullDag(answer, model);

			return answer;
		}

		/**
		 * Builds a tableref such as a vector indexed by its orientation, from the type text at
		 * child 0 and the text inside the inline at child 1; returns null if any part has another
		 * shape.
		 */
		private Dag getArgWithSubType(final WmiCompositeModel compositeTypeModel) throws WmiNoReadAccessException
		{
			Dag answer = null;
			final WmiModel typeModel = compositeTypeModel.getChild(INDEX_OF_TYPE_IN_SUBSCRIPT);
			if (typeModel instanceof WmiTextModel) {
				final String typeString = ((WmiTextModel) typeModel).getText();
				final WmiModel inline = compositeTypeModel.getChild(INDEX_OF_SUBTYPE_IN_SUBSCRIPT);
				if (inline != null && inline.isComposite()) {
					final WmiModel subTypeModel = ((WmiCompositeModel) inline).getChild(INDEX_OF_TABLE_IN_INLINE);
					if (subTypeModel instanceof WmiTextModel) {
						final String subtypeString = ((WmiTextModel) subTypeModel).getText();
						final Dag[] exprSeqKids = new Dag[1];
						exprSeqKids[0] = WmiSemanticDagUtil.createName(subtypeString);
						final Dag[] tablerefDagKids = new Dag[TYPE_DAG_INDEX_IN_TABLEREF + 1];
						tablerefDagKids[0] = WmiSemanticDagUtil.createName(typeString);
						tablerefDagKids[TYPE_DAG_INDEX_IN_TABLEREF] = Dag.createDag(MapleNumbers.EXPSEQ_CASE, exprSeqKids, null, false);
						// Same structure the column and row vector semantics build: a name
						// followed by a one-entry expression sequence.
						answer = Dag.createDag(MapleNumbers.TABLEREF_CASE, tablerefDagKids, null, false);
					}
				}
			}
			return answer;
		}

		/**
		 * Returns a name dag for the text at the given row and inline position, or null when that
		 * child is not text.
		 */
		private Dag getNameDagForRowAndIdentifier(final int rowPosition, final int identifierPosition, final WmiCompositeModel table) throws WmiNoReadAccessException
		{
			Dag answer = null;
			final WmiModel model = this.getModelForRowAndIdentifier(rowPosition, identifierPosition, table);
			if (model instanceof WmiTextModel) {
				final String text = ((WmiTextModel) model).getText();
				answer = WmiSemanticDagUtil.createName(text);
			}
			return answer;
		}

		/**
		 * Follows table, row, cell at 0, inline at 0, then the requested inline child, returning
		 * null at the first step that is missing or not composite.
		 */
		private WmiModel getModelForRowAndIdentifier(final int rowPosition, final int identifierPosition, final WmiCompositeModel table) throws WmiNoReadAccessException
		{
			WmiModel answer = null;
			final WmiModel row = table.getChild(rowPosition);
			if (row != null && row.isComposite()) {
				final WmiModel cell = ((WmiCompositeModel) row).getChild(INDEX_OF_DATA_IN_TABLE_CELL);
				if (cell != null && cell.isComposite()) {
					final WmiModel inline = ((WmiCompositeModel) cell).getChild(INDEX_OF_TABLE_IN_INLINE);
					if (inline != null && inline.isComposite()) {
						answer = ((WmiCompositeModel) inline).getChild(identifierPosition);
					}
				}
			}
			return answer;
		}
	}

	/**
	 * Type argument is the name Matrix.
	 */
	public static class WmiMatrixSemantics extends WmiTableSemantics
	{
		protected Dag getFunctionType()
		{
			return Dag.createDag(MapleNumbers.NAME_CASE, null, MATRIX_NAME, false);
		}
	}

	/**
	 * Type argument is the name Array, for an array whose data function is MATRIX.
	 */
	public static class WmiArrayMatrixSemantics extends WmiTableSemantics
	{
		protected Dag getFunctionType()
		{
			return Dag.createDag(MapleNumbers.NAME_CASE, null, ARRAY_NAME, false);
		}
	}

	/**
	 * Type argument is a tableref of Vector indexed by column; column vectors are stored one
	 * element per table row, so they use the table walk.
	 */
	public static class WmiColumnVectorSemantics extends WmiTableSemantics
	{
		protected Dag getFunctionType()
		{
			final Dag[] expseqKids = new Dag[1];
			expseqKids[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, COLUMN_NAME, false);
			final Dag expseq = Dag.createDag(MapleNumbers.EXPSEQ_CASE, expseqKids, null, false);
			final Dag[] tablerefKids = new Dag[2];
			tablerefKids[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, VECTOR_NAME, false);
			tablerefKids[1] = expseq;
			return Dag.createDag(MapleNumbers.TABLEREF_CASE, tablerefKids, null, false);
		}
	}

	/**
	 * Converts a bracketed table to rtable(id, MATRIX(list of row lists), type), where subclasses
	 * supply the type argument; any row or cell that cannot be read makes the whole result null.
	 */
	public static abstract class WmiTableSemantics implements WmiMathSemantics
	{
		public Dag toDag(final WmiMathModel model) throws WmiNoReadAccessException
		{
			Dag rTable = null;
			boolean success = true;

			if (model != null && model.isComposite()) {

				// Child 1 of the bracketed model is the inline that holds the table.
				final WmiModel inline = ((WmiCompositeModel) model).getChild(INDEX_OF_INLINE);
				if (inline != null && inline.isComposite()) {

					// An empty identifier may come before the table in the inline; if so, the
					// table is at position 1 instead of 0.
					int indexOfTable = INDEX_OF_TABLE_IN_INLINE;
					if (WmiModelUtil.isEmptyIdentifierModel(((WmiCompositeModel) inline).getChild(indexOfTable))) {
						indexOfTable++;
					}

					final WmiModel tableModel = ((WmiCompositeModel) inline).getChild(indexOfTable);
					if (tableModel != null && tableModel.isComposite()) {
						final WmiCompositeModel table = (WmiCompositeModel) tableModel;

						// each child should be a row instance model.
						final int rowCount = table.getChildCount();
						// One list per table row, in row order; a non-composite row leaves its
						// slot null and marks failure.
						final Dag[] rowDags = new Dag[rowCount];
						for (int i = 0; i < rowCount; i++) {

							final WmiModel rowModel = table.getChild(i);
							if (rowModel != null && rowModel.isComposite()) {

								final WmiCompositeModel row = (WmiCompositeModel) rowModel;
								final int colCount = row.getChildCount();
								final Dag[] cellDags = new Dag[colCount];

								// cellDags is sized to this row's child count, which getCellDags
								// requires since it writes one slot per cell.
								if (!getCellDags(cellDags, row)) {
									success = false;
								}

								rowDags[i] = WmiSemanticDagUtil.createList(cellDags);
							} else {
								success = false;
							}
						}
						// create the row data list
						final Dag list = WmiSemanticDagUtil.createList(rowDags);
						// create the "MATRIX" function
						final Dag matrix = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.MATRIX_FUNC_NAME, list);
						// create integer based id
						final String id = getRtableId(model);
						// wrap with an rtable function and intpos argument
						final Dag intPos = WmiSemanticDagUtil.createIntpos(id);
						// Arguments are the id as a positive integer, the MATRIX call, and the
						// subclass's type argument.
						rTable = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.RTABLE_FUNC_NAME, intPos, matrix, this.getFunctionType());
						rTable = WmiSemanticDagUtil.handleNullDag(rTable, model);
					}
				}
			}

			// Any failure discards even a fully built call, so a partly readable table never
			// yields a partial matrix.
			if (!success) {
				rTable = null;
			}

			rTable = WmiSemanticDagUtil.handleNullDag(rTable, model);

			return rTable;
		}

		/**
		 * Returns the third argument of the rebuilt rtable call.
		 */
		protected abstract Dag getFunctionType();
	}

	/**
	 * Type argument is a tableref of Vector indexed by row.
	 */
	public static class WmiRowVectorSemantics extends WmiVectorSemantics
	{
		protected Dag getFunctionType()
		{
			final Dag[] expseqKids = new Dag[1];
			expseqKids[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, ROW_NAME, false);
			final Dag expseq = Dag.createDag(MapleNumbers.EXPSEQ_CASE, expseqKids, null, false);
			final Dag[] tablerefKids = new Dag[2];
			tablerefKids[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, VECTOR_NAME, false);
			tablerefKids[1] = expseq;
			return Dag.createDag(MapleNumbers.TABLEREF_CASE, tablerefKids, null, false);
		}
	}

	/**
	 * Type argument is the name Array, for an array whose data function is VECTOR.
	 */
	public static class WmiArrayVectorSemantics extends WmiVectorSemantics
	{
		protected Dag getFunctionType()
		{
			return Dag.createDag(MapleNumbers.NAME_CASE, null, ARRAY_NAME, false);
		}
	}

	/**
	 * Converts a bracketed one-row table to rtable(id, VECTOR(list), type), one list element per
	 * cell of the first row.
	 */
	public static abstract class WmiVectorSemantics implements WmiMathSemantics
	{
		public Dag toDag(final WmiMathModel model) throws WmiNoReadAccessException
		{
			Dag rTable = null;
			boolean success = true;

			if (model != null && model.isComposite()) {

				// Here child 1 of the bracketed model is the table itself, with no inline in
				// between.
				final WmiModel tableModel = ((WmiCompositeModel) model).getChild(1);
				if (tableModel != null && tableModel.isComposite()) {
					final WmiCompositeModel table = (WmiCompositeModel) tableModel;

					// each child should be a row instance model.
					final int rowCount = table.getChildCount();
					final Dag[] rowDags = new Dag[rowCount];
					// Only the first row is read; any later rows do not affect the result.
					final WmiModel rowModel = table.getChild(0);

					if (rowModel != null && rowModel.isComposite()) {

						final WmiCompositeModel row = (WmiCompositeModel) rowModel;
						final int colCount = row.getChildCount();
						final Dag[] cellDags = new Dag[colCount];

						if (!getCellDags(cellDags, row)) {
							success = false;
						}

						// create the row data list
						final Dag list = WmiSemanticDagUtil.createList(cellDags);
						// create the "VECTOR" function
						final Dag vector = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.VECTOR_FUNC_NAME, list);
						// create integer based id
						final String id = getRtableId(model);
						// wrap with an rtable function and intpos argument
						final Dag intPos = Dag.createDag(MapleNumbers.INTPOS_CASE, null, id, false);
						// The id dag is built directly as a positive-integer dag from the id
						// string.
						rTable = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.RTABLE_FUNC_NAME, intPos, vector, this.getFunctionType());
					}
				}
			}

			// A failed cell discards the result, which is then passed to handleNullDag like any
			// other null.
			if (!success) {
				rTable = null;
			}

			rTable = WmiSemanticDagUtil.handleNullDag(rTable, model);

			return rTable;
		}

		protected abstract Dag getFunctionType();
	}

	/**
	 * Writes the dag of each cell's first child into targetArray at the cell's column index and
	 * returns false if the row is not composite, a cell is not composite, or a cell has no first
	 * child; failed slots stay null. targetArray must have at least as many slots as the row has
	 * cells.
	 */
	public static boolean getCellDags(Dag[] targetArray, WmiModel rowModel) throws WmiNoReadAccessException
	{
		boolean success = true;
		if (rowModel != null && rowModel.isComposite()) {
			final WmiCompositeModel row = (WmiCompositeModel) rowModel;
			final int colCount = row.getChildCount();
			final Dag[] cellDags = new Dag[colCount];
			for (int j = 0; j < colCount; j++) {

				final WmiModel cell = row.getChild(j);
				if (cell != null && cell.isComposite()) {

					// The cell's first child must be a math model; any other model type fails the
					// cast.
					final WmiMathModel data = (WmiMathModel) ((WmiCompositeModel) cell).getChild(INDEX_OF_DATA_IN_TABLE_CELL);

					if (data != null) {
						targetArray[j] = data.toDag();
					} else {
						success = false;
					}
				} else {
					success = false;
				}
			}
		} else {
			success = false;
		}
		return success;
	}

}
