/*
 * Builds one printable HTML page for an exam. A static entry point loads the exam and creates an
 * instance whose constructor writes the head, styles, title and description. It then passes
 * question numbers to questions, which adds section headers and shared main descriptions, and that
 * method hands each question to question, which renders descriptions, options, matching items,
 * answers and notes. All output goes into one shared StringBuilder, so an instance serves a single
 * page, and only the entry point closes the body. Text is HTML-escaped, except description text
 * that already contains angle brackets.
 */
package com.quasavo.mtestm.common;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The printable HTML of an exam (EM.localGenExamHtml) or of some of its levels (EM.localGenLevelExamHtml), which
 * PdfConverter prints. Media are referenced by file name, relative to the exam's media folder.
 */
final class MTOExamHtml {
    private final MTOLocalStore store;
    private final JSONObject exam;
    private final boolean answers, notes;
    private final String titleAnswer, titleExplanation, titleNote;
    private final StringBuilder html = new StringBuilder();
    /**
     * Running count of printed questions, so the page numbers them 1, 2, 3 regardless of their
     * stored numbers; in levelHtml it keeps counting across levels.
     */
    private int shown;

    private MTOExamHtml(MTOLocalStore store, JSONObject exam, boolean answers, boolean notes, String titleAnswer,
                        String titleExplanation, String titleNote) {
        this.store = store;
        this.exam = exam;
        this.answers = answers;
        this.notes = notes;
        this.titleAnswer = titleAnswer;
        this.titleExplanation = titleExplanation;
        this.titleNote = titleNote;
        // The head and exam title are written before any question, so callers only append body
        // content and the closing tags.
        html.append("<html><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif;font-size:14px}")
                .append(".q{margin:14px 0}.o{margin-left:18px}.a{color:#1a7f37}.e{color:#555}.n{color:#8a5a00}")
                .append("img{max-width:100%}</style></head><body><h2>").append(escape(exam.optString("title")))
                .append("</h2>");
        if (exam.optString("desc").length() > 0)
            html.append("<p>").append(escape(exam.optString("desc"))).append("</p>");
    }

    /** The chosen questions (all of them when none are given), in the given order. */
    static int examHtml(MTOManagerState manager, String examId, boolean chooseAll, int[] questionNoes,
                        boolean sections, boolean answers, boolean notes, String titleAnswer,
                        String titleExplanation, String titleNote, MTOString result) {
        // Cleared first so a failure reflects only this call; an unknown exam returns -1 and
        // leaves result unchanged.
        manager.errors.clear();
        JSONObject exam = MTOExamStore.exam(manager.store, examId);
        if (exam == null)
            return manager.errors.fail(-1, 0, "");
        MTOExamHtml page = new MTOExamHtml(manager.store, exam, answers, notes, titleAnswer, titleExplanation, titleNote);
        // The && binds tighter than ||, so this reads null OR (empty AND chooseAll); an empty
        // array without chooseAll prints no questions, while the expansion lists every stored
        // question number in stored order.
        if (questionNoes == null || questionNoes.length == 0 && chooseAll) {
            JSONArray questions = MTOExamStore.array(exam, "questions");
            questionNoes = new int[questions.length()];
            for (int i = 0; i < questionNoes.length; i++)
                questionNoes[i] = questions.optJSONObject(i).optInt("no");
        }
        page.questions(questionNoes, sections);
        result.value = page.html.append("</body></html>").toString();
        return 0;
    }

    /** Each level's localized title and rule, then its questions. */
    static int levelHtml(MTOManagerState manager, String examId, long[] levelHandles, boolean answers,
                         String titleAnswer, String titleExplanation, String titleNote, MTOString result) {
        manager.errors.clear();
        JSONObject exam = MTOExamStore.exam(manager.store, examId);
        if (exam == null)
            return manager.errors.fail(-1, 0, "");
        MTOExamHtml page = new MTOExamHtml(manager.store, exam, answers, false, titleAnswer, titleExplanation, titleNote);
        // Levels are rendered in handle order, and notes were passed as false above, so no notes
        // appear on level pages.
        for (long handle : levelHandles) {
            JSONObject level = MTOExamStore.json(handle);
            page.html.append("<h3>").append(escape(level.optString("localizedTitle"))).append("</h3><p>")
                    .append(escape(level.optString("localizedRule")).replace("\n", "<br>")).append("</p>");
            // A level is a consecutive run of question numbers: startQuestionNo 11 with
            // questionsCount 5 gives 11 to 15, and section headers are always on.
            int[] noes = new int[level.optInt("questionsCount")];
            for (int i = 0; i < noes.length; i++)
                noes[i] = level.optInt("startQuestionNo") + i;
            page.questions(noes, true);
        }
        result.value = page.html.append("</body></html>").toString();
        return 0;
    }

    private void questions(int[] questionNoes, boolean sections) {
        // These trackers are local to each call, so every level starts fresh and repeats its first
        // section header and main description.
        int sectionNo = -1;
        String mainId = "";
        for (int no : questionNoes) {
            JSONObject question = MTOExamStore.question(exam, no);
            // Unknown numbers are skipped before the counter in question is incremented, so they
            // leave no gap in the printed numbering.
            if (question == null)
                continue;
            JSONObject section = MTOExamStore.section(exam, question.optInt("sectionNo", -1));
            // A header prints only when the section differs from the previous question's, so order
            // matters: sections 1, 1, 2, 1 print section 1's header twice. Resetting mainId makes
            // shared material repeat under the new header.
            if (sections && section != null && section.optInt("no") != sectionNo) {
                html.append("<h3>").append(escape(section.optString("title"))).append("</h3>");
                descs(section.optJSONArray("descs"), 0);
                mainId = "";
            }
            sectionNo = question.optInt("sectionNo", -1);
            // Shared main descriptions print once per run of consecutive questions with the same
            // non-empty mainId.
            if (question.optString("mainId").length() > 0 && !question.optString("mainId").equals(mainId))
                descs(question.optJSONArray("mainDescs"), 0);
            mainId = question.optString("mainId");
            question(question);
        }
    }

    private void question(JSONObject question) {
        int optionNoType = exam.optInt("optionNoType");
        // Pre-increment makes the first printed question show 1.
        html.append("<div class=\"q\"><b>").append(++shown).append(".</b> ");
        descs(question.optJSONArray("descs"), 0);
        // Options count from 1; each pass prints only the option descriptions whose no equals k,
        // labelled by the exam's optionNoType.
        for (int k = 1; k <= question.optInt("optionsCount"); k++) {
            html.append("<div class=\"o\">").append(MTOExamStore.optionLabel(optionNoType, k)).append(". ");
            descs(question.optJSONArray("optionDescs"), k);
            html.append("</div>");
        }
        // Matching items use plain digits, which the matching answers pair with option labels.
        for (int k = 1; k <= question.optInt("matchingCount"); k++) {
            html.append("<div class=\"o\">").append(k).append(") ");
            descs(question.optJSONArray("matchingDescs"), k);
            html.append("</div>");
        }
        if (answers) {
            html.append("<div class=\"a\">").append(escape(titleAnswer)).append(": ")
                    .append(escape(answerText(question, optionNoType))).append("</div>");
            JSONArray explanation = question.optJSONArray("explanationDescs");
            if (explanation != null && explanation.length() > 0) {
                html.append("<div class=\"e\">").append(escape(titleExplanation)).append(": ");
                descs(explanation, 0);
                html.append("</div>");
            }
        }
        // The note record is read only when notes were requested, keyed by exam id, "#" and
        // question number, and is shown only if flagged noted and non-empty.
        JSONObject mark = notes ? store.getRecord("questionMark", exam.optString("id") + "#" + question.optInt("no")) : null;
        if (mark != null && mark.optBoolean("noted") && mark.optString("note").length() > 0)
            html.append("<div class=\"n\">").append(escape(titleNote)).append(": ").append(escape(mark.optString("note")))
                    .append("</div>");
        html.append("</div>");
    }

    private static String answerText(JSONObject question, int optionNoType) {
        int type = question.optInt("type");
        JSONArray answers = MTOExamStore.array(question, "answers");
        String[] units = new String[answers.length()];
        for (int i = 0; i < units.length; i++) {
            String unit = answers.optJSONObject(i).optString("answer");
            // True/false maps "T" to a check mark and anything else to a cross. Matching pairs the
            // label of position i+1 with the stored unit, such as label 1, "-", "3". Text types
            // show "|" alternatives as " / ". Every other type parses the unit as an option
            // number, so a non-numeric unit throws NumberFormatException.
            switch (type) {
                case MTOQuestion.MTQuestionType_TrueFalse:
                    units[i] = "T".equals(unit) ? "√" : "×";
                    break;
                case MTOQuestion.MTQuestionType_Matching:
                    units[i] = MTOExamStore.optionLabel(optionNoType, i + 1) + "-" + unit;
                    break;
                case MTOQuestion.MTQuestionType_ShortAnswer:
                case MTOQuestion.MTQuestionType_Essay:
                case MTOQuestion.MTQuestionType_FillInBlank:
                case MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank:
                case MTOQuestion.MTQuestionType_Unordered_FillInBlank:
                case MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank:
                case MTOQuestion.MTQuestionType_Correction:
                    units[i] = unit.replace("|", " / ");
                    break;
                default:
                    units[i] = MTOExamStore.optionLabel(optionNoType, Integer.parseInt(unit));
            }
        }
        // Choice answers join with no separator, so two labels run together; every other type uses
        // "; ".
        boolean choice = type == MTOQuestion.MTQuestionType_SingleChoice || type == MTOQuestion.MTQuestionType_MultipleChoice
                || type == MTOQuestion.MTQuestionType_FixedSingleChoice || type == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || type == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || type == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore;
        return TextUtils.join(choice ? "" : "; ", units);
    }

    /** The descriptions numbered no (all for 0): text (HTML as is), images, and audio / video by name. */
    private void descs(JSONArray descs, int no) {
        // A null array prints nothing.
        for (int i = 0; descs != null && i < descs.length(); i++) {
            JSONObject desc = descs.optJSONObject(i);
            // no 0 prints every description; otherwise only those whose no matches.
            if (no != 0 && desc.optInt("no") != no)
                continue;
            String text = desc.optString("text");
            switch (desc.optInt("type")) {
                case MTOQuestion.MTDescType_Text:
                    // Text containing both "<" and ">" is inserted as markup; any other text is
                    // escaped and its newlines become <br>.
                    html.append(text.contains("<") && text.contains(">") ? text : escape(text).replace("\n", "<br>"));
                    break;
                case MTOQuestion.MTDescType_Image:
                    // The url is encoded for the attribute and resolves relative to the exam's
                    // media folder.
                    html.append("<br><img src=\"").append(TextUtils.htmlEncode(desc.optString("url"))).append("\"><br>");
                    break;
                default:
                    // Any other type, such as audio or video, prints as a bracketed name, using
                    // the url when the title is empty.
                    String name = desc.optString("title");
                    html.append(" [").append(escape(name.isEmpty() ? desc.optString("url") : name)).append("] ");
            }
        }
    }

    private static String escape(String text) {
        // null becomes "", so caller-supplied titles need no check.
        return TextUtils.htmlEncode(text == null ? "" : text);
    }
}
