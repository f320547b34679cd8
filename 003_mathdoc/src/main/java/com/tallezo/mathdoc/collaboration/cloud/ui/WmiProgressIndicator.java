package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.dialog.WmiDialog;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows that a long cloud call (upload or download) is under way. It is not modal, so the caller
 * starts the worker thread after showing it; the worker disposes it when done, and Cancel
 * interrupts the worker.
 */
public class WmiProgressIndicator extends WmiDialog {

	private static final long serialVersionUID = 1L;

	protected Thread worker;
	protected String message;

	public WmiProgressIndicator(JFrame frame, Thread worker, String message, String title) {
		super(frame);
		this.worker = worker;
		this.message = message;
		super.setTitle(title);
		layoutDialog();
	}

	protected boolean makeModal() {
		return false;
	}

	protected String getResourcePath() {
		return WmiCloudResources.RESOURCES;
	}

	protected void addComponents() {
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(createCancelButton());
		panel.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(panel);
	}

	protected void cancelAction() {
		worker.interrupt();
		dispose();
	}
}
