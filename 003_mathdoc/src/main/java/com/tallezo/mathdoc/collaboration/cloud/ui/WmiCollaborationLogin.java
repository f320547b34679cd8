package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.dialog.WmiDialog;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * User name and password fields of a login prompt, and the login itself. The dialog that holds
 * the panel is closed after a successful login; a login prompted by an upload then goes on with
 * the upload.
 */
public class WmiCollaborationLogin extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int FIELD_LENGTH = 20;

	public static final String LOGIN_LABEL_VALUE = WmiCloudResources.getString("Login_Label");

	protected WmiDialog dialog;
	protected WmiMessagePanel messagePanel;
	protected JTextField userField = new JTextField(FIELD_LENGTH);
	protected JPasswordField passwordField = new JPasswordField(FIELD_LENGTH);

	public WmiCollaborationLogin(WmiDialog dialog, WmiMessagePanel messagePanel) {
		this.dialog = dialog;
		this.messagePanel = messagePanel;
		setLayout(new GridLayout(2, 2, 5, 5));
		add(new JLabel(WmiCloudResources.getString("Login_User_Label")));
		add(userField);
		add(new JLabel(WmiCloudResources.getString("Login_Password_Label")));
		add(passwordField);
	}

	public void askForFocus() {
		userField.requestFocusInWindow();
	}

	public String getUser() {
		return userField.getText().trim();
	}

	public char[] getPassword() {
		return passwordField.getPassword();
	}

	/**
	 * Logs in against the cloud. Runs off the event dispatch thread.
	 */
	public void login(String user, char[] password) {
		assert !SwingUtilities.isEventDispatchThread();
		final boolean success = messagePanel.login(user, new String(password), null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (success) {
					dialog.dispose();
					if (dialog instanceof WmiUploadDialog.PromptForLogin) {
						((WmiUploadDialog.PromptForLogin) dialog).upload();
					}
				} else {
					messagePanel.showInformation(LOGIN_LABEL_VALUE, WmiCloudResources.getString("Login_Failed"));
				}
			}
		});
	}
}
