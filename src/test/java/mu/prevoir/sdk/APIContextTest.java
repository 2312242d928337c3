/*
 * Checks how APIContext prints as a request line followed by its headers, and how getUrl joins the
 * scheme, address, port and path. A shared helper builds a context and adds two parameters after
 * build(). The tests show that GET puts these parameters in the printed query, while POST and PUT
 * print no query.
 */
package mu.prevoir.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Printing a request and building its url.
 */
class APIContextTest {

    /**
     * Each printed line ends with the platform line separator, so the expected strings are built
     * with it rather than with a literal newline.
     */
    private static final String NL = System.lineSeparator();

    /**
     * The parameters a=1 and b=2 are added to the built context, so every context from this helper
     * carries the same two parameters whatever its method.
     */
    private static APIContext context(APIMethodType method) {
        APIContext context = APIContext.builder()
                .apiMethodType(method).address("127.0.0.1").port(8080).path("/items").build();
        context.addParameter("a", "1");
        context.addParameter("b", "2");
        return context;
    }

    @Test
    void printsRequestLineAndHeadersInOrderAdded() {
        APIContext get = context(APIMethodType.GET);
        get.addHeader("X-One", "1");
        get.addHeader("X-Two", "2");
        // a re-added header keeps its first place
        get.addHeader("X-One", "3");
        // the query is printed URL-encoded, as it is sent
        get.addParameter("q", "red pen");
        // Re-adding X-One replaces its value with 3 but keeps it ahead of X-Two. The space in "red
        // pen" is form-encoded as "+".
        assertEquals("GET http://127.0.0.1:8080/items?a=1&b=2&q=red+pen HTTP/1.1" + NL + "X-One: 3" + NL + "X-Two: 2" + NL,
                get.toString());

        // POST and PUT keep the same parameters but leave them out of the URL.
        assertEquals("POST http://127.0.0.1:8080/items HTTP/1.1" + NL, context(APIMethodType.POST).toString());
        assertEquals("PUT http://127.0.0.1:8080/items HTTP/1.1" + NL, context(APIMethodType.PUT).toString());
    }

    @Test
    void urlUsesHttpsForSslAndLeavesOutPortZero() {
        assertEquals("https://example.test:8443/items",
                APIContext.builder().address("example.test").port(8443).path("/items").ssl(true).build().getUrl());
        // Without ssl(true) the scheme is http, and a context built with no port gets a URL with
        // no ":port" part.
        assertEquals("http://example.test/items",
                APIContext.builder().address("example.test").path("/items").build().getUrl());
    }

}
