package com.quasavo.mtestm.common;

/**
 * Holds a native highlight set. The finalizer disposes the handle unless setWeakReference(true)
 * was called.
 */
public class MTOQuestionHighLight {
    private boolean weakReference = false;
    private long nativeHandle;

    /**
     * This public constructor owns any handle it is given by default. Mark it weak if the handle
     * belongs to another object.
     */
    public MTOQuestionHighLight(long handle) {
        nativeHandle = handle;
    }

    public void setWeakReference(boolean weak) {
        weakReference = weak;
    }

    protected void finalize() {
        if (!weakReference) {
            dispose();
        }
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    native public boolean isModified();

    native public void setIsModified(boolean isModified);

    protected static native long newHandle();

    public static MTOQuestionHighLight newQuestionHL() {
        long handle = newHandle();
        MTOQuestionHighLight qhl = new MTOQuestionHighLight(handle);
        return qhl;
    }

    protected static native long newHandleWithJsonHL(String json);

    public static MTOQuestionHighLight newWithJsonHL(String json) {
        long handle = newHandleWithJsonHL(json);
        MTOQuestionHighLight qhl = new MTOQuestionHighLight(handle);
        return qhl;
    }

    /**
     * The text goes out through the json argument rather than the return value. The int comes
     * straight from native code.
     */
    native public int exportToJson(MTOString json);

    native public int importFromJson(String json);

    protected native boolean addDescHL(long handle);

    /**
     * A 0 handle is turned down in Java with false, so native code never sees it. hl itself must
     * not be null.
     */
    public boolean addDescHL(MTODescHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return addDescHL(hl.getInstanceHandle());
    }

    protected native boolean addAnswerHL(long handle);

    public boolean addAnswerHL(MTOAnswerHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return addAnswerHL(hl.getInstanceHandle());
    }

    protected native boolean addNoteHL(long handle);

    public boolean addNoteHL(MTONoteHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return addNoteHL(hl.getInstanceHandle());
    }

    protected native boolean removeDescHL(long handle);

    /**
     * The same 0-handle and non-null rules as addDescHL apply to every remove method.
     */
    public boolean removeDescHL(MTODescHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return removeDescHL(hl.getInstanceHandle());
    }

    protected native boolean removeAnswerHL(long handle);

    public boolean removeAnswerHL(MTOAnswerHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return removeAnswerHL(hl.getInstanceHandle());
    }

    protected native boolean removeNoteHL(long handle);

    public boolean removeNoteHL(MTONoteHL hl) {
        if (hl.getInstanceHandle() == 0) {
            return false;
        }
        return removeNoteHL(hl.getInstanceHandle());
    }

    native protected long[] getDescHLHandles(String descId, int offset, int cnt);

    /**
     * descId, offset and cnt go to native code unchanged. Each returned handle gets a new
     * MTODescHL, and an empty array means no matches.
     */
    public MTODescHL[] getDescHLs(String descId, int offset, int cnt) {
        long[] handles = getDescHLHandles(descId, offset, cnt);
        MTODescHL[] hls = new MTODescHL[handles.length];
        for (int i = 0; i < handles.length; i ++) {
            hls[i] = new MTODescHL(handles[i]);
        }
        return hls;
    }

    native protected long[] getAnswerHLHandles(int questionNo);

    /**
     * Same wrapping as getDescHLs, limited to questionNo.
     */
    public MTOAnswerHL[] getAnswerHLs(int questionNo) {
        long[] handles = getAnswerHLHandles(questionNo);
        MTOAnswerHL[] hls = new MTOAnswerHL[handles.length];
        for (int i = 0; i < handles.length; i ++) {
            hls[i] = new MTOAnswerHL(handles[i]);
        }
        return hls;
    }

    native protected long[] getNoteHLHandles();

    public MTONoteHL[] getNoteHLs() {
        long[] handles = getNoteHLHandles();
        MTONoteHL[] hls = new MTONoteHL[handles.length];
        for (int i = 0; i < handles.length; i ++) {
            hls[i] = new MTONoteHL(handles[i]);
        }
        return hls;
    }
}
