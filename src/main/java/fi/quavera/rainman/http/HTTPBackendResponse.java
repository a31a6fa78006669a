package fi.quavera.rainman.http;

/**
 * The body of a successful HTTP response.
 */
public class HTTPBackendResponse {
    private final String content;

    /**
     * HTTPUtil.performGet always passes the whole body decoded as UTF-8, possibly empty.
     */
    public HTTPBackendResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
