/*
 * Static helpers for the display size and for loading bitmaps no larger than given bounds.
 * decodeScaledBitmap reads the image twice: first for its size, then for its pixels at the sample
 * size chosen by sampleSize. fit then scales the result down the rest of the way.
 * ImageDownloadTask applies the same two steps to downloaded bytes.
 */
package com.eldenex.android.commons.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Display size and bitmap scaling.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return the size of the activity's display in pixels
     */
    public static Point getDisplaySize(final Activity activity) {
        final Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Decodes an image from a file path or a content/file uri so that it fits maxWidth x maxHeight
     * (Integer.MAX_VALUE leaves a side unbounded).
     *
     * @throws IOException when the image cannot be read or decoded
     */
    public static Bitmap decodeScaledBitmap(final Context context, final String pathOrUri,
                                            final int maxWidth, final int maxHeight) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds-only decode consumes it and these streams
        // can't be rewound.
        InputStream in = open(context, pathOrUri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // A file that isn't a decodable image leaves the size at or below zero.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + pathOrUri);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        in = open(context, pathOrUri);
        try {
            final Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + pathOrUri);
            }
            return fit(bitmap, maxWidth, maxHeight);
        } finally {
            in.close();
        }
    }

    private static InputStream open(final Context context, final String pathOrUri) throws IOException {
        final Uri uri = Uri.parse(pathOrUri);
        // A plain path has no scheme and is read as a file; anything else, such as a content or
        // file uri, goes through the content resolver.
        if (uri.getScheme() == null) {
            return new FileInputStream(pathOrUri);
        }
        final InputStream in = context.getContentResolver().openInputStream(uri);
        // The resolver can return null instead of throwing; that case becomes an IOException here.
        if (in == null) {
            throw new IOException("Cannot open " + pathOrUri);
        }
        return in;
    }

    /**
     * @return the largest power of two that keeps the image at least as large as the bounds on the
     * side that limits it
     */
    public static int sampleSize(final int width, final int height, final int maxWidth, final int maxHeight) {
        int sample = 1;
        // Doubles while either side, halved once more, would still reach its bound. For 4000x3000
        // into 1000x1000, the sides halve to 2000 and then 1000, both still reaching the bound, so
        // the sample grows to 4. At 8 the sides 500 and 375 fall short, so 4 is returned and the
        // image decodes at 1000x750. A bound of Integer.MAX_VALUE is never reached, so only the
        // other side counts.
        while (width / (sample * 2) >= maxWidth || height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * @return the bitmap scaled down, keeping its aspect ratio, to fit the bounds
     */
    public static Bitmap fit(final Bitmap bitmap, final int maxWidth, final int maxHeight) {
        // The smaller ratio wins so that both sides fit: for 800x600 into 400x400 the ratios are
        // 0.5 and 0.67, giving 400x300.
        final float scale = Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight());
        // Never scales up; a bitmap already within the bounds is returned as the same object.
        if (scale >= 1f) {
            return bitmap;
        }
        // Each side is at least 1 pixel, so a very thin image never scales to zero width.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
