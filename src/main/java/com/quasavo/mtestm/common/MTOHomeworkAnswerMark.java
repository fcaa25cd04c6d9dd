/*
 * Holds one marking record for a homework answer: marker and member ids, a comment, a total, and
 * per-answer scores and corrected flags kept in parallel JSON arrays. The public constructor
 * registers an empty record, while the protected one wraps an existing handle. finalize always
 * disposes the handle.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;

public class MTOHomeworkAnswerMark implements Serializable {
	private long nativeHandle;
	
	protected MTOHomeworkAnswerMark(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}

	@Override
	protected void finalize() {
		dispose();
	}
	
	public MTOHomeworkAnswerMark() {
		initialise();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	/**
	 * Registers a fresh empty record and replaces the handle held in nativeHandle.
	 */
	public void initialise() {
		nativeHandle = MTOHandleRegistry.put(new org.json.JSONObject());
	}
	
	public int no() {
		return json().optInt("no");
	}
	
	public String memberId() {
		return json().optString("memberId");
	}
	
	public String markerId() {
		return json().optString("markerId");
	}
	
	public boolean marked() {
		return json().optBoolean("marked");
	}
	
	public String markerComment() {
		return json().optString("markerComment");
	}
	
	/**
	 * Counts the "scores" array, creating it empty if absent, so the count follows the highest
	 * index ever set.
	 */
	public int answersCount() {
		return array("scores").length();
	}
	
	public float totalScore() {
		return (float) json().optDouble("totalScore", 0);
	}
	
	/**
	 * Out-of-range or null entries read as 0.
	 */
	public float getScore(int index) {
		return (float) array("scores").optDouble(index, 0);
	}
	
	public boolean getCorrected(int index) {
		return array("corrected").optBoolean(index);
	}
	
	public void setMemberId(String memberId) {
		try {
			json().put("memberId", memberId);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setMarkerId(String markerId) {
		try {
			json().put("markerId", markerId);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setMarked(boolean marked) {
		try {
			json().put("marked", marked);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setMarkerComment(String markerComment) {
		try {
			json().put("markerComment", markerComment);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * JSONArray.put pads with nulls up to the index. On an empty list, setScore(2, 1.5f) gives
	 * [null, null, 1.5], answersCount() becomes 3 and getScore(0) reads 0. A negative index
	 * throws, rethrown as IllegalStateException.
	 */
	public void setScore(int index, float score) {
		try {
			array("scores").put(index, (double) score);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void setCorrected(int index, boolean corrected) {
		try {
			array("corrected").put(index, corrected);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates and stores an empty array on first use, so writes made through the returned array
	 * persist in the record.
	 */
	private org.json.JSONArray array(String key) {
		org.json.JSONArray array = json().optJSONArray(key);
		if (array == null) {
			array = new org.json.JSONArray();
			try {
				json().put(key, array);
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return array;
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
