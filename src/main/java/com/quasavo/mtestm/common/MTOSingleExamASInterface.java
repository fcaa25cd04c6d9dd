/*
 * Binds an exam manager, an exam answer and a list of question numbers into an
 * MTOAnswerSheet.Source registered with MTOHandleRegistry. It exposes the option and exam handles
 * that this Source holds. The option and exam wrappers it returns are marked weak, so collecting
 * them does not remove handles the Source still holds.
 */
package com.quasavo.mtestm.common;

public class MTOSingleExamASInterface {
    private long nativeHandle;
    /**
     * When true, finalize() skips dispose() and the Source stays registered.
     */
    private boolean weakReference;

    protected MTOSingleExamASInterface(long instanceHandle) {
        nativeHandle = instanceHandle;
        weakReference = false;
    }

    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    protected void finalize() {
        if (weakReference)
            return;

        dispose();
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    protected void initialise(long examManagerHandle, long examAnswerHandle, int[] questionNos) {
        nativeHandle = MTOHandleRegistry.put(new MTOAnswerSheet.Source(examManagerHandle, examAnswerHandle, questionNos));
    }

    public MTOSingleExamASInterface(MTOExamManager examManager, MTOExamAnswer examAnswer, int[] questionNos) {
        if (questionNos == null) {
            // A null list becomes an empty array before registration, so the Source never receives
            // null question numbers.
            questionNos = new int[0];
        }
        initialise(examManager.getInstanceHandle(), examAnswer.getInstanceHandle(), questionNos);
    }

    protected long optionHandle() {
        return MTOAnswerSheet.Source.of(nativeHandle).optionHandle;
    }

    public MTOBaseASInterfaceOption option() {
        long handle = optionHandle();
        // 0 means the Source holds no option, and callers get null.
        if (handle == 0) {
            return null;
        }
        MTOBaseASInterfaceOption opt = new MTOBaseASInterfaceOption(handle);
        // Weak, so finalizing this wrapper leaves the option handle in place for the Source.
        opt.setWeakReference(true);
        return opt;
    }

    protected long examHandle() {
        return MTOAnswerSheet.Source.of(nativeHandle).examHandle;
    }

    public MTOExam exam() {
        long handle = examHandle();
        if (handle == 0)
            return null;
        MTOExam exam = new MTOExam(handle);
        // Weak for the same reason as the option wrapper: the exam handle stays owned through the
        // Source.
        exam.setWeakReference(true);
        return exam;
    }

}
