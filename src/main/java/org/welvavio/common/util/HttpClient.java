/*
 * Defines the HTTP operations that a transport must supply, each returning its result paired with
 * the status code. It also has static helpers that run a request through any such client and parse
 * the body as JSON. The helpers hand the raw body text to the JSON provider from RuntimeProperties
 * and pass the status through unchanged. sendFormGetJson copies the caller's headers before adding
 * a default form content type.
 */
package org.welvavio.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

public abstract class HttpClient {

    /**
     * The status is returned alongside the result and is not checked, so the body is parsed
     * whatever the code is, and callers must inspect the status themselves.
     */
    public static Pair<IJSONObject,Integer> getJson(HttpClient httpClient, String url, Map<String,String> headers) throws IOException {
        Pair<String, Integer> response = httpClient.getString(url, headers);
        return new Pair<IJSONObject, Integer>(
                RuntimeProperties.getJSONProvider().getJSONObject(response.getFirst()),
                response.getSecond()
        );
    }

    public static Pair<IJSONObject,Integer> sendFormGetJson(HttpClient httpClient, String url, Map<String, String> headers, String urlEncodedBody) throws IOException {
        // The method works on a copy, so the caller's map, which may be null or unmodifiable, is
        // never changed, and a Content-Type the caller supplied is kept.
        headers = getMutableHeaders(headers);
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type","application/x-www-form-urlencoded");
        }
        Pair<String, Integer> response = httpClient.postString(url, headers, urlEncodedBody);
        return new Pair<IJSONObject, Integer>(
                RuntimeProperties.getJSONProvider().getJSONObject(response.getFirst()),
                response.getSecond()
        );
    }

    /**
     * A null map gives an empty HashMap.
     */
    private static Map<String,String> getMutableHeaders(Map<String, String> headers) {

        Map<String, String> copy = new HashMap<String, String>();
        if (headers != null) {
            copy.putAll(headers);
        }
        return copy;
    }

    /**
     * Each operation returns the body text, stream or header map first and the HTTP status second.
     */
    public abstract Pair<String,Integer> postString(String url, Map<String, String> headers, String body) throws IOException;

    public abstract Pair<String,Integer> getString(String url, Map<String, String> headers) throws IOException;

    public abstract Pair<InputStream,Integer> getStream(String url, Map<String, String> headers) throws IOException;

    public abstract Pair<Map<String,String>,Integer> head(String url, Map<String, String> headers) throws IOException;

    public abstract Pair<String,Integer> put(String url, Map<String, String> headers) throws IOException;

    public abstract Pair<String,Integer> put(String url, Map<String, String> headers, String body) throws IOException;

    public abstract Pair<String,Integer> delete(String url, Map<String, String> headers) throws IOException;


}
