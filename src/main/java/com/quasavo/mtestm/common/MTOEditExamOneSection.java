package com.quasavo.mtestm.common;

import java.io.Serializable;

/**
 * Serializing copies only the raw handle number and the weak flag, not the native section.
 */
public class MTOEditExamOneSection implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    public MTOEditExamOneSection(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.weakReference = false;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    @Override
    protected void finalize() {
        // Weak wrappers skip dispose so the native section stays with its owner.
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
    public native String sectionTitle();
    public native int sectionNo();
    public native boolean isModified();
    public native boolean sectionIsModified();

    public native void setSectionTitle(String val);
    public native void setIsModified(boolean val);
    /**
     * Takes no argument; it only marks the section as unmodified, separate from setIsModified.
     */
    public native void setSectionIsUnModified();

    protected native long getItemHandle(int index);
    protected native void updateItem(long val, int index);
    public void updateItem(MTOEditExamItem val, int index) {
        updateItem(val.getInstanceHandle(), index);
    }
    /**
     * A zero handle yields null. The returned item's finalizer is empty.
     */
    public MTOEditExamItem getItem(int index) {
        long hdl = getItemHandle(index);
        if (hdl == 0) {
            return null;
        }
        return new MTOEditExamItem(hdl);
    }
}
