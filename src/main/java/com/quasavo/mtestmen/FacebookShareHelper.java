/*
 * Shares a URL by building a link-only ShareLinkContent and showing it in a new Facebook
 * ShareDialog over the given activity. It always returns 0.
 */
package com.quasavo.mtestmen;

import android.app.Activity;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quasavo.mtestm.util.AbstractShareHelper;

public class FacebookShareHelper extends AbstractShareHelper {
    @Override
    public int shareUrl(Activity activity, String url) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.show(content);
        return 0;
    }
}
