package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUploadExamTask {

	private long nativeHandle;
	
	/**
	 * initialise receives the local DB and account handles right after construction.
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
	
	public void initialise(long examHandle, long answerHandle) {
		nativeHandle = MTOHandleRegistry.put(new MTOExamTransfer(examHandle, answerHandle));
	}
	
	/**
	 * Callers pass: local exam id, private.
	 */
	public int uploadExam(String storage, boolean reviewExam) {
		MTOExamTransfer task = MTOExamTransfer.of(nativeHandle);
		return task.start(t -> task.upload(storage, reviewExam));
	}
	/**
	 * Callers pass: exam id, title, description, option numbering, duration (s), group ids, pass
	 * score, start, end, see result after end, random questions, redo mode, excluded from rank, hide
	 * correct answers, hints when redoing, no quitting halfway, app switches allowed, one switch's
	 * seconds.
	 */
	protected int uploadHomeworkHandle(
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
	) {
		MTOExamTransfer task = MTOExamTransfer.of(nativeHandle);
		return task.start(t -> MTOGroupCalls.publishHomework(task, storage, title, remark, category, difficultLevel, tags, fee,
				start, end, private_, allowShare, limitKnowledgePoints, viewAnswerAfterFinish, viewScoreAfterFinish,
				continueAfterLimit, viewReview, maxViews, maxWaitingMinutes));
	}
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
	
	public int waitTillFinish() {
		return MTOExamTransfer.of(nativeHandle).waitTillFinish();
	}
	public int stop() {
		MTOExamTransfer.of(nativeHandle).stop();
		return 0;
	}
	public boolean running() {
		return MTOExamTransfer.of(nativeHandle).running();
	}
	public int progress() {
		return MTOExamTransfer.of(nativeHandle).progress();
	}
	public int total() {
		return MTOExamTransfer.of(nativeHandle).total();
	}
	
	public int examStatus() {
		return MTOExamTransfer.of(nativeHandle).examStatus;
	}
	
	public long getErrorHandle() {
		return MTOExamTransfer.of(nativeHandle).errors.handle();
	}
	/**
	 * Returns null when the native error handle is 0, meaning no error is held.
	 */
	public MTOError getError()
	{
		long errorHandle = getErrorHandle();
		if (errorHandle != 0) {
			return new MTOError(errorHandle);
		}
		return null;
	}
	
}
