package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUploadExamTask {

	private long nativeHandle;
	
	/**
	 * nativeHandle is never assigned in Java here. initialise receives the exam and answer handles
	 * right after construction.
	 */
	public MTOUploadExamTask(long examHandle, long answerHandle) 
	{
		super();
		
		initialise(examHandle, answerHandle);
	}
	@Override
	protected void finalize()
	{
		dispose();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native void initialise(long examHandle, long answerHandle);
	
	public native int uploadExam(String storage, boolean reviewExam);
	protected native int uploadHomeworkHandle(
		String storage,
		String title,
		String remark,
		int category,
		int difficultLevel,
		String[] tags,
		float fee,
		
		int start,
		int end,
		
		boolean private_,
		boolean allowShare,
		int limitKnowledgePoints,
		boolean viewAnswerAfterFinish,
		boolean viewScoreAfterFinish,
		boolean continueAfterLimit,
		boolean viewReview,
		int maxViews,
		int maxWaitingMinutes
	);
	/**
	 * start and end become whole seconds since the epoch, cut down rather than rounded:
	 * 1,700,000,000,999 ms gives 1,700,000,000. Values over 2,147,483,647 seconds wrap negative in
	 * the int cast. A null start or end throws NullPointerException.
	 */
	public int uploadHomework(
		String storage,
		String title,
		String remark,
		int category,
		int difficultLevel,
		String[] tags,
		float fee,
		
		Date start,
		Date end,
		
		boolean private_,
		boolean allowShare,
		int limitKnowledgePoints,
		boolean viewAnswerAfterFinish,
		boolean viewScoreAfterFinish,
		boolean continueAfterLimit,
		boolean viewReview,
		int maxViews,
		int maxWaitingMinutes
		)
	{
		return uploadHomeworkHandle
		(
			storage,
			title,
			remark,
			category,
			difficultLevel,
			tags,
			fee,
		
			(int)(start.getTime() / 1000),
			(int)(end.getTime() / 1000),
		
			private_,
			allowShare,
			limitKnowledgePoints,
			viewAnswerAfterFinish,
			viewScoreAfterFinish,
			continueAfterLimit,
			viewReview,
			maxViews,
			maxWaitingMinutes
		);
	}
	
	public native int waitTillFinish();
	public native int stop();
	public native boolean running();
	public native int progress();
	public native int total();
	
	public native int examStatus();
	
	public native long getErrorHandle();
	/**
	 * Returns null when the native error handle is 0, meaning no error is held.
	 */
	public MTOError getError()
	{
		long errorHandle = getErrorHandle();
		if (errorHandle != 0) {
			MTOError error = new MTOError(errorHandle);
			return error;
		}
		return null;
	}
	
}
