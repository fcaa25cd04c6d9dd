/*
 * Wraps one attachment record by handle, storing its id, type, local file path and file name as
 * JSON keys through MTOAccountState. newAttachment registers an empty record, and dispose removes
 * it, either called directly or from finalize for strong wrappers.
 */
package com.quasavo.mtestm.common;

public class MTOFeedbackSessionAttachment {
	/**
	 * Stored under "type"; numbering starts at 1, so a record without a type reads 0 and matches
	 * none of these.
	 */
	public static final int MTFeedbackSessionAttachmentType_Image = 1;
	public static final int MTFeedbackSessionAttachmentType_Video = 2;
	public static final int MTFeedbackSessionAttachmentType_Attachment = 3;
	
	private long nativeHandle;
	/**
	 * When true, finalize skips dispose and the handle stays registered.
	 */
	private boolean weakReference = false;
	
	public MTOFeedbackSessionAttachment(long nativeHandle_) {
		nativeHandle= nativeHandle_;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	/**
	 * The returned wrapper is strong; once filled it can be passed to MTOFeedbackSession.addImage,
	 * addVideo or addAttachment, which read the record through its handle.
	 */
	public static MTOFeedbackSessionAttachment newAttachment() {
		long nativeHandle_ = newHandle();
		return new MTOFeedbackSessionAttachment(nativeHandle_);
	}
	
	/**
	 * Wrappers handed out by MTOFeedbackSession getters own the handle made for each lookup and
	 * dispose it; the session keeps the attachment itself.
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

	
	// native methods
	protected static long newHandle() {
		return MTOHandleRegistry.put(new org.json.JSONObject());
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String attachmentId() {
		return MTOAccountState.record(nativeHandle).optString("attachmentId");
	}
	public void setAttachmentId(String attachmentId) {
		MTOAccountState.put(nativeHandle, "attachmentId", attachmentId);
	}
	
	public int type() {
		return MTOAccountState.record(nativeHandle).optInt("type");
	}
	public void setType(int type) {
		MTOAccountState.put(nativeHandle, "type", type);
	}
	
	public String localFilePath() {
		return MTOAccountState.record(nativeHandle).optString("localFilePath");
	}
	public void setLocalFilePath(String filePath) {
		MTOAccountState.put(nativeHandle, "localFilePath", filePath);
	}
	
	public String fileName() {
		return MTOAccountState.record(nativeHandle).optString("fileName");
	}
	public void setFileName(String fileName) {
		MTOAccountState.put(nativeHandle, "fileName", fileName);
	}
}
