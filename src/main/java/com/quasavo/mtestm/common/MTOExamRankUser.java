/*
 * Read-only view of one ranking entry behind a registry handle: user id and name, rank, highest
 * level, question counts, score, duration, hand-in time and whether a thumbnail exists. There is
 * no weak flag and finalize always disposes, so every instance owns its handle.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOExamRankUser {

	public MTOExamRankUser(long instanceHandle)
	{
		nativeHandle = instanceHandle;
	}
	protected void finalize() {
		dispose();
	}
	private long nativeHandle;
	public String Id() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("Id");
	}
	public String name() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("name");
	}
	public int rank() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("rank");
	}
	public int maxLevelNo() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("maxLevelNo");
	}
	public int questions() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("questions");
	}
	public int corrects() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("corrects");
	}
	public int wrongs() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("wrongs");
	}
	/**
	 * No default is given, so a missing score reads as NaN.
	 */
	public float score() {
	    return (float) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optDouble("score");
	}
	public int duration() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("duration");
	}

	public long handedInSeconds() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("handedIn");
	}
	/**
	 * A 0 or missing "handedIn" gives null; otherwise seconds are multiplied by 1000, so 3600
	 * becomes 3600000 ms.
	 */
	public Date handedIn()
	{
		long seconds = handedInSeconds();
		if(seconds == 0)
			return null;
		return new Date(seconds*1000);
	}

	public boolean hasThumbnail() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("hasThumbnail");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
