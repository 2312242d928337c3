// Stand-in for the API server that the SDK talks to, so that its requests can be tried on this
// machine; it is not that server. It checks the Bearer token against its own RSA key pair and the
// given API key, and echoes each request back as JSON.
// Run: java stubs/ApiServer.java PORT API_KEY PUBLIC_KEY_FILE

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class ApiServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];

        // the public key is written in the form that APIRequest.getBearerToken reads
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Files.write(Paths.get(args[2]), Base64.getEncoder().encode(keys.getPublic().getEncoded()));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean valid = apiKey.equals(decrypt(exchange.getRequestHeaders().getFirst("Authorization"), keys.getPrivate()));
            String query = exchange.getRequestURI().getRawQuery();
            String answer = !valid ? "{\"error\":\"invalid api key\"}"
                    : "{\"method\":" + quote(exchange.getRequestMethod())
                    + ",\"path\":" + quote(exchange.getRequestURI().getRawPath())
                    + ",\"query\":" + quote(query == null ? "" : query)
                    + ",\"body\":" + quote(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) + "}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(valid ? 200 : 401, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Stand-in API server listening on 127.0.0.1:" + port);
    }

    // the API key in a "Bearer <token>" header, or null where it can't be read
    private static String decrypt(String authorization, PrivateKey key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] token = Base64.getDecoder().decode(authorization.substring("Bearer ".length()));
            return new String(cipher.doFinal(token), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

}
