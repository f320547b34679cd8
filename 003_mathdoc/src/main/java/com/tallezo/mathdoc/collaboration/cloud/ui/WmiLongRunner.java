/*
 * Runnable jobs that do one slow cloud step off the event dispatch thread and pass the result to
 * the message panel. The base class holds the panel, the cloud wrapper and an optional cancel
 * dialog set through setDialog, and dispose closes that dialog. Uploader submits and reloads a
 * group, Downloader retrieves and opens a document, and Navigator and Updater fetch message lists
 * for the table.
 */
package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;
import com.tallezo.mathdoc.dialog.WmiDialog;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Encapsulates Message Panel Threads Uploading, Downloading and Updating data in a GUI 
 *
 */
public class WmiLongRunner implements Runnable {

	/**
	 * May stay null, in which case dispose does nothing.
	 */
	WmiDialog cancelDialog;
	WmiMessagePanel messagePanel;
	WmiCloudWrapper cloudWrapper;

	public WmiLongRunner(WmiMessagePanel messagePanel, WmiCloudWrapper cloudWrapper) {
		this.messagePanel = messagePanel;
		this.cloudWrapper = cloudWrapper;
	}

	public void setDialog(WmiDialog d) {
		cancelDialog = d;
	}

	public void run() {
		dispose();
	}

	/**
	 * Swing components must be touched on the event dispatch thread, so a call from a worker
	 * thread re-queues this method there, and the dialog closes after the call returns.
	 */
	protected void dispose() {
		if(cancelDialog != null) {
			if(SwingUtilities.isEventDispatchThread()) {
				cancelDialog.dispose();
			}
			else {
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						dispose();
					}

				});
			}
		}
	}
	
	public static class Uploader extends WmiLongRunner {
		Message m;
		String doc;

		public Uploader(WmiMessagePanel messagePanel, WmiCloudWrapper cloudWrapper, Message m, String doc) {
			super(messagePanel, cloudWrapper);
			this.m = m;
			this.doc = doc;
		}
		
		/**
		 * The dialog closes only after submit returns, and then the panel reloads the message's
		 * group.
		 */
		public void run() {
			cloudWrapper.submit(m, doc);
			dispose();			
			messagePanel.updateOnEDT(m.getGroup(), true);
		}
	}
	
	public static class Downloader extends WmiLongRunner {
		Message m;

		public Downloader(WmiMessagePanel messagePanel, WmiCloudWrapper cloudWrapper, Message m) {
			super(messagePanel, cloudWrapper);
			this.m = m;
		}

		public void run() {
			try { 
				String f = cloudWrapper.retrieve(m);
				// Thread.interrupted also clears the flag, so a cancel that arrives during
				// retrieve is caught here and shows the interrupted notice instead of opening the
				// file.
				if(Thread.interrupted())
					throw new InterruptedException();
				
				if(f != null && f.length() > 0) {
					boolean success = messagePanel.openFile(f, m);
					if(!success) {
						messagePanel.showInformation(WmiCloudResources.DOCUMENT_NOT_OPENED_MESSAGE, WmiCloudResources.DOCUMENT_NOT_OPENED_MESSAGE);
					}
				} else {
					// A null or empty result means nothing came back, so the dialog is closed
					// before the notice is shown.
					dispose();
					messagePanel.showInformation(WmiCloudResources.NO_DOCUMENT_TITLE_VALUE, WmiCloudResources.NO_DOCUMENT_MESSAGE_VALUE);
				}
			} catch(InterruptedException e) {
				cloudWrapper.logError(e);
				messagePanel.showInformation(WmiCloudResources.DOWNLOAD_INTERRUPTED_TITLE_VALUE, WmiCloudResources.DOCUMENT_NOT_OPENED_MESSAGE);
			}
			// Reached whether the open succeeded, failed or was interrupted.
			dispose();
		}
	}
	
	/*
	 * Fetches the requested list of messages from the message panel and shows it in the table.
	 */
	protected static class Navigator extends WmiLongRunner {
		String group;
		boolean isSearchText;
		String searchTerm;

		public Navigator(WmiMessagePanel messagePanel, WmiCloudWrapper cloudWrapper, String group, boolean isSearchText, String searchTerm) {
			super(messagePanel, cloudWrapper);
			this.group = group;
			this.isSearchText = isSearchText;
			this.searchTerm = searchTerm;
		}

		/**
		 * This job never calls dispose, and a null list leaves the table as it is.
		 */
		public void run() {
			List<Message> list = messagePanel.getRequestedList(group, isSearchText, searchTerm);
			if(list != null) {
				messagePanel.updateTableOnEDT(list);
			}
		}
	}
	
	public static class Updater extends WmiLongRunner {
		String group;
		
		public Updater(WmiMessagePanel messagePanel, WmiCloudWrapper cloudWrapper, String group) {
			super(messagePanel, cloudWrapper);
			this.group = group;
		}
		
		public void run() {			
			// Asks for MESSAGES_IN_TABLE + 1, that is 11 messages, beginning at the panel's
			// current offset start.
			List<Message> list = cloudWrapper.getList(group, WmiMessageTable.MESSAGES_IN_TABLE + 1, messagePanel.start);
			if(list != null) {
				messagePanel.updateTableOnEDT(list);				
			}
			
		}
	}
}
