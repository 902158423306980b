/*
 * Stand-in for the update and log server app-server.example, which can't be reached here.
 * Run: java stubs/AppServer.java <port> <folder>   (listens on 127.0.0.1)
 * GET /<path> serves <folder>/<path> (404 when there is none);
 * POST /hty-api/log/client appends the JSON body as one line to <folder>/log-client.jsonl and prints it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class AppServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && "/hty-api/log/client".equals(path)) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\n", "\\n");
                synchronized (AppServer.class) {
                    Files.write(new File(folder, "log-client.jsonl").toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.println("POST " + path + " " + body);
                reply(ex, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File f = new File(folder, path);
            boolean found = "GET".equals(ex.getRequestMethod()) && f.isFile() && !path.contains("..");
            System.out.println(ex.getRequestMethod() + " " + path + (found ? " 200" : " 404"));
            reply(ex, found ? 200 : 404, found ? Files.readAllBytes(f.toPath()) : new byte[0]);
        });
        server.start();
        System.out.println("AppServer on 127.0.0.1:" + args[0] + " serving " + folder);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
