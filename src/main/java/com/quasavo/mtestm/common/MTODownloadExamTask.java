package com.quasavo.mtestm.common;

/**
 * Always owns its native task. The finalizer disposes it unconditionally, with no weak-reference
 * opt-out.
 */
public class MTODownloadExamTask {

    private long nativeHandle;

    public MTODownloadExamTask(long theMgrHandle, long theTmpDirHandle) {
        initialise(theMgrHandle, theTmpDirHandle);
    }

    @Override
    protected void finalize() {
        dispose();
    }

    public native void initialise(long theMgrHandle, long theTmpDirHandle);
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public native int download(String theExamId);
    public native int downloadHomework(String theExamId, String theGId, String theHId);

    public native int stop();
    public native int waitTillFinish();
    public native boolean running();
    public native boolean isNew();
    public native String serverId();
    public native String examId();
    public native int total();
    public native int progress();
    public native long getErrorHandle();
    public MTOError getError() {
        long hdl = getErrorHandle();
        // A zero handle means no error is recorded, and the method returns null. Each call builds
        // a fresh MTOError wrapper.
        if (hdl == 0) {
            return null;
        }
        return new MTOError(hdl);
    }

    public native int updateExamAnswerMark(String theExamId, String theHId, String theDId, String theKey);
}
