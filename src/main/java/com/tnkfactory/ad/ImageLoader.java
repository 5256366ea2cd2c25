/*
 * Fetches an image through SdkManager.fetch into a cache file named after the hex hash of its URL,
 * then decodes that file. Any exception returns null.
 */
package com.tnkfactory.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads an image from its url, keeping a copy in the cache folder. A copy older than updateMillis
 * is fetched again.
 */
final class ImageLoader {

    static Bitmap load(Context context, String url, long updateMillis) {
        File file = new File(context.getCacheDir(), "ppi_img_" + Integer.toHexString(url.hashCode()));
        try {
            // The cached file is reused while its modification time is at least updateMillis. With
            // updateMillis 0 an existing file is never refetched.
            if (!file.exists() || file.lastModified() < updateMillis) {
                byte[] bytes = SdkManager.fetch(url);
                FileOutputStream out = new FileOutputStream(file);
                out.write(bytes);
                out.close();
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            Logger.debug("image load failed : " + e);
            return null;
        }
    }
}
