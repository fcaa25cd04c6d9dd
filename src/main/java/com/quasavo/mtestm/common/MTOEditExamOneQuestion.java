package com.quasavo.mtestm.common;

import java.io.Serializable;

/**
 * Serializing copies only the raw handle number and the weak flag, not the native question.
 */
public class MTOEditExamOneQuestion implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    public MTOEditExamOneQuestion(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.weakReference = false;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    @Override
    protected void finalize() {
        // Weak wrappers skip dispose so another owner can keep using the native question.
        if (weakReference) return; // weak reference
        this.dispose();
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public native String examId();
    public native String serverId();
    public native int questionsCount();
    public native int questionNo();
    public native boolean hasMaterial();
    public native boolean isModified();
    public native boolean questionIsModified();

    public native float getQuestionScore(int questionNo);

    public native void setHasMaterial(boolean val);
    public native void setIsModified(boolean val);
    /**
     * Takes no argument; it only marks the question as unmodified, separate from setIsModified.
     */
    public native void setQuestionIsUnModified();

    protected native long getItemHandle(int index);
    protected native void updateItem(long val, int index);
    public void updateItem(MTOEditExamItem item, int index) {
        updateItem(item.getInstanceHandle(), index);
    }
    /**
     * A zero handle yields null. The returned item is never freed by its finalizer.
     */
    public MTOEditExamItem getItem(int index) {
        long hdl = getItemHandle(index);
        if (hdl == 0) {
            return null;
        }
        return new MTOEditExamItem(hdl);
    }
}
