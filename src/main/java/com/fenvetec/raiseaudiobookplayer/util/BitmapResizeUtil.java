package com.fenvetec.raiseaudiobookplayer.util;

import android.graphics.Bitmap;

public class BitmapResizeUtil {

    /**
     * Scales the bitmap to maxWidth, or lower if the height would then pass maxHeight, keeping the
     * aspect ratio. Example: 1000x2000 with 240 and 300 gives 150x300, 500x250 gives 240x120.
     * Smaller bitmaps are scaled up the same way.
     *
     * @return A new bitmap, or the source itself when it already has the target size. The source
     * is never recycled here; a caller that is done with it does that.
     */
    public static Bitmap resizeToMaxWidth(Bitmap source, int maxWidth, int maxHeight) {
        float scale = (float) maxWidth / source.getWidth();
        if (source.getHeight() * scale > maxHeight) {
            scale = (float) maxHeight / source.getHeight();
        }
        // At least 1 pixel each way, since createScaledBitmap throws on 0.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
