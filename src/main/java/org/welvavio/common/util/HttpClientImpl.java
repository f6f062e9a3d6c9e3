/*
 * Implements the client on HttpURLConnection. Every operation goes through sendRequest, which
 * opens the connection, applies the method and headers and writes any body, and then the status is
 * read. Codes below 300 are read from the input stream and all others from the error stream, so
 * failing responses still return their body with the status. doRequest reads the whole body as
 * UTF-8 text and closes it, while getStream and head return their data without turning a body into
 * text.
 */
package org.welvavio.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Pair;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class HttpClientImpl extends HttpClient {

    public Pair<String,Integer> postString(String url, Map<String, String> headers, String body) throws IOException {
        return doRequest("POST", url, headers, body);
    }

    public Pair<String,Integer> getString(String url, Map<String, String> headers) throws IOException {
        return doRequest("GET", url, headers, null);
    }

    public Pair<InputStream,Integer> getStream(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = sendRequest("GET", url, headers, null);
        int responseCode = conn.getResponseCode();
        // The stream is handed back open and the caller must close it. It is null when an error
        // response has no body.
        InputStream inputStream = responseCode < 300 ? conn.getInputStream() : conn.getErrorStream();
        return new Pair<InputStream, Integer>(inputStream, responseCode);
    }

    public Pair<Map<String,String>,Integer> head(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = sendRequest("HEAD", url, headers, null);
        Map<String, String> headerMap = new HashMap<String, String>();
        // A repeated header collapses to the single value that getHeaderField returns.
        for (String key : conn.getHeaderFields().keySet()) {
            headerMap.put(key, conn.getHeaderField(key));
        }
        return new Pair<Map<String, String>, Integer>(headerMap, conn.getResponseCode());
    }

    public Pair<String,Integer> put(String url, Map<String, String> headers) throws IOException {
        // A null body skips the output step, so this PUT sends no request body.
        return put(url, headers, null);
    }

    public Pair<String,Integer> put(String url, Map<String, String> headers, String body) throws IOException {
        return doRequest("PUT", url, headers, body);
    }

    public Pair<String,Integer> delete(String url, Map<String, String> headers) throws IOException {
        return doRequest("DELETE", url, headers, null);
    }

    private Pair<String,Integer> doRequest(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection conn = sendRequest(method, url, headers, body);

        int responseCode = conn.getResponseCode();
        // A null error stream, when the server sent no body, gives a null response string.
        InputStream inputStream = responseCode < 300 ? conn.getInputStream() : conn.getErrorStream();
        String response;
        // try-with-resources closes the stream after reading and accepts a null resource.
        try (InputStream stream = inputStream) {
            response = stream != null ? IOUtils.toString(stream, StandardCharsets.UTF_8) : null;
        }

        return new Pair<String, Integer>(response, responseCode);
    }

    private static HttpURLConnection sendRequest(String method, String url, Map<String, String> headers, String body) throws IOException {
        // Null is replaced so the header loop below can iterate.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
        // The method and headers must be set before getOutputStream or getResponseCode connects,
        // because they cannot change afterwards.
        conn.setRequestMethod(method);
        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }
        if (body != null) {
            // Required before getOutputStream. The writer uses UTF-8 and is
            // flushed but left open.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            wr.write(body);
            wr.flush();
        }
        // With no body the connection is returned unconnected, and the first getResponseCode call
        // sends the request.
        return conn;
    }
}
