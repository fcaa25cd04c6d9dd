/*
 * Gives a read-mostly view of one exam question, whose JSONObject is reached from a handle through
 * MTOExamStore.json. It builds desc ids from examId and no, and wraps the handles in each desc
 * array in new wrapper objects: main, body, explanation, option, matching and answers. It hands
 * grading to MTOAnswerMarking together with the JSON of a separate answer object identified by its
 * handle. The type constants decide the marking and formatting rules, and the comma-separated
 * "choiceOptionNoes" string records a shuffled display order that getChoiceAnswers and
 * getActualChoiceOptionNo translate through. The mastered and favorite flags come from the local
 * store, not from the question JSON.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;

public class MTOQuestion implements Serializable {
    /**
     * Question type codes as stored under "type"; isChoiceQuestion, isFillBlankQuestion and the
     * Fixed variants group them for marking, answer formatting and shuffling.
     */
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

    /**
     * Desc type codes compared against MTOQuestionDesc.type() to decide whether an image, audio or
     * video wrapper can be made.
     */
    public static final int MTDescType_Text  = 0;
    public static final int MTDescType_Image = 1;
    public static final int MTDescType_Audio = 2;
    public static final int MTDescType_Video = 3;

    private long nativeHandle;
    private boolean weakReference;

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

    public String examId() {
        return MTOExamStore.json(nativeHandle).optString("examId");
    }

    public int no() {
        return MTOExamStore.json(nativeHandle).optInt("no");
    }

    /**
     * Empty when no "mainId" is stored; otherwise examId "E1" and mainId "3" give "E1_m3".
     */
    public String mainDescId() {
        return MTOExamStore.json(nativeHandle).optString("mainId").isEmpty() ? "" : examId() + "_m" + MTOExamStore.json(nativeHandle).optString("mainId");
    }

    public MTOQuestionDesc[] mainDescs() {
        long[] handles = mainDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            // Each wrapper is built with a handle from the array, and MTOQuestionDesc always
            // disposes its handle when finalized; the other desc arrays below are built the same
            // way.
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    protected long[] mainDescHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "mainDescs"));
    }

    /**
     * Base id for this question's descs: examId "E1" and no 4 give "E1_4". explDescId,
     * optionDescId and matchDescId append "_e", "_o" and "_m" to it.
     */
    public String descId() {
        return examId() + "_" + no();
    }

    public MTOQuestionDesc[] descs() {
        long[] handles = descHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    public long[] descHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "descs"));
    }

    public String explDescId() {
        return descId() + "_e";
    }

    public MTOQuestionDesc[] explanationDescs() {
        long[] handles = explanationDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    protected long[] explanationDescHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "explanationDescs"));
    }

    public String optionDescId() {
        return descId() + "_o";
    }

    public MTOQuestionDesc[] optionDescs() {
        long[] handles = optionDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    protected long[] optionDescHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "optionDescs"));
    }

    public String matchDescId() {
        return descId() + "_m";
    }

    public MTOQuestionDesc[] matchingDescs() {
        long[] handles = matchingDescHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }

    protected long[] matchingDescHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "matchingDescs"));
    }

    /**
     * Wraps the entries of the "answers" array; getAnswer, getFillInBlankAnswers, getChoiceAnswers
     * and getScores read that same array.
     */
    public MTOCorrectAnswerDesc[] correctAnswers() {
        long[] handles = correctAnswerHandles();
        MTOCorrectAnswerDesc[] descs = new MTOCorrectAnswerDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOCorrectAnswerDesc(handles[i]);
        }
        return descs;
    }

    protected long[] correctAnswerHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers"));
    }

    public String getAnswer() {
        org.json.JSONArray answers = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < answers.length(); i++) {
            // Separators go only between entries of non-choice questions. Fill-in-blank answers
            // are joined with "; " (["red","blue"] gives "red; blue") and other types with one
            // answer per line, while choice labels are appended back to back.
            if (text.length() > 0 && !isChoiceQuestion())
                text.append(isFillBlankQuestion() ? "; " : "\n");
            // A choice answer stores an option number, which MTOExamStore.optionLabel turns into a
            // label; every other type stores the answer text itself.
            text.append(isChoiceQuestion() ? MTOExamStore.optionLabel(0, answers.optJSONObject(i).optInt("answer"))
                    : answers.optJSONObject(i).optString("answer"));
        }
        return text.toString();
    }

    public int virtualNo() {
        // Falls back to no() when "virtualNo" is absent.
        return MTOExamStore.json(nativeHandle).optInt("virtualNo", no());
    }

    public int type() {
        return MTOExamStore.json(nativeHandle).optInt("type");
    }

    public boolean isSingleChoiceQuestion() {
        // Fixed single choice counts as single choice too; the Fixed types differ only in that
        // setRandomizedChoiceOptionNoes leaves their order alone.
        return type() == MTQuestionType_SingleChoice || type() == MTQuestionType_FixedSingleChoice;
    }

    public boolean isChoiceQuestion() {
        return isSingleChoiceQuestion() || type() == MTQuestionType_MultipleChoice || type() == MTQuestionType_FixedMultipleChoice
                || type() == MTQuestionType_MultipleChoiceOneOrMore || type() == MTQuestionType_FixedMultipleChoiceOneOrMore;
    }

    public boolean isFillBlankQuestion() {
        return type() == MTQuestionType_FillInBlank || type() == MTQuestionType_CaseSensitive_FillInBlank
                || type() == MTQuestionType_Unordered_FillInBlank || type() == MTQuestionType_Unordered_CaseSensitive_FillInBlank;
    }

    public boolean isTrueFalseQuestion() {
        return type() == MTQuestionType_TrueFalse;
    }

    public boolean markChoiceAnswer(int optionNo) {
        // Checks one option number against the question's key without touching any answer record.
        return MTOAnswerMarking.isCorrectOption(MTOExamStore.json(nativeHandle), optionNo);
    }

    /**
     * The protected handle variants do the work, and each public overload only unwraps the
     * MTOQuestionAnswer handle. Every marker passes the question JSON and that answer's JSON to
     * MTOAnswerMarking and returns its result.
     */
    protected boolean markChoiceAnswers(int[] optionNoes, long answerHandle) {
        return MTOAnswerMarking.markChoice(MTOExamStore.json(nativeHandle), optionNoes, MTOExamStore.json(answerHandle));
    }
    public boolean markChoiceAnswers(int[] optionNoes, MTOQuestionAnswer answer) {
        return markChoiceAnswers(optionNoes, answer.getInstanceHandle());
    }

    public boolean markFillInBlankAnswer(int blankNo, String answer) {
        String[] keys = MTOAnswerMarking.keys(MTOExamStore.json(nativeHandle));
        // blankNo is 0-based against the key list, and an out-of-range index or a null answer
        // gives false before any matching. The answer is trimmed, and only the two case-sensitive
        // fill-in-blank types compare with case.
        return blankNo >= 0 && blankNo < keys.length && answer != null
                && MTOAnswerMarking.matchesBlank(answer.trim(), keys[blankNo], type() == MTQuestionType_CaseSensitive_FillInBlank
                        || type() == MTQuestionType_Unordered_CaseSensitive_FillInBlank);
    }

    protected boolean markFillInBlankAnswers(String[] answers, long answerHandle) {
        return MTOAnswerMarking.markBlanks(MTOExamStore.json(nativeHandle), answers, MTOExamStore.json(answerHandle));
    }
    public boolean markFillInBlankAnswers(String[] answers, MTOQuestionAnswer answer) {
        return markFillInBlankAnswers(answers, answer.getInstanceHandle());
    }

    public boolean markMatchingAnswer(int leftNo, int rightNo) {
        String[] keys = MTOAnswerMarking.keys(MTOExamStore.json(nativeHandle));
        // leftNo is 1-based, and the key at leftNo - 1 holds the right-side number it must match:
        // keys ["2","1"] make (1,2) and (2,1) correct and (1,1) wrong.
        return leftNo >= 1 && leftNo <= keys.length && rightNo == MTOAnswerMarking.parseInt(keys[leftNo - 1]);
    }

    protected boolean markMatchingAnswers(int[] matchNoes, long answerHandle) {
        return MTOAnswerMarking.markMatching(MTOExamStore.json(nativeHandle), matchNoes, MTOExamStore.json(answerHandle));
    }
    public boolean markMatchingAnswers(int[] matchNoes, MTOQuestionAnswer answer) {
        return markMatchingAnswers(matchNoes, answer.getInstanceHandle());
    }

    public boolean markTrueFalseAnswer(boolean answer) {
        // Correct only when the given value equals the key that MTOAnswerMarking.trueFalseKey
        // reads from the question.
        return answer == MTOAnswerMarking.trueFalseKey(MTOExamStore.json(nativeHandle));
    }

    protected boolean markTrueFalseAnswers(String[] answers, long answerHandle) {
        return MTOAnswerMarking.markTrueFalse(MTOExamStore.json(nativeHandle), answers, MTOExamStore.json(answerHandle));
    }
    public boolean markTrueFalseAnswers(String[] answers, MTOQuestionAnswer answer) {
        return markTrueFalseAnswers(answers, answer.getInstanceHandle());
    }

    public String getChoiceOptionNoes() {
        return MTOExamStore.json(nativeHandle).optString("choiceOptionNoes");
    }

    public void setChoiceOptionNoes(String optionNoes) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "choiceOptionNoes", optionNoes);
    }

    public void setRandomizedChoiceOptionNoes() {
        // Fixed types and non-choice questions return here without writing, so any existing
        // "choiceOptionNoes" stays.
        if (type() == MTQuestionType_FixedSingleChoice || type() == MTQuestionType_FixedMultipleChoice
                || type() == MTQuestionType_FixedMultipleChoiceOneOrMore || !isChoiceQuestion())
            return;
        java.util.List<Integer> order = new java.util.ArrayList<>();
        for (int optionNo : getAllOptionNoes())
            order.add(optionNo);
        // With 4 options, the list 1..4 becomes a random permutation such as "3,1,4,2", stored
        // comma-joined without spaces so the readers can split it on ",".
        java.util.Collections.shuffle(order);
        setChoiceOptionNoes(android.text.TextUtils.join(",", order));
    }

    public String[] getTrueFalseAnswers() {
        // True/false keys are read from the same "answers" texts as fill-in-blank keys.
        return getFillInBlankAnswers();
    }

    public String[] getFillInBlankAnswers() {
        org.json.JSONArray answers = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers");
        String[] texts = new String[answers.length()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = answers.optJSONObject(i).optString("answer");
        return texts;
    }

    /** The correct options by the numbers shown (the options may be shown shuffled), in shown order. */
    public int[] getChoiceAnswers() {
        org.json.JSONArray answers = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers");
        java.util.List<String> shown = java.util.Arrays.asList(getChoiceOptionNoes().split(","));
        int[] noes = new int[answers.length()];
        for (int i = 0; i < noes.length; i++) {
            noes[i] = answers.optJSONObject(i).optInt("answer");
            // Maps a stored option number to its 1-based shown position: with order "3,1,2",
            // stored 1 becomes 2 and stored 3 becomes 1.
            if (shown.contains(String.valueOf(noes[i])))
                noes[i] = shown.indexOf(String.valueOf(noes[i])) + 1;
        }
        // Without a shuffle string, the split yields a single empty entry, so no number is
        // remapped and the stored order stays unsorted. With a shuffle string, the shown numbers
        // are sorted, so the example above returns [1,2].
        if (!getChoiceOptionNoes().isEmpty())
            java.util.Arrays.sort(noes);
        return noes;
    }

    public int[] getAllMatchingNoes() {
        // Numbers 1..matchingCount; a missing count gives an empty array.
        int[] noes = new int[MTOExamStore.json(nativeHandle).optInt("matchingCount")];
        for (int i = 0; i < noes.length; i++)
            noes[i] = i + 1;
        return noes;
    }

    public int[] getMatchingAnswers() {
        // Matching answers use the same "answers" layout and the same shown-order remapping as
        // choice answers.
        return getChoiceAnswers();
    }

    public int[] getAllOptionNoes() {
        // Numbers 1..optionsCount in stored order; this is what setRandomizedChoiceOptionNoes
        // shuffles.
        int[] noes = new int[MTOExamStore.json(nativeHandle).optInt("optionsCount")];
        for (int i = 0; i < noes.length; i++)
            noes[i] = i + 1;
        return noes;
    }

    public float getScore() {
        // An absent "score" reads as 0; "partScore" below does the same.
        return (float) MTOExamStore.json(nativeHandle).optDouble("score", 0);
    }

    public float getPartScore() {
        return (float) MTOExamStore.json(nativeHandle).optDouble("partScore", 0);
    }

    public float[] getScores() {
        org.json.JSONArray answers = MTOExamStore.array(MTOExamStore.json(nativeHandle), "answers");
        float[] scores = new float[answers.length()];
        for (int i = 0; i < scores.length; i++)
            scores[i] = (float) answers.optJSONObject(i).optDouble("score", 0);
        return scores;
    }

    public int getActualChoiceOptionNo(int optionNo) {
        String[] order = getChoiceOptionNoes().split(",");
        // Reverses the shown-order mapping: with "3,1,2", shown 2 gives actual 1. A number out of
        // range, or an empty shuffle string (which splits to one empty entry), returns optionNo
        // unchanged.
        return optionNo >= 1 && optionNo <= order.length && !order[optionNo - 1].isEmpty() ? Integer.parseInt(order[optionNo - 1]) : optionNo;
    }

    public boolean isMastered() {
        // Reads the mark record that MTOExamStore.mark finds in the local database store for this
        // examId and no; isFavorite reads "favorited" from the same record.
        return MTOExamStore.mark(MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle()), examId(), no()).optBoolean("mastered");
    }

    public boolean isFavorite() {
        return MTOExamStore.mark(MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle()), examId(), no()).optBoolean("favorited");
    }

    protected boolean markShortAnswer(String answerText, long answerHandle, boolean isCaseSensitive) {
        // Short answers are checked only against the answer record and the given text; the
        // question's own JSON is not passed.
        return MTOAnswerMarking.markShort(answerText, MTOExamStore.json(answerHandle), isCaseSensitive);
    }

    public boolean markShortAnswer(String answerText, MTOQuestionAnswer answer, boolean isCaseSensitive) {
        return markShortAnswer(answerText, answer.getInstanceHandle(), isCaseSensitive);
    }
}
