/*
 * Serves a question set stored as one JSON object. Lookups, counts and scores are computed by
 * MTOExamDerived over the object's groups, either for one section (sectionNo) or with -2 in that
 * argument for the variant without a section. Selection marks, filter flags and per-group scores
 * are written back into the same object, so later counts read those changes. Setting a filter flag
 * only stores it; MTOExamDerived.filter itself runs in doFilterr and clearFilter.
 */
package com.quasavo.mtestm.common;

/**
 * Hands out question wrappers that point at native data. Each lookup makes its own handle, so the
 * wrappers are not flagged weak and their finalizers dispose those handles.
 */
public class MTOExamGeneralQuestionContainer {
	/**
	 * Takes an existing handle without registering it. This wrapper owns the handle unless
	 * setWeakReference(true) is called.
	 */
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
	/**
	 * Builds the group list with -2 and lets MTOExamDerived.groupHandle pick a group by
	 * questionNo. A result of 0 means no match, which getGeneralQuestion turns into null.
	 */
	protected long getGeneralQuestionHandle(int questionNo) {
		return MTOExamDerived.groupHandle(MTOExamDerived.groupsIn(MTOExamStore.json(nativeHandle), -2), questionNo);
	}
	public MTOGeneralQuestion getGeneralQuestion(int questionNo)
	{
		long handle = getGeneralQuestionHandle(questionNo);
		if(handle == 0)
			return null;
		MTOGeneralQuestion question = new MTOGeneralQuestion(handle);
		question.setWeakReference(false);
		return question;
	}
	/**
	 * Same lookup as above, restricted to the groups of one section.
	 */
	protected long getSectionGeneralQuestionHandle(int sectionNo, int questionNo) {
		return MTOExamDerived.groupHandle(MTOExamDerived.groupsIn(MTOExamStore.json(nativeHandle), sectionNo), questionNo);
	}
	public MTOGeneralQuestion getSectionGeneralQuestion(int sectionNo, int questionNo)
	{
		long handle = getSectionGeneralQuestionHandle(sectionNo, questionNo);
		if(handle == 0)
			return null;
		MTOGeneralQuestion question = new MTOGeneralQuestion(handle);
		question.setWeakReference(false);
		return question;
	}
	/**
	 * Scans the groups in list order and registers the first group whose "key" equals key, so with
	 * duplicate keys the earliest group wins. A null key never matches, because equals(null) is
	 * false, and the method then returns 0.
	 */
	protected long getGeneralQuestionByKeyHandle(String key) {
		for (org.json.JSONObject group : MTOExamDerived.groupsIn(MTOExamStore.json(nativeHandle), -2))
		    if (group.optString("key").equals(key))
		        return MTOHandleRegistry.put(group);
		return 0;
	}
	public MTOGeneralQuestion getGeneralQuestionByKey(String key)
	{
		long handle = getGeneralQuestionByKeyHandle(key);
		if(handle == 0)
			return null;
		MTOGeneralQuestion question = new MTOGeneralQuestion(handle);
		question.setWeakReference(false);
		return question;
	}
	/**
	 * Counts through MTOExamDerived.groups, not through the groupsIn(-2) list that the lookups
	 * iterate.
	 */
	public int generalQuestionsCount() {
		return MTOExamDerived.groups(MTOExamStore.json(nativeHandle)).length();
	}
	/**
	 * questionsCount and the random, seq and filtered counts all go through MTOExamDerived.count;
	 * they differ only in the mode string and in whether -2 or a sectionNo is passed.
	 */
	public int questionsCount() {
		return MTOExamDerived.count(MTOExamStore.json(nativeHandle), -2, "all");
	}
	public int randomChosenQuestionsCount() {
		return MTOExamDerived.count(MTOExamStore.json(nativeHandle), -2, "random");
	}
	public int randomChosenQuestionsCountInSection(int sectionNo) {
		return MTOExamDerived.count(MTOExamStore.json(nativeHandle), sectionNo, "random");
	}
	public int[] genRandomChosenQuestionNoes(boolean preferUnmastered, boolean forScoreChange) {
		// Callers pass (prefer unmastered, for a score change).
		return MTOExamDerived.randomNoes(MTOExamStore.json(nativeHandle), preferUnmastered);
	}
	protected long[] genRandomChosenUDBQuestionNoHandles() {
		return MTOUDBStore.randomNos(MTOExamStore.json(nativeHandle));
	}
	/**
	 * Wraps each handle from MTOUDBStore.randomNos in its own MTOUDBQuestionNo, keeping the same
	 * order; an empty handle array gives an empty result.
	 */
	public MTOUDBQuestionNo[] genRandomChosenUDBQuestionNoes()
	{
		long[] handles = genRandomChosenUDBQuestionNoHandles();
		MTOUDBQuestionNo[] udbNoes = new MTOUDBQuestionNo[handles.length];
		for(int i = 0; i < udbNoes.length; i++)
			udbNoes[i] = new MTOUDBQuestionNo(handles[i]);
		return udbNoes;
	}
	/**
	 * Both total-score methods ask MTOExamDerived.score, with -2 for the whole set or a sectionNo
	 * for one section.
	 */
	public float randomChosenQuestionsTotalScore() {
		return MTOExamDerived.score(MTOExamStore.json(nativeHandle), -2);
	}
	public float sectionRandomChosenQuestionsTotalScore(int sectionNo) {
		return MTOExamDerived.score(MTOExamStore.json(nativeHandle), sectionNo);
	}
	public int[] genSeqChosenQuestionNoes(boolean ordered, boolean includingFavoritedQuestions) {
		return MTOExamDerived.seqNoes(MTOExamStore.json(nativeHandle));
	}
	public int seqChosenQuestionsCount() {
		return MTOExamDerived.count(MTOExamStore.json(nativeHandle), -2, "seq");
	}
	public int seqChosenQuestionsCountInSection(int sectionNo) {
		return MTOExamDerived.count(MTOExamStore.json(nativeHandle), sectionNo, "seq");
	}
	public int sectionsCount() {
		return MTOExamStore.array(MTOExamStore.json(nativeHandle), "sectionTitles").length();
	}
	/**
	 * Copies "sectionTitles" into a fresh array whose length always matches sectionsCount(),
	 * because both read the same array.
	 */
	public String[] sectionTitles() {
		org.json.JSONArray titles = MTOExamStore.array(MTOExamStore.json(nativeHandle), "sectionTitles");
		String[] list = new String[titles.length()];
		for (int i = 0; i < list.length; i++)
		    list[i] = titles.optString(i);
		return list;
	}
	/**
	 * Counts the groups of one section, the same list that getSectionGeneralQuestion indexes into.
	 */
	public int sectionGeneralQuestionsCount(int sectionNo) {
		return MTOExamDerived.groupsIn(MTOExamStore.json(nativeHandle), sectionNo).size();
	}
	public String examId() {
		return MTOExamStore.json(nativeHandle).optString("examId");
	}
	public boolean fromUDB() {
		return MTOExamStore.json(nativeHandle).optBoolean("fromUDB");
	}
	/**
	 * The four select and unselect methods share MTOExamDerived.selectAll, passing -2 or a
	 * sectionNo, and true to select or false to unselect.
	 */
	public void selectAllQuestions() {
		MTOExamDerived.selectAll(MTOExamStore.json(nativeHandle), -2, true);
	}
	public void unselectAllQuestions() {
		MTOExamDerived.selectAll(MTOExamStore.json(nativeHandle), -2, false);
	}
	public void selectAllQuestionsInSection(int sectionNo) {
		MTOExamDerived.selectAll(MTOExamStore.json(nativeHandle), sectionNo, true);
	}
	public void unselectAllQuestionsInSection(int sectionNo) {
		MTOExamDerived.selectAll(MTOExamStore.json(nativeHandle), sectionNo, false);
	}
	public int selectMode() {
		return MTOExamStore.json(nativeHandle).optInt("selectMode");
	}
	/**
	 * Writes both values into every group of the -2 list, overwriting whatever eachScore and
	 * eachPartScore each group held before.
	 */
	public void setAllEachScore(float eachScore, float eachSectionScore) {
		for (org.json.JSONObject group : MTOExamDerived.groupsIn(MTOExamStore.json(nativeHandle), -2)) {
		    MTOExamStore.put(group, "eachScore", eachScore);
		    MTOExamStore.put(group, "eachPartScore", eachSectionScore);
		}
	}
	public boolean filterFavorited() {
		return MTOExamStore.json(nativeHandle).optBoolean("filterFavorited");
	}
	public void setFilterFavorited(boolean filterFavorited) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "filterFavorited", filterFavorited);
	}
	public boolean filterMastered() {
		return MTOExamStore.json(nativeHandle).optBoolean("filterMastered");
	}
	public void setFilterMastered(boolean filterMastered) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "filterMastered", filterMastered);
	}
	public boolean filterWronged() {
		return MTOExamStore.json(nativeHandle).optBoolean("filterWronged");
	}
	public void setFilterWronged(boolean filterWronged) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "filterWronged", filterWronged);
	}
	public boolean filterNoted() {
		return MTOExamStore.json(nativeHandle).optBoolean("filterNoted");
	}
	public void setFilterNoted(boolean filterNoted) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "filterNoted", filterNoted);
	}
	public void doFilterr() {
		MTOExamDerived.filter(MTOExamStore.json(nativeHandle));
	}
	/**
	 * Sets every flag named in MTOExamDerived.FILTERS to false before running filter again, so
	 * that pass sees no active flag. Reversing the two steps would filter with the old flags.
	 */
	public void clearFilter() {
		for (String filter : MTOExamDerived.FILTERS)
		    MTOExamStore.put(MTOExamStore.json(nativeHandle), filter, false);
		MTOExamDerived.filter(MTOExamStore.json(nativeHandle));
	}
	public int filteredQuestionsCount() {
		return MTOExamDerived.count(MTOExamStore.json(nativeHandle), -2, "filtered");
	}
	public int filteredQuestionsCountInSection(int sectionNo) {
		return MTOExamDerived.count(MTOExamStore.json(nativeHandle), sectionNo, "filtered");
	}
	
	/**
	 * exportSetting and importSetting move the container's state to and from a string through
	 * MTOExamDerived; the string's format is defined there, not here.
	 */
	public String exportSetting() {
		return MTOExamDerived.exportSetting(MTOExamStore.json(nativeHandle));
	}
	public void importSetting(String settingString) {
		MTOExamDerived.importSetting(MTOExamStore.json(nativeHandle), settingString);
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
