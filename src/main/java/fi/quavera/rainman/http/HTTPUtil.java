package fi.quavera.rainman.http;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * GET requests through the Apache HTTP client, which follows the JVM's proxy settings. The client
 * speaks plain HTTP only: Android's own copies of the Apache SSL classes shadow the client's.
 */
public class HTTPUtil {
    public static final String LOG_TAG = "HTTPUtil";

    /**
     * A new client and connection manager are built on every call. Only the "http" scheme is
     * registered, so an https URL cannot be served. useSystemProperties makes http.proxyHost and
     * http.proxyPort apply, which the tests use to send every request to a local server.
     */
    public static HttpClient getHttpClient() {
        return HttpClientBuilder.create().useSystemProperties()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .build();
    }

    /**
     * Returns the body of a 2xx answer, or null when the request fails or is answered otherwise.
     */
    public HTTPBackendResponse performGet(String url) {
        try {
            HttpResponse response = getHttpClient().execute(new HttpGet(url));
            int code = response.getStatusLine().getStatusCode();
            // Any status outside 200 to 299 yields null, and that body is never read.
            if (code < 200 || code > 299) {
                Log.d(LOG_TAG, "HTTP request failed with code " + code);
                return null;
            }
            return new HTTPBackendResponse(convertStreamToString(response.getEntity().getContent()));
        } catch (IOException e) {
            Log.d(LOG_TAG, "HTTP request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            // With a non-empty buffer, read blocks until at least one byte arrives, so only -1 at
            // the end stops the loop.
            while ((n = is.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        // Decoding waits until all bytes are gathered, so a multi-byte character split across two
        // reads stays whole.
        return new String(bytes.toByteArray(), "utf-8");
    }
}
