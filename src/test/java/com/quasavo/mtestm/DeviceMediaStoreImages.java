package com.quasavo.mtestm;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test set-up (robolectric.properties): MediaStore.Images.Media.getBitmap decodes the picture behind the Uri, as the
 * device does, instead of Robolectric's blank 100 x 100 bitmap, so cropped pictures keep their own size.
 */
@Implements(MediaStore.Images.Media.class)
public class DeviceMediaStoreImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
