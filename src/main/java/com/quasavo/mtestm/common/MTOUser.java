package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUser {
	
	/**
	 * Values for the app OS type, kept as plain ints.
	 */
	public static final int MTAppOSType_iOS = 0;
	public static final int MTAppOSType_Android = 1;
	
	private long nativeHandle;
	/**
	 * When true, finalize skips dispose and the native user is left to its owner.
	 */
	private boolean weakReference = false;
	
	public MTOUser(long handle)
	{
		nativeHandle = handle;
	}
	
	public void setWeakReference(boolean flag)
	{
		weakReference = flag;
	}
	
	@Override
	protected void finalize()
	{
		if (weakReference) {
			return;
		}
		dispose();
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String Id();
	public native boolean isPartner();
	public native boolean hasThumbnail();
	public native boolean isMyContact();
	public native boolean isMyFollow();
	public native boolean isPaid();
	public native int examCount();
	public native int examDownloads();
	public native int examFavorites();
	public native int examReviews();
	public native int followCount();
	public native int followerCount();
	public native String userName();
	public native String name();
	public native String alias();
	public native String ipRegion();
	public native String displayedName();
	public native String desc();
	public native String certDesc();
	public native boolean dontSendShares();
	public native boolean hideHisShares();
	
	protected native long createdSeconds();
	/**
	 * createdSeconds is in seconds and is multiplied by 1000 for Date, which counts milliseconds.
	 */
	public Date created()
	{
		return new Date(createdSeconds() * 1000);
	}
	
	protected native long[] popularBundleHandles();
	/**
	 * Makes one MTOBundle per native handle, in native order. An empty handle array gives an empty
	 * array.
	 */
	public MTOBundle[] popularBundles()
	{
		long[] bundleHandles = popularBundleHandles();
		MTOBundle[] bundleInstances = new MTOBundle[bundleHandles.length];
		for (int i = 0; i < bundleInstances.length; i++) {
			bundleInstances[i] = new MTOBundle(bundleHandles[i]);
		}
		return bundleInstances;
	}
	
	public native String thumbnailUrl();
	
	/**
	 * These setters change the native object held by this wrapper.
	 */
	public native void setIsMyFollow(boolean isMyFollow);
	public native void setFollowCount(int follows);
	public native void setFollowerCount(int followers);
}
