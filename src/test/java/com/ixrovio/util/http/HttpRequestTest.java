package com.ixrovio.util.http;

import android.content.Context;
import android.os.Handler;

import com.ixrovio.AppTestSupport;
import com.ixrovio.R;
import com.ixrovio.stubs.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The app's own HttpRequest against the stand-in backend: a round trip, the licence rule, and the token check. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends AppTestSupport {

    /** What one request's listener was told: "200 body", "400 body" or "error text". */
    static String send(HttpRequest.Builder builder) {
        final String[] result = new String[1];
        builder.start(new OnHttpRequestListener<String>() {
            public void onPreRequest() {}
            public void onSuccess(Handler handler, String data) { result[0] = "200 " + data; }
            public void onFailure(int statusCode, String response) { result[0] = statusCode + " " + response; }
            public void onError(String error) { result[0] = "error " + error; }
            public void onPostRequest() {}
        });
        waitFor(() -> result[0] != null);
        return result[0];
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
}
