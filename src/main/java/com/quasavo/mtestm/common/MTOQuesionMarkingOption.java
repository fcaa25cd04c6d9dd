package com.quasavo.mtestm.common;

import java.io.Serializable;

/**
 * Wraps a native object held in nativeHandle. The finalizer disposes that object unless
 * setWeakReference(true) was called.
 */
public class MTOQuesionMarkingOption implements Serializable {
    private long nativeHandle;
    private boolean weakReference;

    protected MTOQuesionMarkingOption(long instanceHandle) {
        nativeHandle = instanceHandle;
        weakReference = false;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    /**
     * Pass true when another object owns the handle, so finalize leaves it alone.
     */
    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    protected void finalize() {
        if (weakReference)
            return;
        dispose();
    }

    /**
     * This constructor has native initialise create the object; nativeHandle starts as 0 before
     * that call.
     */
    public MTOQuesionMarkingOption() {
        initialise();
    }

    native public void initialise();

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    native public void setAllowAnswer(boolean value);

    native public boolean allowAnswer();

    native public void setAnswerTextMin(int value);

    native public boolean answerTextMin();

    native public void setAnswerTextMax(int value);

    native public boolean answerTextMax();

    native public void setAllowUploadAudio(boolean value);

    native public boolean allowUploadAudio();

    native public void setAllowUploadImage(boolean value);

    native public boolean allowUploadImage();

    native public void setAllowUploadVideo(boolean value);

    native public boolean allowUploadVideo();
}
