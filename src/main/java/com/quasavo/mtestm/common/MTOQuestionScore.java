/*
 * Wraps one question's score entry behind a MTOHandleRegistry handle, which finalize always
 * disposes. The entry holds a "scores" JSON array of per-answer scores, a selected flag, and a
 * total computed by MTOExamDerived.total. Reads and writes go straight to the stored array.
 */
package com.quasavo.mtestm.common;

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

    public int no() {
        return MTOExamStore.json(nativeHandle).optInt("no");
    }

    public float totalScore() {
        return MTOExamDerived.total(MTOExamStore.json(nativeHandle));
    }

    public int answersCount() {
        return MTOExamStore.array(MTOExamStore.json(nativeHandle), "scores").length();
    }

    public float getScore(int answerNo) {
        // answerNo is a 0-based index; an index past the end, or an entry that is not a number,
        // reads 0.
        return (float) MTOExamStore.array(MTOExamStore.json(nativeHandle), "scores").optDouble(answerNo, 0);
    }

    public void setSocre(int answerNo, float score) {
        try {
            // org.json pads with nulls when answerNo is past the end, and throws for a negative
            // index or a NaN or infinite score. That JSONException is rethrown as
            // IllegalArgumentException.
            MTOExamStore.array(MTOExamStore.json(nativeHandle), "scores").put(answerNo, score);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean selected() {
        // Defaults to true when the key is absent.
        return MTOExamStore.json(nativeHandle).optBoolean("selected", true);
    }

    public void setSelected(boolean selected) {
        MTOExamStore.put(MTOExamStore.json(nativeHandle), "selected", selected);
    }
}
