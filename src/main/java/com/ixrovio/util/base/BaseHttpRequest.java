/*
 * Runs one HTTP request on its own thread and reports the outcome to an optional listener, mostly
 * on the main thread through a Handler. A subclass's builder gathers the context, endpoint,
 * method, target server, listener and token flag, and its start() produces the request. run() is
 * final, so a subclass only supplies the POST body through sendPostData. The listener hears
 * onPreRequest, then onSuccess, onFailure or onError, then onPostRequest.
 */
package com.ixrovio.util.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixrovio.R;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.OnHttpRequestListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseHttpRequest extends Thread {

	/**
	 * Timeouts are in milliseconds. A read stalled past 8000 ms surfaces as an IOException and so
	 * reaches the listener as onError.
	 */
	private  static final int READ_TIMEOUT = 8000;
	private  static final int CONNECT_TIMEOUT = 8000;

	protected String endpoint;
	protected String requestUrl;
	protected Context context;
	protected HttpMethod method;

	private Handler handler;
	private OnHttpRequestListener listener;
	private boolean sendToken;

	public BaseHttpRequest(BaseBuilder builder) {
		context = builder.context;
		method = builder.method;
		sendToken = builder.sendToken;
		listener = builder.listener;
		endpoint = builder.endpoint;
		// Own-server endpoints get the server_url resource as a prefix. Outside URLs are used
		// whole, with spaces encoded, so a b becomes a%20b.
		if (!builder.isOutsideServer)
			requestUrl = context.getString(R.string.server_url) + builder.endpoint;
		else
			requestUrl = builder.endpoint.replace( " ", "%20");
		// Bound to the main looper, so posted callbacks run on the UI thread whichever thread runs
		// the request.
		handler = new Handler(Looper.getMainLooper());
	}

	protected abstract void sendPostData(HttpURLConnection connection) throws IOException;

	@Override
	public final void run() {
		invokeOnPreRequest();

		HttpURLConnection connection = null;
		try {
			URL requestUrl = new URL(this.requestUrl);
			connection = (HttpURLConnection) requestUrl.openConnection();
			connection.setRequestMethod(method.toString());
			connection.setUseCaches(false);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			// The token is read from the app's private preferences file and sent as Authorization:
			// Token followed by its value.
			if (sendToken) {
				SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_file),
						Context.MODE_PRIVATE);
				String token = sharedPreferences.getString(context.getString(R.string.token), null);
				connection.addRequestProperty("Authorization", "Token " + token);
			}

			// Only POST writes a body. It must be written before getResponseCode, which sends the
			// request and reads the reply.
			if (this.method == HttpMethod.POST) {
				connection.setDoOutput(true);
				connection.setDoInput(true);
				sendPostData(connection);
			}

			boolean success;
			InputStream inputStream;

			int responseCode = connection.getResponseCode();
			// Only 200 counts as success; any other code, even 201, goes to onFailure with the
			// error body.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// responseCode 200 = success
				inputStream = connection.getInputStream();
				success = true;
			} else {
				inputStream = connection.getErrorStream();
				success = false;
			}

			StringBuilder message = new StringBuilder();
			// the error stream is null when the server sent no body
			if (inputStream != null) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String str = null;
				// readLine drops line breaks, so a two-line body a and b is delivered as ab.
				while ((str = bufferedReader.readLine()) != null)
					message.append(str);
			}

			if (success)
				invokeOnSuccess(message.toString());
			else
				invokeOnFailure(responseCode, message.toString());
		} catch (MalformedURLException e) {
			// A malformed URL only prints its trace, so the listener hears just onPreRequest and
			// onPostRequest.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			invokeOnError(context.getString(R.string.io_exception_text));
		} finally {
			// Posted from finally, so on every path it runs after any failure or error callback
			// queued above.
			invokeOnPostRequest();
			if (connection != null)
				connection.disconnect();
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

	private void invokeOnSuccess(final String response) {
		if (listener != null)
			try {
				// onSuccess runs on this worker thread rather than being posted, and the listener
				// gets the handler so it can post UI work itself. Any exception it throws is
				// reported as a failure with code 200 and the exception text.
				listener.onSuccess(handler, response);
			} catch (final Exception e) {
				invokeOnFailure(HttpURLConnection.HTTP_OK, "error: " + e);
			}
	}

	private void invokeOnFailure(final int responseCode, final String response) {
		if (listener != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(responseCode, response);
				}
			});
	}

	private void invokeOnError(final String error) {
		if (listener != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
	}
	
	public static abstract class BaseBuilder {

		private Context context;
		private HttpMethod method;
		private boolean isOutsideServer;
		private OnHttpRequestListener listener;
		private String endpoint;
		private boolean sendToken;

		public BaseBuilder(Context context, String endpoint, boolean api, HttpMethod method, boolean isOutsideServer,
						   OnHttpRequestListener listener) {
			this.context = context;
			this.endpoint = endpoint;
			// With api true, endpoint orders becomes api/orders, and the prefix is added for
			// outside-server URLs too.
			this.endpoint = api ? "api/" + endpoint : endpoint;
			this.isOutsideServer = isOutsideServer;
			this.method = method;
			this.listener = listener;
		}

		/**
		 * Returns the same builder for chaining. Without this call, no Authorization header is
		 * sent.
		 */
		public BaseBuilder addToken(){
			this.sendToken = true;
			return this;
		}

		public abstract BaseHttpRequest start();
	}

}
