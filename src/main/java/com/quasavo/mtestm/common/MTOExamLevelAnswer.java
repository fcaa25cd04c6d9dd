/*
 * Read-only view of one level attempt result, held as a JSON object behind a registry handle:
 * success, score, counts, ranks and hand-in times. An instance wraps an existing handle, comes
 * from newExamLevelAnswer, which registers an empty object, or comes from copyFrom, which
 * registers a copy of another answer's record. Time values are whole seconds turned into Date,
 * with 0 meaning not set.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOExamLevelAnswer {
	
	/**
	 * The new record is empty, so each getter returns its default; score reads as NaN, as
	 * explained at score().
	 */
	public static MTOExamLevelAnswer newExamLevelAnswer()
	{
		long handle = newHandle();
		return new MTOExamLevelAnswer(handle);
	}

	public static MTOExamLevelAnswer copyFrom(MTOExamLevelAnswer from)
	{
		long handle =  copyFromHandle(from.getInstanceHandle());
		return new MTOExamLevelAnswer(handle);
	}
	protected static long newHandle() {
	    return MTOHandleRegistry.put(new org.json.JSONObject());
	}
	/**
	 * Returns a new handle separate from the one passed in, so disposing either one leaves the
	 * other registered.
	 */
	public static long copyFromHandle(long from) {
	    return MTOHandleRegistry.put(MTOExamStore.copy(MTOHandleRegistry.<org.json.JSONObject>get(from)));
	}
	
	public MTOExamLevelAnswer(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	private long nativeHandle;
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private boolean weakReference;
	protected void finalize() {
		if(weakReference)
			return;
		dispose();
	}

	public String answerId() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("answerId");
	}
	public String examId() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("examId");
	}
	public int levelNo() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("levelNo");
	}
	public boolean success() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("success");
	}
	/**
	 * optDouble without a default returns NaN for a missing key, so an unset score reads as NaN,
	 * not 0 as in MTOExamAnswer.score; test it with Float.isNaN.
	 */
	public float score() {
	    return (float) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optDouble("score");
	}
	public int duration() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("duration");
	}
	public int corrects() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("corrects");
	}
	public int unanswers() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("unanswers");
	}
	public int wrongs() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("wrongs");
	}
	public int levelRank() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("levelRank");
	}
	public int totalRank() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("totalRank");
	}
	public int maxLevelNo() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("maxLevelNo");
	}
	public long handedInSeconds() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("handedIn");
	}
	/**
	 * A value of 0, which is also the result for a missing key, maps to null; otherwise seconds
	 * are scaled, for example 60 becomes Date(60000).
	 */
	public Date handedIn()
	{
		long seconds =  handedInSeconds();
		if(seconds == 0)
			return null;
		return new Date(seconds*1000);
	}
	public long serverHandedInSeconds() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("serverHandedIn");
	}
	/**
	 * Applies the same zero rule to the separate "serverHandedIn" key.
	 */
	public Date serverHandedIn()
	{
		long seconds =  serverHandedInSeconds();
		if(seconds == 0)
			return null;
		return new Date(seconds*1000);
	}
	public String serverId() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("serverId");
	}
	public boolean isNewRank() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isNewRank");
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
