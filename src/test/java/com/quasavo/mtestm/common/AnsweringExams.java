package com.quasavo.mtestm.common;

import org.json.JSONObject;

/** Test exams for the answering tests, written through the core's own exam store. */
public final class AnsweringExams {
    private AnsweringExams() {
    }

    /** Saves the exam record (JSON text without an id) and returns its new local id. */
    public static String create(String examJson) {
        JSONObject exam = MTOLocalStore.toJson(examJson);
        MTOExamStore.put(exam, "id", MTOExamStore.newId());
        MTOExamStore.saveExam(MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle()), exam);
        return exam.optString("id");
    }

    /** A question record alone (for marking), wrapped as MTOQuestion. */
    public static MTOQuestion question(String questionJson) {
        return new MTOQuestion(MTOHandleRegistry.put(MTOLocalStore.toJson(questionJson)));
    }
}
