/*
 * Decodes an image from a content uri and scales it to a requested width, keeping its aspect
 * ratio, or returns null when no image can be read.
 */
package com.alviza.android.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class LayoutUtils {

    /**
     * The image at the uri scaled to the given width, or null when there is none.
     */
    public static Bitmap decodeThumbnail(ContentResolver resolver, Uri uri, int width) {
        Bitmap bitmap;
        try {
            // A null stream, an I/O error, a missing provider or denied access all end in null.
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            LogUtils.logLevel(2, "No image at " + uri + ": " + e);
            return null;
        }
        if (bitmap == null || bitmap.getWidth() == width) {
            return bitmap;
        }
        // The height keeps the ratio through integer division and is at least 1: a 400x300 image
        // at width 100 becomes 100x75, and a 1000x3 image at width 100 gives 0, which is raised to
        // 1.
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
    }
}
