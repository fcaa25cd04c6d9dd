/*
 * Wraps one level of a level-based exam: its sections, question descriptions, answer mode, timing,
 * rank mode and the rule for how many questions are selected. Values live in a JSON object behind
 * the handle and are read with org.json defaults, so an unset number reads as 0. Sections and
 * descriptions are registered under new handles only when requested. copyFrom registers the result
 * of MTOExamStore.copy under a separate handle.
 */
package com.quasavo.mtestm.common;

public class MTOExamLevel {
	
	/**
	 * Values for rankMode. First is 0, which is what an unset rankMode reads as.
	 */
	public final static int MTExamLevelRankMode_First = 0;
	public final static int MTExamLevelRankMode_Best = 1;

	/**
	 * Values for answerMode; an unset answerMode reads as Test (0).
	 */
	public final static int MTExamLevelAnswerMode_Test = 0;
	public final static int MTExamLevelAnswerMode_Practice = 1;
	
	/**
	 * Values for getSelectQuestionsRule and setSelectQuestionsRule; an unset rule reads as
	 * Question (0).
	 */
	public final static int MTSelectQuestionsRule_Question = 0;
	public final static int MTSelectQuestionsRule_Section = 1;
	
	/**
	 * Registers a copy of the source's record and wraps it as an owning MTOExamLevel, while the
	 * source wrapper keeps its own handle.
	 */
	public static MTOExamLevel copyFrom(MTOExamLevel from)
	{
		long handle =  copyFromHandle(from.getInstanceHandle());
		return new MTOExamLevel(handle);
	}
	public static long copyFromHandle(long from) {
		return MTOHandleRegistry.put(MTOExamStore.copy(MTOExamStore.json(from)));
	}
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
	/**
	 * optJSONObject returns null for a sectionNo outside "sections", negative numbers included,
	 * and that maps to a handle of 0. getSection turns 0 into null.
	 */
	protected long getSectionHandle(int sectionNo) {
		org.json.JSONObject section = MTOExamStore.array(MTOExamStore.json(nativeHandle), "sections").optJSONObject(sectionNo);
		return section == null ? 0 : MTOHandleRegistry.put(section);
	}
	public MTOExamLevelSection getSection(int sectionNo)
	{
		long handle = getSectionHandle(sectionNo);
		if(handle == 0)
			return null;
		return new MTOExamLevelSection(handle);
	}
	public int[] genLevelQuestionNoes() {
		return MTOExamDerived.levelQuestionNoes(MTOExamStore.json(nativeHandle));
	}
	public int getSelectQuestionsRule() {
		return MTOExamStore.json(nativeHandle).optInt("selectRule");
	}
	public int getSectionsCount() {
		return MTOExamStore.array(MTOExamStore.json(nativeHandle), "sections").length();
	}
	public int getRuleSelectedQuestions() {
		return MTOExamStore.json(nativeHandle).optInt("ruleSelected");
	}
	/**
	 * Out-parameter form: count receives the section's "selected" value, or 0 when sectionNo is
	 * out of range, and the return value tells which case happened.
	 */
	public boolean getRuleSectionSelectedQuestions(int sectionNo, MTOInteger count) {
		org.json.JSONObject section = MTOExamStore.array(MTOExamStore.json(nativeHandle), "sections").optJSONObject(sectionNo);
		count.value = section == null ? 0 : section.optInt("selected");
		return section != null;
	}
	public int getRuleMaxWrongs() {
		return MTOExamStore.json(nativeHandle).optInt("ruleMaxWrongs");
	}
	protected long[] descHandles() {
		return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "descs"));
	}

	/**
	 * Each element of "descs" gets its own handle from MTOExamStore.handles and an owning
	 * MTOQuestionDesc, in array order.
	 */
	public MTOQuestionDesc[] descs()
	{
		long[] handles = descHandles();
		MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
		for(int i = 0; i < handles.length; i++)
			descs[i] = new MTOQuestionDesc(handles[i]);
		return descs;
	}
	
	public String examId() {
		return MTOExamStore.json(nativeHandle).optString("examId");
	}
	public int no() {
		return MTOExamStore.json(nativeHandle).optInt("no");
	}
	public void setAnswerMode(int answerMode) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "answerMode", answerMode);
	}
	public int answerMode() {
		return MTOExamStore.json(nativeHandle).optInt("answerMode");
	}
	
	public void setQuestionDuration(int questionDuration) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "questionDuration", questionDuration);
	}
	public int questionDuration() {
		return MTOExamStore.json(nativeHandle).optInt("questionDuration");
	}
	public void setLevelDuration(int levelDuration) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "levelDuration", levelDuration);
	}
	public int levelDuration() {
		return MTOExamStore.json(nativeHandle).optInt("levelDuration");
	}
	public void setRankMode(int rankMode) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "rankMode", rankMode);
	}
	public int rankMode() {
		return MTOExamStore.json(nativeHandle).optInt("rankMode");
	}
	
	/**
	 * Valid only when ruleSelected and ruleMaxWrongs are each at most questionsCount and
	 * selectedQuestionsCount() is above 0. For example, with questionsCount 20, a ruleSelected of
	 * 10 and a ruleMaxWrongs of 3 pass these bounds, but a ruleSelected of 25 fails.
	 */
	public boolean ruleIsValid() {
		return MTOExamStore.json(nativeHandle).optInt("ruleSelected") <= MTOExamStore.json(nativeHandle).optInt("questionsCount") && MTOExamStore.json(nativeHandle).optInt("ruleMaxWrongs") <= MTOExamStore.json(nativeHandle).optInt("questionsCount") && selectedQuestionsCount() > 0;
	}
	public int startQuestionNo() {
		return MTOExamStore.json(nativeHandle).optInt("startQuestionNo");
	}
	public int smallStartQuestionNo() {
		return MTOExamStore.json(nativeHandle).optInt("startQuestionNo");
	}
	public int questionsCount() {
		return MTOExamStore.json(nativeHandle).optInt("questionsCount");
	}
	public int smallQuestionsCount() {
		return MTOExamStore.json(nativeHandle).optInt("questionsCount");
	}
	/**
	 * Computed by MTOExamDerived from the whole record rather than read from one key.
	 */
	public int selectedQuestionsCount() {
		return MTOExamDerived.selectedCount(MTOExamStore.json(nativeHandle));
	}

	public void setSelectQuestionsRule(int rule) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "selectRule", rule);
	}
	/**
	 * Returns false and leaves the record unchanged when sectionNo is out of range or the count
	 * exceeds that section's questionsCount. For example, with questionsCount 8, a count of 8 is
	 * stored but 9 is refused.
	 */
	public boolean setRuleSectionSelectedQuestions(int sectionNo, int selectedQuestions) {
		org.json.JSONObject section = MTOExamStore.array(MTOExamStore.json(nativeHandle), "sections").optJSONObject(sectionNo);
		if (section == null || selectedQuestions > section.optInt("questionsCount"))
		    return false;
		MTOExamStore.put(section, "selected", selectedQuestions);
		return true;
	}
	/**
	 * Writes the value as given; ruleIsValid is where ruleSelected is compared with
	 * questionsCount.
	 */
	public void setRuleSelectedQuestions(int selectedQuestions) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "ruleSelected", selectedQuestions);
	}
	public void setRuleMaxWrongs(int maxWrongs) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "ruleMaxWrongs", maxWrongs);
	}
	public String levelTitle() {
		return MTOExamStore.json(nativeHandle).optString("title");
	}
	public void setLevelTitle(String method) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "title", method);
	}
	public String localizedTitle() {
		return MTOExamStore.json(nativeHandle).optString("localizedTitle");
	}
	public void setLocalizedTitle(String localizedTitle) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "localizedTitle", localizedTitle);
	}
	public String localizedRule() {
		return MTOExamStore.json(nativeHandle).optString("localizedRule");
	}
	public void setLocalizedRule(String localizedTitle) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "localizedRule", localizedTitle);
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
