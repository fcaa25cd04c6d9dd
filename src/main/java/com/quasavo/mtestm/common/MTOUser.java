/*
 * Reads and updates a user's profile record kept in MTOAccountState under nativeHandle. Every
 * getter calls MTOAccountState.record with the handle and reads one key with an opt default. The
 * three setters write back through MTOAccountState.put. Popular bundles come back as MTOBundle
 * wrappers built from MTOManagerState.handles. finalize disposes the handle unless
 * setWeakReference(true) was called.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUser {
	
	public static final int MTAppOSType_iOS = 0;
	public static final int MTAppOSType_Android = 1;
	
	private long nativeHandle;
	/**
	 * Starts false, so a new wrapper owns its handle unless told otherwise.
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
	
	public String Id() {
		return MTOAccountState.record(nativeHandle).optString("userId");
	}
	public boolean isPartner() {
		return MTOAccountState.record(nativeHandle).optBoolean("isPartner");
	}
	public boolean hasThumbnail() {
		return MTOAccountState.record(nativeHandle).optBoolean("hasThumbnail");
	}
	public boolean isMyContact() {
		return MTOAccountState.record(nativeHandle).optBoolean("isMyContact");
	}
	public boolean isMyFollow() {
		return MTOAccountState.record(nativeHandle).optBoolean("isMyFollow");
	}
	public boolean isPaid() {
		return MTOAccountState.record(nativeHandle).optBoolean("isPaid");
	}
	public int examCount() {
		return MTOAccountState.record(nativeHandle).optInt("examCount");
	}
	public int examDownloads() {
		return MTOAccountState.record(nativeHandle).optInt("examDownloads");
	}
	public int examFavorites() {
		return MTOAccountState.record(nativeHandle).optInt("examFavorites");
	}
	public int examReviews() {
		return MTOAccountState.record(nativeHandle).optInt("examReviews");
	}
	public int followCount() {
		return MTOAccountState.record(nativeHandle).optInt("followCount");
	}
	public int followerCount() {
		return MTOAccountState.record(nativeHandle).optInt("followerCount");
	}
	public String userName() {
		return MTOAccountState.record(nativeHandle).optString("userName");
	}
	public String name() {
		return MTOAccountState.record(nativeHandle).optString("name");
	}
	public String alias() {
		return MTOAccountState.record(nativeHandle).optString("alias");
	}
	public String ipRegion() {
		return MTOAccountState.record(nativeHandle).optString("ipRegion");
	}
	public String displayedName() {
		return MTOAccountState.record(nativeHandle).optString("displayedName");
	}
	public String desc() {
		return MTOAccountState.record(nativeHandle).optString("desc");
	}
	public String certDesc() {
		return MTOAccountState.record(nativeHandle).optString("certDesc");
	}
	public boolean dontSendShares() {
		return MTOAccountState.record(nativeHandle).optBoolean("dontSendShares");
	}
	public boolean hideHisShares() {
		return MTOAccountState.record(nativeHandle).optBoolean("hideHisShares");
	}
	
	/**
	 * The value is in seconds and is scaled by 1000 in created(); for example, 1,600,000,000
	 * becomes 1,600,000,000,000 ms, and a missing key gives Date(0).
	 */
	protected long createdSeconds() {
		return MTOAccountState.record(nativeHandle).optLong("created");
	}
	public Date created()
	{
		return new Date(createdSeconds() * 1000);
	}
	
	/**
	 * When the record has no popularBundles array, optJSONArray yields null, and that null is what
	 * MTOManagerState.handles receives.
	 */
	protected long[] popularBundleHandles() {
		return MTOManagerState.handles(MTOAccountState.record(nativeHandle).optJSONArray("popularBundles"));
	}
	/**
	 * Builds one MTOBundle per handle, in order; no handles gives an empty array.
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
	
	public String thumbnailUrl() {
		return MTOAccountState.record(nativeHandle).optString("thumbnailUrl");
	}
	
	/**
	 * The setters write single keys through MTOAccountState.put with the same handle the getters
	 * read through.
	 */
	public void setIsMyFollow(boolean isMyFollow) {
		MTOAccountState.put(nativeHandle, "isMyFollow", isMyFollow);
	}
	public void setFollowCount(int follows) {
		MTOAccountState.put(nativeHandle, "followCount", follows);
	}
	public void setFollowerCount(int followers) {
		MTOAccountState.put(nativeHandle, "followerCount", followers);
	}
}
