/*
 * Converts between an exam JSON object and one spreadsheet sheet through Apache POI. Reading walks
 * the rows once. Header rows matched against KEYS set the title, description, keywords and
 * duration until the Type row starts the table. After that, each row becomes a section, level,
 * material, matching list or question, and finish() then fills in scores, answers and counts.
 * Problems are not thrown but gathered as 1-based row numbers and returned in the result, together
 * with removed supplementary characters and media file names. write() lays an exam out in the same
 * form, and text() turns descriptions back into cell text with [img:…]-style tags.
 */
package com.quasavo.mtestm.common;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The exam spreadsheet that import reads and export writes:
 * one sheet is one exam, a few header rows, then one row per question, section, level or material.
 */
final class MTOExamSheet {
    /**
     * Column indexes: A type, B text, C answer, D score, E explanation, and F onward options,
     * which on Level rows hold the level fields instead.
     */
    static final int TYPE = 0, TEXT = 1, ANSWER = 2, SCORE = 3, EXPLANATION = 4, OPTIONS = 5;
    /**
     * Row type words, compared ignoring case. Any other type cell is read as a numeric question
     * type.
     */
    static final String SECTION = "Section", LEVEL = "Level", MATERIAL = "Material", MATCHING = "Matching";
    /** Title, Description, Keywords, Duration, Type; English, then Chinese. */
    static final String[][] KEYS = {{"Title", "Description", "Keywords", "Duration", "Type"},
            {"标题", "描述", "关键词", "时长", "题型"}};
    /**
     * Level fields read in this order from column F onward. answerMode and rankMode may only be 0
     * or 1.
     */
    static final String[] LEVEL_FIELDS = {"answerMode", "levelDuration", "questionDuration", "rankMode",
            "selectRule", "ruleSelected", "ruleMaxWrongs"};
    /**
     * Group 1 is the media kind and group 2 the file name, as in [img:a.png].
     */
    private static final Pattern MEDIA = Pattern.compile("\\[(img|audio|video):([^\\]]+)\\]");
    /**
     * A tag's index here is used directly as its description type, so img, audio and video are
     * types 1, 2 and 3.
     */
    private static final String[] MEDIA_TAGS = {"", "img", "audio", "video"};

    /**
     * Formats cells with US conventions, so numbers read the same whatever the device locale is.
     */
    private final DataFormatter formatter = new DataFormatter(Locale.US);
    private final JSONObject result = new JSONObject();
    private final JSONObject exam = new JSONObject();
    /**
     * 1-based row numbers for each kind of problem. The TreeSet keeps them sorted for the report.
     */
    private final Set<Integer> noScore = new TreeSet<>(), noAnswer = new TreeSet<>(),
            invalidAnswer = new TreeSet<>(), invalidLevel = new TreeSet<>(), noStem = new TreeSet<>();
    /**
     * Media file names, in first-seen order and without duplicates.
     */
    private final Set<String> media = new LinkedHashSet<>();
    /**
     * One entry for each cell that lost characters, with its 1-based row and the removed
     * characters.
     */
    private final JSONArray utf8mb4 = new JSONArray();

    private MTOExamSheet() {
    }

    /** The sheet's result (SHAPES "import sheet result") with the exam under "exam", or null for an empty sheet. */
    static JSONObject read(Sheet sheet) {
        // Each call uses a new instance, so the problem sets, media names and removed-character
        // list start empty for every sheet.
        return new MTOExamSheet().parse(sheet);
    }

    /** The media file names that the exam's descriptions name. */
    static Set<String> mediaNames(JSONObject exam) {
        Set<String> names = new LinkedHashSet<>();
        collectMedia(exam, names);
        return names;
    }

    /**
     * Walks every nested object and array. An object counts as media when it has a non-empty url
     * and a type above 0.
     */
    private static void collectMedia(Object node, Set<String> names) {
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            if (json.has("url") && json.optInt("type") > 0 && json.optString("url").length() > 0)
                names.add(json.optString("url"));
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); )
                collectMedia(json.opt(keys.next()), names);
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++)
                collectMedia(array.opt(i), names);
        }
    }

    /**
     * Returns the trimmed text a cell shows, or "" for a missing row or cell. Code points above
     * U+FFFF, such as many emoji, are removed and recorded in utf8mb4 with the row number.
     */
    private String cell(Row row, int column) {
        if (row == null)
            return "";
        Cell cell = row.getCell(column);
        if (cell == null)
            return "";
        String text = formatter.formatCellValue(cell).trim();
        StringBuilder kept = new StringBuilder();
        StringBuilder removed = new StringBuilder();
        text.codePoints().forEach(c -> (Character.isSupplementaryCodePoint(c) ? removed : kept).appendCodePoint(c));
        if (removed.length() > 0) {
            JSONObject entry = new JSONObject();
            MTOExamStore.put(entry, "row", row.getRowNum() + 1);
            MTOExamStore.put(entry, "chars", removed.toString());
            utf8mb4.put(entry);
        }
        return kept.toString();
    }

    /**
     * Returns field index 0–4 for a header word in either language, ignoring case, or -1.
     */
    private static int key(String text) {
        for (String[] keys : KEYS)
            for (int i = 0; i < keys.length; i++)
                if (keys[i].equalsIgnoreCase(text))
                    return i;
        return -1;
    }

    /**
     * Missing rows, and rows whose cells all print as blank, count as empty and are skipped.
     */
    private static boolean isEmpty(Row row) {
        if (row == null)
            return true;
        for (Cell cell : row)
            if (cell.toString().trim().length() > 0)
                return false;
        return true;
    }

    /** The number in a cell, def for an empty cell, NaN for text that is no number. */
    private static double number(String text, double def) {
        if (text.isEmpty())
            return def;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            // NaN lets callers tell bad text apart from an empty cell, because NaN fails every >=
            // test later on.
            return Double.NaN;
        }
    }

    /** A cell's text as descriptions: text parts and [img:] [audio:] [video:] files, all with the given no. */
    private JSONArray descs(String text, int no) {
        JSONArray descs = new JSONArray();
        Matcher matcher = MEDIA.matcher(text);
        int at = 0;
        while (true) {
            boolean found = matcher.find();
            // Text before each tag, and after the last one, is trimmed and kept only when
            // non-empty. subNo is the position in the list, counting text and media alike.
            // Example: "Q [img:a.png] end" gives text "Q" as subNo 0, the image as 1 and text
            // "end" as 2.
            String part = text.substring(at, found ? matcher.start() : text.length()).trim();
            if (part.length() > 0)
                descs.put(desc(MTOQuestion.MTDescType_Text, no, descs.length(), part));
            if (!found)
                return descs;
            String url = matcher.group(2).trim();
            // indexOf can only give 1–3 here, since the pattern admits only these three words.
            int type = java.util.Arrays.asList(MEDIA_TAGS).indexOf(matcher.group(1));
            descs.put(desc(type, no, descs.length(), url));
            media.add(url);
            at = matcher.end();
        }
    }

    /**
     * Media descriptions also get width 0, height 0 and an empty title. Text descriptions hold
     * only their text.
     */
    private static JSONObject desc(int type, int no, int subNo, String value) {
        JSONObject desc = new JSONObject();
        MTOExamStore.put(desc, "type", type);
        MTOExamStore.put(desc, "no", no);
        MTOExamStore.put(desc, "subNo", subNo);
        MTOExamStore.put(desc, type == MTOQuestion.MTDescType_Text ? "text" : "url", value);
        if (type != MTOQuestion.MTDescType_Text) {
            MTOExamStore.put(desc, "width", 0);
            MTOExamStore.put(desc, "height", 0);
            MTOExamStore.put(desc, "title", "");
        }
        return desc;
    }

    /** The option cells F.. of a row as descriptions numbered 1.. by column. */
    private JSONArray options(Row row) {
        JSONArray descs = new JSONArray();
        // getLastCellNum is one past the last cell, so the loop reads up to the row's end. An
        // empty option cell adds no description but still uses up its number. Example: F empty and
        // G "x" makes "x" option 2.
        for (int c = OPTIONS; c < row.getLastCellNum(); c++) {
            JSONArray option = descs(cell(row, c), c - OPTIONS + 1);
            for (int i = 0; i < option.length(); i++)
                descs.put(option.opt(i));
        }
        return descs;
    }

    /**
     * The highest description no, which serves as the option count. Example: descriptions numbered
     * 1, 1 and 3 give 3.
     */
    private static int count(JSONArray descs) {
        int count = 0;
        for (int i = 0; i < descs.length(); i++)
            count = Math.max(count, descs.optJSONObject(i).optInt("no"));
        return count;
    }

    /**
     * Returns null when every row is empty. Rows before the Type header set exam fields. Duration
     * is given in minutes and stored in seconds: 1.5 becomes 90, and a negative or unparsable
     * value becomes 0 because Math.round(NaN) is 0.
     */
    private JSONObject parse(Sheet sheet) {
        int last = sheet.getLastRowNum();
        boolean empty = true;
        for (int r = 0; r <= last && empty; r++)
            empty = isEmpty(sheet.getRow(r));
        if (empty)
            return null;

        MTOExamStore.put(exam, "title", "");
        MTOExamStore.put(exam, "version", "1.0");
        JSONArray sections = MTOExamStore.array(exam, "sections");
        JSONArray questions = MTOExamStore.array(exam, "questions");
        JSONArray levels = MTOExamStore.array(exam, "levels");
        List<Integer> levelRows = new ArrayList<>();
        boolean table = false;
        int rows = 0;
        int sectionNo = -1;
        String mainId = "";
        JSONArray mainDescs = new JSONArray();
        for (int r = 0; r <= last; r++) {
            Row row = sheet.getRow(r);
            if (isEmpty(row))
                continue;
            String type = cell(row, TYPE);
            if (!table) {
                int key = key(type);
                String value = cell(row, TEXT);
                // The Type header row (index 4) switches to table mode; its own cells are not
                // read.
                if (key == 4)
                    table = true;
                else if (key == 3)
                    MTOExamStore.put(exam, "duration", Math.max(0, Math.round(number(value, 0) * 60)));
                else if (key >= 0 && value.length() > 0)
                    MTOExamStore.put(exam, new String[]{"title", "desc", "keywords"}[key], value);
                continue;
            }
            // rows counts every non-empty table row, including rows later reported as invalid.
            rows++;
            int rowNo = r + 1;
            // A section starts at the current question count. When levels exist, it is also added
            // to the latest level. _levels records how many levels existed at that point, so
            // finish() can end the section at the next level. A section also ends any material.
            if (type.equalsIgnoreCase(SECTION)) {
                JSONObject section = new JSONObject();
                sectionNo = sections.length();
                MTOExamStore.put(section, "no", sectionNo);
                MTOExamStore.put(section, "title", cell(row, TEXT));
                MTOExamStore.put(section, "descs", descs(cell(row, EXPLANATION), 0));
                MTOExamStore.put(section, "startQuestionNo", questions.length());
                MTOExamStore.put(section, "_levels", levels.length());
                sections.put(section);
                if (levels.length() > 0) {
                    MTOExamStore.put(section, "selected", 0);
                    levels.optJSONObject(levels.length() - 1).optJSONArray("sections").put(section);
                }
                mainId = "";
            } else if (type.equalsIgnoreCase(LEVEL)) {
                JSONObject level = new JSONObject();
                MTOExamStore.put(level, "no", levels.length());
                MTOExamStore.put(level, "title", cell(row, TEXT));
                MTOExamStore.put(level, "descs", descs(cell(row, EXPLANATION), 0));
                MTOExamStore.put(level, "startQuestionNo", questions.length());
                MTOExamStore.put(level, "sections", new JSONArray());
                for (int f = 0; f < LEVEL_FIELDS.length; f++) {
                    // Each field must be a whole number of 0 or more, and answerMode and rankMode
                    // must be 0 or 1. An empty cell reads as 0. A bad value is stored as 0 and the
                    // row is reported.
                    double value = number(cell(row, OPTIONS + f), 0);
                    boolean valid = value == Math.floor(value) && value >= 0 && (f != 0 && f != 3 || value <= 1);
                    if (!valid)
                        invalidLevel.add(rowNo);
                    MTOExamStore.put(level, LEVEL_FIELDS[f], valid ? (int) value : 0);
                }
                levels.put(level);
                levelRows.add(rowNo);
                // A level ends the current section, so sectionNo goes back to -1, and it ends the
                // current material.
                sectionNo = -1;
                mainId = "";
            } else if (type.equalsIgnoreCase(MATERIAL)) {
                String text = cell(row, TEXT);
                // Material with text takes its row number as its id, which later questions share
                // until the next material, section or level. An empty Material cell ends the
                // material.
                mainId = text.isEmpty() ? "" : String.valueOf(rowNo);
                mainDescs = descs(text, 0);
            } else if (type.equalsIgnoreCase(MATCHING)) {
                // A Matching row fills the match list of the question just above it. That question
                // must be a matching question, or the row is reported as an invalid answer.
                JSONObject question = questions.length() == 0 ? null : questions.optJSONObject(questions.length() - 1);
                if (question == null || question.optInt("type") != MTOQuestion.MTQuestionType_Matching) {
                    invalidAnswer.add(rowNo);
                    continue;
                }
                JSONArray matching = options(row);
                MTOExamStore.put(question, "matchingDescs", matching);
                MTOExamStore.put(question, "matchingCount", count(matching));
            } else {
                // A null question means the type cell is not a valid question type, and the row is
                // reported as an invalid answer.
                JSONObject question = question(row, rowNo, type);
                if (question == null) {
                    invalidAnswer.add(rowNo);
                    continue;
                }
                // _inLevel records whether a level row came before this question; finish() checks
                // it and removes the underscore keys.
                MTOExamStore.put(question, "_inLevel", levels.length() > 0);
                MTOExamStore.put(question, "no", questions.length());
                MTOExamStore.put(question, "sectionNo", sectionNo);
                MTOExamStore.put(question, "mainId", mainId);
                // Each question gets its own copy of the material descriptions. The array is
                // wrapped in an object so MTOExamStore.copy can copy it.
                MTOExamStore.put(question, "mainDescs", mainId.isEmpty() ? new JSONArray()
                        : MTOExamStore.copy(wrap(mainDescs)).optJSONArray("d"));
                questions.put(question);
            }
        }
        finish(questions, sections, levels, levelRows);

        MTOExamStore.put(exam, "isLevelExam", levels.length() > 0);
        MTOExamStore.put(exam, "hasSection", sections.length() > 0);
        MTOExamStore.put(result, "exam", exam);
        MTOExamStore.put(result, "sheetName", sheet.getSheetName());
        MTOExamStore.put(result, "desc", exam.optString("desc"));
        MTOExamStore.put(result, "keywords", exam.optString("keywords"));
        MTOExamStore.put(result, "duration", exam.optInt("duration"));
        MTOExamStore.put(result, "isLevelExam", levels.length() > 0);
        MTOExamStore.put(result, "sectionsCount", sections.length());
        MTOExamStore.put(result, "levelsCount", levels.length());
        MTOExamStore.put(result, "questionsCount", questions.length());
        MTOExamStore.put(result, "rows", rows);
        // ret 1 means no Type header row was found, so no table rows were read.
        MTOExamStore.put(result, "ret", table ? 0 : 1);
        MTOExamStore.put(result, "noScoreRows", new JSONArray(noScore));
        MTOExamStore.put(result, "noAnswerRows", new JSONArray(noAnswer));
        MTOExamStore.put(result, "invalidAnswerRows", new JSONArray(invalidAnswer));
        MTOExamStore.put(result, "invalidLevelRows", new JSONArray(invalidLevel));
        MTOExamStore.put(result, "noStemRows", new JSONArray(noStem));
        MTOExamStore.put(result, "utf8mb4", utf8mb4);
        MTOExamStore.put(result, "media", new JSONArray(media));
        return result;
    }

    private static JSONObject wrap(JSONArray array) {
        JSONObject json = new JSONObject();
        MTOExamStore.put(json, "d", array);
        return json;
    }

    /**
     * Accepts one or two digits, optionally with a zero fraction such as "3.0", up to
     * MTQuestionType_Correction; anything else gives null. The answer and score text wait in
     * underscore keys until finish().
     */
    private JSONObject question(Row row, int rowNo, String typeText) {
        if (!typeText.matches("\\d{1,2}(\\.0+)?"))
            return null;
        int type = (int) Double.parseDouble(typeText);
        if (type > MTOQuestion.MTQuestionType_Correction)
            return null;
        JSONObject question = new JSONObject();
        String stem = cell(row, TEXT);
        if (stem.isEmpty())
            noStem.add(rowNo);
        JSONArray options = options(row);
        MTOExamStore.put(question, "type", type);
        MTOExamStore.put(question, "descs", descs(stem, 0));
        MTOExamStore.put(question, "explanationDescs", descs(cell(row, EXPLANATION), 0));
        MTOExamStore.put(question, "optionDescs", options);
        MTOExamStore.put(question, "optionsCount", count(options));
        MTOExamStore.put(question, "matchingDescs", new JSONArray());
        MTOExamStore.put(question, "matchingCount", 0);
        MTOExamStore.put(question, "_answer", cell(row, ANSWER));
        MTOExamStore.put(question, "_score", cell(row, SCORE));
        MTOExamStore.put(question, "_row", rowNo);
        return question;
    }

    private void finish(JSONArray questions, JSONArray sections, JSONArray levels, List<Integer> levelRows) {
        // Scores are checked only when at least one question has a score cell. Without any score
        // cell, every score and part is 0 and no row is reported.
        boolean hasScore = false;
        for (int i = 0; i < questions.length(); i++)
            hasScore |= questions.optJSONObject(i).optString("_score").length() > 0;
        MTOExamStore.put(exam, "hasScore", hasScore);
        int end = questions.length();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            int rowNo = question.optInt("_row");
            // Example: "10;2" gives score 10 and part 2, "10" gives part 0, and "10;2;1" or a
            // negative or non-numeric part is reported and zeroed.
            String[] parts = question.optString("_score").split(";", -1);
            double score = number(parts[0], 0), part = parts.length > 1 ? number(parts[1], 0) : 0;
            if (hasScore && (parts[0].isEmpty() || !(score >= 0) || !(part >= 0) || parts.length > 2)) {
                noScore.add(rowNo);
                score = part = 0;
            }
            MTOExamStore.put(question, "score", score);
            MTOExamStore.put(question, "partScore", part);
            MTOExamStore.put(question, "answers", answers(question, question.optString("_answer"), rowNo, score, part));
            // In a level exam, every question must come after some level row, or its row is
            // reported as an invalid level.
            if (levels.length() > 0 && !question.optBoolean("_inLevel"))
                invalidLevel.add(rowNo);
            for (String key : new String[]{"_answer", "_score", "_row", "_inLevel"})
                question.remove(key);
        }
        // A section ends at the next section's start or at the start of a later level, whichever
        // comes first, but never before its own start. Example: a section starting at 4, with the
        // next section at 10 and a level at 7, gets 3 questions.
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            int start = section.optInt("startQuestionNo");
            int stop = s + 1 < sections.length() ? sections.optJSONObject(s + 1).optInt("startQuestionNo") : end;
            for (int l = section.optInt("_levels"); l < levels.length(); l++)
                stop = Math.min(stop, Math.max(start, levels.optJSONObject(l).optInt("startQuestionNo")));
            MTOExamStore.put(section, "questionsCount", stop - start);
            section.remove("_levels");
        }
        // A level holds the questions up to the next level. It is reported when it has no
        // questions, or when ruleSelected or ruleMaxWrongs exceeds its question count.
        for (int l = 0; l < levels.length(); l++) {
            JSONObject level = levels.optJSONObject(l);
            int count = (l + 1 < levels.length() ? levels.optJSONObject(l + 1).optInt("startQuestionNo") : end)
                    - level.optInt("startQuestionNo");
            MTOExamStore.put(level, "questionsCount", count);
            if (count == 0 || level.optInt("ruleSelected") > count || level.optInt("ruleMaxWrongs") > count)
                invalidLevel.add(levelRows.get(l));
        }
    }

    /** Option numbers from letters ("ACD", "A, C"), or null when the text holds anything else. */
    private static List<Integer> letters(String text) {
        List<Integer> noes = new ArrayList<>();
        // Letters map A to 1 through Z to 26 in the order given. Whitespace, commas, the
        // ideographic comma and semicolons are skipped. Example: "a, c" gives [1, 3].
        for (char c : text.toUpperCase(Locale.US).toCharArray()) {
            if (c >= 'A' && c <= 'Z')
                noes.add(c - 'A' + 1);
            else if (!Character.isWhitespace(c) && ",，、;".indexOf(c) < 0)
                return null;
        }
        return noes;
    }

    /**
     * Only short-answer and essay questions may have an empty answer. Choice answers must be
     * letters within the option count: exactly one for single choice, and no repeats except for
     * matching. A matching answer needs one letter per option, each within matchingCount. Other
     * types split the text on "||" with no blank part, and a correction question needs one part
     * per option.
     */
    private JSONArray answers(JSONObject question, String text, int rowNo, double score, double part) {
        JSONArray answers = new JSONArray();
        int type = question.optInt("type");
        int options = question.optInt("optionsCount");
        if (text.isEmpty()) {
            if (type != MTOQuestion.MTQuestionType_ShortAnswer && type != MTOQuestion.MTQuestionType_Essay)
                noAnswer.add(rowNo);
            return answers;
        }
        List<String> units = new ArrayList<>();
        boolean valid = true;
        switch (type) {
            case MTOQuestion.MTQuestionType_SingleChoice:
            case MTOQuestion.MTQuestionType_FixedSingleChoice:
            case MTOQuestion.MTQuestionType_MultipleChoice:
            case MTOQuestion.MTQuestionType_FixedMultipleChoice:
            case MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore:
            case MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore:
            case MTOQuestion.MTQuestionType_Matching: {
                List<Integer> noes = letters(text);
                boolean single = type == MTOQuestion.MTQuestionType_SingleChoice
                        || type == MTOQuestion.MTQuestionType_FixedSingleChoice;
                boolean matching = type == MTOQuestion.MTQuestionType_Matching;
                int range = matching ? question.optInt("matchingCount") : options;
                valid = noes != null && !noes.isEmpty() && (!single || noes.size() == 1)
                        && (!matching || noes.size() == options)
                        && (matching || new LinkedHashSet<>(noes).size() == noes.size());
                for (int i = 0; valid && i < noes.size(); i++) {
                    valid = noes.get(i) <= range;
                    units.add(String.valueOf(noes.get(i)));
                }
                break;
            }
            case MTOQuestion.MTQuestionType_TrueFalse: {
                String t = text.toLowerCase(Locale.US);
                boolean yes = java.util.Arrays.asList("t", "true", "1", "y", "yes", "√", "对", "正确").contains(t);
                valid = yes || java.util.Arrays.asList("f", "false", "0", "n", "no", "×", "错", "错误").contains(t);
                // A word outside both lists would give "F", but valid is false then and the answer
                // is dropped.
                units.add(yes ? "T" : "F");
                break;
            }
            case MTOQuestion.MTQuestionType_ShortAnswer:
            case MTOQuestion.MTQuestionType_Essay:
                units.add(text);
                break;
            default:
                for (String unit : text.split("\\|\\|", -1)) {
                    valid &= unit.trim().length() > 0;
                    units.add(unit.trim());
                }
                valid &= type != MTOQuestion.MTQuestionType_Correction || units.size() == options;
        }
        if (!valid) {
            invalidAnswer.add(rowNo);
            return answers;
        }
        // One unit, or any short-answer or essay answer, gets the whole score. Otherwise each unit
        // gets part when part is above 0, or else an equal share. Example: score 6 over three
        // blanks with no part gives 2 each.
        boolean whole = units.size() == 1 || type == MTOQuestion.MTQuestionType_ShortAnswer
                || type == MTOQuestion.MTQuestionType_Essay;
        for (String unit : units) {
            JSONObject answer = new JSONObject();
            MTOExamStore.put(answer, "answer", unit);
            MTOExamStore.put(answer, "score", whole ? score : part > 0 ? part : score / units.size());
            answers.put(answer);
        }
        return answers;
    }

    /** Writes the exam as one sheet in the layout that read() takes back. */
    static void write(Sheet sheet, JSONObject exam, String language) {
        // Header words are Chinese for languages starting with "zh" and English otherwise. The
        // table header has fixed English words after its first cell, which is the only cell read()
        // checks.
        String[] keys = KEYS[language.startsWith("zh") ? 1 : 0];
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{keys[0], exam.optString("title")});
        rows.add(new String[]{keys[1], exam.optString("desc")});
        rows.add(new String[]{keys[2], exam.optString("keywords")});
        // Duration goes back to minutes; 90 seconds becomes "1.5".
        rows.add(new String[]{keys[3], number(exam.optInt("duration") / 60.0)});
        // A blank row, which read() skips.
        rows.add(new String[0]);
        rows.add(new String[]{keys[4], "Question", "Answer", "Score", "Explanation", "Options"});
        JSONArray questions = MTOExamStore.array(exam, "questions");
        JSONArray sections = MTOExamStore.array(exam, "sections");
        JSONArray levels = MTOExamStore.array(exam, "levels");
        String mainId = "";
        // no runs one past the last question, so levels and sections that start after the last
        // question are still written. They come before the question row with the same start
        // number, levels first, as read() expects.
        for (int no = 0; no <= questions.length(); no++) {
            for (int l = 0; l < levels.length(); l++) {
                JSONObject level = levels.optJSONObject(l);
                if (level.optInt("startQuestionNo") != no)
                    continue;
                List<String> row = new ArrayList<>(java.util.Arrays.asList(LEVEL, level.optString("title"), "", "",
                        text(level.optJSONArray("descs"), 0)));
                for (String field : LEVEL_FIELDS)
                    row.add(String.valueOf(level.optInt(field)));
                rows.add(row.toArray(new String[0]));
                mainId = "";
            }
            for (int s = 0; s < sections.length(); s++) {
                JSONObject section = sections.optJSONObject(s);
                if (section.optInt("startQuestionNo") != no)
                    continue;
                rows.add(new String[]{SECTION, section.optString("title"), "", "", text(section.optJSONArray("descs"), 0)});
                mainId = "";
            }
            JSONObject question = MTOExamStore.question(exam, no);
            if (question == null)
                continue;
            // A Material row is written whenever mainId changes. This includes an empty one when a
            // question without material follows material, which read() takes as the end of that
            // material.
            if (!question.optString("mainId").equals(mainId)) {
                mainId = question.optString("mainId");
                rows.add(new String[]{MATERIAL, mainId.isEmpty() ? "" : text(question.optJSONArray("mainDescs"), 0)});
            }
            rows.add(questionRow(question));
            // The matching choices follow their question in a Matching row, one cell per match
            // number from column F.
            if (question.optInt("type") == MTOQuestion.MTQuestionType_Matching) {
                List<String> row = new ArrayList<>(java.util.Arrays.asList(MATCHING, "", "", "", ""));
                for (int k = 1; k <= question.optInt("matchingCount"); k++)
                    row.add(text(question.optJSONArray("matchingDescs"), k));
                rows.add(row.toArray(new String[0]));
            }
        }
        // Every cell is written as a string, type and score included, and read() gets the text
        // back through its DataFormatter.
        for (int r = 0; r < rows.size(); r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows.get(r).length; c++)
                row.createCell(c).setCellValue(rows.get(r)[c]);
        }
    }

    /**
     * Choice answers turn back into letters, so units 1 and 3 become "AC". True/false becomes T or
     * F, and other types are joined with "||". The score cell is "score", or "score;part" when
     * part is above 0.
     */
    private static String[] questionRow(JSONObject question) {
        int type = question.optInt("type");
        JSONArray answers = MTOExamStore.array(question, "answers");
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < answers.length(); i++) {
            String unit = answers.optJSONObject(i).optString("answer");
            switch (type) {
                case MTOQuestion.MTQuestionType_TrueFalse:
                    answer.append("T".equals(unit) ? "T" : "F");
                    break;
                case MTOQuestion.MTQuestionType_SingleChoice:
                case MTOQuestion.MTQuestionType_FixedSingleChoice:
                case MTOQuestion.MTQuestionType_MultipleChoice:
                case MTOQuestion.MTQuestionType_FixedMultipleChoice:
                case MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore:
                case MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore:
                case MTOQuestion.MTQuestionType_Matching:
                    answer.append((char) ('A' + Integer.parseInt(unit) - 1));
                    break;
                default:
                    answer.append(i > 0 ? "||" : "").append(unit);
            }
        }
        double part = question.optDouble("partScore", 0);
        List<String> row = new ArrayList<>(java.util.Arrays.asList(String.valueOf(type),
                text(question.optJSONArray("descs"), 0), answer.toString(),
                number(question.optDouble("score", 0)) + (part > 0 ? ";" + number(part) : ""),
                text(question.optJSONArray("explanationDescs"), 0)));
        for (int k = 1; k <= question.optInt("optionsCount"); k++)
            row.add(text(question.optJSONArray("optionDescs"), k));
        return row.toArray(new String[0]);
    }

    private static String number(double value) {
        // Whole values print without ".0", so 5.0 becomes "5" and reads back the same.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** The cell text of the descriptions numbered no (all of them for no 0). */
    static String text(JSONArray descs, int no) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; descs != null && i < descs.length(); i++) {
            JSONObject desc = descs.optJSONObject(i);
            if (no != 0 && desc.optInt("no") != no)
                continue;
            int type = desc.optInt("type");
            // Media descriptions become tags in the [kind:name] form that descs() parses. Parts
            // are joined with nothing between them, and descs() trims them again on reading.
            text.append(type == MTOQuestion.MTDescType_Text ? desc.optString("text")
                    : "[" + MEDIA_TAGS[type] + ":" + desc.optString("url") + "]");
        }
        return text.toString();
    }
}
