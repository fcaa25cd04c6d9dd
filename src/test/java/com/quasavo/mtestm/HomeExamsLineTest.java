/*
 * Adds two exams between two launches and checks the wording of the home info line. It must name
 * both counts: two exams and zero answer sheets.
 */
package com.quasavo.mtestm;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quasavo.mtestm.common.AnsweringExams;

import org.junit.Test;

/** The home line names what it counts: the local exams and their answer sheets. */
public class HomeExamsLineTest extends AppTestBase {
    @Test
    public void homeLineCountsExamsAndAnswerSheets() {
        launch();
        AnsweringExams.create("{title:'Algebra', version:'1.0', questions:[{no:0, type:0, descs:[{type:0, no:0, text:'x'}]}]}");
        AnsweringExams.create("{title:'Biology', version:'1.0', questions:[{no:0, type:0, descs:[{type:0, no:0, text:'y'}]}]}");
        MainActivity main = launch();
        String info = ((TextView) main.findViewById(R.id.tv_local_exams_info)).getText().toString();
        // The prefix check fixes both numbers and their words, plural included. Whatever follows
        // the second comma is not checked.
        assertTrue(info, info.startsWith("2 exams, 0 answer sheets, "));
    }
}
