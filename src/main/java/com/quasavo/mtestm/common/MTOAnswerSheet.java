/*
 * Runs one answering session over a set of questions and keeps its items, pages, timers, answers
 * and totals. A Source gathers the questions from one exam, a list of question numbers, an exam's
 * levels, pairs from several exams, public questions or a given list. loadStruct turns them into
 * an ordered list of items (question, section header or level header), each question with its
 * answer record from the local store. initPages then maps page numbers to item indexes, and filter
 * narrows that map by answer result, and startAnswer requires one of them to have run first. touch
 * moves elapsed seconds into the attempt, the current question, the study log and the rank time;
 * navigation, pause, handIn and exitAnswer all call it. Callers reach these objects through
 * handles in MTOHandleRegistry.
 */
package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What an MTOAnswerSheetManager handle stands for: one answering session over the questions of an
 * AS interface (Source), split into pages of one item each, with its timers, answers and totals.
 * Attempts are "examAnswer" records and their question answers "questionAnswer" records.
 */
final class MTOAnswerSheet {
    /** An AS interface: where the questions come from, the attempt and the source's options. */
    static final class Source {
        /**
         * Resolved once from the manager handle; its store serves every record read and write of
         * the sheet.
         */
        final MTOManagerState manager;
        final JSONObject answer;
        /**
         * Comes from registering the attempt object again, so it and the caller's handle name the
         * same JSONObject.
         */
        final long answerHandle;
        /**
         * Read by shuffleOptions (paramRandomedChoiceOptions) and recordMark (autoAddWrongs,
         * ARWContTimes); no code in this class writes it, so its keys arrive through optionHandle.
         */
        final JSONObject option = new JSONObject();
        final long optionHandle = MTOHandleRegistry.put(option);
        /**
         * An empty array, which null also becomes, means the whole exam in its own order.
         */
        final int[] questionNos;
        /**
         * Null when the attempt's examId names no stored exam, and examHandle is then 0.
         */
        JSONObject exam;
        long examHandle;
        /**
         * levelHandle is the handle of the first level only, or 0 when there are none.
         */
        final List<JSONObject> levels = new ArrayList<>();
        long levelHandle;
        /** Multi-exam sources: the (examId, questionNo) pairs and their exams. */
        List<JSONObject> examQuestionNoes;
        /**
         * Filled by multi and also read by study; a missing exam is stored as null, and the
         * containsKey check still keeps it from being looked up twice.
         */
        final java.util.Map<String, JSONObject> exams = new java.util.HashMap<>();

        /**
         * The manager and the attempt must resolve from their handles; the attempt's examId picks
         * the exam.
         */
        Source(long managerHandle, long answerHandle, int[] questionNos) {
            manager = MTOManagerState.of(managerHandle);
            answer = MTOHandleRegistry.get(answerHandle);
            this.answerHandle = MTOHandleRegistry.put(answer);
            this.questionNos = questionNos == null ? new int[0] : questionNos;
            exam = MTOExamStore.exam(manager.store, answer.optString("examId"));
            examHandle = exam == null ? 0 : MTOHandleRegistry.put(exam);
        }

        /**
         * Returns whatever the handle holds, typed by the call site.
         */
        static Source of(long handle) {
            return MTOHandleRegistry.get(handle);
        }

        /** Public questions: the list of the last search or preview (each {questionId, serverId, ..., question}). */
        org.json.JSONArray publicQuestions;

        /**
         * Takes the manager's current public question list at creation; later searches do not
         * change this source.
         */
        static Source publicQuestions(long managerHandle, long answerHandle) {
            Source source = new Source(managerHandle, answerHandle, null);
            source.publicQuestions = MTOServerExams.publicQuestions(source.manager);
            return source;
        }

        /** Question records given by another source kind (e.g. the question bank), in their order. */
        List<JSONObject> givenQuestions;
        /** The question bank's session, when the questions come from the bank. */
        MTOUDBStore.Session udb;

        /**
         * The list is kept by reference, and its order becomes the order of the sheet.
         */
        static Source questions(long managerHandle, long answerHandle, List<JSONObject> questions) {
            Source source = new Source(managerHandle, answerHandle, null);
            source.givenQuestions = questions;
            return source;
        }

        /** A source over questions of several exams, in the given order. */
        static Source multi(long managerHandle, long answerHandle, long[] examQuestionNoHandles) {
            // No question numbers, so the exam question list is not used by this source kind.
            Source source = new Source(managerHandle, answerHandle, null);
            source.examQuestionNoes = new ArrayList<>();
            // Each exam is fetched once however many pairs share it; pairs are kept in handle
            // order even when their exam is missing, and loadStruct then skips them.
            for (long handle : examQuestionNoHandles) {
                JSONObject pair = MTOHandleRegistry.get(handle);
                String examId = pair.optString("examId");
                if (!source.exams.containsKey(examId))
                    source.exams.put(examId, MTOExamStore.exam(source.manager.store, examId));
                source.examQuestionNoes.add(pair);
            }
            return source;
        }

        /** A level exam's source: its levels (by level record, or by level numbers of the exam). */
        static Source levels(long managerHandle, long answerHandle, JSONObject level, int[] levelNoes) {
            Source source = new Source(managerHandle, answerHandle, null);
            // A given level record is the only level and sets the attempt's levelNo; otherwise
            // each level number is looked up in the exam, unknown numbers are skipped, and without
            // an exam no level is added.
            if (level != null) {
                source.levels.add(level);
                MTOExamStore.put(source.answer, "levelNo", level.optInt("no"));
            } else if (source.exam != null) {
                for (int no : levelNoes)
                    if (MTOExamStore.item(source.exam, "levels", no) != null)
                        source.levels.add(MTOExamStore.item(source.exam, "levels", no));
            }
            // Only the first level gets a handle here.
            source.levelHandle = source.levels.isEmpty() ? 0 : MTOHandleRegistry.put(source.levels.get(0));
            return source;
        }
    }

    /** One item of the sheet: a question (type 0), a section (1) or a level (2). */
    static final class Item {
        /**
         * Registered as soon as it is constructed, so every item can be reached by handle.
         */
        final long handle = MTOHandleRegistry.put(this);
        int type;
        /**
         * Position in items; remove renumbers it, and pages holds these values.
         */
        int index;
        /**
         * "l"+level no, "s"+section no, or the question's sheet number as text; bank questions
         * replace it with the session key.
         */
        String key;
        JSONObject question;
        JSONObject section;
        JSONObject answer;
        long questionHandle;
        long sectionHandle;
        long answerHandle;
        /**
         * Handle of the "mm" object kept inside the answer record, set up by addQuestion.
         */
        long answerMMHandle;
        /**
         * Handle of the question's markingOption record, or of a new empty object when there is
         * none.
         */
        long answerMMOptionHandle;
        JSONObject level;
        JSONObject mark = new JSONObject();
        boolean givenHint;
        /**
         * In practice mode, the result at the last save, or at load when an unchanged answer was
         * already answered.
         */
        int lastAnswerResult;

        /**
         * Headers and unanswered questions count as Unanswered; only question items carry an
         * answer object, so it is read after the type check.
         */
        int result() {
            if (type != MTOAnswerSheetManager.MTBaseASItemType_Question || !answer.optBoolean("isAnswered"))
                return MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Unanswered;
            return answer.optBoolean("isCorrect") ? MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Correct
                    : MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Wrong;
        }
    }

    final Source source;
    final JSONObject option = new JSONObject();
    final long optionHandle = MTOHandleRegistry.put(option);
    final MTOErrorSlot errors = new MTOErrorSlot();
    final List<Item> items = new ArrayList<>();
    /**
     * Page number to item index: every item after initPages, only matching questions after filter.
     */
    List<Integer> pages = new ArrayList<>();
    /**
     * Index into pages, not into items.
     */
    int curPage;
    /**
     * loaded is set by initPages or filter and checked by startAnswer; started is set by
     * startAnswer.
     */
    boolean loaded, filtered, started;
    /**
     * Epoch seconds up to which elapsed time has been credited; 0 means the clock is stopped and
     * running() is false.
     */
    long runningSince;
    /**
     * Start of the current question's unsaved time slice.
     */
    long itemSince;
    int switchStarted;

    final long sourceHandle;

    /**
     * The source gets its own handle in addition to the sheet's.
     */
    MTOAnswerSheet(Source source) {
        this.source = source;
        sourceHandle = MTOHandleRegistry.put(source);
    }

    static MTOAnswerSheet of(long handle) {
        return MTOHandleRegistry.get(handle);
    }

    static Item item(long handle) {
        return MTOHandleRegistry.get(handle);
    }

    /**
     * Non-string entries become their text form and missing ones the empty string.
     */
    static String[] strings(JSONArray array) {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = array.optString(i);
        return strings;
    }

    /** The folder of an attempt's answer media (images, recordings). */
    java.io.File answerMediaFolder() {
        // store folder/answers/attempt Id; the Id must already be set, which loadStruct does for a
        // new attempt.
        return new java.io.File(new java.io.File(store().folder(), "answers"), answer().optString("Id"));
    }

    /** Copies a picked image (flag 1) or recording (2) into the attempt's media folder; name gets the new file name. */
    int saveAnswerMMFile(long indexPathHandle, String path, int flag, MTOString name) {
        // The item comes from the index path; when it is null the file name starts with 0.
        errors.clear();
        Item item = itemAtPath(indexPathHandle);
        java.io.File source = new java.io.File(path);
        // The extension is taken from the last dot of the picked file, "clip.png" giving ".png";
        // with no dot, flag 1 gives ".jpg" and any other flag ".m4a".
        String extension = source.getName().contains(".") ? source.getName().substring(source.getName().lastIndexOf('.')) : (flag == 1 ? ".jpg" : ".m4a");
        // For question 7 this gives "7_" + new id + ".png", so names do not clash within the
        // folder.
        name.value = (item == null ? 0 : item.question.optInt("no")) + "_" + MTOExamStore.newId() + extension;
        java.io.File target = new java.io.File(answerMediaFolder(), name.value);
        // Creates the media folder on first use.
        target.getParentFile().mkdirs();
        try {
            // An existing file of that name is overwritten.
            java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            // On a failed copy the caller gets an empty name and the error code from errors.
            name.value = "";
            return errors.fail(-1, 0, e.getMessage());
        }
        return 0;
    }

    JSONObject answer() {
        return source.answer;
    }

    MTOLocalStore store() {
        return source.manager.store;
    }

    boolean isView() {
        return answer().optBoolean("isView");
    }

    boolean isTest() {
        return answer().optBoolean("isTest");
    }

    boolean isPractice() {
        // Practice is whatever is neither a test nor a viewing.
        return !isTest() && !isView();
    }

    boolean handedIn() {
        return answer().optBoolean("handedIn");
    }

    boolean saves() {
        // Viewing never writes records, even when needSave is set.
        return answer().optBoolean("needSave") && !isView();
    }

    /**
     * Whole seconds since the epoch; every timestamp and duration of the sheet uses this unit.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- structure ----

    int loadStruct() {
        // Fails when the source has none of its question sources: no exam, pairs, public list or
        // given list.
        errors.clear();
        JSONObject exam = source.exam;
        if (exam == null && source.examQuestionNoes == null && source.publicQuestions == null && source.givenQuestions == null)
            return errors.fail(-1, 0, "");
        JSONObject answer = answer();
        // A new attempt gets an Id before any question is added, because answer record ids and mm
        // records are built from it.
        if (answer.optString("Id").isEmpty()) {
            MTOExamStore.put(answer, "Id", MTOExamStore.newId());
            MTOExamStore.put(answer, "isNewAnswer", true);
        }
        // Clearing first lets a second call rebuild the sheet instead of appending to it.
        items.clear();
        // Given questions are numbered by position; bank questions then take the session key as
        // their item key.
        if (source.givenQuestions != null) {
            for (JSONObject question : source.givenQuestions) {
                addQuestion(question, items.size());
                if (source.udb != null)
                    items.get(items.size() - 1).key = MTOUDBStore.Session.key(question);
            }
            MTOExamStore.put(answer, "questions", items.size());
            return 0;
        }
        // A public entry without a question object gets an empty one.
        if (source.publicQuestions != null) {
            for (int i = 0; i < source.publicQuestions.length(); i++) {
                JSONObject publicQuestion = source.publicQuestions.optJSONObject(i);
                JSONObject question = publicQuestion.optJSONObject("question");
                if (question == null)
                    question = new JSONObject();
                // The server id is used as examId, so answer ids, marks and media folders of
                // public questions are keyed by it.
                MTOExamStore.put(question, "examId", publicQuestion.optString("serverId"));
                addQuestion(question, i);
            }
            MTOExamStore.put(answer, "questions", source.publicQuestions.length());
            return 0;
        }
        // Pairs whose exam or question cannot be found are skipped without leaving a gap: pairs
        // A/3, B/9 (missing), A/5 give sheet numbers 0 and 1.
        if (source.examQuestionNoes != null) {
            int no = 0;
            for (JSONObject pair : source.examQuestionNoes) {
                JSONObject owner = source.exams.get(pair.optString("examId"));
                JSONObject question = owner == null ? null : MTOExamStore.question(owner, pair.optInt("questionNo"));
                if (question != null)
                    addQuestion(question, no++);
            }
            MTOExamStore.put(answer, "questions", no);
            return 0;
        }
        // Here the exam is known to be non-null, since every other source kind has returned and
        // the first check fails otherwise.
        JSONArray questions = MTOExamStore.array(exam, "questions");
        List<JSONObject> chosen = new ArrayList<>();
        // Each level gets a header item followed by its questions; question numbering continues
        // across levels.
        if (!source.levels.isEmpty()) {
            int no = 0;
            for (JSONObject level : source.levels) {
                Item levelItem = add(MTOAnswerSheetManager.MTBaseASItemType_Level, "l" + level.optInt("no"));
                levelItem.level = level;
                for (int questionNo : levelQuestionNoes(level)) {
                    JSONObject question = MTOExamStore.question(exam, questionNo);
                    if (question != null)
                        addQuestion(question, no++);
                }
            }
            MTOExamStore.put(answer, "questions", no);
            return 0;
        }
        // Chosen numbers keep the caller's order, and numbers not in the exam are skipped.
        if (source.questionNos.length > 0) {
            for (int no : source.questionNos) {
                JSONObject question = MTOExamStore.question(exam, no);
                if (question != null)
                    chosen.add(question);
            }
        } else {
            for (int i = 0; i < questions.length(); i++)
                chosen.add(questions.optJSONObject(i));
        }
        // Section headers appear only for a whole exam that has sections; a header goes in
        // whenever the section number changes to a valid one, so sections 0,0,1,-1,1 give headers
        // before the first 0, before the first 1 and again before the last 1.
        boolean sections = source.questionNos.length == 0 && exam.optBoolean("hasSection");
        int lastSection = -1;
        int no = 0;
        for (JSONObject question : chosen) {
            int sectionNo = question.optInt("sectionNo", -1);
            if (sections && sectionNo != lastSection && sectionNo >= 0) {
                JSONObject section = MTOExamStore.section(exam, sectionNo);
                // A section number with no section record gets no header, but its question is
                // still added.
                if (section != null) {
                    Item item = add(MTOAnswerSheetManager.MTBaseASItemType_Section, "s" + sectionNo);
                    item.section = section;
                    item.sectionHandle = MTOHandleRegistry.put(section);
                }
            }
            lastSection = sectionNo;
            addQuestion(question, no++);
        }
        // The attempt's questions count is the number of question items, not of all items.
        MTOExamStore.put(answer, "questions", no);
        return 0;
    }

    private void addQuestion(JSONObject question, int no) {
        // The key is the sheet number as text.
        Item item = add(MTOAnswerSheetManager.MTBaseASItemType_Question, String.valueOf(no));
        item.question = question;
        item.questionHandle = MTOHandleRegistry.put(question);
        item.answer = loadAnswer(question, no);
        // Options are shuffled before the answer is registered, so choiceOptionNoes is already on
        // the question when callers display it.
        if (MTOAnswerMarking.isChoice(question.optInt("type")))
            shuffleOptions(question, item.answer);
        item.answerHandle = MTOHandleRegistry.put(item.answer);
        JSONObject answerMM = item.answer.optJSONObject("mm");
        // The mm object lives inside the answer record, so it is saved together with it.
        if (answerMM == null) {
            answerMM = new JSONObject();
            MTOExamStore.put(item.answer, "mm", answerMM);
        }
        MTOExamStore.put(answerMM, "no", question.optInt("no"));
        MTOExamStore.put(answerMM, "examId", question.optString("examId"));
        MTOExamStore.put(answerMM, "examAnswerId", answer().optString("Id"));
        item.answerMMHandle = MTOHandleRegistry.put(answerMM);
        // Marking options are keyed "examId#question no".
        JSONObject markingOption = store().getRecord("markingOption", question.optString("examId") + "#" + question.optInt("no"));
        item.answerMMOptionHandle = MTOHandleRegistry.put(markingOption != null ? markingOption : new JSONObject());
        item.mark = markOf(question);
        // Sets the practice baseline for a stored answer that has no unsaved change.
        if (isPractice() && item.answer.optBoolean("isAnswered") && !item.answer.optBoolean("answerIsChanged"))
            item.lastAnswerResult = item.result();
    }

    /**
     * The questions of a level: all of its range (selectRule 0), ruleSelected of them at random (1) or each
     * section's "selected" count at random (2). An attempt keeps its draw in "levelQuestionNoes".
     */
    int[] levelQuestionNoes(JSONObject level) {
        JSONObject answer = answer();
        // With a single level, the draw kept in the attempt is reused, so reopening shows the same
        // questions; with several levels the draw is not kept.
        if (source.levels.size() == 1 && answer.has("levelQuestionNoes")) {
            JSONArray kept = answer.optJSONArray("levelQuestionNoes");
            int[] noes = new int[kept.length()];
            for (int i = 0; i < noes.length; i++)
                noes[i] = kept.optInt(i);
            return noes;
        }
        List<Integer> noes = new ArrayList<>();
        int rule = level.optInt("selectRule");
        JSONArray sections = level.optJSONArray("sections");
        // Rule 2 draws "selected" numbers from each section's range; in view mode it falls to the
        // branch below, which with rule 2 takes the whole level range.
        if (rule == 2 && sections != null && sections.length() > 0 && !isView()) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                noes.addAll(draw(range(section.optInt("startQuestionNo"), section.optInt("questionsCount")), section.optInt("selected")));
            }
        } else {
            List<Integer> all = range(level.optInt("startQuestionNo"), level.optInt("questionsCount"));
            // Start 5 and count 4 give 5,6,7,8; rule 1 with ruleSelected 2 keeps two of them at
            // random, and view mode keeps all four.
            noes.addAll(rule == 1 && !isView() ? draw(all, level.optInt("ruleSelected")) : all);
        }
        // Sorting puts the drawn questions in exam order, so only the choice is random.
        java.util.Collections.sort(noes);
        if (source.levels.size() == 1)
            MTOExamStore.put(answer, "levelQuestionNoes", new JSONArray(noes));
        int[] result = new int[noes.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = noes.get(i);
        return result;
    }

    private static List<Integer> range(int start, int count) {
        List<Integer> noes = new ArrayList<>();
        for (int i = 0; i < count; i++)
            noes.add(start + i);
        return noes;
    }

    /**
     * A count of 0 or below, or not below the size, returns the whole list shuffled; otherwise a
     * sublist view of the shuffled copy.
     */
    private static List<Integer> draw(List<Integer> from, int count) {
        List<Integer> copy = new ArrayList<>(from);
        java.util.Collections.shuffle(copy);
        return count > 0 && count < copy.size() ? copy.subList(0, count) : copy;
    }

    /** Shows a choice question's options in the order its answer keeps, shuffled for a new answer when the source asks. */
    private void shuffleOptions(JSONObject question, JSONObject answer) {
        int type = question.optInt("type");
        // Fixed choice types never get a new order.
        boolean fixed = type == MTOQuestion.MTQuestionType_FixedSingleChoice || type == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || type == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore;
        // A new order is drawn only when the answer has none, the sheet is not a viewing, the
        // question is unanswered and the source option asks for it.
        if (answer.optString("choiceOptionNoes").isEmpty() && !fixed && !isView() && !answer.optBoolean("isAnswered")
                && source.option.optBoolean("paramRandomedChoiceOptions")) {
            List<String> order = new ArrayList<>();
            // Options are numbered from 1, so 3 options may give "2,3,1".
            for (int optionNo = 1; optionNo <= question.optInt("optionsCount"); optionNo++)
                order.add(String.valueOf(optionNo));
            java.util.Collections.shuffle(order);
            MTOExamStore.put(answer, "choiceOptionNoes", android.text.TextUtils.join(",", order));
        }
        // Copied onto the question even when empty, so it always reflects this attempt's order.
        MTOExamStore.put(question, "choiceOptionNoes", answer.optString("choiceOptionNoes"));
    }

    private Item add(int type, String key) {
        Item item = new Item();
        item.type = type;
        item.key = key;
        // The index is the position the item is about to take.
        item.index = items.size();
        items.add(item);
        return item;
    }

    private JSONObject loadAnswer(JSONObject question, int no) {
        // Answer records are keyed attempt Id#examId#question no.
        String id = answerRecordId(question);
        JSONObject stored = store().getRecord("questionAnswer", id);
        JSONObject answer = stored != null ? stored : new JSONObject();
        // A stored record has these fields overwritten: "no" is the sheet number and "questionNo"
        // the exam's number.
        MTOExamStore.put(answer, "no", no);
        MTOExamStore.put(answer, "questionNo", question.optInt("no"));
        MTOExamStore.put(answer, "examId", question.optString("examId"));
        MTOExamStore.put(answer, "examAnswerId", answer().optString("Id"));
        MTOExamStore.put(answer, "type", question.optInt("type"));
        // Only a new record starts with an empty answers array, so stored answers are kept.
        if (stored == null)
            MTOExamStore.put(answer, "answers", new JSONArray());
        return answer;
    }

    private String answerRecordId(JSONObject question) {
        return answer().optString("Id") + "#" + question.optString("examId") + "#" + question.optInt("no");
    }

    int initPages() {
        // Every item, headers included, is a page, and page i shows item i.
        pages = new ArrayList<>();
        for (Item item : items)
            pages.add(item.index);
        filtered = false;
        loaded = true;
        int last = answer().optInt("lastItemIndex", 0);
        // Resumes at the saved page unless the attempt is handed in or the saved page is out of
        // range, in which case it starts at 0.
        curPage = !handedIn() && last < pages.size() ? last : 0;
        itemSince = now();
        return 0;
    }

    /**
     * Only question items whose result matches are kept; when none match, nothing changes and
     * false is returned.
     */
    boolean filter(int result) {
        List<Integer> chosen = new ArrayList<>();
        for (Item item : items)
            if (item.type == MTOAnswerSheetManager.MTBaseASItemType_Question && item.result() == result)
                chosen.add(item.index);
        if (chosen.isEmpty())
            return false;
        pages = chosen;
        filtered = true;
        loaded = true;
        curPage = 0;
        return true;
    }

    Item currentItem() {
        // Null when there are no pages or curPage is past them.
        return curPage < pages.size() ? items.get(pages.get(curPage)) : null;
    }

    Item itemAt(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The item an index path handle {pageIndex, no} points at. */
    Item itemAtPath(long indexPathHandle) {
        // Only "pageIndex" is read, and it counts within the current pages, so a filtered sheet
        // maps it to a different item.
        JSONObject path = MTOHandleRegistry.get(indexPathHandle);
        if (path == null)
            return null;
        int page = path.optInt("pageIndex");
        return page >= 0 && page < pages.size() ? items.get(pages.get(page)) : null;
    }

    static long indexPath(int page) {
        // Each call registers a new path object.
        JSONObject path = new JSONObject();
        MTOExamStore.put(path, "pageIndex", page);
        MTOExamStore.put(path, "no", 0);
        return MTOHandleRegistry.put(path);
    }

    boolean gotoPage(int page) {
        if (page < 0 || page >= pages.size())
            return false;
        // Credits the time spent so far to the page being left before curPage changes.
        leaveItem();
        curPage = page;
        // A filtered page number would not match the full list on reopening, so 0 is saved
        // instead.
        MTOExamStore.put(answer(), "lastItemIndex", filtered ? 0 : page);
        return true;
    }

    boolean gotoItem(int itemIndex) {
        // An item not on the current pages, such as one filtered out, returns false.
        int page = pages.indexOf(itemIndex);
        return page >= 0 && gotoPage(page);
    }

    /** Takes a question off the sheet (e.g. deleted from the question bank). */
    boolean remove(Item item) {
        int removed = item.index;
        items.remove(item);
        // Items after the removed one move down by one index.
        for (int i = 0; i < items.size(); i++)
            items.get(i).index = i;
        List<Integer> kept = new ArrayList<>();
        // Page entries follow the renumbering: pages 0,2,3 with index 2 removed become 0,2.
        for (int index : pages)
            if (index != removed)
                kept.add(index > removed ? index - 1 : index);
        pages = kept;
        // curPage is kept within the shorter list, or 0 when it is empty.
        if (curPage >= pages.size())
            curPage = Math.max(0, pages.size() - 1);
        return true;
    }

    /** A question's marks ("questionMark" shape), from the question bank for its questions. */
    JSONObject markOf(JSONObject question) {
        // A public question is matched by object identity, since its question object is the one
        // loadStruct took from the list.
        for (int i = 0; source.publicQuestions != null && i < source.publicQuestions.length(); i++)
            if (source.publicQuestions.optJSONObject(i).optJSONObject("question") == question)
                return MTOAnswerRecords.publicQuestionMark(store(), source.publicQuestions.optJSONObject(i));
        return source.udb != null ? source.udb.mark(question)
                : MTOExamStore.mark(store(), question.optString("examId"), question.optInt("no"));
    }

    int setMark(long indexPathHandle, String flag, boolean value) {
        Item item = itemAtPath(indexPathHandle);
        if (item == null || item.question == null)
            return -1;
        // Bank questions store marks in the bank session, and the mark is read back after the
        // change.
        if (source.udb != null) {
            int ret = source.udb.setMark(item.question, flag, value);
            item.mark = markOf(item.question);
            return ret;
        }
        JSONObject mark = MTOExamStore.mark(store(), item.question.optString("examId"), item.question.optInt("no"));
        MTOExamStore.put(mark, flag, value);
        // Flag "wronged" goes to category "wrong" and "favorited" to "favorite"; other flags are
        // passed as they are.
        MTOExamStore.putMark(store(), mark, flag.equals("wronged") ? "wrong" : flag.equals("favorited") ? "favorite" : flag);
        item.mark = mark;
        logMark(mark);
        return 0;
    }

    int reloadMark(Item item) {
        if (item != null && item.question != null)
            item.mark = markOf(item.question);
        return 0;
    }

    /** Re-reads the item's question or section from its saved exam, in place, so its handles stay valid. */
    int reloadSaved(Item item) {
        // A question takes precedence over a section; an item with neither, or whose saved record
        // is missing, is left unchanged.
        JSONObject held = item == null ? null : item.question != null ? item.question : item.section;
        JSONObject exam = held == null ? null : MTOExamStore.exam(store(), held.optString("examId"));
        JSONObject saved = exam == null ? null : MTOExamStore.item(exam, item.question != null ? "questions" : "sections", held.optInt("no"));
        if (saved == null)
            return 0;
        // The keys come from a copy, so the object is not changed while they are being iterated.
        for (java.util.Iterator<String> keys = MTOExamStore.copy(held).keys(); keys.hasNext(); )
            held.remove(keys.next());
        // Filling the same object instead of replacing it keeps questionHandle or sectionHandle
        // pointing at current data.
        for (java.util.Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String key = keys.next();
            MTOExamStore.put(held, key, saved.opt(key));
        }
        // The saved question has no attempt-specific option order, so the answer's order is put
        // back.
        if (item.question != null && MTOAnswerMarking.isChoice(held.optInt("type")))
            MTOExamStore.put(held, "choiceOptionNoes", item.answer.optString("choiceOptionNoes"));
        return 0;
    }

    // ---- timers ----

    int startAnswer() {
        errors.clear();
        // Needs initPages or filter to have run.
        if (!loaded)
            return errors.fail(-1, 0, "");
        // started is set even for a viewing or handed-in attempt, but running() stays false for
        // them.
        started = true;
        if (!isView() && !handedIn()) {
            // The first start time is kept across reopenings.
            if (answer().optLong("started") == 0)
                MTOExamStore.put(answer(), "started", now());
            runningSince = now();
            itemSince = now();
        }
        return 0;
    }

    boolean running() {
        return started && runningSince > 0 && !isView() && !handedIn();
    }

    long realDuration() {
        // Stored seconds plus the slice not yet credited.
        return answer().optLong("duration") + (running() ? now() - runningSince : 0);
    }

    void touch() {
        // Each credited slice goes to the attempt, the study log of the current item, the exam's
        // rankDuration setting and the current question: with runningSince 100 and now 130, each
        // gets 30 seconds.
        if (running()) {
            long now = now();
            MTOExamStore.put(answer(), "duration", answer().optLong("duration") + now - runningSince);
            study(currentItem(), 0, 0, now - runningSince);
            String examId = answer().optString("examId");
            store().setSetting("rankDuration." + examId, String.valueOf(
                    MTOAnswerRecords.rankDuration(store(), examId) + now - runningSince));
            // Moving both marks to now keeps the same seconds from being counted twice.
            runningSince = now;
            Item item = currentItem();
            if (item != null && item.type == MTOAnswerSheetManager.MTBaseASItemType_Question) {
                MTOExamStore.put(item.answer, "duration", item.answer.optLong("duration") + now - itemSince);
            }
            itemSince = now;
        }
    }

    void pause() {
        touch();
        // Zeroing after crediting stops touch and the clocks until resume.
        runningSince = 0;
    }

    void resume() {
        // Does nothing before startAnswer or for a viewing or handed-in attempt.
        if (started && !isView() && !handedIn()) {
            runningSince = now();
            itemSince = now();
        }
    }

    long currentQuestionDuration() {
        Item item = currentItem();
        if (item == null || item.type != MTOAnswerSheetManager.MTBaseASItemType_Question)
            return 0;
        // A header page or no page shows 0.
        return item.answer.optLong("duration") + (running() ? now() - itemSince : 0);
    }

    private void leaveItem() {
        touch();
    }

    // ---- answers ----

    /** Stores a changed answer; updated tells whether it had changed. */
    int saveAnswer(Item item, MTOBoolean updated) {
        // updated is false unless a pending change was consumed.
        errors.clear();
        updated.value = false;
        // Headers, viewings and handed-in attempts are never written.
        if (item == null || item.type != MTOAnswerSheetManager.MTBaseASItemType_Question || isView() || handedIn())
            return 0;
        // A pending change is consumed once; practice mode then counts it in the study log,
        // updates wrong marks and flags the question in its batch.
        if (item.answer.optBoolean("answerIsChanged")) {
            MTOExamStore.put(item.answer, "answerIsChanged", false);
            updated.value = true;
            if (isPractice()) {
                item.lastAnswerResult = item.result();
                if (item.answer.optBoolean("isAnswered"))
                    study(item, 1, item.answer.optBoolean("isCorrect") ? 1 : 0, 0);
                recordMark(item);
                if (item.answer.optBoolean("isAnswered") && source.exam != null)
                    MTOAnswerRecords.updateBatchQuestion(store(), item.question.optString("examId"), item.question.optInt("no"), true);
            }
        }
        // The record is written on every call when saving is on, changed or not, and the attempt
        // record is refreshed with it.
        if (saves()) {
            store().putRecord("questionAnswer", answerRecordId(item.question), answer().optString("Id"), item.answer);
            saveExamAnswer();
        }
        return 0;
    }

    /** Wrong marks: a wrong answer adds the question to the wrongs (autoAddWrongs); ARWContTimes correct answers in a row remove it. */
    void recordMark(Item item) {
        int result = item.result();
        // Unanswered and manually marked question types leave marks alone.
        if (result == MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Unanswered || MTOAnswerMarking.isManual(item.question.optInt("type")))
            return;
        // Bank questions report the result to the bank session, with "0" for correct and "1" for
        // wrong.
        if (source.udb != null) {
            boolean correct = result == MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Correct;
            source.udb.answered(item.question, correct, correct ? "0" : "1");
            item.mark = markOf(item.question);
            return;
        }
        JSONObject mark = MTOExamStore.mark(store(), item.question.optString("examId"), item.question.optInt("no"));
        if (result == MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Wrong) {
            // A wrong answer adds to wrongCount and resets correctCount, so correctCount is a run
            // of correct answers.
            MTOExamStore.put(mark, "wrongCount", mark.optInt("wrongCount") + 1);
            MTOExamStore.put(mark, "correctCount", 0);
            // The question joins the wrongs only when autoAddWrongs is on and it is not already
            // there.
            if (source.option.optBoolean("autoAddWrongs") && !mark.optBoolean("wronged")) {
                MTOExamStore.put(mark, "wronged", true);
                MTOExamStore.putMark(store(), mark, "wrong");
            } else {
                MTOExamStore.putMark(store(), mark, null);
            }
        } else {
            MTOExamStore.put(mark, "correctCount", mark.optInt("correctCount") + 1);
            int removeAfter = source.option.optInt("ARWContTimes");
            // With ARWContTimes 3, a wronged question leaves the wrongs on its third correct
            // answer in a row; 0 disables removal.
            if (mark.optBoolean("wronged") && removeAfter > 0 && mark.optInt("correctCount") >= removeAfter) {
                MTOExamStore.put(mark, "wronged", false);
                MTOExamStore.putMark(store(), mark, "wrong");
            } else {
                MTOExamStore.putMark(store(), mark, null);
            }
        }
        item.mark = mark;
        logMark(mark);
    }

    /**
     * Adds answered questions, corrects and seconds to today's study log of the item's content: its exam
     * (server or local), custom test, or the question bank. Public questions count for their server exam.
     */
    void study(Item item, int questions, int corrects, long seconds) {
        // Nothing is logged when there are neither answers nor seconds to add.
        if (questions == 0 && seconds <= 0)
            return;
        String examId = item != null && item.question != null ? item.question.optString("examId") : answer().optString("examId");
        // The exam is taken from the source when possible and only read from the store otherwise.
        JSONObject exam = source.exam != null && examId.equals(source.exam.optString("id")) ? source.exam
                : source.exams.containsKey(examId) ? source.exams.get(examId) : store().getRecord("exam", examId);
        // The bank comes first; otherwise a custom test, then an exam without serverId as local,
        // and anything else, including an exam not found, as server.
        int type = source.udb != null ? MTOUserStudyStatisticsManager.MTStudyContentType_UDB
                : exam != null && exam.optBoolean("isCustomTest") ? MTOUserStudyStatisticsManager.MTStudyContentType_CustomTest
                : exam != null && exam.optString("serverId").isEmpty() ? MTOUserStudyStatisticsManager.MTStudyContentType_LocalExam
                : MTOUserStudyStatisticsManager.MTStudyContentType_ServerExam;
        // A server entry with neither an exam record nor an id would have nothing to identify it.
        if (type == MTOUserStudyStatisticsManager.MTStudyContentType_ServerExam && exam == null && examId.isEmpty())
            return;
        JSONObject record = MTOAccountState.json("studyContentType", type,
                "examId", type == MTOUserStudyStatisticsManager.MTStudyContentType_UDB ? "" : examId,
                "serverId", type != MTOUserStudyStatisticsManager.MTStudyContentType_ServerExam ? "" : exam == null ? examId : exam.optString("serverId"),
                "examTitle", exam == null || type == MTOUserStudyStatisticsManager.MTStudyContentType_UDB ? "" : exam.optString("title"),
                "examVersion", exam == null || type == MTOUserStudyStatisticsManager.MTStudyContentType_UDB ? "" : exam.optString("version"),
                "questions", questions, "corrects", corrects, "duration", seconds);
        MTOExamManager.saveStudyLog(store(), record);
    }

    /** A mark change of a published exam's question is logged ("questionLog") for upload to the server. */
    void logMark(JSONObject mark) {
        // Logged by the mark's exam and question number.
        MTOAnswerRecords.logMark(store(), mark.optString("examId"), mark.optInt("questionNo"));
    }

    /** The folder of a question's media files (the question bank and public questions keep their own). */
    java.io.File mediaFolder(Item item) {
        if (source.udb != null && item != null && item.question != null)
            return source.udb.mediaFolder(item.question);
        String examId = item != null && item.question != null ? item.question.optString("examId") : answer().optString("examId");
        // Public questions use their own folder keyed by the server id; other questions use the
        // exam's media folder.
        return source.publicQuestions != null ? MTOAnswerRecords.publicQuestionFolder(store(), examId) : MTOExamStore.mediaFolder(store(), examId);
    }

    /** Whether the item's question (a custom test's: its origin) is in the question bank. */
    boolean isInBank(Item item) {
        if (item == null || item.question == null)
            return false;
        // Public questions are checked by server exam and question number.
        if (source.publicQuestions != null)
            return MTOUDBStore.isServerQuestionInBank(store(), item.question.optString("examId"), item.question.optInt("no"));
        JSONObject origin = item.question.optJSONObject("origin");
        JSONObject exam = store().getRecord("exam", item.question.optString("examId"));
        // A custom test question is looked up by its origin's exam and question number.
        if (origin != null && exam != null && exam.optBoolean("isCustomTest"))
            return MTOUDBStore.isInBank(store(), origin.optString("examId"), origin.optInt("questionNo"));
        return MTOUDBStore.isInBank(store(), item.question.optString("examId"), item.question.optInt("no"));
    }

    void saveExamAnswer() {
        JSONObject answer = answer();
        // The unanswered count is refreshed just before each write.
        MTOExamStore.put(answer, "unanswers", count(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Unanswered));
        store().putRecord("examAnswer", answer.optString("Id"), answer.optString("examId"), answer);
    }

    int count(int result) {
        int n = 0;
        for (Item item : items)
            if (item.type == MTOAnswerSheetManager.MTBaseASItemType_Question && item.result() == result)
                n++;
        return n;
    }

    int totalQuestions() {
        int n = 0;
        for (Item item : items)
            n += item.type == MTOAnswerSheetManager.MTBaseASItemType_Question ? 1 : 0;
        return n;
    }

    boolean isPercentScore() {
        // Percent scoring applies when the attempt has no positive full score or no question
        // carries a positive score.
        if (answer().optDouble("fullScore", 0) <= 0)
            return true;
        for (Item item : items)
            if (item.type == MTOAnswerSheetManager.MTBaseASItemType_Question && item.question.optDouble("score", 0) > 0)
                return false;
        return true;
    }

    double fullScore() {
        return isPercentScore() ? 100 : answer().optDouble("fullScore", 0);
    }

    double score() {
        if (isPercentScore()) {
            int total = totalQuestions();
            // Percent scores count correct questions: 7 of 20 gives 35.0; an empty sheet gives 0.
            return total == 0 ? 0 : 100.0 * count(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Correct) / total;
        }
        double score = 0;
        // Otherwise answered questions' scores are added and capped at the full score.
        for (Item item : items)
            if (item.type == MTOAnswerSheetManager.MTBaseASItemType_Question && item.answer.optBoolean("isAnswered"))
                score += item.answer.optDouble("score", 0);
        return Math.min(score, fullScore());
    }

    int handIn() {
        errors.clear();
        // Handing in twice or in a viewing does nothing.
        if (handedIn() || isView())
            return 0;
        // Time is credited before the totals and the end time are taken.
        touch();
        MTOBoolean updated = new MTOBoolean();
        for (Item item : items) {
            if (item.type != MTOAnswerSheetManager.MTBaseASItemType_Question)
                continue;
            // Tests apply marks and the study log only at hand-in, since saveAnswer does this only
            // in practice mode.
            if (isTest()) {
                MTOExamStore.put(item.answer, "answerIsChanged", false);
                recordMark(item);
                if (item.answer.optBoolean("isAnswered"))
                    study(item, 1, item.answer.optBoolean("isCorrect") ? 1 : 0, 0);
            }
            // Runs before handedIn is set, because saveAnswer writes nothing once the attempt is
            // handed in.
            saveAnswer(item, updated);
        }
        JSONObject answer = answer();
        MTOExamStore.put(answer, "questions", totalQuestions());
        MTOExamStore.put(answer, "corrects", count(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Correct));
        MTOExamStore.put(answer, "wrongs", count(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Wrong));
        MTOExamStore.put(answer, "unanswers", count(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Unanswered));
        MTOExamStore.put(answer, "score", score());
        MTOExamStore.put(answer, "isPercentScore", isPercentScore());
        MTOExamStore.put(answer, "ended", now());
        MTOExamStore.put(answer, "handedIn", true);
        // The clock stops, and running() stays false from now on through handedIn.
        runningSince = 0;
        if (saves())
            saveExamAnswer();
        // Only full tests submit a rank; an attempt flagged isPartQuestions does not.
        if (isTest() && !answer.optBoolean("isPartQuestions"))
            MTOAnswerRecords.submitRank(source.manager, source.exam, answer);
        return 0;
    }

    int exitAnswer() {
        // Credits the last slice, stops the clock and keeps an unfinished attempt saved; a
        // handed-in attempt was saved by handIn.
        touch();
        runningSince = 0;
        if (saves() && !handedIn())
            saveExamAnswer();
        return 0;
    }
}
