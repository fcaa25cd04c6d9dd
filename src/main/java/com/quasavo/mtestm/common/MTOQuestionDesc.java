package com.quasavo.mtestm.common;

/**
 * There is no weak-reference flag: finalize always disposes, so every instance acts as the owner
 * of its handle.
 */
public class MTOQuestionDesc {
    private long nativeHandle;

    protected MTOQuestionDesc(long instanceHandle) {
        nativeHandle = instanceHandle;
    }

    protected void finalize() {
        dispose();
    }

    native public int type();

    native public int no();

    native public int subNo();

    native public String textDesc();

    public native long imageDescHandle();

    /**
     * A handle of 0 means there is no image, and null is returned, so callers must check for null.
     */
    public MTOImageDesc imageDesc() {
        long handle = imageDescHandle();
        if(handle == 0)
            return null;
        MTOImageDesc imageDesc = new MTOImageDesc(handle);
        return imageDesc;
    }

    public native long audioDescHandle();

    /**
     * A 0 handle gives null here, as in imageDesc.
     */
    public MTOAudioDesc audioDesc() {
        long handle = audioDescHandle();
        if (handle == 0)
            return null;
        MTOAudioDesc audioDesc = new MTOAudioDesc(handle);
        return audioDesc;
    }

    public native long videoDescHandle();

    /**
     * A 0 handle gives null here, as in imageDesc.
     */
    public MTOVideoDesc videoDesc() {
        long handle = videoDescHandle();
        if (handle == 0)
            return null;
        MTOVideoDesc videoDesc = new MTOVideoDesc(handle);
        return videoDesc;
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    protected static native long createFromTextHandle(String textDesc);

    /**
     * The new handle is wrapped without a 0 check, and the wrapper disposes it when finalized.
     */
    public static MTOQuestionDesc createFromText(String textDesc) {
        long handle = createFromTextHandle(textDesc);
        MTOQuestionDesc desc = new MTOQuestionDesc(handle);
        return desc;
    }
}
