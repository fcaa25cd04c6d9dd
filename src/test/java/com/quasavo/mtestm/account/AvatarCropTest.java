/*
 * Signs a user in, opens the profile and chooses a picture from the photos. It feeds back a 300 x
 * 200 PNG as the picker's result, then confirms the crop screen and hands its result back. The
 * test then checks that the server holds a thumbnail for the user and that the decoded image is
 * square. Results between activities are delivered by hand through receiveResult.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.MyProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import mtestmserver.AccountServerState;
import mtestmserver.ProfileServerState;

/** A picture picked from the photos goes through the crop screen and becomes the avatar on the server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarCropTest extends AccountTestBase {
    /** Writes a PNG of the given size to the cache and returns its file Uri (what a photo picker hands back). */
    public static Uri picture(String name, int width, int height) throws Exception {
        // A blank ARGB bitmap of the given size is written as PNG into the cache directory,
        // replacing any file of the same name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Presses the crop screen's OK button and hands its result back to the screen that asked for it. */
    public static void cropOk(Activity caller, Intent cropIntent, Activity crop) {
        // The OK button is reached by position: the content view's first child, then that child's
        // second child holds the buttons. A layout change breaks these casts.
        ViewGroup bar = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) bar.getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // Every button whose text equals the platform's OK string is clicked. If none matches,
            // the result-code check below fails.
            if (((Button) button).getText().toString().equals(crop.getString(android.R.string.ok)))
                button.performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Results are not delivered between activities on their own here, so the crop's code and
        // intent are passed to the caller explicitly.
        shadowOf(caller).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    @Test
    public void pickedPictureBecomesTheAvatar() throws Exception {
        MainActivity main = launch();
        String ann = signIn("ann");
        // Menu row type 8 opens the user's own profile.
        clickMenu(accountTab(main), 8);
        MyProfileActivity profile = (MyProfileActivity) next(main);
        profile.findViewById(R.id.icon_layout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.choose_from_photos));
        Intent pick = shadowOf(profile).getNextStartedActivity();
        // A 300 x 200 picture is not square, so the square check at the end shows that the crop
        // changed its shape.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("photo.png", 300, 200)));
        idle();
        // peek leaves the crop intent queued, so next(profile) can still take it.
        Intent cropIntent = shadowOf(profile).peekNextStartedActivity();
        cropOk(profile, cropIntent, next(profile));

        assertTrue(AccountServerState.hasThumbnail(server, ann));
        byte[] jpeg = android.util.Base64.decode(ProfileServerState.thumbnail(server, ann), android.util.Base64.DEFAULT);
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Width equals height even though the source was 300 x 200.
        assertEquals(avatar.getWidth(), avatar.getHeight());
    }
}
