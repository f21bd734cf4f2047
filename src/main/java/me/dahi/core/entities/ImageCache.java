/*
 * Holds its target view, address and aspect rate as public fields that the caller fills in before
 * calling download, which starts one background task per call. The task fetches the address over
 * HttpURLConnection off the UI thread and turns any failure into a null bitmap, which
 * onPostExecute ignores. Only a decoded bitmap reaches the view, on the UI thread.
 */
package me.dahi.core.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at url off the UI thread and shows it in imageView. When width_rate is set,
 * the view's height becomes its width times width_rate.
 */
public class ImageCache {

    public ImageView imageView;
    public String url;
    public float width_rate;

    public ImageCache() {
    }

    public void download() {
        // The address is read here, when the task starts; imageView and width_rate are read only
        // when the result arrives, so changes made to them in between still apply.
        new DownloadTask().execute(url);
    }

    class DownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A reply other than 200 yields null, which onPostExecute treats as nothing to
                // show.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                InputStream input = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (Exception e) {
                Log.e("ImageCache", "download failed: " + e.getMessage());
                return null;
            } finally {
                // The finally disconnects on every path, including the early null return and a
                // failed decode.
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || imageView == null)
                return;
            imageView.setImageBitmap(bitmap);
            // A width of 0 means the view has not been laid out yet, so the height is left as it
            // is; with width 400 and width_rate 0.5 the height becomes 200.
            if (width_rate > 0 && imageView.getWidth() > 0) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if (params != null) {
                    params.height = (int) (imageView.getWidth() * width_rate);
                    imageView.setLayoutParams(params);
                }
            }
        }
    }
}
