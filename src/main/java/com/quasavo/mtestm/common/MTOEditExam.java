package com.quasavo.mtestm.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializing copies only the raw handle number and the weak flag, not the native exam data.
 */
public class MTOEditExam implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    public MTOEditExam(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.weakReference = false;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    @Override
    protected void finalize() {
        // A weak wrapper skips dispose, so the native exam stays alive for its real owner.
        if (weakReference) return; // weak reference
        this.dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public native String Id();
    public native String existExamId();
    protected native long createdSeconds();
    public Date created() {
        // Converts native seconds to Date milliseconds; for example, 100 s becomes 100000 ms.
        return new Date(createdSeconds()*1000);
    }
    public native String title();
    public native String desc();
    public native int duration();
    public native int questionsCount();
    public native float totalScore();
    public native long totalStorage();
    public native boolean hasScore();
    public native boolean hasSection();
    public native int optionNoType();
    public native String stringOfOptionNo(int optionNo);
    public native int questionsCountInSection(int section);
    public native int sectionsCount();
    public native int getQuestionPosition(int questionNo);
    public native int getSectionPosition(int questionNo);
    public native int getSectionQuestionPosition(int sectionNo, int questionNo);
    public native int getQuestionNo(int questionPosition);
    public native int getSectionNo(int tmpQue);
    public native float getQuestionScore(int questionNo);
    public native void setTitle(String val);
    public native void setDesc(String val);
    public native void setDuration(int val);
    public native void setOptionNoType(int val);
    public native void setHasScore(boolean val);
    public native void setHasSection(boolean val);

    protected native long getItemHandle(int index);
    protected native long newQuestionHandle();
    protected native long newSectionHandle();
    protected native void updateItem(long val, int index);
    /**
     * Only the item's handle crosses to native code. The Java item wrapper keeps its own handle
     * afterwards.
     */
    public void updateItem(MTOEditExamItem item, int index) {
        updateItem(item.getInstanceHandle(), index);
    }
    /**
     * newNo is passed as a mutable holder for the native call, so pass a holder object rather than
     * null.
     */
    protected native void insertItemBefore(int index, long val, MTOInteger newNo);
    public void insertItemBefore(int index, MTOEditExamItem item, MTOInteger newNo) {
        insertItemBefore(index, item.getInstanceHandle(), newNo);
    }
    public native void insertItemAfter(int index, long val, MTOInteger newNo);
    public void insertItemAfter(int index, MTOEditExamItem item, MTOInteger newNo) {
        insertItemAfter(index, item.getInstanceHandle(), newNo);
    }
    protected native void addItem(long val, MTOInteger newNo);
    /**
     * Appends rather than inserting at an index. newNo is again passed as a holder.
     */
    public void addItem(MTOEditExamItem item, MTOInteger newNo) {
        addItem(item.getInstanceHandle(), newNo);
    }
    public native void removeItem(int index);
    public native boolean setItemMainDescMode(int index, int mode);
    /**
     * A zero handle yields null. The returned item's finalizer is empty, so collecting it frees no
     * native memory.
     */
    public MTOEditExamItem getItem(int index) {
        long hdl = getItemHandle(index);
        if (hdl == 0) {
            return null;
        }
        return new MTOEditExamItem(hdl);
    }
    public MTOEditExamItem newQuestion() {
        long hdl = newQuestionHandle();
        return new MTOEditExamItem(hdl);
    }
    public MTOEditExamItem newSection() {
        long hdl = newSectionHandle();
        return new MTOEditExamItem(hdl);
    }
}
