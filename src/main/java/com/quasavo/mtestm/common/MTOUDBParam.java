/*
 * Reads and writes three wrong-question settings on a JSON object registered under nativeHandle,
 * looking the object up on every call. Missing keys read as false or 0 through the opt accessors.
 * finalize always calls dispose, so the wrapper owns the handle it was built with.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

public class MTOUDBParam {

	private long nativeHandle;
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	protected MTOUDBParam(long handle)
	{
		nativeHandle = handle;
	}
	
	@Override
	protected void finalize()
	{
		dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public boolean autoAddWrongs() {
		return json().optBoolean("autoAddWrongs");
	}
	public void setAutoAddWrongs(boolean autoAddWrongs) {
		MTOExamStore.put(json(), "autoAddWrongs", autoAddWrongs);
	}
	
	/**
	 * Both limits read as 0 when unset; values are stored exactly as given.
	 */
	public int limitContCorrectTimes() {
		return json().optInt("limitContCorrectTimes");
	}
	public void setLimitContCorrectTimes(int limitContCorrectTimes) {
		MTOExamStore.put(json(), "limitContCorrectTimes", limitContCorrectTimes);
	}
	
	public int limitContWrongTimes() {
		return json().optInt("limitContWrongTimes");
	}
	public void setLimitContWrongTimes(int limitContWrongTimes) {
		MTOExamStore.put(json(), "limitContWrongTimes", limitContWrongTimes);
	}
	

	private JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
