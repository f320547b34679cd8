package com.tallezo.mathdoc.exception;

import com.tallezo.util.WmiException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This class displays a dialog containing a list of logged errors,
 * together with the stack trace of the selected error.
 */
public class WmiErrorLog extends JDialog {

    private static final int DEFAULT_TIMESTAMP_WIDTH = 70;
    private static final int DEFAULT_ERROR_WIDTH = 500;
    private static final int DEFAULT_ROW_HEIGHT = 20;
    private static final int DEFAULT_ROW_COUNT = 5;

    /**
     * Verbosity modes, consulted only while logging is enabled; with it disabled every exception
     * prints its stack trace.
     */
    public static final int POPUP_ON_ERROR = 0;
    public static final int DUMP_STACK_ON_ERROR = 1;
    public static final int CONSUME_ON_ERROR = 2;


    /**
     * Off by default, so log() prints stack traces until enableLogging(true) is called.
     */
    private static boolean displayError = false;
    private JScrollPane listPane;
    private JScrollPane exceptionPane;
    private JSplitPane splitter;
    private JTable exceptionList;
    private JTextArea exceptionDescription;
    private JPanel buttonPanel;

    // This should be calculated programatically
    private int nRows = DEFAULT_ROW_COUNT;
    /**
     * Created lazily by logPopup on the event thread, then reused so earlier rows stay visible.
     */
    private static WmiErrorLog instance = null;

    /**
     * Shared by every popup; entries are only appended, so a row index always maps to the same
     * exception.
     */
    private static ArrayList logData = new ArrayList();

    private static int verbosity = WmiErrorLog.POPUP_ON_ERROR;

    /**
     * The panes are built before the splitter, which needs both of them. Modal, so show() blocks
     * until continue or abort is pressed.
     */
    private WmiErrorLog() {
        this.createTable();
        this.createDescriptionField();
        this.createButtonPanel();

        this.splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.listPane, this.exceptionPane);

        this.getContentPane().add(this.splitter, BorderLayout.CENTER);
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

        this.validate();
        this.pack();
        this.setModal(true);
    }


    private void createTable() {
        // the table's main container
        this.listPane = new JScrollPane();
        this.exceptionList = new WmiExceptionListTable();
        this.listPane.getViewport().add(this.exceptionList);

        // make sure the ctor only creates the columns we want.
        // and make sure the user can't rearrange the columns either.
        this.exceptionList.setAutoCreateColumnsFromModel(false);
        this.exceptionList.getTableHeader().setReorderingAllowed(false);

        // fix the last column to take up all extra space
        // when the dialog is resized.
        this.exceptionList.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // set up the table model/data source
        AbstractTableModel tableModel = new WmiErrorLogModel();
        // Auto-creation is already off here, so installing the model adds no default columns
        // beside the two added below.
        this.exceptionList.setModel(tableModel);
        this.exceptionList.setRowHeight(DEFAULT_ROW_HEIGHT);

        // create the time column
        TableColumn column = new TableColumn(0);
        column.setHeaderValue("timestamp");
        column.setPreferredWidth(DEFAULT_TIMESTAMP_WIDTH);
        column.setCellRenderer(new DefaultTableCellRenderer());
        // create the exception column
        TableColumn column2 = new TableColumn(1);
        column2.setHeaderValue("error");
        column2.setPreferredWidth(DEFAULT_ERROR_WIDTH);
        column2.setCellRenderer(new DefaultTableCellRenderer());

        // add the columns to the table
        this.exceptionList.addColumn(column);
        this.exceptionList.addColumn(column2);

        // size the list pane to the default column widths and row count
        this.listPane.setPreferredSize(new Dimension(
            DEFAULT_TIMESTAMP_WIDTH + DEFAULT_ERROR_WIDTH,
            (DEFAULT_ROW_HEIGHT * (DEFAULT_ROW_COUNT + 1))));
        // Single selection keeps exactly one stack trace in the description pane.
        this.exceptionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void createDescriptionField() {
        this.exceptionPane = new JScrollPane();
        this.exceptionDescription = new JTextArea(15, 60);

        this.exceptionPane.getViewport().add(this.exceptionDescription);

        // selecting this text is ok, but under no circumstances do they get to edit it.
        this.exceptionDescription.setEditable(false);
    }

    private void createButtonPanel() {
        this.buttonPanel = new JPanel();
        JButton continueButton = new JButton("continue");
        JButton abortButton = new JButton("abort");

        continueButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Only hides and releases the dialog; the singleton and its logged rows persist
                // for the next popup.
                WmiErrorLog.this.dispose();
            }

        });
        abortButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Ends the whole application with status 0, not just the dialog.
                System.exit(0);
            }

        });

        // put the buttons on the pane
        this.buttonPanel.add(abortButton);
        this.buttonPanel.add(continueButton);
    }

    public static WmiErrorLog getInstance() {
        if (instance == null) {
            instance = new WmiErrorLog();
        }

        return instance;
    }

    /**
     * log the indicated exception to the error table
     * @param e the exception to log
     */
    public static void log(Exception e) {
        if (displayError) {

            // CONSUME_ON_ERROR, or any other value, drops the exception without output.
            if(verbosity == POPUP_ON_ERROR) {
                // Deferred to the event thread because callers may be on any thread; see
                // WmiPendingLog.
                SwingUtilities.invokeLater(new WmiPendingLog(e));
            } else if (verbosity == DUMP_STACK_ON_ERROR) {
                e.printStackTrace();
            }
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the event thread. The table starts with DEFAULT_ROW_COUNT blank rows and grows by
     * one per entry past that: the sixth log raises nRows from 5 to 6.
     */
    private static void logPopup(Exception e) {

        WmiErrorLog instance = WmiErrorLog.getInstance();
        WmiLogData log = new WmiLogData(e);

        if (logData.size() >= instance.nRows) {
            instance.nRows++;
        }

        logData.add(log);
        ((AbstractTableModel)instance.exceptionList.getModel()).fireTableDataChanged();

        int index = logData.size() - 1;
        // Selects the newest row, which also loads its stack trace into the description pane.
        instance.exceptionList.changeSelection(index, 1, false, false);
        // Repacks so a grown row count takes effect before the modal dialog blocks in show().
        instance.pack();
        instance.show();
    }

    public static void setVerbosity(int verb)
    {
        verbosity = verb;
    }

    public static void enableLogging(boolean enable)
    {
        displayError = enable;
    }

    /**
     *  Enforces that the exception popup only appears in the GUI thread,
     *  since exceptions may be logged from non-GUI threads.
     */
    protected static class WmiPendingLog implements Runnable {
        private Exception e;

        protected WmiPendingLog(Exception e) {
            this.e = e;
        }

        public void run() {
            WmiErrorLog.logPopup(e);
        }

    }

    /*
    * Holds a timestamp, the exception message and its stack trace
    */
    protected static class WmiLogData {
        protected String time;
        protected String exception;
        protected String description;

        protected WmiLogData(Exception e) {
            // package up the exception for safekeeping

            Calendar c = Calendar.getInstance();
            // Hour is unpadded while minute and second are zero-padded, giving e.g. 3:07:05 PM.
            String hour = Integer.toString(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR));
            String minute = Integer.toString(c.get(Calendar.MINUTE));
            minute = (minute.length() < 2) ? new StringBuilder("0").append(minute).toString() : minute;
            String second = Integer.toString(c.get(Calendar.SECOND));
            second = (second.length() < 2) ? new StringBuilder("0").append(second).toString() : second;
            String amPm = (c.get(Calendar.AM_PM) == Calendar.AM) ? " AM" : " PM";

            this.time = new StringBuilder(hour).append(":").append(minute).append(":").append(second).append(amPm).toString();
            // A WmiException supplies its own message; other exceptions use toString, which
            // includes the class name.
            this.exception = (e instanceof WmiException) ?
                ((WmiException)e).getMessage() :
                e.toString();
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            e.printStackTrace(pWriter);
            this.description = sWriter.toString();
        }
    }


    /**
     * This is the table model used to control the display of the
     * table.
     *
     */
    protected class WmiErrorLogModel extends AbstractTableModel {

        private static final int FIXED_COLUMN_COUNT = 2;

        public int getRowCount() {
            // Can exceed the number of logged entries; the extra rows render blank because
            // getValueAt returns null for them.
            return WmiErrorLog.this.nRows;
        }

        public int getColumnCount() {
            return WmiErrorLogModel.FIXED_COLUMN_COUNT;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            Object value = null;

            // Rows past the logged entries, and unknown columns, yield null.
            if (rowIndex < WmiErrorLog.logData.size()) {
                WmiLogData data = (WmiLogData)WmiErrorLog.logData.get(rowIndex);
                if (data != null) {
                    switch (columnIndex) {
                        case 0: {
                            value = data.time;
                            break;
                        }
                        case 1: {
                            value = data.exception;
                            break;
                        }
                    }
                }
            }

            return value;
        }

        /**
         * delegates to the column name defined on the table...
         * @param column The column index for which a column name is requested.
         */
        public String getColumnName(int column) {
            return String.valueOf(WmiErrorLog.this.exceptionList.getColumnModel().getColumn(column).getHeaderValue());
        }
    }

    protected class WmiExceptionListTable extends JTable {

        public void changeSelection(int row, int column, boolean toggle, boolean extend) {
            super.changeSelection(row, column, toggle, extend);
            // Rows without a logged entry clear the description instead of keeping stale text.
            WmiErrorLog.WmiLogData data = (row < WmiErrorLog.logData.size() ? (WmiErrorLog.WmiLogData)WmiErrorLog.logData.get(row) : null);

            if (data != null) {
                WmiErrorLog.this.exceptionDescription.setText(data.description);
            } else {
                WmiErrorLog.this.exceptionDescription.setText("");
            }
        }
    }
}
