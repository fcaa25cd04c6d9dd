package com.quasavo.mtestm.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Java view of a native object with the same ownership rule: the finalizer disposes unless
 * setWeakReference(true) was called.
 */
public class MTOQuestionAnswerMM implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    protected MTOQuestionAnswerMM(long instanceHandle) {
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
     * Creates the native object through initialise; nativeHandle is 0 before that call.
     */
    public MTOQuestionAnswerMM() {
        initialise();
    }

    native public void initialise();
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    native public int no();
    native public String examId();
    native public String examAnswerId();

    native public void setNo(int no);
    native public void setExamId(String examId);
    native public void setExamAnswerId(String examAnswerId);


    native public String markerId();
    native public void setMarkerId(String markerId);

    native public String markerName();

    native public String markerComment();
    native public void setMarkerComment(String markerComment);

    native protected long markerCommentAtSeconds();

    /**
     * Seconds become Date milliseconds, so 5 becomes 5000. The multiplication is done in long.
     */
    public Date markerCommentAt() {
        return new Date(markerCommentAtSeconds()*1000);
    }




    native public boolean marked();
    native public void setMarked(boolean marked);

    native public String[] audioFileNames();
    native public String[] imageFileNames();
    native public String[] videoFileNames();
}
