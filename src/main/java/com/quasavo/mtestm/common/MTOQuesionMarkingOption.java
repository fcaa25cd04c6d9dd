/*
 * Holds per-question marking switches in a JSONObject registered with MTOHandleRegistry, and the
 * object keeps only the returned handle. The switches are whether answering is allowed, text
 * length bounds, and whether audio, image and video uploads are allowed. Every getter and setter
 * looks the JSONObject up by that handle on each call, so all wrappers sharing one handle see the
 * same values. The handle is released by dispose(), or by finalize() unless the wrapper has been
 * marked weak.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;

public class MTOQuesionMarkingOption implements Serializable {
    private long nativeHandle;
    /**
     * When true, finalize() returns without calling dispose(), so the registered JSONObject
     * outlives this wrapper.
     */
    private boolean weakReference;

    /**
     * Wraps a handle that is already registered and registers nothing new; finalization disposes
     * it unless setWeakReference(true) is called first.
     */
    protected MTOQuesionMarkingOption(long instanceHandle) {
        nativeHandle = instanceHandle;
        weakReference = false;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    protected void finalize() {
        if (weakReference)
            return;
        dispose();
    }

    /**
     * Registers a fresh empty JSONObject, so every flag reads false and both length checks read
     * false until a setter stores a value.
     */
    public MTOQuesionMarkingOption() {
        initialise();
    }

    public void initialise() {
        nativeHandle = MTOHandleRegistry.put(new org.json.JSONObject());
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public void setAllowAnswer(boolean value) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "allowAnswer", value);
    }

    public boolean allowAnswer() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("allowAnswer");
    }

    public void setAnswerTextMin(int value) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "answerTextMin", value);
    }

    /**
     * Reports only whether a positive minimum is stored: an absent key or 0 gives false, 5 gives
     * true; the number itself is not returned.
     */
    public boolean answerTextMin() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("answerTextMin") > 0;
    }

    public void setAnswerTextMax(int value) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "answerTextMax", value);
    }

    /**
     * Same rule as answerTextMin: true only for a stored maximum above 0.
     */
    public boolean answerTextMax() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("answerTextMax") > 0;
    }

    public void setAllowUploadAudio(boolean value) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "allowUploadAudio", value);
    }

    public boolean allowUploadAudio() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("allowUploadAudio");
    }

    public void setAllowUploadImage(boolean value) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "allowUploadImage", value);
    }

    public boolean allowUploadImage() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("allowUploadImage");
    }

    public void setAllowUploadVideo(boolean value) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "allowUploadVideo", value);
    }

    public boolean allowUploadVideo() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("allowUploadVideo");
    }
}
