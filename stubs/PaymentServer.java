/*
 * A stand-in for the payment server (https://payments.example/post_payment.php), which can't be
 * had. It charges nothing: it only checks the form that PaymentSubmissionService posts and
 * answers in the reply format the service parses. Listens on 127.0.0.1 only.
 *
 *   java stubs/PaymentServer.java <port>
 *
 * then set AppConstants.paymentServerUrl to http://127.0.0.1:<port>/post_payment.php
 * (any path is answered the same way). Tests start it on a free port with new PaymentServer(0).
 *
 * Replies: VehicleInformationInputDataIncorrect, OwnerInformationInputDataIncorrect or
 * BillingInformationSubmitFailure when a field that the app's forms require for that part is
 * empty; otherwise Success:<new authorization code>:<expectedAmount + feeAmount>. A post with
 * action=recheck and a known txId gets the same answer as before.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentServer {

    static final String[] VEHICLE = {"licensePlate", "licensePlateState", "licensePlateType"};
    static final String[] OWNER = {"firstName", "lastName", "address1", "city", "state", "zip5", "email", "phone"};
    // the key names as the app spells them
    static final String[] BILLING = {"creditCardNumber", "cretidCardSecurityCode", "creditCardExpirationMonth",
            "creditCardExpriationYear", "cardholderName", "billingZip5"};

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final AtomicInteger codes = new AtomicInteger(100000);

    public PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put into AppConstants.paymentServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/post_payment.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = answer(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    String answer(Map<String, String> form) {
        String txId = form.getOrDefault("txId", "");
        if ("recheck".equals(form.get("action")) && answers.containsKey(txId)) {
            return answers.get(txId);
        }
        String reply;
        if (anyEmpty(form, VEHICLE)) {
            reply = "VehicleInformationInputDataIncorrect";
        } else if (anyEmpty(form, OWNER)) {
            reply = "OwnerInformationInputDataIncorrect";
        } else if (anyEmpty(form, BILLING)) {
            reply = "BillingInformationSubmitFailure";
        } else {
            BigDecimal total = new BigDecimal(form.get("expectedAmount")).add(new BigDecimal(form.get("feeAmount")));
            reply = "Success:AUTH" + codes.incrementAndGet() + ":" + total.toPlainString();
        }
        if (!txId.isEmpty()) {
            answers.put(txId, reply);
        }
        return reply;
    }

    private static boolean anyEmpty(Map<String, String> form, String[] keys) {
        for (String key : keys) {
            String value = form.get(key);
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        PaymentServer server = new PaymentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in payment server (charges nothing) at " + server.url());
    }
}
