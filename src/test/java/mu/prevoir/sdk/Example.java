/*
 * Builds an APIContext from positional command-line arguments, adds each trailing NAME=VALUE as a
 * parameter, sends the request, and prints the request followed by the response. The key file is
 * read as text and trimmed, so a trailing newline never reaches the Base64 key.
 */
package mu.prevoir.sdk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Sends one request with the SDK, then prints the request and its response:
 * Example ADDRESS PORT API_KEY PUBLIC_KEY_FILE METHOD PATH [NAME=VALUE ...]
 */
public class Example {

    public static void main(String[] args) throws IOException {
        APIContext context = APIContext.builder()
                .address(args[0])
                .port(Integer.parseInt(args[1]))
                .apiKey(args[2])
                .publicKey(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8).trim())
                .apiMethodType(APIMethodType.valueOf(args[4]))
                .path(args[5])
                .build();
        for (int i = 6; i < args.length; i++) {
            // The limit of 2 keeps any later "=" in the value; for example, "q=a=b" gives the name
            // q and the value "a=b". An argument with no "=" gives a one-element array and fails
            // on parameter[1].
            String[] parameter = args[i].split("=", 2);
            context.addParameter(parameter[0], parameter[1]);
        }

        // The request is built before the context is printed because construction adds headers
        // such as Authorization, which then appear in the printout.
        APIRequest request = new APIRequest(context);
        System.out.print(context);
        APIResponse response = request.execute();
        // execute() returns null when no connection could be made.
        System.out.println(response != null ? response : "no response");
    }

}
