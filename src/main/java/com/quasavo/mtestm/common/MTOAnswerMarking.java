/*
 * Marks one answer to a question. Each mark method turns the given input into answer units (one
 * JSON object per option, blank, row or text), decides whether the question counts as answered and
 * correct, and totals a score and a progress percentage. It then passes all of this to finish,
 * which writes the values into the question-answer record and sets answerIsChanged when the unit
 * texts differ from the stored ones. Scores come from the question's own score, its partScore and
 * the per-unit scores, through unitScore. Shown option numbers are mapped back to the question's
 * own numbering through choiceOptionNoes before they are compared with the keys, and texts and
 * numbers read the stored units back out.
 */
package com.quasavo.mtestm.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The marking rules of the 15 question types. A question is the exam-store question record, a
 * question answer is the "questionAnswer" record:
 * { answers:[{answer, score, isCorrect, progress}], isAnswered, isCorrect, score, answerProgress, answerIsChanged, ... }.
 */
final class MTOAnswerMarking {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private MTOAnswerMarking() {
    }

    static int type(JSONObject question) {
        return question.optInt("type");
    }

    static boolean isChoice(int type) {
        return type == MTOQuestion.MTQuestionType_SingleChoice || type == MTOQuestion.MTQuestionType_MultipleChoice
                || type == MTOQuestion.MTQuestionType_FixedSingleChoice || type == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || type == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || type == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore;
    }

    static boolean isFillBlank(int type) {
        return type == MTOQuestion.MTQuestionType_FillInBlank || type == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank;
    }

    static boolean isManual(int type) {
        return type == MTOQuestion.MTQuestionType_ShortAnswer || type == MTOQuestion.MTQuestionType_Essay;
    }

    /** The correct answer strings of the question, one per answer unit. */
    static String[] keys(JSONObject question) {
        JSONArray answers = question.optJSONArray("answers");
        // A question without answers gives an empty array, which the mark methods treat as nothing
        // to match.
        String[] keys = new String[answers == null ? 0 : answers.length()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = answers.optJSONObject(i).optString("answer");
        return keys;
    }

    /** The score of answer unit i: its own score, else the part score, else the full score shared out. */
    static float unitScore(JSONObject question, int i, int units) {
        JSONArray answers = question.optJSONArray("answers");
        // Only a positive own score counts; a zero or missing score, or an i past the end of the
        // answers, falls through to partScore.
        float own = answers != null && i < answers.length() ? (float) answers.optJSONObject(i).optDouble("score", 0) : 0;
        if (own > 0)
            return own;
        float part = (float) question.optDouble("partScore", 0);
        if (part > 0)
            return part;
        // This shares the full score evenly, so a score of 10 over 4 units gives 2.5 each; with no
        // units the result is 0 instead of a float division by zero.
        return units > 0 ? (float) question.optDouble("score", 0) / units : 0;
    }

    static int[] correctOptions(JSONObject question) {
        String[] keys = keys(question);
        int[] options = new int[keys.length];
        for (int i = 0; i < keys.length; i++)
            options[i] = parseInt(keys[i]);
        return options;
    }

    /** The option's own number for the number shown (the sheet may show the options in a shuffled order). */
    static int actual(JSONObject question, int shownNo) {
        // choiceOptionNoes is a comma list, so with 3,1,2 the shown option 1 is the question's
        // option 3. A shown number outside the list, or one whose entry is empty, is used as it
        // is.
        String[] order = question.optString("choiceOptionNoes").split(",");
        return shownNo >= 1 && shownNo <= order.length && !order[shownNo - 1].isEmpty() ? parseInt(order[shownNo - 1]) : shownNo;
    }

    static boolean isCorrectOption(JSONObject question, int shownNo) {
        int optionNo = actual(question, shownNo);
        for (int option : correctOptions(question))
            if (option == optionNo)
                return true;
        return false;
    }

    static boolean markChoice(JSONObject question, int[] optionNoes, JSONObject answer) {
        int type = type(question);
        // Duplicates and numbers of 0 or below are dropped first, so a choice of {2,2,0} counts as
        // option 2 alone.
        int[] chosen = sortedUnique(optionNoes);
        int[] chosenOptions = new int[chosen.length];
        for (int i = 0; i < chosen.length; i++)
            chosenOptions[i] = actual(question, chosen[i]);
        int[] correct = sortedUnique(correctOptions(question));
        // The choice is correct only when the mapped choice equals the exact set of correct
        // options. An empty choice is never correct.
        boolean isCorrect = chosen.length > 0 && Arrays.equals(sortedUnique(chosenOptions), correct);
        float full = (float) question.optDouble("score", 0);
        float score = isCorrect ? full : 0;
        // For the one-or-more types, a wrong but non-empty choice made only of correct options
        // earns partScore. With keys 1 and 3, choosing 1 alone earns partScore, while choosing 1
        // and 2 earns 0.
        if (!isCorrect && chosen.length > 0 && (type == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || type == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore)) {
            boolean subset = true;
            for (int option : chosen)
                subset &= isCorrectOption(question, option);
            if (subset)
                score = (float) question.optDouble("partScore", 0);
        }
        List<JSONObject> units = new ArrayList<>();
        for (int option : chosen)
            units.add(unit(String.valueOf(option), isCorrectOption(question, option), 0, 100));
        return finish(answer, units, chosen.length > 0, isCorrect, score, chosen.length > 0 ? 100 : 0);
    }

    /** answers[0] and the key are "T" or "F". */
    static boolean markTrueFalse(JSONObject question, String[] answers, JSONObject answer) {
        // Anything other than T or F, in either case and after trimming, leaves the question
        // unanswered.
        String given = answers != null && answers.length > 0 && answers[0] != null ? answers[0].trim() : "";
        boolean answered = given.equalsIgnoreCase("T") || given.equalsIgnoreCase("F");
        // The answer is correct when the given letter and the key agree on being T; a key other
        // than T counts as F.
        boolean isCorrect = answered && given.equalsIgnoreCase("T") == trueFalseKey(question);
        List<JSONObject> units = new ArrayList<>();
        if (answered)
            units.add(unit(given.toUpperCase(), isCorrect, isCorrect ? (float) question.optDouble("score", 0) : 0, 100));
        return finish(answer, units, answered, isCorrect, isCorrect ? (float) question.optDouble("score", 0) : 0,
                answered ? 100 : 0);
    }

    static boolean trueFalseKey(JSONObject question) {
        String[] keys = keys(question);
        return keys.length > 0 && keys[0].equalsIgnoreCase("T");
    }

    /** Blanks (3, 6, 10, 11) and correction rows (14): each unit scores on its own. */
    static boolean markBlanks(JSONObject question, String[] given, JSONObject answer) {
        int type = type(question);
        String[] keys = keys(question);
        // Correction rows never consult this flag, because they go through sameSentence, which
        // compares case exactly.
        boolean caseSensitive = type == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                || type == MTOQuestion.MTQuestionType_Correction;
        boolean unordered = type == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || type == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank;
        // In unordered mode each key can be claimed by only one given text, so two identical
        // answers cannot both match the same key.
        boolean[] used = new boolean[keys.length];
        List<JSONObject> units = new ArrayList<>();
        int filled = 0, corrects = 0;
        float score = 0;
        for (int i = 0; i < keys.length; i++) {
            // A missing or null entry counts as an empty blank; the loop runs over the keys, so
            // extra given texts are ignored.
            String text = given != null && i < given.length && given[i] != null ? given[i].trim() : "";
            boolean correct = false;
            if (text.length() > 0) {
                filled++;
                if (type == MTOQuestion.MTQuestionType_Correction) {
                    correct = sameSentence(text, keys[i]);
                } else if (!unordered) {
                    correct = matchesBlank(text, keys[i], caseSensitive);
                } else {
                    // Unordered blanks search every key not yet claimed, but the unit score is
                    // still taken for position i, not for the matched key k.
                    for (int k = 0; k < keys.length && !correct; k++)
                        if (!used[k] && matchesBlank(text, keys[k], caseSensitive))
                            used[k] = correct = true;
                }
            }
            float unitScore = correct ? unitScore(question, i, keys.length) : 0;
            score += unitScore;
            corrects += correct ? 1 : 0;
            units.add(unit(text, correct, unitScore, text.length() > 0 ? 100 : 0));
        }
        // The question is fully correct only when every key matched. The total is then raised to
        // the full score if the units sum lower, so units of 3 and 3 under a score of 10 end at
        // 10.
        boolean isCorrect = keys.length > 0 && corrects == keys.length;
        if (isCorrect)
            score = Math.max(score, (float) question.optDouble("score", 0));
        // Progress is the whole-number percentage of blanks filled, so 2 of 3 gives 66.
        return finish(answer, units, filled > 0, isCorrect, score, keys.length > 0 ? 100 * filled / keys.length : 0);
    }

    /** A blank matches one of its alternatives (split by "|"), blanks compared trimmed. */
    static boolean matchesBlank(String text, String key, boolean caseSensitive) {
        for (String alternative : key.split("\\|")) {
            String expected = alternative.trim();
            if (caseSensitive ? expected.equals(text) : expected.equalsIgnoreCase(text))
                return true;
        }
        return false;
    }

    static boolean sameSentence(String text, String key) {
        return text.trim().replaceAll("\\s+", " ").equals(key.trim().replaceAll("\\s+", " "));
    }

    /** matchNoes[i] is the right-side number picked for left option i+1, 0 = none. */
    static boolean markMatching(JSONObject question, int[] matchNoes, JSONObject answer) {
        String[] keys = keys(question);
        List<JSONObject> units = new ArrayList<>();
        int picked = 0, corrects = 0;
        float score = 0;
        for (int i = 0; i < keys.length; i++) {
            // A null array, or an entry past its end, counts as no pick.
            int no = matchNoes != null && i < matchNoes.length ? matchNoes[i] : 0;
            // A key that is not a number parses to 0 and can never match, since a pick must be
            // above 0.
            boolean correct = no > 0 && no == parseInt(keys[i]);
            float unitScore = correct ? unitScore(question, i, keys.length) : 0;
            picked += no > 0 ? 1 : 0;
            corrects += correct ? 1 : 0;
            score += unitScore;
            units.add(unit(String.valueOf(no), correct, unitScore, no > 0 ? 100 : 0));
        }
        boolean isCorrect = keys.length > 0 && corrects == keys.length;
        if (isCorrect)
            score = Math.max(score, (float) question.optDouble("score", 0));
        // The question is answered once any pair is picked, and progress counts picks rather than
        // correct pairs.
        return finish(answer, units, picked > 0, isCorrect, score, keys.length > 0 ? 100 * picked / keys.length : 0);
    }

    /** Short answer and essay are marked by hand: the text (or attached media) only makes them answered. */
    static boolean markShort(String text, JSONObject answer, boolean hasMedia) {
        String given = text == null ? "" : text.trim();
        boolean answered = given.length() > 0 || hasMedia;
        List<JSONObject> units = new ArrayList<>();
        units.add(unit(given, false, 0, answered ? 100 : 0));
        // Score and correctness come from values a marker already stored on the record
        // (markedScore and markedCorrect), so marking again keeps them.
        float score = (float) answer.optDouble("markedScore", 0);
        return finish(answer, units, answered, answer.optBoolean("markedCorrect"), score, answered ? 100 : 0);
    }

    private static boolean finish(JSONObject answer, List<JSONObject> units, boolean answered, boolean isCorrect,
                                  float score, int progress) {
        JSONArray newUnits = new JSONArray(units);
        JSONArray old = answer.optJSONArray("answers");
        // answerIsChanged is only ever set to true here and never cleared, so it stays set once
        // any change is seen.
        if (!sameAnswers(old, newUnits))
            MTOExamStore.put(answer, "answerIsChanged", true);
        MTOExamStore.put(answer, "answers", newUnits);
        MTOExamStore.put(answer, "isAnswered", answered);
        // An unanswered question is stored as not correct with a score of 0, whatever the caller
        // worked out.
        MTOExamStore.put(answer, "isCorrect", answered && isCorrect);
        MTOExamStore.put(answer, "score", answered ? score : 0);
        MTOExamStore.put(answer, "answerProgress", progress);
        return answered && isCorrect;
    }

    private static boolean sameAnswers(JSONArray old, JSONArray units) {
        // Only the unit texts are compared, in order, so a change in a unit's score or correctness
        // alone is not a change.
        int oldLength = old == null ? 0 : old.length();
        if (oldLength != units.length())
            return false;
        for (int i = 0; i < oldLength; i++)
            if (!old.optJSONObject(i).optString("answer").equals(units.optJSONObject(i).optString("answer")))
                return false;
        return true;
    }

    private static JSONObject unit(String text, boolean correct, float score, int progress) {
        JSONObject unit = new JSONObject();
        MTOExamStore.put(unit, "type", 0);
        MTOExamStore.put(unit, "answer", text);
        MTOExamStore.put(unit, "isCorrect", correct);
        MTOExamStore.put(unit, "score", score);
        MTOExamStore.put(unit, "progress", progress);
        MTOExamStore.put(unit, "isMarked", false);
        return unit;
    }

    private static int[] sortedUnique(int[] values) {
        if (values == null)
            return new int[0];
        // Keeps only positive values, each once, in ascending order, so {3,0,1,3} becomes {1,3}.
        return Arrays.stream(values).filter(v -> v > 0).distinct().sorted().toArray();
    }

    static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // Text that is not an integer reads as 0.
            return 0;
        }
    }

    /** The texts of an answer's units. */
    static String[] texts(JSONObject answer) {
        JSONArray units = answer.optJSONArray("answers");
        String[] texts = new String[units == null ? 0 : units.length()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = units.optJSONObject(i).optString("answer");
        return texts;
    }

    static int[] numbers(JSONObject answer) {
        String[] texts = texts(answer);
        int[] numbers = new int[texts.length];
        for (int i = 0; i < texts.length; i++)
            numbers[i] = parseInt(texts[i]);
        return numbers;
    }
}
