/*
 * Stand-in for the licence server that License > Activate asks
 * (GET <license.url>/api/keys/<app name>/<e-mail>). The real server can't be had here.
 * This one always refuses: every request gets 404, "not activated yet", so the program shows
 * its "not activated" message. It never issues a token.
 *
 * Run: java stubs/LicenseServer.java PORT   (listens on localhost only)
 * Point the program at it: -Dlicense.url=http://localhost:PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("Refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "{\"error\": \"not activated\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in on http://localhost:" + port + " refuses every activation");
    }
}
