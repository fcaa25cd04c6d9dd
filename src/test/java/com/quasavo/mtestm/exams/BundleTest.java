/*
 * Drives the bundle screens while different users are signed in in turn. bobsBundle publishes two
 * exams and selects both in the bundle editor's view model. It sets logo, price tier, title and
 * description, then saves and confirms. The tests then check that the bundle is listed and shows
 * its exams, that a priced bundle stays unpurchased after the pay button, and that only the author
 * can delete it.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.bundle.AddBundleActivity;
import com.quasavo.mtestm.activity.bundle.BundleDetailActivity;
import com.quasavo.mtestm.activity.bundle.PayBundleActivity;
import com.quasavo.mtestm.activity.bundle.PublishedBundlesActivity;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.common.MTOExamManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class BundleTest extends ExamsTestBase {
    /** Bob bundles his two published exams through the bundle editor as his bundle list opens it; returns the bundle id. */
    private String bobsBundle(int priceTierId) throws Exception {
        launch();
        signIn("bob");
        publish(localExam("Rivers"), false);
        publish(localExam("Mountains"), false);
        MTOBundle bundle = MTOBundle.newBundle();
        // The editor receives the new bundle's handle in its intent and edits that object.
        AddBundleActivity add = open(AddBundleActivity.class, new Intent().putExtra("ARG_BUNDLE_HANDLE", bundle.getInstanceHandle()));
        MTOBundleExam[] exams = Globals.examManager().getAvailableExamsForBundle("", 0, 0, 50);
        // The native handles of every available exam are passed on, so both published exams go
        // into the bundle.
        long[] handles = new long[exams.length];
        for (int i = 0; i < exams.length; i++)
            handles[i] = exams[i].getInstanceHandle();
        add.getViewModel().setSelectedExamHandles(handles);
        File logo = new File(Globals.getRootPathOnInternal(), "logo.png");
        // A three-byte file is written, so the logo path points to a file that exists.
        Files.write(logo.toPath(), new byte[]{1, 2, 3});
        add.getViewModel().setLogoFilePath(logo.getPath());
        // Tier 0 is used in the tests that expect the bundle to be downloadable; tier 2 gives a
        // bundle that cannot be downloaded without purchase.
        add.getViewModel().setPriceTierId(priceTierId);
        ((EditText) add.findViewById(R.id.edit_title)).setText("Geography");
        ((EditText) add.findViewById(R.id.edit_desc)).setText("Rivers and mountains of the world");
        add.findViewById(R.id.navigation_save).performClick();
        // Saving shows a confirmation dialog; the positive button completes the save.
        pressDialog(POSITIVE);
        // The saved bundle's id is read from the editor's view model after the save.
        return add.getViewModel().getBundle().Id();
    }

    private static final int POSITIVE = android.content.DialogInterface.BUTTON_POSITIVE;

    @Test
    public void savedBundleIsListedAndShowsItsExams() throws Exception {
        String bundleId = bobsBundle(0);

        // The author's published list holds just this one bundle.
        assertEquals(1, rows(open(PublishedBundlesActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        signIn("ann");
        BundleDetailActivity detail = open(BundleDetailActivity.class, new Intent().putExtra("ARG_BUNDLE_ID", bundleId));
        // Another user's detail screen lists both bundled exams.
        assertEquals(2, rows(detail.findViewById(R.id.list_view_exams)));
        MTOBundle bundle = detail.getViewModel().getBundle();
        assertEquals("Geography", bundle.title());
        assertTrue(bundle.canDownload());
        // The first bundled exam's server record points back to this bundle's id.
        assertEquals(bundleId, Globals.examManager().getExam(bundle.getExam(0).serverId()).getBundle().Id());
    }

    @Test
    public void paymentIsNeverCompleted() throws Exception {
        String bundleId = bobsBundle(2);
        signIn("ann");
        MTOExamManager manager = Globals.examManager();
        MTOBundle bundle = manager.getBundle(bundleId, false);
        // The priced bundle (tier 2) cannot be downloaded before payment.
        assertFalse(bundle.canDownload());

        PayBundleActivity pay = open(PayBundleActivity.class, new Intent().putExtra("ARG_BUNDLE_HANDLE", bundle.getInstanceHandle()));
        pay.findViewById(R.id.button_pay).performClick();
        idle();

        // After the pay tap, no dialog is left showing, and the bundle is still neither purchased
        // nor downloadable.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(manager.getBundle(bundleId, false).purchased());
        assertFalse(manager.getBundle(bundleId, false).canDownload());
    }

    @Test
    public void onlyTheAuthorDeletesABundle() throws Exception {
        String bundleId = bobsBundle(0);
        signIn("ann");
        MTOExamManager manager = Globals.examManager();

        // A non-author gets -400 from delete but can still favourite the bundle, which then shows
        // in the favourites list.
        assertEquals(-400, manager.deleteBundle(bundleId));
        assertEquals(0, manager.addFavoritedBundle(bundleId));
        assertEquals(1, manager.getFavoritedBundles(0, 0, 20).length);
        signIn("bob");
        // The author's delete returns 0, after which the bundle can no longer be fetched.
        assertEquals(0, manager.deleteBundle(bundleId));
        assertEquals(null, manager.getBundle(bundleId, false));
    }
}
