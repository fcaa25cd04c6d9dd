/*
 * Checks each question type's marking rules by building a question from JSON and marking answers
 * into one MTOQuestionAnswer, which is reused across calls. result asserts four outcomes at once:
 * answered, correct, score and progress percentage. Each mark call overwrites the earlier result,
 * so the expected values follow the latest answer only.
 */
package com.quasavo.mtestm.answering;

import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The marking rules of the question types (MTOQuestion.mark* into an MTOQuestionAnswer), grouped by type. */
@RunWith(RobolectricTestRunner.class)
public class MarkingRulesTest {
    /**
     * Builds an MTOQuestion from a JSON fragment, without needing a stored exam.
     */
    static MTOQuestion q(String json) {
        return AnsweringExams.question(json);
    }

    static void result(MTOQuestionAnswer a, boolean answered, boolean correct, float score, int progress) {
        assertEquals("answered", answered, a.isAnswered());
        assertEquals("correct", correct, a.isCorrect());
        assertEquals("score", score, a.getScore(), 0.001);
        assertEquals("progress", progress, a.answerProgress());
    }

    @Test
    public void singleChoice() {
        MTOQuestion q = q("{type:1, score:5, answers:[{answer:'2'}]}");
        MTOQuestionAnswer a = new MTOQuestionAnswer();
        assertTrue(q.markChoiceAnswers(new int[]{2}, a));
        result(a, true, true, 5, 100);
        // The first marking sets the changed flag. After it is cleared, marking the same answer
        // again leaves it clear, and marking a different answer sets it again.
        assertTrue(a.answerIsChanged());
        a.setAnswerIsChanged(false);
        q.markChoiceAnswers(new int[]{2}, a);
        assertFalse("same answer is no change", a.answerIsChanged());
        assertFalse(q.markChoiceAnswers(new int[]{3}, a));
        result(a, true, false, 0, 100);
        assertTrue(a.answerIsChanged() && a.isChoiceAnswered(3) && !a.isChoiceAnswered(2));
        // An empty selection makes the question unanswered, with progress 0.
        q.markChoiceAnswers(new int[0], a);
        result(a, false, false, 0, 0);
        // markChoiceAnswer checks one option without filling in an answer object.
        assertTrue(q.markChoiceAnswer(2) && !q.markChoiceAnswer(1));
        // With the shown order '3,2,1', shown position 3 holds option 1, the correct one. Marking
        // and the answered check both use shown positions, so position 3 counts as right and
        // position 1 as wrong.
        MTOQuestion shuffled = q("{type:1, score:5, optionsCount:3, choiceOptionNoes:'3,2,1', answers:[{answer:'1'}]}");
        assertTrue("shown third is option 1", shuffled.markChoiceAnswers(new int[]{3}, a));
        assertTrue(a.isChoiceAnswered(3) && shuffled.markChoiceAnswer(3) && !shuffled.markChoiceAnswer(1));
    }

    @Test
    public void multipleChoiceAllOrNothingAndOneOrMorePartScore() {
        MTOQuestion multi = q("{type:2, score:4, partScore:2, answers:[{answer:'1'},{answer:'3'}]}");
        MTOQuestionAnswer a = new MTOQuestionAnswer();
        // Options can be given in any order; the stored choices come back sorted as {1, 3}.
        assertTrue(multi.markChoiceAnswers(new int[]{3, 1}, a));
        result(a, true, true, 4, 100);
        assertArrayEquals(new int[]{1, 3}, a.getChoiceAnswers());
        // Under all-or-nothing marking, a missing option or an extra option both score 0, even
        // though partScore is 2.
        multi.markChoiceAnswers(new int[]{1}, a);
        result(a, true, false, 0, 100);
        multi.markChoiceAnswers(new int[]{1, 2, 3}, a);
        result(a, true, false, 0, 100);

        MTOQuestion oneOrMore = q("{type:12, score:4, partScore:2, answers:[{answer:'1'},{answer:'3'}]}");
        // With oneOrMore, a correct subset earns partScore, so {3} scores 2. Any wrong option, as
        // in {3, 2}, drops the score to 0, and the full set scores 4.
        oneOrMore.markChoiceAnswers(new int[]{3}, a);
        result(a, true, false, 2, 100);
        oneOrMore.markChoiceAnswers(new int[]{3, 2}, a);
        result(a, true, false, 0, 100);
        assertTrue(oneOrMore.markChoiceAnswers(new int[]{1, 3}, a));
        result(a, true, true, 4, 100);
        MTOQuestion fixed = q("{type:13, score:4, partScore:1, answers:[{answer:'1'},{answer:'3'}]}");
        // fixed gives its own partScore of 1 for the correct subset {1}.
        fixed.markChoiceAnswers(new int[]{1}, a);
        result(a, true, false, 1, 100);
    }

    @Test
    public void trueFalse() {
        MTOQuestion yes = q("{type:4, score:2, answers:[{answer:'T'}]}");
        MTOQuestion no = q("{type:4, score:2, answers:[{answer:'F'}]}");
        MTOQuestionAnswer a = new MTOQuestionAnswer();
        assertTrue(yes.markTrueFalseAnswers(new String[]{"T"}, a));
        result(a, true, true, 2, 100);
        assertArrayEquals(new String[]{"T"}, a.getTrueFalseAnswers());
        assertFalse(no.markTrueFalseAnswers(new String[]{"T"}, a));
        result(a, true, false, 0, 100);
        assertTrue(no.markTrueFalseAnswers(new String[]{"F"}, a));
        // An empty string counts as no answer, so the question is unanswered with progress 0.
        no.markTrueFalseAnswers(new String[]{""}, a);
        result(a, false, false, 0, 0);
        assertTrue(yes.markTrueFalseAnswer(true) && no.markTrueFalseAnswer(false) && !no.markTrueFalseAnswer(true));
    }

    @Test
    public void fillInBlanksPerBlankScoresCaseAndOrder() {
        MTOQuestion plain = q("{type:3, score:6, answers:[{answer:'Paris|paris city', score:4},{answer:'Seine', score:2}]}");
        MTOQuestionAnswer a = new MTOQuestionAnswer();
        // Surrounding spaces and case are ignored here, and per-blank scores add up: 4 + 2 = 6.
        assertTrue(plain.markFillInBlankAnswers(new String[]{" PARIS ", "seine"}, a));
        result(a, true, true, 6, 100);
        // The first answer holds alternatives separated by '|', so "Paris City" matches "paris
        // city" and earns that blank's 4, while "Loire" earns 0. The total is 4.
        assertFalse(plain.markFillInBlankAnswers(new String[]{"Paris City", "Loire"}, a));
        result(a, true, false, 4, 100);
        assertTrue(a.answers()[0].isCorrect() && !a.answers()[1].isCorrect());
        assertEquals(4f, a.answers()[0].score(), 0.001);
        // One of the two blanks filled gives progress 50 and only Seine's 2. The empty blank is
        // kept as "" in the stored answers.
        plain.markFillInBlankAnswers(new String[]{"", "Seine"}, a);
        result(a, true, false, 2, 50);
        assertArrayEquals(new String[]{"", "Seine"}, a.getFillInBlankAnswers());

        MTOQuestion caseSensitive = q("{type:6, score:2, answers:[{answer:'pH'}]}");
        assertFalse(caseSensitive.markFillInBlankAnswers(new String[]{"PH"}, a));
        assertTrue(caseSensitive.markFillInBlankAnswers(new String[]{"pH"}, a));
        result(a, true, true, 2, 100);

        // unordered accepts the blanks in any order, ignoring case. A repeated answer matches only
        // one expected answer, so "red", "red" scores 2 of 4.
        MTOQuestion unordered = q("{type:10, score:4, partScore:2, answers:[{answer:'red'},{answer:'blue'}]}");
        assertTrue(unordered.markFillInBlankAnswers(new String[]{"Blue", "RED"}, a));
        result(a, true, true, 4, 100);
        assertFalse("one answer counts once", unordered.markFillInBlankAnswers(new String[]{"red", "red"}, a));
        result(a, true, false, 2, 100);
        MTOQuestion unorderedCase = q("{type:11, score:4, answers:[{answer:'Na'},{answer:'Cl'}]}");
        // unorderedCase is order-free but case-sensitive: "cl" misses, "Na" earns 2 of 4.
        assertFalse(unorderedCase.markFillInBlankAnswers(new String[]{"cl", "Na"}, a));
        result(a, true, false, 2, 100);
        assertTrue(unorderedCase.markFillInBlankAnswers(new String[]{"Cl", "Na"}, a));
    }

    @Test
    public void matchingScoresEachPair() {
        MTOQuestion q = q("{type:5, score:6, answers:[{answer:'2', score:2},{answer:'3', score:2},{answer:'1', score:2}]}");
        MTOQuestionAnswer a = new MTOQuestionAnswer();
        assertTrue(q.markMatchingAnswers(new int[]{2, 3, 1}, a));
        result(a, true, true, 6, 100);
        assertFalse(q.markMatchingAnswers(new int[]{2, 1, 0}, a));
        result(a, true, false, 2, 66);
        assertArrayEquals(new int[]{2, 1, 0}, a.getMatchingAnswers());
        q.markMatchingAnswers(new int[]{0, 0, 0}, a);
        result(a, false, false, 0, 0);
        assertTrue(q.markMatchingAnswer(3, 1) && !q.markMatchingAnswer(1, 1));
    }

    @Test
    public void correctionComparesRewrittenSentences() {
        MTOQuestion q = q("{type:14, score:4, answers:[{answer:'He goes home.', score:2},{answer:'They were late.', score:2}]}");
        MTOQuestionAnswer a = new MTOQuestionAnswer();
        // The double inner space and the trailing space are tolerated, but the lowercase "he"
        // fails, leaving only the second sentence's 2.
        assertTrue(q.markFillInBlankAnswers(new String[]{"He  goes home. ", "They were late."}, a));
        result(a, true, true, 4, 100);
        assertFalse(q.markFillInBlankAnswers(new String[]{"he goes home.", "They were late."}, a));
        result(a, true, false, 2, 100);
    }

    @Test
    public void shortAnswerAndEssayAreMarkedByHand() {
        MTOQuestion shortAnswer = q("{type:0, score:5, answers:[{answer:'reference'}]}");
        MTOQuestion essay = q("{type:7, score:10, answers:[]}");
        MTOQuestionAnswer a = new MTOQuestionAnswer();
        // Short answers are never marked correct automatically. The text is stored as a single
        // fill-in answer and scores 0.
        assertFalse(shortAnswer.markShortAnswer("my text", a, false));
        result(a, true, false, 0, 100);
        assertArrayEquals(new String[]{"my text"}, a.getFillInBlankAnswers());
        essay.markShortAnswer("", a, false);
        result(a, false, false, 0, 0);
        // The third argument marks the empty essay as answered anyway, giving progress 100 with
        // score 0.
        essay.markShortAnswer("", a, true);
        result(a, true, false, 0, 100);
    }
}
