/*
 * Read-only view of an exam's statistics record: server ids, privacy, download and favorite
 * counts, bundle details, rating summary, several revision numbers, and last-modified seconds for
 * favorites, notes, mastered marks and wrong marks. Each getter fetches the JSON object through
 * record() and reads one key with org.json defaults. There is no weak flag, so finalize always
 * removes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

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
	public String serverId() {
		return record().optString("serverId");
	}
	public String latestServerId() {
		return record().optString("latestServerId");
	}
	public boolean isPrivate() {
		return record().optBoolean("isPrivate");
	}
	public int downloaded() {
		return record().optInt("downloaded");
	}
	public boolean myFavorited() {
		return record().optBoolean("myFavorited");
	}
	public boolean isLevelExam() {
		return record().optBoolean("isLevelExam");
	}
	public int status() {
		return record().optInt("status");
	}
	public String bundleId() {
		return record().optString("bundleId");
	}
	public String bundleTitle() {
		return record().optString("bundleTitle");
	}
	public String bundleDesc() {
		return record().optString("bundleDesc");
	}
	public String bundleLogoUrl() {
		return record().optString("bundleLogoUrl");
	}
	public int rankDuration() {
		return record().optInt("rankDuration");
	}
	public int revision() {
		return record().optInt("revision");
	}
	public int totalLevelRank() {
		return record().optInt("totalLevelRank");
	}
	public int maxLevelNo() {
		return record().optInt("maxLevelNo");
	}
	public int levelRevision() {
		return record().optInt("levelRevision");
	}
	public int levelSectionRevision() {
		return record().optInt("levelSectionRevision");
	}
	/**
	 * Returns an int read through optInt, whereas the four other modified-seconds getters below
	 * return a long read through optLong.
	 */
	public int levelAnswerModifiedSeconds() {
		return record().optInt("levelAnswerModified");
	}
	public int sectionRevision() {
		return record().optInt("sectionRevision");
	}
	public int questionRevision() {
		return record().optInt("questionRevision");
	}
	/**
	 * The default of 0 makes a missing rating read as 0 rather than NaN, and the double is
	 * narrowed to float.
	 */
	public float averageRating() {
		return (float) record().optDouble("averageRating", 0);
	}
	public int totalReviews() {
		return record().optInt("totalReviews");
	}
	/**
	 * Returns raw seconds with no Date conversion, so a Date needs the value multiplied by 1000.
	 */
	public long favoriteModifiedSeconds() {
		return record().optLong("favoriteModified");
	}
	public long noteModifiedSeconds() {
		return record().optLong("noteModified");
	}
	public long masteredModifiedSeconds() {
		return record().optLong("masteredModified");
	}
	public long wrongModifiedSeconds() {
		return record().optLong("wrongModified");
	}
	/**
	 * A count read from "favorited"; myFavorited() reads a separate boolean key.
	 */
	public int favorited() {
		return record().optInt("favorited");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
