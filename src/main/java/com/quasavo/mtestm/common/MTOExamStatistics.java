package com.quasavo.mtestm.common;

/**
 * Always disposes its handle when finalized. None of the seconds values are converted to Date
 * here.
 */
public class MTOExamStatistics {
	private long nativeHandle;

	protected MTOExamStatistics(long instanceHandle)
	{
		nativeHandle = instanceHandle;
	}
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	protected void finalize() {
		dispose();
	}
	public native String serverId();
	public native String latestServerId();
	public native boolean isPrivate();
	public native int downloaded();
	public native boolean myFavorited();
	public native boolean isLevelExam();
	public native int status();
	public native String bundleId();
	public native String bundleTitle();
	public native String bundleDesc();
	public native String bundleLogoUrl();
	public native int rankDuration();
	public native int revision();
	public native int totalLevelRank();
	public native int maxLevelNo();
	public native int levelRevision();
	public native int levelSectionRevision();
	/**
	 * Returns int, unlike the long *ModifiedSeconds() methods below. Widen it to long before
	 * scaling to milliseconds, since 1,700,000,000 * 1000 overflows int.
	 */
	public native int levelAnswerModifiedSeconds();
	public native int sectionRevision();
	public native int questionRevision();
	public native float averageRating();
	public native int totalReviews();
	public native long favoriteModifiedSeconds();
	public native long noteModifiedSeconds();
	public native long masteredModifiedSeconds();
	public native long wrongModifiedSeconds();
	public native int favorited();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
