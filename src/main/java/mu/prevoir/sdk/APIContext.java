package mu.prevoir.sdk;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context class for connecting to the API.
 */
@Data
@Builder
public class APIContext {

    private static final Logger log = LoggerFactory.getLogger(APIRequest.class);

    // -1 leaves the timeout to the http client's default
    private static final int DEFAULT_TIMEOUT = -1;
    private static final int DEFAULT_REQUEST_TIMEOUT = -1;

    private final APIMethodType apiMethodType;
    private final String address;
    private final int port;
    private final String path;
    private final String apiKey;
    private final String publicKey;

    /**
     * Insertion-ordered, so toString and the sent request list headers in the order added.
     * Re-adding a key replaces its value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();

    // in milliseconds
    @Builder.Default
    private int timeout = DEFAULT_TIMEOUT;

    // in milliseconds
    @Builder.Default
    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;

    // connect using ssl
    private boolean ssl;

    /**
     * Adds key value pairs as headers to be sent with the request.
     * @param key    Header name.
     * @param value  Header value.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
        // The name is compared ignoring case, so "authorization" is masked in the debug log as
        // well.
        log.debug("Added header [{}: {}]", key, "Authorization".equalsIgnoreCase(key) ? "****" : value);
    }

    /**
     * Adds key value pairs as parameters to be added into the request body.
     * @param key    Parameter name.
     * @param value  Parameter value.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
        log.info("Added parameter [{}: {}]", key, value);
    }

    /**
     * Formats request for printing.
     */
    @Override
    public String toString() {
        StringBuilder request = new StringBuilder();

        // apiMethodType must be set, because a switch on a null enum throws NullPointerException.
        switch (apiMethodType) {
            case GET:
                // Only GET prints parameters on the request line, URL-encoded as they are sent,
                // since POST and PUT send them as a JSON body.
                request.append(String.format("%s %s?%s HTTP/1.1%n", APIMethodType.GET.name(), getUrl(),
                        URLEncodedUtils.format(getParameters().entrySet().stream()
                                .map(e -> new BasicNameValuePair(e.getKey(), e.getValue()))
                                .collect(Collectors.toList()), StandardCharsets.UTF_8)
                ));
                break;
            case POST:
                request.append(String.format("%s %s HTTP/1.1%n", APIMethodType.POST.name(), getUrl()));
                break;

            case PUT:
                request.append(String.format("%s %s HTTP/1.1%n", APIMethodType.PUT.name(), getUrl()));
                break;
            default:
                break;
        }

        // Each header line ends with the platform line separator, from %n.
        headers.entrySet().stream()
                .map(e -> String.format("%s: %s%n", e.getKey(), e.getValue()))
                .forEach(request::append);
        
        return request.toString();
    }

    /**
     * Creates url to connect to the API using the context.
     * @return URL for HTTP request.
     */
    public String getUrl() {
        // A port of 0 leaves the port out of the URL, so the scheme default applies. With ssl and
        // port 8443, the result is https, then address, ":8443", then path.
        return (ssl ? "https://" : "http://") + address + (port != 0 ? (":" + port) : "") + path;
    }

}
