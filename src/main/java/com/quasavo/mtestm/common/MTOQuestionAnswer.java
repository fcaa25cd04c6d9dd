package com.quasavo.mtestm.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Java view of a native answer. The public constructor creates the native object through
 * initialise, and the finalizer disposes it unless the wrapper is marked weak.
 */
public class MTOQuestionAnswer implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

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

    native public void initialise();
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    native public int no();

    native public String examId();

    native public String examAnswerId();

    native public int questionNo();

    native public void setQuestionNo(int questionNo);

    native public int answerProgress();

    native public boolean isCorrect();

    native public float getScore();

    native public boolean answerIsChanged();

    native public void setAnswerIsChanged(boolean value);

    native public boolean isMarked();

    native public int duration();

    protected native long startedSeconds();

    /**
     * Native code keeps whole seconds, and Date needs milliseconds. For example, 90 becomes 90000.
     * The product is a long, so it does not overflow as an int would.
     */
    public Date started() {
        return new Date(startedSeconds()*1000);
    }

    protected native void setStartedSeconds(long startedSeconds);

    /**
     * Integer division drops sub-second parts: 90500 ms is stored as 90, so started() gives back
     * whole seconds only. started must not be null.
     */
    public void setStarted(Date started) {
        setStartedSeconds(started.getTime()/1000);
    }

    native public boolean isSeenAnswer();

    native public boolean isCorrectAnswerShow();

    native public void setExamId(String examId);

    native public void setExamAnswerId(String examAnswerId);

    native public boolean isAnswered();

    native public void seenAnswer();

    native public void setNo(int no);

    native public void setDuration(int duration);

    native public void setIsCorrectAnswerShow(boolean correctAnswerShow);

    native public String getChoiceOptionNoes();

    native public void setChoiceOptionNoes(String optionNoes);

    native public String[] getTrueFalseAnswers();

    native public String[] getFillInBlankAnswers();

    native public int[] getChoiceAnswers();

    native public int[] getMatchingAnswers();

    native public long[] answerHandles();

    /**
     * Each handle gets a new MTOAnswerDesc wrapper; no handles gives an empty array.
     */
    public MTOAnswerDesc[] answers() {
        long[] handles = answerHandles();
        MTOAnswerDesc[] descs = new MTOAnswerDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i)
            descs[i] = new MTOAnswerDesc(handles[i]);
        return descs;
    }

    native public boolean isChoiceAnswered(int optionNo);
}
