package mu.prevoir.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Requests sent to a server on 127.0.0.1, as a caller sends them.
 */
class APIRequestTest {

    /**
     * The value the tests expect to recover when they decrypt the Authorization token.
     */
    private static final String API_KEY = "test-api-key";

    /**
     * Static and filled once by makeKeys, so the 2048-bit generation runs once per class rather
     * than once per test.
     */
    private static KeyPair keys;

    private MockWebServer server;

    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @BeforeEach
    void startServer() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, which getPort() then reports to the contexts.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The public key is passed as Base64 text of its X.509 encoding (getEncoded()), the form the
     * tests show APIRequest can use.
     */
    private static APIContext context(APIMethodType method, int port) {
        APIContext context = APIContext.builder()
                .apiMethodType(method).address("127.0.0.1").port(port).path("/items").apiKey(API_KEY)
                .publicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())).build();
        context.addParameter("a", "1");
        context.addParameter("b", "2");
        return context;
    }

    @Test
    void bearerTokenDecryptsToApiKey() throws Exception {
        server.enqueue(new MockResponse());
        new APIRequest(context(APIMethodType.GET, server.getPort())).execute();
        // Strips the "Bearer " prefix, leaving the Base64 ciphertext.
        String token = server.takeRequest().getHeader("Authorization").substring("Bearer ".length());

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Getting the API key back with the private key shows that the token is that key,
        // encrypted with the given public key and Base64-encoded.
        assertEquals(API_KEY, new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8));

        // "no key" is not a usable key, yet construction still succeeds and the header is already
        // set before execute() is called, with the token printed as null.
        APIContext badKey = APIContext.builder().apiMethodType(APIMethodType.GET).apiKey(API_KEY).publicKey("no key").build();
        assertEquals("Bearer null", new APIRequest(badKey).getContext().getHeaders().get("Authorization"));
    }

    @Test
    void getSendsQueryAndDefaultHeadersAndReadsResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":\"7\"}"));
        APIContext context = context(APIMethodType.GET, server.getPort());
        // "&" must become %26 or it would split the value into a new parameter. "é" is sent as its
        // UTF-8 bytes C3 A9, percent-encoded.
        context.addParameter("q", "red pen&café");
        APIResponse response = new APIRequest(context).execute();

        RecordedRequest request = server.takeRequest();
        assertEquals("GET /items?a=1&b=2&q=red+pen%26caf%C3%A9 HTTP/1.1", request.getRequestLine());
        // The Host header carries the address only, without the port.
        assertEquals("127.0.0.1", request.getHeader("Host"));
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("*", request.getHeader("Origin"));
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getReason());
        assertEquals("HTTP/1.1 200 OK", response.getStatusLine());
        assertEquals("{\"id\":\"7\"}", response.getResult());
        // getBody() parses the JSON text from getResult() into a map, so {"id":"7"} becomes a
        // single id→"7" entry.
        assertEquals(Collections.singletonMap("id", "7"), response.getBody());
    }

    @ParameterizedTest
    @EnumSource(value = APIMethodType.class, names = {"POST", "PUT"})
    void postAndPutSendParametersAsJson(APIMethodType method) throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals(200, new APIRequest(context(method, server.getPort())).execute().getStatusCode());

        RecordedRequest request = server.takeRequest();
        assertEquals(method.name() + " /items HTTP/1.1", request.getRequestLine());
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", request.getBody().readUtf8());
    }

    @Test
    void failuresGiveTheServersAnswerOrNull() throws Exception {
        // A 401 still yields an APIResponse with its reason phrase and parsed JSON body, not null.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 401 Unauthorized")
                .setBody("{\"error\":\"invalid api key\"}"));
        APIResponse unauthorized = new APIRequest(context(APIMethodType.GET, server.getPort())).execute();
        assertEquals(401, unauthorized.getStatusCode());
        assertEquals("Unauthorized", unauthorized.getReason());
        assertEquals("invalid api key", unauthorized.getBody().get("error"));

        // An empty body gives an empty result string and a null body map.
        server.enqueue(new MockResponse());
        APIResponse empty = new APIRequest(context(APIMethodType.GET, server.getPort())).execute();
        assertEquals("", empty.getResult());
        assertNull(empty.getBody());

        server.enqueue(new MockResponse().setResponseCode(204));
        APIResponse noContent = new APIRequest(context(APIMethodType.PUT, server.getPort())).execute();
        assertEquals(204, noContent.getStatusCode());
        assertEquals("", noContent.getResult());

        // A body that is not JSON is kept as raw text in getResult(), while getBody() is null.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 502 Bad Gateway").setBody("<html>Bad Gateway</html>"));
        APIResponse page = new APIRequest(context(APIMethodType.GET, server.getPort())).execute();
        assertEquals(502, page.getStatusCode());
        assertEquals("<html>Bad Gateway</html>", page.getResult());
        assertNull(page.getBody());

        // nothing listens on the port once the server is shut down
        int port = server.getPort();
        server.shutdown();
        // When the connection fails, execute() returns null rather than throwing.
        assertNull(new APIRequest(context(APIMethodType.GET, port)).execute());
    }

}
