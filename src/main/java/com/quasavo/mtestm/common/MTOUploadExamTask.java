/*
 * Runs an exam or homework upload as a task on an MTOExamTransfer registered under nativeHandle.
 * The constructor registers the transfer from the exam and answer handles. uploadExam or
 * uploadHomework then starts the work through the transfer's start method. Afterwards the caller
 * can poll running, progress and total, block in waitTillFinish, stop the task, or read examStatus
 * and the error. Every call looks the transfer up again by handle, and finalize disposes it.
 */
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
	
	/**
	 * Registers a new transfer and stores its handle; the constructor calls this, so a later call
	 * points the wrapper at another new transfer.
	 */
	public void initialise(long examHandle, long answerHandle) {
		nativeHandle = MTOHandleRegistry.put(new MTOExamTransfer(examHandle, answerHandle));
	}
	
	/**
	 * Callers pass: local exam id, private.
	 */
	public int uploadExam(String localExamId, boolean isPrivate) {
		// Returns whatever start returns; the work it runs is task.upload with the given id and
		// privacy flag.
		MTOExamTransfer task = MTOExamTransfer.of(nativeHandle);
		return task.start(t -> task.upload(localExamId, isPrivate));
	}
	/**
	 * Callers pass: exam id, title, description, option numbering, duration (s), group ids, pass
	 * score, start, end, see result after end, random questions, redo mode, excluded from rank, hide
	 * correct answers, hints when redoing, no quitting halfway, app switches allowed, one switch's
	 * seconds.
	 */
	protected int uploadHomeworkHandle(
		String examId,
		String title,
		String desc,
		int optionNoType,
		int duration,
		String[] groupIds,
		float passScore,
		
		int start,
		int end,
		
		boolean seeResultAfterEnd,
		boolean randomQuestions,
		int redoMode,
		boolean rankExcluded,
		boolean hideCorrectAnswer,
		boolean redoCanGiveHint,
		boolean cannotHalfwayQuit,
		int maxSwitchAppTimes,
		int oneSwitchDuration
	) {
		// The lambda captures every setting and forwards them in this order to
		// MTOGroupCalls.publishHomework; start and end are already in seconds at this point.
		MTOExamTransfer task = MTOExamTransfer.of(nativeHandle);
		return task.start(t -> MTOGroupCalls.publishHomework(task, examId, title, desc, optionNoType, duration, groupIds, passScore,
				start, end, seeResultAfterEnd, randomQuestions, redoMode, rankExcluded, hideCorrectAnswer,
				redoCanGiveHint, cannotHalfwayQuit, maxSwitchAppTimes, oneSwitchDuration));
	}
	public int uploadHomework(
		String examId,
		String title,
		String desc,
		int optionNoType,
		int duration,
		String[] groupIds,
		float passScore,
		
		Date start,
		Date end,
		
		boolean seeResultAfterEnd,
		boolean randomQuestions,
		int redoMode,
		boolean rankExcluded,
		boolean hideCorrectAnswer,
		boolean redoCanGiveHint,
		boolean cannotHalfwayQuit,
		int maxSwitchAppTimes,
		int oneSwitchDuration
		)
	{
		// Each Date is turned from milliseconds into whole seconds before the cast; for example,
		// 1,700,000,000,500 ms becomes 1,700,000,000. A null start or end throws
		// NullPointerException. The int cast covers seconds only up to 2,147,483,647, and larger
		// values wrap.
		return uploadHomeworkHandle
		(
			examId,
			title,
			desc,
			optionNoType,
			duration,
			groupIds,
			passScore,
		
			(int)(start.getTime() / 1000),
			(int)(end.getTime() / 1000),
		
			seeResultAfterEnd,
			randomQuestions,
			redoMode,
			rankExcluded,
			hideCorrectAnswer,
			redoCanGiveHint,
			cannotHalfwayQuit,
			maxSwitchAppTimes,
			oneSwitchDuration
		);
	}
	
	public int waitTillFinish() {
		return MTOExamTransfer.of(nativeHandle).waitTillFinish();
	}
	/**
	 * Always returns 0; nothing from stop itself is passed back.
	 */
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
	 * An error handle of 0 means no error and yields null.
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
