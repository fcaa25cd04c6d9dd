package com.quasavo.mtestm.common;

/**
 * Has no weak-reference flag, so every instance disposes its native filter when it is collected.
 */
public class MTOUDBQuestionIdsFilter {
	
	protected MTOUDBQuestionIdsFilter(long handle)
	{
		nativeHandle = handle;
	}
	
	@Override
	protected void finalize()
	{
		dispose();
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native void clearFilter();
	public native void filterWithDifficultLevels(int[] difficultLevels);
	public native void filterWithMastered(boolean mastered);
	public native void filterWithNoted(boolean noted);
	public native void filterWithWronged(boolean addWrongs);
	public native void filterWithFavorited(boolean favorited);
	
	public native int totalQuestions();
	public native int totalQuestionIds();
	protected native long[] getFilteredQuestionNoHandles();
	public native int totalFilteredQuestions();
	public native int totalFilteredQuestionIds();
	/**
	 * Makes one non-weak wrapper per filtered handle. An empty handle array gives an empty array.
	 */
	public MTOUDBQuestionNo[] getFilteredQuestionNoes()
	{
		long[] questionNoHandles = getFilteredQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[questionNoHandles.length];
		for (int i = 0; i < questionNoes.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(questionNoHandles[i]);
		}
		return questionNoes;
	}
	
	protected native long[] getRandomFilteredQuestionNoHandles(int maxQuestions);
	/**
	 * maxQuestions goes to native code as is. The result length is whatever native code returns
	 * and is never padded up to maxQuestions.
	 */
	public MTOUDBQuestionNo[] getRandomFilteredQuestionNoes(int maxQuestions)
	{
		long[] questionNoHandles = getRandomFilteredQuestionNoHandles(maxQuestions);
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[questionNoHandles.length];
		for (int i = 0; i < questionNoes.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(questionNoHandles[i]);
		}
		return questionNoes;
	}
	
	private long nativeHandle;
	
}
