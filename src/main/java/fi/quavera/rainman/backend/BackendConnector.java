/*
 * Fetches backend data over HTTP and returns it as strings, byte arrays or Gson-parsed model
 * lists. The services list goes through HTTPUtil to a URL read from app resources when the object
 * is built. Lightning, observation and byte downloads open their own HttpURLConnection through the
 * static getString and getBytes helpers, and both read the body with readInputStream. formUrl
 * builds request URLs by appending parameters and re-encoding the result through URI. The helpers
 * swallow IOException and return null; the lightning and observation calls turn that null into an
 * exception.
 */
package fi.quavera.rainman.backend;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.quavera.rainman.R;
import fi.quavera.rainman.http.HTTPBackendResponse;
import fi.quavera.rainman.http.HTTPUtil;
import fi.quavera.rainman.model.Lightning;
import fi.quavera.rainman.model.Observation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Default implementation for an FMI backend API connector.
 */
public class BackendConnector implements IBackendConnector
{
    public static final String LOG_TAG = "BackendConnector";
    private Gson gson;

    private String servicesUrl;

    private HTTPUtil httpUtil;

    public BackendConnector(Context context)
    {
        this.gson = new Gson();

        this.httpUtil = new HTTPUtil();

        // Read once here, so later changes to the resource need a new connector.
        this.servicesUrl = context.getString(R.string.config_services_url);
    }

    @Override
    public String formUrl(final String url, final Map<String, String> params)
    {
        // A null base URL gives null rather than throwing.
        if (url == null) {
            return null;
        }

        String newUrl = url;
        if (params != null && !params.isEmpty()) {
            int count = 0;
            int size = params.size();

            StringBuffer paramsBuff = new StringBuffer();
            paramsBuff.append(newUrl);
            for (Map.Entry<String, String> e : params.entrySet()) {
                paramsBuff.append(e.getKey()).append('=').append(e.getValue());
                // Pre-incremented count puts '&' after every entry but the last: with size 2,
                // count becomes 1 (append) then 2 (skip).
                if (++count < size) {
                    paramsBuff.append('&');
                }
            }
            newUrl = paramsBuff.toString();
        }

        URL ret = null;
        try {
            URL finalUrl = new URL(newUrl);
            // ret holds the unencoded URL first, so if URI construction or toURL fails, the raw
            // but parseable URL is still returned.
            ret = finalUrl;
            // The multi-argument URI constructor quotes illegal characters in each component, e.g.
            // a space in the path becomes "%20".
            URI uri = new URI(finalUrl.getProtocol(), finalUrl.getUserInfo(), finalUrl.getHost(),
                    finalUrl.getPort(), finalUrl.getPath(), finalUrl.getQuery(),
                    finalUrl.getRef());
            ret = uri.toURL();
        } catch (Exception e) {
            Log.d(LOG_TAG, "failed to create an encoded url from " + newUrl);
        }
        // The string could not be parsed as a URL at all
        if (ret == null) {
            // Reached only when new URL itself failed, so the unencoded string is returned as-is.
            return newUrl;
        }
        Log.d(LOG_TAG, "URL is " + ret.toString());

        return ret.toString();
    }

    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";
    public static final String TIMEFORMAT = "timeformat";
    public static final String PARAM = "param";
    public static final String LONLAT = "lonlat";
    public static final String STATIONTYPE = "stationtype";
    public static final String FORMAT = "format";
    public static final String MODE = "mode";

    /**
     * Creates a get request from given url string and fetches a response.
     * @param url url of the get request
     * @return the response string
     */
    private static String getString(final String url) {
        String ret = null;

        try {
            // create connection
            URL fmiUrl = new URL(url);
            // No status check here, unlike getBytes; any IOException, including a malformed URL or
            // a failing getInputStream, makes the method return null.
            HttpURLConnection urlConnection = (HttpURLConnection)fmiUrl.openConnection();

            // connect
            urlConnection.connect();

            // download/read the data
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            byte[] bytes = readInputStream(in);
            // The body is always decoded as UTF-8, whatever charset the server declares.
            ret = new String(bytes, "utf-8");

        } catch (IOException ignored) {}

        return ret;
    }

    /**
     * Creates a get request from given url string and fetches a byte array response.
     * @param url url of the get request
     * @return the response as byte array or null if http response code is not 2xx
     */
    private static byte[] getBytes(String url) {
        byte[] ret = null;

        try {
            // create connection
            URL fmiUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection)fmiUrl.openConnection();

            // connect
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            // Only 2xx bodies are read; other codes are logged and null is returned.
            if (code < 200 || code > 299) {
                Log.d(LOG_TAG, "HTTP request failed with code " + code + "\n" +
                        urlConnection.getResponseMessage());
            } else {
                // download/read the data
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                ret = readInputStream(in);
            }
        } catch (IOException ignored) {}

        return ret;
    }

    /**
     * Reads the given InputStream into byte array.
     * @param bis The InputStream to read
     * @return the bytes read from stream
     * @throws IOException if an I/O error occurs
     */
    private static byte[] readInputStream(final BufferedInputStream bis) throws IOException {
        byte[] data;
        byte[] buf = new byte[8192];

        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        int rlen = 0;
        // read returns -1 at end of stream; the else branch also stops on a zero-length read, so
        // the loop ends at the first non-positive result.
        while (rlen > -1) {
            rlen = bis.read(buf);
            if (rlen > 0) {
                bas.write(buf, 0, rlen);
            } else {
                break;
            }
        }

        data = bas.toByteArray();
        return data;
    }

    @Override
    public String getServicesJsonString() throws Exception
    {
        String ret = null;
        try {
            // A null response returns null without throwing; only exceptions from performGet are
            // logged and rethrown as a generic Exception.
            HTTPBackendResponse httpResponse = this.httpUtil.performGet(servicesUrl);
            if (httpResponse != null) {
                Log.d(LOG_TAG, httpResponse.getContent());
                ret = httpResponse.getContent();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Getting a service list failed: ", ex);
            throw new Exception("Got a null response");
        }
        return ret;
    }

    @Override
    public ArrayList<Lightning> getLightnings(String url) throws Exception
    {
        String response = getString(url);
        // Null here covers every IO failure inside getString, so the cause is lost.
        if (response == null) {
            Log.e(LOG_TAG, "Getting a lightning list failed.");
            throw new Exception("Got a null response");
        }

        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
        // build Lightning objects instead of maps.
        Type type = new TypeToken<ArrayList<Lightning>>(){}.getType();
        ArrayList<Lightning> lightnings = gson.fromJson(response, type);

        return lightnings;
    }

    @Override
    public ArrayList<Observation> getObservations(String url) throws Exception
    {
        String response = getString(url);
        if (response == null) {
            Log.e(LOG_TAG, "Getting observation list failed!");
            throw new Exception("Got a null response");
        }

        Type type = new TypeToken<ArrayList<Observation>>(){}.getType();
        // Parsed the same way as lightnings, with Observation as the element type.
        ArrayList<Observation> observations = this.gson.fromJson(response, type);

        return observations;
    }

    @Override
    public byte[] downloadBytes(String url) throws Exception {
        // Returns null, not an exception, on non-2xx codes or IO failure, so callers must check
        // for null.
        return getBytes(url);
    }
}
