package com.quasavo.mtestm.common;

/**
 * There is no weak flag: finalize always disposes, so every instance owns its handle.
 */
public class MTOQuestionScore {
    private long nativeHandle;

    public long getInstanceHandle() {
        return nativeHandle;
    }

    protected MTOQuestionScore(long instanceHandle) {
        nativeHandle = instanceHandle;
    }

    protected void finalize() {
        dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    native public int no();

    native public float totalScore();

    native public int answersCount();

    native public float getScore(int answerNo);

    native public void setSocre(int answerNo, float score);

    native public boolean selected();

    native public void setSelected(boolean selected);
}
