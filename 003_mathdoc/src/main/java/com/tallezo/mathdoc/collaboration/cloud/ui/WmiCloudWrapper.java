package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.collaboration.cloud.api.Cloud;
import com.tallezo.mathdoc.collaboration.cloud.api.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the calls of the message panel to the cloud. A failed call is logged and answered with
 * null (or false), which the panels take as "nothing new": the table and combos stay as they were.
 * Every call blocks, so it is made off the event dispatch thread.
 */
public class WmiCloudWrapper {

	protected WmiMessagePanel messagePanel;
	protected Cloud cloud;

	public WmiCloudWrapper(WmiMessagePanel messagePanel, Cloud cloud) {
		this.messagePanel = messagePanel;
		this.cloud = cloud;
	}

	/**
	 * Signs in and, on success, lets the panel switch to the logged-in state.
	 */
	public boolean login(String name, String pwd, String token) {
		boolean success = false;
		try {
			success = cloud.login(name, pwd, token);
		} catch (IOException e) {
			logError(e);
		}
		if (success) {
			messagePanel.doSuccessfulLoginActions(name);
		}
		return success;
	}

	/**
	 * The groups the current user may read, in a list that callers may change.
	 */
	public List<String> getGroups() {
		List<String> groups = null;
		try {
			groups = new ArrayList<String>(cloud.getGroups());
		} catch (IOException e) {
			logError(e);
		}
		return groups;
	}

	public List<String> getMyGroupPending() {
		List<String> pending = null;
		try {
			pending = cloud.getMyGroupPending();
		} catch (IOException e) {
			logError(e);
		}
		return pending;
	}

	public List<Message> getList(String group, int count, int start) {
		List<Message> list = null;
		try {
			list = cloud.getList(group, count, start);
		} catch (IOException e) {
			logError(e);
		}
		return list;
	}

	public List<Message> search(String query, String group) {
		List<Message> list = null;
		try {
			list = cloud.search(query, group);
		} catch (IOException e) {
			logError(e);
		}
		return list;
	}

	/**
	 * Uploads the document file at the given path with the message.
	 */
	public void submit(Message m, String doc) {
		try {
			cloud.submit(m, new File(doc));
		} catch (IOException e) {
			logError(e);
			messagePanel.showInformation(WmiCloudResources.UPLOAD_TITLE_VALUE, e.getMessage());
		}
	}

	/**
	 * Downloads the message's document to a temporary file and returns its path, or null when
	 * there is no document.
	 */
	public String retrieve(Message m) {
		String path = null;
		try {
			File f = File.createTempFile("cloud", null);
			f.deleteOnExit();
			cloud.retrieve(m, f);
			if (f.length() > 0) {
				path = f.getPath();
			}
		} catch (IOException e) {
			logError(e);
		}
		return path;
	}

	public void delete(Message m) {
		try {
			cloud.delete(m);
		} catch (IOException e) {
			logError(e);
		}
	}

	public void verify(Message m) {
		try {
			cloud.verify(m);
		} catch (IOException e) {
			logError(e);
		}
	}

	public void flag(Message m, String reason) {
		try {
			cloud.flag(m, reason);
		} catch (IOException e) {
			logError(e);
		}
	}

	/**
	 * Translates the message's comment into the given language, in place; the row is the table
	 * row that shows the message.
	 */
	public void translate(Message m, String language, int row) {
		try {
			m.setComment(cloud.translate(m.getComment(), m.getLang(), language));
			m.setLang(language);
		} catch (IOException e) {
			logError(e);
		}
	}

	public void logError(Exception e) {
		System.err.println("cloud: " + e);
	}
}
