/*
 * Wraps one description block of a question or section: text, image, audio or video. The block is
 * a JSONObject behind a handle, and type() decides which typed view is available. The image, audio
 * and video accessors register the same JSON through MTOHandleRegistry.put for the matching
 * wrapper, and yield 0 and then null for other types. This wrapper has no weak flag, so
 * finalization always disposes its handle.
 */
package com.quasavo.mtestm.common;

public class MTOQuestionDesc {
    private long nativeHandle;

    protected MTOQuestionDesc(long instanceHandle) {
        nativeHandle = instanceHandle;
    }

    protected void finalize() {
        dispose();
    }

    public int type() {
        return MTOExamStore.json(nativeHandle).optInt("type");
    }

    public int no() {
        return MTOExamStore.json(nativeHandle).optInt("no");
    }

    public int subNo() {
        return MTOExamStore.json(nativeHandle).optInt("subNo");
    }

    public String textDesc() {
        return MTOExamStore.json(nativeHandle).optString("text");
    }

    public long imageDescHandle() {
        // Registers the desc JSON through MTOHandleRegistry.put and hands that handle to the image
        // wrapper. Any type other than MTDescType_Image returns 0, which imageDesc() maps to null;
        // audio and video below follow the same rule.
        return type() == MTOQuestion.MTDescType_Image ? MTOHandleRegistry.put(MTOExamStore.json(nativeHandle)) : 0;
    }

    public MTOImageDesc imageDesc() {
        long handle = imageDescHandle();
        if(handle == 0)
            return null;
        return new MTOImageDesc(handle);
    }

    public long audioDescHandle() {
        return type() == MTOQuestion.MTDescType_Audio ? MTOHandleRegistry.put(MTOExamStore.json(nativeHandle)) : 0;
    }

    public MTOAudioDesc audioDesc() {
        long handle = audioDescHandle();
        if (handle == 0)
            return null;
        return new MTOAudioDesc(handle);
    }

    public long videoDescHandle() {
        return type() == MTOQuestion.MTDescType_Video ? MTOHandleRegistry.put(MTOExamStore.json(nativeHandle)) : 0;
    }

    public MTOVideoDesc videoDesc() {
        long handle = videoDescHandle();
        if (handle == 0)
            return null;
        return new MTOVideoDesc(handle);
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    protected static long createFromTextHandle(String textDesc) {
        // Builds a text-only desc in which type, no and subNo are absent, so type() reads 0
        // (MTDescType_Text) and no() and subNo() read 0.
        org.json.JSONObject desc = new org.json.JSONObject();
        MTOExamStore.put(desc, "text", textDesc);
        return MTOHandleRegistry.put(desc);
    }

    public static MTOQuestionDesc createFromText(String textDesc) {
        long handle = createFromTextHandle(textDesc);
        return new MTOQuestionDesc(handle);
    }
}
