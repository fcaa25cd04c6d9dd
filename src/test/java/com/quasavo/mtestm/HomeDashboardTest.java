/*
 * After one exam is added to the local library between two launches, the home tab's info line must
 * begin with "1 exams, ".
 */
package com.quasavo.mtestm;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quasavo.mtestm.common.AnsweringExams;

import org.junit.Test;

/** The home tab counts the exams of the local library. */
public class HomeDashboardTest extends AppTestBase {
    @Test
    public void homeTabCountsTheLocalExams() {
        // The exam is created after a first launch and is read on the second start, so the count
        // reflects a start that follows the new exam.
        launch();
        AnsweringExams.create("{title:'Algebra', version:'1.0', questions:[{no:0, type:0, descs:[{type:0, no:0, text:'x'}]}]}");
        MainActivity main = launch();
        String info = ((TextView) main.findViewById(R.id.tv_local_exams_info)).getText().toString();
        assertTrue(info, info.startsWith("1 exams, "));
    }
}
