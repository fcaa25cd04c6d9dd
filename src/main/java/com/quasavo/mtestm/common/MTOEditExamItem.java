/*
 * Edits one exam item, either a question or a section header, stored as JSON behind a registry
 * handle and reached through MTOExamStore.json on every call. Descriptions live in five groups:
 * descs, mainDescs and explanationDescs use part 0, while optionDescs and matchingDescs have one
 * part per option or matching entry. Each group has get, update, insert, delete, change-type and
 * emptiness methods that pass the group name to MTOExamEditing as a key. Correct answers are kept
 * in an answers array whose entries carry an answer and a score, and multiple choice also uses
 * item-level score and partScore fields. The finalizer does nothing, so the handle is released
 * only by an explicit dispose.
 */
package com.quasavo.mtestm.common;

public class MTOEditExamItem {

    public static final int MTEditMainDescMode_None = 0,
                            MTEditMainDescMode_Exist = 1,
                            MTEditMainDescMode_ExistAndSameAsPrev = 2;

    private long nativeHandle;

    protected MTOEditExamItem(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    /**
     * Left empty, so garbage collection of this wrapper keeps its registry entry in place.
     */
    @Override
    protected void finalize() {
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public boolean isSection() {
        // org.json returns false for a missing key, so an item without the flag counts as a
        // question.
        return MTOExamStore.json(nativeHandle).optBoolean("isSection");
    }
    public float score() {
        return MTOExamEditing.score(MTOExamStore.json(nativeHandle));
    }
    public int questionType() {
        return MTOExamStore.json(nativeHandle).optInt("type");
    }
    public String sectionTitle() {
        // Sections keep their title under the plain title key.
        return MTOExamStore.json(nativeHandle).optString("title");
    }
    public int choiceOptionsCount() {
        return MTOExamStore.json(nativeHandle).optInt("optionsCount");
    }
    public int fillInBlankCount() {
        return MTOExamStore.json(nativeHandle).optInt("blanksCount");
    }
    public int matchingOptionsCount() {
        return MTOExamStore.json(nativeHandle).optInt("matchingCount");
    }
    public int mainDescMode() {
        return MTOExamStore.json(nativeHandle).optInt("mainDescMode");
    }
    public boolean isValid(boolean iFmtConv) {
        return MTOExamEditing.isValid(MTOExamStore.json(nativeHandle), iFmtConv);
    }
    public boolean isModified() {
        return MTOExamStore.json(nativeHandle).optBoolean("modified");
    }
    public boolean descIsEmpty() {
        // Only part 0 is checked, because this group has a single part.
        return MTOExamEditing.partEmpty(MTOExamStore.json(nativeHandle), "descs", 0);
    }
    public boolean descNoIsEmpty(int descNo) {
        return MTOExamEditing.descEmpty(MTOExamEditing.desc(MTOExamStore.json(nativeHandle), "descs", 0, descNo));
    }
    public boolean mainDescIsEmpty() {
        return MTOExamEditing.partEmpty(MTOExamStore.json(nativeHandle), "mainDescs", 0);
    }
    public boolean mainDescNoIsEmpty(int descNo) {
        return MTOExamEditing.descEmpty(MTOExamEditing.desc(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo));
    }
    public boolean optionDescIsEmpty() {
        // The number of option parts to check comes from choiceOptionsCount, so it follows the
        // stored optionsCount rather than the descriptions actually present.
        return MTOExamEditing.anyPartEmpty(MTOExamStore.json(nativeHandle), "optionDescs", choiceOptionsCount());
    }
    public boolean optionDescNoIsEmpty(int optionNo, int descNo) {
        return MTOExamEditing.descEmpty(MTOExamEditing.desc(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo));
    }
    public boolean matchingDescIsEmpty() {
        // The number of parts comes from the stored matchingCount, as it does for options.
        return MTOExamEditing.anyPartEmpty(MTOExamStore.json(nativeHandle), "matchingDescs", matchingOptionsCount());
    }
    public boolean matchingDescNoIsEmpty(int matchingNo, int descNo) {
        return MTOExamEditing.descEmpty(MTOExamEditing.desc(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo));
    }
    public boolean explanationDescIsEmpty() {
        return MTOExamEditing.partEmpty(MTOExamStore.json(nativeHandle), "explanationDescs", 0);
    }
    public boolean explanationDescNoIsEmpty(int descNo) {
        return MTOExamEditing.descEmpty(MTOExamEditing.desc(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo));
    }

    public void setQuestionType(int questionType) {
        // Each of the type, title and count setters writes its value and then sets modified to
        // true; the description edits below hand off to MTOExamEditing and set no flag in this
        // class.
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "type", questionType);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", true);
    }
    public void setSectionTitle(String title) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "title", title);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", true);
    }
    public void setOptionCount(int count) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "optionsCount", count);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", true);
    }
    public void setFillInBlankCount(int count) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "blanksCount", count);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", true);
    }
    public void setMatchingCount(int count) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "matchingCount", count);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", true);
    }

    public void deleteDesc(int descNo) {
        // Single-part groups always address part 0; the option and matching variants take the part
        // number as their first argument.
        MTOExamEditing.deleteDesc(MTOExamStore.json(nativeHandle), "descs", 0, descNo);
    }
    public void deleteMainDesc(int descNo) {
        MTOExamEditing.deleteDesc(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo);
    }
    public void deleteOptionDesc(int optionNo, int descNo) {
        MTOExamEditing.deleteDesc(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo);
    }
    public void deleteMatchingDesc(int matchingNo, int descNo) {
        MTOExamEditing.deleteDesc(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo);
    }
    public void deleteExplanationDesc(int descNo) {
        MTOExamEditing.deleteDesc(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo);
    }

    public int getDesc(int descNo, MTOInteger type, MTOString text) {
        // The type and text holders are handed to MTOExamEditing.getDesc together with the group
        // name, part 0 and descNo, and its int result is returned.
        return MTOExamEditing.getDesc(MTOExamStore.json(nativeHandle), "descs", 0, descNo, type, text);
    }
    public int getMainDesc(int descNo, MTOInteger type, MTOString text) {
        return MTOExamEditing.getDesc(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo, type, text);
    }
    public int getOptionDesc(int optionNo, int descNo, MTOInteger type, MTOString text) {
        return MTOExamEditing.getDesc(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo, type, text);
    }
    public int getMatchingDesc(int matchingNo, int descNo, MTOInteger type, MTOString text) {
        return MTOExamEditing.getDesc(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo, type, text);
    }
    public int getExplanationDesc(int descNo, MTOInteger type, MTOString text) {
        return MTOExamEditing.getDesc(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo, type, text);
    }

    public int getSingleChoiceAnswer(MTOInteger optionNo, MTOFloat score) {
        // Only the first entry of answers is read. With no entry, both outputs become 0 and the
        // method returns 0; otherwise it returns 1.
        org.json.JSONObject answer = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers").optJSONObject(0);
        // addSingleChoiceAnswer passes the option number as a string, for example "2", and
        // org.json's optInt parses such a numeric string back to 2.
        optionNo.value = answer == null ? 0 : answer.optInt("answer");
        score.value = answer == null ? 0 : (float) answer.optDouble("score", 0);
        return answer == null ? 0 : 1;
    }
    public int[] getMultiChoiceAnswers() {
        org.json.JSONArray answers = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers");
        // One slot per answers entry, in stored order; an empty array gives an empty result.
        int[] noes = new int[answers.length()];
        for (int i = 0; i < noes.length; i++)
            noes[i] = answers.optJSONObject(i).optInt("answer");
        return noes;
    }
    public int getMultiChoiceAnswerScore(MTOFloat score) {
        // The whole-question score sits on the item, written by addMultiChoiceAnswer, not on each
        // answer entry. The return is 1 only when at least one answer exists.
        score.value = (float) MTOExamStore.json(nativeHandle).optDouble("score", 0);
        return MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers").length() > 0 ? 1 : 0;
    }
    public int getMultiChoiceOneOrMorePartScore(MTOFloat score) {
        score.value = (float) MTOExamStore.json(nativeHandle).optDouble("partScore", 0);
        // Always returns 1, even when no partScore has been stored, in which case the score is 0.
        return 1;
    }
    public int getTrueFalseAnswer(MTOInteger t, MTOFloat score) {
        org.json.JSONObject answer = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers").optJSONObject(0);
        // Only the stored string "T" counts as true; "F", any other text, or a missing answer all
        // give 0.
        t.value = answer != null && "T".equals(answer.optString("answer")) ? 1 : 0;
        score.value = answer == null ? 0 : (float) answer.optDouble("score", 0);
        return answer == null ? 0 : 1;
    }
    public int getFillInBlankAnswer(int ansNo, MTOString text, MTOFloat score) {
        // ansNo indexes the answers array directly, so blank 0 is the first entry. An index past
        // the end gives empty text, score 0 and a return of 0.
        org.json.JSONObject answer = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers").optJSONObject(ansNo);
        text.value = answer == null ? "" : answer.optString("answer");
        score.value = answer == null ? 0 : (float) answer.optDouble("score", 0);
        return answer == null ? 0 : 1;
    }
    public int getMatchingAnswer(int weightNo, MTOInteger position, MTOFloat score) {
        // weightNo also indexes answers directly, with the same zero results when nothing is
        // stored at that index.
        org.json.JSONObject answer = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers").optJSONObject(weightNo);
        position.value = answer == null ? 0 : answer.optInt("answer");
        score.value = answer == null ? 0 : (float) answer.optDouble("score", 0);
        return answer == null ? 0 : 1;
    }

    public void updateDesc(int descNo, int newType, String newText) {
        MTOExamEditing.updateDesc(MTOExamStore.json(nativeHandle), "descs", 0, descNo, newType, newText);
    }
    public void updateDescImageWidth(int descNo, int type, float val) {
        // Image sizes go through updateDescSize under the keys width and height, in the same group
        // and part as the text.
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "descs", 0, descNo, "width", val);
    }
    public void updateDescImageHeight(int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "descs", 0, descNo, "height", val);
    }

    public void updateMainDesc(int descNo, int newType, String newText) {
        MTOExamEditing.updateDesc(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo, newType, newText);
    }
    public void updateMainDescImageWidth(int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo, "width", val);
    }
    public void updateMainDescImageHeight(int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo, "height", val);
    }

    public void updateOptionDesc(int optionNo , int descNo, int newType, String newText) {
        MTOExamEditing.updateDesc(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo, newType, newText);
    }
    public void updateOptionDescImageWidth(int optionNo, int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo, "width", val);
    }
    public void updateOptionDescImageHeight(int optionNo, int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo, "height", val);
    }

    public void updateMatchingDesc(int matchingNo, int descNo, int newType, String newText) {
        MTOExamEditing.updateDesc(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo, newType, newText);
    }
    public void updateMatchingDescImageWidth(int matchingNo, int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo, "width", val);
    }
    public void updateMatchingDescImageHeight(int matchingNo, int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo, "height", val);
    }

    public void updateExplanationDesc(int descNo, int newType, String newText) {
        MTOExamEditing.updateDesc(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo, newType, newText);
    }
    public void updateExplanationDescImageWidth(int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo, "width", val);
    }
    public void updateExplanationDescImageHeight(int descNo, int type, float val) {
        MTOExamEditing.updateDescSize(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo, "height", val);
    }

    public void insertDesc(int descNo, int newType, String newText) {
        MTOExamEditing.insertDesc(MTOExamStore.json(nativeHandle), "descs", 0, descNo, newType, newText);
    }
    public void insertMainDesc(int descNo, int newType, String newText) {
        MTOExamEditing.insertDesc(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo, newType, newText);
    }
    public void insertOptionDesc(int optionNo, int descNo, int newType, String newText) {
        MTOExamEditing.insertDesc(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo, newType, newText);
    }
    public void insertMatchingDesc(int matchingNo, int descNo, int newType, String newText) {
        MTOExamEditing.insertDesc(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo, newType, newText);
    }
    public void insertExplanationDesc(int descNo, int newType, String newText) {
        MTOExamEditing.insertDesc(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo, newType, newText);
    }

    public void changeDescType(int descNo, int newType) {
        MTOExamEditing.changeDescType(MTOExamStore.json(nativeHandle), "descs", 0, descNo, newType);
    }
    public void changeMainDescType(int descNo, int newType) {
        MTOExamEditing.changeDescType(MTOExamStore.json(nativeHandle), "mainDescs", 0, descNo, newType);
    }
    public void changeOptionDescType(int optionNo, int descNo, int newType) {
        MTOExamEditing.changeDescType(MTOExamStore.json(nativeHandle), "optionDescs", optionNo, descNo, newType);
    }
    public void changeMatchingDescType(int matchingNo, int descNo, int newType) {
        MTOExamEditing.changeDescType(MTOExamStore.json(nativeHandle), "matchingDescs", matchingNo, descNo, newType);
    }
    public void changeExplanationDescType(int descNo, int newType) {
        MTOExamEditing.changeDescType(MTOExamStore.json(nativeHandle), "explanationDescs", 0, descNo, newType);
    }

    public void addSingleChoiceAnswer(int ansNo, float partScore) {
        // The option number is stored as its decimal string, so 3 becomes "3", with partScore as
        // that answer's score.
        MTOExamEditing.addAnswer(MTOExamStore.json(nativeHandle), String.valueOf(ansNo), partScore);
    }
    public void addMultiChoiceAnswer(int[] ansNo, float score) {
        // Each selected option is added with score 0, and the question's single score is then
        // stored on the item. For example, options {0, 2} with score 4 yield two answers scored 0
        // and an item score of 4.
        for (int optionNo : ansNo)
            MTOExamEditing.addAnswer(MTOExamStore.json(nativeHandle), String.valueOf(optionNo), 0);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "score", score);
    }
    public void addMultiChoicePartScore(float partScore) {
        // Unlike the add*Answer methods, this writes the field directly and sets modified itself.
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "partScore", partScore);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", true);
    }
    public void addTrueFalseAnswer(boolean t, float score) {
        // True and false are stored as "T" and "F", the same strings getTrueFalseAnswer compares
        // against.
        MTOExamEditing.addAnswer(MTOExamStore.json(nativeHandle), t ? "T" : "F", score);
    }
    public void addFillInBlankAnswer(String str, float partScore) {
        MTOExamEditing.addAnswer(MTOExamStore.json(nativeHandle), str, partScore);
    }
    public void addMatchingAnswer(int weightNo, float score) {
        MTOExamEditing.addAnswer(MTOExamStore.json(nativeHandle), String.valueOf(weightNo), score);
    }
    public void clearAnswer() {
        // Resets all answer state together: an empty answers array, score and partScore set to 0,
        // and modified set to true.
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "answers", new org.json.JSONArray());
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "score", 0);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "partScore", 0);
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "modified", true);
    }
    public boolean correctAnswerIsEmpty() {
        return MTOExamEditing.correctAnswerIsEmpty(MTOExamStore.json(nativeHandle));
    }
}
