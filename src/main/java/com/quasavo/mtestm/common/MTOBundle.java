package com.quasavo.mtestm.common;

import android.content.Context;

import com.quasavo.mtestm.R;

import java.util.Date;

/**
 * 题库包类
 */
public class MTOBundle {
	// constructors
	public MTOBundle(long hInstance) {
		// Owns the handle unless setWeakReference(true) is called; a weak wrapper skips dispose in
		// finalize.
		nativeHandle = hInstance;
		bIsWeakReference = false;
	}
	
	public void setWeakReference(boolean isWeakRef) {
		bIsWeakReference = isWeakRef;
	}
	
	protected void finalize() {
		if (bIsWeakReference) {
			return;
		}
		this.dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	protected native static long newBundleHandle();
	/**
	 * Creates a fresh native bundle owned by the returned wrapper.
	 */
	public static MTOBundle newBundle() {
		long hBundle = newBundleHandle();
		MTOBundle dbBundle = new MTOBundle(hBundle);
		return dbBundle;
	}
	protected native static long copyBundleFromHandle(long hCopyFrom);
	/**
	 * bdlCopyFrom must not be null. The copy gets its own handle and is disposed independently of
	 * the source.
	 */
	public static MTOBundle copyBundleFrom(MTOBundle bdlCopyFrom) {
		long hBundle = copyBundleFromHandle(bdlCopyFrom.getInstanceHandle());
		MTOBundle dbBundle = new MTOBundle(hBundle);
		return dbBundle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String Id();
	public native void setId(String id);
	public native String title();
	public native void setTitle(String title);
	public native String desc();
	public native void setDesc(String desc);
	public native String keywords();
	public native void setKeywords(String keywords);
	public native int categoryId();
	public native void setCategoryId(int categoryId);
	public native String categoryTitle();
	public native void setCategoryTitle(String categoryTitle);
	public native int status();
	public native void setStatus(int status);
	
	public native String logoUrl();
	
	public native void setMyFavorited(boolean myFavorited);
	public native boolean myFavorited();
	
	public native int favorited();
	public native int downloaded();
	
	protected native long modifiedSeconds();
	/**
	 * The native value is in seconds and Date wants milliseconds, e.g. 1,000 s becomes 1,000,000
	 * ms.
	 */
	public Date modified() {
		return new Date(modifiedSeconds() * 1000);
	}
	
	protected native long createdSeconds();
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	public native String reviewReason();
	public native String authorId();
	public native void setAuthorId(String authorId);
	public native String author();
	public native void setAuthor(String author);
	public native String authorCertDesc();
	public native String countryCode();
	public native void setCountryCode(String code);
	public native boolean authorIdIs(String userId);
	/**
	 * An empty curUserId skips the native author check and returns author(); a null one throws.
	 * When the ids match, the localized "me" string replaces the name.
	 */
	public String authorName(String curUserId) {
		if (curUserId.length() > 0 && authorIdIs(curUserId)) {
			Context ctx = MTOJNICallback.getContext();
			return ctx.getString(R.string.me);
		}
		else {
			return author();
		}
	}
	
	public native boolean purchased();
	
	public native void setPriceTitle(String newTitle);
	public native String priceTitle();
	
	public native void setPriceTierId(int newPriceTierId);
	public native int priceTierId();
	
	public native String priceProductId();
	
	public native boolean canDownload();
	
	public native boolean isVipFree();
	public native void setIsVipFree(boolean newIsVipFree);
	
	public native boolean isPrivate();
	public native void setIsPrivate(boolean newIsPrivate);
	
	public native boolean isEditing();
	public native void setIsEditing(boolean newIsEditing);
	
	protected native long getExamHandle(int index);
	/**
	 * Returns null when the index has no exam (handle 0). MTOBundleExam's finalize does nothing,
	 * so the native exam is released only by an explicit dispose().
	 */
	public MTOBundleExam getExam(int index) {
		long hBundleExam = getExamHandle(index);
		if (hBundleExam == 0) {
			return null;
		}
		MTOBundleExam bdlExam = new MTOBundleExam(hBundleExam);
		return bdlExam;
	}
	public native int getExamsCount();
	public native boolean getExamIsFree(int index);
	public native void setExamIsFree(int index, boolean newIsFree);
	
	protected native void addExamHandle(long hBundleExam);
	/**
	 * Only the handle is passed on; bdlExam must not be null.
	 */
	public void addExam(MTOBundleExam bdlExam) {
		addExamHandle(bdlExam.getInstanceHandle());
	}
	
	public native void moveExam(int fromIndex, int toIndex);
	public native void removeExam(int index);
	public native void clearAllExams();
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;
}
