/*
 * Opens the bundle editor with the intent the published-bundles menu builds, selects the author's
 * one published exam, sets a logo, title and description, and saves. One test counts the author's
 * uploaded bundles; the other, signed in as a second user, checks the creation date on the exam's
 * server detail.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.bundle.AddBundleActivity;
import com.quasavo.mtestm.activity.bundle.PublishedBundlesActivity;
import com.quasavo.mtestm.common.MTOBundleExam;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

/** A new bundle from the bundle list's menu, its panel on an exam's detail. */
public class NewBundleTest extends ExamsTestBase {
    /** Bob's bundle list, menu item "add bundle": the editor opened with the intent the list builds, after collections. */
    private static AddBundleActivity newBundleFromTheMenu() {
        PublishedBundlesActivity bundles = open(PublishedBundlesActivity.class, new Intent());
        bundles.findViewById(R.id.navigation_right_touch_area).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView menu = popup.getContentView().findViewById(R.id.popmenu_recyclerview);
        // The popup's RecyclerView creates no item views until it is measured and laid out, here
        // at exactly 600 by 1200 pixels; only then does getChildAt(0), the first menu entry, exist
        // to be clicked.
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 600, 1200);
        menu.getChildAt(0).performClick();
        idle();
        Intent intent = shadowOf(bundles).getNextStartedActivity();
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        return open(AddBundleActivity.class, intent);
    }

    /** Bob's published exam "Rivers" in a new free bundle saved through the editor; returns the exam's server id. */
    private static String bundledExam(AddBundleActivity add) throws Exception {
        // With one exam published, the first 50 exams available for a bundle hold it at index 0;
        // its instance handle becomes the editor's selection and its server id the return value.
        MTOBundleExam[] exams = Globals.examManager().getAvailableExamsForBundle("", 0, 0, 50);
        add.getViewModel().setSelectedExamHandles(new long[]{exams[0].getInstanceHandle()});
        File logo = new File(Globals.getRootPathOnInternal(), "logo.png");
        Files.write(logo.toPath(), new byte[]{1, 2, 3});
        add.getViewModel().setLogoFilePath(logo.getPath());
        ((EditText) add.findViewById(R.id.edit_title)).setText("Geography");
        ((EditText) add.findViewById(R.id.edit_desc)).setText("Rivers and mountains of the world");
        add.findViewById(R.id.navigation_save).performClick();
        pressDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        return exams[0].serverId();
    }

    @Test
    public void newBundleFromTheMenuReachesTheEditor() throws Exception {
        launch();
        signIn("bob");
        publish(localExam("Rivers"), false);

        AddBundleActivity add = newBundleFromTheMenu();
        bundledExam(add);

        assertEquals(1, Globals.examManager().getUserUploadedBundles(Globals.account().userId(), 0, 0, 20).length);
    }

    @Test
    public void bundlePanelShowsTheDayTheBundleWasMade() throws Exception {
        launch();
        signIn("bob");
        publish(localExam("Rivers"), false);
        String serverId = bundledExam(newBundleFromTheMenu());

        signIn("ann");
        ServerExamDetailActivity detail = open(ServerExamDetailActivity.class, new Intent().putExtra("ARG_SERVER_ID", serverId));

        // The panel's text is compared with today's date in the default DateFormat, so the bundle
        // must be made on the day the test runs and shown in that format.
        assertEquals(DateFormat.getDateInstance().format(new Date()), ((TextView) detail.findViewById(R.id.tv_bundle_created)).getText().toString());
    }
}
