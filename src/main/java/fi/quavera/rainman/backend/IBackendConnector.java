package fi.quavera.rainman.backend;

import fi.quavera.rainman.model.Lightning;
import fi.quavera.rainman.model.Observation;

import java.util.ArrayList;
import java.util.Map;

/**
 * Interface of an object responsible of connecting to a backend API. Implementations expose
 * simple calls to get different objects from the API.
 */
public interface IBackendConnector
{

    /**
     * Gets a JSON {@link String} representation of the service objects from
     * Rain Man backend API.
     *
     * @return the response string
     * @throws Exception any exception depending on implementation
     */
    String getServicesJsonString() throws Exception;

    /**
     * Fetches a lightning list from given URL and converts it to a list.
     *
     * @param url url of the get request
     * @return the list of lightnings
     * @throws Exception any exception depending on implementation
     */
    ArrayList<Lightning> getLightnings(String url) throws Exception;

    /**
     * Fetches observation list from given URL.
     *
     * @param url url of the get request to fetch observations
     * @return the list of observations
     * @throws Exception any exception depending on implementation
     */
    ArrayList<Observation> getObservations(String url) throws Exception;

    /**
     * Downloads bytes from given URL. With satellite & radar layer config, they should be
     * bytes of a background image.
     *
     * @param url url to download from
     * @return the downloaded bytes
     * @throws Exception any exception depending on implementation
     */
    byte[] downloadBytes(String url) throws Exception;

    /**
     * Forms an encoded URL for given base url and parameters. If parameters is <code>null</code> or
     * empty in size, only baseUrl is encoded.
     *
     * @param baseUrl the base part of the URL that is concatenated to parameters
     * @param params  the key-value pairs used as key=value concatenated to url with '&' separators
     * @return the encoded URL as String or the unencoded URL if encoding fails.
     */
    String formUrl(String baseUrl, Map<String, String> params);

}
