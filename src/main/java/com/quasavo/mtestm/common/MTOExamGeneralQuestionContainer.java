package com.quasavo.mtestm.common;

/**
 * Hands out question wrappers that point at native data. They are flagged weak so their finalizers
 * are not meant to dispose those handles.
 */
public class MTOExamGeneralQuestionContainer {
	public MTOExamGeneralQuestionContainer(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private long nativeHandle;
	private boolean weakReference;
	protected void finalize() {
		if(weakReference)
			return;
		dispose();
	}
	protected native long getGeneralQuestionHandle(int questionNo);
	/**
	 * A handle of 0 means there is no such question and yields null.
	 */
	public MTOGeneralQuestion getGeneralQuestion(int questionNo)
	{
		long handle = getGeneralQuestionHandle(questionNo);
		if(handle == 0)
			return null;
		MTOGeneralQuestion question = new MTOGeneralQuestion(handle);
		question.setWeakReference(true);
		return question;
	}
	protected native long getSectionGeneralQuestionHandle(int sectionNo, int questionNo);
	/**
	 * Works like getGeneralQuestion but looks up by section and question number; 0 yields null.
	 */
	public MTOGeneralQuestion getSectionGeneralQuestion(int sectionNo, int questionNo)
	{
		long handle = getSectionGeneralQuestionHandle(sectionNo, questionNo);
		if(handle == 0)
			return null;
		MTOGeneralQuestion question = new MTOGeneralQuestion(handle);
		question.setWeakReference(true);
		return question;
	}
	protected native long getGeneralQuestionByKeyHandle(String key);
	/**
	 * Uses the same null-on-0 rule, looking up by key.
	 */
	public MTOGeneralQuestion getGeneralQuestionByKey(String key)
	{
		long handle = getGeneralQuestionByKeyHandle(key);
		if(handle == 0)
			return null;
		MTOGeneralQuestion question = new MTOGeneralQuestion(handle);
		question.setWeakReference(true);
		return question;
	}
	public native int generalQuestionsCount();
	public native int questionsCount();
	public native int randomChosenQuestionsCount();
	public native int randomChosenQuestionsCountInSection(int sectionNo);
	public native int[] genRandomChosenQuestionNoes(boolean ordered, boolean includingFavoritedQuestions);
	protected native long[] genRandomChosenUDBQuestionNoHandles();
	/**
	 * One wrapper per handle, in the same order; an empty handle array gives an empty result.
	 * Unlike the question wrappers above, these are not flagged weak, so each one's finalizer
	 * disposes its handle.
	 */
	public MTOUDBQuestionNo[] genRandomChosenUDBQuestionNoes()
	{
		long[] handles = genRandomChosenUDBQuestionNoHandles();
		MTOUDBQuestionNo[] udbNoes = new MTOUDBQuestionNo[handles.length];
		for(int i = 0; i < udbNoes.length; i++)
			udbNoes[i] = new MTOUDBQuestionNo(handles[i]);
		return udbNoes;
	}
	public native float randomChosenQuestionsTotalScore();
	public native float sectionRandomChosenQuestionsTotalScore(int sectionNo);
	public native int[] genSeqChosenQuestionNoes(boolean ordered, boolean includingFavoritedQuestions);
	public native int seqChosenQuestionsCount();
	public native int seqChosenQuestionsCountInSection(int sectionNo);
	public native int sectionsCount();
	public native String[] sectionTitles();
	public native int sectionGeneralQuestionsCount(int sectionNo);
	public native String examId();
	public native boolean fromUDB();
	public native void selectAllQuestions();
	public native void unselectAllQuestions();
	public native void selectAllQuestionsInSection(int sectionNo);
	public native void unselectAllQuestionsInSection(int sectionNo);
	public native int selectMode();
	public native void setAllEachScore(float eachScore, float eachSectionScore);
	public native boolean filterFavorited();
	public native void setFilterFavorited(boolean filterFavorited);
	public native boolean filterMastered();
	public native void setFilterMastered(boolean filterMastered);
	public native boolean filterWronged();
	public native void setFilterWronged(boolean filterWronged);
	public native boolean filterNoted();
	public native void setFilterNoted(boolean filterNoted);
	public native void doFilterr();
	public native void clearFilter();
	public native int filteredQuestionsCount();
	public native int filteredQuestionsCountInSection(int sectionNo);
	
	public native String exportSetting();
	public native void importSetting(String settingString);
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
