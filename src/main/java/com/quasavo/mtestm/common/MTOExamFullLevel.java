/*
 * Wraps a full level listing keyed by handle and exposes three JSON arrays from it: "levels",
 * "rows" (which mixes levels and sections) and "questionRows". Index lookups use optJSONObject, so
 * an index out of range yields false and zeroed outputs instead of throwing. Each element that is
 * found is registered under a new handle and passed back through an MTOLong.
 */
package com.quasavo.mtestm.common;

public class MTOExamFullLevel {
	
	public MTOExamFullLevel(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}

	private long nativeHandle;
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private boolean weakReference;
	protected void finalize() {
		if(weakReference)
			return;
		dispose();
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	/**
	 * Returns false and sets levelHandle to 0 when index is outside "levels"; otherwise it
	 * registers the level object and reports its new handle.
	 */
	protected boolean getLevelHandle(int index, MTOLong levelHandle) {
		org.json.JSONObject level = MTOExamStore.array(MTOExamStore.json(nativeHandle), "levels").optJSONObject(index);
		levelHandle.value = level == null ? 0 : MTOHandleRegistry.put(level);
		return level != null;
	}
	/**
	 * For a row that exists, type comes from the row's "type" key and levelHandle is always
	 * registered. sectionHandle stays 0 unless the row has a "section" key. All three outputs are
	 * 0 when the row is missing.
	 */
	public boolean getLevelOrSection(int index, MTOInteger type, MTOLong levelHandle, MTOLong sectionHandle) {
		org.json.JSONObject row = MTOExamStore.array(MTOExamStore.json(nativeHandle), "rows").optJSONObject(index);
		type.value = row == null ? 0 : row.optInt("type");
		levelHandle.value = row == null ? 0 : MTOHandleRegistry.put(row.optJSONObject("level"));
		sectionHandle.value = row == null || !row.has("section") ? 0 : MTOHandleRegistry.put(row.optJSONObject("section"));
		return row != null;
	}
	/**
	 * Both outputs read 0 when the row at index is missing or lacks the key, so the return value
	 * is the only way to tell a missing row from a stored 0.
	 */
	public boolean getLevelQuestionNo(int index, MTOInteger type, MTOInteger questionNo) {
		org.json.JSONObject row = MTOExamStore.array(MTOExamStore.json(nativeHandle), "questionRows").optJSONObject(index);
		type.value = row == null ? 0 : row.optInt("type");
		questionNo.value = row == null ? 0 : row.optInt("no");
		return row != null;
	}

	/**
	 * Returns null for an index outside "levels"; otherwise a new MTOExamLevel owns the freshly
	 * registered handle.
	 */
	public MTOExamLevel getLevel(int index)
	{
		MTOLong handle = new MTOLong();
		if(getLevelHandle(index, handle))
			return new MTOExamLevel(handle.value);
		return null;
	}
	public int getLevelsAndSectionsCount() {
		return MTOExamStore.array(MTOExamStore.json(nativeHandle), "rows").length();
	}
	public int getLevelsCount() {
		return MTOExamStore.array(MTOExamStore.json(nativeHandle), "levels").length();
	}
	public String examId() {
		return MTOExamStore.json(nativeHandle).optString("examId");
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
