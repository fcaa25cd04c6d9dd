package com.quasavo.mtestm.common;

/** A handed-in short answer (type 0) to question 0, as the homework answer sheet leaves it in the store, for the marking test. */
public final class ShortAnswerHomework {
    private ShortAnswerHomework() {
    }

    /** A handed-in attempt answering question 0 of the exam with text, not yet marked (score 0); returns its answer id. */
    public static String answer(String examId, String text) {
        MTOLocalStore store = MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle());
        String id = MTOExamStore.newId();
        long now = System.currentTimeMillis() / 1000;
        store.putRecord("examAnswer", id, examId, MTOAccountState.json("Id", id, "examId", examId, "handedIn", true,
                "score", 0.0, "fullScore", 5.0, "duration", 30, "questions", 1, "unanswers", 0, "started", now - 30, "ended", now));
        store.putRecord("questionAnswer", id + "#" + examId + "#0", id, MTOAccountState.json("examAnswerId", id, "examId", examId,
                "no", 0, "questionNo", 0, "type", 0, "isAnswered", true, "isCorrect", false, "score", 0.0, "answer", text));
        return id;
    }
}
