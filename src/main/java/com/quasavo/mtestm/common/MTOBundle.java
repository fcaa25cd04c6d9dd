/*
 * Presents a question bank as a JSON record held in MTOHandleRegistry. Scalar properties are read
 * with org.json opt getters, so missing keys give "", 0 or false, and are written through
 * MTOExamStore.put. The record's "exams" array holds one JSON object per exam: newBundle starts it
 * empty, addExam appends what MTOExamStore.copy returns, and the index-based methods read, reorder
 * or remove its elements. The bundle's handle is removed on dispose() or, unless the bundle is
 * marked weak, on finalization.
 */
package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;

import com.quasavo.mtestm.R;

import java.util.Date;

/**
 * 题库包类
 */
public class MTOBundle {
	// constructors
	public MTOBundle(long hInstance) {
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
	/**
	 * The record starts with an empty "exams" array, so a new bundle reports 0 exams.
	 */
	protected static long newBundleHandle() {
		JSONObject bundle = new JSONObject();
		MTOExamStore.put(bundle, "exams", new JSONArray());
		return MTOHandleRegistry.put(bundle);
	}
	public static MTOBundle newBundle() {
		long hBundle = newBundleHandle();
		return new MTOBundle(hBundle);
	}
	/**
	 * The copy is registered under a new handle, so disposing either bundle leaves the other
	 * bundle's handle in place.
	 */
	protected static long copyBundleFromHandle(long hCopyFrom) {
		return MTOHandleRegistry.put(MTOExamStore.copy(MTOExamStore.json(hCopyFrom)));
	}
	public static MTOBundle copyBundleFrom(MTOBundle bdlCopyFrom) {
		long hBundle = copyBundleFromHandle(bdlCopyFrom.getInstanceHandle());
		return new MTOBundle(hBundle);
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String Id() {
		return record().optString("id");
	}
	public void setId(String id) {
		MTOExamStore.put(record(), "id", id);
	}
	public String title() {
		return record().optString("title");
	}
	public void setTitle(String title) {
		MTOExamStore.put(record(), "title", title);
	}
	public String desc() {
		return record().optString("desc");
	}
	public void setDesc(String desc) {
		MTOExamStore.put(record(), "desc", desc);
	}
	public String keywords() {
		return record().optString("keywords");
	}
	public void setKeywords(String keywords) {
		MTOExamStore.put(record(), "keywords", keywords);
	}
	public int categoryId() {
		return record().optInt("categoryId");
	}
	public void setCategoryId(int categoryId) {
		MTOExamStore.put(record(), "categoryId", categoryId);
	}
	public String categoryTitle() {
		return record().optString("categoryTitle");
	}
	public void setCategoryTitle(String categoryTitle) {
		MTOExamStore.put(record(), "categoryTitle", categoryTitle);
	}
	public int status() {
		return record().optInt("status");
	}
	public void setStatus(int status) {
		MTOExamStore.put(record(), "status", status);
	}
	
	public String logoUrl() {
		return record().optString("logoUrl");
	}
	
	public void setMyFavorited(boolean myFavorited) {
		MTOExamStore.put(record(), "myFavorited", myFavorited);
	}
	public boolean myFavorited() {
		return record().optBoolean("myFavorited");
	}
	
	public int favorited() {
		return record().optInt("favorited");
	}
	public int downloaded() {
		return record().optInt("downloaded");
	}
	
	protected long modifiedSeconds() {
		return record().optLong("modified");
	}
	/**
	 * The record stores seconds, and multiplying by 1000 gives the milliseconds Date expects, so a
	 * missing value yields Date(0).
	 */
	public Date modified() {
		return new Date(modifiedSeconds() * 1000);
	}
	
	protected long createdSeconds() {
		return record().optLong("created");
	}
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	public String reviewReason() {
		return record().optString("reviewReason");
	}
	public String authorId() {
		return record().optString("authorId");
	}
	public void setAuthorId(String authorId) {
		MTOExamStore.put(record(), "authorId", authorId);
	}
	public String author() {
		return record().optString("author");
	}
	public void setAuthor(String author) {
		MTOExamStore.put(record(), "author", author);
	}
	public String authorCertDesc() {
		return record().optString("authorCertDesc");
	}
	public String countryCode() {
		return record().optString("countryCode");
	}
	public void setCountryCode(String code) {
		MTOExamStore.put(record(), "countryCode", code);
	}
	public boolean authorIdIs(String userId) {
		return authorId().equals(userId);
	}
	/**
	 * curUserId must not be null. An empty id never matches, so the stored author name is
	 * returned. A matching non-empty id returns the R.string.me text, taken from the context that
	 * MTOJNICallback supplies.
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
	
	public boolean purchased() {
		return record().optBoolean("purchased");
	}
	
	public void setPriceTitle(String newTitle) {
		MTOExamStore.put(record(), "priceTitle", newTitle);
	}
	public String priceTitle() {
		return record().optString("priceTitle");
	}
	
	public void setPriceTierId(int newPriceTierId) {
		MTOExamStore.put(record(), "priceTierId", newPriceTierId);
	}
	public int priceTierId() {
		return record().optInt("priceTierId");
	}
	
	public String priceProductId() {
		return record().optString("priceProductId");
	}
	
	public boolean canDownload() {
		return record().optBoolean("canDownload");
	}
	
	public boolean isVipFree() {
		return record().optBoolean("isVipFree");
	}
	public void setIsVipFree(boolean newIsVipFree) {
		MTOExamStore.put(record(), "isVipFree", newIsVipFree);
	}
	
	public boolean isPrivate() {
		return record().optBoolean("isPrivate");
	}
	public void setIsPrivate(boolean newIsPrivate) {
		MTOExamStore.put(record(), "isPrivate", newIsPrivate);
	}
	
	public boolean isEditing() {
		return record().optBoolean("isEditing");
	}
	public void setIsEditing(boolean newIsEditing) {
		MTOExamStore.put(record(), "isEditing", newIsEditing);
	}
	
	/**
	 * An index outside the array makes optJSONObject return null, which is reported as handle 0
	 * and becomes null in getExam. Each successful call registers the element under a new handle.
	 */
	protected long getExamHandle(int index) {
		JSONObject exam = exams().optJSONObject(index);
		return exam == null ? 0 : MTOHandleRegistry.put(exam);
	}
	public MTOBundleExam getExam(int index) {
		long hBundleExam = getExamHandle(index);
		if (hBundleExam == 0) {
			return null;
		}
		return new MTOBundleExam(hBundleExam);
	}
	public int getExamsCount() {
		return exams().length();
	}
	/**
	 * Unlike getExam, these two require index to lie within 0..getExamsCount()-1, because they use
	 * the element without checking it for null.
	 */
	public boolean getExamIsFree(int index) {
		return exams().optJSONObject(index).optBoolean("isFree");
	}
	public void setExamIsFree(int index, boolean newIsFree) {
		MTOExamStore.put(exams().optJSONObject(index), "isFree", newIsFree);
	}
	
	protected void addExamHandle(long hBundleExam) {
		exams().put(MTOExamStore.copy(MTOExamStore.json(hBundleExam)));
	}
	public void addExam(MTOBundleExam bdlExam) {
		addExamHandle(bdlExam.getInstanceHandle());
	}
	
	/**
	 * Indexes follow ArrayList remove-then-insert: with [A,B,C,D], moveExam(0, 2) removes A to
	 * leave [B,C,D], then inserts it at 2 to give [B,C,A,D]. An index outside the list throws
	 * IndexOutOfBoundsException. The rebuilt array replaces "exams", so an array fetched earlier
	 * keeps the old order.
	 */
	public void moveExam(int fromIndex, int toIndex) {
		JSONArray exams = exams();
		java.util.List<Object> list = new java.util.ArrayList<>();
		for (int i = 0; i < exams.length(); i++)
			list.add(exams.opt(i));
		list.add(toIndex, list.remove(fromIndex));
		MTOExamStore.put(record(), "exams", new JSONArray(list));
	}
	/**
	 * Later exams shift down by one index.
	 */
	public void removeExam(int index) {
		exams().remove(index);
	}
	/**
	 * Like moveExam, this installs a new array rather than emptying the existing one.
	 */
	public void clearAllExams() {
		MTOExamStore.put(record(), "exams", new JSONArray());
	}
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;

	/**
	 * The array is looked up on every call rather than cached, so each method acts on the array
	 * the record currently holds, including one swapped in by moveExam or clearAllExams.
	 */
	private JSONArray exams() {
		return MTOExamStore.array(record(), "exams");
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
