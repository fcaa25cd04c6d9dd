/*
 * Reads and writes answering options stored as a JSONObject in MTOHandleRegistry under
 * nativeHandle. The getters use optInt and optBoolean, so a missing key reads as 0 or false. The
 * setters write through MTOExamStore.put into the same object, so a value set here is what later
 * getters and other holders of the handle see. A wrapper marked weak never releases the entry; a
 * strong one releases it in finalize or dispose.
 */
package com.quasavo.mtestm.common;

public class MTOBaseASAnswerOption {
	private long nativeHandle;
	private boolean weakReference;

	/**
	 * New wrappers start strong. The manager's option() marks its wrappers weak because the sheet
	 * owns the entry.
	 */
	protected MTOBaseASAnswerOption(long optionHandle) {
		nativeHandle = optionHandle;
		weakReference = false;
	}

	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	/**
	 * Only strong wrappers release the registry entry when collected.
	 */
	@Override
	protected void finalize() {
		if (weakReference)
			return;

		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}

	/**
	 * nativeHandle is not reset, so calling a getter after dispose looks up a key that has been
	 * removed.
	 */
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	/**
	 * The int is narrowed to short, so values outside the short range wrap. Example: 70000 becomes
	 * 70000 - 65536 = 4464.
	 */
	public short questionsCountPerPage() {
	    return (short) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("questionsCountPerPage");
	}

	public boolean isMultiQuestionsOnPage() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isMultiQuestionsOnPage");
	}

	public int durationTimerMode() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("durationTimerMode");
	}

	public boolean isCorrectAnswerHidden() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isCorrectAnswerHidden");
	}

	public boolean canGiveHint() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("canGiveHint");
	}

	public boolean allowAnswerMM() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("allowAnswerMM");
	}

	public boolean cannotHalfwayQuit() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("cannotHalfwayQuit");
	}

	/**
	 * The manager's checkAfterSwitchedApp reads a key with this name from the sheet's option data;
	 * a value of 0 turns that check off there.
	 */
	public int maxSwitchAppTimes() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("maxSwitchAppTimes");
	}

	public int oneSwitchDuration() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("oneSwitchDuration");
	}

	public int practiceMode() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("practiceMode");
	}

	/**
	 * The manager's checkAfterQuestionAnswered compares the wrong count against a key with this
	 * name; a value of 0 turns the check off.
	 */
	public int practiceLimitedWrongs() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("practiceLimitedWrongs");
	}

	public int optionNoType() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("optionNoType");
	}

	public int touchDurationInterval() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("touchDurationInterval");
	}

	/**
	 * The manager's checkInTimerBlock reads a key with this name and the questionLimitedDuration
	 * key; a non-positive value turns the matching check off.
	 */
	public int limitedDuration() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("limitedDuration");
	}

	public int questionLimitedDuration() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("questionLimitedDuration");
	}

	/**
	 * Stores the short value as it is given; reading it back through questionsCountPerPage narrows
	 * it to short again.
	 */
	public void setQuestionsCountPerPage(short count) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "questionsCountPerPage", count);
	}

	public void setIsMultiQuestionsOnPage(boolean multiQuestionsOnPage) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isMultiQuestionsOnPage", multiQuestionsOnPage);
	}

	public void setDurationTimerMode(int mode) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "durationTimerMode", mode);
	}

	public void setIsCorrectAnswerHidden(boolean hide) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isCorrectAnswerHidden", hide);
	}

	public void setCanGiveHint(boolean canGiveHint) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "canGiveHint", canGiveHint);
	}

	public void setAllowAnswerMM(boolean allowAnswerMM) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "allowAnswerMM", allowAnswerMM);
	}

	public void setCannotHalfwayQuit(boolean cannotHalfwayQuit) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "cannotHalfwayQuit", cannotHalfwayQuit);
	}

	public void setMaxSwitchAppTimes(int max) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "maxSwitchAppTimes", max);
	}

	public void setOneSwitchDuration(int interval) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "oneSwitchDuration", interval);
	}

	public void setPracticeMode(int practiceMode) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "practiceMode", practiceMode);
	}

	public void setPracticeLimitedWrongs(int wrongs) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "practiceLimitedWrongs", wrongs);
	}

	public void setOptionNoType(int type) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "optionNoType", type);
	}

	public void setTouchDurationInterval(int interval) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "touchDurationInterval", interval);
	}

	public void setLimitedDuration(int duration) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "limitedDuration", duration);
	}

	public void setQuestionLimitedDuration(int duration) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "questionLimitedDuration", duration);
	}
}
