/*
 * Builds derived exams and their working state as JSON objects from exams kept in MTOLocalStore. A
 * container groups one exam's questions by section, general type and answer count, copying each
 * question's mark flags; filter recomputes every group's filtered list and clamps its random count
 * and sequential range, and randomNoes or seqNoes turn those selections into sorted question
 * numbers. examOf copies chosen questions of one or more source exams into a new exam with rebuilt
 * sections and origin records, and genWithNoes, customTest and examByScores feed it and store the
 * result through save. One static scores object holds the per-question scores of a single exam at
 * a time; score reloads it when another exam is asked for, and updateScore and batchScore write
 * changes back into the stored exam. The level helpers pick question numbers by a level's select
 * rule and flatten levels and sections into overview rows.
 */
package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exams made from other exams: question containers (MTOExamGeneralQuestionContainer, its groups
 * MTOGeneralQuestion by section and general type), chosen-question practice exams, multi-exam
 * exams, custom tests and exams with changed question scores.
 */
final class MTOExamDerived {
    private MTOExamDerived() {
    }

    /**
     * Maps a detailed question type to its general type; the plain and fixed variant of each
     * choice type share one general type, and every type not listed here counts as fill-in-blank.
     */
    static int generalType(JSONObject question) {
        int type = question.optInt("type");
        switch (type) {
            case MTOQuestion.MTQuestionType_SingleChoice:
            case MTOQuestion.MTQuestionType_FixedSingleChoice:
                return MTOGeneralQuestion.MTGeneralQuestionType_SingleChoice;
            case MTOQuestion.MTQuestionType_MultipleChoice:
            case MTOQuestion.MTQuestionType_FixedMultipleChoice:
                return MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoice;
            case MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore:
            case MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore:
                return MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore;
            case MTOQuestion.MTQuestionType_TrueFalse:
                return MTOGeneralQuestion.MTGeneralQuestionType_TrueFalse;
            case MTOQuestion.MTQuestionType_Matching:
                return MTOGeneralQuestion.MTGeneralQuestionType_Matching;
            case MTOQuestion.MTQuestionType_Correction:
                return MTOGeneralQuestion.MTGeneralQuestionType_Correction;
            case MTOQuestion.MTQuestionType_ShortAnswer:
                return MTOGeneralQuestion.MTGeneralQuestionType_ShortAnswer;
            case MTOQuestion.MTQuestionType_Essay:
                return MTOGeneralQuestion.MTGeneralQuestionType_Essay;
            default:
                return MTOGeneralQuestion.MTGeneralQuestionType_FillInBlank;
        }
    }

    /**
     * Matching questions report their option count and blank-type questions their answer count;
     * every other type gives 0. Because this count is part of a group key, matching questions with
     * 4 options and with 5 options land in separate groups.
     */
    static int answerCount(JSONObject question) {
        int type = question.optInt("type");
        return type == MTOQuestion.MTQuestionType_Matching ? question.optInt("optionsCount")
                : MTOExamEditing.isBlank(type) ? MTOExamStore.array(question, "answers").length() : 0;
    }

    /** A container over one exam: groups of its questions by section, general type and answer count. */
    static long container(MTOLocalStore store, String examId) {
        // An unknown exam id yields 0 instead of a registered handle.
        JSONObject exam = MTOExamStore.exam(store, examId);
        if (exam == null)
            return 0;
        JSONObject container = new JSONObject();
        MTOExamStore.put(container, "examId", examId);
        // Titles are kept in section order, so a title's index is the section number that
        // questions refer to.
        JSONArray sections = MTOExamStore.array(exam, "sections");
        JSONArray titles = new JSONArray();
        for (int i = 0; i < sections.length(); i++)
            titles.put(sections.optJSONObject(i).optString("title"));
        MTOExamStore.put(container, "sectionTitles", titles);
        JSONArray groups = new JSONArray();
        JSONArray questions = MTOExamStore.array(exam, "questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            // When the exam has no sections every question is put in section -1 whatever its
            // sectionNo says; otherwise a missing sectionNo also gives -1.
            int section = titles.length() == 0 ? -1 : question.optInt("sectionNo", -1);
            // Example: a question in section 2 with general type 3 and answer count 0 gets key
            // "2_3_0", and every later question with the same three values joins that group.
            String key = section + "_" + generalType(question) + "_" + answerCount(question);
            // Linear search over the groups built so far; keys are unique because a group is only
            // created when no match exists.
            JSONObject group = null;
            for (int g = 0; g < groups.length(); g++)
                if (groups.optJSONObject(g).optString("key").equals(key))
                    group = groups.optJSONObject(g);
            if (group == null) {
                // A new group takes its scores from the first question placed in it; eachScore and
                // eachPartScore are the values later edited by the user and read by score,
                // customTest and batchScore.
                group = new JSONObject();
                MTOExamStore.put(group, "key", key);
                MTOExamStore.put(group, "sectionNo", section);
                MTOExamStore.put(group, "type", generalType(question));
                MTOExamStore.put(group, "answerCount", answerCount(question));
                MTOExamStore.put(group, "questionScore", question.optDouble("score", 0));
                MTOExamStore.put(group, "eachScore", question.optDouble("score", 0));
                MTOExamStore.put(group, "eachPartScore", question.optDouble("partScore", 0));
                groups.put(group);
            }
            // The question's stored mark supplies the four flags that filter tests.
            JSONObject mark = MTOExamStore.mark(store, examId, question.optInt("no"));
            JSONObject entry = new JSONObject();
            MTOExamStore.put(entry, "no", question.optInt("no"));
            for (String flag : new String[]{"wronged", "favorited", "noted", "mastered"})
                MTOExamStore.put(entry, flag, mark.optBoolean(flag));
            MTOExamStore.array(group, "questions").put(entry);
        }
        MTOExamStore.put(container, "groups", groups);
        // filter must run before the container is registered, so every group already has filtered,
        // randomCount, seqFrom and seqTo; new groups have no randomCount yet, so all their
        // filtered questions start selected.
        filter(container);
        return MTOHandleRegistry.put(container);
    }

    static JSONArray groups(JSONObject container) {
        return MTOExamStore.array(container, "groups");
    }

    /**
     * A sectionNo below -1 (callers pass -2) returns all groups; -1 returns only the groups of
     * questions without a section.
     */
    static List<JSONObject> groupsIn(JSONObject container, int sectionNo) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray groups = groups(container);
        for (int i = 0; i < groups.length(); i++)
            if (sectionNo < -1 || groups.optJSONObject(i).optInt("sectionNo") == sectionNo)
                list.add(groups.optJSONObject(i));
        return list;
    }

    /**
     * An index outside the list gives 0 instead of a handle.
     */
    static long groupHandle(List<JSONObject> groups, int index) {
        return index >= 0 && index < groups.size() ? MTOHandleRegistry.put(groups.get(index)) : 0;
    }

    /** Recomputes each group's filtered questions, keeping counts and ranges inside them. */
    static void filter(JSONObject container) {
        // Every group is recomputed against the container-wide filter flags, so changing one flag
        // requires calling this again.
        JSONArray groups = groups(container);
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.optJSONObject(g);
            JSONArray questions = MTOExamStore.array(group, "questions");
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.optJSONObject(i);
                // A question passes only when every enabled filter holds: favorited, not mastered,
                // wronged and noted; with no filter enabled all questions pass.
                if ((!container.optBoolean("filterFavorited") || q.optBoolean("favorited"))
                        && (!container.optBoolean("filterMastered") || !q.optBoolean("mastered"))
                        && (!container.optBoolean("filterWronged") || q.optBoolean("wronged"))
                        && (!container.optBoolean("filterNoted") || q.optBoolean("noted")))
                    filtered.put(q);
            }
            MTOExamStore.put(group, "filtered", filtered);
            // Only a group that has never been selected gets everything selected; existing
            // selections are kept and only clamped below.
            if (!group.has("randomCount"))
                select(group, true);
            // Clamping example: filtered shrinks from 10 to 4 while randomCount is 7, seqFrom 6
            // and seqTo 9; the result is randomCount 4, seqTo 4 and seqFrom min(6, 4) = 4, so one
            // sequential question remains. With nothing filtered the values become 0, 0 and 1, an
            // empty range.
            MTOExamStore.put(group, "randomCount", Math.min(group.optInt("randomCount"), filtered.length()));
            MTOExamStore.put(group, "seqTo", Math.min(group.optInt("seqTo"), filtered.length()));
            MTOExamStore.put(group, "seqFrom", Math.min(Math.max(1, group.optInt("seqFrom")), Math.max(1, filtered.length())));
        }
    }

    /**
     * With all set, both the random count and the 1-based sequential range cover every filtered
     * question; otherwise the random count is 0 and the range 1..0 is empty.
     */
    static void select(JSONObject group, boolean all) {
        int count = MTOExamStore.array(group, "filtered").length();
        MTOExamStore.put(group, "randomCount", all ? count : 0);
        MTOExamStore.put(group, "seqFrom", 1);
        MTOExamStore.put(group, "seqTo", all ? count : 0);
    }

    static void selectAll(JSONObject container, int sectionNo, boolean all) {
        for (JSONObject group : groupsIn(container, sectionNo))
            select(group, all);
    }

    /**
     * what selects the counted value: "random" counts random picks, "seq" sequential picks,
     * "filtered" questions passing the filters, and any other value counts all questions.
     */
    static int count(JSONObject container, int sectionNo, String what) {
        int n = 0;
        for (JSONObject group : groupsIn(container, sectionNo))
            n += "random".equals(what) ? group.optInt("randomCount") : "seq".equals(what) ? seqCount(group)
                    : "filtered".equals(what) ? MTOExamStore.array(group, "filtered").length()
                    : MTOExamStore.array(group, "questions").length();
        return n;
    }

    /**
     * The range is 1-based and inclusive: seqFrom 3 and seqTo 7 give 5, and seqTo below seqFrom
     * gives 0.
     */
    static int seqCount(JSONObject group) {
        return Math.max(0, group.optInt("seqTo") - group.optInt("seqFrom") + 1);
    }

    /**
     * Only random picks are scored: a group with randomCount 5 and eachScore 2.0 adds 10;
     * sequential ranges do not count here.
     */
    static float score(JSONObject container, int sectionNo) {
        float total = 0;
        for (JSONObject group : groupsIn(container, sectionNo))
            total += group.optInt("randomCount") * (float) group.optDouble("eachScore", 0);
        return total;
    }

    /**
     * Each group is sampled separately, so a group contributes at most its own randomCount
     * questions, never more than its filtered size.
     */
    static int[] randomNoes(JSONObject container, boolean preferUnmastered) {
        List<Integer> noes = new ArrayList<>();
        for (JSONObject group : groupsIn(container, -2)) {
            List<JSONObject> pool = new ArrayList<>();
            JSONArray filtered = MTOExamStore.array(group, "filtered");
            for (int i = 0; i < filtered.length(); i++)
                pool.add(filtered.optJSONObject(i));
            // Shuffling first and then using the stable sort puts unmastered questions (false
            // sorts before true) ahead while keeping the random order within each of the two
            // kinds.
            Collections.shuffle(pool);
            if (preferUnmastered)
                Collections.sort(pool, (a, b) -> Boolean.compare(a.optBoolean("mastered"), b.optBoolean("mastered")));
            for (int i = 0; i < group.optInt("randomCount") && i < pool.size(); i++)
                noes.add(pool.get(i).optInt("no"));
        }
        // The numbers from all groups are returned in ascending order, not in pick order.
        Collections.sort(noes);
        return MTOExamLibrary.toInts(noes);
    }

    /**
     * Uses each group's sequential range over its filtered list, not over all its questions.
     */
    static int[] seqNoes(JSONObject container) {
        List<Integer> noes = new ArrayList<>();
        for (JSONObject group : groupsIn(container, -2)) {
            JSONArray filtered = MTOExamStore.array(group, "filtered");
            // seqFrom is 1-based, so index seqFrom - 1 is the first pick; the loop also stops at
            // the end of the filtered list.
            for (int i = group.optInt("seqFrom") - 1; i < group.optInt("seqTo") && i < filtered.length(); i++)
                if (i >= 0)
                    noes.add(filtered.optJSONObject(i).optInt("no"));
        }
        Collections.sort(noes);
        return MTOExamLibrary.toInts(noes);
    }

    /**
     * Container-wide filter flags carried by exported and imported settings.
     */
    static final String[] FILTERS = {"filterFavorited", "filterMastered", "filterWronged", "filterNoted"};
    /**
     * Per-group values carried by a setting; all selection counts, range and scores of a group.
     */
    static final String[] GROUP_SETTINGS = {"randomCount", "seqFrom", "seqTo", "eachScore", "eachPartScore"};

    /**
     * Group values are stored under each group's key, so an import matches groups by section,
     * general type and answer count rather than by position.
     */
    static String exportSetting(JSONObject container) {
        JSONObject setting = new JSONObject();
        for (String filter : FILTERS)
            MTOExamStore.put(setting, filter, container.optBoolean(filter));
        JSONObject groups = new JSONObject();
        for (JSONObject group : groupsIn(container, -2)) {
            JSONObject values = new JSONObject();
            for (String key : GROUP_SETTINGS)
                MTOExamStore.put(values, key, group.opt(key));
            MTOExamStore.put(groups, group.optString("key"), values);
        }
        MTOExamStore.put(setting, "groups", groups);
        return setting.toString();
    }

    /**
     * Missing filter flags in the text become false; groups with no entry in the setting keep
     * their current values.
     */
    static void importSetting(JSONObject container, String text) {
        JSONObject setting = MTOExamLibrary.highlightOf(text);
        for (String filter : FILTERS)
            MTOExamStore.put(container, filter, setting.optBoolean(filter));
        JSONObject groups = setting.optJSONObject("groups");
        for (JSONObject group : groupsIn(container, -2)) {
            JSONObject values = groups == null ? null : groups.optJSONObject(group.optString("key"));
            if (values != null)
                for (String key : GROUP_SETTINGS)
                    MTOExamStore.put(group, key, values.opt(key));
        }
        // Runs the filters again, which also clamps imported counts and ranges to the current
        // filtered sizes.
        filter(container);
    }

    // Exams made of chosen questions.

    /** A new exam holding the given questions of the source exams (renumbered from 0), with their origins. */
    static JSONObject examOf(MTOLocalStore store, String[] examIds, int[] noes, String folderId) {
        // The first source exam that yields a question becomes the base of the new exam, so its
        // other fields are carried over.
        JSONObject exam = null;
        JSONArray questions = new JSONArray();
        JSONArray sections = new JSONArray();
        String lastSection = null;
        List<String> sources = new ArrayList<>();
        // examIds and noes are paired by index and noes decides the length; picks whose exam or
        // question cannot be found are skipped.
        for (int i = 0; i < noes.length; i++) {
            JSONObject source = MTOExamStore.exam(store, examIds[i]);
            JSONObject question = source == null ? null : MTOExamStore.question(source, noes[i]);
            if (question == null)
                continue;
            if (exam == null) {
                exam = MTOExamStore.copy(source);
                // Server identity and creation fields of the base exam are dropped so the copy is
                // a separate local exam.
                exam.remove("serverId");
                exam.remove("latestServerId");
                exam.remove("created");
            }
            question = MTOExamStore.copy(question);
            JSONObject section = MTOExamStore.section(source, question.optInt("sectionNo", -1));
            JSONObject origin = new JSONObject();
            MTOExamStore.put(origin, "examId", examIds[i]);
            MTOExamStore.put(origin, "questionNo", noes[i]);
            MTOExamStore.put(origin, "examTitle", source.optString("title"));
            MTOExamStore.put(origin, "sectionTitle", section == null ? "" : section.optString("title"));
            MTOExamStore.put(question, "origin", origin);
            // Questions are renumbered by position in the new exam, starting at 0.
            MTOExamStore.put(question, "no", questions.length());
            // mainId values are prefixed with the source exam id, so questions of different exams
            // that share a mainId stay apart.
            if (!question.optString("mainId").isEmpty())
                MTOExamStore.put(question, "mainId", examIds[i] + "_" + question.optString("mainId"));
            // A new section copy starts whenever a pick comes from a different exam and section
            // pair than the previous pick. Example: picks from A section 0, A section 0, then B
            // section 0 give two sections with startQuestionNo 0 and 2 and questionsCount 2 and 1;
            // picks that alternate between two sections repeat the same source section.
            String sectionKey = section == null ? null : examIds[i] + "_" + section.optInt("no");
            if (sectionKey != null && !sectionKey.equals(lastSection)) {
                JSONObject copy = MTOExamStore.copy(section);
                MTOExamStore.put(copy, "no", sections.length());
                MTOExamStore.put(copy, "startQuestionNo", questions.length());
                MTOExamStore.put(copy, "questionsCount", 0);
                sections.put(copy);
            }
            lastSection = sectionKey;
            // A question without a section gets -1 and also resets lastSection, so a later pick
            // from the previous section opens a fresh section.
            JSONObject current = sectionKey == null ? null : sections.optJSONObject(sections.length() - 1);
            MTOExamStore.put(question, "sectionNo", current == null ? -1 : current.optInt("no"));
            if (current != null)
                MTOExamStore.put(current, "questionsCount", current.optInt("questionsCount") + 1);
            questions.put(question);
            if (!sources.contains(examIds[i]))
                sources.add(examIds[i]);
        }
        // When no pick was found nothing is built and callers receive null.
        if (exam == null)
            return null;
        MTOExamStore.put(exam, "id", MTOExamStore.newId(store));
        MTOExamStore.put(exam, "folderId", folderId);
        MTOExamStore.put(exam, "sourceType", MTOExamManager.MTExamSourceType_Local);
        MTOExamStore.put(exam, "questions", questions);
        MTOExamStore.put(exam, "sections", sections);
        MTOExamStore.put(exam, "hasSection", sections.length() > 0);
        // Media of each distinct source exam is copied once into the new exam's folder.
        for (String source : sources)
            copyMedia(store, source, exam.optString("id"));
        return exam;
    }

    /** Copies the media files of a source exam into a derived exam's folder. */
    static void copyMedia(MTOLocalStore store, String sourceId, String examId) {
        // listFiles returns null when the source folder does not exist; the target folder is still
        // created.
        java.io.File[] files = MTOExamStore.mediaFolder(store, sourceId).listFiles();
        java.io.File folder = MTOExamStore.mediaFolder(store, examId);
        folder.mkdirs();
        if (files != null)
            for (java.io.File file : files)
                if (!new java.io.File(folder, file.getName()).exists())
                    MTOExamEditing.copyFile(file, new java.io.File(folder, file.getName()));
    }

    /**
     * Every pick comes from the same exam, so the exam id is repeated once per question number.
     */
    static int genWithNoes(MTOLocalStore store, String examId, int[] noes, MTOString newId, String folderId) {
        String[] ids = new String[noes.length];
        java.util.Arrays.fill(ids, examId);
        return save(store, examOf(store, ids, noes, folderId), newId);
    }

    /**
     * A null exam sets newId to an empty string and returns -1; otherwise the exam is stored and
     * newId receives its new id.
     */
    static int save(MTOLocalStore store, JSONObject exam, MTOString newId) {
        newId.value = exam == null ? "" : exam.optString("id");
        if (exam == null)
            return -1;
        MTOExamStore.saveExam(store, exam);
        return 0;
    }

    // Custom tests.

    /** A custom test: random picks of each container's groups, scored by the groups' each scores. */
    static int customTest(MTOLocalStore store, long[] containers, String title, String desc, int duration,
                          float passScore, boolean random, int answerMode, int volumeNo, MTOString examId) {
        // ids, noes and groupsOf are parallel lists: for each pick the source exam, the question
        // number and the group it was taken from.
        List<String> ids = new ArrayList<>();
        List<Integer> noes = new ArrayList<>();
        List<JSONObject> groupsOf = new ArrayList<>();
        JSONArray origins = new JSONArray();
        for (long handle : containers) {
            JSONObject container = MTOExamStore.json(handle);
            // Custom tests take random picks only, without preferring unmastered questions.
            int[] chosen = randomNoes(container, false);
            for (int no : chosen) {
                ids.add(container.optString("examId"));
                noes.add(no);
                groupsOf.add(groupOf(container, no));
            }
            // The origin record snapshots the source exam's identifying fields and how many
            // questions were taken from it; a missing source exam leaves those fields empty.
            JSONObject source = store.getRecord("exam", container.optString("examId"));
            JSONObject origin = new JSONObject();
            for (String key : new String[]{"serverId", "mtestmId", "author", "version", "title", "questionsCount"})
                MTOExamStore.put(origin, key, source == null ? "" : source.opt(key));
            MTOExamStore.put(origin, "examId", container.optString("examId"));
            MTOExamStore.put(origin, "chosenCount", chosen.length);
            origins.put(origin);
        }
        JSONObject exam = examOf(store, ids.toArray(new String[0]), MTOExamLibrary.toInts(noes), MTOExamLibrary.CUSTOM_TEST_FOLDER);
        // With no question found, save reports -1 with an empty id and no custom test record is
        // written.
        if (exam == null)
            return save(store, null, examId);
        JSONArray questions = MTOExamStore.array(exam, "questions");
        // Each new question is paired by position with the group of its pick and rescored to that
        // group's each score and each part score.
        for (int i = 0; i < questions.length() && i < groupsOf.size(); i++)
            rescore(questions.optJSONObject(i), (float) groupsOf.get(i).optDouble("eachScore", 0),
                    (float) groupsOf.get(i).optDouble("eachPartScore", 0));
        // Server and bundle identifiers copied from the base exam are removed, and the exam is
        // marked as a scored custom test.
        for (String key : new String[]{"serverId", "latestServerId", "mtestmId", "bundle"})
            exam.remove(key);
        MTOExamStore.put(exam, "title", title);
        MTOExamStore.put(exam, "version", "1.0");
        MTOExamStore.put(exam, "desc", desc);
        MTOExamStore.put(exam, "duration", duration);
        MTOExamStore.put(exam, "randomQuestions", random);
        MTOExamStore.put(exam, "hasScore", true);
        MTOExamStore.put(exam, "isCustomTest", true);
        int ret = save(store, exam, examId);
        // The custom test record keeps pass score, answer mode, volume and origins apart from the
        // exam and is keyed by the new exam id.
        JSONObject test = new JSONObject();
        MTOExamStore.put(test, "examId", examId.value);
        MTOExamStore.put(test, "volumeNo", volumeNo);
        MTOExamStore.put(test, "randomQuestions", random);
        MTOExamStore.put(test, "passScore", passScore);
        MTOExamStore.put(test, "answerMode", answerMode);
        MTOExamStore.put(test, "created", MTOExamStore.now());
        MTOExamStore.put(test, "origins", origins);
        store.putRecord("customTest", examId.value, "", test);
        return ret;
    }

    /**
     * Returns the group holding question no, or an empty object when none does, so optDouble reads
     * of eachScore then give 0.
     */
    static JSONObject groupOf(JSONObject container, int no) {
        for (JSONObject group : groupsIn(container, -2)) {
            JSONArray questions = MTOExamStore.array(group, "questions");
            for (int i = 0; i < questions.length(); i++)
                if (questions.optJSONObject(i).optInt("no") == no)
                    return group;
        }
        return new JSONObject();
    }

    /** Sets a question's full score, spreading it over its answers in their old proportions. */
    static void rescore(JSONObject question, float score, float partScore) {
        // The old total of the answer scores sets the proportions for the new score.
        JSONArray answers = MTOExamStore.array(question, "answers");
        float old = 0;
        for (int i = 0; i < answers.length(); i++)
            old += (float) answers.optJSONObject(i).optDouble("score", 0);
        for (int i = 0; i < answers.length(); i++) {
            // Example: answers scored 1, 1 and 2 (old total 4) rescored to 8 become 2, 2 and 4.
            // With an old total of 0, multi types give every answer 0 and other types split
            // evenly, so 3 answers and score 6 give 2 each.
            float each = old > 0 ? (float) answers.optJSONObject(i).optDouble("score", 0) * score / old
                    : MTOExamEditing.isMulti(question.optInt("type")) ? 0 : score / answers.length();
            MTOExamStore.put(answers.optJSONObject(i), "score", each);
        }
        MTOExamStore.put(question, "score", score);
        MTOExamStore.put(question, "partScore", partScore);
    }

    /**
     * Records whose exam no longer exists are left out; the rest take the exam's current title and
     * modification time before sorting.
     */
    static long[] customTests(MTOLocalStore store, final int orderBy, int offset, int count) {
        List<JSONObject> tests = new ArrayList<>();
        for (JSONObject test : store.records("customTest", null, Integer.MAX_VALUE)) {
            JSONObject exam = store.getRecord("exam", test.optString("examId"));
            if (exam != null) {
                MTOExamStore.put(test, "title", exam.optString("title"));
                MTOExamStore.put(test, "modified", exam.optLong("modified"));
                tests.add(test);
            }
        }
        Collections.sort(tests, MTOExamLibrary.order(orderBy));
        JSONArray page = new JSONArray();
        // A negative offset counts as 0, and the page holds at most count records.
        for (int i = Math.max(0, offset); i < tests.size() && page.length() < count; i++)
            page.put(tests.get(i));
        return MTOExamStore.handles(page);
    }

    /**
     * Returns 1 and fills both outputs when the question has an origin record; otherwise the
     * outputs become an empty string and 0 and the result is 0.
     */
    static int originQuestion(MTOLocalStore store, String examId, int questionNo, MTOString originExamId, MTOInteger originNo) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        JSONObject question = exam == null ? null : MTOExamStore.question(exam, questionNo);
        JSONObject origin = question == null ? null : question.optJSONObject("origin");
        originExamId.value = origin == null ? "" : origin.optString("examId");
        originNo.value = origin == null ? 0 : origin.optInt("questionNo");
        return origin == null ? 0 : 1;
    }

    /** Callers pass (examId, no, originExamId, title, version, fromCustomTest, serverId, originNo); 1 = found. */
    static int originDetail(MTOLocalStore store, String examId, int questionNo, MTOString originExamId, MTOString title,
                            MTOString version, MTOInteger fromCustomTest, MTOString serverId, MTOInteger originNo) {
        int found = originQuestion(store, examId, questionNo, originExamId, originNo);
        // Title, version and server id come from the origin exam's stored record, so the result is
        // 0 when that exam has been removed even if the question keeps its origin.
        JSONObject origin = found == 1 ? store.getRecord("exam", originExamId.value) : null;
        title.value = origin == null ? "" : origin.optString("title");
        version.value = origin == null ? "" : origin.optString("version");
        serverId.value = origin == null ? "" : origin.optString("serverId");
        JSONObject exam = store.getRecord("exam", examId);
        // Whether the queried exam is a custom test is reported independently of whether an origin
        // was found.
        fromCustomTest.value = exam != null && exam.optBoolean("isCustomTest") ? 1 : 0;
        return origin == null ? 0 : 1;
    }

    // Question scores (changing scores before a homework exam is made).

    private static JSONObject scores = new JSONObject();

    /**
     * Blank, matching and correction questions get one value per answer; every other type gets one
     * value holding the whole question score. New entries start selected.
     */
    static JSONObject scoreOf(JSONObject question) {
        JSONObject score = new JSONObject();
        MTOExamStore.put(score, "no", question.optInt("no"));
        MTOExamStore.put(score, "selected", true);
        JSONArray values = new JSONArray();
        JSONArray answers = MTOExamStore.array(question, "answers");
        int type = question.optInt("type");
        if (MTOExamEditing.isBlank(type) || type == MTOQuestion.MTQuestionType_Matching || type == MTOQuestion.MTQuestionType_Correction) {
            for (int i = 0; i < answers.length(); i++)
                values.put((Object) answers.optJSONObject(i).optDouble("score", 0));
        } else {
            values.put((Object) question.optDouble("score", 0));
        }
        MTOExamStore.put(score, "scores", values);
        return score;
    }

    static float total(JSONObject score) {
        JSONArray values = MTOExamStore.array(score, "scores");
        float total = 0;
        for (int i = 0; i < values.length(); i++)
            total += (float) values.optDouble(i, 0);
        return total;
    }

    /**
     * totalScore is reset first, so an unknown exam leaves it 0, returns -1 and keeps the
     * previously loaded scores.
     */
    static synchronized int loadScores(MTOLocalStore store, String examId, MTODouble totalScore) {
        JSONObject exam = MTOExamStore.exam(store, examId);
        totalScore.value = 0;
        if (exam == null)
            return -1;
        JSONObject loaded = new JSONObject();
        MTOExamStore.put(loaded, "examId", examId);
        JSONArray list = new JSONArray();
        JSONArray questions = MTOExamStore.array(exam, "questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject score = scoreOf(questions.optJSONObject(i));
            MTOExamStore.put(score, "sectionNo", questions.optJSONObject(i).optInt("sectionNo", -1));
            totalScore.value += total(score);
            list.put(score);
        }
        MTOExamStore.put(loaded, "scores", list);
        MTOExamStore.put(loaded, "sectionsCount", MTOExamStore.array(exam, "sections").length());
        // Replaces the loaded list only after it is fully built.
        scores = loaded;
        return 0;
    }

    static synchronized long[] scoreHandles() {
        return MTOExamStore.handles(MTOExamStore.array(scores, "scores"));
    }

    /**
     * Section totals are indexed by section number; scores of questions without a section, or with
     * a number outside the section count, are left out.
     */
    static synchronized float[] sectionScores() {
        float[] totals = new float[scores.optInt("sectionsCount")];
        JSONArray list = MTOExamStore.array(scores, "scores");
        for (int i = 0; i < list.length(); i++) {
            int section = list.optJSONObject(i).optInt("sectionNo", -1);
            if (section >= 0 && section < totals.length)
                totals[section] += total(list.optJSONObject(i));
        }
        return totals;
    }

    /**
     * Asking for a different exam reloads the shared list and discards the entries of the previous
     * exam; null means the exam has no question with that number.
     */
    static synchronized JSONObject score(MTOLocalStore store, String examId, int questionNo) {
        if (!examId.equals(scores.optString("examId")))
            loadScores(store, examId, new MTODouble());
        JSONArray list = MTOExamStore.array(scores, "scores");
        for (int i = 0; i < list.length(); i++)
            if (list.optJSONObject(i).optInt("no") == questionNo)
                return list.optJSONObject(i);
        return null;
    }

    /** Keeps a changed score in the loaded list and writes it into the exam's question. */
    static synchronized int updateScore(MTOLocalStore store, String examId, JSONObject score) {
        JSONObject loaded = score(store, examId, score.optInt("no"));
        // A caller holding its own copy has its values copied into the loaded entry; when it
        // passes the loaded entry itself nothing needs copying.
        if (loaded != null && loaded != score)
            MTOExamStore.put(loaded, "scores", MTOExamStore.array(score, "scores"));
        JSONObject exam = MTOExamStore.exam(store, examId);
        JSONObject question = exam == null ? null : MTOExamStore.question(exam, score.optInt("no"));
        if (question == null)
            return -1;
        applyScore(question, score);
        // The whole exam is saved for each changed question.
        MTOExamStore.saveExam(store, exam);
        return 0;
    }

    /**
     * Per-answer values are written only when their count matches the answers and there is more
     * than one; otherwise the total is spread over the answers by rescore. Example: one value of 5
     * on a question whose 3 answers score 1 each gives 5/3 per answer.
     */
    static void applyScore(JSONObject question, JSONObject score) {
        JSONArray values = MTOExamStore.array(score, "scores");
        JSONArray answers = MTOExamStore.array(question, "answers");
        if (values.length() == answers.length() && values.length() > 1) {
            for (int i = 0; i < values.length(); i++)
                MTOExamStore.put(answers.optJSONObject(i), "score", values.optDouble(i, 0));
            MTOExamStore.put(question, "score", total(score));
        } else {
            rescore(question, total(score), (float) question.optDouble("partScore", 0));
        }
    }

    /** A new exam of the selected questions with their changed scores. */
    static int examByScores(MTOLocalStore store, String examId, long[] handles, MTOString newId) {
        // Entries without a selected flag count as selected.
        List<Integer> noes = new ArrayList<>();
        for (long handle : handles)
            if (MTOExamStore.json(handle).optBoolean("selected", true))
                noes.add(MTOExamStore.json(handle).optInt("no"));
        String[] ids = new String[noes.size()];
        java.util.Arrays.fill(ids, examId);
        JSONObject exam = examOf(store, ids, MTOExamLibrary.toInts(noes), MTOExamLibrary.GENERATED_FOLDER);
        if (exam != null) {
            JSONArray questions = MTOExamStore.array(exam, "questions");
            // q walks the new exam's questions in the order of the selected handles, applying each
            // handle's scores to the copy of its question.
            int q = 0;
            for (long handle : handles)
                if (MTOExamStore.json(handle).optBoolean("selected", true) && q < questions.length())
                    applyScore(questions.optJSONObject(q++), MTOExamStore.json(handle));
            MTOExamStore.put(exam, "hasScore", true);
        }
        return save(store, exam, newId);
    }

    /** Gives every loaded question of each container group the group's each score and saves it into the exam. */
    static synchronized int batchScore(MTOLocalStore store, JSONObject container) {
        // Uses the shared loaded scores, loading the container's exam through score when another
        // exam is loaded.
        for (JSONObject group : groupsIn(container, -2)) {
            JSONArray questions = MTOExamStore.array(group, "questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject score = score(store, container.optString("examId"), questions.optJSONObject(i).optInt("no"));
                if (score == null)
                    continue;
                JSONArray values = MTOExamStore.array(score, "scores");
                float each = (float) group.optDouble("eachScore", 0);
                JSONArray spread = new JSONArray();
                // The group's each score is split evenly over a question's values when it has
                // several: eachScore 6 over 3 values gives 2 each; a single value takes all 6.
                for (int v = 0; v < values.length(); v++)
                    spread.put((Object) (values.length() > 1 ? each / values.length() : each));
                MTOExamStore.put(score, "scores", spread);
                // Stops at the first failed update and returns -1; questions updated before it
                // stay saved.
                if (updateScore(store, container.optString("examId"), score) != 0)
                    return -1;
            }
        }
        return 0;
    }

    // Level exams: levels {no, title, descs, startQuestionNo, questionsCount, sections:[{..., selected}],
    // answerMode, levelDuration, questionDuration, rankMode, selectRule (0 all, 1 a count, 2 a count per section),
    // ruleSelected, ruleMaxWrongs}.

    static int selectedCount(JSONObject level) {
        // Rule 1 caps the chosen count at the level's question count; rule 2 sums each section's
        // capped selection; rule 0 and any other value take every question.
        int rule = level.optInt("selectRule");
        if (rule == 1)
            return Math.min(level.optInt("ruleSelected"), level.optInt("questionsCount"));
        if (rule != 2)
            return level.optInt("questionsCount");
        int n = 0;
        JSONArray sections = MTOExamStore.array(level, "sections");
        for (int i = 0; i < sections.length(); i++)
            n += Math.min(sections.optJSONObject(i).optInt("selected"), sections.optJSONObject(i).optInt("questionsCount"));
        return n;
    }

    /**
     * Consecutive numbers start, start+1, ...; a count of 0 or less gives an empty list.
     */
    static List<Integer> range(int start, int count) {
        List<Integer> noes = new ArrayList<>();
        for (int i = 0; i < count; i++)
            noes.add(start + i);
        return noes;
    }

    /**
     * Example: a level starting at question 10 with 5 questions, rule 1 and ruleSelected 2 returns
     * two random numbers from 10 to 14, in ascending order.
     */
    static int[] levelQuestionNoes(JSONObject level) {
        int rule = level.optInt("selectRule");
        List<Integer> noes = new ArrayList<>();
        if (rule == 2) {
            JSONArray sections = MTOExamStore.array(level, "sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                // Under rule 2 each section is sampled on its own from its own question range.
                List<Integer> pool = range(section.optInt("startQuestionNo"), section.optInt("questionsCount"));
                Collections.shuffle(pool);
                noes.addAll(pool.subList(0, Math.min(section.optInt("selected"), pool.size())));
            }
        } else {
            noes = range(level.optInt("startQuestionNo"), level.optInt("questionsCount"));
            if (rule == 1) {
                Collections.shuffle(noes);
                // The sublist is copied so the later sort works on an independent list.
                noes = new ArrayList<>(noes.subList(0, selectedCount(level)));
            }
        }
        Collections.sort(noes);
        return MTOExamLibrary.toInts(noes);
    }

    /** The rows of a level exam's overview: each level (type 0) followed by its sections (type 1). */
    static long fullLevel(JSONObject exam) {
        // rows lists each level (type 0) followed by its sections (type 1); questionRows lists
        // each level's number (type 0) followed by its question numbers (type 1).
        JSONArray rows = new JSONArray();
        JSONArray questionRows = new JSONArray();
        JSONArray levels = MTOExamStore.array(exam, "levels");
        for (int l = 0; l < levels.length(); l++) {
            JSONObject level = levels.optJSONObject(l);
            rows.put(row(0, "level", level));
            questionRows.put(row(0, "no", level.optInt("no")));
            JSONArray sections = MTOExamStore.array(level, "sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject row = row(1, "section", sections.optJSONObject(i));
                // Each section row also carries its level, so a selected section row can reach the
                // level's settings.
                MTOExamStore.put(row, "level", level);
                rows.put(row);
            }
            for (int no : range(level.optInt("startQuestionNo"), level.optInt("questionsCount")))
                questionRows.put(row(1, "no", no));
        }
        JSONObject full = new JSONObject();
        MTOExamStore.put(full, "examId", exam.optString("id"));
        MTOExamStore.put(full, "levels", levels);
        MTOExamStore.put(full, "rows", rows);
        MTOExamStore.put(full, "questionRows", questionRows);
        return MTOHandleRegistry.put(full);
    }

    /**
     * A row is a type plus one value under the given key.
     */
    static JSONObject row(int type, String key, Object value) {
        JSONObject row = new JSONObject();
        MTOExamStore.put(row, "type", type);
        MTOExamStore.put(row, key, value);
        return row;
    }
}
