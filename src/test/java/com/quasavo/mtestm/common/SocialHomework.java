package com.quasavo.mtestm.common;

import org.json.JSONObject;

/** What the homework answer sheet leaves in the store after a hand-in, for the social tests. */
public final class SocialHomework {
    private SocialHomework() {
    }

    /** A handed-in attempt at question 0 choosing option, with the sheet's score; returns its answer id. */
    public static String answer(String examId, String option, float score) {
        MTOLocalStore store = MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle());
        String id = MTOExamStore.newId();
        long now = System.currentTimeMillis() / 1000;
        store.putRecord("examAnswer", id, examId, MTOAccountState.json("Id", id, "examId", examId, "handedIn", true,
                "score", (double) score, "fullScore", 5.0, "duration", 30, "questions", 1, "unanswers", 0, "started", now - 30, "ended", now));
        JSONObject question = MTOAccountState.json("examAnswerId", id, "examId", examId, "no", 0, "questionNo", 0,
                "isAnswered", true, "isCorrect", option.equals("1"), "score", (double) score, "answer", option);
        store.putRecord("questionAnswer", id + "#" + examId + "#0", id, question);
        return id;
    }
}
