package com.quasavo.mtestm.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Wraps a native exam answer by its handle. Unless the object is marked weak, the finalizer calls
 * dispose(), so the Java object owns the handle.
 */
public class MTOExamAnswer implements Serializable {
	
	/**
	 * Batch type codes 0 to 4. batchType() and setBatchType() take a plain int, so nothing here
	 * checks a value against this list.
	 */
	public final static int MTExamAnswerBatchType_None = 0;
	public final static int MTExamAnswerBatchType_Wrong = 1;
	public final static int MTExamAnswerBatchType_Favorite = 2;
	public final static int MTExamAnswerBatchType_Note = 3;
	public final static int MTExamAnswerBatchType_Mastered = 4;
	
	public MTOExamAnswer(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}

	public long getInstanceHandle()
	{
		return nativeHandle;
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

	/**
	 * The handle field is not assigned in Java here; only the native initialise() runs.
	 */
	public MTOExamAnswer()
	{
		initialise();
	}
	public native String Id();
	public native String serverId();
	public native void setServerId(String serverId);
	public native void setId(String Id);
	public native String examId();
	public native void setExamId(String examId);
	public native String title(); 
	public native void setTitle(String title);
	protected native long startedSeconds();
	protected native void setStartedSeconds(long started);

	/**
	 * Stored as whole seconds. 0 means unset and reads back as null, so a date exactly at the
	 * epoch also reads back as null.
	 */
	public Date started()
	{
		long seconds = startedSeconds();
		if(seconds == 0)
			return null;
		Date date = new Date(seconds*1000);
		return date;
	}
	/**
	 * started must be non-null. Milliseconds are truncated to seconds, so 12,345,678 ms stores
	 * 12,345 and reads back as 12,345,000 ms.
	 */
	public void setStarted(Date started)
	{
		setStartedSeconds(started.getTime()/1000);
	}
	
	protected native long endedSeconds();
	protected native void setEndedSeconds(long ended);
	public Date ended()
	{
		long seconds = endedSeconds();
		if(seconds == 0)
			return null;
		Date date = new Date(seconds*1000);
		return date;
	}
	/**
	 * Same rule as setStarted: ended must be non-null, and sub-second parts are dropped.
	 */
	public void setEnded(Date ended)
	{
		setEndedSeconds(ended.getTime() / 1000);
	}

	public native float score();
	public native void setScore(float score);
	public native double fullScore();
	public native void setFullScore(double fullScore);
	public native boolean isPercentScore();

	public native boolean handedIn();
	public native void setHandedIn(boolean handedIn);
	
	public native int questions();
	public native void setQuestions(int questions);
	
	public native int corrects();
	public native void setCorrects(int corrects);
	
	public native int wrongs();
	public native void setWrongs(int wrongs);
	
	public native int unanswers();
	public native void setUnanswers(int unanswers);
	
	public native boolean needSave();
	public native void setNeedSave(boolean needSave);
	
	public native boolean isTest();
	public native void setIsTest(boolean isTest);
	
	public native boolean isPractice();
	public native void setIsBatchPractice(boolean isBatchPractice);
	
	public native boolean isPartQuestions();
	public native void setIsPartQuestions(boolean isPartQuestions);
	
	public native boolean isView();
	public native void setIsView(boolean isView);
	
	public native int duration();
	public native void setDuration(int duration);
	
	public native int batchType();
	public native void setBatchType(int batchType);
	
	public native int switchAppTimes();
	public native void setSwitchAppTimes(int switchAppTimes);
	
	public native boolean isNewAnswer();
	
	public native void initialise();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
