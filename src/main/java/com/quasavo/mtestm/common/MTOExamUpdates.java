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

/**
 * Brings a downloaded exam up to date with its published copy (LocalExamDetail's and LELocalExamDetail's sync):
 * its questions, sections or levels with their revisions, the user's question logs of it and the user's passed
 * levels of it. The author's edits of one question, section or level go up to the published copy the same way.
 */
final class MTOExamUpdates {
    private MTOExamUpdates() {
    }

    /** Replaces the exam's part ("questions", "sections" or "levels") by the server's, with its revisions and media files. */
    static int downloadPart(MTOManagerState m, String examId, String part) {
        m.errors.clear();
        JSONObject exam = MTOExamStore.exam(m.store, examId);
        if (exam == null || exam.optString("serverId").isEmpty())
            return m.errors.fail(-1, 0, "");
        int ret = m.fetch("exams/content", MTOAccountState.json("serverId", exam.optString("serverId"), "part", part));
        if (ret != 0)
            return ret;
        JSONObject answer = m.last("exams/content");
        ret = saveMedia(m, answer.optJSONObject("media"), MTOExamStore.mediaFolder(m.store, examId));
        if (ret != 0)
            return ret;
        MTOExamStore.put(exam, part, answer.optJSONArray(part) != null ? answer.optJSONArray(part) : new JSONArray());
        for (String key : new String[]{"questionRevision", "sectionRevision", "levelRevision", "levelSectionRevision"})
            if (answer.has(key))
                MTOExamStore.put(exam, key, answer.opt(key));
        if (part.equals("sections"))
            MTOExamStore.put(exam, "hasSection", MTOExamStore.array(exam, "sections").length() > 0);
        MTOExamStore.bind(exam);
        MTOExamStore.saveExam(m.store, exam);
        return 0;
    }

    /** Writes the media files of a server answer (name -> Base64) into folder, keeping the files already there
     *  (media names are unique); 0 or the error's code. */
    static int saveMedia(MTOManagerState m, JSONObject media, File folder) {
        for (Iterator<String> names = media == null ? null : media.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            File file = new File(folder, new File(name).getName());
            if (file.exists())
                continue;
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(media.optString(name), Base64.NO_WRAP));
            } catch (IOException e) {
                return m.errors.fail(-1, 0, e.getMessage());
            }
        }
        return 0;
    }

    /** Sends the edited records of the exam's part ("questions", "sections" or "levels") with the media files they name
     *  to its published copy, if it has one; status gets the server's (non-zero: the changes wait for review). */
    static int uploadPart(MTOManagerState m, JSONObject exam, String part, JSONArray records, MTOInteger status) {
        if (exam.optString("serverId").isEmpty())
            return 0;
        m.errors.clear();
        JSONObject media = new JSONObject();
        File folder = MTOExamStore.mediaFolder(m.store, exam.optString("id"));
        for (String name : MTOExamSheet.mediaNames(MTOAccountState.json(part, records))) {
            try {
                MTOExamStore.put(media, name, Base64.encodeToString(Files.readAllBytes(new File(folder, name).toPath()), Base64.NO_WRAP));
            } catch (IOException e) {
                return m.errors.fail(-1, 0, e.getMessage());
            }
        }
        int ret = m.fetch("exams/updateContent", MTOAccountState.json("serverId", exam.optString("serverId"), "part", part,
                part, records, "media", media));
        if (ret == 0)
            status.value = m.last("exams/updateContent").optInt("status");
        return ret;
    }

    /** Saves an edited part of the exam and uploads its records to the published copy; when that copy didn't take them,
     *  the exam waits for a new version (shouldUpgrade). Raises the part's revision; returns the upload's result. */
    static int savePart(MTOManagerState m, JSONObject exam, String part, JSONArray records, String revision, MTOInteger status) {
        int ret = uploadPart(m, exam, part, records, status);
        if (ret != 0)
            MTOExamStore.put(exam, "shouldUpgrade", true);
        MTOExamStore.put(exam, revision, exam.optInt(revision) + 1);
        MTOExamStore.saveExam(m.store, exam);
        return ret;
    }

    /** Applies the user's latest question log of each question of the published exam to the local exam's marks (the flags it has). */
    static int downloadQuestionLogs(MTOManagerState m, String examId, String serverId) {
        m.errors.clear();
        int ret = m.fetch("questionLogs/download", MTOAccountState.json("serverId", serverId));
        if (ret != 0)
            return ret;
        JSONArray logs = m.last("questionLogs/download").optJSONArray("logs");
        for (int i = 0; logs != null && i < logs.length(); i++) {
            JSONObject log = logs.optJSONObject(i);
            JSONObject mark = MTOExamStore.mark(m.store, examId, log.optInt("questionNo"));
            if (mark.optLong("modified") > log.optLong("time"))
                continue;
            for (String flag : new String[]{"wronged", "favorited", "noted", "mastered"})
                if (log.has(flag)) {
                    String modified = MTOExamLibrary.logName(flag) + "Modified";
                    MTOExamStore.put(mark, flag, log.optBoolean(flag));
                    MTOExamStore.put(mark, modified, Math.max(mark.optLong(modified), log.optLong("time")));
                }
            MTOExamStore.putMark(m.store, mark, null);
        }
        return 0;
    }

    /** Records the user's levels passed on the server that are not passed here; true when one was added. */
    static boolean downloadLevelBestAnswers(MTOManagerState m, String examId, long updatedAt) {
        m.errors.clear();
        JSONObject exam = MTOExamStore.exam(m.store, examId);
        if (exam == null || exam.optString("serverId").isEmpty()
                || m.fetch("levels/bestAnswers", MTOAccountState.json("serverId", exam.optString("serverId"))) != 0)
            return false;
        JSONObject levels = m.last("levels/bestAnswers").optJSONObject("levels");
        boolean added = false;
        for (Iterator<String> keys = levels == null ? null : levels.keys(); keys != null && keys.hasNext(); ) {
            String levelNo = keys.next();
            boolean passed = false;
            for (JSONObject answer : MTOAnswerRecords.levelAnswers(m.store, examId))
                passed |= answer.optBoolean("success") && answer.optInt("levelNo") == Integer.parseInt(levelNo);
            if (passed)
                continue;
            String id = "server#" + examId + "#" + levelNo;
            JSONObject answer = MTOAccountState.json("answerId", id, "examId", examId, "serverId", exam.optString("serverId"),
                    "levelNo", Integer.parseInt(levelNo), "duration", levels.optInt(levelNo), "success", true, "handedIn", updatedAt);
            m.store.putRecord("levelAnswer", id, examId, answer);
            added = true;
        }
        return added;
    }
}
