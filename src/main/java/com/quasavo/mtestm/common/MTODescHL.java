/*
 * Holds one description highlight as a JSON object in MTOHandleRegistry. newDescHL registers an
 * empty object, the setters fill start, len, no, subNo and descId through MTOExamStore.put, and
 * the getters return 0 or "" for anything unset. There is no weak flag, so the handle is removed
 * on dispose() and on every finalization, including a handle passed to the public constructor.
 */
package com.quasavo.mtestm.common;

/**
 * 题目描述高亮标识类
 */
public class MTODescHL {
	// constructor
	public MTODescHL(long hDescHL) {
		nativeHandle = hDescHL;
	}
	
	protected static long newHandle() {
		return MTOHandleRegistry.put(new org.json.JSONObject());
	}
	public static MTODescHL newDescHL() {
		long hDescHL = newHandle();
		return new MTODescHL(hDescHL);
	}
	
	protected void finalize() {
		this.dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public void setStart(int newStart) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "start", newStart);
	}
	public int start() {
		return MTOExamStore.json(nativeHandle).optInt("start");
	}
	
	public void setLen(int newLen) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "len", newLen);
	}
	public int len() {
		return MTOExamStore.json(nativeHandle).optInt("len");
	}
	
	public int no() {
		return MTOExamStore.json(nativeHandle).optInt("no");
	}
	public void setNo(int newNo) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "no", newNo);
	}
	
	public void setSubNo(int newSubNo) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "subNo", newSubNo);
	}
	public int subNo() {
		return MTOExamStore.json(nativeHandle).optInt("subNo");
	}
	
	public void setDescId(String newDescId) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "descId", newDescId);
	}
	public String descId() {
		return MTOExamStore.json(nativeHandle).optString("descId");
	}
	
	// inner memebers
	private long nativeHandle;
};
