package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Java wrapper over a native feedback session, reached through nativeHandle. It owns the native
 * object unless setWeakReference(true) hands ownership elsewhere.
 */
public class MTOFeedbackSession {
	public static final int MTFeedbackSessionType_Ask = 0;
	public static final int MTFeedbackSessionType_Reply = 1;
	
	private long nativeHandle;
	/**
	 * When true, some other object frees the native session, so finalize must not call dispose.
	 */
	private boolean weakReference = false;
	
	public MTOFeedbackSession(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	public static MTOFeedbackSession newSession() {
		long nativeHandle_ = newHandle();
		return new MTOFeedbackSession(nativeHandle_);
	}
	
	/**
	 * Frees the native session on collection. Weak wrappers skip this, since their handle belongs
	 * to another owner and disposing it would free it twice.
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
	 * createdSeconds is in seconds but Date takes milliseconds, so 1500 becomes 1500000. The
	 * product is computed in long.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	/**
	 * Returns null unless the native lookup returns exactly 1. The wrapper is weak, so collecting
	 * it never disposes the attachment the session still holds.
	 */
	public MTOFeedbackSessionAttachment getImage(int index) {
		MTOLong handleAttachment = new MTOLong();
		int result = getImageHandle(index, handleAttachment);
		if(result == 1) {
			MTOFeedbackSessionAttachment attachment = new MTOFeedbackSessionAttachment(handleAttachment.value);
			attachment.setWeakReference(true);
			return attachment;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Only the handle is passed. The caller's wrapper keeps its own finalize behaviour unless the
	 * caller marks it weak.
	 */
	public void addImage(MTOFeedbackSessionAttachment image) {
		addImageHandle(image.getInstanceHandle());
	}
	
	/**
	 * Same contract as getImage: null unless the result is 1, and the returned wrapper is weak.
	 */
	public MTOFeedbackSessionAttachment getVideo(int index) {
		MTOLong handleAttachment = new MTOLong();
		int result = getVideoHandle(index, handleAttachment);
		if(result == 1) {
			MTOFeedbackSessionAttachment attachment = new MTOFeedbackSessionAttachment(handleAttachment.value);
			attachment.setWeakReference(true);
			return attachment;
		}
		else {
			return null;
		}
	}
	
	public void addVideo(MTOFeedbackSessionAttachment video) {
		addVideoHandle(video.getInstanceHandle());
	}
	
	/**
	 * Same contract as getImage: null unless the result is 1, and the returned wrapper is weak.
	 */
	public MTOFeedbackSessionAttachment getAttachment(int index) {
		MTOLong handleAttachment = new MTOLong();
		int result = getAttachmentHandle(index, handleAttachment);
		if(result == 1) {
			MTOFeedbackSessionAttachment attachment = new MTOFeedbackSessionAttachment(handleAttachment.value);
			attachment.setWeakReference(true);
			return attachment;
		}
		else {
			return null;
		}
	}
	
	public void addAttachment(MTOFeedbackSessionAttachment attachment) {
		addAttachmentHandle(attachment.getInstanceHandle());
	}
	
	// native methods
	protected static native long newHandle();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String sessionId();
	public native void setSessionId(String sessionId);
	
	public native int type();
	public native void setType(int type);
	
	public native String feedbackId();
	public native void setFeedbackId(String feedbackId);
	
	public native String description();
	public native void setDescription(String description);
	
	public native int osType();
	public native void setOSType(int osType);
	
	public native String osVersion();
	public native void setOSVersion(String osVersion);
	
	public native String deviceToken();
	public native void setDeviceToken(String deviceToken);
	
	public native String appVersion();
	public native void setAppVersion(String appVersion);
	
	public native boolean replyIsRead();
	
	public native long createdSeconds();
	
	public native int getImagesCount();
	public native int getImageHandle(int index, MTOLong handleAttachment);
	
	public native void addImageHandle(long imageHandle);
	public native void removeImage(int index);
	
	public native int getVideosCount();
	public native int getVideoHandle(int index, MTOLong handleAttachment);
	
	public native void addVideoHandle(long videoHandle);
	public native void removeVideo(int index);	
	
	public native int getAttachmentsCount();
	public native int getAttachmentHandle(int index, MTOLong handleAttachment);
	
	public native void addAttachmentHandle(long attachmentHandle);
	public native void removeAttachment(int index);
		
}
