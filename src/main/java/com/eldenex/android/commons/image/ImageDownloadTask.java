/*
 * Fetches an image over HTTP on the AsyncTask worker thread, decodes it at a reduced size and
 * hands it to the ImageView on the main thread. doInBackground stores the url and calls download,
 * which subclasses can override. onPostExecute then compares that url with the view's tag,
 * dropping results for a view that has since been given another image. Network errors and running
 * out of memory end as a null bitmap rather than an exception.
 */
package com.eldenex.android.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.eldenex.android.commons.util.DisplayUtils;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at the url given to execute and shows it in the ImageView, scaled to fit
 * the bounds (Integer.MAX_VALUE leaves a side unbounded). A non-empty password is sent as VLC
 * expects it: Basic auth with an empty user. The image is set, and the view made visible, only if
 * the view's tag still equals the url; a failed download shows the placeholder instead.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;
    private final int maxWidth;
    private final int maxHeight;
    private final String password;
    /**
     * Optional; with none, a failed download leaves the view as it was.
     */
    private Drawable placeholder;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes the write visible
     * there.
     */
    private String url;

    public ImageDownloadTask(final ImageView imageView, final int maxWidth, final int maxHeight,
                             final String password) {
        this.imageView = imageView;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.password = password;
    }

    public void setPlaceholder(final Drawable placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    protected Bitmap doInBackground(final String... urls) {
        // Only the first url is used; any others are ignored.
        url = urls[0];
        try {
            return download(url);
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    protected Bitmap download(final String address) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Five seconds to connect and ten between reads, so an unreachable host fails quickly.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (password != null && password.length() > 0) {
                // Basic auth with an empty user: the header carries the Base64 of a colon followed
                // by the password.
                connection.setRequestProperty("Authorization",
                        "Basic " + new String(Base64.encodeBase64((":" + password).getBytes())));
            }
            // Any status other than 200, such as 401 for a wrong password, yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The whole body is buffered because decoding reads the data twice, once for the
            // bounds and once for the pixels, and the stream can be read only once.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            final byte[] data = bytes.toByteArray();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight; data that isn't an image leaves
            // them at or below zero.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Decoding first at a power-of-two reduction and letting fit trim the rest means the
            // full-size bitmap is never held in memory.
            options.inSampleSize = DisplayUtils.sampleSize(options.outWidth, options.outHeight,
                    maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return bitmap == null ? null : DisplayUtils.fit(bitmap, maxWidth, maxHeight);
        } finally {
            // Runs on every path, including the early returns and thrown errors.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        // If download never ran, or the view now shows a different url, the result is dropped.
        if (url == null || !url.equals(imageView.getTag())) {
            return;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // The view may have been hidden while loading; it is made visible only on success.
            imageView.setVisibility(View.VISIBLE);
        } else if (placeholder != null) {
            imageView.setImageDrawable(placeholder);
        }
    }
}
