/*
 * Performs single HTTP requests without blocking the caller. requestWithMethod opens the
 * connection on a fresh worker thread, stores a 2xx body in the response field and then posts one
 * callback to the main looper; request is the GET shortcut. getResponse is meant to be read inside
 * onSuccess. An instance reused for overlapping requests holds whichever body was written last.
 */
package com.ixvofen.naswall;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, run on its own worker thread. The callback runs on the main looper: onSuccess
 * with the body in getResponse(), onFailure on an I/O error or a reply outside 2xx.
 *
 * The system property "ads.server" (for example "http://127.0.0.1:8080") replaces the scheme and
 * host of every request URL. Unset, the URLs stay as written.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }

    public interface RequestCallback {
        void onSuccess(HttpRequest httpRequest);

        void onFailure(HttpRequest httpRequest);
    }

    /**
     * Starts empty and keeps the last successful body; a failed request leaves it unchanged.
     */
    private String response = "";

    public String getResponse() {
        return response;
    }

    public void request(String url, RequestCallback callback) {
        requestWithMethod(url, HttpMethod.GET, callback);
    }

    public void requestWithMethod(final String url, final HttpMethod method, final RequestCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    // Every URL passes through serverUrl first, so the ads.server override applies
                    // to GET and POST alike.
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
                    connection.setRequestMethod(method.name());
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int status = connection.getResponseCode();
                    // A reply outside 2xx never has its body read, not even the error stream. A
                    // 404, for example, ends as onFailure with response untouched.
                    InputStream in = (status >= 200 && status < 300) ? connection.getInputStream() : null;
                    if (in != null) {
                        response = new String(readAll(in), "UTF-8");
                        isSuccess = true;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Copied into a final local because the anonymous Runnable can only capture final
                // values.
                final boolean success = isSuccess;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(HttpRequest.this);
                        } else {
                            callback.onFailure(HttpRequest.this);
                        }
                    }
                });
            }
        }).start();
    }

    /** Points url at the server that "ads.server" names, if it is set. */
    public static String serverUrl(String url) {
        String server = System.getProperty("ads.server");
        // The pattern matches the scheme and the authority up to the first slash after "//", and
        // the path and query stay in place. A URL that does not start with http or https comes
        // back unchanged.
        return (server == null) ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops once read signals end of stream. The stream is closed here, so the caller hands it
        // over and must not use it afterwards.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
