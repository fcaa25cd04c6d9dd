/*
 * Imports one spreadsheet workbook, or a zip holding one plus media files, as exam records (one
 * per sheet) and keeps a JSON result per sheet. importAll reports progress and checks stop() so it
 * can run as a long task's work. It clears exams left staged earlier, unpacks a zip into unzipDir,
 * reads each sheet with MTOExamSheet.read, and hands the result to stage, which decides success,
 * stores the exam and copies its media. Afterwards combine can merge the successful non-level
 * exams into one new exam, while resultHandles and totalQuestionsCount expose the results. The
 * static file, overwrite and levelsRule methods change exams that are already stored.
 */
package com.quasavo.mtestm.common;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What MTOImportExamTask's handle stands for: the import of one .xls / .xlsx / .zip file into staged exams
 * (one per sheet, folder "~import") and the per-sheet results.
 */
final class MTOImportWork extends MTOLongTask {
    /**
     * Folder id for exams that are imported but not yet filed; importAll deletes every exam record
     * whose parent id is this value before it reads a new file.
     */
    static final String STAGED = "~import";

    final MTOLocalStore store;
    final MTOAccountState account;
    final File file;
    final File unzipDir;
    /**
     * One result per sheet that MTOExamSheet.read returned, in sheet order; every access locks the
     * list itself because the UI reads it while the import appends to it.
     */
    final List<JSONObject> results = new ArrayList<>();
    /**
     * Volatile because the import writes it while a polling caller reads it; currentSheetNo counts
     * from 0.
     */
    volatile int sheetCount;
    volatile int currentSheetNo;

    MTOImportWork(MTOLocalStore store, MTOAccountState account, String filePath, String unzipDir) {
        this.store = store;
        this.account = account;
        this.file = new File(filePath);
        this.unzipDir = new File(unzipDir);
    }

    static MTOImportWork of(long taskHandle) {
        return MTOHandleRegistry.get(taskHandle);
    }

    String baseName() {
        String name = file.getName();
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    int importAll(boolean autoCommit) {
        synchronized (results) {
            results.clear();
        }
        // The Integer.MAX_VALUE limit removes all staged exams and their media folders, so one
        // import's staging never mixes with an earlier one's.
        for (String id : store.ids("exam", STAGED, Integer.MAX_VALUE)) {
            store.deleteRecord("exam", id);
            MTOExamStore.deleteFiles(MTOExamStore.mediaFolder(store, id));
        }
        Map<String, File> media = new HashMap<>();
        try {
            // Only the file name's extension decides. A zip that holds no .xls/.xlsx yields null,
            // and the import fails before any sheet is read.
            File workbookFile = file.getName().toLowerCase(Locale.US).endsWith(".zip") ? unzip(media) : file;
            if (workbookFile == null)
                return errors.fail(-1, 0, "");
            // Opens the workbook read-only with no password; try-with-resources closes it even
            // when a sheet throws.
            try (Workbook workbook = WorkbookFactory.create(workbookFile, null, true)) {
                sheetCount = workbook.getNumberOfSheets();
                // stop() is checked before each sheet, so a stop takes effect only after the
                // current sheet has been staged; progress i of sheetCount is set before sheet i is
                // read.
                for (int i = 0; i < sheetCount && !stopped(); i++) {
                    currentSheetNo = i;
                    setProgress(i, sheetCount);
                    JSONObject result = MTOExamSheet.read(workbook.getSheetAt(i));
                    // A sheet read as null gets no entry, so results can be shorter than
                    // sheetCount.
                    if (result == null)
                        continue;
                    stage(result, media, autoCommit);
                    synchronized (results) {
                        results.add(result);
                    }
                }
                // Runs whenever the loop ends, including after a stop, so progress shows complete
                // even when the return value reports failure.
                setProgress(sheetCount, sheetCount);
            }
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, including one from unzip or stage, ends the import;
            // sheets already staged stay in the store.
            return errors.fail(-1, 0, "");
        }
        // A stopped import reports failure although the sheets it finished are already stored.
        return stopped() ? errors.fail(-1, 0, "") : 0;
    }

    /** Unpacks the zip (names in UTF-8, else GBK) flat into unzipDir; returns its workbook, collects the rest. */
    private File unzip(Map<String, File> media) throws IOException {
        MTOExamStore.deleteFiles(unzipDir);
        unzipDir.mkdirs();
        // ZipFile throws IllegalArgumentException on an entry name that is not valid in the
        // charset, so UTF-8 is tried first. On that exception the collected media are dropped and
        // the whole zip is read again as GBK, with REPLACE_EXISTING overwriting files already
        // written.
        try {
            return unzip(media, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            media.clear();
            return unzip(media, Charset.forName("GBK"));
        }
    }

    private File unzip(Map<String, File> media, Charset charset) throws IOException {
        File workbook = null;
        try (ZipFile zip = new ZipFile(file, charset)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Backslashes count as separators and only the last path part is kept, so every
                // file lands flat in unzipDir: "pics\a.png" becomes "a.png". A later entry with
                // the same name replaces the earlier file and its media entry.
                String name = entry.getName().replace('\\', '/');
                name = name.substring(name.lastIndexOf('/') + 1);
                // Skips directories, names starting with a dot, and every entry whose path
                // contains __MACOSX.
                if (entry.isDirectory() || name.isEmpty() || name.startsWith(".") || entry.getName().contains("__MACOSX"))
                    continue;
                File out = new File(unzipDir, name);
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                String lower = name.toLowerCase(Locale.US);
                // Only the first .xls/.xlsx becomes the workbook; any later one is kept as media.
                if (workbook == null && (lower.endsWith(".xls") || lower.endsWith(".xlsx")))
                    workbook = out;
                else
                    media.put(name, out);
            }
        }
        return workbook;
    }

    /** Completes a sheet's result and, when the sheet has no problem, stores its exam with its media. */
    private void stage(JSONObject result, Map<String, File> media, boolean autoCommit) throws IOException {
        // Takes the exam and its media-name list out of the result, so the result keeps only
        // report fields. If either is absent, a runtime exception follows, which importAll treats
        // as a failed import.
        JSONObject exam = (JSONObject) result.remove("exam");
        JSONArray names = (JSONArray) result.remove("media");
        JSONArray missing = new JSONArray();
        // Names must match the flattened zip names exactly. For a plain workbook the map is empty,
        // so every referenced name counts as missing.
        for (int i = 0; i < names.length(); i++)
            if (!media.containsKey(names.optString(i)))
                missing.put(names.optString(i));
        // An untitled exam takes the file's base name when the workbook has one sheet and the
        // sheet's name otherwise; a single-sheet "math.xlsx" gives "math".
        if (exam.optString("title").isEmpty())
            MTOExamStore.put(exam, "title", sheetCount == 1 ? baseName() : result.optString("sheetName"));
        // Success needs ret 0, at least one question, no missing media, and each of the five
        // problem-row lists present and empty. optJSONArray returns null for an absent list, so
        // the next line needs every list to exist.
        boolean success = result.optInt("ret") == 0 && result.optInt("questionsCount") > 0 && missing.length() == 0;
        for (String list : new String[]{"noScoreRows", "noAnswerRows", "invalidAnswerRows", "invalidLevelRows", "noStemRows"})
            success &= result.optJSONArray(list).length() == 0;
        MTOExamStore.put(result, "title", exam.optString("title"));
        MTOExamStore.put(result, "fileName", file.getName());
        MTOExamStore.put(result, "name", baseName());
        MTOExamStore.put(result, "noFileNames", missing);
        MTOExamStore.put(result, "isImportSuccess", success);
        // Only a successful exam gets a new id; for a failed sheet, examId reports whatever id the
        // read exam carried, or an empty string.
        if (success)
            MTOExamStore.put(exam, "id", MTOExamStore.newId(store));
        MTOExamStore.put(result, "examId", exam.optString("id"));
        if (!success)
            return;
        if (account != null && account.signedIn()) {
            MTOExamStore.put(exam, "author", account.profileString("name"));
            MTOExamStore.put(exam, "authorId", account.user().optString("userId"));
        }
        MTOExamStore.put(exam, "sourceType", MTOExamManager.MTExamSourceType_Local);
        // With autoCommit the exam is filed at the top level ("") right away; otherwise it waits
        // in STAGED for file or overwrite.
        MTOExamStore.put(exam, "folderId", autoCommit ? "" : STAGED);
        File folder = MTOExamStore.mediaFolder(store, exam.optString("id"));
        // mkdirs sits inside the loop so the media folder is created only when the exam references
        // at least one file.
        for (int i = 0; i < names.length(); i++) {
            folder.mkdirs();
            Files.copy(media.get(names.optString(i)).toPath(), new File(folder, names.optString(i)).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        MTOExamStore.saveExam(store, exam);
    }

    boolean canCombine() {
        return combinable().size() >= 2;
    }

    private List<JSONObject> combinable() {
        List<JSONObject> exams = new ArrayList<>();
        synchronized (results) {
            for (JSONObject result : results) {
                // Failed sheets and level exams are left out, and so is any result whose exam can
                // no longer be loaded from the store.
                JSONObject exam = result.optBoolean("isImportSuccess") && !result.optBoolean("isLevelExam")
                        ? MTOExamStore.exam(store, result.optString("examId")) : null;
                if (exam != null)
                    exams.add(exam);
            }
        }
        return exams;
    }

    /** Merges the successful sheets into one staged exam (a sheet without sections becomes one section). */
    String[] combine(MTOString mergedId) {
        errors.clear();
        List<JSONObject> exams = combinable();
        if (exams.size() < 2) {
            errors.fail(-1, 0, "");
            return null;
        }
        // The merge starts as a copy of the first exam, so that exam's other fields carry over;
        // its id and title are then replaced.
        JSONObject merged = MTOExamStore.copy(exams.get(0));
        String id = MTOExamStore.newId(store);
        MTOExamStore.put(merged, "id", id);
        MTOExamStore.put(merged, "title", baseName());
        JSONArray sections = new JSONArray(), questions = new JSONArray();
        String[] ids = new String[exams.size()];
        int duration = 0;
        boolean hasScore = false;
        File folder = MTOExamStore.mediaFolder(store, id);
        try {
            for (int k = 0; k < exams.size(); k++) {
                JSONObject exam = exams.get(k);
                ids[k] = exam.optString("id");
                duration += exam.optInt("duration");
                // true if any exam has a score, counting an exam without the key as scored.
                hasScore |= exam.optBoolean("hasScore", true);
                // Offsets shift each exam's numbering past the exams already merged. If the first
                // exam has 10 questions in 2 sections, the second exam's section 0 becomes 2 and
                // its question 0 becomes 10.
                int questionOffset = questions.length(), sectionOffset = sections.length();
                JSONArray own = MTOExamStore.array(exam, "sections");
                // A sectionless exam gets one made-up section that covers all its questions and
                // carries the exam's title.
                if (own.length() == 0) {
                    JSONObject section = new JSONObject();
                    MTOExamStore.put(section, "no", sectionOffset);
                    MTOExamStore.put(section, "title", exam.optString("title"));
                    MTOExamStore.put(section, "descs", new JSONArray());
                    MTOExamStore.put(section, "startQuestionNo", questionOffset);
                    MTOExamStore.put(section, "questionsCount", exam.optJSONArray("questions").length());
                    sections.put(section);
                }
                for (int s = 0; s < own.length(); s++) {
                    JSONObject section = MTOExamStore.copy(own.optJSONObject(s));
                    MTOExamStore.put(section, "no", section.optInt("no") + sectionOffset);
                    MTOExamStore.put(section, "startQuestionNo", section.optInt("startQuestionNo") + questionOffset);
                    sections.put(section);
                }
                JSONArray ownQuestions = MTOExamStore.array(exam, "questions");
                for (int q = 0; q < ownQuestions.length(); q++) {
                    JSONObject question = MTOExamStore.copy(ownQuestions.optJSONObject(q));
                    MTOExamStore.put(question, "no", question.optInt("no") + questionOffset);
                    // Questions of a sectionless exam join its made-up section (local 0). In a
                    // sectioned exam, a question with no or a negative sectionNo stays at -1.
                    int sectionNo = own.length() == 0 ? 0 : question.optInt("sectionNo", -1);
                    MTOExamStore.put(question, "sectionNo", sectionNo < 0 ? -1 : sectionNo + sectionOffset);
                    String mainId = question.optString("mainId");
                    // The exam's index k is prefixed so mainIds from different sheets stay apart:
                    // "3" in the second exam becomes "1_3".
                    MTOExamStore.put(question, "mainId", mainId.isEmpty() ? "" : k + "_" + mainId);
                    questions.put(question);
                }
                // Every exam's media goes into one folder, where a later exam's file replaces an
                // earlier one with the same name. listFiles returns null when the folder is
                // absent, and the loop then copies nothing.
                File[] files = MTOExamStore.mediaFolder(store, ids[k]).listFiles();
                for (int f = 0; files != null && f < files.length; f++) {
                    folder.mkdirs();
                    Files.copy(files[f].toPath(), new File(folder, files[f].getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            errors.fail(-1, 0, "");
            // Files copied so far stay in the new media folder, but no merged exam is saved.
            return null;
        }
        MTOExamStore.put(merged, "sections", sections);
        MTOExamStore.put(merged, "questions", questions);
        MTOExamStore.put(merged, "duration", duration);
        MTOExamStore.put(merged, "hasScore", hasScore);
        MTOExamStore.put(merged, "hasSection", true);
        // Drops the creation value copied from the first exam.
        merged.remove("created");
        MTOExamStore.bind(merged);
        MTOExamStore.saveExam(store, merged);
        // The new id goes out through mergedId, and the source exam ids are returned; the sources
        // themselves are not deleted here.
        mergedId.value = id;
        return ids;
    }

    /**
     * Each call registers every result again under fresh handles; nothing here removes them from
     * the registry.
     */
    long[] resultHandles() {
        synchronized (results) {
            long[] handles = new long[results.size()];
            for (int i = 0; i < handles.length; i++)
                handles[i] = MTOHandleRegistry.put(results.get(i));
            return handles;
        }
    }

    /**
     * Counts the questions of successful sheets only.
     */
    int totalQuestionsCount() {
        int count = 0;
        synchronized (results) {
            for (JSONObject result : results)
                count += result.optBoolean("isImportSuccess") ? result.optInt("questionsCount") : 0;
        }
        return count;
    }

    /** EM.localAddImportedExam: files a staged (imported or downloaded) exam in a folder. */
    static int file(MTOManagerState manager, JSONObject exam, String folderId) {
        manager.errors.clear();
        if (exam == null)
            return manager.errors.fail(-1, 0, "");
        // A null folderId files the exam at the top level ("").
        MTOExamStore.put(exam, "folderId", folderId == null ? "" : folderId);
        MTOExamStore.saveExam(manager.store, exam);
        return 0;
    }

    /** EM.localUpdateWithImportedExam: the imported content replaces the target exam's, which keeps its identity. */
    static int overwrite(MTOManagerState manager, JSONObject imported, String targetId, String folderId) {
        manager.errors.clear();
        JSONObject target = MTOExamStore.exam(manager.store, targetId);
        if (imported == null || target == null)
            return manager.errors.fail(-1, 0, "");
        // Only these content keys are copied, so the target keeps its id and every other field.
        for (String key : new String[]{"title", "desc", "keywords", "duration", "optionNoType", "randomQuestions",
                "hasScore", "hasSection", "isLevelExam", "sections", "questions", "levels"})
            MTOExamStore.put(target, key, imported.opt(key));
        MTOExamStore.put(target, "folderId", folderId == null ? "" : folderId);
        // revision grows by one from its current value, or from 0 when the key is absent.
        MTOExamStore.put(target, "revision", target.optInt("revision") + 1);
        File from = MTOExamStore.mediaFolder(manager.store, imported.optString("id"));
        File to = MTOExamStore.mediaFolder(manager.store, targetId);
        // The target's media are deleted first, and then the imported exam's folder is renamed
        // into their place. With no imported folder the target ends up with no media, and a failed
        // rename returns after the target's media are already gone, without saving.
        MTOExamStore.deleteFiles(to);
        if (from.exists() && !from.renameTo(to))
            return manager.errors.fail(-1, 0, "");
        MTOExamStore.bind(target);
        MTOExamStore.saveExam(manager.store, target);
        // The imported record is deleted only after the target is saved; its media folder has
        // already been moved.
        manager.store.deleteRecord("exam", imported.optString("id"));
        return 0;
    }

    /** EM.localUpdateExamAllLevelsRule from the import's save screen: one answer mode, time limit and rank mode for all levels. */
    static int levelsRule(MTOManagerState manager, String examId, int answerMode, int levelMinutes, int questionSeconds,
                          int rankMode) {
        manager.errors.clear();
        JSONObject exam = MTOExamStore.exam(manager.store, examId);
        if (exam == null)
            return manager.errors.fail(-1, 0, "");
        JSONArray levels = MTOExamStore.array(exam, "levels");
        // Every level gets the same four values; an exam with no levels is saved unchanged.
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.optJSONObject(i);
            MTOExamStore.put(level, "answerMode", answerMode);
            // Minutes are stored as seconds (5 becomes 300), while questionSeconds is stored as
            // given.
            MTOExamStore.put(level, "levelDuration", levelMinutes * 60);
            MTOExamStore.put(level, "questionDuration", questionSeconds);
            MTOExamStore.put(level, "rankMode", rankMode);
        }
        MTOExamStore.saveExam(manager.store, exam);
        return 0;
    }
}
