/*
 * Stand-in for the study server that TbsStudyFileViewActivity reports to (NetWraper.closeUpdate) and
 * for the file server that the pages link to; neither can be had here. Listens on 127.0.0.1 only.
 *
 *   java stubs/StudyServer.java [port, 8090] [folder, .]
 *
 * GET  any path        the file of the folder named by the path's last segment (query ignored);
 *                      for a path ending in .action, the file named by its "filename" parameter
 * POST /closeUpdate    form field userStudyId: prints it and answers
 *                      {"code":0,"msg":"ok","data":{"userStudyId":"..."}}; without it, code 1
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StudyServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    closeUpdate(exchange);
                } else {
                    serveFile(exchange, folder);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("StudyServer on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
    }

    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static void serveFile(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".action")) {
            name = params(exchange.getRequestURI().getRawQuery()).getOrDefault("filename", "");
        }
        File file = new File(folder, new File(name).getName());
        System.out.println("GET " + exchange.getRequestURI() + " -> " + file);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    static void closeUpdate(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = params(form).get("userStudyId");
        System.out.println("closeUpdate userStudyId=" + id);
        String json = id == null
                ? "{\"code\":1,\"msg\":\"missing userStudyId\",\"data\":null}"
                : "{\"code\":0,\"msg\":\"ok\",\"data\":{\"userStudyId\":\""
                        + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
