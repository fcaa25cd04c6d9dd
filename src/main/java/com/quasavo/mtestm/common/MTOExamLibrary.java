/*
 * Serves the local exam library from records in an MTOLocalStore: folder and exam lists sorted by
 * an order code, keyword search over exams and question text, per-question marks, search history,
 * media file paths, display settings and highlight ranges. Records are read and written by kind
 * and parent id: a folder's parent is its parentId, an exam's parent is its folderId, and marks
 * and answers hang under the exam id. Listing, search, recent lists and id lookup all go through
 * allExams(), which drops exams that listed() rejects. Result lists are built as JSON items and
 * passed to MTOExamStore.handles, and its long values go back to callers. Mutators return 0. Those
 * that look a record up first return -1 when it is missing, and moveFolder also returns -1 when
 * the move would make a cycle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The local exam library behind MTOExamManager: folders, exam lists, search, question marks, exam
 * files and display preferences. Exams in folders whose id starts with "~" or "#" (generated
 * practice exams, custom tests, staged imports and downloads) are not listed.
 */
final class MTOExamLibrary {
    /**
     * Both ids begin with "~", so exams stored under these folders fail listed() and stay out of
     * every list and search.
     */
    static final String GENERATED_FOLDER = "~generated";
    static final String CUSTOM_TEST_FOLDER = "~customTest";

    private MTOExamLibrary() {
    }

    /**
     * Wraps either a folder or an exam as one list item. isFolder is true exactly when folder is
     * non-null, and the absent side becomes an empty object rather than null.
     */
    static JSONObject folderItem(JSONObject folder, JSONObject exam) {
        JSONObject item = new JSONObject();
        MTOExamStore.put(item, "isFolder", folder != null);
        MTOExamStore.put(item, "folder", folder != null ? folder : new JSONObject());
        MTOExamStore.put(item, "exam", exam != null ? exam : new JSONObject());
        return item;
    }

    /**
     * Folders come first and exams after them, each list sorted on its own. Folders are sorted
     * with order code 1 for MTExamOrderBy_NameDesc and code 0 for any other orderBy. With
     * foldersOnly the exam list stays empty.
     */
    static long[] itemsInFolder(MTOLocalStore store, String parentId, boolean foldersOnly, final int orderBy) {
        List<JSONObject> folders = store.records("folder", parentId, Integer.MAX_VALUE);
        List<JSONObject> exams = foldersOnly ? new ArrayList<>() : store.records("exam", parentId, Integer.MAX_VALUE);
        Collections.sort(folders, order(orderBy == MTOExamManager.MTExamOrderBy_NameDesc ? 1 : 0));
        Collections.sort(exams, order(orderBy));
        JSONArray items = new JSONArray();
        for (JSONObject folder : folders)
            items.put(folderItem(folder, null));
        for (JSONObject exam : exams)
            items.put(folderItem(null, exam));
        return MTOExamStore.handles(items);
    }

    /**
     * Even codes sort ascending and odd codes descending, because the sign flips the comparison.
     * The two modified codes compare the "modified" number. Codes at or above
     * MTExamOrderBy_AuthorAsc compare "author", ignoring case. Other codes compare "name" when the
     * first record has one, or else "title". Example: with an odd code, titles "a" and "b" give -1
     * * ("a" vs "b") > 0, so "b" comes first.
     */
    static Comparator<JSONObject> order(final int orderBy) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int sign = orderBy % 2 == 0 ? 1 : -1;
                if (orderBy == MTOExamManager.MTExamOrderBy_ModifiedAsc || orderBy == MTOExamManager.MTExamOrderBy_ModifiedDesc)
                    return sign * Long.compare(a.optLong("modified"), b.optLong("modified"));
                String key = orderBy >= MTOExamManager.MTExamOrderBy_AuthorAsc ? "author" : a.has("name") ? "name" : "title";
                return sign * a.optString(key).compareToIgnoreCase(b.optString(key));
            }
        };
    }

    /**
     * An exam without a folderId yields an empty string here, so it stays listed.
     */
    static boolean listed(JSONObject exam) {
        return !exam.optString("folderId").startsWith("~") && !exam.optString("folderId").startsWith("#");
    }

    /**
     * A null parent asks the store for exams in every folder, kept in the order the store returns
     * them.
     */
    static List<JSONObject> allExams(MTOLocalStore store) {
        List<JSONObject> exams = new ArrayList<>();
        for (JSONObject exam : store.records("exam", null, Integer.MAX_VALUE))
            if (listed(exam))
                exams.add(exam);
        return exams;
    }

    /**
     * Takes the first count listed exams in the store's order; no sorting is done here. A count of
     * zero or less gives an empty array.
     */
    static String[] recentExams(MTOLocalStore store, int count) {
        List<String> ids = new ArrayList<>();
        for (JSONObject exam : allExams(store))
            if (ids.size() < count)
                ids.add(exam.optString("id"));
        return ids.toArray(new String[0]);
    }

    /**
     * Lowercases both sides with the root locale, so the result does not change with the device
     * language. An empty keyword matches any text.
     */
    static boolean contains(String text, String keyword) {
        return text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    /**
     * Title, author and description are joined with newlines, so a keyword without a newline can
     * only match inside one field.
     */
    static long[] queryExams(MTOLocalStore store, String keyword) {
        JSONArray items = new JSONArray();
        for (JSONObject exam : allExams(store))
            if (contains(exam.optString("title") + "\n" + exam.optString("author") + "\n" + exam.optString("desc"), keyword))
                items.put(folderItem(null, exam));
        return MTOExamStore.handles(items);
    }

    /**
     * folderId receives the new id from MTOExamStore.newId before the record is written. The
     * record is stored with parentId as its parent, so records("folder", parentId, ...) lists it.
     */
    static int createFolder(MTOLocalStore store, String parentId, String name, MTOString folderId) {
        JSONObject folder = new JSONObject();
        folderId.value = MTOExamStore.newId(store);
        MTOExamStore.put(folder, "id", folderId.value);
        MTOExamStore.put(folder, "parentId", parentId);
        MTOExamStore.put(folder, "name", name);
        MTOExamStore.put(folder, "created", MTOExamStore.now());
        MTOExamStore.put(folder, "modified", MTOExamStore.now());
        store.putRecord("folder", folderId.value, parentId, folder);
        return 0;
    }

    /**
     * The record is written back under its stored parentId, so renaming never moves the folder.
     */
    static int renameFolder(MTOLocalStore store, String folderId, String name) {
        JSONObject folder = store.getRecord("folder", folderId);
        if (folder == null)
            return -1;
        MTOExamStore.put(folder, "name", name);
        MTOExamStore.put(folder, "modified", MTOExamStore.now());
        store.putRecord("folder", folderId, folder.optString("parentId"), folder);
        return 0;
    }

    /**
     * Refuses with -1 when the folder is missing, or when parentId is the folder itself or lies
     * below it, since that would cut the folder off in a loop. Unlike renameFolder, this leaves
     * "modified" unchanged.
     */
    static int moveFolder(MTOLocalStore store, String folderId, String parentId) {
        JSONObject folder = store.getRecord("folder", folderId);
        if (folder == null || isSubFolder(store, folderId, parentId))
            return -1;
        MTOExamStore.put(folder, "parentId", parentId);
        store.putRecord("folder", folderId, parentId, folder);
        return 0;
    }

    /**
     * folderId is written both into the JSON and as the store parent, so folder listings and
     * listed() see the same folder. Moving an exam into a "~" or "#" folder hides it from all
     * lists.
     */
    static int moveExam(MTOLocalStore store, String examId, String folderId) {
        JSONObject exam = store.getRecord("exam", examId);
        if (exam == null)
            return -1;
        MTOExamStore.put(exam, "folderId", folderId);
        store.putRecord("exam", examId, folderId, exam);
        return 0;
    }

    /** True when target is the folder itself or lies inside it. */
    static boolean isSubFolder(MTOLocalStore store, String folderId, String targetId) {
        // Walks upward from targetId through parentId links and stops at an empty or unknown id.
        // Example: with folders A > B > C, isSubFolder(A, C) visits C, then B, then A, and returns
        // true.
        for (String id = targetId; id != null && !id.isEmpty(); ) {
            if (id.equals(folderId))
                return true;
            JSONObject folder = store.getRecord("folder", id);
            id = folder == null ? null : folder.optString("parentId");
        }
        return false;
    }

    /**
     * Counts the exams directly in the folder and adds, through recursion, those of every
     * subfolder at any depth.
     */
    static int folderExamCount(MTOLocalStore store, String folderId) {
        int count = store.count("exam", folderId);
        for (String subId : store.ids("folder", folderId, Integer.MAX_VALUE))
            count += folderExamCount(store, subId);
        return count;
    }

    /**
     * Builds the path by recursing to the parent first. The root or an unknown id gives "", so
     * folder B inside top-level folder A yields "/A/B".
     */
    static String folderFullPath(MTOLocalStore store, String folderId) {
        JSONObject folder = store.getRecord("folder", folderId);
        return folder == null ? "" : folderFullPath(store, folder.optString("parentId")) + "/" + folder.optString("name");
    }

    /**
     * Works depth first: subfolders and their exams are deleted before the folder record itself.
     * Returns 0 even for an unknown id.
     */
    static int deleteFolder(MTOLocalStore store, String folderId) {
        for (String subId : store.ids("folder", folderId, Integer.MAX_VALUE))
            deleteFolder(store, subId);
        for (String examId : store.ids("exam", folderId, Integer.MAX_VALUE))
            deleteExam(store, examId);
        store.deleteRecord("folder", folderId);
        return 0;
    }

    /** Deletes the exam with its marks, answers and media files. */
    static int deleteExam(MTOLocalStore store, String examId) {
        if (store.getRecord("exam", examId) == null)
            return -1;
        // Marks and answers are stored with the exam id as their parent, so they are found and
        // deleted by that id.
        for (String kind : new String[]{"questionMark", "examAnswer"})
            for (String id : store.ids(kind, examId, Integer.MAX_VALUE))
                store.deleteRecord(kind, id);
        store.deleteRecord("customTest", examId);
        store.deleteRecord("exam", examId);
        // Media files are removed only after every record of the exam is gone.
        MTOExamStore.deleteFiles(MTOExamStore.mediaFolder(store, examId));
        return 0;
    }

    /** The local id of an exam known by its server or MTestM id, or null (local ids and server ids may be equal). */
    static String findLocalId(MTOLocalStore store, String id) {
        // Only listed exams are searched, so an exam in a "~" or "#" folder is never found. The
        // local id itself is not compared, only serverId and mtestmId.
        if (id == null || id.isEmpty())
            return null;
        for (JSONObject exam : allExams(store))
            if (id.equals(exam.optString("serverId")) || id.equals(exam.optString("mtestmId")))
                return exam.optString("id");
        return null;
    }

    // Search history: one list of words per list id, newest first.

    static String[] history(MTOLocalStore store, int listId) {
        // Returns the stored words in stored order, newest first. A missing or unparsable setting
        // gives an empty array.
        JSONArray words = historyArray(store, listId);
        String[] list = new String[words.length()];
        for (int i = 0; i < list.length; i++)
            list[i] = words.optString(i);
        return list;
    }

    /**
     * Each list is kept as JSON array text in the setting "searchHistory." plus the list id. A
     * parse error is caught and read as an empty list.
     */
    static JSONArray historyArray(MTOLocalStore store, int listId) {
        String text = store.getSetting("searchHistory." + listId);
        try {
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (org.json.JSONException e) {
            return new JSONArray();
        }
    }

    static int addHistory(MTOLocalStore store, int listId, String word) {
        // Puts word at the front, then copies older words, skipping copies of word, until the list
        // holds 20. Example: adding "b" to ["a","b","c"] stores ["b","a","c"].
        JSONArray old = historyArray(store, listId);
        JSONArray words = new JSONArray().put(word);
        for (int i = 0; i < old.length() && words.length() < 20; i++)
            if (!old.optString(i).equals(word))
                words.put(old.optString(i));
        store.setSetting("searchHistory." + listId, words.toString());
        return 0;
    }

    static int clearHistory(MTOLocalStore store, int listId) {
        // Stores an empty JSON array instead of removing the setting, so historyArray() still
        // parses it.
        store.setSetting("searchHistory." + listId, "[]");
        return 0;
    }

    /** The plain text of a question's stem (tags of HTML text dropped). */
    static String text(JSONObject question) {
        // Takes only text descriptions, first from mainDescs and then from descs. It removes
        // everything from "<" to the next ">" and joins the parts with single spaces.
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"mainDescs", "descs"}) {
            JSONArray descs = MTOExamStore.array(question, key);
            for (int i = 0; i < descs.length(); i++)
                if (descs.optJSONObject(i).optInt("type") == MTOQuestion.MTDescType_Text)
                    text.append(descs.optJSONObject(i).optString("text").replaceAll("<[^>]*>", "")).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Searches the stem text plus the raw text of option, matching and explanation descriptions.
     * Those three keep their tags, and media descriptions add only an empty string.
     */
    static boolean questionMatches(JSONObject question, String keyword) {
        StringBuilder text = new StringBuilder(text(question));
        for (String key : new String[]{"optionDescs", "matchingDescs", "explanationDescs"}) {
            JSONArray descs = MTOExamStore.array(question, key);
            for (int i = 0; i < descs.length(); i++)
                text.append(' ').append(descs.optJSONObject(i).optString("text"));
        }
        return contains(text.toString(), keyword);
    }

    /**
     * Scans every question of every listed exam and collects an {examId, questionNo} item for each
     * match.
     */
    static long[] searchQuestions(MTOLocalStore store, String keyword) {
        JSONArray noes = new JSONArray();
        for (JSONObject exam : allExams(store)) {
            JSONArray questions = MTOExamStore.array(exam, "questions");
            for (int i = 0; i < questions.length(); i++)
                if (questionMatches(questions.optJSONObject(i), keyword))
                    noes.put(questionNo(exam.optString("id"), questions.optJSONObject(i).optInt("no")));
        }
        return MTOExamStore.handles(noes);
    }

    static JSONObject questionNo(String examId, int no) {
        JSONObject questionNo = new JSONObject();
        MTOExamStore.put(questionNo, "examId", examId);
        MTOExamStore.put(questionNo, "questionNo", no);
        return questionNo;
    }

    /**
     * Returns the matching question numbers of one exam in question order. An unknown exam gives
     * an empty array.
     */
    static int[] searchQuestion(MTOLocalStore store, String examId, String keyword) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        List<Integer> noes = new ArrayList<>();
        JSONArray questions = exam == null ? new JSONArray() : MTOExamStore.array(exam, "questions");
        for (int i = 0; i < questions.length(); i++)
            if (questionMatches(questions.optJSONObject(i), keyword))
                noes.add(questions.optJSONObject(i).optInt("no"));
        return toInts(noes);
    }

    static int[] toInts(List<Integer> list) {
        int[] ints = new int[list.size()];
        for (int i = 0; i < ints.length; i++)
            ints[i] = list.get(i);
        return ints;
    }

    /**
     * Returns 0 when the exam or question is missing. Otherwise it registers a summary with the
     * exam title and version, the plain stem text and four mark flags, and returns the handle from
     * MTOHandleRegistry.put.
     */
    static long summary(MTOLocalStore store, String examId, int no) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        JSONObject question = exam == null ? null : MTOExamStore.question(exam, no);
        if (question == null)
            return 0;
        JSONObject mark = MTOExamStore.mark(store, examId, no);
        JSONObject summary = questionNo(examId, no);
        MTOExamStore.put(summary, "examTitle", exam.optString("title"));
        MTOExamStore.put(summary, "examVersion", exam.optString("version"));
        MTOExamStore.put(summary, "descText", text(question));
        for (String flag : new String[]{"favorited", "noted", "wronged", "mastered"})
            MTOExamStore.put(summary, flag, mark.optBoolean(flag));
        return MTOHandleRegistry.put(summary);
    }

    // Question marks.

    static int getFlag(MTOLocalStore store, String examId, int no, String flag, MTOInteger value) {
        // Reports the flag as 1 or 0 through value; the return value is always 0.
        value.value = MTOExamStore.mark(store, examId, no).optBoolean(flag) ? 1 : 0;
        return 0;
    }

    /**
     * Each call that sets wronged to true adds one to wrongCount, even when the flag was already
     * set. Clearing the flag leaves the count as it is. Example: wrongCount 2 becomes 3.
     */
    static int setFlag(MTOLocalStore store, String examId, int no, String flag, boolean value) {
        JSONObject mark = MTOExamStore.mark(store, examId, no);
        MTOExamStore.put(mark, flag, value);
        if ("wronged".equals(flag) && value)
            MTOExamStore.put(mark, "wrongCount", mark.optInt("wrongCount") + 1);
        MTOExamStore.putMark(store, mark, logName(flag));
        return 0;
    }

    static String logName(String flag) {
        // Turns wronged into "wrong" and favorited into "favorite" and keeps other flags as they
        // are. The results match the prefixes of the *Modified keys that logModified() reads.
        return "wronged".equals(flag) ? "wrong" : "favorited".equals(flag) ? "favorite" : flag;
    }

    static int clearFlag(MTOLocalStore store, String examId, String flag) {
        // Only marks that have the flag set are changed. Each one is saved and then logged through
        // MTOAnswerRecords.logMark.
        for (JSONObject mark : store.records("questionMark", examId, Integer.MAX_VALUE))
            if (mark.optBoolean(flag)) {
                MTOExamStore.put(mark, flag, false);
                MTOExamStore.putMark(store, mark, logName(flag));
                MTOAnswerRecords.logMark(store, examId, mark.optInt("questionNo"));
            }
        return 0;
    }

    /**
     * Skips marks whose exam record no longer exists. The exam only has to exist, not to be
     * listed.
     */
    static long[] flaggedNoes(MTOLocalStore store, String flag) {
        JSONArray noes = new JSONArray();
        for (JSONObject mark : store.records("questionMark", null, Integer.MAX_VALUE))
            if (mark.optBoolean(flag) && store.getRecord("exam", mark.optString("examId")) != null)
                noes.put(questionNo(mark.optString("examId"), mark.optInt("questionNo")));
        return MTOExamStore.handles(noes);
    }

    /**
     * Collects distinct exam ids, up to count, in the order the store returns the marks.
     */
    static String[] flaggedExams(MTOLocalStore store, String flag, int count) {
        List<String> ids = new ArrayList<>();
        for (JSONObject mark : store.records("questionMark", null, Integer.MAX_VALUE)) {
            String examId = mark.optString("examId");
            if (mark.optBoolean(flag) && !ids.contains(examId) && ids.size() < count && store.getRecord("exam", examId) != null)
                ids.add(examId);
        }
        return ids.toArray(new String[0]);
    }

    static int setNoted(MTOLocalStore store, String examId, int no, boolean noted, String note, String highlight) {
        // The flag, the note and the highlight text are saved in one mark write under the "noted"
        // log name.
        JSONObject mark = MTOExamStore.mark(store, examId, no);
        MTOExamStore.put(mark, "noted", noted);
        MTOExamStore.put(mark, "note", note);
        MTOExamStore.put(mark, "highlight", highlight);
        MTOExamStore.putMark(store, mark, "noted");
        return 0;
    }

    static int getNoted(MTOLocalStore store, String examId, int no, MTOInteger noted, MTOString note, MTOString highlight) {
        JSONObject mark = MTOExamStore.mark(store, examId, no);
        noted.value = mark.optBoolean("noted") ? 1 : 0;
        note.value = mark.optString("note");
        highlight.value = mark.optString("highlight");
        return 0;
    }

    static int logModified(MTOLocalStore store, String examId, MTOLong wrong, MTOLong favorite, MTOLong mastered, MTOLong noted) {
        // Resets the four outputs, then keeps for each kind the largest *Modified value among the
        // exam's marks. An exam without marks reports 0 for all four.
        wrong.value = favorite.value = mastered.value = noted.value = 0;
        for (JSONObject mark : store.records("questionMark", examId, Integer.MAX_VALUE)) {
            wrong.value = Math.max(wrong.value, mark.optLong("wrongModified"));
            favorite.value = Math.max(favorite.value, mark.optLong("favoriteModified"));
            mastered.value = Math.max(mastered.value, mark.optLong("masteredModified"));
            noted.value = Math.max(noted.value, mark.optLong("notedModified"));
        }
        return 0;
    }

    // Files.

    static String attachedFolder(MTOLocalStore store, String examId) {
        // Creates the media folder when it is missing, so the returned path exists whenever mkdirs
        // succeeds.
        File folder = MTOExamStore.mediaFolder(store, examId);
        folder.mkdirs();
        return folder.getPath();
    }

    static String attachedFile(MTOLocalStore store, String examId, String fileName) {
        // Only builds the path; neither the folder nor the file is created.
        return new File(MTOExamStore.mediaFolder(store, examId), fileName).getPath();
    }

    static void availableFileName(String folder, String name, String extension, MTOString fileName, MTOString filePath) {
        // Tries name.ext first, then name_1.ext, name_2.ext and so on until no file has that name.
        // Example: with photo.png and photo_1.png present, it gives photo_2.png. A null or empty
        // extension adds no dot.
        String suffix = extension == null || extension.isEmpty() ? "" : "." + extension;
        File file = new File(folder, name + suffix);
        for (int i = 1; file.exists(); i++)
            file = new File(folder, name + "_" + i + suffix);
        fileName.value = file.getName();
        filePath.value = file.getPath();
    }

    // Display preferences.

    static int getRatio(MTOLocalStore store, MTODouble ratio, double defRatio) {
        String value = store.getSetting("fontSizeRatio");
        // defRatio is used only when no value is stored; a stored value is read with
        // Double.parseDouble.
        ratio.value = value == null ? defRatio : Double.parseDouble(value);
        return 0;
    }

    static int setRatio(MTOLocalStore store, double ratio) {
        store.setSetting("fontSizeRatio", String.valueOf(ratio));
        return 0;
    }

    static int getHeight(MTOLocalStore store, String key, MTOFloat first, MTOFloat second) {
        // Returns 1 when an offset was stored for key. Otherwise it returns 0, and each output
        // falls back to 0.
        JSONObject height = store.getJsonSetting("mainDescHeight." + key);
        first.value = (float) height.optDouble("offset", 0);
        second.value = (float) height.optDouble("distance", 0);
        return height.has("offset") ? 1 : 0;
    }

    static int setHeight(MTOLocalStore store, String key, float first, float second) {
        // Stores offset and distance as one JSON object under "mainDescHeight." plus key,
        // replacing any earlier value.
        JSONObject height = new JSONObject();
        MTOExamStore.put(height, "offset", first);
        MTOExamStore.put(height, "distance", second);
        store.setSetting("mainDescHeight." + key, height.toString());
        return 0;
    }

    // Highlights (MTOQuestionHighLight): lists "desc" {descId, no, subNo, start, len}, "answer" {no, start, len},
    // "note" {start, len}; ranges of one place are merged on add and cut on remove.

    static final String[] PLACE = {"descId", "no", "subNo"};

    /**
     * Two ranges lie in the same place when descId, no and subNo all match as strings. A missing
     * key compares as an empty string.
     */
    static boolean samePlace(JSONObject a, JSONObject b) {
        for (String key : PLACE)
            if (!a.optString(key).equals(b.optString(key)))
                return false;
        return true;
    }

    /**
     * Adding merges every same-place range that overlaps or touches the new one into one range.
     * Example: existing 2–5 plus new 4–8 gives one range with start 2 and len 6. Removing keeps
     * ranges that only touch, and cuts overlapping ranges down to the parts outside. Example:
     * removing 3–4 from 2–8 leaves 2–3 and 4–8. A len of zero or less changes nothing and returns
     * false.
     */
    static boolean changeHighlight(JSONObject highlight, String list, JSONObject range, boolean add) {
        JSONArray old = MTOExamStore.array(highlight, list);
        JSONArray ranges = new JSONArray();
        int start = range.optInt("start");
        int end = start + range.optInt("len");
        if (end <= start)
            return false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject other = old.optJSONObject(i);
            int otherStart = other.optInt("start");
            int otherEnd = otherStart + other.optInt("len");
            if (!samePlace(other, range) || otherEnd < start || otherStart > end || (!add && (otherEnd == start || otherStart == end))) {
                ranges.put(other);
            } else if (add) {
                start = Math.min(start, otherStart);
                end = Math.max(end, otherEnd);
            } else {
                if (otherStart < start)
                    ranges.put(piece(other, otherStart, start));
                if (otherEnd > end)
                    ranges.put(piece(other, end, otherEnd));
            }
        }
        // The merged range goes after the kept ranges, so a list is not sorted by position.
        if (add)
            ranges.put(piece(range, start, end));
        MTOExamStore.put(highlight, list, ranges);
        // Sets a "modified" flag on the highlight object itself, next to the range lists.
        MTOExamStore.put(highlight, "modified", true);
        return true;
    }

    static JSONObject piece(JSONObject range, int start, int end) {
        // The copy keeps all of the range's place keys and takes the new bounds as start and len.
        JSONObject piece = MTOExamStore.copy(range);
        MTOExamStore.put(piece, "start", start);
        MTOExamStore.put(piece, "len", end - start);
        return piece;
    }

    static long[] highlights(JSONObject highlight, String list, String key, String value, int no, int subNo) {
        JSONArray found = new JSONArray();
        JSONArray ranges = MTOExamStore.array(highlight, list);
        for (int i = 0; i < ranges.length(); i++) {
            JSONObject range = ranges.optJSONObject(i);
            // A null key, a negative no or a negative subNo each switch off that test. Example:
            // key "descId" with no -1 and subNo -1 returns every range with that descId.
            if ((key == null || range.optString(key).equals(value)) && (no < 0 || range.optInt("no") == no)
                    && (subNo < 0 || range.optInt("subNo") == subNo))
                found.put(range);
        }
        return MTOExamStore.handles(found);
    }

    static JSONObject highlightOf(String json) {
        try {
            // Null, empty or unparsable text becomes an empty object, so callers always get a
            // highlight to read.
            return json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }
}
