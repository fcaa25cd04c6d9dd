/*
 * Wraps one feedback-session record, addressed by a long handle, and reads and writes its fields
 * as JSON keys through MTOAccountState. Images, videos and other attachments sit in three JSON
 * arrays inside the session record. Each add call appends an attachment's record to one of them.
 * Each get call registers the stored entry under a new handle, passes it back through an MTOLong
 * out-parameter, and the public getters turn that into an MTOFeedbackSessionAttachment or null.
 * The session's own handle is released by dispose, either called directly or from finalize when
 * the wrapper is not marked weak.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOFeedbackSession {
	/**
	 * Values stored under the "type" key by setType; a record with no type reads as 0, the same as
	 * Ask.
	 */
	public static final int MTFeedbackSessionType_Ask = 0;
	public static final int MTFeedbackSessionType_Reply = 1;
	
	/**
	 * Key used both for MTOHandleRegistry.remove on disposal and for every MTOAccountState read
	 * and write; nothing changes it after construction.
	 */
	private long nativeHandle;
	/**
	 * When true, finalize skips dispose, so collecting this wrapper leaves the handle registered.
	 */
	private boolean weakReference = false;
	
	public MTOFeedbackSession(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	/**
	 * Registers a new empty JSON record and wraps it; the wrapper starts strong, so it releases
	 * that record when collected unless setWeakReference(true) is called.
	 */
	public static MTOFeedbackSession newSession() {
		long nativeHandle_ = newHandle();
		return new MTOFeedbackSession(nativeHandle_);
	}
	
	/**
	 * Runs at collection; a weak wrapper returns early and its handle stays in the registry.
	 */
	@Override
	protected void finalize() {
		if(weakReference) {
			return;
		}
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * Converts the stored whole seconds to milliseconds, e.g. 90 becomes 90000; a missing
	 * "created" key reads as 0 and gives the epoch.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	/**
	 * Returns null unless the native lookup returns exactly 1. The wrapper owns the handle made for
	 * this lookup, so collecting it releases that handle while the session keeps the attachment.
	 */
	public MTOFeedbackSessionAttachment getImage(int index) {
		// Receives the newly registered handle, or 0 when no entry exists at that index.
		MTOLong handleAttachment = new MTOLong();
		int result = getImageHandle(index, handleAttachment);
		if(result == 1) {
			MTOFeedbackSessionAttachment attachment = new MTOFeedbackSessionAttachment(handleAttachment.value);
			attachment.setWeakReference(false);
			return attachment;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Passes only the handle; addImageHandle looks the attachment's record up by it, so the
	 * attachment must not have been disposed before this call.
	 */
	public void addImage(MTOFeedbackSessionAttachment image) {
		addImageHandle(image.getInstanceHandle());
	}
	
	/**
	 * Same contract as getImage: null unless the result is 1, and the returned wrapper owns its handle.
	 */
	public MTOFeedbackSessionAttachment getVideo(int index) {
		MTOLong handleAttachment = new MTOLong();
		int result = getVideoHandle(index, handleAttachment);
		if(result == 1) {
			MTOFeedbackSessionAttachment attachment = new MTOFeedbackSessionAttachment(handleAttachment.value);
			attachment.setWeakReference(false);
			return attachment;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Same path as addImage, into the "videos" list.
	 */
	public void addVideo(MTOFeedbackSessionAttachment video) {
		addVideoHandle(video.getInstanceHandle());
	}
	
	/**
	 * Same contract as getImage: null unless the result is 1, and the returned wrapper owns its handle.
	 */
	public MTOFeedbackSessionAttachment getAttachment(int index) {
		MTOLong handleAttachment = new MTOLong();
		int result = getAttachmentHandle(index, handleAttachment);
		if(result == 1) {
			MTOFeedbackSessionAttachment attachment = new MTOFeedbackSessionAttachment(handleAttachment.value);
			attachment.setWeakReference(false);
			return attachment;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Same path as addImage, into the "attachments" list.
	 */
	public void addAttachment(MTOFeedbackSessionAttachment attachment) {
		addAttachmentHandle(attachment.getInstanceHandle());
	}
	
	// native methods
	protected static long newHandle() {
		return MTOHandleRegistry.put(new org.json.JSONObject());
	}
	
	/**
	 * Removes the handle from the registry; finalize calls this for strong wrappers.
	 */
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	/**
	 * Each getter reads the session's record afresh through MTOAccountState, and an absent key
	 * yields optString's default rather than an error.
	 */
	public String sessionId() {
		return MTOAccountState.record(nativeHandle).optString("sessionId");
	}
	public void setSessionId(String sessionId) {
		MTOAccountState.put(nativeHandle, "sessionId", sessionId);
	}
	
	/**
	 * Returns one of the MTFeedbackSessionType constants if set; an absent key reads as 0.
	 */
	public int type() {
		return MTOAccountState.record(nativeHandle).optInt("type");
	}
	public void setType(int type) {
		MTOAccountState.put(nativeHandle, "type", type);
	}
	
	public String feedbackId() {
		return MTOAccountState.record(nativeHandle).optString("feedbackId");
	}
	public void setFeedbackId(String feedbackId) {
		MTOAccountState.put(nativeHandle, "feedbackId", feedbackId);
	}
	
	public String description() {
		return MTOAccountState.record(nativeHandle).optString("description");
	}
	public void setDescription(String description) {
		MTOAccountState.put(nativeHandle, "description", description);
	}
	
	public int osType() {
		return MTOAccountState.record(nativeHandle).optInt("osType");
	}
	public void setOSType(int osType) {
		MTOAccountState.put(nativeHandle, "osType", osType);
	}
	
	public String osVersion() {
		return MTOAccountState.record(nativeHandle).optString("osVersion");
	}
	public void setOSVersion(String osVersion) {
		MTOAccountState.put(nativeHandle, "osVersion", osVersion);
	}
	
	public String deviceToken() {
		return MTOAccountState.record(nativeHandle).optString("deviceToken");
	}
	public void setDeviceToken(String deviceToken) {
		MTOAccountState.put(nativeHandle, "deviceToken", deviceToken);
	}
	
	public String appVersion() {
		return MTOAccountState.record(nativeHandle).optString("appVersion");
	}
	public void setAppVersion(String appVersion) {
		MTOAccountState.put(nativeHandle, "appVersion", appVersion);
	}
	
	public boolean replyIsRead() {
		return MTOAccountState.record(nativeHandle).optBoolean("replyIsRead");
	}
	
	/**
	 * Raw seconds behind created(); 0 when absent.
	 */
	public long createdSeconds() {
		return MTOAccountState.record(nativeHandle).optLong("created");
	}
	
	/**
	 * An absent "images" array counts as 0 rather than throwing.
	 */
	public int getImagesCount() {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("images");
		return list == null ? 0 : list.length();
	}
	/**
	 * Returns 1 and puts a freshly registered handle into handleAttachment, or returns 0 and puts
	 * 0 there when the list is absent, the index is out of range or the entry is not a JSON
	 * object; each successful call registers one more handle.
	 */
	public int getImageHandle(int index, MTOLong handleAttachment) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("images");
		org.json.JSONObject attachment = list == null ? null : list.optJSONObject(index);
		handleAttachment.value = attachment == null ? 0 : MTOHandleRegistry.put(attachment);
		return attachment == null ? 0 : 1;
	}
	
	/**
	 * Creates and stores the "images" array on first add, then appends the attachment's record;
	 * JSONArray.put keeps the object reference, so later writes to that same object show in the
	 * session.
	 */
	public void addImageHandle(long imageHandle) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("images");
		if (list == null)
			MTOAccountState.put(nativeHandle, "images", list = new org.json.JSONArray());
		list.put(MTOAccountState.record(imageHandle));
	}
	/**
	 * Does nothing when no list exists, and JSONArray.remove ignores an out-of-range index. Later
	 * entries shift down, e.g. removing 0 from [a, b] leaves [b], with b now at index 0.
	 */
	public void removeImage(int index) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("images");
		if (list != null)
			list.remove(index);
	}
	
	public int getVideosCount() {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("videos");
		return list == null ? 0 : list.length();
	}
	/**
	 * Same contract as getImageHandle, over the "videos" array.
	 */
	public int getVideoHandle(int index, MTOLong handleAttachment) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("videos");
		org.json.JSONObject attachment = list == null ? null : list.optJSONObject(index);
		handleAttachment.value = attachment == null ? 0 : MTOHandleRegistry.put(attachment);
		return attachment == null ? 0 : 1;
	}
	
	/**
	 * Same as addImageHandle, creating "videos" on first add.
	 */
	public void addVideoHandle(long videoHandle) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("videos");
		if (list == null)
			MTOAccountState.put(nativeHandle, "videos", list = new org.json.JSONArray());
		list.put(MTOAccountState.record(videoHandle));
	}
	public void removeVideo(int index) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("videos");
		if (list != null)
			list.remove(index);
	}	
	
	public int getAttachmentsCount() {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("attachments");
		return list == null ? 0 : list.length();
	}
	/**
	 * Same contract as getImageHandle, over the "attachments" array.
	 */
	public int getAttachmentHandle(int index, MTOLong handleAttachment) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("attachments");
		org.json.JSONObject attachment = list == null ? null : list.optJSONObject(index);
		handleAttachment.value = attachment == null ? 0 : MTOHandleRegistry.put(attachment);
		return attachment == null ? 0 : 1;
	}
	
	/**
	 * Same as addImageHandle, creating "attachments" on first add.
	 */
	public void addAttachmentHandle(long attachmentHandle) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("attachments");
		if (list == null)
			MTOAccountState.put(nativeHandle, "attachments", list = new org.json.JSONArray());
		list.put(MTOAccountState.record(attachmentHandle));
	}
	public void removeAttachment(int index) {
		org.json.JSONArray list = MTOAccountState.record(nativeHandle).optJSONArray("attachments");
		if (list != null)
			list.remove(index);
	}
		
}
