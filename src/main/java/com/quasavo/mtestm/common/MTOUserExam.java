/*
 * Read-only view of an exam summary kept in MTOHandleRegistry under a handle. Each getter fetches
 * the JSON object through record() and reads one key, with optString, optInt and optLong filling
 * gaps. dispose, also called by the finalizer, removes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

public class MTOUserExam {

	protected MTOUserExam(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	
	/**
	 * There is no zero check here, so a missing "created" key gives Date(0), the epoch.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	protected long createdSeconds() {
		return record().optLong("created");
	}
	/**
	 * Reads the "author" key.
	 */
	public String authorName() {
		return record().optString("author");
	}
	public int favorites() {
		return record().optInt("favorites");
	}
	public int notes() {
		return record().optInt("notes");
	}
	public String serverId() {
		return record().optString("serverId");
	}
	public String title() {
		return record().optString("title");
	}
	public int total() {
		return record().optInt("total");
	}
	public String version() {
		return record().optString("version");
	}
	public int wrongs() {
		return record().optInt("wrongs");
	}
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
