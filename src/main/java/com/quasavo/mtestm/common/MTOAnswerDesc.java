/*
 * Typed view over an answer record: nativeHandle keys a JSON object in MTOHandleRegistry. Getters
 * read its fields with the org.json opt defaults, and setters write through MTOExamStore.put. The
 * record stays reachable until dispose or finalize removes the handle.
 */
package com.quasavo.mtestm.common;

public class MTOAnswerDesc {
	private long nativeHandle = 0;
	public long getInstanceHandle() { return nativeHandle; }
	protected MTOAnswerDesc(long _instanceHandle) { nativeHandle = _instanceHandle; }
	protected void finalize()
	{
		dispose();
	}

	public int type() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("type");
	}
	public String answer() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("answer");
	}
	public void setType(String type) {
	    // The type arrives as a string and is stored as the integer that MTOAnswerMarking.parseInt
	    // gives for it; type() returns that integer.
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "type", MTOAnswerMarking.parseInt(type));
	}
	public void setAnswer(String answer) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "answer", answer);
	}
	
	public float score() {
	    // A missing score reads as NaN from optDouble, and the cast keeps it as a float NaN.
	    return (float) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optDouble("score");
	}
	public void setScore(float score) {
	    // Widened to double for storage; the cast in score() narrows it back to float.
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "score", (double) score);
	} 

	public boolean isCorrect() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isCorrect");
	}
	public void setIsCorrect(boolean isCorrect) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isCorrect", isCorrect);
	} 
	
	public int progress() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("progress");
	}
	public void setProgress(int progress) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "progress", progress);
	} 
	
	public boolean isMarked() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isMarked");
	}
	public void setIsMarked(boolean isMarked) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isMarked", isMarked);
	} 
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
