// Stand-in for the maintenance API server that MovaticRestClient calls, which commands the locks:
// a JDK HTTP server on 127.0.0.1 that answers each unlock from what the request carries.
package com.movatic.maintenance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceApiServer {
    private final HttpServer server;

    /**
     * Port 0 takes a free port; getPort tells which.
     */
    public MaintenanceApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/module/unlock/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The Noke lock's commands for a session: the SHA-256 of the MAC and the session, in hex.
     */
    public static String nokeCommands(String mac, String session) {
        return digest("SHA-256", mac.toUpperCase() + "/" + session);
    }

    /**
     * The Movatic lock's unlock code: the MD5 of the MAC and the message count, 32 hex digits.
     */
    public static String movaticCode(String mac, int messageCount) {
        return digest("MD5", mac.toUpperCase() + "/" + messageCount);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (!"PUT".equals(exchange.getRequestMethod()) || path.length != 5) {
            respond(exchange, 404, new JSONObject());
            return;
        }
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"maintenance\"");
            respond(exchange, 401, new JSONObject());
            return;
        }
        String vendor = path[3];
        String mac = path[4];
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject();
            if (vendor.equals("noke")) {
                String session = request.optString("session");
                answer.put("status", session.isEmpty() ? 400 : 200);
                answer.put("message", session.isEmpty() ? "No session" : nokeCommands(mac, session));
            } else if (vendor.equals("movatic")) {
                answer.put("message", movaticCode(mac, request.optInt("messageCount")));
            } else {
                respond(exchange, 404, answer);
                return;
            }
            respond(exchange, 200, answer);
        } catch (JSONException e) {
            respond(exchange, 400, new JSONObject());
        }
    }

    /**
     * Basic auth with a non-empty email and password.
     */
    private static boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && !credentials[0].isEmpty() && !credentials[1].isEmpty();
    }

    private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
