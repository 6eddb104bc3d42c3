/*
 * Uploads one image as a multipart/form-data POST on its own thread and reports the result to an
 * OnHttpRequestListener through a main-thread Handler. The Builder takes either a File or an
 * InputStream together with the form field name. Its start builds the request and starts the
 * thread. run writes a fixed description part, then the image part streamed from the chosen
 * source, then the closing boundary, and reads the reply as HttpRequest does. Unlike HttpRequest,
 * callbacks depend only on a listener being set, and the URL always begins with server_url.
 */
package com.ixrovio.util.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixrovio.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class ImageUploadHttpRequest extends Thread {

    /**
     * Twenty seconds each, longer than plain requests, leaving time to send the image body.
     */
    private static final int READ_TIMEOUT = 20000;
    private static final int CONNECT_TIMEOUT = 20000;

    private Context context;
    private HttpMethod method;
    private String endpoint;
    private String requestUrl;
    private boolean sendToken;

    private OnHttpRequestListener listener;
    private Handler handler;

    private String key;
    private File file;
    private InputStream inputStream;
    private String boundary;

    public ImageUploadHttpRequest(Builder builder) {
        this.context = builder.context;
        this.endpoint = builder.endpoint;
        this.method = builder.method;

        // The URL always starts with the server_url resource, with "api/" before the endpoint when
        // the builder asked for it.
        this.requestUrl = context.getString(R.string.server_url) + builder.endpoint;

        this.sendToken = builder.sendToken;

        this.listener = builder.listener;

        this.key = builder.key;
        this.file = builder.file;
        this.inputStream = builder.inputStream;
        // A fresh random value per request, used as the multipart delimiter in the header and the
        // body.
        this.boundary = UUID.randomUUID().toString();

        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {

        invokeOnPreRequest();

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method.toString());

            urlConnection.setUseCaches(false);
            // Output must be enabled before getOutputStream is called, and the multipart body
            // needs it.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            if (sendToken) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_file), context.MODE_PRIVATE);
                String token = sharedPreferences.getString(context.getString(R.string.token), null);
                urlConnection.addRequestProperty("Authorization", "Token " + token);
            }

            // The same boundary string appears in this header and in every delimiter below; if
            // they differed, the server could not split the parts.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

            // First part: a text field named description with a fixed value. Each delimiter is
            // "--" plus the boundary, ending in CRLF.
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"description\"\r\n\r\n");
            request.writeBytes("file description" + "\r\n");

            request.writeBytes("--" + boundary + "\r\n");

            InputStream uploadStream = null;

            if (file != null) {

                // The form field name is the builder's key and the filename is the file's own
                // name; no Content-Type line is written for this part.
                request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"\r\n\r\n");

                uploadStream = new FileInputStream(file);
            } else {

                if (inputStream != null) {
                    // A stream has no name, so the current time in milliseconds plus ".jpg" is
                    // used, giving a name such as "12345.jpg".
                    request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + System.currentTimeMillis() + ".jpg\"\r\n\r\n");

                    uploadStream = inputStream;
                } else {
                    // Neither source was given, so the error is queued and nothing is sent. The
                    // return still passes through finally, so onPostRequest follows and the
                    // connection is disconnected.
                    invokeOnError("No file attached...");
                    return;
                }
            }

            // Copies in 256-byte chunks until read returns -1. For example, a 1000-byte image is
            // sent as three full chunks and one of 232 bytes.
            byte[] buffer = new byte[256];
            int n;
            while ( (n = uploadStream.read(buffer)) != -1)
                request.write(buffer, 0, n);

            // The CRLF ends the file data, and the boundary followed by "--" marks the last part.
            request.writeBytes("\r\n");
            request.writeBytes("--" + boundary + "--" + "\r\n");

            // Pushes any buffered body bytes to the connection before the response code is
            // requested.
            request.flush();

            int statusCode = urlConnection.getResponseCode();
            // Only 200 counts as success. Any other status is read from the error stream, which is
            // null when the answer has no body.
            boolean requestSucceded = statusCode == HttpURLConnection.HTTP_OK;
            BufferedReader br = null;
            if (requestSucceded) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            } else if (urlConnection.getErrorStream() != null) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
            }
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without their line breaks, so the listener gets the body as one
            // line.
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
            invokeOnError(context.getString(R.string.malformed_url_exception_text));
        } catch (IOException e) {
            e.printStackTrace();
            invokeOnError(context.getString(R.string.io_exception_text));
        } finally {
            // Queued on every path, including the no-file return and exceptions, so onPostRequest
            // arrives after the result callback posted to the same handler.
            invokeOnPostRequest();

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void invokeOnPreRequest() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPreRequest();
                }
            });
        }
    }

    private void invokeOnPostRequest() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPostRequest();
                }
            });
        }
    }

    /**
     * onSuccess runs on this worker thread with the main-thread handler passed in. An exception it
     * throws is turned into onFailure with status 200 and "error: " plus the exception.
     */
    private void invokeOnSuccess(final String responseData) {
        if (listener != null) {
            try {
                listener.onSuccess(handler, responseData);
            } catch (Exception e) {
                invokeOnFailure(200, "error: " + e);
            }
        }
    }

    private void invokeOnFailure(final int statusCode, final String responseData) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(statusCode, responseData);
                }
            });
        }
    }

    private void invokeOnError(final String errorMessage) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorMessage);
                }
            });
        }
    }

    public static class Builder {

        private String key;
        private File file;
        private InputStream inputStream;

        private Context context;
        private HttpMethod method;
        private String endpoint;
        private boolean sendToken;
        private OnHttpRequestListener listener;

        private boolean isOutsideServer;

        /**
         * The method is always POST, and endpoint gets "api/" when isApiRequest is true. Each
         * constructor sets one upload source and leaves the other null, and run uses that to pick
         * the part header.
         */
        public Builder(Context context, String endpoint, boolean isApiRequest, String key, File file) {
            this.context = context;
            this.endpoint = isApiRequest ? "api/" + endpoint : endpoint;
            this.method = HttpMethod.POST;

            this.key = key;
            this.file = file;
        }

        public Builder(Context context, String endpoint, boolean isApiRequest, String key, InputStream inputStream) {
            this.context = context;
            this.endpoint = isApiRequest ? "api/" + endpoint : endpoint;
            this.method = HttpMethod.POST;

            this.key = key;
            this.inputStream = inputStream;
        }

        /**
         * Only sets a flag; the token itself is read from preferences when run starts.
         */
        public Builder addToken() {
            this.sendToken = true;
            return this;
        }

        /**
         * The listener is stored before the constructor copies it. The returned request is already
         * running.
         */
        public ImageUploadHttpRequest start(OnHttpRequestListener listener) {
            this.listener = listener;
            ImageUploadHttpRequest imageUploadHttpRequest = new ImageUploadHttpRequest(this);
            imageUploadHttpRequest.start();
            return imageUploadHttpRequest;
        }
    }

}
