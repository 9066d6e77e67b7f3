package com.welvelia.android.util.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Application icons: loading from a file, scaling to the launcher icon size, wrapping in a
 * drawable.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * @return the image stored at filePath, or null when the file is missing or not an image
     */
    public static BitmapDrawable loadDrawable(Resources res, String filePath) {
        Bitmap bitmap = filePath == null ? null : BitmapFactory.decodeFile(filePath);
        return bitmap == null ? null : new BitmapDrawable(res, bitmap);
    }

    /**
     * Scales the bitmap to the system's launcher icon size.
     */
    public static Bitmap scaleBitmap(Resources res, Bitmap bitmap) {
        int size = res.getDimensionPixelSize(android.R.dimen.app_icon_size);
        if (bitmap.getWidth() == size && bitmap.getHeight() == size) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    public static BitmapDrawable toDrawable(Resources res, Bitmap bitmap) {
        return new BitmapDrawable(res, bitmap);
    }
}
