package com.tallezo.mathdoc.collaboration.cloud.api;

import java.util.Locale;

/**
 * One entry of the cloud: a comment posted to a group together with the document that was
 * uploaded with it. Entries read from the server carry all fields; a new entry made for upload
 * carries only its group, comment and keywords until the server stores it.
 */
public class Message {

	protected String id;
	protected String group;
	protected String author;
	protected String authorId;
	protected long timestamp;
	protected String comment;
	protected String keywords;
	protected long docSize;
	protected String lang;
	protected boolean inappropriate;
	protected boolean verified;
	protected String flagReason;

	/**
	 * A new message to upload to a group.
	 */
	public Message(String group, String comment, String keywords) {
		this.group = group;
		this.comment = comment;
		this.keywords = keywords;
		this.lang = Locale.getDefault().getLanguage();
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * A message as the server lists it.
	 */
	Message(String id, String group, String author, String authorId, long timestamp, String comment,
			long docSize, String lang, boolean inappropriate, boolean verified, String flagReason) {
		this.id = id;
		this.group = group;
		this.author = author;
		this.authorId = authorId;
		this.timestamp = timestamp;
		this.comment = comment;
		this.docSize = docSize;
		this.lang = lang;
		this.inappropriate = inappropriate;
		this.verified = verified;
		this.flagReason = flagReason;
	}

	public String getId() {
		return id;
	}

	public String getGroup() {
		return group;
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorId() {
		return authorId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getKeywords() {
		return keywords;
	}

	public long getDocSize() {
		return docSize;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public boolean getInappropriate() {
		return inappropriate;
	}

	public boolean getVerified() {
		return verified;
	}

	public String getFlagReason() {
		return flagReason;
	}

	public String toString() {
		return author + ": " + comment;
	}
}
