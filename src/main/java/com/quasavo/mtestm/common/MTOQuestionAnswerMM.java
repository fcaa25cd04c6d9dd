/*
 * Stores the manual-marking record for one answer in a JSONObject behind a MTOHandleRegistry
 * handle. The record holds exam and answer ids, the marker's id and name, the marker's comment and
 * its time, a marked flag, and the names of attached audio, image and video files. Each accessor
 * looks the object up per call, and the file-name lists are converted from JSON arrays by
 * MTOAnswerSheet.strings. Disposal follows the weak-reference rule of the other wrappers.
 */
package com.quasavo.mtestm.common;

import java.io.Serializable;
import java.util.Date;

public class MTOQuestionAnswerMM implements Serializable {

    private long nativeHandle;
    private boolean weakReference;

    /**
     * Wraps an already registered handle; finalization disposes it unless the wrapper is marked
     * weak.
     */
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

    public MTOQuestionAnswerMM() {
        initialise();
    }

    public void initialise() {
        // Starts empty, so no() reads 0, string fields read "", and marked() reads false until
        // set.
        nativeHandle = MTOHandleRegistry.put(new org.json.JSONObject());
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }
    public int no() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("no");
    }
    public String examId() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("examId");
    }
    public String examAnswerId() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("examAnswerId");
    }

    public void setNo(int no) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "no", no);
    }
    public void setExamId(String examId) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "examId", examId);
    }
    public void setExamAnswerId(String examAnswerId) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "examAnswerId", examAnswerId);
    }


    public String markerId() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("markerId");
    }
    public void setMarkerId(String markerId) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "markerId", markerId);
    }

    public String markerName() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("markerName");
    }

    public String markerComment() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optString("markerComment");
    }
    public void setMarkerComment(String markerComment) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "markerComment", markerComment);
    }

    protected long markerCommentAtSeconds() {
        // Seconds since the epoch; markerCommentAt() multiplies by 1000 for Date, so an unset
        // value yields the epoch.
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optLong("markerCommentAt");
    }

    public Date markerCommentAt() {
        return new Date(markerCommentAtSeconds()*1000);
    }




    public boolean marked() {
        return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("marked");
    }
    public void setMarked(boolean marked) {
        MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "marked", marked);
    }

    public String[] audioFileNames() {
        // Converts the stored JSON array through MTOAnswerSheet.strings on every call; the image
        // and video lists work the same way.
        return MTOAnswerSheet.strings(MTOExamStore.array(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "audioFileNames"));
    }
    public String[] imageFileNames() {
        return MTOAnswerSheet.strings(MTOExamStore.array(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "imageFileNames"));
    }
    public String[] videoFileNames() {
        return MTOAnswerSheet.strings(MTOExamStore.array(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "videoFileNames"));
    }
}
