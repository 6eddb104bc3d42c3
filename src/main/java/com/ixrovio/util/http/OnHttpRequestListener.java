/*
 * Callbacks for the request classes: before the request, on success, on failure, on error, and
 * after the request.
 */
package com.ixrovio.util.http;

import android.os.Handler;

public interface OnHttpRequestListener<T> {

    void onPreRequest();

    void onSuccess(Handler handler, T t) throws Exception;

    void onFailure(int statusCode, String response);

    void onError(String error);

    void onPostRequest();

}
