/*
 * Serializable snapshot of a sent exam, copied field by field from an MTOSentExam at construction.
 * Fields are public and also exposed through same-named getters, so a later write to a field shows
 * up in its getter; nothing here refreshes from the source.
 */
package com.quasavo.mtestm.model;

import com.quasavo.mtestm.common.MTOSentExam;

import java.io.Serializable;
import java.util.Date;

public class SentExam implements Serializable {
	public String threadId;
	public String serverId;
	public String title;
	public String version;
	public String authorId;
	public String authorName;
	public String message;
	public int downloaded;
	public int favorited;
	public Date created;

	/**
	 * Reads each value once and does not store the MTOSentExam, so later changes to it are not
	 * followed.
	 */
	public SentExam(MTOSentExam pMTOSentExam) {
		threadId = pMTOSentExam.threadId();
		serverId = pMTOSentExam.serverId();
		title = pMTOSentExam.title();
		version = pMTOSentExam.version();
		authorId = pMTOSentExam.authorId();
		authorName = pMTOSentExam.authorName();
		message = pMTOSentExam.message();
		downloaded = pMTOSentExam.downloaded();
		favorited = pMTOSentExam.favorited();
		created = pMTOSentExam.created();
	}
	
	public String threadId() {
		return threadId;
	}
	
	public String serverId() {
		return serverId;
	}
	
	public String title() {
		return title;
	}
	
	public String version() {
		return version;
	}
	
	public String authorId() {
		return authorId;
	}
	
	public String authorName() {
		return authorName;
	}
	
	public String message() {
		return message;
	}
	
	public int downloaded() {
		return downloaded;
	}
	
	public int favorited() {
		return favorited;
	}
	
	public Date created() {
		return created;
	}
}
