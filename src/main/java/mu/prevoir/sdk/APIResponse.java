package mu.prevoir.sdk;

import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

/**
 * Container for an API response.
 */
@Data
@ToString
@Builder
public class APIResponse {

    // the status line
    private final String statusLine;

    // http status code
    private final int statusCode;

    // reason for http status
    private final String reason;

    // the raw response body
    private final String result;

    // the response body parsed as a map
    private final Map<String, String> body;

}
