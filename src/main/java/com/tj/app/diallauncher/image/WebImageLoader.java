/*
 * Fetches one image over HTTP GET and decodes it into a Bitmap with the caller's decode options.
 * It returns null for a malformed URL, a non-200 status, an I/O failure or data the decoder
 * rejects.
 */
package com.tj.app.diallauncher.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebImageLoader {
    private static final String TAG = "WebImageLoader";
    /**
     * Captured once when the class initializes, so it uses whatever Base.logger holds at that
     * moment.
     */
    private static Logger logger = Base.logger;

    public static Bitmap loadBitmap(
        String url,
        BitmapFactory.Options opts)
    {
        Bitmap bitmap = null;

        URL requestUrl = null;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException e1) {
            logger.e(TAG, "", e1);
            return null;
        }

        boolean opened = false;
        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            conn = (HttpURLConnection) (requestUrl.openConnection());
            conn.setRequestMethod("GET");
            conn.connect();
            opened = true;
            // Any status other than 200 leaves bitmap null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                opened = false;
            } else {
                input = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(input, null, opts);
            }
        } catch (IOException e) {
            // Errors from connecting, reading the status or decoding are logged and give a null
            // result instead of propagating.
            logger.e(TAG, "", e);
        } finally {
            // The stream is closed only when it was obtained from a 200 response; the connection
            // is released on every outcome.
            if (opened && input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.e(TAG, "", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bitmap;
    }
}
