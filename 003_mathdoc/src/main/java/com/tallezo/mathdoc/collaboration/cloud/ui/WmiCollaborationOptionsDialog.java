/*
 * Builds the cloud options dialog from an account row, two side-by-side lists and a Close button.
 * The account row depends on the message panel's login state at the time the dialog is built. When
 * the user is logged in, the row shows the user name and a Logout button. Otherwise it holds a
 * WmiCollaborationLogin panel with a Login button. Both buttons run their account call on a new
 * thread, not on the event dispatch thread. The two lists show the groups and pending members
 * already held by the given WmiGroupInfo.
 */
package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.dialog.WmiDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Options of the cloud panel: the account (log in or out), the groups the user can read and the
 * members waiting for the user's approval.
 */
public class WmiCollaborationOptionsDialog extends WmiDialog {

	private static final long serialVersionUID = 1L;

	protected WmiMessagePanel messagePanel;
	protected WmiGroupInfo groupInfo;
	protected WmiCollaborationLogin loginPanel;

	public WmiCollaborationOptionsDialog(JFrame frame, WmiMessagePanel messagePanel, WmiCloudWrapper cloudWrapper,
			WmiGroupInfo groupInfo) {
		super(frame);
		this.messagePanel = messagePanel;
		this.groupInfo = groupInfo;
		setTitle("Options_Title");
		layoutDialog();
	}

	protected String getResourcePath() {
		return WmiCloudResources.RESOURCES;
	}

	protected void addComponents() {
		JPanel account = new JPanel(new BorderLayout(5, 5));
		if (messagePanel.isLoggedIn()) {
			account.add(createLabel("Options_Logged_In", messagePanel.getUserName()), BorderLayout.CENTER);
			JButton logout = new JButton(mapResourceKey("Logout_Label"));
			logout.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog closes first, and the logout then runs on its own thread.
					dispose();
					new Thread(new Runnable() {
						public void run() {
							messagePanel.logout();
						}
					}).start();
				}
			});
			account.add(logout, BorderLayout.EAST);
		} else {
			loginPanel = new WmiCollaborationLogin(this, messagePanel);
			account.add(loginPanel, BorderLayout.CENTER);
			JButton login = new JButton(WmiCollaborationLogin.LOGIN_LABEL_VALUE);
			login.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// User and password are read here, on the event dispatch thread, before the
					// worker starts, so the worker never reads the Swing fields itself; the dialog
					// stays open while the login runs.
					final String user = loginPanel.getUser();
					final char[] password = loginPanel.getPassword();
					new Thread(new Runnable() {
						public void run() {
							loginPanel.login(user, password);
						}
					}).start();
				}
			});
			account.add(login, BorderLayout.SOUTH);
		}

		// The grid is one row by two equal columns: groups on the left, pending members on the
		// right.
		JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
		lists.add(createListPanel("Options_Groups_Label", groupInfo.getGroups()));
		lists.add(createListPanel("Options_Pending_Label", groupInfo.getPendingMembers()));

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.add(account, BorderLayout.NORTH);
		content.add(lists, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(createCancelButton(CLOSE_KEY));
		content.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(content);
	}

	private JPanel createListPanel(String key, List<String> items) {
		JPanel panel = new JPanel(new BorderLayout(2, 2));
		panel.add(new JLabel(mapResourceKey(key)), BorderLayout.NORTH);
		// A null list from the group info shows as an empty list, not an error; longer lists
		// scroll past five visible rows.
		JList list = items != null ? new JList(items.toArray()) : new JList();
		list.setVisibleRowCount(5);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		return panel;
	}
}
