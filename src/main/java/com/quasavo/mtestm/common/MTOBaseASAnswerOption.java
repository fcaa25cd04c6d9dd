package com.quasavo.mtestm.common;

/**
 * Wrapper over a native answer option. The manager's option() hands out weak instances, whose
 * finalize never disposes the native object. Instances built directly own their handle.
 */
public class MTOBaseASAnswerOption {
	private long nativeHandle;
	private boolean weakReference;

	protected MTOBaseASAnswerOption(long optionHandle) {
		nativeHandle = optionHandle;
		weakReference = false;
	}

	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	@Override
	protected void finalize() {
		if (weakReference)
			return;

		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	/**
	 * The count is a short, so setQuestionsCountPerPage callers must cast from int.
	 */
	public native short questionsCountPerPage();

	public native boolean isMultiQuestionsOnPage();

	/**
	 * Compare the returned int with the MTBaseASDurationTimerMode_ constants in
	 * MTOAnswerSheetManager.
	 */
	public native int durationTimerMode();

	public native boolean isCorrectAnswerHidden();

	public native boolean canGiveHint();

	public native boolean allowAnswerMM();

	public native boolean cannotHalfwayQuit();

	public native int maxSwitchAppTimes();

	public native int oneSwitchDuration();

	/**
	 * Compare the returned int with the MTBaseASPracticeMode_ constants in MTOAnswerSheetManager.
	 */
	public native int practiceMode();

	public native int practiceLimitedWrongs();

	public native int optionNoType();

	public native int touchDurationInterval();

	public native int limitedDuration();

	public native int questionLimitedDuration();

	public native void setQuestionsCountPerPage(short count);

	public native void setIsMultiQuestionsOnPage(boolean multiQuestionsOnPage);

	public native void setDurationTimerMode(int mode);

	public native void setIsCorrectAnswerHidden(boolean hide);

	public native void setCanGiveHint(boolean canGiveHint);

	public native void setAllowAnswerMM(boolean allowAnswerMM);

	public native void setCannotHalfwayQuit(boolean cannotHalfwayQuit);

	public native void setMaxSwitchAppTimes(int max);

	public native void setOneSwitchDuration(int interval);

	public native void setPracticeMode(int practiceMode);

	public native void setPracticeLimitedWrongs(int wrongs);

	public native void setOptionNoType(int type);

	public native void setTouchDurationInterval(int interval);

	public native void setLimitedDuration(int duration);

	public native void setQuestionLimitedDuration(int duration);
}
