package com.quasavo.mtestm.common;

import java.io.Serializable;

/**
 * Java view of a native question. The MTQuestionType_ and MTDescType_ codes are plain ints shared
 * with native code, so renumbering them changes what existing values mean.
 */
public class MTOQuestion implements Serializable {
    public static final int MTQuestionType_ShortAnswer = 0;
    public static final int MTQuestionType_SingleChoice = 1;
    public static final int MTQuestionType_MultipleChoice = 2;
    public static final int MTQuestionType_FillInBlank = 3;
    public static final int MTQuestionType_TrueFalse = 4;
    public static final int MTQuestionType_Matching = 5;
    public static final int MTQuestionType_CaseSensitive_FillInBlank = 6;
    public static final int MTQuestionType_Essay = 7;
    public static final int MTQuestionType_FixedSingleChoice = 8;
    public static final int MTQuestionType_FixedMultipleChoice = 9;
    public static final int MTQuestionType_Unordered_FillInBlank = 10;
    public static final int MTQuestionType_Unordered_CaseSensitive_FillInBlank = 11;
    public static final int MTQuestionType_MultipleChoiceOneOrMore = 12;
    public static final int MTQuestionType_FixedMultipleChoiceOneOrMore = 13;
    public static final int MTQuestionType_Correction = 14;

    public static final int MTDescType_Text  = 0;
    public static final int MTDescType_Image = 1;
    public static final int MTDescType_Audio = 2;
    public static final int MTDescType_Video = 3;

    private long nativeHandle;
    private boolean weakReference;

    /**
     * Wraps a handle obtained from native code. The finalizer disposes it unless
     * setWeakReference(true) was called first.
     */
    protected MTOQuestion(long instanceHandle) {
        nativeHandle = instanceHandle;
        weakReference = false;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    protected void finalize() {
        if (weakReference)
            return;
        dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    native public String examId();

    native public int no();

    native public String mainDescId();

    /**
     * Every call builds fresh wrappers around the returned handles, and an empty handle array
     * gives an empty array. Each MTOQuestionDesc always disposes its handle when finalized, so
     * wrappers from repeated calls each dispose the handle they hold.
     */
    public MTOQuestionDesc[] mainDescs() {
        long[] handles = mainDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    native protected long[] mainDescHandles();

    native public String descId();

    /**
     * Same wrapping as mainDescs, using descHandles.
     */
    public MTOQuestionDesc[] descs() {
        long[] handles = descHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    native public long[] descHandles();

    native public String explDescId();

    /**
     * Same wrapping as mainDescs, using the explanation handles.
     */
    public MTOQuestionDesc[] explanationDescs() {
        long[] handles = explanationDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    native protected long[] explanationDescHandles();

    native public String optionDescId();

    /**
     * Same wrapping as mainDescs, using the option handles.
     */
    public MTOQuestionDesc[] optionDescs() {
        long[] handles = optionDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    native protected long[] optionDescHandles();

    native public String matchDescId();

    /**
     * Same wrapping as mainDescs, using the matching handles.
     */
    public MTOQuestionDesc[] matchingDescs() {
        long[] handles = matchingDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    native protected long[] matchingDescHandles();

    /**
     * Wraps each correct-answer handle in a new MTOCorrectAnswerDesc; no handles gives an empty
     * array.
     */
    public MTOCorrectAnswerDesc[] correctAnswers() {
        long[] handles = correctAnswerHandles();
        MTOCorrectAnswerDesc[] descs = new MTOCorrectAnswerDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOCorrectAnswerDesc(handles[i]);
        }
        return descs;
    }

    native protected long[] correctAnswerHandles();

    native public String getAnswer();

    native public int virtualNo();

    native public int type();

    native public boolean isSingleChoiceQuestion();

    native public boolean isChoiceQuestion();

    native public boolean isFillBlankQuestion();

    native public boolean isTrueFalseQuestion();

    native public boolean markChoiceAnswer(int optionNo);

    native protected boolean markChoiceAnswers(int[] optionNoes, long answerHandle);
    /**
     * answer must not be null. Its handle is read here, so a null answer throws
     * NullPointerException before native code runs.
     */
    public boolean markChoiceAnswers(int[] optionNoes, MTOQuestionAnswer answer) {
        return markChoiceAnswers(optionNoes, answer.getInstanceHandle());
    }

    native public boolean markFillInBlankAnswer(int blankNo, String answer);

    native protected boolean markFillInBlankAnswers(String[] answers, long answerHandle);
    /**
     * The null rule for answer from markChoiceAnswers applies here too.
     */
    public boolean markFillInBlankAnswers(String[] answers, MTOQuestionAnswer answer) {
        return markFillInBlankAnswers(answers, answer.getInstanceHandle());
    }

    native public boolean markMatchingAnswer(int leftNo, int rightNo);

    native protected boolean markMatchingAnswers(int[] matchNoes, long answerHandle);
    /**
     * The null rule for answer from markChoiceAnswers applies here too.
     */
    public boolean markMatchingAnswers(int[] matchNoes, MTOQuestionAnswer answer) {
        return markMatchingAnswers(matchNoes, answer.getInstanceHandle());
    }

    native public boolean markTrueFalseAnswer(boolean answer);

    native protected boolean markTrueFalseAnswers(String[] answers, long answerHandle);
    /**
     * The null rule for answer from markChoiceAnswers applies here too.
     */
    public boolean markTrueFalseAnswers(String[] answers, MTOQuestionAnswer answer) {
        return markTrueFalseAnswers(answers, answer.getInstanceHandle());
    }

    native public String getChoiceOptionNoes();

    native public void setChoiceOptionNoes(String optionNoes);

    native public void setRandomizedChoiceOptionNoes();

    native public String[] getTrueFalseAnswers();

    native public String[] getFillInBlankAnswers();

    native public int[] getChoiceAnswers();

    native public int[] getAllMatchingNoes();

    native public int[] getMatchingAnswers();

    native public int[] getAllOptionNoes();

    native public float getScore();

    native public float getPartScore();

    native public float[] getScores();

    native public int getActualChoiceOptionNo(int optionNo);

    native public boolean isMastered();

    native public boolean isFavorite();

    native protected boolean markShortAnswer(String answerText, long answerHandle, boolean isCaseSensitive);

    /**
     * answer must not be null, because its handle is read before the native call; isCaseSensitive
     * is passed through unchanged.
     */
    public boolean markShortAnswer(String answerText, MTOQuestionAnswer answer, boolean isCaseSensitive) {
        return markShortAnswer(answerText, answer.getInstanceHandle(), isCaseSensitive);
    }
}
