/*
 * Tests reviews of a published exam. Two users rate and review it through the write screen, and
 * the test checks the review list and the rating statistics. It then checks that a reply is
 * refused to a user who is not the author and saved for the author. A second test checks that zero
 * stars saves nothing and that an empty text removes the user's own review.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ExamReviewActivity;
import com.quasavo.mtestm.activity.WriteExamReviewActivity;
import com.quasavo.mtestm.activity.WriteExamReviewReplyActivity;
import com.quasavo.mtestm.common.MTOExamStatistics;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.model.ExamReview;

import org.junit.Test;

public class ReviewTest extends ExamsTestBase {
    /**
     * Fills in the write screen for the signed-in user and submits it with the top-right touch
     * area; idle() lets the save finish before the caller asserts.
     */
    private static void review(String serverId, int stars, String text) {
        WriteExamReviewActivity write = open(WriteExamReviewActivity.class, new Intent().putExtra("ARG_SERVER_ID", serverId));
        ((RatingBar) write.findViewById(R.id.value_rating)).setRating(stars);
        ((EditText) write.findViewById(R.id.edit_review)).setText(text);
        write.findViewById(R.id.navigation_right_touch_area).performClick();
        idle();
    }

    @Test
    public void reviewsAreListedAndTheAuthorReplies() throws Exception {
        launch();
        signIn("bob");
        String id = localExam("Rivers");
        publish(id, false);
        String serverId = serverId(id);
        signIn("ann");
        review(serverId, 4, "Good");
        signIn("carl");
        review(serverId, 2, "Short");

        ListView list = open(ExamReviewActivity.class, new Intent().putExtra("ARG_SERVER_ID", serverId))
                .findViewById(R.id.list_view_main);
        assertEquals(2, rows(list));
        // The average is (4 + 2) / 2 = 3.0 over two reviews; the MTOInteger is an out-parameter
        // the call fills.
        MTOExamStatistics statistics = Globals.examManager().getExamStatisticsLoginUser(serverId, new MTOInteger());
        assertEquals(3.0f, statistics.averageRating(), 0.001f);
        assertEquals(2, statistics.totalReviews());

        // Offset 1, count 1: carl's later review comes first in the list, so this entry is ann's.
        ExamReview annsReview = new ExamReview(Globals.examManager().getExamReviews(serverId, 1, 1)[0]);
        Intent intent = new Intent().putExtra("ARG_EXAM_REVIEW", annsReview);
        // Carl is still the signed-in user here, so the reply is refused and the manager's last
        // error holds ret code -400 and error code 31.
        WriteExamReviewReplyActivity reply = open(WriteExamReviewReplyActivity.class, intent);
        ((EditText) reply.findViewById(R.id.edit_reply)).setText("Thanks");
        reply.findViewById(R.id.navigation_right_touch_area).performClick();
        idle();
        assertEquals("-400 31", Globals.examManager().getError().getRetCode() + " " + Globals.examManager().getError().getErrorCode());

        // Only bob, the exam's author, gets the same reply saved; it then shows on ann's review at
        // index 1.
        signIn("bob");
        reply = open(WriteExamReviewReplyActivity.class, intent);
        ((EditText) reply.findViewById(R.id.edit_reply)).setText("Thanks");
        reply.findViewById(R.id.navigation_right_touch_area).performClick();
        idle();
        assertEquals("Thanks", Globals.examManager().getExamReviews(serverId, 0, 10)[1].reply());
        assertEquals(1, Globals.examManager().getUserExamReviews(0, 10).length - 1);
    }

    @Test
    public void emptyReviewDeletesMineAndStarsAreNeeded() throws Exception {
        launch();
        signIn("bob");
        String id = localExam("Rivers");
        publish(id, false);
        String serverId = serverId(id);
        signIn("ann");

        // A rating of 0 stars saves nothing, so no review exists yet.
        review(serverId, 0, "No stars");
        assertEquals(0, Globals.examManager().getExamReviews(serverId, 0, 10).length);
        review(serverId, 5, "Great");
        assertEquals(1, Globals.examManager().getExamReviews(serverId, 0, 10).length);
        // Resubmitting with empty text deletes ann's review instead of updating it.
        review(serverId, 5, "");
        assertEquals(0, Globals.examManager().getExamReviews(serverId, 0, 10).length);
    }
}
