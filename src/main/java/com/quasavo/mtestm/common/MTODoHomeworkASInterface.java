/*
 * Wraps a homework answer sheet that is kept behind a registry handle, built by
 * MTOGroupCalls.homeworkSheet from an exam manager, an answer and a group homework. The option,
 * exam and homework accessors each look up a child handle on the sheet and return a weak wrapper
 * around it, so finalizing those wrappers never removes the children. The sheet's own entry is
 * removed from MTOHandleRegistry on dispose, and at finalization unless the instance is marked
 * weak.
 */
package com.quasavo.mtestm.common;

public class MTODoHomeworkASInterface {

    private long nativeHandle;
    private boolean weakReference;

    public MTODoHomeworkASInterface(MTOExamManager theMgr, MTOExamAnswer theAns, MTOGroupHomework theHW) {
        initialise(theMgr.getInstanceHandle(), theAns.getInstanceHandle(), theHW.getInstanceHandle());
    }

    protected void initialise(long theMgrHandle, long theAnsHandle, long theHWHandle) {
        nativeHandle = MTOGroupCalls.homeworkSheet(theMgrHandle, theAnsHandle, theHWHandle);
    }
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    /**
     * Wraps an existing handle as an owning wrapper, which removes that handle when finalized
     * unless setWeakReference(true) is called.
     */
    protected MTODoHomeworkASInterface(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.weakReference = false;
    }

    public void setWeakReference(boolean val) {
        weakReference = val;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    @Override
    protected void finalize() {
        if (weakReference) return; // weak reference
        this.dispose();
    }

    protected long optionHandle() {
        return MTOAnswerSheet.Source.of(nativeHandle).optionHandle;
    }
    public MTOBaseASInterfaceOption option() {
        long hdl = optionHandle();
        // A zero handle yields null rather than a wrapper around handle 0.
        if (hdl == 0) {
            return null;
        }
        MTOBaseASInterfaceOption op = new MTOBaseASInterfaceOption(hdl);
        // Weak because the option belongs to the sheet, so finalizing this wrapper must not remove
        // it from the registry.
        op.setWeakReference(true);
        return op;
    }

    protected long examHandle() {
        return MTOAnswerSheet.Source.of(nativeHandle).examHandle;
    }
    public MTOExam exam() {
        long hdl = examHandle();
        if (hdl == 0) {
            return null;
        }
        MTOExam e = new MTOExam(hdl);
        e.setWeakReference(true);
        return e;
    }

    protected long homeworkHandle() {
        // The option and exam handles are read through MTOAnswerSheet.Source, while this homework
        // handle comes from MTOGroupCalls.sheet.
        return MTOGroupCalls.sheet(nativeHandle).homeworkHandle;
    }
    public MTOGroupHomework homework() {
        long hdl = homeworkHandle();
        if (hdl == 0) {
            return null;
        }
        MTOGroupHomework e = new MTOGroupHomework(hdl);
        e.setWeakReference(true);
        return e;
    }
}
