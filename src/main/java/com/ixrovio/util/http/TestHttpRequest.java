/*
 * Builds a form-parameter request on top of BaseHttpRequest. TestBuilder gathers URL-encoded
 * parameters, and the constructor turns them into the query string for GET or the body for POST,
 * then fixes the final URL. sendPostData writes that body to the connection, and TestBuilder.start
 * constructs the request and calls its start.
 */
package com.ixrovio.util.http;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseHttpRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class TestHttpRequest extends BaseHttpRequest {

    private String params;
    private String endpoint;

    public TestHttpRequest(TestBuilder builder) {
       super(builder);

        this.params = builder.params.toString().replace(" ", "%20");
        // this.endpoint is this class's own field: it starts from the endpoint the base class took
        // from the builder, and a GET adds "?" and the parameters to it.
        this.endpoint = super.endpoint;
        // GET gets the "?" even with no parameters; for example, endpoint "items" becomes
        // "items?".
        if (this.method == HttpMethod.GET) {
            this.endpoint = this.endpoint + "?" + this.params;
        }

        // Sets requestUrl from the endpoint with its query. The first TestBuilder constructor
        // makes it a full URL; the second puts server_url in front of it.
        if (!builder.isOutsideServer) {
            this.requestUrl = context.getString(R.string.server_url) + this.endpoint;
        } else {
            this.requestUrl = this.endpoint.replace(" ", "%20");
        }
    }

    @Override
    protected void sendPostData(HttpURLConnection urlConnection) throws IOException {

        OutputStream os = urlConnection.getOutputStream();
        // Sends the same encoded string a GET would put in the query. After Uri.encode it is plain
        // ASCII, so the default charset used by getBytes does not change it.
        os.write(params.getBytes());
    }

    public static class TestBuilder extends BaseHttpRequest.BaseBuilder {

        private StringBuilder params;

        private boolean isOutsideServer;

        public TestBuilder(@NonNull Context context, String endpoint, HttpMethod method, boolean attachedToContext, OnHttpRequestListener listener) {
            // isApiRequest is passed as false, and isOutsideServer is set below, so the endpoint
            // is used as a complete URL.
            super(context, endpoint, false, method, attachedToContext, listener);

            this.params = new StringBuilder();

            this.isOutsideServer = true;
        }

        public TestBuilder(Context context, String endpoint,  boolean isApiRequest,  HttpMethod method, boolean attachedToContext, OnHttpRequestListener listener) {
            super(context, endpoint, isApiRequest, method, attachedToContext, listener);

            // isOutsideServer stays false here, so the request URL becomes server_url plus the
            // endpoint the base class holds.
            this.params = new StringBuilder();
        }

        @Override
        public BaseHttpRequest start() {
            TestHttpRequest httpRequest = new TestHttpRequest(this);
            httpRequest.start();
            return httpRequest;
        }

        public TestBuilder addParams(String key, Object value) {
            // Keys and values are URL-encoded (UTF-8), as in HttpRequest, so "&", "=", "%" or
            // non-ASCII text in a value arrive as typed.
            this.params.append(Uri.encode(key) + "=" + Uri.encode(value.toString()) + "&");
            return this;
        }

    }

}
