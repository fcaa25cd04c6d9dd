/*
 * Wraps one exam attempt record behind typed getters and setters; the record is a JSON object held
 * in MTOHandleRegistry under a long handle. Each getter looks the object up by handle and reads
 * one key with org.json's opt methods, so a missing key gives "", 0 or false instead of throwing.
 * Each setter writes through MTOExamStore.put. Times are stored as whole seconds and turned into
 * Date only in started, ended and their setters. The registry entry is removed by dispose, or by
 * finalize unless the wrapper is marked weak.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Java serialization writes only the non-transient fields, nativeHandle and weakReference, so a
 * serialized answer carries the handle number and not the JSON record behind it.
 */
public class MTOExamAnswer implements Serializable {
	
	/**
	 * Values for batchType. None is 0, which is also what batchType() returns when the key was
	 * never set, because optInt defaults to 0.
	 */
	public final static int MTExamAnswerBatchType_None = 0;
	public final static int MTExamAnswerBatchType_Wrong = 1;
	public final static int MTExamAnswerBatchType_Favorite = 2;
	public final static int MTExamAnswerBatchType_Note = 3;
	public final static int MTExamAnswerBatchType_Mastered = 4;
	
	/**
	 * Wraps an existing registry handle without registering anything new. weakReference starts
	 * false, so this wrapper owns the handle and finalization removes it unless
	 * setWeakReference(true) is called.
	 */
	public MTOExamAnswer(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}

	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	/**
	 * Key into MTOHandleRegistry. Every accessor resolves it again on each call, so this wrapper
	 * caches no JSON object.
	 */
	private long nativeHandle;
	/**
	 * With true, finalize skips dispose and leaves the registry entry for another holder to
	 * remove. An explicit dispose() still removes the entry either way.
	 */
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private boolean weakReference;
	/**
	 * Runs on the garbage collector's schedule, so calling dispose explicitly is the way to
	 * release the entry at a known point.
	 */
	protected void finalize() {
		if(weakReference)
			return;
		dispose();
	}

	/**
	 * Creates a record of its own: initialise registers a fresh empty JSONObject, so every getter
	 * returns its default (empty string, 0, false, null dates) until a setter runs. weakReference
	 * keeps its field default of false, so this instance owns the new entry.
	 */
	public MTOExamAnswer()
	{
		initialise();
	}
	public String Id() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("Id");
	}
	public String serverId() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("serverId");
	}
	public void setServerId(String serverId) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "serverId", serverId);
	}
	public void setId(String Id) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "Id", Id);
	}
	public String examId() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("examId");
	}
	public void setExamId(String examId) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "examId", examId);
	}
	public String title() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("title");
	} 
	public void setTitle(String title) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "title", title);
	}
	protected long startedSeconds() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("started");
	}
	protected void setStartedSeconds(long started) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "started", started);
	}

	/**
	 * A stored 0, which is also what optLong returns for a missing key, means "not set" and maps
	 * to null. Any other value is scaled from seconds to milliseconds, for example 90 becomes
	 * Date(90000).
	 */
	public Date started()
	{
		long seconds = startedSeconds();
		if(seconds == 0)
			return null;
		return new Date(seconds*1000);
	}
	/**
	 * Integer division drops the milliseconds, so 1999 ms is stored as 1 second and started()
	 * later returns a Date truncated to the whole second. A null argument throws
	 * NullPointerException at getTime.
	 */
	public void setStarted(Date started)
	{
		setStartedSeconds(started.getTime()/1000);
	}
	
	protected long endedSeconds() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("ended");
	}
	protected void setEndedSeconds(long ended) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "ended", ended);
	}
	public Date ended()
	{
		long seconds = endedSeconds();
		if(seconds == 0)
			return null;
		return new Date(seconds*1000);
	}
	/**
	 * Uses the same truncation to whole seconds and the same non-null rule as setStarted; an ended
	 * time of exactly 0 seconds reads back as null.
	 */
	public void setEnded(Date ended)
	{
		setEndedSeconds(ended.getTime() / 1000);
	}

	/**
	 * The value is stored as a double and narrowed to float on read. The explicit default of 0
	 * makes a missing score read as 0 rather than NaN.
	 */
	public float score() {
	    return (float) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optDouble("score", 0);
	}
	public void setScore(float score) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "score", (double) score);
	}
	public double fullScore() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optDouble("fullScore", 0);
	}
	public void setFullScore(double fullScore) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "fullScore", fullScore);
	}
	public boolean isPercentScore() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isPercentScore");
	}

	public boolean handedIn() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("handedIn");
	}
	public void setHandedIn(boolean handedIn) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "handedIn", handedIn);
	}
	
	public int questions() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("questions");
	}
	public void setQuestions(int questions) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "questions", questions);
	}
	
	public int corrects() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("corrects");
	}
	public void setCorrects(int corrects) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "corrects", corrects);
	}
	
	public int wrongs() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("wrongs");
	}
	public void setWrongs(int wrongs) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "wrongs", wrongs);
	}
	
	public int unanswers() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("unanswers");
	}
	public void setUnanswers(int unanswers) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "unanswers", unanswers);
	}
	
	public boolean needSave() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("needSave");
	}
	public void setNeedSave(boolean needSave) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "needSave", needSave);
	}
	
	public boolean isTest() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isTest");
	}
	public void setIsTest(boolean isTest) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isTest", isTest);
	}
	
	/**
	 * Derived, not stored: true only when both isTest and isView are false. A record with neither
	 * key set counts as practice, and isTest true gives false whatever isView holds.
	 */
	public boolean isPractice() {
	    return !MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isTest") && !MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isView");
	}
	public void setIsBatchPractice(boolean isBatchPractice) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isBatchPractice", isBatchPractice);
	}
	
	public boolean isPartQuestions() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isPartQuestions");
	}
	public void setIsPartQuestions(boolean isPartQuestions) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isPartQuestions", isPartQuestions);
	}
	
	public boolean isView() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isView");
	}
	public void setIsView(boolean isView) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isView", isView);
	}
	
	public int duration() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("duration");
	}
	public void setDuration(int duration) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "duration", duration);
	}
	
	/**
	 * Compare the result against the MTExamAnswerBatchType constants above; an unset value reads
	 * as None.
	 */
	public int batchType() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("batchType");
	}
	public void setBatchType(int batchType) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "batchType", batchType);
	}
	
	public int switchAppTimes() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("switchAppTimes");
	}
	public void setSwitchAppTimes(int switchAppTimes) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "switchAppTimes", switchAppTimes);
	}
	
	public boolean isNewAnswer() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isNewAnswer");
	}
	
	/**
	 * Called by the no-argument constructor. It assigns nativeHandle a new registry entry holding
	 * an empty JSONObject.
	 */
	public void initialise() {
	    nativeHandle = MTOHandleRegistry.put(new org.json.JSONObject());
	}
	/**
	 * Accessors resolve the handle again on every call, so any call after this depends on what the
	 * registry returns for a removed handle.
	 */
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
