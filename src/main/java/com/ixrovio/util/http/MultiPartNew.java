package com.ixrovio.util.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrovio.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * A multipart/form-data POST with the token, built as ImageUploadHttpRequest builds one, but run
 * on the caller's thread: the constructor opens the request, addFile writes one "image" part per
 * file, and finish closes the body and returns the response text.
 */
public class MultiPartNew {

    private static final int READ_TIMEOUT = 20000;
    private static final int CONNECT_TIMEOUT = 20000;

    private HttpURLConnection urlConnection;
    private DataOutputStream request;
    private String boundary;

    public MultiPartNew(Context context, String endpoint) throws IOException {
        boundary = UUID.randomUUID().toString();

        urlConnection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + "api/" + endpoint).openConnection();
        urlConnection.setRequestMethod(HttpMethod.POST.toString());
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);
        urlConnection.addRequestProperty("Authorization", "Token " + sharedPreferences.getString(context.getString(R.string.token), null));
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        request = new DataOutputStream(urlConnection.getOutputStream());
    }

    public void addFile(File file) throws IOException {
        request.writeBytes("--" + boundary + "\r\n");
        request.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"" + file.getName() + "\"\r\n\r\n");

        InputStream uploadStream = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int n;
        while ((n = uploadStream.read(buffer)) != -1)
            request.write(buffer, 0, n);
        uploadStream.close();

        request.writeBytes("\r\n");
    }

    /**
     * Returns the body of any status, read from the error stream when it is not 200.
     */
    public String finish() throws IOException {
        request.writeBytes("--" + boundary + "--" + "\r\n");
        request.flush();

        try {
            int statusCode = urlConnection.getResponseCode();
            InputStream inputStream = statusCode == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            StringBuilder stringBuilder = new StringBuilder();
            if (inputStream != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null)
                    stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } finally {
            urlConnection.disconnect();
        }
    }
}
