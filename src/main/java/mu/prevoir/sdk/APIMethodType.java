package mu.prevoir.sdk;

/**
 * Types of requests allowed for a {@link APIRequest}.
 */
public enum APIMethodType {

    /**
     * Every constant needs a case in APIRequest.execute, or it throws.
     */
    GET,
    POST,
    PUT

}
