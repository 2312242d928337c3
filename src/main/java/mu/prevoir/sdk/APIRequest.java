package mu.prevoir.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import lombok.Getter;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a request to be sent.
 */
public class APIRequest {

    private static final Logger log = LoggerFactory.getLogger(APIRequest.class);

    @Getter
    private final APIContext context;

    /**
     * Default headers are written into the given context itself, so requests sharing a context
     * share them. A second APIRequest overwrites the same keys rather than adding duplicates.
     */
    public APIRequest(APIContext context) {
        this.context = context;
        setDefaultHeaders();
    }

    /**
     * sets headers required to connect with the API
     */
    private void setDefaultHeaders() {
        log.info("Adding default headers.");
        context.addHeader("Host", context.getAddress());
        context.addHeader("Content-Type", "application/json");
        context.addHeader("Origin", "*");
        // The token is computed once here, by RSA-encrypting the API key. If encryption fails, the
        // value after "Bearer " is null.
        context.addHeader("Authorization", "Bearer " + getBearerToken(context.getApiKey(), context.getPublicKey()));
    }

    /**
     * performs an api request and waits for response
     *
     * @return the api response or null if no response
     */
    public APIResponse execute() {
        log.info("Initialising request.");

        APIResponse apiResponse;
        // A new client is built for each call and closed once the response has been read. A
        // timeout of -1 leaves the client's default in place.
        try (CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(context.getTimeout())
                        .setConnectionRequestTimeout(context.getRequestTimeout())
                        .build())
                .build()) {

            log.info("Determining request Type.");
            switch (context.getApiMethodType()) {
                case POST:
                    apiResponse = performPOST(client);
                    break;
                case GET:
                    apiResponse = performGET(client);
                    break;
                case PUT:
                    apiResponse = performPUT(client);
                    break;
                default:
                    throw new IllegalArgumentException("This API Method Type is not allowed.");
            }
            // This is null when getResponse hit an IOException.
            return apiResponse;

        } catch (IOException ex) {
            log.error("Error occurred while creating GET request", ex);
            return null;
        }
    }

    // performs an PUT request and returns an API Response, null if no api response
    private APIResponse performPUT(CloseableHttpClient client) {
        String url = context.getUrl();
        HttpPut request = new HttpPut(url);
        request.setEntity(getJson());
        setHeaders(request);
        return getResponse(client, request);
    }

    // performs an POST request and returns an API Response, null if no api response
    private APIResponse performPOST(CloseableHttpClient client) {
        String url = context.getUrl();
        HttpPost request = new HttpPost(url);
        request.setEntity(getJson());
        setHeaders(request);
        return getResponse(client, request);
    }

    // performs an GET request and returns an API Response, null if no api response
    private APIResponse performGET(CloseableHttpClient client) {
        // Parameters are URL-encoded and joined in insertion order, so {a=1, b=2} appends
        // "?a=1&b=2". The "?" is added even when there are no parameters.
        String url = getContext().getUrl() + "?" + URLEncodedUtils.format(context.getParameters().entrySet().stream()
                .map(e -> new BasicNameValuePair(e.getKey(), e.getValue()))
                .collect(Collectors.toList()), StandardCharsets.UTF_8);
        HttpGet httpGet = new HttpGet(url);
        setHeaders(httpGet);
        return getResponse(client, httpGet);
    }

    // gets json from parameters
    private StringEntity getJson() {
        Gson gson = new Gson();
        // This serialises a flat JSON object of strings, such as {"a":"1"}. An empty map gives
        // "{}".
        String json = gson.toJson(context.getParameters(), new TypeToken<Map<String, String>>() {}.getType());
        return new StringEntity(json, StandardCharsets.UTF_8);
    }

    // adds headers to http request
    private void setHeaders(HttpRequestBase request) {
        // The context map holds one value per name, so each header is added once.
        context.getHeaders().forEach(request::addHeader);
    }

    // returns the api response
    private APIResponse getResponse(CloseableHttpClient client, HttpRequestBase request) {
        log.info("Performing Request.");
        // A response with no entity, such as 204 No Content, reads as an empty body.
        try (CloseableHttpResponse response = client.execute(request);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity() != null
                     ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8))) {

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line breaks, so result is the body with its lines run together.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            String result = sb.toString();
            Gson gson = new Gson();

            // A flat JSON object whose values fit String gives the map. An empty body, or one that
            // isn't such an object, gives a null map, while result still holds the body.
            Map<String, String> body = null;
            try {
                body = gson.fromJson(result, new TypeToken<Map<String, String>>() {}.getType());
            } catch (JsonSyntaxException ex) {
                log.warn("Response body is not a flat JSON object", ex);
            }

            return APIResponse.builder()
                    .statusCode(response.getStatusLine().getStatusCode())
                    .reason(response.getStatusLine().getReasonPhrase())
                    .statusLine(response.getStatusLine().toString())
                    .result(result)
                    .body(body)
                    .build();

        } catch (IOException ex) {
            log.error("Error occurred due to", ex);
            return null;
        }
    }

    /**
     * returns base64 encoded string of the api key encrypted with the provided api public key
     *
     * @param key utf-8 encoded api key
     * @param publicKey base64 encoded public key
     * @return encoded bearer token or null if an exception occurs
     */
    public String getBearerToken(String key, String publicKey) {
        try {
            // "RSA" alone uses the provider's default mode and padding. The API key must be short
            // enough for the key size minus that padding.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA");

            // publicKey must be base64 of an X.509 SubjectPublicKeyInfo encoding.
            byte[] encodedPublicKey = Base64.getDecoder().decode(publicKey);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
            PublicKey pk = keyFactory.generatePublic(publicKeySpec);

            cipher.init(Cipher.ENCRYPT_MODE, pk);
            byte[] encryptedApiKey = Base64.getEncoder().encode(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)));
            return new String(encryptedApiKey, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            log.error("Error occurred while encoding bearer token", ex);
            return null;
        }
    }

}
