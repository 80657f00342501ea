/*
 * Stand-in for the merchant payment backend (the app's own service in front of the Swish Commerce
 * API) that SwishMerchantClient calls; a billing stand-in that takes no money and answers unpaid.
 * POST paymentrequests answers a new id with a random payment request token
 * ({id, headers:{location, paymentrequesttoken, date}}); GET paymentrequests/{id} answers the status
 * CREATED (unpaid), always; GET receipt?orderId=&uid=&email= accepts the receipt request.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PaymentServer implements HttpHandler {
    private final SecureRandom random = new SecureRandom();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = StubServers.path(ex);
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("paymentrequests")) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            byte[] token = new byte[16];
            random.nextBytes(token);
            StringBuilder hex = new StringBuilder();
            for (byte b : token) hex.append(String.format("%02x", b));
            JsonObject headers = new JsonObject();
            headers.addProperty("location", "http://" + ex.getRequestHeaders().getFirst("Host")
                    + ex.getHttpContext().getPath() + "paymentrequests/" + id);
            headers.addProperty("paymentrequesttoken", hex.toString());
            headers.addProperty("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.add("headers", headers);
            StubServers.send(ex, 201, answer);
        } else if (method.equals("GET") && path.startsWith("paymentrequests/")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", path.substring("paymentrequests/".length()));
            answer.addProperty("status", "CREATED");
            StubServers.send(ex, 200, answer);
        } else if (method.equals("GET") && path.equals("receipt")) {
            Map<String, String> params = StubServers.query(ex);
            JsonObject answer = new JsonObject();
            answer.addProperty("orderId", params.get("orderId"));
            answer.addProperty("email", params.get("email"));
            answer.addProperty("accepted", true);
            StubServers.send(ex, 200, answer);
        } else {
            StubServers.send(ex, 404, new JsonObject());
        }
    }
}
