/*
 * Records study activity through native methods bound to a handle: pauses, resumes, moves between
 * questions or sections, and answer results. It then turns the collected log into
 * MTOStudyLogRecord wrappers. newStudyExamLogManager obtains the handle from native newHandle and
 * sets the study mode before returning. The handle goes to MTOHandleRegistry.remove on dispose or
 * finalization, since there is no weak flag.
 */
package com.quasavo.mtestm.common;

public class MTOStudyExamLogManager {
    /**
     * Study mode values accepted by setStudyMode and returned by studyMode.
     */
    public static final int MTStudyMode_Practice    = 0;
    public static final int MTStudyMode_Test        = 1;
    public static final int MTStudyMode_View        = 2;

    public static final int MTStudyContentType_ServerExam   = 0;
    public static final int MTStudyContentType_LocalExam    = 1;
    public static final int MTStudyContentType_UDB          = 2;
    public static final int MTStudyContentType_CustomTest   = 3;

    private long nativeHandle;

    public MTOStudyExamLogManager(long handle) {
        nativeHandle = handle;
    }

    protected void finalize() {
        dispose();
    }

    public static MTOStudyExamLogManager newStudyExamLogManager(int studyMode) {
        // Sets the mode right after creation, so a manager from this factory never runs without a
        // chosen mode.
        long handle = newHandle();
        MTOStudyExamLogManager manager = new MTOStudyExamLogManager(handle);
        manager.setStudyMode(studyMode);
        return manager;
    }

    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    native public void setStudyMode(int studyMode);

    native public int studyMode();

    native public void clearLogs();

    native public void studyExamPause();

    native public void studyExamResume();

    native public void studyExamGotoQuestion(String nextExamId, String nextQuestionDescId, boolean isNextQuestionFromOption, int quizTime);

    native public void studyExamGotoSection(String nextExamId, String nextSectionDescId, boolean isNextQuestionFromOption, int quizTime);

    native public void studyExamSetAnswerResult(boolean isCorrect, boolean isSeen);

    protected static native long newHandle();

    protected native long[] genStudyLogRecordHandles();

    public MTOStudyLogRecord[] genStudyLogRecord() {
        long[] handles = genStudyLogRecordHandles();
        MTOStudyLogRecord[] records = new MTOStudyLogRecord[handles.length];
        for (int i = 0; i < handles.length; i ++) {
            // Records are created with the weak flag off, so each one removes its own handle when
            // finalized.
            records[i] = new MTOStudyLogRecord(handles[i]);
        }
        return records;
    }
}
