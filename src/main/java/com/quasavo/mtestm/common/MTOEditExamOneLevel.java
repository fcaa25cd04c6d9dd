package com.quasavo.mtestm.common;

import java.io.Serializable;

/**
 * Serializing copies only the raw handle number and the weak flag, not the native level.
 */
public class MTOEditExamOneLevel implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    public MTOEditExamOneLevel(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.weakReference = false;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    @Override
    protected void finalize() {
        // Weak wrappers skip dispose so the native level stays with its owner.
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
    public native String levelTitle();
    public native int levelNo();
    public native boolean hasMaterial();
    public native boolean isModified();
    public native boolean levelIsModified();

    public native void setLevelTitle(String val);
    public native void setHasMaterial(boolean val);
    public native void setIsModified(boolean val);
    /**
     * Takes no argument, unlike setIsModified; it only ever marks the level as unmodified.
     */
    public native void setLevelIsUnModified();

    protected native long getItemHandle(int index);
    protected native void updateItem(long val, int index);
    public void updateItem(MTOEditExamItem item, int index) {
        updateItem(item.getInstanceHandle(), index);
    }
    /**
     * A zero handle yields null. The item's empty finalizer means collection frees nothing.
     */
    public MTOEditExamItem getItem(int index) {
        long hdl = getItemHandle(index);
        if (hdl == 0) {
            return null;
        }
        return new MTOEditExamItem(hdl);
    }
}
