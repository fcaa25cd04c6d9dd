/*
 * Read-only view of an uploaded exam's record, a JSON object fetched from MTOHandleRegistry on
 * each call. Missing keys give 0, false or the empty string. finalize always disposes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

public class MTOUploadedExam {
	private long nativeHandle;
	
	protected MTOUploadedExam(long handle)
	{
		nativeHandle = handle;
	}
	
	@Override
	protected void finalize()
	{
		dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String mtestmId() {
		return record().optString("mtestmId");
	}
	public String title() {
		return record().optString("title");
	}
	/**
	 * The created value is stored in seconds, and created() multiplies it by 1000 for Date. For
	 * example, 1,700,000,000 becomes 1,700,000,000,000 ms, and a missing value gives Date(0).
	 */
	protected long createdSeconds() {
		return record().optLong("created");
	}
	public Date created()
	{
		return new Date(createdSeconds() * 1000);
	}
	public String version() {
		return record().optString("version");
	}
	public int questionsCount() {
		return record().optInt("questionsCount");
	}
	public String serverId() {
		return record().optString("serverId");
	}
	public boolean isPrivate() {
		return record().optBoolean("isPrivate");
	}
	public int downloaded() {
		return record().optInt("downloaded");
	}
	public int favorited() {
		return record().optInt("favorited");
	}
	public int status() {
		return record().optInt("status");
	}
	
	public long storage() {
		return record().optLong("storage");
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
