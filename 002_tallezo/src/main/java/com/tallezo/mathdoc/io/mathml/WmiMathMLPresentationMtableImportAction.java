/*
 * Turns MathML table markup into table models during import: the outer action builds a
 * WmiMathTableModel, and the nested actions build its rows, labeled rows and cells. In each
 * action, createModel makes the model, processAttributes copies the recognized attributes into a
 * fresh attribute set, and endAction asks the import parser to finish the table or cell. String
 * values are lowercased, and a few table options become Boolean objects. At table level, each
 * attribute present also sets its own modified flag on the model.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.io.xml.WmiXMLBlockImportAction;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMtableImportAction extends WmiMathMLImportAction {
    /**
     * Takes the document's write lock while the table is constructed, and the finally block
     * releases it whether or not the constructor throws.
     */
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathTableModel m = null;
        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathTableModel(doc);
        }
        finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        super.processAttributes(parser, source, model);
        // A new attribute set is filled here and handed to the model at the end, rather than
        // editing the model's current set in place.
        WmiMathTableModel.WmiMathTableAttributeSet attrs = new WmiMathTableModel.WmiMathTableAttributeSet();
        String align = source.getValue("align");
        // Every table attribute follows the same pattern: only present attributes are stored,
        // lowercased, so align="Center" is kept as "center", and the matching modified flag is
        // set. The cast requires the model to be a WmiAbstractArrayCompositeMathModel.
        if (align != null) {
            attrs.addAttribute("align", align.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ALIGN_FLAG);
        }
        String rowAlign = source.getValue("rowalign");
        if (rowAlign != null) {
            attrs.addAttribute("rowalign", rowAlign.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ROW_ALIGN_FLAG);
        }
        String columnAlign = source.getValue("columnalign");
        if (columnAlign != null) {
            attrs.addAttribute("columnalign", columnAlign.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.COLUMN_ALIGN_FLAG);
        }
        String groupAlign = source.getValue("groupalign");
        if (groupAlign != null) {
            attrs.addAttribute("groupalign", groupAlign.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.GROUP_ALIGN_FLAG);
        }
        String alignmentScope = source.getValue("alignmentscope");
        if (alignmentScope != null) {
            // new Boolean(String) yields true only for "true" in any letter case, so
            // alignmentscope="TRUE" gives true while "1" or "yes" gives false.
            attrs.addAttribute("alignmentscope", new Boolean(alignmentScope.toLowerCase()));
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ALIGNMENT_SCOPE_FLAG);
        }
        String columnWidth = source.getValue("columnwidth");
        if (columnWidth != null) {
            attrs.addAttribute("columnwidth", columnWidth.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.COLUMN_WIDTH_FLAG);
        }
        String width = source.getValue("width");
        // Width is stored like the other attributes but sets no modified flag.
        if (width != null) {
            attrs.addAttribute("width", width.toLowerCase());
        }
        String rowSpacing = source.getValue("rowspacing");
        if (rowSpacing != null) {
            attrs.addAttribute("rowspacing", rowSpacing.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ROW_SPACING_FLAG);
        }
        String colSpacing = source.getValue("columnspacing");
        if (colSpacing != null) {
            attrs.addAttribute("columnspacing", colSpacing.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.COLUMN_SPACING_FLAG);
        }
        String rowLines = source.getValue("rowlines");
        if (rowLines != null) {
            attrs.addAttribute("rowlines", rowLines.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ROW_LINES_FLAG);
        }
        String colLines = source.getValue("columnlines");
        if (colLines != null) {
            attrs.addAttribute("columnlines", colLines.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.COLUMN_LINES_FLAG);
        }
        String frame = source.getValue("frame");
        if (frame != null) {
            attrs.addAttribute("frame", frame.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.FRAME_FLAG);
        }
        String frameSpacing = source.getValue("framespacing");
        if (frameSpacing != null) {
            attrs.addAttribute("framespacing", frameSpacing.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.FRAME_SPACING_FLAG);
        }
        String equalRows = source.getValue("equalrows");
        if (equalRows != null) {
            // Same Boolean rule as alignmentscope: only a case-insensitive "true" gives true, and
            // equalcolumns and displaystyle below behave the same way.
            attrs.addAttribute("equalrows", new Boolean(equalRows.toLowerCase()));
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.EQUAL_ROWS_FLAG);
        }
        String equalCols = source.getValue("equalcolumns");
        if (equalCols != null) {
            attrs.addAttribute("equalcolumns", new Boolean(equalCols.toLowerCase()));
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.EQUAL_COLUMNS_FLAG);
        }
        String displayStyle = source.getValue("displaystyle");
        if (displayStyle != null) {
            attrs.addAttribute("displaystyle", new Boolean(displayStyle.toLowerCase()));
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.DISPLAY_STYLE_FLAG);
        }
        String side = source.getValue("side");
        if (side != null) {
            attrs.addAttribute("side", side.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SIDE_FLAG);
        }
        String minLabelSpacing = source.getValue("minlabelspacing");
        if (minLabelSpacing != null) {
            attrs.addAttribute("minlabelspacing", minLabelSpacing.toLowerCase());
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.MIN_LABEL_SPACING_FLAG);
        }
        model.setAttributes(attrs);
    }

    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // With no parser nothing happens, not even the superclass end step; otherwise the table is
        // updated first and the base end step runs after it.
        if (parser != null) {
            try {
                ((WmiMathMLImportParser)parser).updateTableModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                // An index error from the update is only logged, so import continues and
                // super.endAction still runs.
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }

    /**
     * Builds a table row model and records its rowalign, columnalign and groupalign, lowercased;
     * unlike the table action, it sets no modified flags.
     */
    public static class WmiMathMLPresentationMtrImportAction extends WmiXMLBlockImportAction {
        public WmiModel createModel(WmiMathDocumentModel doc) {
            return new WmiMathTableModel.WmiMathTableRowModel(doc);
        }

        public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            super.processAttributes(parser, source, model);
            WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet attrs = new WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet();
            String rowAlign = source.getValue("rowalign");
            if (rowAlign != null) {
                attrs.addAttribute("rowalign", rowAlign.toLowerCase());
            }
            String columnAlign = source.getValue("columnalign");
            if (columnAlign != null) {
                attrs.addAttribute("columnalign", columnAlign.toLowerCase());
            }
            String groupAlign = source.getValue("groupalign");
            if (groupAlign != null) {
                attrs.addAttribute("groupalign", groupAlign.toLowerCase());
            }
            model.setAttributes(attrs);
        }
    }

    /**
     * Shares the row attribute handling and end step, and differs only in the model it creates, a
     * labeled row.
     */
    public static class WmiMathMLPresentationMlabeledtrImportAction extends WmiMathMLPresentationMtrImportAction {
        public WmiModel createModel(WmiMathDocumentModel doc) {
            return new WmiMathTableModel.WmiMathTableLabeledRowModel(doc);
        }
    }

    public static class WmiMathMLPresentationMtdImportAction extends WmiXMLBlockImportAction {
        public WmiModel createModel(WmiMathDocumentModel doc) {
            // Each cell gets its own new inline math model as content.
            return new WmiMathTableModel.WmiMathTableDataModel(doc, new WmiInlineMathModel(doc));
        }

        public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            super.processAttributes(parser, source, model);
            WmiMathTableModel.WmiMathTableDataModel.WmiMathTableDataAttributeSet attrs = new WmiMathTableModel.WmiMathTableDataModel.WmiMathTableDataAttributeSet();
            String rowAlign = source.getValue("rowalign");
            if (rowAlign != null) {
                attrs.addAttribute("rowalign", rowAlign.toLowerCase());
            }
            String columnAlign = source.getValue("columnalign");
            if (columnAlign != null) {
                attrs.addAttribute("columnalign", columnAlign.toLowerCase());
            }
            String groupAlign = source.getValue("groupalign");
            if (groupAlign != null) {
                attrs.addAttribute("groupalign", groupAlign.toLowerCase());
            }
            // Spans are kept as lowercased strings and no number is parsed here, so rowspan="2" is
            // stored as the text "2".
            String rowSpan = source.getValue("rowspan");
            if (rowSpan != null) {
                attrs.addAttribute("rowspan", rowSpan.toLowerCase());
            }
            String columnSpan = source.getValue("columnspan");
            if (columnSpan != null) {
                attrs.addAttribute("columnspan", columnSpan.toLowerCase());
            }
            model.setAttributes(attrs);
        }

        /**
         * Same order and error handling as the table's endAction, but it finishes a cell through
         * updateTableDataModel.
         */
        public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            if (parser != null) {
                try {
                    ((WmiMathMLImportParser)parser).updateTableDataModel();
                } catch (WmiModelIndexOutOfBoundsException miobe) {
                    WmiErrorLog.log(miobe);
                }
                super.endAction(parser, inputSource);
            }
        }
    }
}
