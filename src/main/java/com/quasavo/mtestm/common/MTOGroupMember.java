/*
 * Read-mostly wrapper over one group member's record in MTOHandleRegistry, reading name, role,
 * hand-in and marking fields through json() with org.json defaults. Only status can be set. There
 * is no weak flag, so finalize always disposes the handle and each wrapper is taken to own its
 * handle.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOGroupMember {
	private long nativeHandle;

	protected MTOGroupMember(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}
	
	/**
	 * Seconds times 1000; an absent key gives the epoch.
	 */
	public Date handedIn() {
		return new Date(handedInSeconds() * 1000);
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String Id() {
		return json().optString("userId");
	}
	
	public String name() {
		return json().optString("name");
	}
	
	public boolean isAdmin() {
		return json().optBoolean("isAdmin");
	}
	
	public float score() {
		return (float) json().optDouble("score", 0);
	}
	
	/**
	 * JSONException from put is rethrown unchecked as IllegalStateException.
	 */
	public void setStatus(int status) {
		try {
			json().put("status", status);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public boolean isHandedIn() {
		return json().optBoolean("isHandedIn");
	}
	
	public int handedNo() {
		return json().optInt("handedNo");
	}
	
	protected long handedInSeconds() {
		return json().optLong("handedIn");
	}
	
	public int duration() {
		return json().optInt("duration");
	}

	public int status() {
		return json().optInt("status");
	}
	
	public boolean isUnanswered() {
		return json().optBoolean("isUnanswered");
	}
	
	public boolean isCorrect() {
		return json().optBoolean("isCorrect");
	}
	
	public boolean hasThumbnail() {
		return json().optBoolean("hasThumbnail");
	}

	public int handedInCount() {
		return json().optInt("handedInCount");
	}
	
	public int markedCount() {
		return json().optInt("markedCount");
	}
	
	public int totalMarkCount() {
		return json().optInt("totalMarkCount");
	}
	
	public String markerComment() {
		return json().optString("markerComment");
	}
	
	/**
	 * Returns a double, unlike score() which narrows to float; both default to 0.
	 */
	public double totalScore() {
		return json().optDouble("totalScore", 0);
	}
	
	public String verificationMessage() {
		return json().optString("verificationMessage");
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
