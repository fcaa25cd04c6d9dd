/*
 * Read-only view of one review record: rating, author name, id and region, review text, reply and
 * reply region, exam title and version, and two timestamps. record() resolves the handle on each
 * call, and finalize disposes it unless setWeakReference(true) was called.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.Date;

public class MTOExamReview {

	public MTOExamReview(long instanceHandle)
	{
		nativeHandle = instanceHandle;
	}
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private long nativeHandle;
	/**
	 * Starts false, so each instance owns its handle by default.
	 */
	private boolean weakReference = false;
	protected void finalize() {
		if(weakReference)
			return;

		dispose();
	}

	protected long modifiedSeconds() {
		return record().optLong("modified");
	}
	/**
	 * There is no zero check: a missing "modified" gives Date(0), and replyModified behaves the
	 * same when there is no reply time.
	 */
	public Date modified()
	{
		long seconds = modifiedSeconds();
		return new Date(seconds*1000);
	}
	protected long replyModifiedSeconds() {
		return record().optLong("replyModified");
	}
	public Date replyModified()
	{
		long seconds = replyModifiedSeconds();
		return new Date(seconds*1000);
	}
	public int rating() {
		return record().optInt("rating");
	}
	public String userName() {
		return record().optString("userName");
	}
	public String userId() {
		return record().optString("userId");
	}
	public String ipRegion() {
		return record().optString("ipRegion");
	}
	public String serverId() {
		return record().optString("serverId");
	}
	public String review() {
		return record().optString("review");
	}
	public String reply() {
		return record().optString("reply");
	}
	public String replyIPRegion() {
		return record().optString("replyIPRegion");
	}
	public String examTitle() {
		return record().optString("examTitle");
	}
	public String version() {
		return record().optString("version");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
