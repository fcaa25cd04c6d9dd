/*
 * Keeps a local copy of the question bank in step with the server and answers reads from that
 * copy. Every server change goes through change(), which either writes the one question the answer
 * returns or runs download(), and download() passes the bank to apply() to replace local records.
 * Answer results are written locally by Session.answered through putWrongInfo, which marks the
 * record wrongsDirty. uploadWrongs() later sends those records, and putQuestion() carries them
 * over any download that comes in first. Tree builds the category rows and Filter narrows question
 * lists. container() and customTest() turn the chosen questions into practice material.
 */
package com.quasavo.mtestm.common;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The question bank (UDB) kept in the local store as the server sends it:
 * records "udbCategory" (parent = parent category id) and "udbQuestion" (parent =
 * category id), the setting "udbParam", and the media of each question in <db folder>/udb/<id>/.
 * Changes go to the server first; answer results stay local until uploaded.
 */
final class MTOUDBStore {
    static final String CATEGORY = "udbCategory";
    static final String QUESTION = "udbQuestion";
    static final String PARAM = "udbParam";
    /**
     * Origin type of questions the user wrote: saveEdit sets it on new questions, and statistics
     * and properties count or report it as the user's own.
     */
    static final int ORIGIN_OWN = 0;
    /**
     * Origin type saveExamQuestion gives to questions copied from a local exam or from a public
     * question.
     */
    static final int ORIGIN_EXAM = 3;

    private MTOUDBStore() {
    }

    static JSONObject json(long handle) {
        return MTOHandleRegistry.get(handle);
    }

    /**
     * A null record gives handle 0, so callers can pass a missing lookup straight through as "no
     * result".
     */
    static long handle(JSONObject json) {
        return json == null ? 0 : MTOHandleRegistry.put(json);
    }

    /**
     * Each record gets its own registry handle, in list order.
     */
    static long[] handles(List<JSONObject> records) {
        long[] handles = new long[records.size()];
        for (int i = 0; i < handles.length; i++)
            handles[i] = MTOHandleRegistry.put(records.get(i));
        return handles;
    }

    /**
     * The pair that names one sub-question inside the bank: the bank question's id plus the
     * sub-question's no. Search, html, randomNos and Session all work on these pairs.
     */
    static JSONObject questionNo(int questionId, int questionNo) {
        return MTOAccountState.json("questionId", questionId, "questionNo", questionNo);
    }

    // ---- local reads

    static List<JSONObject> categories(MTOLocalStore store) {
        List<JSONObject> list = store.records(CATEGORY, null, Integer.MAX_VALUE);
        // Sorts by orderNo and breaks ties by id, so orderNo 2/id 7 comes after orderNo 2/id 5 and
        // before orderNo 3/id 1; Tree.addLevel lists siblings in this order.
        Collections.sort(list, (a, b) -> a.optInt("orderNo") != b.optInt("orderNo")
                ? Integer.compare(a.optInt("orderNo"), b.optInt("orderNo")) : Integer.compare(a.optInt("id"), b.optInt("id")));
        return list;
    }

    static JSONObject category(MTOLocalStore store, int id) {
        return store.getRecord(CATEGORY, String.valueOf(id));
    }

    static List<JSONObject> questions(MTOLocalStore store) {
        List<JSONObject> list = store.records(QUESTION, null, Integer.MAX_VALUE);
        // Bank questions are listed in ascending numeric id order, which fixes the order of search
        // results and statistics.
        Collections.sort(list, (a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
        return list;
    }

    static JSONObject question(MTOLocalStore store, int id) {
        return store.getRecord(QUESTION, String.valueOf(id));
    }

    /** The sub-question numbered no of a bank question (with its examId set), or null. */
    static JSONObject subQuestion(JSONObject question, int no) {
        // A null question, for example from an unknown id in question(), gives null so callers can
        // chain the lookups without checks.
        if (question == null)
            return null;
        JSONObject sub = MTOExamStore.question(question, no);
        if (sub != null) {
            // The "udb<id>" examId lets isInBank recognise a sub-question that came from the bank,
            // and udbQuestionId is what Session.key and Session.mark read back.
            MTOExamStore.put(sub, "examId", "udb" + question.optInt("id"));
            MTOExamStore.put(sub, "udbQuestionId", question.optInt("id"));
        }
        return sub;
    }

    static List<JSONObject> questionNos(JSONObject question) {
        // Question 12 with sub-questions numbered 1 and 2 gives the pairs (12,1) and (12,2), in
        // array order.
        List<JSONObject> nos = new ArrayList<>();
        JSONArray subs = MTOExamStore.array(question, "questions");
        for (int i = 0; i < subs.length(); i++)
            nos.add(questionNo(question.optInt("id"), subs.optJSONObject(i).optInt("no")));
        return nos;
    }

    static JSONObject wrongInfo(JSONObject question, int no) {
        // Per sub-question answer statistics sit under "wrongs", keyed by the sub-question number
        // as a string.
        JSONObject wrongs = question.optJSONObject("wrongs");
        JSONObject info = wrongs == null ? null : wrongs.optJSONObject(String.valueOf(no));
        // A missing entry gives a fresh empty object that is not attached to the question, so
        // reads return false or 0; putWrongInfo creates and attaches the entry when it writes.
        return info != null ? info : new JSONObject();
    }

    static boolean wronged(JSONObject question) {
        JSONObject wrongs = question.optJSONObject("wrongs");
        // names() is null for an empty object, hence the guard; one wronged sub-question is enough
        // to make the whole question count as wronged.
        for (int i = 0; wrongs != null && wrongs.names() != null && i < wrongs.names().length(); i++)
            if (wrongs.optJSONObject(wrongs.names().optString(i)).optBoolean("wronged"))
                return true;
        return false;
    }

    static File root(MTOLocalStore store) {
        // Bank media sit under <store folder>/udb/<question id>/, one folder per bank question.
        return new File(store.folder(), "udb");
    }

    static File folder(MTOLocalStore store, int questionId) {
        return new File(root(store), String.valueOf(questionId));
    }

    static JSONObject param(MTOLocalStore store) {
        // Defaults are added only to the returned object for keys the stored setting lacks
        // (auto-add on, 3 correct in a row, 1 wrong in a row); the stored setting itself is not
        // rewritten here.
        JSONObject param = store.getJsonSetting(PARAM);
        if (!param.has("autoAddWrongs"))
            MTOExamStore.put(param, "autoAddWrongs", true);
        if (!param.has("limitContCorrectTimes"))
            MTOExamStore.put(param, "limitContCorrectTimes", 3);
        if (!param.has("limitContWrongTimes"))
            MTOExamStore.put(param, "limitContWrongTimes", 1);
        return param;
    }

    static String text(JSONObject question) {
        // Joins the text descs of the main, question, option and matching parts of every
        // sub-question, each followed by a space; explanation descs are left out, so search never
        // matches them.
        StringBuilder text = new StringBuilder();
        JSONArray subs = MTOExamStore.array(question, "questions");
        for (int i = 0; i < subs.length(); i++)
            for (String key : new String[]{"mainDescs", "descs", "optionDescs", "matchingDescs"}) {
                JSONArray descs = MTOExamStore.array(subs.optJSONObject(i), key);
                for (int j = 0; j < descs.length(); j++)
                    if (descs.optJSONObject(j).optInt("type") == MTOQuestion.MTDescType_Text)
                        text.append(descs.optJSONObject(j).optString("text")).append(' ');
            }
        // Anything between < and > is stripped before trimming, so "<b>Cat</b> " becomes "Cat".
        return text.toString().replaceAll("<[^>]*>", "").trim();
    }

    // ---- server calls and sync

    /** A server operation; its answer, or null with the error in the manager's slot. */
    static JSONObject call(MTOManagerState m, String operation, JSONObject request) {
        return m.account.call(operation, request, m.errors);
    }

    static int failed(MTOManagerState m) {
        // Reads the retCode of the error that the last failed call left in the manager's error
        // slot.
        return new MTOError(m.errors.handle()).getRetCode();
    }

    /** Replaces the local categories (and questions, when the answer has them) by the server's. */
    static synchronized void apply(MTOLocalStore store, JSONObject bank, MTOLongTask task) {
        JSONArray categories = bank.optJSONArray("categories");
        // Categories are replaced only when the answer carries a list; an answer without one
        // leaves the local categories as they are.
        if (categories != null) {
            // Every local category is deleted before the server's are written, so a category the
            // server no longer has disappears locally.
            for (String id : store.ids(CATEGORY, null, Integer.MAX_VALUE))
                store.deleteRecord(CATEGORY, id);
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                store.putRecord(CATEGORY, category.optString("id"), category.optString("parentId"), category);
            }
        }
        if (bank.has("param"))
            store.setSetting(PARAM, bank.optJSONObject("param").toString());
        JSONArray questions = bank.optJSONArray("questions");
        // A categories-only answer has no questions list and stops here, leaving local questions
        // untouched.
        if (questions == null)
            return;
        // Ids present in the answer are collected so that, after writing, any local question the
        // server did not send can be removed together with its media folder.
        Set<String> kept = new HashSet<>();
        for (int i = 0; i < questions.length(); i++) {
            if (task != null) {
                // Stopping returns before the pruning below, so questions already written stay
                // updated and local ones not yet seen are kept.
                if (task.stopped())
                    return;
                task.setProgress(i, questions.length());
            }
            JSONObject question = questions.optJSONObject(i);
            kept.add(question.optString("id"));
            putQuestion(store, question);
        }
        for (String id : store.ids(QUESTION, null, Integer.MAX_VALUE))
            if (!kept.contains(id)) {
                store.deleteRecord(QUESTION, id);
                // Question ids are used as integers for the media folder name, so the record id
                // must parse as a number.
                MTOExamStore.deleteFiles(folder(store, Integer.parseInt(id)));
            }
        // Reports completion as n of n once all questions are written and stale ones pruned.
        if (task != null)
            task.setProgress(questions.length(), questions.length());
    }

    /** Writes a question from the server, keeping answer results not uploaded yet, and its media. */
    static void putQuestion(MTOLocalStore store, JSONObject question) {
        JSONObject local = question(store, question.optInt("id"));
        // Answer results not yet uploaded win over the server's copy and keep their dirty flag, so
        // a download never loses them and uploadWrongs still sends them.
        if (local != null && local.optBoolean("wrongsDirty")) {
            MTOExamStore.put(question, "wrongs", local.optJSONObject("wrongs"));
            MTOExamStore.put(question, "wrongsDirty", true);
        }
        JSONObject media = question.optJSONObject("media");
        // Media arrive inline as base64 by file name; they are removed from the record so the
        // stored question does not carry them, and written as files into the question's folder
        // instead.
        question.remove("media");
        if (media != null && media.names() != null) {
            File folder = folder(store, question.optInt("id"));
            folder.mkdirs();
            for (int i = 0; i < media.names().length(); i++) {
                String name = media.names().optString(i);
                try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                    out.write(Base64.decode(media.optString(name), Base64.NO_WRAP));
                } catch (IOException e) {
                    // A write failure is rethrown unchecked, which ends apply partway with earlier
                    // questions already stored.
                    throw new IllegalStateException(e);
                }
            }
        }
        // The question's category id is its parent in the store.
        store.putRecord(QUESTION, question.optString("id"), question.optString("categoryId"), question);
    }

    /**
     * Downloads the bank (or only its categories) into the local store; 0 or the error's retCode.
     * Downloads and uploads of answer results run one at a time, so a download answered before an
     * upload reached the server never overwrites the uploaded results.
     */
    static synchronized int download(MTOManagerState m, boolean categoriesOnly, MTOLongTask task) {
        // With a task, the error goes to the task's own slot and the retCode below is read from
        // that same slot.
        JSONObject bank = m.account.call(categoriesOnly ? "udb/categories" : "udb/download", new JSONObject(),
                task != null ? task.errors : m.errors);
        if (bank == null)
            return new MTOError((task != null ? task.errors : m.errors).handle()).getRetCode();
        apply(m.store, bank, task);
        return 0;
    }

    /** A server change followed by a download of the bank; 0 or the error's retCode. */
    static int change(MTOManagerState m, String operation, JSONObject request) {
        // Cleared first so that failed() reports this call's error and not an older one.
        m.errors.clear();
        JSONObject answer = call(m, operation, request);
        if (answer == null)
            return failed(m);
        // When the answer returns the saved question, only that record is written and no download
        // is made; any other answer refreshes categories and questions with a full download.
        if (answer.has("question")) {
            putQuestion(m.store, answer.optJSONObject("question"));
            return 0;
        }
        return download(m, false, null);
    }

    /** Media files of the question's descs, base64 by file name, read from folder. */
    static JSONObject media(JSONArray subs, File folder) {
        JSONObject media = new JSONObject();
        // Only files that a desc url names and that exist as files are read, explanation descs
        // included; a missing file is skipped.
        for (int i = 0; i < subs.length(); i++)
            for (String key : new String[]{"mainDescs", "descs", "optionDescs", "matchingDescs", "explanationDescs"}) {
                JSONArray descs = MTOExamStore.array(subs.optJSONObject(i), key);
                for (int j = 0; j < descs.length(); j++) {
                    File file = new File(folder, descs.optJSONObject(j).optString("url"));
                    if (descs.optJSONObject(j).optString("url").length() > 0 && file.isFile())
                        try {
                            // Entries are keyed by the file's last name part, so two descs naming
                            // the same file yield one entry.
                            MTOExamStore.put(media, file.getName(), Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                }
            }
        return media;
    }

    // ---- operations of MTOExamManager

    /** Adds question no of a local exam (custom tests first map back to their origin) to the bank. */
    static int createFromExam(MTOManagerState m, String examId, int questionNo, int categoryId, int difficultyLevel) {
        // An unknown exam or question number fails as a bad request without a server call.
        m.errors.clear();
        JSONObject exam = MTOExamStore.exam(m.store, examId);
        JSONObject sub = exam == null ? null : MTOExamStore.question(exam, questionNo);
        if (sub == null)
            return m.errors.fail(MTOError.MTRetCode_Http_Bad_Request, 0, "");
        JSONObject section = MTOExamStore.section(exam, sub.optInt("sectionNo"));
        // saveExamQuestion edits what it is given, so it receives the result of MTOExamStore.copy
        // rather than the exam's own sub-question object; the origin records where the question
        // came from, and media are read from the exam's media folder.
        return saveExamQuestion(m, MTOExamStore.copy(sub), categoryId, difficultyLevel,
                MTOAccountState.json("examId", examId, "examServerId", exam.optString("serverId"),
                        "questionNo", questionNo, "examTitle", exam.optString("title"),
                        "examVersion", exam.optString("version"),
                        "sectionTitle", section == null ? "" : section.optString("title")),
                MTOExamStore.mediaFolder(m.store, examId));
    }

    /** Adds a public question (a row of the last question search or preview) to the bank. */
    static int createFromPublic(MTOManagerState m, JSONObject publicQuestion, int categoryId, int difficultyLevel) {
        m.errors.clear();
        JSONObject sub = publicQuestion.optJSONObject("question");
        // A row without a "question" object fails as a bad request without a server call.
        if (sub == null)
            return m.errors.fail(MTOError.MTRetCode_Http_Bad_Request, 0, "");
        sub = MTOExamStore.copy(sub);
        sub.remove("choiceOptionNoes");
        // A public question has no local exam, so the origin's examId is empty and isInBank
        // matches it through examServerId and questionNo.
        return saveExamQuestion(m, sub, categoryId, difficultyLevel,
                MTOAccountState.json("examId", "", "examServerId", publicQuestion.optString("serverId"),
                        "questionNo", publicQuestion.optInt("questionNo"), "examTitle", publicQuestion.optString("title"),
                        "examVersion", publicQuestion.optString("version"), "sectionTitle", ""),
                MTOAnswerRecords.publicQuestionFolder(m.store, publicQuestion.optString("serverId")));
    }

    /** Saves a copy of an exam's question as a bank question of its own, with its origin and the media it names from folder. */
    private static int saveExamQuestion(MTOManagerState m, JSONObject sub, int categoryId, int difficultyLevel, JSONObject origin, File folder) {
        // The copy becomes the single sub-question of a new bank question, numbered 1 in section 0
        // and stripped of its exam link and origin.
        sub.remove("examId");
        sub.remove("origin");
        MTOExamStore.put(sub, "no", 1);
        MTOExamStore.put(sub, "sectionNo", 0);
        JSONArray subs = new JSONArray().put(sub);
        // hasMaterial is true when the sub-question has a mainId, meaning it shares main descs
        // (material).
        JSONObject question = MTOAccountState.json("categoryId", categoryId, "difficultyLevel", difficultyLevel,
                "originType", ORIGIN_EXAM, "hasMaterial", sub.optString("mainId").length() > 0, "questions", subs,
                "origin", origin, "media", media(subs, folder));
        // Going through change() refreshes the local store with the saved question or a full
        // download.
        return change(m, "udb/saveQuestion", MTOAccountState.json("question", question));
    }

    /** Whether a question of the published exam serverId is in the bank. */
    static boolean isServerQuestionInBank(MTOLocalStore store, String serverId, int questionNo) {
        for (JSONObject question : questions(store)) {
            JSONObject origin = question.optJSONObject("origin");
            // An empty serverId never matches, even against origins whose examServerId is also
            // empty.
            if (origin != null && origin.optInt("questionNo") == questionNo && serverId.length() > 0
                    && origin.optString("examServerId").equals(serverId))
                return true;
        }
        return false;
    }

    /** Adds the wronged (mode 1), favorited (2) or noted (3) questions of the exam with serverId not yet in the bank. */
    static int batchAdd(MTOManagerState m, int mode, String serverId, int categoryId, int difficultyLevel) {
        m.errors.clear();
        // Any mode other than 1 or 2 is treated as noted.
        String flag = mode == 1 ? "wronged" : mode == 2 ? "favorited" : "noted";
        MTOLong examHandle = new MTOLong();
        // Only a local exam with this server id can supply the marks, so without one the call
        // fails as a bad request.
        if (originExam(m.store, serverId, examHandle, new MTOInteger()) != 1)
            return m.errors.fail(MTOError.MTRetCode_Http_Bad_Request, 0, "");
        String examId = json(examHandle.value).optString("id");
        // Only the exam's id is needed, so the temporary handle is released at once.
        MTOHandleRegistry.remove(examHandle.value);
        List<Integer> nos = new ArrayList<>();
        // questionMark records are stored under the exam id; marked questions already in the bank
        // are skipped, and the rest are added in ascending question number.
        for (JSONObject mark : m.store.records("questionMark", examId, Integer.MAX_VALUE))
            if (mark.optBoolean(flag) && !isInBank(m.store, examId, mark.optInt("questionNo")))
                nos.add(mark.optInt("questionNo"));
        Collections.sort(nos);
        for (int no : nos) {
            // Stops at the first failure and returns its code; questions added before it stay in
            // the bank.
            int ret = createFromExam(m, examId, no, categoryId, difficultyLevel);
            if (ret != 0)
                return ret;
        }
        return 0;
    }

    static int addCategory(MTOManagerState m, int parentId, String title) {
        return change(m, "udb/addCategory", MTOAccountState.json("parentId", parentId, "title", title));
    }

    static int updateCategories(MTOManagerState m, long[] handles) {
        JSONArray categories = new JSONArray();
        for (long handle : handles) {
            JSONObject category = json(handle);
            // Only id, title and orderNo of each category are sent.
            categories.put(MTOAccountState.json("id", category.optInt("id"), "title", category.optString("title"),
                    "orderNo", category.optInt("orderNo")));
        }
        return change(m, "udb/updateCategories", MTOAccountState.json("categories", categories));
    }

    static int deleteCategory(MTOManagerState m, int id, boolean deleteSubCategories) {
        return change(m, "udb/deleteCategory", MTOAccountState.json("id", id, "deleteSubCategories", deleteSubCategories));
    }

    static int deleteQuestions(MTOManagerState m, List<JSONObject> questions) {
        JSONArray ids = new JSONArray();
        for (JSONObject question : questions)
            ids.put(question.optInt("id"));
        return change(m, "udb/deleteQuestions", MTOAccountState.json("ids", ids));
    }

    static int setMark(MTOManagerState m, int questionId, Object... keysAndValues) {
        JSONObject request = MTOAccountState.json(keysAndValues);
        // The question id is added to the caller's key/value pairs to form the request.
        MTOExamStore.put(request, "id", questionId);
        return change(m, "udb/setMarks", request);
    }

    /** A question is noted while its note has text or its highlight JSON has ranges. */
    static int setNote(MTOManagerState m, int questionId, String note, String highlight) {
        // A note of only whitespace does not count as noted.
        boolean noted = note != null && note.trim().length() > 0;
        JSONObject ranges = highlight == null || highlight.isEmpty() ? new JSONObject() : MTOLocalStore.toJson(highlight);
        // The highlight JSON is an object of arrays; any non-empty array makes the question noted
        // even with no note text.
        for (int i = 0; ranges.names() != null && i < ranges.names().length(); i++) {
            JSONArray list = ranges.optJSONArray(ranges.names().optString(i));
            noted |= list != null && list.length() > 0;
        }
        return setMark(m, questionId, "noted", noted, "note", note == null ? "" : note, "highlight", highlight == null ? "" : highlight);
    }

    static int setSettings(MTOManagerState m, JSONObject param) {
        return change(m, "udb/setSettings", MTOAccountState.json("param", param));
    }

    static synchronized int uploadWrongs(MTOManagerState m, MTOInteger marked) {
        m.errors.clear();
        JSONArray questions = new JSONArray();
        List<JSONObject> dirty = new ArrayList<>();
        // Each question flagged wrongsDirty is sent with its whole wrongs object; marked gets how
        // many were sent.
        for (JSONObject question : questions(m.store))
            if (question.optBoolean("wrongsDirty")) {
                dirty.add(question);
                questions.put(MTOAccountState.json("id", question.optInt("id"), "wrongs", question.optJSONObject("wrongs")));
            }
        marked.value = dirty.size();
        // With nothing to send, no server call is made and marked is 0.
        if (dirty.isEmpty())
            return 0;
        if (call(m, "udb/uploadWrongs", MTOAccountState.json("questions", questions)) == null)
            return failed(m);
        for (JSONObject question : dirty) {
            JSONObject now = question(m.store, question.optInt("id"));
            // The flag is cleared only when the stored wrongs still match what was sent, compared
            // as JSON text; an answer recorded while the upload ran changes wrongs, so the flag
            // stays and it is sent next time.
            if (now != null && String.valueOf(now.opt("wrongs")).equals(String.valueOf(question.opt("wrongs")))) {
                now.remove("wrongsDirty");
                m.store.putRecord(QUESTION, now.optString("id"), now.optString("categoryId"), now);
            }
        }
        return 0;
    }

    static int unuploadedWrongs(MTOLocalStore store) {
        // Counts question records that still carry the wrongsDirty flag.
        return store.countFlagged(QUESTION, null, "wrongsDirty");
    }

    static long[] search(MTOLocalStore store, String keyword) {
        // Matching is a case-insensitive substring test against text(); an empty or null keyword
        // matches every question.
        String word = keyword == null ? "" : keyword.trim().toLowerCase();
        List<JSONObject> nos = new ArrayList<>();
        for (JSONObject question : questions(store))
            if (text(question).toLowerCase().contains(word))
                nos.addAll(questionNos(question));
        return handles(nos);
    }

    static long summary(MTOLocalStore store, int questionId, int questionNo) {
        JSONObject question = question(store, questionId);
        // An unknown question gives handle 0.
        if (question == null)
            return 0;
        JSONObject category = category(store, question.optInt("categoryId"));
        JSONObject sub = subQuestion(question, questionNo);
        // descText comes from text() over a one-sub-question wrapper, so it holds only that
        // sub-question's text, or "" when the number is not found.
        JSONObject one = MTOAccountState.json("questions", new JSONArray().put(sub == null ? new JSONObject() : sub));
        return handle(MTOAccountState.json("questionId", questionId, "questionNo", questionNo,
                "categoryId", question.optInt("categoryId"),
                "categoryTitle", category == null ? "" : category.optString("title"),
                "difficultyLevel", question.optInt("difficultyLevel"), "mastered", question.optBoolean("mastered"),
                "noted", question.optBoolean("noted"), "descText", text(one)));
    }

    /** Total, storage, own, noted, mastered, wronged and favorited counts of bank questions. */
    static int statistics(MTOLocalStore store, MTOInteger total, MTOLong storage, MTOInteger own, MTOInteger noted,
                          MTOInteger mastered, MTOInteger wronged, MTOInteger favorited) {
        List<JSONObject> questions = questions(store);
        total.value = questions.size();
        storage.value = 0;
        own.value = noted.value = mastered.value = wronged.value = favorited.value = 0;
        for (JSONObject question : questions) {
            // Storage is the summed size of each question's media folder as MTOExamStore.storage
            // measures it.
            storage.value += MTOExamStore.storage(folder(store, question.optInt("id")));
            own.value += question.optInt("originType") == ORIGIN_OWN ? 1 : 0;
            noted.value += question.optBoolean("noted") ? 1 : 0;
            mastered.value += question.optBoolean("mastered") ? 1 : 0;
            // A question counts once as wronged when any of its sub-questions is wronged.
            wronged.value += wronged(question) ? 1 : 0;
            favorited.value += question.optBoolean("favorited") ? 1 : 0;
        }
        return 0;
    }

    static long[] subCategories(MTOLocalStore store, int parentId) {
        List<JSONObject> list = new ArrayList<>();
        // Row 0 is the uncategorised row and is never listed as a sub-category; parentId 0 gives
        // the top-level categories.
        for (JSONObject row : new Tree(store).rows)
            if (row.optInt("id") != 0 && row.optInt("parentId") == parentId)
                list.add(row);
        return handles(list);
    }

    static int category(MTOLocalStore store, int id, MTOLong handle) {
        // The handle is to the tree row, which adds level, parentIds, hasSub, questionCount and
        // the folded and selected flags to the category's fields.
        JSONObject row = new Tree(store).row(id);
        handle.value = handle(row);
        return row != null ? 1 : 0;
    }

    /** 0 with the parent's id and title (0 and "" at the top level), -1 for an unknown category. */
    static int parent(MTOLocalStore store, int id, MTOInteger parentId, MTOString parentTitle) {
        JSONObject category = category(store, id);
        // A parentId that names no stored category also gives 0 and "".
        JSONObject parent = category == null ? null : category(store, category.optInt("parentId"));
        parentId.value = parent == null ? 0 : parent.optInt("id");
        parentTitle.value = parent == null ? "" : parent.optString("title");
        return category == null ? -1 : 0;
    }

    static int subQuestion(MTOLocalStore store, int questionId, int questionNo, MTOLong handle) {
        JSONObject sub = subQuestion(question(store, questionId), questionNo);
        // Returns 0 with handle 0 when either the question or the sub-question number is unknown.
        handle.value = handle(sub);
        return sub != null ? 1 : 0;
    }

    static int properties(MTOLocalStore store, int questionId, MTOInteger categoryId, MTOInteger difficultyLevel,
                          MTOInteger originType, MTOString examServerId, MTOInteger isMine, MTOInteger examQuestionNo) {
        JSONObject question = question(store, questionId);
        JSONObject origin = question == null ? new JSONObject() : question.optJSONObject("origin");
        origin = origin == null ? new JSONObject() : origin;
        // For an unknown question every out-value stays 0 or "" and the method returns 0.
        categoryId.value = question == null ? 0 : question.optInt("categoryId");
        difficultyLevel.value = question == null ? 0 : question.optInt("difficultyLevel");
        originType.value = question == null ? 0 : question.optInt("originType");
        examServerId.value = origin.optString("examServerId");
        // isMine is 1 only for questions whose originType is ORIGIN_OWN.
        isMine.value = question != null && question.optInt("originType") == ORIGIN_OWN ? 1 : 0;
        examQuestionNo.value = origin.optInt("questionNo");
        return question != null ? 1 : 0;
    }

    /** 0 when the question is in the bank, with its noted flag, note and highlight JSON. */
    static int noted(MTOLocalStore store, int questionId, MTOInteger noted, MTOString note, MTOString highlight) {
        JSONObject question = question(store, questionId);
        noted.value = question != null && question.optBoolean("noted") ? 1 : 0;
        note.value = question == null ? "" : question.optString("note");
        highlight.value = question == null ? "" : question.optString("highlight");
        return question == null ? -1 : 0;
    }

    /** The local exam whose server id is serverId (1), else 0. */
    static int originExam(MTOLocalStore store, String serverId, MTOLong handle, MTOInteger isDeleted) {
        handle.value = 0;
        isDeleted.value = 0;
        // Returns the first local exam record whose serverId equals the given non-empty one; null
        // or empty never matches.
        for (JSONObject exam : store.records("exam", null, Integer.MAX_VALUE))
            if (serverId != null && serverId.length() > 0 && serverId.equals(exam.optString("serverId"))) {
                MTOExamStore.bind(exam);
                handle.value = handle(exam);
                return 1;
            }
        return 0;
    }

    /** The published exam a question came from, as the server knows it (1), else 0 with the error. */
    static int serverOriginExam(MTOManagerState m, String serverId, MTOLong handle, MTOInteger errorCode) {
        m.errors.clear();
        JSONObject answer = call(m, "exams/get", MTOAccountState.json("serverId", serverId == null ? "" : serverId));
        JSONObject exam = answer == null ? null : answer.optJSONObject("exam");
        handle.value = handle(exam);
        // On success errorCode is 0; an answer without an exam also leaves handle 0 and errorCode
        // 0 while returning 0.
        errorCode.value = answer == null ? new MTOError(m.errors.handle()).getErrorCode() : 0;
        return exam != null ? 1 : 0;
    }

    /** Whether question no of a local exam was added to the bank. */
    static boolean isInBank(MTOLocalStore store, String examId, int questionNo) {
        // An id like "udb42" is a bank question's own examId, as subQuestion sets it, so it is in
        // the bank when question 42 exists.
        if (examId != null && examId.matches("udb\\d+"))
            return question(store, Integer.parseInt(examId.substring(3))) != null;
        JSONObject exam = store.getRecord("exam", examId == null ? "" : examId);
        String serverId = exam == null ? "" : exam.optString("serverId");
        for (JSONObject question : questions(store)) {
            JSONObject origin = question.optJSONObject("origin");
            // Otherwise a bank question matches by its origin's local examId, or by the exam's
            // server id, so a copy made from the public version of the same published exam also
            // counts.
            if (origin != null && origin.optInt("questionNo") == questionNo && (origin.optString("examId").equals(examId)
                    || serverId.length() > 0 && origin.optString("examServerId").equals(serverId)))
                return true;
        }
        return false;
    }

    static int deleteAll(MTOLocalStore store) {
        // Clears only the local questions, categories and bank media folder; no server call is
        // made.
        for (String id : store.ids(QUESTION, null, Integer.MAX_VALUE))
            store.deleteRecord(QUESTION, id);
        for (String id : store.ids(CATEGORY, null, Integer.MAX_VALUE))
            store.deleteRecord(CATEGORY, id);
        MTOExamStore.deleteFiles(root(store));
        return 0;
    }

    static List<JSONObject> questionsWhere(MTOLocalStore store, String flag, boolean uncategorized) {
        Tree tree = new Tree(store);
        List<JSONObject> list = new ArrayList<>();
        // uncategorized takes row 0's questions, those whose category is not a known one; the flag
        // is tested as a boolean field of the question record, and a null flag keeps all.
        for (JSONObject question : uncategorized ? tree.questionsOf(tree.rows.get(0)) : tree.questions)
            if (flag == null || question.optBoolean(flag))
                list.add(question);
        return list;
    }

    static int mainDescHeight(MTOLocalStore store, int questionId, int orientation, MTOFloat height, MTOFloat imageHeight) {
        // One setting per question and orientation, for example "udbMainDescHeight.12.1"; without
        // it both heights are 0 and the method returns 0.
        String value = store.getSetting("udbMainDescHeight." + questionId + "." + orientation);
        JSONObject saved = value == null ? new JSONObject() : MTOLocalStore.toJson(value);
        height.value = (float) saved.optDouble("height", 0);
        imageHeight.value = (float) saved.optDouble("imageHeight", 0);
        return value != null ? 1 : 0;
    }

    static int setMainDescHeight(MTOLocalStore store, int questionId, int orientation, float height, float imageHeight) {
        // Heights are saved as JSON doubles and read back as floats by mainDescHeight.
        store.setSetting("udbMainDescHeight." + questionId + "." + orientation,
                MTOAccountState.json("height", (double) height, "imageHeight", (double) imageHeight).toString());
        return 0;
    }

    /** An editing session of a bank question (items as MTOExamEditing's), media under exams/<session id>/. */
    static JSONObject editSession(MTOLocalStore store, JSONObject question) {
        // The session works on a copy of the question's sub-questions in an exam with no sections,
        // so edits do not touch the bank record until saveEdit succeeds.
        JSONObject exam = MTOAccountState.json("id", "udbedit" + MTOExamStore.newId(), "sections", new JSONArray(),
                "questions", question == null ? new JSONArray() : MTOExamStore.copy(question).optJSONArray("questions"));
        JSONObject session = MTOExamEditing.sessionOf(exam);
        for (String key : new String[]{"categoryId", "difficultyLevel", "originType", "hasMaterial"})
            MTOExamStore.put(session, key, question == null ? 0 : question.opt(key));
        MTOExamStore.put(session, "questionId", question == null ? 0 : question.optInt("id"));
        if (question != null) {
            // The question's media files are copied into the session's own folder, so the bank
            // folder stays untouched while editing.
            File from = folder(store, question.optInt("id"));
            File to = MTOExamStore.mediaFolder(store, session.optString("id"));
            File[] files = from.listFiles();
            to.mkdirs();
            for (int i = 0; files != null && i < files.length; i++)
                try {
                    // Files.copy without options fails when the target name already exists; that
                    // surfaces as IllegalStateException.
                    Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
        }
        return session;
    }

    static int newEdit(MTOLocalStore store, int categoryId, int difficultyLevel, boolean hasMaterial, MTOLong handle) {
        JSONObject session = editSession(store, null);
        MTOExamStore.put(session, "categoryId", categoryId);
        MTOExamStore.put(session, "difficultyLevel", difficultyLevel);
        MTOExamStore.put(session, "hasMaterial", hasMaterial);
        // A new session starts with one empty item at position 0; mainDescMode 1 marks it as
        // having material.
        JSONObject item = MTOExamEditing.newItem(session, false);
        MTOExamStore.put(item, "mainDescMode", hasMaterial ? 1 : 0);
        MTOExamEditing.insert(session, 0, item, new MTOInteger());
        handle.value = handle(session);
        return 1;
    }

    static int getEdit(MTOLocalStore store, int questionId, MTOLong handle) {
        JSONObject question = question(store, questionId);
        handle.value = question == null ? 0 : handle(editSession(store, question));
        return question != null ? 1 : 0;
    }

    /** Sends the edited (or new, own) question to the server with its media. */
    static int saveEdit(MTOManagerState m, JSONObject session) {
        m.errors.clear();
        JSONArray items = MTOExamEditing.items(session);
        // Any invalid item fails the save as a bad request before the server is called.
        for (int i = 0; i < items.length(); i++)
            if (!MTOExamEditing.isValid(items.optJSONObject(i), false))
                return m.errors.fail(MTOError.MTRetCode_Http_Bad_Request, 0, "");
        JSONArray subs = MTOExamEditing.examOf(session).optJSONArray("questions");
        for (int i = 0; i < subs.length(); i++)
            subs.optJSONObject(i).remove("examId");
        JSONObject question = MTOAccountState.json("categoryId", session.optInt("categoryId"),
                "difficultyLevel", session.optInt("difficultyLevel"), "hasMaterial", session.optBoolean("hasMaterial"),
                "questions", subs, "media", media(subs, MTOExamStore.mediaFolder(m.store, session.optString("id"))));
        // An existing question keeps its id so the server updates it; a new one is marked
        // ORIGIN_OWN instead.
        if (session.optInt("questionId") != 0)
            MTOExamStore.put(question, "id", session.optInt("questionId"));
        else
            MTOExamStore.put(question, "originType", ORIGIN_OWN);
        int ret = change(m, "udb/saveQuestion", MTOAccountState.json("question", question));
        // On success the session is marked unmodified and its temporary media folder is deleted;
        // on failure both are kept so the save can be retried.
        if (ret == 0) {
            MTOExamStore.put(session, "isModified", false);
            MTOExamStore.deleteFiles(MTOExamStore.mediaFolder(m.store, session.optString("id")));
        }
        return ret;
    }

    /** The questions as one HTML page; media as "<id>/<file>" under the bank's root folder. */
    static int html(MTOLocalStore store, long[] noHandles, boolean withAnswers, String tCorrectAnswer,
                    String tExplanation, String tNote, String tMastered, MTOString html) {
        StringBuilder out = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        int n = 0;
        String lastMain = null;
        // Each handle names a pair from questionNo(); pairs whose question or sub-question no
        // longer exists are skipped and use no number.
        for (long handle : noHandles) {
            JSONObject no = json(handle);
            JSONObject question = question(store, no.optInt("questionId"));
            JSONObject sub = subQuestion(question, no.optInt("questionNo"));
            if (sub == null)
                continue;
            String prefix = question.optInt("id") + "/";
            String main = question.optInt("id") + "m" + sub.optString("mainId");
            // Material is printed once for consecutive sub-questions sharing a mainId, so subs
            // 12/1 and 12/2 with mainId "a" (key "12ma") show it only above the first.
            if (sub.optString("mainId").length() > 0 && !main.equals(lastMain))
                descs(out, MTOExamStore.array(sub, "mainDescs"), prefix, "");
            lastMain = main;
            out.append("<div class=\"question\">");
            // n counts only printed questions, so numbering stays continuous.
            descs(out, MTOExamStore.array(sub, "descs"), prefix, ++n + ". ");
            JSONArray options = MTOExamStore.array(sub, "optionDescs");
            for (int i = 0; i < options.length(); i++)
                descs(out, new JSONArray().put(options.optJSONObject(i)), prefix,
                        MTOExamStore.optionLabel(0, options.optJSONObject(i).optInt("no")) + ". ");
            JSONArray matching = MTOExamStore.array(sub, "matchingDescs");
            for (int i = 0; i < matching.length(); i++)
                descs(out, new JSONArray().put(matching.optJSONObject(i)), prefix, matching.optJSONObject(i).optInt("no") + ". ");
            if (withAnswers) {
                JSONArray answers = MTOExamStore.array(sub, "answers");
                StringBuilder correct = new StringBuilder();
                // With options, answers are option numbers shown as labels and joined with no
                // separator; a correction question keeps its answers as text.
                boolean choice = options.length() > 0 && sub.optInt("type") != MTOQuestion.MTQuestionType_Correction;
                for (int i = 0; i < answers.length(); i++) {
                    String answer = answers.optJSONObject(i).optString("answer");
                    // True/false answers show a check mark for "T" and a cross for anything else;
                    // an empty choice answer is read as option 0.
                    if (sub.optInt("type") == MTOQuestion.MTQuestionType_TrueFalse)
                        answer = "T".equals(answer) ? "\u2713" : "\u2717";
                    else if (choice)
                        answer = MTOExamStore.optionLabel(0, Integer.parseInt(answer.isEmpty() ? "0" : answer));
                    // Text answers are joined with "; ", so "cat" and "dog" show as "cat; dog".
                    correct.append(i > 0 ? (choice ? "" : "; ") : "").append(escape(answer));
                }
                out.append("<p><b>").append(escape(tCorrectAnswer)).append(":</b> ").append(correct).append("</p>");
                if (MTOExamStore.array(sub, "explanationDescs").length() > 0) {
                    out.append("<p><b>").append(escape(tExplanation)).append(":</b></p>");
                    descs(out, MTOExamStore.array(sub, "explanationDescs"), prefix, "");
                }
            }
            // A note is shown only when the question is noted and the note has text.
            if (question.optBoolean("noted") && question.optString("note").length() > 0)
                out.append("<p><b>").append(escape(tNote)).append(":</b> ").append(escape(question.optString("note"))).append("</p>");
            if (question.optBoolean("mastered"))
                out.append("<p><i>").append(escape(tMastered)).append("</i></p>");
            out.append("</div>");
        }
        html.value = out.append("</body></html>").toString();
        return 0;
    }

    private static void descs(StringBuilder out, JSONArray descs, String prefix, String label) {
        // The label is escaped, but text descs are appended unescaped, so markup in them renders
        // as HTML.
        out.append("<div>").append(escape(label));
        for (int i = 0; i < descs.length(); i++) {
            JSONObject desc = descs.optJSONObject(i);
            int type = desc.optInt("type");
            // Images point at prefix plus url; any other desc type is shown as its title in
            // brackets, falling back to its url.
            if (type == MTOQuestion.MTDescType_Text)
                out.append(desc.optString("text"));
            else if (type == MTOQuestion.MTDescType_Image)
                out.append("<img src=\"").append(escape(prefix + desc.optString("url"))).append("\" style=\"max-width:100%\"/>");
            else
                out.append(" [").append(escape(desc.optString("title", desc.optString("url")))).append("] ");
        }
        out.append("</div>");
    }

    private static String escape(String text) {
        // & is replaced first so the entities added after it are not escaped again; "a<b" becomes
        // "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A container (MTOExamGeneralQuestionContainer) over the filtered questions; an entry's no is its position. */
    static long container(Filter filter) {
        // fromUDB marks the container as built from bank questions; sectionNo -1 in every group
        // means no sections.
        JSONObject container = MTOAccountState.json("examId", "", "fromUDB", true, "sectionTitles", new JSONArray());
        JSONArray groups = MTOExamStore.array(container, "groups");
        int n = 0;
        for (JSONObject question : filter.filtered()) {
            JSONArray subs = MTOExamStore.array(question, "questions");
            // n runs across all sub-questions of all filtered questions, so an entry's no is its
            // overall position starting at 0.
            for (int i = 0; i < subs.length(); i++, n++) {
                JSONObject sub = subs.optJSONObject(i);
                // Sub-questions are grouped by general type and answer count; the first
                // sub-question of each kind sets the group's scores.
                String key = "-1_" + MTOExamDerived.generalType(sub) + "_" + MTOExamDerived.answerCount(sub);
                JSONObject group = null;
                for (int g = 0; g < groups.length(); g++)
                    if (groups.optJSONObject(g).optString("key").equals(key))
                        group = groups.optJSONObject(g);
                if (group == null)
                    groups.put(group = MTOAccountState.json("key", key, "sectionNo", -1, "type", MTOExamDerived.generalType(sub),
                            "answerCount", MTOExamDerived.answerCount(sub), "questionScore", sub.optDouble("score", 0),
                            "eachScore", sub.optDouble("score", 0), "eachPartScore", sub.optDouble("partScore", 0)));
                MTOExamStore.array(group, "questions").put(MTOAccountState.json("no", n, "questionId", question.optInt("id"),
                        "questionNo", sub.optInt("no"), "wronged", wrongInfo(question, sub.optInt("no")).optBoolean("wronged"),
                        "favorited", question.optBoolean("favorited"), "noted", question.optBoolean("noted"),
                        "mastered", question.optBoolean("mastered")));
            }
        }
        MTOExamDerived.filter(container);
        return handle(container);
    }

    static JSONObject entry(JSONObject container, int no) {
        // Searches the group MTOExamDerived.groupOf gives for no; an unmatched no yields an empty
        // object, so its ids read as 0.
        JSONArray entries = MTOExamStore.array(MTOExamDerived.groupOf(container, no), "questions");
        for (int i = 0; i < entries.length(); i++)
            if (entries.optJSONObject(i).optInt("no") == no)
                return entries.optJSONObject(i);
        return new JSONObject();
    }

    /** The bank question numbers of the container's random picks. */
    static long[] randomNos(JSONObject container) {
        List<JSONObject> nos = new ArrayList<>();
        // Each random pick's entry is turned back into its (questionId, questionNo) pair.
        for (int no : MTOExamDerived.randomNoes(container, false))
            nos.add(questionNo(entry(container, no).optInt("questionId"), entry(container, no).optInt("questionNo")));
        return handles(nos);
    }

    /** A custom test of the container's random picks, as MTOExamDerived.customTest makes one from exams; origins "udb<id>". */
    static int customTest(MTOManagerState m, JSONObject container, String title, String desc, int duration,
                          float passScore, boolean random, int answerMode, int volumeNo, MTOString examId) {
        String id = MTOExamStore.newId(m.store);
        File media = MTOExamStore.mediaFolder(m.store, id);
        JSONArray questions = new JSONArray();
        // Picks whose bank question or sub-question is gone are skipped; the rest are copied and
        // renumbered from 0 in pick order.
        for (int no : MTOExamDerived.randomNoes(container, false)) {
            JSONObject bank = question(m.store, entry(container, no).optInt("questionId"));
            JSONObject sub = bank == null ? null : MTOExamStore.question(bank, entry(container, no).optInt("questionNo"));
            if (sub == null)
                continue;
            sub = MTOExamStore.copy(sub);
            JSONObject origin = bank.optJSONObject("origin");
            // The origin points at the bank question as "udb<id>", which isInBank recognises, and
            // keeps the exam title the bank question came from.
            MTOExamStore.put(sub, "origin", MTOAccountState.json("examId", "udb" + bank.optInt("id"), "questionNo", sub.optInt("no"),
                    "examTitle", origin == null ? "" : origin.optString("examTitle"), "sectionTitle", ""));
            MTOExamStore.put(sub, "no", questions.length());
            MTOExamStore.put(sub, "sectionNo", -1);
            // mainId is prefixed per bank question, so question 7's "m1" becomes "udb7_m1" and
            // material from different bank questions never merges.
            if (!sub.optString("mainId").isEmpty())
                MTOExamStore.put(sub, "mainId", "udb" + bank.optInt("id") + "_" + sub.optString("mainId"));
            JSONObject group = MTOExamDerived.groupOf(container, no);
            // Each question is rescored with its container group's per-question and per-part
            // scores.
            MTOExamDerived.rescore(sub, (float) group.optDouble("eachScore", 0), (float) group.optDouble("eachPartScore", 0));
            questions.put(sub);
            // All of the bank question's media files are copied into the new exam's media folder,
            // not only those its descs name.
            File[] files = folder(m.store, bank.optInt("id")).listFiles();
            media.mkdirs();
            for (int i = 0; files != null && i < files.length; i++)
                MTOExamEditing.copyFile(files[i], new File(media, files[i].getName()));
        }
        if (questions.length() == 0)
            return MTOExamDerived.save(m.store, null, examId);
        JSONObject exam = MTOAccountState.json("id", id, "title", title, "version", "1.0", "desc", desc, "duration", duration,
                "optionNoType", MTOExam.MTExamOptionNoType_ABC, "author", m.account.user().optString("name"),
                "authorId", m.account.user().optString("userId"), "sourceType", MTOExamManager.MTExamSourceType_Local,
                "folderId", MTOExamLibrary.CUSTOM_TEST_FOLDER, "randomQuestions", random, "hasScore", true,
                "hasSection", false, "isCustomTest", true, "sections", new JSONArray(), "questions", questions);
        int ret = MTOExamDerived.save(m.store, exam, examId);
        // The custom test record is keyed by the new exam id and starts with an empty origins
        // list.
        m.store.putRecord("customTest", id, "", MTOAccountState.json("examId", id, "volumeNo", volumeNo,
                "randomQuestions", random, "passScore", passScore, "answerMode", answerMode, "created", MTOExamStore.now(),
                "origins", new JSONArray()));
        return ret;
    }

    /**
     * The question bank's part of an answering session (an MTOUDBASInterface handle is an
     * MTOAnswerSheet.Source holding it): the bank question numbers, the source options from the
     * bank's settings, marks and answer results. Item keys are "<questionId>_<questionNo>"
     * (key(question)); a plain number is read as an index.
     */
    static final class Session {
        final MTOManagerState manager;
        /**
         * The source options object passed in; the constructor writes the bank's answer settings
         * into it.
         */
        final JSONObject option;
        final List<JSONObject> nos = new ArrayList<>();

        Session(MTOManagerState manager, JSONObject option, long[] questionNoHandles) {
            this.manager = manager;
            this.option = option;
            // Bank settings become the option keys that answered() reads: autoAddWrongs,
            // AAWContTimes from the wrong-in-a-row limit, ARWContTimes from the correct-in-a-row
            // limit.
            JSONObject param = param(manager.store);
            MTOExamStore.put(option, "autoAddWrongs", param.optBoolean("autoAddWrongs"));
            MTOExamStore.put(option, "AAWContTimes", param.optInt("limitContWrongTimes"));
            MTOExamStore.put(option, "ARWContTimes", param.optInt("limitContCorrectTimes"));
            // Each pair is copied from its handle, so later changes to the handle's object do not
            // reach the session.
            for (long handle : questionNoHandles)
                nos.add(MTOExamStore.copy(json(handle)));
        }

        static String key(JSONObject question) {
            return question.optInt("udbQuestionId") + "_" + question.optInt("no");
        }

        JSONObject questionNo(String key) {
            // "2" selects the third pair by index, "12_1" the pair with questionId 12 and
            // questionNo 1; non-numeric parts or other shapes give null.
            String[] parts = key == null ? new String[0] : key.split("_");
            try {
                if (parts.length == 1)
                    return Tree.at(nos, Integer.parseInt(parts[0]));
                for (JSONObject no : nos)
                    if (parts.length == 2 && no.optInt("questionId") == Integer.parseInt(parts[0])
                            && no.optInt("questionNo") == Integer.parseInt(parts[1]))
                        return no;
            } catch (NumberFormatException e) {
                return null;
            }
            return null;
        }

        /** The session's questions in order (question shape, with examId "udb<id>" and udbQuestionId). */
        List<JSONObject> questions() {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject no : nos) {
                // Pairs whose question or sub-question no longer exists are skipped, so list
                // positions can differ from positions in nos.
                JSONObject sub = subQuestion(question(manager.store, no.optInt("questionId")), no.optInt("questionNo"));
                if (sub != null)
                    list.add(sub);
            }
            return list;
        }

        File mediaFolder(JSONObject question) {
            return folder(manager.store, question.optInt("udbQuestionId"));
        }

        JSONObject wrongInfo(JSONObject no) {
            JSONObject question = question(manager.store, no.optInt("questionId"));
            // The info is copied so adding questionId and questionNo does not write into the
            // stored record.
            JSONObject info = question == null ? new JSONObject() : MTOExamStore.copy(MTOUDBStore.wrongInfo(question, no.optInt("questionNo")));
            MTOExamStore.put(info, "questionId", no.optInt("questionId"));
            MTOExamStore.put(info, "questionNo", no.optInt("questionNo"));
            return info;
        }

        /** The marks of a session question in the shape of a "questionMark" record. */
        JSONObject mark(JSONObject question) {
            JSONObject bank = question(manager.store, question.optInt("udbQuestionId"));
            JSONObject mark = new JSONObject();
            if (bank == null)
                return mark;
            // Marks favorited, noted, mastered, note and highlight are question-wide; wronged and
            // the wrong and correct counts come from this sub-question's entry.
            JSONObject info = MTOUDBStore.wrongInfo(bank, question.optInt("no"));
            for (String key : new String[]{"favorited", "noted", "mastered"})
                MTOExamStore.put(mark, key, bank.optBoolean(key));
            MTOExamStore.put(mark, "note", bank.optString("note"));
            MTOExamStore.put(mark, "highlight", bank.optString("highlight"));
            MTOExamStore.put(mark, "wronged", info.optBoolean("wronged"));
            MTOExamStore.put(mark, "wrongCount", info.optInt("wrongTimes"));
            MTOExamStore.put(mark, "correctCount", info.optInt("correctTimes"));
            return mark;
        }

        /**
         * wronged is kept locally until uploaded; favorited / mastered / noted were already sent by
         * the screen (udbSetQuestionFavorited, udbUpdateQuestionMastered, udbSetQuestionNoted).
         */
        int setMark(JSONObject question, String flag, boolean value) {
            JSONObject bank = question(manager.store, question.optInt("udbQuestionId"));
            // An unknown bank question gives -1.
            if (bank == null)
                return -1;
            // Only wronged is written here; other flags are accepted and return 0 without a
            // change.
            if (flag.equals("wronged"))
                putWrongInfo(bank, question.optInt("no"), "wronged", value);
            return 0;
        }

        /**
         * An answer's result (answerResult "0" correct, "1" wrong, appended to the question's
         * history): a wrong answer adds the question to the wrongs after AAWContTimes
         * wrong answers in a row (autoAddWrongs), ARWContTimes correct answers in a row remove it.
         */
        void answered(JSONObject question, boolean correct, String answerResult) {
            JSONObject bank = question(manager.store, question.optInt("udbQuestionId"));
            if (bank == null)
                return;
            int no = question.optInt("no");
            JSONObject info = MTOUDBStore.wrongInfo(bank, no);
            // inRow grows while results repeat and restarts at 1 when the result flips or on the
            // first answer (no lastCorrect yet).
            int inRow = correct == info.optBoolean("lastCorrect") && info.has("lastCorrect") ? info.optInt("inRow") + 1 : 1;
            boolean wronged = info.optBoolean("wronged");
            // With AAWContTimes 2, a wrong answer (inRow 1) changes nothing and the next wrong
            // (inRow 2) adds the question; a limit of 0 or less acts as 1.
            if (!correct && option.optBoolean("autoAddWrongs") && inRow >= Math.max(1, option.optInt("AAWContTimes")))
                wronged = true;
            // An ARWContTimes of 0 or less never removes; otherwise, with 3, the third correct
            // answer in a row removes the question. When neither rule fires, wronged keeps its
            // previous value.
            if (correct && option.optInt("ARWContTimes") > 0 && inRow >= option.optInt("ARWContTimes"))
                wronged = false;
            // Counters, last result, streak and the appended result history are all written in one
            // put.
            putWrongInfo(bank, no, "correctTimes", info.optInt("correctTimes") + (correct ? 1 : 0), "wrongTimes",
                    info.optInt("wrongTimes") + (correct ? 0 : 1), "lastCorrect", correct, "inRow", inRow,
                    "answerResult", info.optString("answerResult") + answerResult, "wronged", wronged);
        }

        private void putWrongInfo(JSONObject bank, int no, Object... keysAndValues) {
            // Creates the wrongs object and the sub-question's entry when missing, then sets each
            // key/value pair given.
            JSONObject wrongs = bank.optJSONObject("wrongs");
            if (wrongs == null)
                MTOExamStore.put(bank, "wrongs", wrongs = new JSONObject());
            JSONObject info = wrongs.optJSONObject(String.valueOf(no));
            if (info == null)
                MTOExamStore.put(wrongs, String.valueOf(no), info = new JSONObject());
            for (int i = 0; i < keysAndValues.length; i += 2)
                MTOExamStore.put(info, (String) keysAndValues[i], keysAndValues[i + 1]);
            // The dirty flag and the record write make uploadWrongs send it and putQuestion keep
            // it on a download.
            MTOExamStore.put(bank, "wrongsDirty", true);
            manager.store.putRecord(QUESTION, bank.optString("id"), bank.optString("categoryId"), bank);
        }
    }

    /** The category tree behind MTOUDBFullQuestionCategory: rows in tree order, uncategorised first. */
    static final class Tree {
        /**
         * Rows in display order: row 0 for uncategorised questions, then each category followed
         * depth-first by its sub-categories.
         */
        final List<JSONObject> rows = new ArrayList<>();
        final List<JSONObject> questions;
        /**
         * Ids of stored categories; a question whose categoryId is not here belongs to row 0.
         */
        final Set<Integer> known = new HashSet<>();

        Tree(MTOLocalStore store) {
            List<JSONObject> categories = categories(store);
            questions = questions(store);
            for (JSONObject category : categories)
                known.add(category.optInt("id"));
            // Row 0 is synthetic, with id 0 and no parents.
            rows.add(MTOAccountState.json("id", 0, "parentId", 0, "title", "", "orderNo", 0, "level", 0,
                    "parentIds", "", "folded", false, "selected", false));
            addLevel(categories, 0, 0, "");
            // questionCount counts sub-questions, including those in sub-categories.
            for (JSONObject row : rows) {
                int count = 0;
                for (JSONObject question : questionsOf(row))
                    count += MTOExamStore.array(question, "questions").length();
                MTOExamStore.put(row, "questionCount", count);
            }
        }

        private void addLevel(List<JSONObject> categories, int parentId, int level, String parentIds) {
            // Children are added right after their parent in sorted category order; id 0 is
            // skipped because row 0 already uses it.
            for (JSONObject category : categories)
                if (category.optInt("parentId") == parentId && category.optInt("id") != 0) {
                    JSONObject row = MTOExamStore.copy(category);
                    MTOExamStore.put(row, "level", level);
                    MTOExamStore.put(row, "parentIds", parentIds);
                    MTOExamStore.put(row, "folded", false);
                    MTOExamStore.put(row, "selected", false);
                    rows.add(row);
                    int before = rows.size();
                    // parentIds lists the ancestors from the top, so category 9 under 5 under
                    // top-level 2 gets level 2 and parentIds "2,5".
                    addLevel(categories, category.optInt("id"), level + 1,
                            parentIds.isEmpty() ? String.valueOf(category.optInt("id")) : parentIds + "," + category.optInt("id"));
                    // hasSub is true when the recursion added any rows below this one.
                    MTOExamStore.put(row, "hasSub", rows.size() > before);
                }
        }

        /** Questions of a row and its sub categories (row 0: those in no known category). */
        List<JSONObject> questionsOf(JSONObject row) {
            Set<Integer> ids = new HashSet<>();
            int id = row.optInt("id");
            ids.add(id);
            // A row covers every row listing its id in parentIds; commas wrap both strings so id 1
            // does not match 12.
            if (id != 0)
                for (JSONObject other : rows)
                    if (("," + other.optString("parentIds") + ",").contains("," + id + ","))
                        ids.add(other.optInt("id"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject question : questions) {
                int categoryId = question.optInt("categoryId");
                // Row 0 takes questions whose categoryId is 0 or names no stored category.
                if (id == 0 ? !known.contains(categoryId) : ids.contains(categoryId))
                    list.add(question);
            }
            return list;
        }

        JSONObject row(int id) {
            for (JSONObject row : rows)
                if (row.optInt("id") == id)
                    return row;
            return null;
        }

        boolean visible(JSONObject row) {
            // A row is hidden when any of its ancestors is folded.
            for (String parent : row.optString("parentIds").split(","))
                if (!parent.isEmpty() && row(Integer.parseInt(parent)).optBoolean("folded"))
                    return false;
            return true;
        }

        List<JSONObject> unfolded() {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject row : rows)
                if (visible(row))
                    list.add(row);
            return list;
        }

        static JSONObject at(List<JSONObject> list, int index) {
            // An out-of-range index gives null instead of throwing.
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        List<JSONObject> selectedQuestions() {
            List<JSONObject> list = new ArrayList<>();
            Set<Integer> seen = new HashSet<>();
            // Selecting a parent also selects its children, whose questions overlap, so each
            // question id is added only once.
            for (JSONObject row : rows)
                if (row.optBoolean("selected"))
                    for (JSONObject question : questionsOf(row))
                        if (seen.add(question.optInt("id")))
                            list.add(question);
            return list;
        }

        static List<JSONObject> nos(List<JSONObject> questions, String flag) {
            List<JSONObject> nos = new ArrayList<>();
            for (JSONObject question : questions) {
                // A null flag or a question-level flag that is true takes every sub-question; for
                // "wronged" otherwise only sub-questions whose own entry is wronged are taken.
                if (flag == null || question.optBoolean(flag))
                    nos.addAll(questionNos(question));
                else if (flag.equals("wronged"))
                    for (JSONObject no : questionNos(question))
                        if (wrongInfo(question, no.optInt("questionNo")).optBoolean("wronged"))
                            nos.add(no);
            }
            return nos;
        }

        /** Selecting a row selects its sub categories too. */
        void select(JSONObject row, boolean selected) {
            MTOExamStore.put(row, "selected", selected);
            // Row 0 changes only itself, since no row lists 0 in its parentIds test here.
            for (JSONObject other : rows)
                if (row.optInt("id") != 0 && ("," + other.optString("parentIds") + ",").contains("," + row.optInt("id") + ","))
                    MTOExamStore.put(other, "selected", selected);
        }
    }

    /** The filter behind MTOUDBQuestionIdsFilter, over a list of bank questions. */
    static final class Filter {
        final List<JSONObject> questions;
        /**
         * null means any level; an empty array matches no question.
         */
        int[] difficultyLevels;
        /**
         * Each Boolean filter is skipped when null and otherwise must equal the question's flag.
         */
        Boolean mastered;
        Boolean noted;
        Boolean wronged;
        Boolean favorited;

        Filter(List<JSONObject> questions) {
            this.questions = questions;
        }

        void clear() {
            difficultyLevels = null;
            // Removes every constraint, so filtered() returns all questions.
            mastered = noted = wronged = favorited = null;
        }

        List<JSONObject> filtered() {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject question : questions) {
                boolean levelOk = difficultyLevels == null;
                for (int i = 0; !levelOk && i < difficultyLevels.length; i++)
                    levelOk = difficultyLevels[i] == question.optInt("difficultyLevel");
                if (levelOk && (mastered == null || mastered == question.optBoolean("mastered"))
                        && (noted == null || noted == question.optBoolean("noted"))
                        && (wronged == null || wronged == wronged(question))
                        && (favorited == null || favorited == question.optBoolean("favorited")))
                    list.add(question);
            }
            return list;
        }

        static int nosCount(List<JSONObject> questions) {
            // Counts sub-questions, not bank questions.
            return Tree.nos(questions, null).size();
        }

        /** All numbers of up to max questions picked at random. */
        List<JSONObject> random(int max) {
            List<JSONObject> list = filtered();
            Collections.shuffle(list);
            // max counts questions, not sub-questions: with 5 filtered and max 3, three shuffled
            // questions give all their sub-questions; a negative max gives none.
            return Tree.nos(list.subList(0, Math.max(0, Math.min(max, list.size()))), null);
        }
    }
}
