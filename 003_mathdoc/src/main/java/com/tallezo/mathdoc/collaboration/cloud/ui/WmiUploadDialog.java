package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.dialog.WmiDialogRadioButton;
import com.tallezo.mathdoc.view.WmiSelection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This dialog is used to get the information needed to publish either and entire worksheet
 * or to make a snapshot of a selection
 * 
 */
public class WmiUploadDialog extends WmiDialog {
    private static final int FIELD_LENGTH = 20;
    
    //The MessagePanel to which this dialog is associated.
    protected WmiMessagePanel messagePanel;
    
    //The frame that owns this dialog
    protected JFrame frame;
    
    //We may ask to log in before uploading. If so, we use the loginPanel to get
    //the user name and password information.
    protected WmiCollaborationLogin loginPanel = null;

    //Used to get identifiers that should be sent as keywords to the server.
    protected WmiKeywordExtractor keywordExtractor;
    
    //The groups available for publishing to.
    protected volatile JComboBox groupCombo;
    
    //This is the message that will be sent with the published worksheet.
    protected JTextField messageField;
    
    //These allow the worksheet, selection or selected code to be uploaded
    //as a snapshot.
    private JRadioButton selectionRadio;
    
    /**
     * The dialog is always built modal. The fields are assigned before layoutDialog() because
     * building the components reads messagePanel.
     */
    public WmiUploadDialog(WmiMessagePanel messagePanel, JFrame frame, boolean modal) {
        super(frame);
        this.frame = frame;
        this.messagePanel = messagePanel;
        setTitle("Upload_Title");
        layoutDialog();
    }

    /**
     * Returns the name of property file. 
     */
    protected String getResourcePath(){
        return "com.tallezo.mathdoc.collaboration.cloud.ui.resources.Message";
    }
    
    /**
     * Add the components to the dialog.
     */
    protected void addComponents() {

        //Sets up the Group combo box. A new thread it kicked off to populate the combo
        //box because the call to the server to get the groups can take some time.
        WmiDialogLabel groupLabel = createLabel("Upload_Group_Label");
        groupCombo = new JComboBox();
        // Captured in a final local so the background thread uses the wrapper read when the dialog
        // was built.
        final WmiCloudWrapper cWrapper = messagePanel.cloudWrapper;
        Runnable loadGroups = new Runnable() {
            public void run() {

                // Runs off the event dispatch thread because fetching the groups from the server
                // can block for a while.
                final List groups = cWrapper.getGroups();
                
                // The combo box is a Swing component, so the result is posted back to the event
                // dispatch thread before it is applied.
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    addItemsToGroupCombo(groups);
                }});

            }
        };
        
        (new Thread(loadGroups)).start();
        
        //Message field is the message sent with the published worksheet. A use can
        //press the entry of this field to instigate a publish without having to hit the
        //publish button
        WmiDialogLabel messageLabel = createLabel("Upload_Message_Label");
        messageField = new JTextField(FIELD_LENGTH);
        // Pressing Enter in the message field starts the same upload as the Upload button.
        messageField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                upload(messageField, isUploadSelection());
            }
        });
        
        WmiDialogRadioButton worksheetRadio = null;
        // In this class getSelection() always returns null. The radio buttons, and selectionRadio
        // itself, then exist only when a subclass reports a selection.
        if(getSelection() != null) {
            //A selection has been made so add the selection radio button. This allows a user
            // to choose between publishing the whole document or just the selection.
            selectionRadio = createRadioButton("Upload_Selection_Radio");
            worksheetRadio = createRadioButton("Upload_Worksheet_Radio");
            ButtonGroup group = new ButtonGroup();
            group.add(selectionRadio);
            group.add(worksheetRadio);
            
            // default to uploading the selection
            selectionRadio.setSelected(true);
        }
        
        //Set up the labels in a grid.
        JPanel labelsPanel = new JPanel();
        // Both grids have four rows so each label lines up with its field. The labels grid only
        // fills two rows, and the fields grid fills four only when the radio buttons exist.
        labelsPanel.setLayout(new GridLayout(4, 1, 5, 5));
        labelsPanel.add(messageLabel);
        labelsPanel.add(groupLabel);

        //Sets up the second grid for the fields
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(4, 1, 5, 5));
        fieldsPanel.add(messageField);
        fieldsPanel.add(groupCombo);
        if (selectionRadio != null && worksheetRadio != null){
            fieldsPanel.add(selectionRadio);
            fieldsPanel.add(worksheetRadio);
            
        }
        
        JPanel rowPanel = new JPanel();
        rowPanel.setLayout(new BorderLayout(5, 5));
        //Add labels and fields to panels
        rowPanel.add(labelsPanel, BorderLayout.WEST);
        rowPanel.add(fieldsPanel, BorderLayout.CENTER);
        
        //Adds the interior panel to another panel so that we can align the "Upload" button
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout(5,5));
        contentPanel.add(rowPanel, BorderLayout.NORTH);
        
        //Add the "Upload" button
        JPanel buttonsPanel = createDefaultButtonsPanel(mapResourceKey("Upload_Button"), null);
        contentPanel.add(buttonsPanel, BorderLayout.EAST);
        
        //add the content panel to the dialog
        getContentPane().add(contentPanel);
    }

    /**
     * Determines if there is a selection that can be published.
     */
    protected WmiSelection getSelection() {

        // No selection here means the whole worksheet is uploaded.
        return null;
    }
 
    /**
     * Returns true if the radio button is selected meaning that the selection should be
     * published instead of the whole worksheet.
     */
    private boolean isUploadSelection() {

        // Without a selection radio button the whole worksheet is uploaded.
        boolean uploadSelection = false;
        if(selectionRadio != null)
            uploadSelection = selectionRadio.isSelected();
        return uploadSelection;
    }
    
    /**
     * Handle for when the OK button is pressed.
     */
    protected void okAction(){

        //just needs to wrap the upload with the current message field and if the radio button
        //is selected.
        upload(messageField, isUploadSelection());
    }

    /**
     * Bit of asynchronous handling to populate the combo box with table group
     */
    protected void addItemsToGroupCombo(List<String> list) {

        DefaultComboBoxModel model;
        // A null list leaves the combo empty rather than failing.
        if (list != null) {
            model = new DefaultComboBoxModel(list.toArray());
        } else {
            model = new DefaultComboBoxModel();
        }
        // Keeps the current height and matches the width to the message panel's table.
        groupCombo.setPreferredSize(new Dimension(messagePanel.table.getWidth(), groupCombo.getHeight()));
        groupCombo.setModel(model);
        // Preselects the group chosen in the message panel. A non-editable combo ignores a value
        // that is not in its list.
        groupCombo.setSelectedItem(messagePanel.getSelectedGroup());
    }
    
    /**
     * This function validates the group and depending on user's log-in status may prompt
     * for the log in information.
     * @param msgField field holding the message to attach
     * @param uploadSelection are we uploading just the selection, or whole worksheet?
     */
    protected void upload(JTextField msgField, boolean uploadSelection) {
    	// Must run on the event dispatch thread because it reads and disposes Swing components.
    	assert(SwingUtilities.isEventDispatchThread());
        
    	// Surrounding whitespace is dropped, so a message of only spaces counts as empty and is
    	// refused.
    	String message = msgField.getText().trim();
        if (message.length() == 0){//empty entry, cannot upload blank message
            messagePanel.showInformation(
                    mapResourceKey("Upload_Add_Comment_Title"),
                    mapResourceKey("Upload_Add_Comment"));
            return;
        }
        // When not logged in, this dialog stays open behind the modal login prompt.
        // PromptForLogin.upload() re-enters this method with the same field after logging in.
        if (messagePanel.isLoggedIn()) {
            Object group = groupCombo.getSelectedItem();
            if (group == null) { // no group loaded or chosen yet; the dialog stays open
                return;
            }
            upload(message, group.toString(), uploadSelection);
            dispose(); // kills the dialog
        } else {
            //if we are not loggedin, we ask them to log via a new modal dialog
            new PromptForLogin(messagePanel.frame).setVisible(true);
        }
    }

    /**
     * This is the function that actually packages the entire document with an attached message.
     * The message is packaged with meta information about what is being published (such as math
     * or text selection or whole worksheet).
     * @param message text message to attach
     * @param groupData the group for which to publish too?
     * @param uploadSelection are we uploading just the selection, or whole worksheet?
     */
    protected void upload(String message, String groupData, boolean uploadSelection) {

        dispose();
    }
    
    /**
     * Created on first use and reused afterwards.
     */
    protected WmiKeywordExtractor getKeywordExtractor() {

        if(keywordExtractor == null) {
            keywordExtractor = new WmiKeywordExtractor();
        }
        return keywordExtractor;
    }
    
    /**
     * This little dialog prompts for user name and password information
     * 
     */
    public class PromptForLogin extends WmiDialog {
        private static final long serialVersionUID = 1L;

        /**
         * Function that lays out and creates itself
         */
        public PromptForLogin(JFrame frame) {
            // Modal, so it blocks the caller until the prompt is closed.
            super(frame);
            setTitle("Login");
            layoutDialog();
            // loginPanel is created while layoutDialog() adds the components, so it is set by this
            // point.
            loginPanel.askForFocus();
        }


        /**
         * Add the components to the dialog.
         */
        protected void addComponents() {

            // Stored in the outer dialog's field, which both the outer dialog and the login thread
            // read.
            loginPanel = new WmiCollaborationLogin(this, messagePanel);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.add(loginPanel, BorderLayout.CENTER);
            JPanel buttonsPanel = createDefaultButtonsPanel(WmiCollaborationLogin.LOGIN_LABEL_VALUE, null);//null is no cancel button
            mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

            getContentPane().add(mainPanel);
            
        }

        /**
         * When the user logs in, fires up a new thread that logins against the server.
         */
        protected void okAction() {

        	if (loginPanel != null) {
        	
        		// The user name and password are read here on the event dispatch thread, before
        		// the background thread starts.
        		final String user = loginPanel.getUser();
        		final char[] pswd = loginPanel.getPassword();
        		Runnable runnable = new Runnable() {
        			public void run() {
                        // Checked again because the thread reads the shared field later, when it
                        // may have changed.
                        if (loginPanel != null) {
                            loginPanel.login(user, pswd);
                        }
        			}
        		};
        		(new Thread(runnable)).start();
        	}
        }
        
        /**
         * This function should be run from the event dispatch thread. If the user successfully logs in
         * then the worksheet can be uploaded
         */
        public void upload() {

            // Re-runs the upload with the current message and radio choice. That upload asserts it
            // is on the event dispatch thread.
            WmiUploadDialog.this.upload(messageField, isUploadSelection());
        }
        
    }
}
