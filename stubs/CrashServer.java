/*
 * Stand-in for the crash server that OSNativeModuleCallExceptionHandler uploads to: java stubs/CrashServer.java PORT FILE
 * Listens on 127.0.0.1, takes POST /crash, appends each JSON body to FILE as a line and answers 200; else a 4xx.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class CrashServer {

    public static void main(String[] args) throws IOException {
        final Path file = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, file);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("crash server on http://127.0.0.1:" + server.getAddress().getPort() + "/crash, writing " + file);
    }

    private static void handle(HttpExchange exchange, Path file) throws IOException {
        if (!"/crash".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (!body.startsWith("{") || !body.endsWith("}") || body.indexOf('\n') >= 0) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        Files.write(file, (body + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("crash report from " + exchange.getRemoteAddress() + ": " + body.length() + " bytes");
        exchange.sendResponseHeaders(200, -1);
    }
}
