/*
 * Sends one HTTP request on its own thread and reports the outcome to an OnHttpRequestListener
 * through a main-thread Handler. The nested Builder collects the context, endpoint, method, form
 * parameters and token flag. Its start copies them into a new HttpRequest and starts the thread.
 * The constructor fixes the final URL once. run then opens the connection, adds the token header
 * and POST body, reads the response and picks success, failure or error. Callbacks fire only when
 * a listener is set and attachedToContext is true.
 */
package com.ixrovio.util.http;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.ixrovio.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequest extends Thread {

    /**
     * Both timeouts are in milliseconds. Connecting and each read may take up to 8 seconds before
     * the timeout, an IOException, ends in onError.
     */
    private static final int READ_TIMEOUT = 8000;
    private static final int CONNECT_TIMEOUT = 8000;

    private Context context;
    private HttpMethod method;
    /**
     * Gates every callback: when false, the request still runs but the listener hears nothing.
     */
    private Boolean attachedToContext;
    private String endpoint;
    private String requestUrl;
    private String params;

    private boolean sendToken;

    private OnHttpRequestListener listener;
    private Handler handler;

    public HttpRequest(Builder builder) {
        this.context = builder.context;
        this.endpoint = builder.endpoint;
        this.method = builder.method;
        this.attachedToContext = builder.attachedToContext;
        // Keys and values were URL-encoded (UTF-8) by addParams. The trailing "&" it leaves stays
        // in the string.
        this.params = builder.params.toString();
        // GET always gets the "?", even with no parameters. For example, endpoint "search" with
        // addParams("q", "a b") becomes "search?q=a%20b&", while no parameters give "search?".
        if (this.method == HttpMethod.GET) {
            this.endpoint = this.endpoint + "?" + params;
        }

        // The Builder constructor chooses this. The four-argument one treats endpoint as a full
        // URL; the five-argument one appends it, with any "api/" prefix, to the server_url
        // resource.
        if (!builder.isOutsideServer) {
            this.requestUrl = context.getString(R.string.server_url) + this.endpoint;
        } else {
            // Only literal spaces are replaced here; the query part was already encoded by
            // addParams.
            this.requestUrl = this.endpoint.replace(" ", "%20");
        }

        this.sendToken = builder.sendToken;

        this.listener = builder.listener;
        // Bound to the main looper, so posted callbacks run on the UI thread even though run
        // executes on this worker thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {

        // Posted first, so on the main thread onPreRequest runs before any result callback this
        // run posts later to the same handler.
        invokeOnPreRequest();

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method.toString());

            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            // The token is read from the private preferences file on each run, so a token saved
            // after the builder was made is still sent.
            if (sendToken) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_file), context.MODE_PRIVATE);
                String token = sharedPreferences.getString(context.getString(R.string.token), null);
                urlConnection.addRequestProperty("Authorization", "Token " + token);
            }

            // The POST body is the same form-encoded string that GET puts in the URL; the stream is
            // never flushed or closed explicitly.
            if (this.method == HttpMethod.POST) {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(params.getBytes());
            }

            int statusCode = urlConnection.getResponseCode();
            // Only 200 counts as success. Any other code, including 201 or 204, is read from the
            // error stream and reported as a failure; with no body (as for 204) that stream is
            // null and the failure carries an empty body.
            boolean requestSucceded = statusCode == HttpURLConnection.HTTP_OK;
            BufferedReader br = null;
            if (requestSucceded) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            } else if (urlConnection.getErrorStream() != null) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
            }
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined with their line breaks dropped, so a multi-line body arrives as a
            // single line.
            while (br != null && (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            if (requestSucceded) {
                invokeOnSuccess(stringBuilder.toString());
            } else {
                invokeOnFailure(statusCode, stringBuilder.toString());
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // new URL throws this for an unusable server_url or endpoint; the listener gets a
            // resource text, not the exception.
            invokeOnError(context.getString(R.string.malformed_url_exception_text));
        } catch (IOException e) {
            e.printStackTrace();
            if (context instanceof Activity) {
                View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                if (view != null) Snackbar.make(view, context.getString(R.string.theres_no_internet), Snackbar.LENGTH_SHORT).show();
            }
            invokeOnError(context.getString(R.string.io_exception_text));
        } finally {
            invokeOnPostRequest();

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void invokeOnPreRequest() {
        Log.d("TAG", "onPreRequest atachedToContext: " + attachedToContext);
        if (listener != null && attachedToContext) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPreRequest();
                }
            });
        }
    }

    private void invokeOnPostRequest() {
        Log.d("TAG", "onPostRequest atachedToContext: " + attachedToContext);
        if (listener != null && attachedToContext) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPostRequest();
                }
            });
        }
    }

    /**
     * onSuccess is called directly on this worker thread, not posted; the listener receives the
     * main-thread handler to post UI work itself. Any exception it throws becomes onFailure with
     * status 200 and "error: " plus the exception text.
     */
    private void invokeOnSuccess(final String responseData) {
        Log.d("TAG", "onSuccess atachedToContext: " + attachedToContext);
        if (listener != null && attachedToContext) {
            try {
                listener.onSuccess(handler, responseData);
            } catch (Exception e) {
                invokeOnFailure(200, "error: " + e);
            }
        }
    }

    private void invokeOnFailure(final int statusCode, final String responseData) {
        Log.d("TAG", "onFailure atachedToContext: " + attachedToContext);
        if (listener != null && attachedToContext) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(statusCode, responseData);
                }
            });
        }
    }

    private void invokeOnError(final String errorMessage) {
        Log.d("TAG", "onError atachedToContext: " + attachedToContext);
        if (listener != null && attachedToContext) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorMessage);
                }
            });
        }
    }

    public static class Builder {
        private Context context;
        private Boolean attachedToContext;
        private HttpMethod method;
        private StringBuilder params;
        private String endpoint;
        private boolean sendToken;

        private OnHttpRequestListener listener;

        private boolean isOutsideServer;

        public Builder(@NonNull Context context, Boolean attachedToContext, String endpoint, HttpMethod method) {
            this.params = new StringBuilder();
            this.context = context;
            this.attachedToContext = attachedToContext;
            this.endpoint = endpoint;
            this.method = method;

            // Marks the endpoint as a complete URL, so the request constructor skips the
            // server_url prefix.
            this.isOutsideServer = true;
        }

        public Builder(Context context, Boolean attachedToContext, String endpoint, boolean isApiRequest,  HttpMethod method) {
            this.params = new StringBuilder();
            this.context = context;
            this.attachedToContext = attachedToContext;
            // isOutsideServer stays false, so the request goes to the server_url resource. For
            // example, endpoint "login" with isApiRequest true gives server_url + "api/login".
            this.endpoint = isApiRequest ? "api/" + endpoint : endpoint;
            this.method = method;
        }

        public Builder addParams(String key, Object value) {
            // Keys and values are URL-encoded (UTF-8), so "&", "+", "%", "#" or "=" in a value
            // arrive as typed. Calling addParams twice with the same key sends both pairs, and a
            // null value throws here.
            this.params.append(Uri.encode(key) + "=" + Uri.encode(value.toString()) + "&");
            return this;
        }

        /**
         * Only sets a flag; the Authorization header value is read from preferences when run
         * starts.
         */
        public Builder addToken() {
            this.sendToken = true;
            return this;
        }

        /**
         * The listener is stored before the constructor copies it, so it must be passed here. The
         * returned request is already running.
         */
        public HttpRequest start(OnHttpRequestListener listener) {
            this.listener = listener;
            HttpRequest httpRequest = new HttpRequest(this);
            httpRequest.start();
            return httpRequest;
        }
    }

}
