package com.quasavo.mtestm.common;

/** Answer results of a question-bank session, reported as the answer sheet reports them (MTOUDBStore.Session). */
public final class UDBSessions {
    private UDBSessions() {
    }

    public static void answered(MTOUDBASInterface session, int index, boolean correct) {
        MTOUDBStore.Session source = MTOAnswerSheet.Source.of(session.getInstanceHandle()).udb;
        source.answered(source.questions().get(index), correct, correct ? "0" : "1");
    }
}
