/*
 * Drives the user home page, follower list and contact profile screens across several accounts and
 * checks what they show against the account and exam managers. signIn returns the new user's id,
 * and the account signed in last is the one that acts. Screens are opened with intents that carry
 * the target user's id, and their views or view models are read after idle(). The follow tests
 * depend on the order of sign-ins, because follow and unfollow calls act for whichever account is
 * signed in at that moment.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.UserFollowersActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;
import com.quasavo.mtestm.activity.UserProfileActivity;
import com.quasavo.mtestm.activity.UploadExamActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOUser;

import org.junit.Test;

/** A user's home page and follow, contact settings, follows and followers. */
public class UsersTest extends AccountTestBase {
    /**
     * Opens the home page of the user whose id is passed in the ARG_USER_ID extra.
     */
    private static UserHomeActivity home(String userId) {
        return open(UserHomeActivity.class, new Intent().putExtra("ARG_USER_ID", userId));
    }

    @Test
    public void followFromTheHomePageShowsInTheFollowerList() {
        launch();
        // The followed account is created first. The second sign-in makes the other account the
        // one that follows.
        String bob = signIn("bob");
        signIn("ann");
        UserHomeActivity home = home(bob);
        assertEquals("bob", ((TextView) home.findViewById(R.id.tv_displayedname)).getText().toString());
        // The click sends the follow. idle() lets it finish before the view model is read.
        home.findViewById(R.id.tv_follow_action).performClick();
        idle();
        assertTrue(home.getViewModel().user().isMyFollow());

        home.findViewById(R.id.tv_follower_info).performClick();
        UserFollowersActivity followers = (UserFollowersActivity) next(home);
        ListView list = followers.findViewById(R.id.list_view_main);
        // The adapter count includes footer rows, so they are subtracted to count real entries:
        // only the account that just followed.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("ann", ((MTOUser) list.getAdapter().getItem(0)).name());
    }

    /** After another account signs in, an open follower list shows that account's follow marks. */
    @Test
    public void followerListFollowsTheAccountThatSignsIn() {
        launch();
        signIn("carl");
        String ann = signIn("ann");
        String bob = signIn("bob");
        // Signed in as the third account, it follows the second; 0 means success.
        assertEquals(0, Globals.account().followUser(ann));
        signIn("ann");
        // The second account follows back, so the third now has exactly one follower.
        assertEquals(0, Globals.account().followUser(bob));
        signIn("bob");
        // The sole follower is an account the signed-in viewer follows, so its mark is set.
        UserFollowersActivity followers = open(UserFollowersActivity.class, new Intent().putExtra("ARG_USER_ID", bob));
        ListView list = followers.findViewById(R.id.list_view_main);
        assertTrue(((MTOUser) list.getAdapter().getItem(0)).isMyFollow());

        signIn("carl");
        // The login/logout callback is what prompts the open list to rebuild for the new account.
        MainListener.getInstance().postLoginLogoutCallback();
        idle();
        // The first account follows nobody, so the same row now shows no follow mark.
        assertFalse(((MTOUser) list.getAdapter().getItem(0)).isMyFollow());
    }

    /** A refresh asked for while a page of the follower list loads runs after it, not dropped. */
    @Test
    public void refreshDuringAPageLoadShowsTheFreshFollowers() {
        launch();
        signIn("carl");
        String bob = signIn("bob");
        signIn("ann");
        // The follower list is opened while the second account follows, then that follow is
        // dropped and the first account follows instead. The open list's first page is therefore
        // stale.
        assertEquals(0, Globals.account().followUser(bob));
        UserFollowersActivity followers = open(UserFollowersActivity.class, new Intent().putExtra("ARG_USER_ID", bob));
        assertEquals(0, Globals.account().unfollowUser(bob));
        signIn("carl");
        assertEquals(0, Globals.account().followUser(bob));

        // A page load is started and a refresh asked for before it ends. If the refresh were
        // dropped, the list would keep the old follower.
        followers.getViewModel().loadMore();
        followers.getViewModel().onRefresh();
        idle();
        assertEquals(1, followers.getViewModel().getListSize());
        ListView list = followers.findViewById(R.id.list_view_main);
        assertEquals("carl", ((MTOUser) list.getAdapter().getItem(0)).name());
    }

    @Test
    public void unfollowAsksFirstAndNobodyFollowsThemself() {
        launch();
        String bob = signIn("bob");
        String ann = signIn("ann");
        // With the follow already in place, the home page button acts as unfollow.
        assertEquals(0, Globals.account().followUser(bob));
        UserHomeActivity home = home(bob);
        home.findViewById(R.id.tv_follow_action).performClick();
        idle();
        // After the click alone, the follow still holds; only the dialog's positive button removes
        // it.
        assertTrue(Globals.examManager().getUserHome(bob).isMyFollow());
        pressDialog(POSITIVE);
        assertFalse(Globals.examManager().getUserHome(bob).isMyFollow());
        // The acting account's follow list is now empty.
        assertEquals(0, Globals.examManager().getUserFollows(ann, "", 0, 30).length);

        // The return code is not checked; the failure is read back through getError.
        Globals.account().followUser(ann);
        assertEquals("You cannot follow yourself.", Globals.account().getError().getLocalizedMessage());
    }

    @Test
    public void contactSettingsScreenAddsTheUserAsContact() {
        launch();
        String bob = signIn("bob");
        signIn("ann");
        // The profile screen takes the contact's id in ARG_CONTACT_ID, not ARG_USER_ID.
        UserProfileActivity profile = open(UserProfileActivity.class, new Intent().putExtra("ARG_CONTACT_ID", bob));
        assertEquals("bob", ((TextView) profile.findViewById(R.id.value_name)).getText().toString());
        profile.findViewById(R.id.button_add).performClick();
        idle();
        // The added contact is stored locally under the same id.
        assertEquals(bob, Globals.contactManager().localGetContact(bob).Id());
    }

    /** The home page counts the favourites and reviews of the user's published exams; the picture has an address. */
    @Test
    public void homePageCountsFavouritesReviewsAndGivesThePicture() throws Exception {
        launch();
        String bob = signIn("bob");
        // A three-byte file in the cache directory is uploaded as the first account's picture. Its
        // bytes are compared at the end.
        java.io.File picture = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "bob.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        assertEquals(0, Globals.account().uploadThumbnail(picture.getPath()));
        // A one-question exam with two options, whose answer is option 1.
        String examId = AnsweringExams.create("{title:'Maps', version:'1.0', desc:'About maps', questions:[{no:0, type:1, score:5,"
                + " optionsCount:2, descs:[{type:0, no:0, text:'Which?'}], optionDescs:[{type:0, no:1, text:'This'},{type:0, no:2, text:'That'}],"
                + " answers:[{answer:'1', score:5}]}]}");
        UploadExamActivity upload = open(UploadExamActivity.class, new Intent().putExtra("ARG_EXAM_ID", examId));
        ((android.widget.Spinner) upload.findViewById(R.id.spinner_sharetype)).setSelection(0);
        upload.findViewById(R.id.navigation_upload).performClick();
        idle();
        // Upload asks for confirmation. Once confirmed, the local exam carries the server id used
        // below.
        pressDialog(POSITIVE);
        String serverId = Globals.examManager().localGetExam(examId).serverId();
        signIn("ann");
        // The second account favourites and reviews the published exam, giving one of each to
        // count.
        assertEquals(0, Globals.examManager().addFavoritedExam(serverId));
        assertEquals(0, Globals.examManager().addExamUserReview(serverId, 5, "", "Clear"));

        UserHomeActivity home = home(bob);
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_favorites)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_reviewings)).getText().toString());
        // The home page's picture address is fetched and must return the exact uploaded bytes.
        try (java.io.InputStream in = new java.net.URL(home.getViewModel().user().thumbnailUrl()).openStream()) {
            assertTrue(java.util.Arrays.equals(new byte[]{1, 2, 3}, in.readAllBytes()));
        }
        // The acting account uploaded no picture, so its home page gives an empty address.
        assertEquals("", Globals.examManager().getUserHome(Globals.account().userId()).thumbnailUrl());
    }
}
