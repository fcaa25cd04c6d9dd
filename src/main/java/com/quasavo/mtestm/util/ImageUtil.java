/*
 * Bitmap helpers for photos: reading the EXIF rotation from a path or a stream, rotating, scaling,
 * and shrinking the JPEG size. readPictureDegree and rotateImage work as a pair to turn a decoded
 * photo upright. Both transforms go through Bitmap.createBitmap with filtering turned on.
 */
package com.quasavo.mtestm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    /**
     * Clockwise rotation (0, 90, 180 or 270) from the EXIF orientation; 0 when it cannot be read.
     */
    public static int readPictureDegree(String path) {
        try {
            return degreeOf(new ExifInterface(path));
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same as readPictureDegree(String); the stream is read and closed.
     */
    public static int readPictureDegree(InputStream inputStream) {
        if (inputStream == null) {
            return 0;
        }
        try {
            return degreeOf(new ExifInterface(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static int degreeOf(ExifInterface exif) {
        // A missing tag counts as normal, and the flipped and transposed orientations fall to the
        // default case, which gives 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Uses the full source rectangle; for 90 and 270 degrees the result has its width and
        // height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Re-encodes as JPEG, lowering the quality in steps of 10 (down to 10) until the data is at
     * most maxBytes, and decodes the result.
     */
    public static Bitmap compressImage(Bitmap bitmap, int maxBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality runs 100, 90 and so on down to 10, so there are at most ten encodes, and if even
        // quality 10 is too big that result is used anyway. Example: with maxBytes 50000, 80 KB at
        // quality 100 and 45 KB at 90, the loop stops at 90.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        // The decoded bitmap has the same width and height as the input, with only the encoding
        // loss applied.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Scales to exactly newWidth x newHeight pixels.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float newWidth, float newHeight) {
        Matrix matrix = new Matrix();
        // The x and y factors are separate, so the aspect ratio is not kept; 200x100 scaled to
        // 100x100 gives factors of 0.5 and 1.
        matrix.postScale(newWidth / bitmap.getWidth(), newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
