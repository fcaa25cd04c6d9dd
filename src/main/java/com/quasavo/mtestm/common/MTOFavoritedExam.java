/*
 * Read-only view of one favorited exam listing: server and author ids, author, title, version,
 * question count, creation time, download and favorite counts, and storage size. Missing keys read
 * as "" or 0, and finalize always disposes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

public class MTOFavoritedExam {
	private long nativeHandle;

	protected MTOFavoritedExam(long cppFolderHandle) {
		nativeHandle = cppFolderHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public String serverId() {
		return record().optString("serverId");
	}
	public String authorId() {
		return record().optString("authorId");
	}
	public String author() {
		return record().optString("author");
	}
	public String title() {
		return record().optString("title");
	}
	public String version() {
		return record().optString("version");
	}
	public int questionsCount() {
		return record().optInt("questionsCount");
	}
	protected long createdSeconds() {
		return record().optLong("created");
	}
	public int downloaded() {
		return record().optInt("downloaded");
	}
	public long storage() {
		return record().optLong("storage");
	}
	public int favorited() {
		return record().optInt("favorited");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	/**
	 * There is no zero check: a missing "created" yields Date(0), and other values are scaled, so
	 * 120 seconds becomes 120000 ms.
	 */
	public Date created()
	{
		long seconds = createdSeconds();
		return new Date(seconds*1000);
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
