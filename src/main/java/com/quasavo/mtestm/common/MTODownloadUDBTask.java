package com.quasavo.mtestm.common;

/**
 * Always owns its native task. The finalizer disposes it unconditionally.
 */
public class MTODownloadUDBTask {

    private long nativeHandle;

    public MTODownloadUDBTask(long theMgrHandle, long theTmpDirHandle) {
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

    public native boolean needDownloadUDBCategory();
    public native boolean needDownloadUDB();
    public native int downloadUDBCategory();
    public native int downloadUDB();

    public native int stop();
    public native int waitTillFinish();
    public native boolean running();
    public native int total();
    public native int progress();
    public native long getErrorHandle();
    public MTOError getError() {
        long hdl = getErrorHandle();
        // A zero handle means no error is recorded, and the method returns null. Each call builds
        // a new wrapper.
        if (hdl == 0) {
            return null;
        }
        return new MTOError(hdl);
    }

}
