/*
 * Stand-in for the app's web server (the code's http://203.0.113.10/...), for this machine only:
 * a small server on the JDK's own HTTP server, listening on 127.0.0.1, serving from a data folder.
 *   java stubs/server/RoadRecorderServer.java [port, default 8080] [folder, default stubs/server/data]
 * POST /version.php    {"data": N}, N the number in the folder's file "version"; {} without the file
 * POST /ad.php         {"data": the folder's ad.json}; {} without it
 * POST /feedback.php   appends the posted title, content and contact as one line to feedback.log; {"state": 1}
 * GET  /download/NAME  the folder's download/NAME; 404 without it
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class RoadRecorderServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version.php", exchange -> {
            Path version = folder.resolve("version");
            reply(exchange, 200, Files.exists(version)
                    ? ("{\"data\": " + Files.readString(version).trim() + "}").getBytes(StandardCharsets.UTF_8)
                    : "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/ad.php", exchange -> {
            Path ad = folder.resolve("ad.json");
            reply(exchange, 200, Files.exists(ad)
                    ? ("{\"data\": " + Files.readString(ad).trim() + "}").getBytes(StandardCharsets.UTF_8)
                    : "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/feedback.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            String line = form.get("title") + "\t" + form.get("content") + "\t" + form.get("contact") + "\n";
            Files.writeString(folder.resolve("feedback.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.print("feedback: " + line);
            reply(exchange, 200, "{\"state\": 1}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download/", exchange -> {
            Path file = folder.resolve("download").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("RoadRecorder server stand-in on http://127.0.0.1:" + port + "/, data in " + folder.toAbsolutePath());
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
