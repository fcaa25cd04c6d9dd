/*
 * Static helpers over a MTOLocalStore for exam JSON records, the per-exam media folder and
 * question marks. exam() loads a record and stamps its id into every question, section and level,
 * and saveExam() recomputes the derived totals before writing it under its folderId. All JSON
 * writes go through put(), which turns the checked JSONException into IllegalArgumentException.
 * array() inserts a missing array into the record, so even reads can change it. Marks are stored
 * under the key "examId#questionNo" and filed under the exam id.
 */
package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The local exam records: exams with their sections and questions,
 * folders, drafts and question marks, and the exam media folders beside the database.
 */
final class MTOExamStore {
    private MTOExamStore() {
    }

    /**
     * Uses the store returned by MTOExamEditing.store().
     */
    static String newId() {
        return newId(MTOExamEditing.store());
    }

    /** Local ids are positive numbers (as text), one sequence per store. */
    static synchronized String newId(MTOLocalStore store) {
        // The counter lives in the setting "lastLocalId": no setting gives "1", and "41" gives
        // "42". The method is static synchronized, so it locks the class and concurrent callers
        // cannot read the same value.
        String last = store.getSetting("lastLocalId");
        long id = (last == null ? 0 : Long.parseLong(last)) + 1;
        store.setSetting("lastLocalId", String.valueOf(id));
        return String.valueOf(id);
    }

    static long now() {
        // Seconds, not milliseconds, are used for every created and modified stamp.
        return System.currentTimeMillis() / 1000;
    }

    static JSONObject json(long handle) {
        return MTOHandleRegistry.get(handle);
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray array(JSONObject json, String key) {
        // A missing key, or a value that is not an array, is replaced by a new empty array stored
        // in json, so the array returned is the live one.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            put(json, key, array);
        }
        return array;
    }

    static JSONObject copy(JSONObject json) {
        // Deep copy made by serializing and then parsing again.
        return MTOLocalStore.toJson(json.toString());
    }

    static long[] handles(JSONArray records) {
        return MTOManagerState.handles(records);
    }

    /** The exam record with examId set in its questions and sections, or null. */
    static JSONObject exam(MTOLocalStore store, String examId) {
        JSONObject exam = examId == null ? null : store.getRecord("exam", examId);
        if (exam != null)
            bind(exam);
        return exam;
    }

    static void bind(JSONObject exam) {
        // An exam without an id stamps an empty string.
        String id = exam.optString("id");
        for (String key : new String[]{"questions", "sections", "levels"}) {
            JSONArray items = array(exam, key);
            for (int i = 0; i < items.length(); i++)
                put(items.optJSONObject(i), "examId", id);
        }
    }

    /** Recounts, stamps modified and writes the exam under its folder. */
    static void saveExam(MTOLocalStore store, JSONObject exam) {
        JSONArray questions = array(exam, "questions");
        float total = 0;
        for (int i = 0; i < questions.length(); i++)
            total += (float) questions.optJSONObject(i).optDouble("score", 0);
        put(exam, "questionsCount", questions.length());
        // For example, scores 1.5, 2.5 and 1 sum to 5.0, giving 5. When hasScore is false the
        // maximum is always 100, and hasScore defaults to true.
        put(exam, "maximumScore", exam.optBoolean("hasScore", true) ? Math.round(total) : 100);
        put(exam, "storage", storage(mediaFolder(store, exam.optString("id"))));
        put(exam, "modified", now());
        // Only the first save sets created.
        if (!exam.has("created"))
            put(exam, "created", now());
        store.putRecord("exam", exam.optString("id"), exam.optString("folderId"), exam);
    }

    static File mediaFolder(MTOLocalStore store, String examId) {
        return new File(new File(store.folder(), "exams"), examId);
    }

    static long storage(File folder) {
        long size = 0;
        // Counts only the files directly inside the folder, and a missing folder gives 0.
        File[] files = folder.listFiles();
        if (files != null)
            for (File file : files)
                size += file.length();
        return size;
    }

    static JSONObject item(JSONObject exam, String key, int no) {
        JSONArray items = array(exam, key);
        // Matches on the "no" field, not on the position, and returns the first match. A missing
        // "no" reads as 0.
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optInt("no") == no)
                return items.optJSONObject(i);
        return null;
    }

    static JSONObject question(JSONObject exam, int no) {
        return item(exam, "questions", no);
    }

    static JSONObject section(JSONObject exam, int no) {
        return item(exam, "sections", no);
    }

    /** The question mark record of a question (a new unflagged one when there is none). */
    static JSONObject mark(MTOLocalStore store, String examId, int questionNo) {
        // For example, exam "7" with question 3 uses the key "7#3".
        JSONObject mark = store.getRecord("questionMark", examId + "#" + questionNo);
        if (mark == null) {
            mark = new JSONObject();
            put(mark, "examId", examId);
            put(mark, "questionNo", questionNo);
        }
        return mark;
    }

    static void putMark(MTOLocalStore store, JSONObject mark, String flag) {
        put(mark, "modified", now());
        // For example, the flag "wronged" also stamps "wrongedModified".
        if (flag != null)
            put(mark, flag + "Modified", now());
        store.putRecord("questionMark", mark.optString("examId") + "#" + mark.optInt("questionNo"),
                mark.optString("examId"), mark);
    }

    static boolean deleteFiles(File file) {
        // Children are deleted first so each directory is empty by the time it is deleted. The
        // result reports only the top-level delete.
        File[] files = file.listFiles();
        if (files != null)
            for (File child : files)
                deleteFiles(child);
        return file.delete();
    }

    /** Option label: 1 -> A / a / 1 by the exam's option numbering type. */
    static String optionLabel(int optionNoType, int optionNo) {
        if (optionNoType == MTOExam.MTExamOptionNoType_123)
            return String.valueOf(optionNo);
        char first = optionNoType == MTOExam.MTExamOptionNoType_abc ? 'a' : 'A';
        // With the abc type, 3 gives "c". Numbers outside 1 to 26, such as 27, stay numeric.
        return optionNo >= 1 && optionNo <= 26 ? String.valueOf((char) (first + optionNo - 1)) : String.valueOf(optionNo);
    }
}
