package com.quasavo.mtestm.common;

/**
 * Wrapper over one native attachment. Its type holds one of the constants below, which start at 1,
 * not 0.
 */
public class MTOFeedbackSessionAttachment {
	public static final int MTFeedbackSessionAttachmentType_Image = 1;
	public static final int MTFeedbackSessionAttachmentType_Video = 2;
	public static final int MTFeedbackSessionAttachmentType_Attachment = 3;
	
	private long nativeHandle;
	private boolean weakReference = false;
	
	public MTOFeedbackSessionAttachment(long nativeHandle_) {
		nativeHandle= nativeHandle_;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	public static MTOFeedbackSessionAttachment newAttachment() {
		long nativeHandle_ = newHandle();
		return new MTOFeedbackSessionAttachment(nativeHandle_);
	}
	
	/**
	 * Wrappers handed out by MTOFeedbackSession getters are weak and skip dispose, because the
	 * session owns those native attachments.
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
	protected static native long newHandle();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String attachmentId();
	public native void setAttachmentId(String attachmentId);
	
	public native int type();
	public native void setType(int type);
	
	public native String localFilePath();
	public native void setLocalFilePath(String filePath);
	
	public native String fileName();
	public native void setFileName(String fileName);
}
