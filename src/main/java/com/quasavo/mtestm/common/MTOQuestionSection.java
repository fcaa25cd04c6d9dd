/*
 * Gives a view of an exam section, with no setters: its number, exam id, title, first question
 * number, question count and descs, all read from a JSONObject behind a handle. Each call to
 * descs() wraps the stored handles in new MTOQuestionDesc objects, which dispose their own handles
 * when finalized.
 */
package com.quasavo.mtestm.common;

public class MTOQuestionSection {
    private long nativeHandle;
    private boolean weakReference;

    protected MTOQuestionSection(long instanceHandle) {
        nativeHandle = instanceHandle;
        weakReference = false;
    }

    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    protected void finalize() {
        if (weakReference)
            return;
        // Reached only when the wrapper is not weak, so weak wrappers leave the handle registered.
        dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public int no() {
        return MTOExamStore.json(nativeHandle).optInt("no");
    }

    public String examId() {
        return MTOExamStore.json(nativeHandle).optString("examId");
    }

    public String sectionTitle() {
        return MTOExamStore.json(nativeHandle).optString("title");
    }

    public int startQuestionNo() {
        return MTOExamStore.json(nativeHandle).optInt("startQuestionNo");
    }

    public int questionsCount() {
        return MTOExamStore.json(nativeHandle).optInt("questionsCount");
    }

    protected long[] descHandles() {
        return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "descs"));
    }

    public MTOQuestionDesc[] descs() {
        long[] handles = descHandles();
        MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
        for (int i = 0; i < handles.length; ++ i) {
            descs[i] = new MTOQuestionDesc(handles[i]);
        }
        return descs;
    }
}
