package com.quasavo.mtestm.common;

/**
 * Wrapper around one native exam item, either a question or a section. It has no weak flag.
 */
public class MTOEditExamItem {

    /**
     * Main-description modes as plain ints shared with native code. The numbers must stay in step
     * with the native side.
     */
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
     * Intentionally empty, so collecting an item never releases native memory. Only an explicit
     * dispose() does.
     */
    @Override
    protected void finalize() {
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public native boolean isSection();
    public native float score();
    public native int questionType();
    public native String sectionTitle();
    public native int choiceOptionsCount();
    public native int fillInBlankCount();
    public native int matchingOptionsCount();
    public native int mainDescMode();
    /**
     * iFmtConv is passed straight to the native check unchanged.
     */
    public native boolean isValid(boolean iFmtConv);
    public native boolean isModified();
    public native boolean descIsEmpty();
    public native boolean descNoIsEmpty(int descNo);
    public native boolean mainDescIsEmpty();
    public native boolean mainDescNoIsEmpty(int descNo);
    public native boolean optionDescIsEmpty();
    public native boolean optionDescNoIsEmpty(int optionNo, int descNo);
    public native boolean matchingDescIsEmpty();
    public native boolean matchingDescNoIsEmpty(int matchingNo, int descNo);
    public native boolean explanationDescIsEmpty();
    public native boolean explanationDescNoIsEmpty(int descNo);

    public native void setQuestionType(int questionType);
    public native void setSectionTitle(String title);
    public native void setOptionCount(int count);
    public native void setFillInBlankCount(int count);
    public native void setMatchingCount(int count);

    /**
     * Descriptions are addressed by descNo. Option and matching descriptions also need the
     * optionNo or matchingNo of their owner.
     */
    public native void deleteDesc(int descNo);
    public native void deleteMainDesc(int descNo);
    public native void deleteOptionDesc(int optionNo, int descNo);
    public native void deleteMatchingDesc(int matchingNo, int descNo);
    public native void deleteExplanationDesc(int descNo);

    /**
     * Type and text come back through the MTOInteger and MTOString holders, so pass fresh holders
     * and read them after the call. The int result is returned separately from them.
     */
    public native int getDesc(int descNo, MTOInteger type, MTOString text);
    public native int getMainDesc(int descNo, MTOInteger type, MTOString text);
    public native int getOptionDesc(int optionNo, int descNo, MTOInteger type, MTOString text);
    public native int getMatchingDesc(int matchingNo, int descNo, MTOInteger type, MTOString text);
    public native int getExplanationDesc(int descNo, MTOInteger type, MTOString text);

    /**
     * The option number and score come back through holders. Scores are floats, so partial marks
     * are possible.
     */
    public native int getSingleChoiceAnswer(MTOInteger optionNo, MTOFloat score);
    /**
     * Returns the chosen option numbers as an array.
     */
    public native int[] getMultiChoiceAnswers();
    public native int getMultiChoiceAnswerScore(MTOFloat score);
    public native int getMultiChoiceOneOrMorePartScore(MTOFloat score);
    public native int getTrueFalseAnswer(MTOInteger t, MTOFloat score);
    /**
     * ansNo selects which fill-in blank to read. Text and score come back through holders.
     */
    public native int getFillInBlankAnswer(int ansNo, MTOString text, MTOFloat score);
    /**
     * weightNo selects the matching entry. Position and score come back through holders.
     */
    public native int getMatchingAnswer(int weightNo, MTOInteger position, MTOFloat score);

    public native void updateDesc(int descNo, int newType, String newText);
    /**
     * Image width and height are set per description and also take the description type.
     */
    public native void updateDescImageWidth(int descNo, int type, float val);
    public native void updateDescImageHeight(int descNo, int type, float val);

    public native void updateMainDesc(int descNo, int newType, String newText);
    public native void updateMainDescImageWidth(int descNo, int type, float val);
    public native void updateMainDescImageHeight(int descNo, int type, float val);

    public native void updateOptionDesc(int optionNo , int descNo, int newType, String newText);
    public native void updateOptionDescImageWidth(int optionNo, int descNo, int type, float val);
    public native void updateOptionDescImageHeight(int optionNo, int descNo, int type, float val);

    public native void updateMatchingDesc(int matchingNo, int descNo, int newType, String newText);
    public native void updateMatchingDescImageWidth(int matchingNo, int descNo, int type, float val);
    public native void updateMatchingDescImageHeight(int matchingNo, int descNo, int type, float val);

    public native void updateExplanationDesc(int descNo, int newType, String newText);
    public native void updateExplanationDescImageWidth(int descNo, int type, float val);
    public native void updateExplanationDescImageHeight(int descNo, int type, float val);

    /**
     * Inserts at descNo rather than replacing. Use the update methods to overwrite an existing
     * description.
     */
    public native void insertDesc(int descNo, int newType, String newText);
    public native void insertMainDesc(int descNo, int newType, String newText);
    public native void insertOptionDesc(int optionNo, int descNo, int newType, String newText);
    public native void insertMatchingDesc(int matchingNo, int descNo, int newType, String newText);
    public native void insertExplanationDesc(int descNo, int newType, String newText);

    public native void changeDescType(int descNo, int newType);
    public native void changeMainDescType(int descNo, int newType);
    public native void changeOptionDescType(int optionNo, int descNo, int newType);
    public native void changeMatchingDescType(int matchingNo, int descNo, int newType);
    public native void changeExplanationDescType(int descNo, int newType);

    public native void addSingleChoiceAnswer(int ansNo, float partScore);
    /**
     * One call takes the whole set of chosen option numbers, together with one score.
     */
    public native void addMultiChoiceAnswer(int[] ansNo, float score);
    public native void addMultiChoicePartScore(float partScore);
    public native void addTrueFalseAnswer(boolean t, float score);
    public native void addFillInBlankAnswer(String str, float partScore);
    public native void addMatchingAnswer(int weightNo, float score);
    public native void clearAnswer();
    public native boolean correctAnswerIsEmpty();
}
