package com.ixrovio.util.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixrovio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Like HttpRequest, but a 200 body is saved to a file with the given extension in the cache dir,
 * and that file goes to onSuccess on this worker thread; the other callbacks are posted to the
 * main looper.
 */
public class DownloadFileHttpRequest extends Thread {

    private static final int READ_TIMEOUT = 8000;
    private static final int CONNECT_TIMEOUT = 8000;

    private Context context;
    private HttpMethod method;
    private String requestUrl;
    private String params;
    private String fileExtension;

    private boolean sendToken;

    private OnHttpRequestListener<File> listener;
    private Handler handler;

    public DownloadFileHttpRequest(Builder builder) {
        this.context = builder.context;
        this.method = builder.method;
        this.fileExtension = builder.fileExtension;
        // Same rules as HttpRequest: keys and values are URL-encoded, and GET puts the params in
        // the query string, e.g. "api/profile/terms?lang=en&".
        this.params = builder.params.toString();
        String endpoint = method == HttpMethod.GET ? builder.endpoint + "?" + params : builder.endpoint;
        this.requestUrl = context.getString(R.string.server_url) + endpoint;
        this.sendToken = builder.sendToken;
        this.listener = builder.listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        invokeOnPreRequest();

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            if (sendToken) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);
                String token = sharedPreferences.getString(context.getString(R.string.token), null);
                urlConnection.addRequestProperty("Authorization", "Token " + token);
            }

            if (method == HttpMethod.POST) {
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(params.getBytes());
            }

            int statusCode = urlConnection.getResponseCode();
            // Only 200 is saved to a file; any other code is read as text and reported as a
            // failure.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                File file = File.createTempFile("download", "." + fileExtension, context.getCacheDir());
                InputStream inputStream = urlConnection.getInputStream();
                OutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int n;
                while ((n = inputStream.read(buffer)) != -1)
                    outputStream.write(buffer, 0, n);
                outputStream.close();
                Log.d("TAG", "downloaded " + file.length() + " bytes to " + file.getName());
                invokeOnSuccess(file);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null)
                        stringBuilder.append(line);
                }
                invokeOnFailure(statusCode, stringBuilder.toString());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            invokeOnError(context.getString(R.string.malformed_url_exception_text));
        } catch (IOException e) {
            e.printStackTrace();
            invokeOnError(context.getString(R.string.io_exception_text));
        } finally {
            invokeOnPostRequest();

            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    private void invokeOnPreRequest() {
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPreRequest();
                }
            });
    }

    private void invokeOnPostRequest() {
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPostRequest();
                }
            });
    }

    /**
     * Runs on this worker thread with the main-looper handler, as in HttpRequest; an exception
     * thrown by onSuccess becomes onFailure with status 200.
     */
    private void invokeOnSuccess(File file) {
        if (listener != null)
            try {
                listener.onSuccess(handler, file);
            } catch (Exception e) {
                invokeOnFailure(200, "error: " + e);
            }
    }

    private void invokeOnFailure(final int statusCode, final String responseData) {
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(statusCode, responseData);
                }
            });
    }

    private void invokeOnError(final String errorMessage) {
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorMessage);
                }
            });
    }

    public static class Builder {
        private Context context;
        private HttpMethod method;
        private StringBuilder params;
        private String endpoint;
        private String fileExtension;
        private boolean sendToken;

        private OnHttpRequestListener<File> listener;

        public Builder(Context context, String endpoint, boolean isApiRequest, HttpMethod method, String fileExtension) {
            this.params = new StringBuilder();
            this.context = context;
            this.endpoint = isApiRequest ? "api/" + endpoint : endpoint;
            this.method = method;
            this.fileExtension = fileExtension;
        }

        public Builder addParams(String key, Object value) {
            this.params.append(Uri.encode(key) + "=" + Uri.encode(value.toString()) + "&");
            return this;
        }

        public Builder addToken() {
            this.sendToken = true;
            return this;
        }

        public DownloadFileHttpRequest start(OnHttpRequestListener<File> listener) {
            this.listener = listener;
            DownloadFileHttpRequest downloadFileHttpRequest = new DownloadFileHttpRequest(this);
            downloadFileHttpRequest.start();
            return downloadFileHttpRequest;
        }
    }

}
