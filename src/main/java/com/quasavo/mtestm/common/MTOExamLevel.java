package com.quasavo.mtestm.common;

public class MTOExamLevel {
	
	/**
	 * Rank mode codes. setRankMode() takes a plain int, and nothing here checks it against them.
	 */
	public final static int MTExamLevelRankMode_First = 0;
	public final static int MTExamLevelRankMode_Best = 1;

	/**
	 * Answer mode codes. setAnswerMode() takes a plain int and does not check it against them
	 * either.
	 */
	public final static int MTExamLevelAnswerMode_Test = 0;
	public final static int MTExamLevelAnswerMode_Practice = 1;
	
	/**
	 * Question selection rule codes. setSelectQuestionsRule() takes a plain int.
	 */
	public final static int MTSelectQuestionsRule_Question = 0;
	public final static int MTSelectQuestionsRule_Section = 1;
	
	/**
	 * Makes a new native copy; from must be non-null. The copy is not weak, so it owns and
	 * disposes its own handle separately from the source.
	 */
	public static MTOExamLevel copyFrom(MTOExamLevel from)
	{
		long handle =  copyFromHandle(from.getInstanceHandle());
		MTOExamLevel level =  new MTOExamLevel(handle);
		return level;
	}
	public static native long copyFromHandle(long from);
	public MTOExamLevel(long instanceHandle)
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
	protected native long getSectionHandle(int sectionNo);
	/**
	 * A handle of 0 yields null. The section is not marked weak, so its finalizer disposes the
	 * handle.
	 */
	public MTOExamLevelSection getSection(int sectionNo)
	{
		long handle = getSectionHandle(sectionNo);
		if(handle == 0)
			return null;
		return new MTOExamLevelSection(handle);
	}
	public native int[] genLevelQuestionNoes();
	public native int getSelectQuestionsRule();
	public native int getSectionsCount();
	public native int getRuleSelectedQuestions();
	/**
	 * The count is returned through the MTOInteger out-parameter; the boolean reports whether it
	 * was filled.
	 */
	public native boolean getRuleSectionSelectedQuestions(int sectionNo, MTOInteger count);
	public native int getRuleMaxWrongs();
	protected native long[] descHandles();

	/**
	 * Builds one non-weak wrapper per handle, in order; each one disposes its handle when
	 * finalized.
	 */
	public MTOQuestionDesc[] descs()
	{
		long[] handles = descHandles();
		MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
		for(int i = 0; i < handles.length; i++)
			descs[i] = new MTOQuestionDesc(handles[i]);
		return descs;
	}
	
	public native String examId();
	public native int no();
	public native void setAnswerMode(int answerMode);
	public native int answerMode();
	
	public native void setQuestionDuration(int questionDuration);
	public native int questionDuration();
	public native void setLevelDuration(int levelDuration);
	public native int levelDuration();
	public native void setRankMode(int rankMode);
	public native int rankMode();
	
	public native boolean ruleIsValid();
	public native int startQuestionNo();
	public native int smallStartQuestionNo();
	public native int questionsCount();
	public native int smallQuestionsCount();
	public native int selectedQuestionsCount();

	public native void setSelectQuestionsRule(int rule);
	public native boolean setRuleSectionSelectedQuestions(int sectionNo, int selectedQuestions);
	public native void setRuleSelectedQuestions(int selectedQuestions);
	public native void setRuleMaxWrongs(int maxWrongs);
	public native String levelTitle();
	public native void setLevelTitle(String method);
	public native String localizedTitle();
	public native void setLocalizedTitle(String localizedTitle);
	public native String localizedRule();
	public native void setLocalizedRule(String localizedTitle);
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
