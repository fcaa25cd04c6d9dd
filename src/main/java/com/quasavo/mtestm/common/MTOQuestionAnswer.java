/*
 * Holds a learner's answer to one question in a JSONObject registered with MTOHandleRegistry,
 * created with an empty "answers" array. Getters and setters read and write keys on that object
 * through the handle on each call. MTOQuestion's marking methods receive this handle and pass the
 * object to MTOAnswerMarking, which also decodes the stored answers back into texts or numbers for
 * this class. Start time is stored as whole seconds and converted to and from Date only in
 * started() and setStarted().
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;
import java.util.Date;

public class MTOQuestionAnswer implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    /**
     * Wraps an already registered handle; finalization disposes it unless the wrapper is marked
     * weak.
     */
    protected MTOQuestionAnswer(long instanceHandle) {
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

    public MTOQuestionAnswer() {
        initialise();
    }

    /**
     * Seeds "answers" with an empty array, so a new answer already has an array for
     * answerHandles() and the MTOAnswerMarking decoders to read.
     */
    public void initialise() {
        org.json.JSONObject answer = new org.json.JSONObject();
        MTOExamStore.put(answer, "answers", new org.json.JSONArray());
        nativeHandle = MTOHandleRegistry.put(answer);
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public int no() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("no");
    }

    public String examId() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("examId");
    }

    public String examAnswerId() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("examAnswerId");
    }

    public int questionNo() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("questionNo");
    }

    public void setQuestionNo(int questionNo) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "questionNo", questionNo);
    }

    public int answerProgress() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("answerProgress");
    }

    public boolean isCorrect() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isCorrect");
    }

    public float getScore() {
        // An absent "score" reads as 0.
        return (float) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optDouble("score", 0);
    }

    public boolean answerIsChanged() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("answerIsChanged");
    }

    public void setAnswerIsChanged(boolean value) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "answerIsChanged", value);
    }

    public boolean isMarked() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isMarked");
    }

    public int duration() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("duration");
    }

    protected long startedSeconds() {
        // Seconds since the epoch; 0 when unset, which started() turns into the epoch itself.
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("started");
    }

    public Date started() {
        return new Date(startedSeconds()*1000);
    }

    protected void setStartedSeconds(long startedSeconds) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "started", startedSeconds);
    }

    public void setStarted(Date started) {
        // Integer division drops milliseconds: a Date at 1500 ms stores 1, which reads back as
        // 1000 ms.
        setStartedSeconds(started.getTime()/1000);
    }

    public boolean isSeenAnswer() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isSeenAnswer");
    }

    public boolean isCorrectAnswerShow() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isCorrectAnswerShow");
    }

    public void setExamId(String examId) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "examId", examId);
    }

    public void setExamAnswerId(String examAnswerId) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "examAnswerId", examAnswerId);
    }

    public boolean isAnswered() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("isAnswered");
    }

    public void seenAnswer() {
        // Only sets the flag to true; no method in this class clears it.
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isSeenAnswer", true);
    }

    public void setNo(int no) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "no", no);
    }

    public void setDuration(int duration) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "duration", duration);
    }

    public void setIsCorrectAnswerShow(boolean correctAnswerShow) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "isCorrectAnswerShow", correctAnswerShow);
    }

    public String getChoiceOptionNoes() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("choiceOptionNoes");
    }

    public void setChoiceOptionNoes(String optionNoes) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "choiceOptionNoes", optionNoes);
    }

    public String[] getTrueFalseAnswers() {
        // True/false and fill-in-blank answers are decoded the same way, as texts from the answer
        // record.
        return MTOAnswerMarking.texts(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle));
    }

    public String[] getFillInBlankAnswers() {
        return MTOAnswerMarking.texts(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle));
    }

    public int[] getChoiceAnswers() {
        // Choice and matching answers are both decoded as numbers by MTOAnswerMarking.numbers.
        return MTOAnswerMarking.numbers(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle));
    }

    public int[] getMatchingAnswers() {
        return MTOAnswerMarking.numbers(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle));
    }

    public long[] answerHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "answers"));
    }

    public MTOAnswerDesc[] answers() {
        long[] handles = answerHandles();
        MTOAnswerDesc[] descs = new MTOAnswerDesc[handles.length];
        // Each entry of "answers" gets its own MTOAnswerDesc wrapper built from its handle.
        for (int i = 0; i < handles.length; ++ i)
            descs[i] = new MTOAnswerDesc(handles[i]);
        return descs;
    }

    public boolean isChoiceAnswered(int optionNo) {
        // Linear scan of the decoded option numbers; returns true on the first match, and false
        // for an empty answer.
        for (int chosen : MTOAnswerMarking.numbers(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle)))
            if (chosen == optionNo)
                return true;
        return false;
    }
}
