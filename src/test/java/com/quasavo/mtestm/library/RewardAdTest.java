/*
 * Drives custom practice limited to wrong answers, where the practice button first asks the user
 * to play a reward video. The test builds an exam with one wrong-list entry and opens the question
 * chooser for it. It then ticks the wrongs-only filter, taps practice and accepts the video
 * prompt. With no ad to load, it expects a failure message and no new screen.
 */
package com.quasavo.mtestm.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ChooseQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** With no ad service, "watch a video" before custom practice says the ad failed, and practice stays locked. */
public class RewardAdTest extends AppTestBase {
    @Test
    public void watchAVideoFailsAndPracticeStaysLocked() {
        launch();
        String id = AnsweringExams.create(DerivedExamTest.EXAM);
        // Puts question 1 of the new exam on its wrong list, so that the wrongs-only checkbox
        // ticked below has an entry to filter on.
        Globals.examManager().localAddToWrongs(id, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseQuestionActivity.class)
                .putExtra("ARG_EXAMID", id).putExtra("ARG_SEARCH_QUESTION_ENABLED", true).putExtra("ARG_IS_CUSTOM_PRACTICE_AND_TEST", true);
        ChooseQuestionActivity screen = open(ChooseQuestionActivity.class, intent);
        ((CheckBox) screen.findViewById(R.id.checkbox_wrongs_only)).setChecked(true);
        screen.findViewById(R.id.btn_practice).performClick();
        idle();

        // The latest dialog has to be the video prompt; checking its positive button's text before
        // clicking makes any other dialog fail here instead of at the message check.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.button_play_video), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.message_load_reward_ads_fail), message.getText().toString());
        // A null next started activity shows that the failed ad left practice locked: the practice
        // screen was never started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
