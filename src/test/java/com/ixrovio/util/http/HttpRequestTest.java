package com.ixrovio.util.http;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;

import com.ixrovio.AppTestSupport;
import com.ixrovio.R;
import com.ixrovio.stubs.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;

/** The app's own requests against the stand-in backend: a round trip, the licence rule, the token check, and answers without a body. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends AppTestSupport {

    /** What one request's listener was told: "200 body", "400 body" or "error text". */
    static String send(HttpRequest.Builder builder) {
        final String[] result = new String[1];
        builder.start(listener(result));
        waitFor(() -> result[0] != null);
        return result[0];
    }

    static OnHttpRequestListener<String> listener(final String[] result) {
        return new OnHttpRequestListener<String>() {
            public void onPreRequest() {}
            public void onSuccess(Handler handler, String data) { result[0] = "200 " + data; }
            public void onFailure(int statusCode, String response) { result[0] = statusCode + " " + response; }
            public void onError(String error) { result[0] = "error " + error; }
            public void onPostRequest() {}
        };
    }

    static HttpRequest.Builder request(String endpoint, HttpMethod method) {
        return new HttpRequest.Builder(RuntimeEnvironment.getApplication(), true, endpoint, true, method).addToken();
    }

    @Test
    public void postThenGetReturnsWhatWasStored() throws Exception {
        signIn();
        String added = send(request("customers", HttpMethod.POST).addParams("name", "Noa Levi").addParams("phone1", "0521112233"));
        assertEquals("200", added.substring(0, 3));
        JSONArray list = new JSONArray(send(request("customers", HttpMethod.GET)).substring(4));
        assertEquals(1, list.length());
        assertEquals("Noa Levi", list.getJSONObject(0).getString("name"));
        assertEquals("0521112233", list.getJSONObject(0).getString("phone1"));
    }

    @Test
    public void sessionIsRefusedWhenTheLicenceIsOverOrTheAccountBlocked() throws Exception {
        String email = signIn();
        BackendServer.Account account = BackendServer.get().account(email);
        assertEquals("200", send(request("profile/initiateSession", HttpMethod.GET)).substring(0, 3));
        account.trialUntil = System.currentTimeMillis() - 1000;
        assertEquals(1, new JSONObject(send(request("profile/initiateSession", HttpMethod.GET)).substring(4)).getInt("error"));
        account.blocked = true;
        assertEquals(2, new JSONObject(send(request("profile/initiateSession", HttpMethod.GET)).substring(4)).getInt("error"));
    }

    @Test
    public void missingOrUnknownTokenIsRefused() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("401", send(request("customers", HttpMethod.GET)).substring(0, 3));
        storeToken("no-such-token");
        assertEquals("401", send(request("customers", HttpMethod.GET)).substring(0, 3));
    }

    @Test
    public void testHttpRequestSendsTheTypedValuesToItsEndpoint() throws Exception {
        signIn();
        final String[] result = new String[1];
        new TestHttpRequest.TestBuilder(RuntimeEnvironment.getApplication(), "customers", true, HttpMethod.POST, true, listener(result))
                .addParams("name", "Levi & Sons = 100% שירות").addParams("phone1", "0521112233").addToken().start();
        waitFor(() -> result[0] != null);
        assertEquals("200", result[0].substring(0, 3));
        JSONArray list = new JSONArray(send(request("customers", HttpMethod.GET)).substring(4));
        assertEquals("Levi & Sons = 100% שירות", list.getJSONObject(0).getString("name"));
    }

    /** A server's answer with no body, such as 204: a failure with an empty body, for the plain and the upload request. */
    @Test
    public void answerWithoutBodyIsAFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        final String url = "http://localhost:" + server.getAddress().getPort() + "/";
        Context app = RuntimeEnvironment.getApplication();
        // A phone whose server_url is this server's.
        Context phone = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.server_url ? url : r.getString(id);
                    }
                };
            }
        };
        try {
            assertEquals("204 ", send(new HttpRequest.Builder(app, true, url + "customers", HttpMethod.GET)));
            final String[] result = new String[1];
            new ImageUploadHttpRequest.Builder(phone, "galleries/1/add/image", true, "image", new ByteArrayInputStream(new byte[]{1, 2, 3}))
                    .start(listener(result));
            waitFor(() -> result[0] != null);
            assertEquals("204 ", result[0]);
        } finally {
            server.stop(0);
        }
    }
}
