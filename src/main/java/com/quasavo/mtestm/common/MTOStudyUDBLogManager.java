/*
 * Wraps a study-log session behind a long handle and records one study run on it. A caller creates
 * the session through the factory with a study mode, then reports question moves, answer results
 * and pauses. The accumulated records are read back as MTOStudyLogRecord wrappers. Most operations
 * are native methods. Disposal goes through MTOHandleRegistry, and finalize calls dispose, so the
 * handle is released when the wrapper is collected if dispose was not called earlier.
 */
package com.quasavo.mtestm.common;

public class MTOStudyUDBLogManager {
	
	/**
	 * Study modes passed to setStudyMode and returned by studyMode.
	 */
	public static final int MTStudyMode_Practice = 0;
	public static final int MTStudyMode_Test = 1;
	public static final int MTStudyMode_View = 2;
	
	public static final int MTStudyContentType_ServerExam = 0;
	public static final int MTStudyContentType_LocalExam = 1;
	public static final int MTStudyContentType_UDB = 2;
	public static final int MTStudyContentType_CustomTest = 3;		//自定义测试
	
	/**
	 * Handle given to the constructor; dispose passes it to MTOHandleRegistry.remove.
	 */
	private long nativeHandle;
	
	protected static native long newHandle();
	protected native long[] genStudyLogRecordHandles();
	
	/**
	 * Obtains a fresh handle and sets the mode before returning, so a wrapper made this way never
	 * reaches the caller without a mode chosen.
	 */
	public static MTOStudyUDBLogManager newStudyUDBLogManager(int studyMode)
	{
		long handle = newHandle();
		MTOStudyUDBLogManager studyLogManager = new MTOStudyUDBLogManager(handle);
		studyLogManager.setStudyMode(studyMode);
		return studyLogManager;
	}
	
	public MTOStudyUDBLogManager(long handle)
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
	
	public native void clearLogs();
	
	/**
	 * Wraps each native handle in its own MTOStudyLogRecord, keeping the array order; an empty
	 * handle array gives an empty result.
	 */
	public MTOStudyLogRecord[] genStudyLogRecord()
	{
		long[] handles = genStudyLogRecordHandles();
		MTOStudyLogRecord[] logRecords = new MTOStudyLogRecord[handles.length];
		for (int i = 0; i < handles.length; i++) {
			logRecords[i] = new MTOStudyLogRecord(handles[i]);
		}
		return logRecords;
	}
	
	public native void setStudyMode(int studyMode);
	public native int studyMode();
	
	/**
	 * The question id, time spent and answer flags are handed to the native side exactly as given;
	 * nothing is checked here.
	 */
	public native void studyUDBGotoQuestion(int currQuestionId, int timeSpent);
	public native void studyUDBSetAnswerResult(boolean hasAnswer, boolean isCorrect);
	public native void studyUDBPause();
	public native void studyUDBResume();
	
}
