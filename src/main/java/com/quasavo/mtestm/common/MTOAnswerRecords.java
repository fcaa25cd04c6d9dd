/*
 * Reads and writes a manager's local attempt data through its MTOLocalStore: exam attempts and
 * their question answers, level attempts, batch-practice flags on question marks, and the user's
 * marks on public questions. Records are handed out as MTOHandleRegistry handles, and methods that
 * take a handle read the record back from the registry. An edit made through a handle therefore
 * changes the same JSON object that save or saveLevelAnswer later writes. Ranking and media
 * requests go to the server through the manager's fetch or the account's call, and rank
 * submissions pass a fresh error slot so their errors stay out of shared state.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The exam manager's attempt records: "examAnswer" (id = answer id, parent = exam id) and their
 * "questionAnswer" records (id = "answerId#examId#questionNo", parent = answer id).
 */
final class MTOAnswerRecords {
    private MTOAnswerRecords() {
    }

    /**
     * Resolves the manager handle to the store that every manager-handle method here reads and
     * writes.
     */
    static MTOLocalStore store(long managerHandle) {
        return MTOManagerState.of(managerHandle).store;
    }

    /** The attempts of an exam, the earliest first. */
    static List<JSONObject> answers(long managerHandle, String examId) {
        // Integer.MAX_VALUE asks for every record under the exam. Sorting by start time puts the
        // earliest first, so callers that scan from the end meet the latest attempt first.
        List<JSONObject> answers = store(managerHandle).records("examAnswer", examId, Integer.MAX_VALUE);
        Collections.sort(answers, (a, b) -> Long.compare(a.optLong("started"), b.optLong("started")));
        return answers;
    }

    static int rankDuration(MTOLocalStore store, String examId) {
        String value = store.getSetting("rankDuration." + examId);
        // A missing setting gives 0, and so does a value that is not a number.
        return value == null ? 0 : MTOAnswerMarking.parseInt(value);
    }

    /** A mark change of a published exam's question, logged ("questionLog") for upload to the server. */
    static void logMark(MTOLocalStore store, String examId, int questionNo) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        // Only exams with a server id are logged; local-only exams keep no log.
        if (exam == null || exam.optString("serverId").isEmpty())
            return;
        JSONObject mark = MTOExamStore.mark(store, examId, questionNo);
        JSONObject log = new JSONObject();
        MTOExamStore.put(log, "serverId", exam.optString("serverId"));
        MTOExamStore.put(log, "questionNo", questionNo);
        // The log holds the current state of the four flags and the note, as a snapshot rather
        // than a change.
        for (String flag : new String[]{"wronged", "favorited", "noted", "mastered"})
            MTOExamStore.put(log, flag, mark.optBoolean(flag));
        MTOExamStore.put(log, "note", mark.optString("note"));
        // The time is in seconds, not milliseconds.
        MTOExamStore.put(log, "time", System.currentTimeMillis() / 1000);
        // Each log gets a new id, so repeated changes add entries instead of overwriting one.
        store.putRecord("questionLog", MTOExamStore.newId(), examId, log);
    }

    static long[] handles(List<JSONObject> answers) {
        long[] handles = new long[answers.size()];
        for (int i = 0; i < handles.length; i++)
            handles[i] = MTOHandleRegistry.put(answers.get(i));
        return handles;
    }

    static long[] handles(long managerHandle, String examId, int startRow, int count) {
        List<JSONObject> answers = answers(managerHandle, examId);
        // The page is clamped, so a negative startRow becomes 0 and one past the end gives an
        // empty page. For example, 5 attempts with startRow 3 and count 10 give attempts 3 and 4.
        int from = Math.max(0, Math.min(startRow, answers.size()));
        return handles(answers.subList(from, Math.max(from, Math.min(answers.size(), from + count))));
    }

    /**
     * false with the latest unfinished attempt of these modes in the holder; true when there is none.
     */
    static boolean isHandedIn(long managerHandle, String examId, boolean isView, boolean isTest,
                              boolean isPartQuestions, int batchType, MTOLong answerHandle) {
        // The holder is cleared first, so a true result always leaves 0 in it.
        answerHandle.value = 0;
        List<JSONObject> answers = answers(managerHandle, examId);
        // Scanning from the latest attempt backwards returns the newest matching unfinished one.
        for (int i = answers.size() - 1; i >= 0; i--) {
            JSONObject answer = answers.get(i);
            if (!answer.optBoolean("handedIn") && answer.optBoolean("isView") == isView
                    && answer.optBoolean("isTest") == isTest && answer.optBoolean("isPartQuestions") == isPartQuestions
                    && answer.optInt("batchType") == batchType) {
                // The found attempt is marked as not new before its handle is handed back.
                MTOExamStore.put(answer, "isNewAnswer", false);
                answerHandle.value = MTOHandleRegistry.put(answer);
                return false;
            }
        }
        return true;
    }

    static long answer(long managerHandle, String answerId) {
        JSONObject answer = store(managerHandle).getRecord("examAnswer", answerId);
        // A result of 0 means there is no attempt with this id.
        return answer == null ? 0 : MTOHandleRegistry.put(answer);
    }

    static List<JSONObject> questionAnswers(long managerHandle, String answerId) {
        List<JSONObject> list = store(managerHandle).records("questionAnswer", answerId, Integer.MAX_VALUE);
        // The list is ordered by question number, whatever order the store returns.
        Collections.sort(list, (a, b) -> Integer.compare(a.optInt("questionNo"), b.optInt("questionNo")));
        return list;
    }

    static long questionAnswer(long managerHandle, String answerId, int questionNo) {
        // This is a linear search over the attempt's question answers, returning 0 when the number
        // is absent.
        for (JSONObject answer : questionAnswers(managerHandle, answerId))
            if (answer.optInt("questionNo") == questionNo)
                return MTOHandleRegistry.put(answer);
        return 0;
    }

    static int[] questionNoes(long managerHandle, String answerId) {
        List<JSONObject> list = questionAnswers(managerHandle, answerId);
        int[] noes = new int[list.size()];
        for (int i = 0; i < noes.length; i++)
            noes[i] = list.get(i).optInt("questionNo");
        return noes;
    }

    static int save(long managerHandle, long answerHandle) {
        JSONObject answer = MTOHandleRegistry.get(answerHandle);
        // An attempt without an Id gets a fresh one on first save. The Id is also written into the
        // record, so later saves reuse it.
        if (answer.optString("Id").isEmpty())
            MTOExamStore.put(answer, "Id", MTOExamStore.newId());
        // The record is stored with its exam id as parent, which is the key answers() lists by.
        store(managerHandle).putRecord("examAnswer", answer.optString("Id"), answer.optString("examId"), answer);
        return 0;
    }

    static int delete(long managerHandle, String answerId) {
        MTOLocalStore store = store(managerHandle);
        // Question answers are deleted first and the attempt last, so no question answer outlives
        // its parent.
        for (String id : store.ids("questionAnswer", answerId, Integer.MAX_VALUE))
            store.deleteRecord("questionAnswer", id);
        store.deleteRecord("examAnswer", answerId);
        return 0;
    }

    static int deleteAll(long managerHandle, String examId) {
        for (JSONObject answer : answers(managerHandle, examId))
            delete(managerHandle, answer.optString("Id"));
        return 0;
    }

    /** Unfinished practice sessions over part of an exam (batches) of every exam. */
    static int deleteBatchPractices(long managerHandle) {
        // Removes only attempts that are not handed in, not tests, not views and flagged
        // isPartQuestions; finished attempts and whole-exam practices stay.
        for (JSONObject answer : store(managerHandle).records("examAnswer", null, Integer.MAX_VALUE))
            if (!answer.optBoolean("handedIn") && !answer.optBoolean("isTest") && !answer.optBoolean("isView")
                    && answer.optBoolean("isPartQuestions"))
                delete(managerHandle, answer.optString("Id"));
        return 0;
    }

    /** count question numbers of the exam in random order (all of them when count exceeds them). */
    static int[] randomQuestionNoes(long managerHandle, String examId, int count) {
        JSONObject exam = MTOExamStore.exam(store(managerHandle), examId);
        List<Integer> noes = new ArrayList<>();
        // A missing exam gives an empty result.
        if (exam != null)
            for (int i = 0; i < MTOExamStore.array(exam, "questions").length(); i++)
                noes.add(MTOExamStore.array(exam, "questions").optJSONObject(i).optInt("no"));
        Collections.shuffle(noes);
        // A negative count gives no numbers; for example, 20 questions with a count of 5 give 5
        // shuffled numbers.
        int[] result = new int[Math.min(Math.max(count, 0), noes.size())];
        for (int i = 0; i < result.length; i++)
            result[i] = noes.get(i);
        return result;
    }

    /** Questions done in practice batches carry "batchDone" in their question mark. */
    static int batchCompletedCount(MTOLocalStore store, String examId) {
        return store.countFlagged("questionMark", examId, "batchDone");
    }

    static int updateBatchQuestion(MTOLocalStore store, String examId, int questionNo, boolean done) {
        // Sets or clears batchDone on the question's mark and stores the mark back.
        JSONObject mark = MTOExamStore.mark(store, examId, questionNo);
        MTOExamStore.put(mark, "batchDone", done);
        MTOExamStore.putMark(store, mark, null);
        return 0;
    }

    static int clearBatch(MTOLocalStore store, String examId) {
        for (JSONObject mark : store.records("questionMark", examId, Integer.MAX_VALUE))
            if (mark.optBoolean("batchDone"))
                updateBatchQuestion(store, examId, mark.optInt("questionNo"), false);
        return 0;
    }

    /** The next count questions not yet done in batches; after the last batch the round starts again. */
    static int[] batchQuestionNoes(MTOLocalStore store, String examId, int count) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        if (exam == null)
            return new int[0];
        List<Integer> noes = new ArrayList<>();
        // The first round takes questions not yet done. If every question is done, the second
        // round clears all flags and starts again from the top. For example, with 10 questions all
        // done and a count of 4, round 0 finds none and round 1 returns the first four in the
        // exam's order.
        for (int round = 0; round < 2 && noes.isEmpty(); round++) {
            if (round == 1)
                clearBatch(store, examId);
            // Collection stops at count and follows the exam's question order. A count of 0 or
            // less finds nothing in either round, so the second round still clears the flags.
            for (int i = 0; i < MTOExamStore.array(exam, "questions").length() && noes.size() < count; i++) {
                int no = MTOExamStore.array(exam, "questions").optJSONObject(i).optInt("no");
                if (!MTOExamStore.mark(store, examId, no).optBoolean("batchDone"))
                    noes.add(no);
            }
        }
        int[] result = new int[noes.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = noes.get(i);
        return result;
    }

    /** A page of an exam's ranking (serverId, orderBy, 0-based offset, count) and the signed-in user's own row. */
    static long[] rank(long managerHandle, String serverId, int orderBy, int offset, int count, MTOLong myRank) {
        return rank(managerHandle, "exams/rank", serverId, orderBy, offset, count, myRank);
    }

    /** operation "exams/rank" or "levels/rank". */
    static long[] rank(long managerHandle, String operation, String serverId, int orderBy, int offset, int count, MTOLong myRank) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        JSONObject request = new JSONObject();
        MTOExamStore.put(request, "serverId", serverId);
        MTOExamStore.put(request, "orderBy", orderBy);
        MTOExamStore.put(request, "offset", offset);
        MTOExamStore.put(request, "count", count);
        // A failed fetch reads as an empty response, with no users and no own row.
        JSONObject response = manager.fetch(operation, request) == 0 ? manager.last(operation) : new JSONObject();
        JSONObject mine = response.optJSONObject("myRank");
        // The holder always gets a handle, pointing to an empty record when the server sends no
        // own row.
        myRank.value = MTOHandleRegistry.put(mine != null ? mine : new JSONObject());
        return MTOManagerState.handles(response.optJSONArray("users"));
    }

    /** A handed-in whole-exam test of a published exam joins the exam's ranking (best effort, when signed in). */
    static void submitRank(MTOManagerState manager, JSONObject exam, JSONObject answer) {
        // The method returns quietly for local exams or when no one is signed in.
        if (exam == null || exam.optString("serverId").isEmpty() || !manager.account.signedIn())
            return;
        JSONObject request = new JSONObject();
        MTOExamStore.put(request, "serverId", exam.optString("serverId"));
        for (String key : new String[]{"score", "questions", "corrects", "wrongs", "duration"})
            MTOExamStore.put(request, key, answer.opt(key));
        MTOExamStore.put(request, "handedIn", answer.optLong("ended"));
        // The response is ignored, so only a refused token can have an effect, since account.call
        // then ends the session.
        manager.account.call("exams/rank/submit", request, new MTOErrorSlot());
    }

    /** Level attempts: "levelAnswer" records (id = the attempt's Id, parent = exam id). */
    static List<JSONObject> levelAnswers(MTOLocalStore store, String examId) {
        List<JSONObject> answers = store.records("levelAnswer", examId, Integer.MAX_VALUE);
        // Level attempts are ordered by hand-in time, the earliest first.
        Collections.sort(answers, (a, b) -> Long.compare(a.optLong("handedIn"), b.optLong("handedIn")));
        return answers;
    }

    /** The highest level number passed, -1 before any. */
    static int highestPassedLevel(MTOLocalStore store, String examId) {
        int highest = -1;
        for (JSONObject answer : levelAnswers(store, examId))
            if (answer.optBoolean("success"))
                highest = Math.max(highest, answer.optInt("levelNo"));
        return highest;
    }

    /** The best passed attempt of each level (higher score, then shorter), by level number. */
    static long[] bestLevelAnswers(MTOLocalStore store, String examId) {
        java.util.TreeMap<Integer, JSONObject> best = new java.util.TreeMap<>();
        for (JSONObject answer : levelAnswers(store, examId)) {
            JSONObject old = best.get(answer.optInt("levelNo"));
            // A passed attempt replaces the kept one when it scores higher, or scores the same
            // with a shorter duration. For example, 80 points in 90 seconds gives way to 80 points
            // in 70 seconds.
            if (answer.optBoolean("success") && (old == null || answer.optDouble("score") > old.optDouble("score")
                    || answer.optDouble("score") == old.optDouble("score") && answer.optInt("duration") < old.optInt("duration")))
                best.put(answer.optInt("levelNo"), answer);
        }
        // The TreeMap keeps levels in ascending number order, and levels never passed are absent.
        return handles(new ArrayList<>(best.values()));
    }

    /** The latest unfinished attempt of a level in this mode: its handle in the holder, its questions as the result. */
    static int[] unhandedInLevelAnswer(long managerHandle, String examId, int levelNo, boolean isTest, MTOLong answerHandle) {
        answerHandle.value = 0;
        List<JSONObject> answers = answers(managerHandle, examId);
        for (int i = answers.size() - 1; i >= 0; i--) {
            JSONObject answer = answers.get(i);
            // Only attempts that carry levelNo count here, taken from the same examAnswer list as
            // whole-exam attempts.
            if (!answer.optBoolean("handedIn") && !answer.optBoolean("isView") && answer.has("levelNo")
                    && answer.optInt("levelNo") == levelNo && answer.optBoolean("isTest") == isTest) {
                answerHandle.value = MTOHandleRegistry.put(answer);
                // The attempt's stored levelQuestionNoes come back as the result; a 0 in the
                // holder with an empty result means none was found.
                org.json.JSONArray kept = MTOExamStore.array(answer, "levelQuestionNoes");
                int[] noes = new int[kept.length()];
                for (int k = 0; k < noes.length; k++)
                    noes[k] = kept.optInt(k);
                return noes;
            }
        }
        return new int[0];
    }

    /**
     * Records a handed-in level attempt into levelAnswer: it passes with at most ruleMaxWrongs questions wrong or
     * unanswered. Published exams also rank it on the server when the user is signed in.
     */
    static int saveLevelAnswer(long managerHandle, long answerHandle, long levelHandle, long levelAnswerHandle) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        JSONObject answer = MTOHandleRegistry.get(answerHandle);
        JSONObject level = MTOHandleRegistry.get(levelHandle);
        JSONObject result = MTOHandleRegistry.get(levelAnswerHandle);
        String examId = answer.optString("examId");
        MTOExamStore.put(result, "answerId", answer.optString("Id"));
        MTOExamStore.put(result, "examId", examId);
        MTOExamStore.put(result, "levelNo", level.optInt("no"));
        for (String key : new String[]{"score", "duration", "corrects", "wrongs", "unanswers", "questions"})
            MTOExamStore.put(result, key, answer.opt(key) == null ? 0 : answer.opt(key));
        MTOExamStore.put(result, "handedIn", answer.optLong("ended"));
        // With ruleMaxWrongs at 2, one wrong and one unanswered question passes, while two wrong
        // and one unanswered fails; an attempt not handed in never passes.
        boolean success = answer.optBoolean("handedIn")
                && answer.optInt("wrongs") + answer.optInt("unanswers") <= level.optInt("ruleMaxWrongs");
        MTOExamStore.put(result, "success", success);
        // The best level before this attempt is read first, so isNewRank tells whether this pass
        // raised it; passing level 3 when 2 was the best gives true.
        int before = highestPassedLevel(manager.store, examId);
        // The record is written once here so that maxLevelNo includes this attempt, and written
        // again at the end with the ranking fields.
        manager.store.putRecord("levelAnswer", answer.optString("Id"), examId, result);
        MTOExamStore.put(result, "maxLevelNo", highestPassedLevel(manager.store, examId));
        MTOExamStore.put(result, "isNewRank", success && level.optInt("no") > before);
        JSONObject exam = MTOExamStore.exam(manager.store, examId);
        if (success && exam != null && !exam.optString("serverId").isEmpty() && manager.account.signedIn()) {
            JSONObject request = new JSONObject();
            MTOExamStore.put(request, "serverId", exam.optString("serverId"));
            MTOExamStore.put(request, "levelNo", level.optInt("no"));
            MTOExamStore.put(request, "duration", result.optInt("duration"));
            JSONObject ranked = manager.account.call("levels/rank/submit", request, new MTOErrorSlot());
            // Only a successful server reply overwrites isNewRank and adds the ranks; a failed
            // reply leaves the local values in place.
            if (ranked != null) {
                MTOExamStore.put(result, "serverId", exam.optString("serverId"));
                for (String key : new String[]{"levelRank", "totalRank", "isNewRank"})
                    MTOExamStore.put(result, key, ranked.opt(key));
            }
        }
        // This write uses the same id as the first one, so it replaces that record.
        manager.store.putRecord("levelAnswer", answer.optString("Id"), examId, result);
        return 0;
    }

    /** Writes an edited level back into its exam record, and into its published copy (or, failing that, waits for a new
     *  version); examStatus gets the exam's status (the server's when published). */
    static int updateLevel(long managerHandle, long levelHandle, MTOInteger examStatus) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        // The slot is cleared first, so any error left in it comes from this call.
        manager.errors.clear();
        JSONObject level = MTOHandleRegistry.get(levelHandle);
        JSONObject exam = MTOExamStore.exam(manager.store, level.optString("examId"));
        // An unknown exam id ends here with the error slot's failure result.
        if (exam == null)
            return manager.errors.fail(-1, 0, "");
        org.json.JSONArray levels = MTOExamStore.array(exam, "levels");
        org.json.JSONArray updated = new org.json.JSONArray();
        for (int i = 0; i < levels.length(); i++)
            updated.put(levels.optJSONObject(i).optInt("no") == level.optInt("no") ? MTOExamStore.copy(level) : levels.optJSONObject(i));
        MTOExamStore.put(exam, "levels", updated);
        // This is preset to the local exam status before savePart runs.
        examStatus.value = exam.optInt("status");
        return MTOExamUpdates.savePart(manager, exam, "levels", new org.json.JSONArray().put(MTOExamStore.copy(level)),
                "levelRevision", examStatus);
    }

    /** The user's favourite and note on a public question: "pqMark" records (id = questionId). */
    static JSONObject publicQuestionMark(MTOLocalStore store, JSONObject publicQuestion) {
        JSONObject mark = store.getRecord("pqMark", publicQuestion.optString("questionId"));
        // An unmarked question gives a fresh empty mark, which is not stored until a value is set.
        return mark != null ? mark : new JSONObject();
    }

    static JSONObject publicQuestion(long managerHandle, int index) {
        JSONObject question = MTOServerExams.publicQuestions(MTOManagerState.of(managerHandle)).optJSONObject(index);
        // An index with no question gives an empty record instead of null.
        return question != null ? question : new JSONObject();
    }

    /** The folder of the media files of the published exam serverId's public questions. */
    static java.io.File publicQuestionFolder(MTOLocalStore store, String serverId) {
        // The folder is laid out as the store folder, then pq, then the serverId.
        return new java.io.File(new java.io.File(store.folder(), "pq"), serverId);
    }

    /** Fetches the media files of the exam of public question index into its public question folder; 0 or the retCode. */
    static int downloadPublicQuestionFiles(long managerHandle, int index) {
        String serverId = publicQuestion(managerHandle, index).optString("serverId");
        JSONObject answer = MTOServerExams.answer(managerHandle, "exams/content", "serverId", serverId, "part", "questions");
        // No content means the request failed, so the manager's retCode is returned.
        if (answer == null)
            return MTOServerExams.retCode(managerHandle);
        return MTOExamUpdates.saveMedia(MTOManagerState.of(managerHandle), answer.optJSONObject("media"),
                publicQuestionFolder(store(managerHandle), serverId));
    }

    static int setPublicQuestionMark(long managerHandle, int index, String key, Object value) {
        JSONObject question = publicQuestion(managerHandle, index);
        JSONObject mark = publicQuestionMark(store(managerHandle), question);
        // The questionId is written each time, so a fresh mark is complete when it is first
        // stored.
        MTOExamStore.put(mark, "questionId", question.optString("questionId"));
        MTOExamStore.put(mark, key, value);
        // The mark is keyed by questionId, with the exam's serverId as parent.
        store(managerHandle).putRecord("pqMark", question.optString("questionId"), question.optString("serverId"), mark);
        return 0;
    }
}
