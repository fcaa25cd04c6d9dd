/*
 * Turns a stored exam record into an editable session whose "items" array holds section items and
 * question items in display order, lets callers change items and their descriptions by position,
 * and turns the session back into an exam record. Sessions and items are JSON objects that callers
 * reach through MTOHandleRegistry handles. Edits set an item's "modified" flag, which isModified
 * reads and setItemsUnmodified clears. open creates or recovers a session, saveDraft stores it as
 * a draft (plus a hidden preview for a new exam), and save or unsave ends it. The single-question
 * and single-part pairs edit a slice of a stored exam and write it back through
 * MTOExamUpdates.savePart.
 */
package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Exam editing sessions (MTOEditExam) and their items (MTOEditExamItem): an item is a section or a
 * question in the exam's stored question shape; numbers inside a session are 0-based positions
 * among the questions or among the sections.
 */
final class MTOExamEditing {
    /** A new exam's draft is also kept as a hidden exam here, so that it can be previewed. */
    static final String DRAFT_FOLDER = "~draft";

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private MTOExamEditing() {
    }

    static MTOLocalStore store() {
        // Wraps the shared database handle; mediaFolder and copyMedia use it for media paths and
        // new file ids.
        return MTOLocalStore.of(MTOLocalDB.getInstance().getInstanceHandle());
    }

    static JSONArray items(JSONObject session) {
        return MTOExamStore.array(session, "items");
    }

    /** The session's item at index under a new handle; 0 when there is none. */
    static long itemHandle(long sessionHandle, int index) {
        // optJSONObject gives null for a negative or too-large index, so a bad index yields handle
        // 0 rather than an exception.
        JSONObject item = items(MTOExamStore.json(sessionHandle)).optJSONObject(index);
        return item == null ? 0 : MTOHandleRegistry.put(item);
    }

    /** Puts the item of itemHandle at index of the session's items. */
    static void updateItem(long sessionHandle, long itemHandle, int index) {
        try {
            // A negative index makes org.json throw, which reaches the caller as
            // IllegalArgumentException.
            items(MTOExamStore.json(sessionHandle)).put(index, MTOExamStore.json(itemHandle));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** True when the session or one of its items is modified. */
    static boolean isModified(long sessionHandle) {
        // Items are checked first, so any modified item answers true without the session's own
        // flag being read.
        JSONArray items = items(MTOExamStore.json(sessionHandle));
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optBoolean("modified"))
                return true;
        return MTOExamStore.json(sessionHandle).optBoolean("modified");
    }

    /** Marks every item of the session as unmodified. */
    static void setItemsUnmodified(long sessionHandle) {
        // Only the items' flags are cleared; the session's own "modified" value is left as it is.
        JSONArray items = items(MTOExamStore.json(sessionHandle));
        for (int i = 0; i < items.length(); i++)
            MTOExamStore.put(items.optJSONObject(i), "modified", false);
    }

    static JSONObject newItem(JSONObject session, boolean isSection) {
        // A section gets only isSection and examId. A question starts as single choice with 4
        // options, 4 matching entries and 1 blank.
        JSONObject item = new JSONObject();
        MTOExamStore.put(item, "isSection", isSection);
        MTOExamStore.put(item, "examId", session.optString("id"));
        if (!isSection) {
            MTOExamStore.put(item, "type", MTOQuestion.MTQuestionType_SingleChoice);
            MTOExamStore.put(item, "optionsCount", 4);
            MTOExamStore.put(item, "matchingCount", 4);
            MTOExamStore.put(item, "blanksCount", 1);
        }
        return item;
    }

    /** Position of the n-th (0-based) question or section, or -1. */
    static int position(JSONObject session, boolean section, int no) {
        // The post-decrement counts down only on items of the wanted kind. For items [S, Q, Q, S,
        // Q] with section=false and no=2, the code skips Q at 1 (no becomes 1) and Q at 2 (no
        // becomes 0), skips S at 3, and returns 4 at the next Q.
        JSONArray items = items(session);
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optBoolean("isSection") == section && no-- == 0)
                return i;
        return -1;
    }

    /** How many questions (or sections) stand before position, plus the item itself when it is one. */
    static int count(JSONObject session, boolean section, int position) {
        JSONArray items = items(session);
        int n = 0;
        // The bound includes position itself and stops at the array end. For [S, Q, Q],
        // count(false, 2) is 2, and any position past the end counts every item of that kind.
        for (int i = 0; i <= position && i < items.length(); i++)
            n += items.optJSONObject(i).optBoolean("isSection") == section ? 1 : 0;
        return n;
    }

    static int numberAt(JSONObject session, int position) {
        JSONObject item = items(session).optJSONObject(position);
        // The result is the item's 0-based number among items of its own kind. For [S, Q, Q],
        // position 0 gives 0 (first section) and position 2 gives 1 (second question). A position
        // with no item counts questions.
        return count(session, item != null && item.optBoolean("isSection"), position) - 1;
    }

    static void insert(JSONObject session, int index, JSONObject item, MTOInteger newNo) {
        JSONArray items = items(session);
        // JSONArray cannot insert in the middle, so the items are copied to a list, the new item
        // is placed, and a rebuilt array replaces "items".
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            list.add(items.opt(i));
        // The index is clamped, so a negative index inserts first and a large one appends.
        index = Math.max(0, Math.min(index, list.size()));
        MTOExamStore.put(item, "examId", session.optString("id"));
        MTOExamStore.put(item, "modified", true);
        list.add(index, item);
        MTOExamStore.put(session, "items", new JSONArray(list));
        // newNo is read after the rebuilt array is stored, so it reflects the item's new position.
        newNo.value = numberAt(session, index);
    }

    static boolean isMulti(int type) {
        // For these types, score uses the question-level "score" rather than summing per-answer
        // scores.
        return type == MTOQuestion.MTQuestionType_MultipleChoice || type == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || type == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || type == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore;
    }

    static boolean isChoice(int type) {
        return isMulti(type) || type == MTOQuestion.MTQuestionType_SingleChoice
                || type == MTOQuestion.MTQuestionType_FixedSingleChoice;
    }

    static boolean isBlank(int type) {
        // For these types, sessionOf sets blanksCount to the number of stored answers.
        return type == MTOQuestion.MTQuestionType_FillInBlank || type == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank;
    }

    static void addAnswer(JSONObject item, String answer, float score) {
        // Appends one {answer, score} entry without checking for an equal answer already present,
        // and marks the item modified.
        JSONObject correct = new JSONObject();
        MTOExamStore.put(correct, "answer", answer);
        MTOExamStore.put(correct, "score", score);
        MTOExamStore.array(item, "answers").put(correct);
        MTOExamStore.put(item, "modified", true);
    }

    static float score(JSONObject item) {
        // Multiple-choice kinds return the item's own "score". Every other type sums its answers'
        // scores, and a missing score counts as 0, so answers scored 1.5 and 2 give 3.5.
        if (isMulti(item.optInt("type")))
            return (float) item.optDouble("score", 0);
        JSONArray answers = MTOExamStore.array(item, "answers");
        float total = 0;
        for (int i = 0; i < answers.length(); i++)
            total += (float) answers.optJSONObject(i).optDouble("score", 0);
        return total;
    }

    // Descriptions: key = descs | mainDescs | optionDescs | matchingDescs | explanationDescs; no = option no or 0.

    static List<JSONObject> descs(JSONObject item, String key, int no) {
        // Keeps the order of the key's array. optJSONObject hands back the stored objects
        // themselves, so changing a returned desc changes the item.
        List<JSONObject> list = new ArrayList<>();
        JSONArray descs = MTOExamStore.array(item, key);
        for (int i = 0; i < descs.length(); i++)
            if (descs.optJSONObject(i).optInt("no") == no)
                list.add(descs.optJSONObject(i));
        return list;
    }

    static JSONObject desc(JSONObject item, String key, int no, int descNo) {
        List<JSONObject> list = descs(item, key, no);
        // descNo is a position within the group of one "no", not the stored subNo. An out-of-range
        // value gives null.
        return descNo >= 0 && descNo < list.size() ? list.get(descNo) : null;
    }

    static File mediaFolder(JSONObject item) {
        // Depends on the item's examId, which newItem, insert and sessionOf all set.
        return MTOExamStore.mediaFolder(store(), item.optString("examId"));
    }

    /**
     * Returns 1 after filling type and text, or returns 0 with type 0 and text "" when no desc is
     * at that spot. Text descs give their text, and other media give the file's full path (or ""
     * without a url). An image with a url gives a JSON string instead: with width 120 it holds
     * "width":"120.0", because String.valueOf formats the double.
     */
    static int getDesc(JSONObject item, String key, int no, int descNo, MTOInteger type, MTOString text) {
        JSONObject desc = desc(item, key, no, descNo);
        type.value = desc == null ? 0 : desc.optInt("type");
        text.value = "";
        if (desc == null)
            return 0;
        String url = desc.optString("url");
        String path = url.isEmpty() ? "" : new File(mediaFolder(item), url).getPath();
        if (type.value == MTOQuestion.MTDescType_Text) {
            text.value = desc.optString("text");
        } else if (type.value == MTOQuestion.MTDescType_Image && !path.isEmpty()) {
            JSONObject image = new JSONObject();
            MTOExamStore.put(image, "src", path);
            MTOExamStore.put(image, "width", String.valueOf(desc.optDouble("width", 0)));
            MTOExamStore.put(image, "height", String.valueOf(desc.optDouble("height", 0)));
            text.value = image.toString();
        } else {
            text.value = path;
        }
        return 1;
    }

    static void setDesc(JSONObject item, JSONObject desc, int type, String text) {
        // For a non-text type, a non-empty text is a file path to be copied into the media folder.
        // If that copy fails, the desc is left untouched and the item is not marked modified.
        boolean media = type != MTOQuestion.MTDescType_Text && text != null && !text.isEmpty();
        String url = media ? copyMedia(item, text) : "";
        if (media && url.isEmpty())
            return;
        MTOExamStore.put(desc, "type", type);
        // A text desc keeps its text and loses any url. A media desc keeps only the url. A
        // non-text type with empty text clears both, which changeDescType relies on.
        MTOExamStore.put(desc, "text", type == MTOQuestion.MTDescType_Text ? text : "");
        MTOExamStore.put(desc, "url", url);
        if (type == MTOQuestion.MTDescType_Image && !desc.optString("url").isEmpty()) {
            android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
            // inJustDecodeBounds makes BitmapFactory read only the dimensions without decoding
            // pixels. On a file it cannot read, Android sets outWidth and outHeight to -1, and
            // those values are stored.
            size.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(new File(mediaFolder(item), desc.optString("url")).getPath(), size);
            MTOExamStore.put(desc, "width", size.outWidth);
            MTOExamStore.put(desc, "height", size.outHeight);
        }
        MTOExamStore.put(item, "modified", true);
    }

    /** Copies a picked or recorded file into the exam's media folder; returns its file name there. */
    static String copyMedia(JSONObject item, String path) {
        // A file already inside the media folder is reused by name without copying. The File
        // comparison is by path, so the same folder written another way is copied again.
        File source = new File(path);
        File folder = mediaFolder(item);
        if (source.getParentFile() != null && source.getParentFile().equals(folder))
            return source.getName();
        folder.mkdirs();
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // The new name keeps the text from the last dot, so "clip.m4a" becomes a fresh id plus
        // ".m4a". A name without a dot gets no extension.
        String extension = dot >= 0 ? name.substring(dot) : "";
        File target = new File(folder, MTOExamStore.newId(store()) + extension);
        // When the folder cannot be made or the copy fails, the result is "", which setDesc treats
        // as a failed copy.
        return copyFile(source, target) ? target.getName() : "";
    }

    static boolean copyFile(File source, File target) {
        // try-with-resources closes both streams. Any IOException, including a missing source,
        // returns false.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void updateDesc(JSONObject item, String key, int no, int descNo, int type, String text) {
        // A desc missing at descNo is inserted, clamped to the end of its group, instead of being
        // updated.
        JSONObject desc = desc(item, key, no, descNo);
        if (desc == null) {
            insertDesc(item, key, no, descNo, type, text);
            return;
        }
        setDesc(item, desc, type, text);
    }

    static void updateDescSize(JSONObject item, String key, int no, int descNo, String size, float value) {
        // size is used as the field name, such as the width or height that getDesc reads. Nothing
        // happens when the desc does not exist.
        JSONObject desc = desc(item, key, no, descNo);
        if (desc != null) {
            MTOExamStore.put(desc, size, value);
            MTOExamStore.put(item, "modified", true);
        }
    }

    static void insertDesc(JSONObject item, String key, int no, int descNo, int type, String text) {
        JSONObject desc = new JSONObject();
        MTOExamStore.put(desc, "no", no);
        // If setDesc bailed out on a failed media copy, the desc has no "type" and is not
        // inserted.
        setDesc(item, desc, type, text);
        if (!desc.has("type"))
            return;
        List<JSONObject> group = descs(item, key, no);
        // The insert spot is clamped to the group bounds, then replaceGroup writes the group back
        // and renumbers it.
        group.add(Math.max(0, Math.min(descNo, group.size())), desc);
        replaceGroup(item, key, no, group);
    }

    static void deleteDesc(JSONObject item, String key, int no, int descNo) {
        List<JSONObject> group = descs(item, key, no);
        // An out-of-range descNo leaves the item unchanged and unmarked.
        if (descNo >= 0 && descNo < group.size()) {
            group.remove(descNo);
            replaceGroup(item, key, no, group);
        }
    }

    static void changeDescType(JSONObject item, String key, int no, int descNo, int type) {
        // Switching to a different type resets the content through setDesc with "". The same type
        // keeps its content, and a missing desc is inserted empty.
        JSONObject desc = desc(item, key, no, descNo);
        if (desc == null)
            insertDesc(item, key, no, descNo, type, "");
        else if (desc.optInt("type") != type)
            setDesc(item, desc, type, "");
    }

    /** Puts a group of one no back in order (groups sorted by no), renumbering subNo. */
    static void replaceGroup(JSONObject item, String key, int no, List<JSONObject> group) {
        // Other groups keep their order, and this group goes just before the first desc with a
        // larger no, or last. For nos [0, 0, 2, 3] and group no 1 = [a, b], the result is [0, 0,
        // a, b, 2, 3] with a.subNo 0 and b.subNo 1. An empty group removes that no entirely.
        JSONArray descs = MTOExamStore.array(item, key);
        List<JSONObject> all = new ArrayList<>();
        boolean placed = false;
        for (int i = 0; i < descs.length(); i++) {
            JSONObject desc = descs.optJSONObject(i);
            if (desc.optInt("no") == no)
                continue;
            if (!placed && desc.optInt("no") > no) {
                all.addAll(group);
                placed = true;
            }
            all.add(desc);
        }
        if (!placed)
            all.addAll(group);
        for (int i = 0; i < group.size(); i++)
            MTOExamStore.put(group.get(i), "subNo", i);
        MTOExamStore.put(item, key, new JSONArray(all));
        MTOExamStore.put(item, "modified", true);
    }

    static boolean descEmpty(JSONObject desc) {
        // A null desc counts as empty. A text desc is empty when its text is only whitespace, and
        // any other desc is empty when it has no url.
        return desc == null || (desc.optInt("type") == MTOQuestion.MTDescType_Text
                ? desc.optString("text").trim().isEmpty() : desc.optString("url").isEmpty());
    }

    static boolean partEmpty(JSONObject item, String key, int no) {
        // A group with no descs at all counts as empty.
        for (JSONObject desc : descs(item, key, no))
            if (!descEmpty(desc))
                return false;
        return true;
    }

    /** True when any of the numbered groups 1..count has no content. */
    static boolean anyPartEmpty(JSONObject item, String key, int count) {
        // Groups are numbered from 1, so an optionsCount of 4 checks nos 1 to 4. A count of 0 or
        // less returns false.
        for (int no = 1; no <= count; no++)
            if (partEmpty(item, key, no))
                return true;
        return false;
    }

    static boolean correctAnswerIsEmpty(JSONObject item) {
        JSONArray answers = MTOExamStore.array(item, "answers");
        int type = item.optInt("type");
        // Short-answer and essay questions never need a stored answer.
        if (type == MTOQuestion.MTQuestionType_ShortAnswer || type == MTOQuestion.MTQuestionType_Essay)
            return false;
        for (int i = 0; i < answers.length(); i++) {
            String answer = answers.optJSONObject(i).optString("answer").trim();
            // Choice and matching answers also count as missing when the answer string is exactly
            // "0".
            if (answer.isEmpty() || ((isChoice(type) || type == MTOQuestion.MTQuestionType_Matching) && "0".equals(answer)))
                return true;
        }
        // Reached only when every answer is non-empty, so this is true just for a question with no
        // answers.
        return answers.length() == 0;
    }

    static boolean isValid(JSONObject item, boolean hasScore) {
        // Sections are always valid. A question needs non-empty main descs (group 0) and an
        // answer. Choice and matching questions need every option group, matching also needs every
        // matching group, and a scored exam needs a positive total.
        if (item.optBoolean("isSection"))
            return true;
        int type = item.optInt("type");
        if (partEmpty(item, "descs", 0) || correctAnswerIsEmpty(item))
            return false;
        if (isChoice(type) || type == MTOQuestion.MTQuestionType_Matching)
            if (anyPartEmpty(item, "optionDescs", item.optInt("optionsCount")))
                return false;
        if (type == MTOQuestion.MTQuestionType_Matching && anyPartEmpty(item, "matchingDescs", item.optInt("matchingCount")))
            return false;
        return !hasScore || score(item) > 0;
    }

    /** A session over an exam record (a copy): its header plus items in order. */
    static JSONObject sessionOf(JSONObject exam) {
        JSONObject session = MTOExamStore.copy(exam);
        String id = session.optString("id");
        JSONArray items = new JSONArray();
        JSONArray sections = MTOExamStore.array(session, "sections");
        JSONArray questions = MTOExamStore.array(session, "questions");
        // Pass s = -1 collects questions whose sectionNo is missing, negative or not below the
        // section count, and places them before any section. Every later pass adds a section item,
        // then the questions whose sectionNo equals that section's "no".
        for (int s = -1; s < sections.length(); s++) {
            JSONObject section = s < 0 ? null : sections.optJSONObject(s);
            if (section != null) {
                JSONObject item = new JSONObject();
                MTOExamStore.put(item, "isSection", true);
                MTOExamStore.put(item, "title", section.optString("title"));
                MTOExamStore.put(item, "descs", MTOExamStore.array(section, "descs"));
                items.put(item);
            }
            String lastMain = "";
            for (int q = 0; q < questions.length(); q++) {
                JSONObject question = questions.optJSONObject(q);
                int sectionNo = question.optInt("sectionNo", -1);
                if (section == null ? sectionNo >= 0 && sectionNo < sections.length() : sectionNo != section.optInt("no"))
                    continue;
                String mainId = question.optString("mainId");
                // Mode 0 means no shared material, 1 starts a run of questions sharing mainId, and
                // 2 continues the previous question's run. mainIds "", "3", "3", "5" give 0, 1, 2,
                // 1. lastMain restarts each pass, so a run split by a section starts again at 1.
                MTOExamStore.put(question, "mainDescMode", mainId.isEmpty() ? 0 : mainId.equals(lastMain) ? 2 : 1);
                lastMain = mainId;
                MTOExamStore.put(question, "blanksCount", isBlank(question.optInt("type"))
                        || question.optInt("type") == MTOQuestion.MTQuestionType_Correction
                        ? MTOExamStore.array(question, "answers").length() : 1);
                MTOExamStore.put(question, "isSection", false);
                items.put(question);
            }
        }
        // Every item gets the exam id so mediaFolder and copyMedia can find the exam's files.
        for (int i = 0; i < items.length(); i++)
            MTOExamStore.put(items.optJSONObject(i), "examId", id);
        // The sections and questions arrays are replaced by items, and existExamId equal to id
        // marks the session as editing a stored exam.
        session.remove("questions");
        session.remove("sections");
        MTOExamStore.put(session, "items", items);
        MTOExamStore.put(session, "existExamId", id);
        return session;
    }

    /** The exam record of a session: sections and questions numbered from 1. */
    static JSONObject examOf(JSONObject session) {
        // Section and question "no" values are the counts so far, so the first of each gets 0.
        // With hasSection false, section items are skipped and every question gets sectionNo -1.
        JSONObject exam = MTOExamStore.copy(session);
        JSONArray items = items(exam);
        JSONArray sections = new JSONArray();
        JSONArray questions = new JSONArray();
        boolean hasSection = exam.optBoolean("hasSection");
        JSONObject section = null;
        String mainId = "";
        JSONArray mainDescs = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optBoolean("isSection")) {
                if (!hasSection)
                    continue;
                section = new JSONObject();
                MTOExamStore.put(section, "no", sections.length());
                MTOExamStore.put(section, "title", item.optString("title"));
                MTOExamStore.put(section, "descs", MTOExamStore.array(item, "descs"));
                // startQuestionNo is the number the next question will get, and questionsCount
                // grows as each question follows the section.
                MTOExamStore.put(section, "startQuestionNo", questions.length());
                MTOExamStore.put(section, "questionsCount", 0);
                sections.put(section);
                continue;
            }
            JSONObject question = MTOExamStore.copy(item);
            MTOExamStore.put(question, "no", questions.length());
            MTOExamStore.put(question, "sectionNo", section == null ? -1 : section.optInt("no"));
            MTOExamStore.put(question, "score", score(item));
            int mode = item.optInt("mainDescMode");
            // Mode 1 starts a run: mainId is this question's number and the run shares its
            // mainDescs. Mode 2 joins the open run, or starts one when none is open. Mode 0 closes
            // it. Modes 0, 1, 2, 2, 0 at numbers 0 to 4 give mainIds "", "1", "1", "1", "".
            if (mode == 1 || (mode == 2 && mainId.isEmpty())) {
                mainId = String.valueOf(questions.length());
                mainDescs = MTOExamStore.array(question, "mainDescs");
            } else if (mode == 0) {
                mainId = "";
                mainDescs = new JSONArray();
            }
            MTOExamStore.put(question, "mainId", mainId);
            MTOExamStore.put(question, "mainDescs", mainDescs);
            // These fields exist only while editing and are not written to the exam.
            for (String key : new String[]{"isSection", "modified", "mainDescMode", "blanksCount", "choiceOptionNoes"})
                question.remove(key);
            if (section != null)
                MTOExamStore.put(section, "questionsCount", section.optInt("questionsCount") + 1);
            questions.put(question);
        }
        exam.remove("items");
        exam.remove("existExamId");
        MTOExamStore.put(exam, "sections", sections);
        MTOExamStore.put(exam, "questions", questions);
        return exam;
    }

    static void saveDraft(MTOLocalStore store, JSONObject session) {
        // questionsCount counts non-section items, and the session's "modified" becomes a
        // timestamp here.
        int questions = 0;
        JSONArray items = items(session);
        for (int i = 0; i < items.length(); i++)
            questions += items.optJSONObject(i).optBoolean("isSection") ? 0 : 1;
        MTOExamStore.put(session, "questionsCount", questions);
        MTOExamStore.put(session, "modified", MTOExamStore.now());
        store.putRecord("draft", session.optString("id"), session.optString("existExamId"), session);
        JSONObject saved = store.getRecord("exam", session.optString("id"));
        // Only a new exam gets a preview, and only while no exam with its id exists outside the
        // hidden draft folder. Once a real exam exists under that id, the preview is not
        // rewritten.
        if (session.optString("existExamId").isEmpty() && (saved == null || DRAFT_FOLDER.equals(saved.optString("folderId")))) {
            JSONObject preview = examOf(session);
            MTOExamStore.put(preview, "folderId", DRAFT_FOLDER);
            MTOExamStore.saveExam(store, preview);
        }
    }

    /** A new session, or the draft recovered for it (existExamId "" = a new exam). */
    static long open(MTOManagerState manager, String existExamId) {
        MTOLocalStore store = manager.store;
        // The recovered-draft setting is read once and cleared whether or not it is used.
        String recovered = store.getSetting("recoveredDraft");
        JSONObject draft = recovered == null || recovered.isEmpty() ? null : store.getRecord("draft", recovered);
        store.setSetting("recoveredDraft", "");
        JSONObject session;
        // The draft is used only when its existExamId matches the request; for a new exam both are
        // "".
        if (draft != null && draft.optString("existExamId").equals(existExamId)) {
            session = draft;
        } else if (!existExamId.isEmpty()) {
            JSONObject exam = MTOExamStore.exam(store, existExamId);
            // A requested exam that cannot be found reports an error and returns handle 0.
            if (exam == null) {
                manager.errors.fail(-1, 0, "");
                return 0;
            }
            session = sessionOf(exam);
        } else {
            // A new exam starts empty, with a 3600 duration, local source and the current account
            // as author.
            session = new JSONObject();
            MTOExamStore.put(session, "id", MTOExamStore.newId(store));
            MTOExamStore.put(session, "existExamId", "");
            MTOExamStore.put(session, "title", "");
            MTOExamStore.put(session, "desc", "");
            MTOExamStore.put(session, "version", "1.0");
            MTOExamStore.put(session, "duration", 3600);
            MTOExamStore.put(session, "optionNoType", MTOExam.MTExamOptionNoType_ABC);
            MTOExamStore.put(session, "hasScore", false);
            MTOExamStore.put(session, "hasSection", false);
            MTOExamStore.put(session, "folderId", "");
            MTOExamStore.put(session, "sourceType", MTOExamManager.MTExamSourceType_Local);
            MTOExamStore.put(session, "authorId", manager.account.user().optString("userId"));
            MTOExamStore.put(session, "author", manager.account.user().optString("name"));
            MTOExamStore.put(session, "created", MTOExamStore.now());
            MTOExamStore.put(session, "items", new JSONArray());
        }
        return MTOHandleRegistry.put(session);
    }

    /** Writes the session as the exam (under its own id), drops its draft. */
    static int save(MTOLocalStore store, JSONObject session) {
        JSONObject exam = examOf(session);
        // An existing exam keeps its stored folder, its revision goes up by one (0 becomes 1 when
        // absent), and it is flagged shouldUpgrade when it has a serverId. A new exam keeps the
        // session's folderId rather than the hidden draft folder.
        if (!session.optString("existExamId").isEmpty()) {
            JSONObject old = store.getRecord("exam", session.optString("existExamId"));
            if (old != null) {
                MTOExamStore.put(exam, "folderId", old.optString("folderId"));
                MTOExamStore.put(exam, "revision", old.optInt("revision") + 1);
                if (!old.optString("serverId").isEmpty())
                    MTOExamStore.put(exam, "shouldUpgrade", true);
            }
        }
        MTOExamStore.saveExam(store, exam);
        store.deleteRecord("draft", session.optString("id"));
        return 0;
    }

    /** Drops the session's draft; a never saved exam's preview and media files go with it. */
    static int unsave(MTOLocalStore store, JSONObject session) {
        // The draft is always dropped. The exam record and media folder under this id are deleted
        // only for a new exam whose record is absent or still in the hidden folder.
        String id = session.optString("id");
        store.deleteRecord("draft", id);
        JSONObject exam = store.getRecord("exam", id);
        if (session.optString("existExamId").isEmpty() && (exam == null || DRAFT_FOLDER.equals(exam.optString("folderId")))) {
            store.deleteRecord("exam", id);
            MTOExamStore.deleteFiles(MTOExamStore.mediaFolder(store, id));
        }
        return 0;
    }

    /** One question (with the questions sharing its material) of a stored exam, as session items. */
    static long openOneQuestion(MTOLocalStore store, String examId, int questionNo, MTOLong handle) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        // A missing exam or question returns 0 with handle 0.
        JSONObject question = exam == null ? null : MTOExamStore.question(exam, questionNo);
        handle.value = 0;
        if (question == null)
            return 0;
        String mainId = question.optString("mainId");
        JSONObject session = sessionOf(exam);
        JSONArray items = new JSONArray();
        int first = -1;
        JSONArray all = items(session);
        // no counts questions in session order. The picked question comes along with every
        // question sharing its non-empty mainId, and first is the lowest of their numbers. If
        // questions 4 to 6 share mainId "4" and 5 is asked for, items 4 to 6 are taken and
        // questionNo becomes 4.
        for (int i = 0, no = -1; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (item.optBoolean("isSection"))
                continue;
            no++;
            if (no == questionNo || (!mainId.isEmpty() && mainId.equals(item.optString("mainId")))) {
                first = first < 0 ? no : first;
                items.put(item);
            }
        }
        JSONObject one = new JSONObject();
        MTOExamStore.put(one, "examId", examId);
        MTOExamStore.put(one, "serverId", exam.optString("serverId"));
        MTOExamStore.put(one, "questionNo", first);
        MTOExamStore.put(one, "hasMaterial", !mainId.isEmpty());
        MTOExamStore.put(one, "items", items);
        handle.value = MTOHandleRegistry.put(one);
        return 1;
    }

    /** Writes edited questions back into their exam (numbers from one.questionNo on), and into its published copy;
     *  when that copy didn't take them, the exam waits for a new version (shouldUpgrade). */
    static int saveOneQuestion(MTOManagerState m, JSONObject one, MTOInteger status) {
        MTOLocalStore store = m.store;
        JSONObject exam = MTOExamStore.exam(store, one.optString("examId"));
        status.value = 0;
        if (exam == null)
            return -1;
        JSONArray items = items(one);
        // The first item's material is the default.
        JSONArray mainDescs = items.length() > 0 ? MTOExamStore.array(items.optJSONObject(0), "mainDescs") : new JSONArray();
        // Walking from the end makes the lowest matching index assign last, so it wins. Materials
        // are compared by their JSON text, and an item with no stored question counts as changed.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject old = MTOExamStore.question(exam, one.optInt("questionNo") + i);
            // The material comes from the first item whose own material was edited.
            if (items.optJSONObject(i).optBoolean("modified") && (old == null || !String.valueOf(old.optJSONArray("mainDescs"))
                    .equals(String.valueOf(items.optJSONObject(i).optJSONArray("mainDescs")))))
                mainDescs = MTOExamStore.array(items.optJSONObject(i), "mainDescs");
        }
        JSONArray saved = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // Item i goes back to number questionNo + i and keeps the old question's sectionNo (-1
            // when there was none). Its score is recomputed.
            int no = one.optInt("questionNo") + i;
            JSONObject old = MTOExamStore.question(exam, no);
            JSONObject question = MTOExamStore.copy(items.optJSONObject(i));
            MTOExamStore.put(question, "no", no);
            MTOExamStore.put(question, "sectionNo", old == null ? -1 : old.optInt("sectionNo", -1));
            MTOExamStore.put(question, "score", score(question));
            boolean material = one.optBoolean("hasMaterial");
            // Material questions keep their stored mainId, or get the string of questionNo, and
            // all of them share the chosen mainDescs.
            MTOExamStore.put(question, "mainId", !material ? "" : old != null && !old.optString("mainId").isEmpty()
                    ? old.optString("mainId") : String.valueOf(one.optInt("questionNo")));
            MTOExamStore.put(question, "mainDescs", material ? mainDescs : new JSONArray());
            for (String key : new String[]{"isSection", "modified", "mainDescMode", "blanksCount", "choiceOptionNoes"})
                question.remove(key);
            // old comes from the exam's questions array itself, so the identity match in replace
            // finds it.
            replace(MTOExamStore.array(exam, "questions"), old, question);
            saved.put(question);
        }
        int ret = MTOExamUpdates.savePart(m, exam, "questions", saved, "questionRevision", status);
        // The slice is marked unmodified whatever savePart returns.
        MTOExamStore.put(one, "modified", false);
        return ret;
    }

    static void replace(JSONArray array, JSONObject old, JSONObject value) {
        // Matching is by object identity. A null old matches the first entry that is not an
        // object, and with no match the value is appended.
        for (int i = 0; i < array.length(); i++)
            if (array.optJSONObject(i) == old) {
                try {
                    array.put(i, value);
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                return;
            }
        array.put(value);
    }

    /** One section (key "sections") or level ("levels") of a stored exam as a session item. */
    static long openOnePart(MTOLocalStore store, String examId, String key, int no, MTOLong handle) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        // A missing exam or part returns 0 with handle 0.
        JSONObject part = exam == null ? null : MTOExamStore.item(exam, key, no);
        handle.value = 0;
        if (part == null)
            return 0;
        // The part becomes one section-kind item tied to the exam's id, with descs taken from a
        // copy of the part.
        JSONObject item = newItem(exam, true);
        MTOExamStore.put(item, "title", part.optString("title"));
        MTOExamStore.put(item, "descs", MTOExamStore.copy(part).optJSONArray("descs"));
        JSONObject one = new JSONObject();
        MTOExamStore.put(one, "examId", examId);
        MTOExamStore.put(one, "serverId", exam.optString("serverId"));
        MTOExamStore.put(one, "key", key);
        // The number is stored under sectionNo or levelNo depending on the key, and saveOnePart
        // reads it back the same way.
        MTOExamStore.put(one, "sections".equals(key) ? "sectionNo" : "levelNo", no);
        MTOExamStore.put(one, "items", new JSONArray().put(item));
        handle.value = MTOHandleRegistry.put(one);
        return 1;
    }

    /** Writes an edited section or level back into its exam, and into its published copy (or, failing that, waits for a new version). */
    static int saveOnePart(MTOManagerState m, JSONObject one, MTOInteger status) {
        MTOLocalStore store = m.store;
        String key = one.optString("key");
        JSONObject exam = MTOExamStore.exam(store, one.optString("examId"));
        JSONObject part = exam == null ? null
                : MTOExamStore.item(exam, key, one.optInt("sections".equals(key) ? "sectionNo" : "levelNo"));
        status.value = 0;
        // A missing exam or part returns -1 with status 0.
        if (part == null)
            return -1;
        JSONObject item = items(one).optJSONObject(0);
        // Only the title and descs are taken from the first item into the stored part before it is
        // passed to savePart.
        MTOExamStore.put(part, "title", item.optString("title"));
        MTOExamStore.put(part, "descs", MTOExamStore.array(item, "descs"));
        int ret = MTOExamUpdates.savePart(m, exam, key, new JSONArray().put(part),
                "sections".equals(key) ? "sectionRevision" : "levelRevision", status);
        // The part is marked unmodified whatever savePart returns.
        MTOExamStore.put(one, "modified", false);
        return ret;
    }
}
