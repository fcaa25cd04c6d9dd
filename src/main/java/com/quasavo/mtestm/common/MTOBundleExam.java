/*
 * Reads the summary fields of one exam from a JSON object in MTOHandleRegistry, with missing keys
 * giving "", 0 or false; only the free flag can be changed. copyFrom registers what
 * MTOExamStore.copy returns under a new handle, independent of the source handle. The handle is
 * removed only by calling dispose(), because finalize has no body.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

/**
 * 题库中对应的试卷简介类
 */
public class MTOBundleExam {

	public MTOBundleExam(long hInstance) {
		nativeHandle = hInstance;
	}
	
	protected void finalize() {
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	// static farcilities
	protected static long copyFromHandle(long hBundleExam) {
		return MTOHandleRegistry.put(MTOExamStore.copy(MTOExamStore.json(hBundleExam)));
	}
	public static MTOBundleExam copyFrom(MTOBundleExam bdlExam) {
		long hBundleExam = copyFromHandle(bdlExam.getInstanceHandle());
		return new MTOBundleExam(hBundleExam);
	}
	
	public String title() {
		return record().optString("title");
	}
	public String serverId() {
		return record().optString("serverId");
	}
	public String mtestmId() {
		return record().optString("mtestmId");
	}
	public String version() {
		return record().optString("version");
	}
	public long storage() {
		return record().optLong("storage");
	}
	
	protected long createdSeconds() {
		return record().optLong("created");
	}
	/**
	 * The stored value is in seconds, and multiplying by 1000 gives Date milliseconds, so a
	 * missing value gives Date(0).
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	public boolean isPrivate() {
		return record().optBoolean("isPrivate");
	}
	
	public int status() {
		return record().optInt("status");
	}
	public boolean isFree() {
		return record().optBoolean("isFree");
	}
	public void setIsFree(boolean newIsFree) {
		MTOExamStore.put(record(), "isFree", newIsFree);
	}
	
	public long favorited() {
		return record().optLong("favorited");
	}
	public long downloaded() {
		return record().optLong("downloaded");
	}
	public int questionsCount() {
		return record().optInt("questionsCount");
	}

	// inner memebers
	private long nativeHandle;

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
