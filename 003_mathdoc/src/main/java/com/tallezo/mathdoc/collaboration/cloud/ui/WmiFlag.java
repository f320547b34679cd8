package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;
import com.tallezo.mathdoc.dialog.WmiDialog;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the reason a message is inappropriate and flags it on the cloud.
 */
public class WmiFlag extends WmiDialog {

	private static final long serialVersionUID = 1L;

	private static final int FIELD_LENGTH = 20;

	/**
	 * Tooltip of a flagged message in the message table.
	 */
	public static final String FLAGGED_MESSAGE_VALUE = WmiCloudResources.getString("Flagged_Message");

	protected WmiMessagePanel messagePanel;
	protected WmiCloudWrapper cloudWrapper;
	protected Message message;
	protected JTextField reasonField;

	public WmiFlag(WmiMessagePanel messagePanel, JFrame frame, WmiCloudWrapper cloudWrapper, Message message) {
		super(frame);
		this.messagePanel = messagePanel;
		this.cloudWrapper = cloudWrapper;
		this.message = message;
		setTitle("Flag_Title");
		layoutDialog();
	}

	protected String getResourcePath() {
		return WmiCloudResources.RESOURCES;
	}

	protected void addComponents() {
		reasonField = new JTextField(FIELD_LENGTH);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(createLabel("Flag_Reason_Label"), BorderLayout.NORTH);
		panel.add(reasonField, BorderLayout.CENTER);
		panel.add(createDefaultButtonsPanel(mapResourceKey("Flag_Button"), null), BorderLayout.SOUTH);
		getContentPane().add(panel);
	}

	/**
	 * Flags the message off the event dispatch thread, then reloads its group on the same page.
	 */
	protected void okAction() {
		final String reason = reasonField.getText().trim();
		dispose();
		new Thread(new Runnable() {
			public void run() {
				cloudWrapper.flag(message, reason);
				messagePanel.updateOnEDT(message.getGroup(), false);
			}
		}).start();
	}
}
