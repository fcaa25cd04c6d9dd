/*
 * Narrows a question list held in an MTOUDBStore.Filter registered under nativeHandle. The
 * filterWith setters store criteria on the filter object. The counts and question-number getters
 * read either its full list or its filtered() result. Criteria are fields on the shared object, so
 * they stay in force until changed or until clearFilter runs, and every later read reflects them.
 * finalize always disposes, so this wrapper owns its handle.
 */
package com.quasavo.mtestm.common;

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
	
	public void clearFilter() {
		filter().clear();
	}
	/**
	 * The array reference itself is stored, so later changes the caller makes to that array reach
	 * the filter.
	 */
	public void filterWithDifficultLevels(int[] difficultLevels) {
		filter().difficultyLevels = difficultLevels;
	}
	public void filterWithMastered(boolean mastered) {
		filter().mastered = mastered;
	}
	public void filterWithNoted(boolean noted) {
		filter().noted = noted;
	}
	public void filterWithWronged(boolean addWrongs) {
		filter().wronged = addWrongs;
	}
	public void filterWithFavorited(boolean favorited) {
		filter().favorited = favorited;
	}
	
	/**
	 * totalQuestions counts question numbers through nosCount, while totalQuestionIds counts list
	 * entries; the filtered pair below does the same on filtered().
	 */
	public int totalQuestions() {
		return MTOUDBStore.Filter.nosCount(filter().questions);
	}
	public int totalQuestionIds() {
		return filter().questions.size();
	}
	protected long[] getFilteredQuestionNoHandles() {
		return MTOUDBStore.handles(MTOUDBStore.Tree.nos(filter().filtered(), null));
	}
	public int totalFilteredQuestions() {
		return MTOUDBStore.Filter.nosCount(filter().filtered());
	}
	public int totalFilteredQuestionIds() {
		return filter().filtered().size();
	}
	public MTOUDBQuestionNo[] getFilteredQuestionNoes()
	{
		long[] questionNoHandles = getFilteredQuestionNoHandles();
		MTOUDBQuestionNo[] questionNoes = new MTOUDBQuestionNo[questionNoHandles.length];
		for (int i = 0; i < questionNoes.length; i++) {
			questionNoes[i] = new MTOUDBQuestionNo(questionNoHandles[i]);
		}
		return questionNoes;
	}
	
	/**
	 * maxQuestions is handed to Filter.random, and each returned entry is registered as its own
	 * handle.
	 */
	protected long[] getRandomFilteredQuestionNoHandles(int maxQuestions) {
		return MTOUDBStore.handles(filter().random(maxQuestions));
	}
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
	

	private MTOUDBStore.Filter filter() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
