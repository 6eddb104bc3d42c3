package com.ixrovio.util.http;

/**
 * Request method of a server call. The names are passed as they are to setRequestMethod, so they
 * must stay exactly "GET" and "POST".
 */
public enum HttpMethod {
    GET, POST
}
