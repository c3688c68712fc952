package com.fenvetec.raiseaudiobookplayer.services.picasso_utility;

import android.graphics.Bitmap;

import com.fenvetec.raiseaudiobookplayer.util.BitmapResizeUtil;
import com.squareup.picasso.Transformation;

public class BookCoverResizingPicassoTransformation implements Transformation {

    public static final int FIX_WIDTH = 240;
    public static final int MAX_HEIGHT = 300;

    private static BookCoverResizingPicassoTransformation instance = new BookCoverResizingPicassoTransformation();

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = BitmapResizeUtil.resizeToMaxWidth(source, FIX_WIDTH, MAX_HEIGHT);
        // Picasso requires the source to be recycled when a new bitmap is returned, and left
        // alone when it is returned itself.
        if (result != source) source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso includes this key in the cache key of transformed bitmaps. Change it whenever
        // FIX_WIDTH or MAX_HEIGHT change, or thumbnails cached at the old size keep being served.
        return "library_book_cover_thumbnails";
    }

    public static BookCoverResizingPicassoTransformation getInstance() {
        return instance;
    }
}
