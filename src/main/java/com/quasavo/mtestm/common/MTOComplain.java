/*
 * Builds a complaint as a JSON record registered in MTOHandleRegistry. newComplain starts from an
 * empty object, setters write type, category, comment and info through MTOAccountState.put, and
 * getters read them back through MTOAccountState.record, giving "" or 0 for unset keys. The handle
 * is removed on dispose() and on every finalization, since there is no weak flag.
 */
package com.quasavo.mtestm.common;

public class MTOComplain {
	// constructors
	public MTOComplain(long hInstance) {
		nativeHandle = hInstance;
	}
	
	protected void finalize() {
		this.dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	protected static long newHandle() {
		return MTOHandleRegistry.put(new org.json.JSONObject());
	}
	
	public static MTOComplain newComplain() {
		long hComplain = newHandle();
		return new MTOComplain(hComplain);
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public void setType(int newType) {
		MTOAccountState.put(nativeHandle, "type", newType);
	}
	public int type() {
		return MTOAccountState.record(nativeHandle).optInt("type");
	}
	
	public void setCategory(String newCategory) {
		MTOAccountState.put(nativeHandle, "category", newCategory);
	}
	public String category() {
		return MTOAccountState.record(nativeHandle).optString("category");
	}
	public void setComment(String newComment) {
		MTOAccountState.put(nativeHandle, "comment", newComment);
	}
	public String comment() {
		return MTOAccountState.record(nativeHandle).optString("comment");
	}
	
	/**
	 * Each of the four setComplain...Info methods builds a three-entry JSON object with
	 * MTOAccountState.json and stores its text form under "info". The last one called therefore
	 * replaces any earlier info, and info() returns that JSON text.
	 */
	public void setComplainUserInfo(String comment, String userId, String groupName) {
		MTOAccountState.put(nativeHandle, "info", MTOAccountState.json("userId", comment, "userName", userId, "desc", groupName).toString());
	}
	public void setComplainGroupInfo(String comment, String groupId, String groupName) {
		MTOAccountState.put(nativeHandle, "info", MTOAccountState.json("groupId", comment, "name", groupId, "desc", groupName).toString());
	}
	
	public void setComplainExamInfo(String comment, String examServerId, String examTitle) {
		MTOAccountState.put(nativeHandle, "info", MTOAccountState.json("serverId", comment, "title", examServerId, "desc", examTitle).toString());
	}
	public void setComplainExamReviewInfo(String comment, String reviewId, String reviewTitle) {
		MTOAccountState.put(nativeHandle, "info", MTOAccountState.json("reviewId", comment, "userId", reviewId, "review", reviewTitle).toString());
	}
	
	public String info() {
		return MTOAccountState.record(nativeHandle).optString("info");
	}	
	
	// inner memebers
	private long nativeHandle;
};
