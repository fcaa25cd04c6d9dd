/*
 * Sends server operations through MTOManagerState.fetch, reads each answer back with
 * last(operation), and turns the records into MTOHandleRegistry handles. Local homework state
 * lives in the store record kinds listed below, keyed by homework id, member id and question
 * number. Answer-sheet sources built for homework are linked to their homework in a weak map.
 * Publishing and downloading homework run on an MTOExamTransfer task, which reports progress and
 * checks for a stop between media files.
 */
package com.quasavo.mtestm.common;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/**
 * The server calls of MTOExamManager's group, notice, share and homework methods: one operation
 * each, its answer turned into record handles as the wrappers expect them.
 */
final class MTOGroupCalls {
    private MTOGroupCalls() {
    }

    /** An action: 0 or the error's retCode. */
    static int call(long managerHandle, String operation, Object... request) {
        // The request is built from flattened key/value pairs, the way the callers in this class
        // pass them to MTOAccountState.json.
        return MTOManagerState.of(managerHandle).fetch(operation, MTOAccountState.json(request));
    }

    /** The answer's record under key into out (0), else the error's retCode. */
    static int record(long managerHandle, String operation, String key, MTOLong out, Object... request) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        int ret = manager.fetch(operation, MTOAccountState.json(request));
        if (ret == 0)
            out.value = MTOHandleRegistry.put(manager.last(operation).optJSONObject(key));
        return ret;
    }

    /** One handle per record of the answer's array under key; none after an error. */
    static long[] list(long managerHandle, String operation, String key, Object... request) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        if (manager.fetch(operation, MTOAccountState.json(request)) != 0)
            return new long[0];
        return MTOManagerState.handles(manager.last(operation).optJSONArray(key));
    }

    /**
     * No request is sent here: string and floats read the answer kept from the latest fetch of the
     * same operation, so they belong after call, record or list.
     */
    static String string(long managerHandle, String operation, String key) {
        JSONObject last = MTOManagerState.of(managerHandle).last(operation);
        return last.optString(key);
    }

    static float[] floats(long managerHandle, String operation, String key) {
        JSONArray array = MTOManagerState.of(managerHandle).last(operation).optJSONArray(key);
        // A missing array gives an empty result, and an entry that is not a number becomes NaN
        // through optDouble.
        float[] values = new float[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = (float) array.optDouble(i);
        return values;
    }

    // Homework on this device: "homeworkUpload" (id = homeworkId) {homeworkId, answerId} of a hand-in not yet sent,
    // "homeworkRedo" (id = homeworkId), "memberAnswer" (id = homeworkId#memberId, parent = homeworkId) as the
    // server sends it, "homeworkMark" (id = homeworkId#memberId#no, parent = homeworkId) {homeworkId, memberId, no,
    // markerId, marked, markerComment, scores[], corrected[], totalScore, uploaded}.

    static MTOLocalStore store(long managerHandle) {
        return MTOManagerState.of(managerHandle).store;
    }

    /** Sends the saved hand-in of a homework: the answer and its question answers. */
    static int handIn(long managerHandle, String homeworkId) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        JSONObject pending = manager.store.getRecord("homeworkUpload", homeworkId);
        // The pending record points at the saved answer by answerId, so a missing pending record
        // and a missing answer both fail with the same message.
        JSONObject answer = pending == null ? null : manager.store.getRecord("examAnswer", pending.optString("answerId"));
        if (answer == null)
            return manager.errors.fail(-1, 0, "No answer to hand in.");
        List<JSONObject> questionAnswers = MTOAnswerRecords.questionAnswers(managerHandle, answer.optString("Id"));
        int ret = manager.fetch("homework/handIn", MTOAccountState.json("homeworkId", homeworkId, "answer", answer,
                "questionAnswers", new JSONArray(questionAnswers)));
        if (ret == 0)
            manager.store.deleteRecord("homeworkUpload", homeworkId);
        return ret;
    }

    /** 1 with the latest handed-in answer of the exam. */
    static int markingAnswerId(long managerHandle, String examId, MTOString answerId) {
        List<JSONObject> answers = MTOAnswerRecords.answers(managerHandle, examId);
        // After reversing, the loop returns the handed-in answer nearest the end of the list that
        // answers returns. When none is handed in, it returns 0 and leaves answerId unchanged.
        java.util.Collections.reverse(answers);
        for (JSONObject answer : answers)
            if (answer.optBoolean("handedIn")) {
                answerId.value = answer.optString("Id");
                return 1;
            }
        return 0;
    }

    /** The homework (and member) of an answer sheet source built by the homework AS interfaces. */
    static final class HomeworkSheet {
        long homeworkHandle;
        String homeworkId;
        String memberId;
    }

    /**
     * Weak keys let an entry disappear once its Source is no longer reachable, and the
     * synchronized wrapper serializes access to the map.
     */
    private static final java.util.Map<MTOAnswerSheet.Source, HomeworkSheet> sheets =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    static HomeworkSheet sheet(long sourceHandle) {
        // Returns null for a source that was not built by homeworkSheet or memberSheet.
        return sheets.get(MTOAnswerSheet.Source.of(sourceHandle));
    }

    private static long sheet(MTOAnswerSheet.Source source, long homeworkHandle, String memberId) {
        HomeworkSheet sheet = new HomeworkSheet();
        JSONObject homework = MTOHandleRegistry.get(homeworkHandle);
        // The homework is registered again, so the sheet holds a handle of its own next to the id
        // and member.
        sheet.homeworkHandle = MTOHandleRegistry.put(homework);
        sheet.homeworkId = homework.optString("homeworkId");
        sheet.memberId = memberId;
        sheets.put(source, sheet);
        // The map is keyed by the Source object, and the caller gets a new handle to that same
        // object so sheet(sourceHandle) can find it.
        return MTOHandleRegistry.put(source);
    }

    /** MTODoHomeworkASInterface: the attempt at the homework's exam here. */
    static long homeworkSheet(long managerHandle, long answerHandle, long homeworkHandle) {
        // An empty memberId marks the user's own attempt, and a null questionNos is passed for it.
        return sheet(new MTOAnswerSheet.Source(managerHandle, answerHandle, null), homeworkHandle, "");
    }

    /**
     * MTOGroupMemberHomeworkASInterface: a member's downloaded hand-in over the homework's exam here. The sheet
     * reads it as an attempt of its own ("member#homeworkId#memberId") whose question answers are the member's.
     */
    static long memberSheet(long managerHandle, long answerHandle, long homeworkHandle, String memberId, int[] questionNos) {
        MTOLocalStore store = store(managerHandle);
        JSONObject homework = MTOHandleRegistry.get(homeworkHandle);
        // For homework "h1" and member "m2" the key is "h1#m2", and the attempt's id becomes
        // "member#h1#m2".
        String key = memberKey(homework.optString("homeworkId"), memberId);
        JSONObject answer = MTOLocalStore.toJson(MTOHandleRegistry.<JSONObject>get(answerHandle).toString());
        String answerId = "member#" + key;
        String examId = answer.optString("examId");
        // The answer's own examId is used unless a local exam's serverId matches the homework's
        // examServerId. If several match, the last one listed wins.
        for (JSONObject exam : store.records("exam", null, Integer.MAX_VALUE))
            if (exam.optString("serverId").equals(homework.optString("examServerId")))
                examId = exam.optString("id");
        MTOExamStore.put(answer, "Id", answerId);
        MTOExamStore.put(answer, "examId", examId);
        JSONObject handed = store.getRecord("memberAnswer", key);
        JSONArray questionAnswers = handed == null ? null : handed.optJSONArray("questionAnswers");
        for (int i = 0; questionAnswers != null && i < questionAnswers.length(); i++) {
            JSONObject questionAnswer = questionAnswers.optJSONObject(i);
            MTOExamStore.put(questionAnswer, "examId", examId);
            MTOExamStore.put(questionAnswer, "examAnswerId", answerId);
            // The key follows the answerId#examId#questionNo scheme, for example
            // "member#h1#m2#e5#3". The parent answerId lets the sheet list these records as the
            // question answers of that attempt.
            store.putRecord("questionAnswer", answerId + "#" + examId + "#" + questionAnswer.optInt("questionNo"), answerId, questionAnswer);
        }
        return sheet(new MTOAnswerSheet.Source(managerHandle, MTOHandleRegistry.put(answer), questionNos), homeworkHandle, memberId);
    }

    static String memberKey(String homeworkId, String memberId) {
        return homeworkId + "#" + memberId;
    }

    /** Downloads a member's handed-in answer into "memberAnswer", with an unmarked mark for each question marked by hand. */
    static int downloadMemberAnswer(long managerHandle, String homeworkId, String memberId) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        int ret = manager.fetch("homework/memberAnswer", MTOAccountState.json("homeworkId", homeworkId, "memberId", memberId));
        if (ret != 0)
            return ret;
        JSONObject handed = manager.last("homework/memberAnswer").optJSONObject("answer");
        // The record's parent is the homework id, so the member answers of one homework can be
        // listed by that id.
        manager.store.putRecord("memberAnswer", memberKey(homeworkId, memberId), homeworkId, handed);
        JSONArray questionAnswers = handed.optJSONArray("questionAnswers");
        for (int i = 0; questionAnswers != null && i < questionAnswers.length(); i++) {
            int no = questionAnswers.optJSONObject(i).optInt("questionNo");
            // A placeholder is made only for manually marked question types and only when no local
            // mark exists. This keeps marking that has already been done when the answer is
            // downloaded again.
            if (MTOAnswerMarking.isManual(questionAnswers.optJSONObject(i).optInt("type"))
                    && manager.store.getRecord("homeworkMark", markKey(homeworkId, memberId, no)) == null)
                manager.store.putRecord("homeworkMark", markKey(homeworkId, memberId, no), homeworkId,
                        MTOHandleRegistry.<JSONObject>get(mark(managerHandle, homeworkId, memberId, no)));
        }
        return 0;
    }

    /** 0, with downloaded.value 1 when the member's answer handed in at updatedAt is here. */
    static int memberAnswerDownloaded(long managerHandle, String homeworkId, String memberId, long updatedAt, MTOInteger downloaded) {
        JSONObject handed = store(managerHandle).getRecord("memberAnswer", memberKey(homeworkId, memberId));
        // A missing handedIn reads as 0, so downloaded stays 0 unless updatedAt is 0 or less.
        downloaded.value = handed != null && handed.optLong("handedIn") >= updatedAt ? 1 : 0;
        return 0;
    }

    static int memberAnswer(long managerHandle, String homeworkId, String memberId, MTOLong answerHandle) {
        JSONObject handed = store(managerHandle).getRecord("memberAnswer", memberKey(homeworkId, memberId));
        // Returns 0 and leaves answerHandle unchanged when no answer of the member is kept, and 1
        // when one is.
        if (handed == null)
            return 0;
        answerHandle.value = MTOHandleRegistry.put(handed.optJSONObject("answer"));
        return 1;
    }

    static int memberQuestionAnswer(long managerHandle, String homeworkId, String memberId, int questionNo, MTOLong answerHandle) {
        JSONObject handed = store(managerHandle).getRecord("memberAnswer", memberKey(homeworkId, memberId));
        JSONArray list = handed == null ? null : handed.optJSONArray("questionAnswers");
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.optJSONObject(i).optInt("questionNo") == questionNo) {
                answerHandle.value = MTOHandleRegistry.put(list.optJSONObject(i));
                return 1;
            }
        return 0;
    }

    static String markKey(String homeworkId, String memberId, int questionNo) {
        return homeworkId + "#" + memberId + "#" + questionNo;
    }

    /** The local mark of a member's question; a new unmarked one holding the sheet's score when none is kept. */
    static long mark(long managerHandle, String homeworkId, String memberId, int questionNo) {
        JSONObject mark = store(managerHandle).getRecord("homeworkMark", markKey(homeworkId, memberId, questionNo));
        if (mark == null) {
            MTOLong answer = new MTOLong();
            // Uses the member's stored score for the question, or 0 when there is none. For a
            // score of 4.5 the mark gets scores [4.5], corrected [false] and totalScore 4.5.
            double score = memberQuestionAnswer(managerHandle, homeworkId, memberId, questionNo, answer) == 1
                    ? MTOHandleRegistry.<JSONObject>get(answer.value).optDouble("score", 0) : 0;
            mark = MTOAccountState.json("homeworkId", homeworkId, "memberId", memberId, "no", questionNo, "markerId", "",
                    "marked", false, "markerComment", "", "scores", new JSONArray().put((Object) score), "corrected", new JSONArray().put(false),
                    "totalScore", score, "uploaded", true);
        }
        return MTOHandleRegistry.put(mark);
    }

    static int saveMark(long managerHandle, String homeworkId, String memberId, int questionNo, long markHandle) {
        // totalScore is recomputed as the sum of scores, and any total the caller gives is
        // ignored. For example scores [2, 1.5] give 3.5, and a missing array gives 0.
        JSONObject mark = MTOLocalStore.toJson(MTOHandleRegistry.<JSONObject>get(markHandle).toString());
        double total = 0;
        JSONArray scores = mark.optJSONArray("scores");
        for (int i = 0; scores != null && i < scores.length(); i++)
            total += scores.optDouble(i);
        MTOExamStore.put(mark, "homeworkId", homeworkId);
        MTOExamStore.put(mark, "memberId", memberId);
        MTOExamStore.put(mark, "no", questionNo);
        MTOExamStore.put(mark, "totalScore", total);
        // The current user becomes the marker, and uploaded false queues the mark for uploadMarks.
        MTOExamStore.put(mark, "markerId", MTOManagerState.of(managerHandle).account.user().optString("userId"));
        MTOExamStore.put(mark, "uploaded", false);
        store(managerHandle).putRecord("homeworkMark", markKey(homeworkId, memberId, questionNo), homeworkId, mark);
        return 0;
    }

    static List<JSONObject> marks(long managerHandle, String homeworkId) {
        return store(managerHandle).records("homeworkMark", homeworkId, Integer.MAX_VALUE);
    }

    /** A member's marks in question order (the marking grid and its sheet number them by position). */
    static long[] memberMarks(long managerHandle, String homeworkId, String memberId) {
        List<JSONObject> marks = marks(managerHandle, homeworkId);
        // The marks are sorted by question number before they are filtered by member, so the
        // handles come out in that order.
        marks.sort((a, b) -> Integer.compare(a.optInt("no"), b.optInt("no")));
        JSONArray list = new JSONArray();
        for (JSONObject mark : marks)
            if (mark.optString("memberId").equals(memberId))
                list.put(mark);
        return MTOManagerState.handles(list);
    }

    static boolean hasUnuploadedMarks(long managerHandle, String homeworkId) {
        for (JSONObject mark : marks(managerHandle, homeworkId))
            if (!mark.optBoolean("uploaded"))
                return true;
        return false;
    }

    static int uploadMarks(long managerHandle, String homeworkId) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        JSONArray sent = new JSONArray();
        // Only marks not yet uploaded are sent, but the request goes out even when none are
        // pending.
        for (JSONObject mark : marks(managerHandle, homeworkId))
            if (!mark.optBoolean("uploaded"))
                sent.put(MTOAccountState.json("memberId", mark.optString("memberId"), "no", mark.optInt("no"),
                        "score", mark.optDouble("totalScore"), "scores", mark.optJSONArray("scores"), "corrected", mark.optJSONArray("corrected"),
                        "marked", mark.optBoolean("marked"), "markerComment", mark.optString("markerComment")));
        int ret = manager.fetch("homework/uploadMarks", MTOAccountState.json("homeworkId", homeworkId, "marks", sent));
        // On success every mark of the homework is saved again as uploaded, including those that
        // already were.
        if (ret == 0)
            for (JSONObject mark : marks(managerHandle, homeworkId)) {
                MTOExamStore.put(mark, "uploaded", true);
                manager.store.putRecord("homeworkMark", markKey(homeworkId, mark.optString("memberId"), mark.optInt("no")), homeworkId, mark);
            }
        return ret;
    }

    static int downloadMarks(long managerHandle, String homeworkId) {
        MTOManagerState manager = MTOManagerState.of(managerHandle);
        int ret = manager.fetch("homework/marks", MTOAccountState.json("homeworkId", homeworkId));
        // The answer is read even after a failed fetch, but the loop's ret == 0 test keeps the
        // list from being used then.
        JSONArray list = manager.last("homework/marks").optJSONArray("marks");
        for (int i = 0; ret == 0 && i < list.length(); i++) {
            JSONObject mark = list.optJSONObject(i);
            MTOExamStore.put(mark, "homeworkId", homeworkId);
            // The server's score is stored as totalScore, and the mark is saved as uploaded under
            // the same key local marks use.
            MTOExamStore.put(mark, "totalScore", mark.optDouble("score"));
            MTOExamStore.put(mark, "uploaded", true);
            manager.store.putRecord("homeworkMark", markKey(homeworkId, mark.optString("memberId"), mark.optInt("no")), homeworkId, mark);
        }
        return ret;
    }

    /** How many of a member's local marks are marked, of how many kept. */
    static int memberMarkedCount(long managerHandle, String homeworkId, String memberId, MTOInteger total, MTOInteger marked) {
        total.value = 0;
        marked.value = 0;
        for (JSONObject mark : marks(managerHandle, homeworkId))
            if (mark.optString("memberId").equals(memberId)) {
                total.value++;
                // Each mark of the member adds 1 to total, and it adds 1 to marked only when its
                // marked flag is set.
                marked.value += mark.optBoolean("marked") ? 1 : 0;
            }
        return 0;
    }

    /** How many members have marked questions here. */
    static int markedMembers(long managerHandle, String homeworkId, MTOInteger count) {
        java.util.Set<String> members = new java.util.HashSet<>();
        for (JSONObject mark : marks(managerHandle, homeworkId))
            if (mark.optBoolean("marked"))
                members.add(mark.optString("memberId"));
        count.value = members.size();
        return 0;
    }

    /** status.value 1 when a member's downloaded answer has questions without a local mark. */
    static int markStatus(long managerHandle, String homeworkId, String memberId, MTOInteger status) {
        JSONObject handed = store(managerHandle).getRecord("memberAnswer", memberKey(homeworkId, memberId));
        MTOInteger total = new MTOInteger();
        MTOInteger marked = new MTOInteger();
        memberMarkedCount(managerHandle, homeworkId, memberId, total, marked);
        JSONArray questions = handed == null ? null : handed.optJSONArray("questionAnswers");
        // The count of marked local marks is compared with the number of question answers handed
        // in. With 5 question answers and 3 marked, status is 1. Without a downloaded answer it is
        // 0.
        status.value = questions != null && marked.value < questions.length() ? 1 : 0;
        return 0;
    }

    /** Homework exams here (count) and the bytes of their media and of the members' answers kept (storage). */
    static int homeworkStatistics(long managerHandle, MTOInteger count, MTOLong storage) {
        MTOLocalStore store = store(managerHandle);
        count.value = 0;
        storage.value = 0;
        for (JSONObject exam : store.records("exam", null, Integer.MAX_VALUE))
            if (exam.optBoolean("isHomework")) {
                count.value++;
                File[] files = MTOExamStore.mediaFolder(store, exam.optString("id")).listFiles();
                // Only the lengths of the files directly inside each homework exam's media folder
                // are added.
                for (int i = 0; files != null && i < files.length; i++)
                    storage.value += files[i].length();
            }
        for (JSONObject handed : store.records("memberAnswer", null, Integer.MAX_VALUE))
            storage.value += handed.toString().length();
        return 0;
    }

    /** Deletes the homework exams here with their answers, and the homework records kept. */
    static int deleteHomeworks(long managerHandle) {
        MTOLocalStore store = store(managerHandle);
        for (JSONObject exam : store.records("exam", null, Integer.MAX_VALUE))
            if (exam.optBoolean("isHomework")) {
                // The answers of each homework exam are deleted through MTOAnswerRecords before
                // the exam itself is deleted.
                for (String answerId : store.ids("examAnswer", exam.optString("id"), Integer.MAX_VALUE))
                    MTOAnswerRecords.delete(managerHandle, answerId);
                MTOExamLibrary.deleteExam(store, exam.optString("id"));
            }
        // Records of these four kinds are then removed for every homework, whatever exam they
        // belong to.
        for (String kind : new String[]{"memberAnswer", "homeworkMark", "homeworkUpload", "homeworkRedo"})
            for (String id : store.ids(kind, null, Integer.MAX_VALUE))
                store.deleteRecord(kind, id);
        return 0;
    }

    // Homework exams: publishing (MTOUploadExamTask) and bringing one here (MTODownloadExamTask).

    /** MTOUploadExamTask.uploadHomeworkHandle's work, its arguments as the callers pass them. */
    static int publishHomework(MTOExamTransfer task, String examId, String title, String desc, int optionNoType, int duration,
                               String[] groupIds, float passScore, int started, int ended, boolean seeResultAfterEnd,
                               boolean randomQuestions, int redoMode, boolean rankExcluded, boolean hideCorrectAnswer,
                               boolean redoCanGiveHint, boolean cannotHalfwayQuit, int maxSwitchAppTimes, int oneSwitchDuration) {
        // The arguments become one settings object: passScore is widened to double and groupIds is
        // put into a JSONArray.
        return publishHomework(task, examId, MTOAccountState.json("title", title, "desc", desc, "optionNoType", optionNoType,
                "duration", duration, "groupIds", new JSONArray(java.util.Arrays.asList(groupIds)), "passScore", (double) passScore,
                "started", started, "ended", ended, "seeResultAfterEnd", seeResultAfterEnd, "randomQuestions", randomQuestions,
                "redoMode", redoMode, "rankExcluded", rankExcluded, "hideCorrectAnswer", hideCorrectAnswer,
                "redoCanGiveHint", redoCanGiveHint, "cannotHalfwayQuit", cannotHalfwayQuit,
                "maxSwitchAppTimes", maxSwitchAppTimes, "oneSwitchDuration", oneSwitchDuration));
    }

    /** MTODownloadExamTask.updateExamAnswerMark's work: the marker's scores and marks onto my handed-in answer here. */
    static int updateAnswerMark(MTOExamTransfer task, String homeworkId, String answerId) {
        String me = task.account.user().optString("userId");
        // The user's own hand-in is fetched through the same memberAnswer operation, with the
        // user's own userId as the member.
        JSONObject answer = task.account.call("homework/memberAnswer", MTOAccountState.json("homeworkId", homeworkId, "memberId", me), task.errors);
        if (answer == null)
            return new MTOError(task.errors.handle()).getRetCode();
        JSONObject handed = answer.optJSONObject("answer");
        JSONObject marks = handed.optJSONObject("marks");
        JSONObject mine = task.store.getRecord("examAnswer", answerId);
        if (mine == null)
            return task.errors.fail(-1, 0, "The answer was not found.");
        for (JSONObject questionAnswer : task.store.records("questionAnswer", answerId, Integer.MAX_VALUE)) {
            // Marks are keyed by question number as text, for example "3". A question answer with
            // no mark keeps its score and marked state.
            JSONObject mark = marks == null ? null : marks.optJSONObject(String.valueOf(questionAnswer.optInt("questionNo")));
            if (mark == null)
                continue;
            MTOExamStore.put(questionAnswer, "score", mark.optDouble("score", 0));
            MTOExamStore.put(questionAnswer, "isMarked", true);
            MTOExamStore.put(questionAnswer, "markerComment", mark.optString("markerComment"));
            // The key is rebuilt from the question answer's own examId, in the
            // answerId#examId#questionNo scheme.
            task.store.putRecord("questionAnswer", answerId + "#" + questionAnswer.optString("examId") + "#" + questionAnswer.optInt("questionNo"),
                    answerId, questionAnswer);
        }
        // The answer's overall score comes from the handed-in answer and defaults to 0.
        MTOExamStore.put(mine, "score", handed.optDouble("score", 0));
        task.store.putRecord("examAnswer", answerId, mine.optString("examId"), mine);
        task.setProgress(1, 1);
        return 0;
    }

    /**
     * Publishes a local exam as homework to groups, with its questions' marking options (its own, or those of the
     * questions it was made from, then kept as its own); the exam keeps the homework exam's server id (also the task's).
     */
    static int publishHomework(MTOExamTransfer task, String examId, JSONObject settings) {
        JSONObject exam = MTOExamStore.exam(task.store, examId);
        if (exam == null)
            return task.errors.fail(-1, 0, "The exam was not found.");
        File[] files = MTOExamStore.mediaFolder(task.store, examId).listFiles();
        // The total is the media files plus one step for the publish call. With 2 files the
        // progress goes 1/3 and 2/3, then 3/3 after the server answers.
        int total = (files == null ? 0 : files.length) + 1;
        JSONObject media = new JSONObject();
        for (int i = 0; files != null && i < files.length; i++) {
            if (task.stopped())
                return task.errors.fail(-1, 0, "Stopped.");
            try {
                // Each media file is read whole and stored as Base64 without line breaks, keyed by
                // its file name.
                MTOExamStore.put(media, files[i].getName(), Base64.encodeToString(Files.readAllBytes(files[i].toPath()), Base64.NO_WRAP));
            } catch (IOException e) {
                return task.errors.fail(-1, 0, e.getMessage());
            }
            task.setProgress(i + 1, total);
        }
        JSONObject options = new JSONObject();
        JSONArray questions = MTOExamStore.array(exam, "questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            JSONObject origin = question.optJSONObject("origin");
            JSONObject option = task.store.getRecord("markingOption", examId + "#" + question.optInt("no"));
            if (option == null && origin != null)
                option = task.store.getRecord("markingOption", origin.optString("examId") + "#" + origin.optInt("questionNo"));
            if (option == null)
                continue;
            // The option is saved under this exam's key, so it belongs to this exam from then on.
            task.store.putRecord("markingOption", examId + "#" + question.optInt("no"), examId, option);
            MTOExamStore.put(options, String.valueOf(question.optInt("no")), option);
        }
        // The caller's settings object is changed in place and sent as the request.
        MTOExamStore.put(settings, "exam", exam);
        MTOExamStore.put(settings, "media", media);
        MTOExamStore.put(settings, "markingOptions", options);
        JSONObject answer = task.account.call("homework/publish", settings, task.errors);
        if (answer == null)
            return new MTOError(task.errors.handle()).getRetCode();
        task.serverId = answer.optString("examServerId");
        MTOExamStore.put(exam, "serverId", task.serverId);
        MTOExamStore.put(exam, "isHomework", true);
        MTOExamStore.put(exam, "sourceType", MTOExamManager.MTExamSourceType_MyPublished);
        MTOExamStore.saveExam(task.store, exam);
        task.setProgress(total, total);
        return 0;
    }

    /** Brings a homework's exam and its marking options here (saved outside any folder, isHomework); the task's examId is its local id. */
    static int downloadHomework(MTOExamTransfer task, String examServerId, String homeworkId) {
        task.serverId = examServerId;
        JSONObject answer = task.account.call("homework/download", MTOAccountState.json("homeworkId", homeworkId), task.errors);
        if (answer == null)
            return new MTOError(task.errors.handle()).getRetCode();
        JSONObject exam = answer.optJSONObject("exam");
        JSONObject media = answer.optJSONObject("media");
        // A new id is used unless a local exam already has this server id. In that case its id and
        // media folder are reused, and the last match wins.
        String id = MTOExamStore.newId();
        for (JSONObject local : task.store.records("exam", null, Integer.MAX_VALUE))
            if (local.optString("serverId").equals(examServerId))
                id = local.optString("id");
        File folder = MTOExamStore.mediaFolder(task.store, id);
        int total = (media == null ? 0 : media.length()) + 1;
        int done = 1;
        // The first step counts the download call, so progress starts at 1 of total.
        task.setProgress(done, total);
        for (Iterator<String> names = media == null ? null : media.keys(); names != null && names.hasNext(); ) {
            if (task.stopped())
                return task.errors.fail(-1, 0, "Stopped.");
            String name = names.next();
            folder.mkdirs();
            // getName keeps only the last part of each media name, so every file is written
            // straight into the exam's media folder.
            try (OutputStream out = new FileOutputStream(new File(folder, new File(name).getName()))) {
                out.write(Base64.decode(media.optString(name), Base64.NO_WRAP));
            } catch (IOException e) {
                return task.errors.fail(-1, 0, e.getMessage());
            }
            task.setProgress(++done, total);
        }
        // The exam is saved only after all media files are written, so a stop or a write error
        // returns before the exam is saved.
        MTOExamStore.put(exam, "id", id);
        MTOExamStore.put(exam, "folderId", "");
        MTOExamStore.put(exam, "isHomework", true);
        MTOExamStore.put(exam, "sourceType", MTOExamManager.MTExamSourceType_OtherPublished);
        MTOExamStore.saveExam(task.store, exam);
        JSONObject options = answer.optJSONObject("markingOptions");
        for (Iterator<String> noes = options == null ? null : options.keys(); noes != null && noes.hasNext(); ) {
            String no = noes.next();
            // Marking options are saved under id#questionNo, with the exam's local id as parent.
            task.store.putRecord("markingOption", id + "#" + no, id, options.optJSONObject(no));
        }
        // task.examId is set only when the whole download succeeds.
        task.examId = id;
        return 0;
    }
}
