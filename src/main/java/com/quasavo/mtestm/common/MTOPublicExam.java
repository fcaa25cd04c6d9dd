/*
 * Wraps a shared exam's JSON record under a handle and reads it afresh through record on every
 * getter. authorName comes from the author key and description from desc, so these getter names
 * differ from the stored keys. The finalizer disposes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

public class MTOPublicExam {

	private long nativeHandle;
	
	protected MTOPublicExam(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public String title() {
		return record().optString("title");
	}
	public String serverId() {
		return record().optString("serverId");
	}
	public String version() {
		return record().optString("version");
	}
	public String mtestmId() {
		return record().optString("mtestmId");
	}
	public String authorId() {
		return record().optString("authorId");
	}
	public String authorName() {
		return record().optString("author");
	}
	public String description() {
		return record().optString("desc");
	}
	public int questionsCount() {
		return record().optInt("questionsCount");
	}
	public int downloaded() {
		return record().optInt("downloaded");
	}
	public int favorited() {
		return record().optInt("favorited");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	protected long createdSeconds() {
		return record().optLong("created");
	}
	public Date created() {
		long seconds = createdSeconds();
		// created is whole seconds in the record. A stored 90 gives a Date 90000 ms after the
		// epoch, and a missing value gives the epoch itself.
		return new Date(seconds * 1000);
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
