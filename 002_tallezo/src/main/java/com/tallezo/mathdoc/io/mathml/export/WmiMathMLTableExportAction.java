/*
 * Writes MathML table markup: the outer class emits <mtable>, and its three nested actions emit
 * <mtr>, <mlabeledtr> and <mtd> for rows, labeled rows and cells. The presentation formatter's
 * table registers each of these under its own model tag. Every action writes its start tag and
 * attribute text in openModel and its end tag in closeModel, so content written between the two
 * calls ends up nested inside. Each action logs a read failure instead of throwing it.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;

import java.io.IOException;

public class WmiMathMLTableExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        WmiMathTableModel table = (WmiMathTableModel) model;
        formatter.writeBinary("<mtable");

        // Export the attributes.
        try {
            // The attribute keys come from the table attribute set; the nested actions follow the
            // same pattern with the row and cell attribute sets.
            formatter.writeText(exportAttributes(WmiMathTableModel.WmiMathTableAttributeSet.ATTRIBUTES,
                    (WmiMathTableModel.WmiMathTableAttributeSet) table.getAttributes()));

            formatter.writeBinary(">");
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        formatter.writeBinary("</mtable>");
    }

    /**
     * Handles plain table rows. The class is static, so the formatter's table can create it
     * without an instance of the table action.
     */
    public static class WmiMathMLTableRowExportAction extends WmiMathMLExportAction {
        public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
            WmiMathTableModel.WmiMathTableRowModel row = (WmiMathTableModel.WmiMathTableRowModel) model;
            formatter.writeBinary("<mtr");

            // Export the attributes.
            try {
                formatter.writeText(exportAttributes(WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet.ATTRIBUTES,
                        (WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet) row.getAttributes()));

                formatter.writeBinary(">");
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            }
        }

        public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
            formatter.writeBinary("</mtr>");
        }

    }

    /**
     * Uses the same row model cast and the same row attribute keys as the plain row action; only
     * the element name differs, and the formatter picks this action through the model tag its
     * table maps to it.
     */
    public static class WmiMathMLTableLabeledRowExportAction extends WmiMathMLExportAction {
        public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
            WmiMathTableModel.WmiMathTableRowModel row = (WmiMathTableModel.WmiMathTableRowModel) model;
            formatter.writeBinary("<mlabeledtr");

            // Export the attributes.
            try {
                formatter.writeText(exportAttributes(WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet.ATTRIBUTES,
                        (WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet) row.getAttributes()));

                formatter.writeBinary(">");
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            }
        }

        public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
            // Ends the labeled row. Like the other close methods it does not read the model, so it
            // cannot hit a read failure.
            formatter.writeBinary("</mlabeledtr>");
        }

    }

    /**
     * Handles table cells. The cast requires a WmiMathTableDataModel, and the cell's attributes
     * are taken from the cell attribute set.
     */
    public static class WmiMathMLTableDataExportAction extends WmiMathMLExportAction {
        public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
            WmiMathTableModel.WmiMathTableDataModel data = (WmiMathTableModel.WmiMathTableDataModel) model;
            formatter.writeBinary("<mtd");

            // Export the attributes.
            try {
                formatter.writeText(exportAttributes(WmiMathTableModel.WmiMathTableDataModel.WmiMathTableDataAttributeSet.ATTRIBUTES,
                        (WmiMathTableModel.WmiMathTableDataModel.WmiMathTableDataAttributeSet) data.getAttributes()));

                formatter.writeBinary(">");
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            }
        }

        public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
            formatter.writeBinary("</mtd>");
        }

    }
}
