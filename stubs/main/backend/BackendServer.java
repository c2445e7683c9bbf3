/*
 * Stand-in for the SDK's backend (ApiClient's api.bugtrail.example), which can't be had here: a
 * small working server on loopback for the four UploadApi calls. It hands out upload targets on
 * itself, keeps each upload's bytes under <data dir>/uploads, records each created issue with its
 * attachment ids in <data dir>/issues.json (also served at GET /api/issues) and prints each request.
 * Start: mvn -q exec:java -Dexec.mainClass=backend.BackendServer -Dexec.args="8080 target/backend"
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern UPLOAD_AUTH = Pattern.compile("/api/widgets/([^/]+)/upload-auth");
    private static final Pattern ISSUES = Pattern.compile("/api/widgets/([^/]+)/issues");

    public final File dataDir;
    private final HttpServer server;
    /** attachment id -> the file name handed out with it */
    private final Map<String, String> attachments = new LinkedHashMap<>();
    private final List<JsonObject> issues = new ArrayList<>();

    public BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        new File(dataDir, "uploads").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for ApiClient.baseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<JsonObject> issues() {
        return new ArrayList<>(issues);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("[backend] " + method + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
        Matcher uploadAuth = UPLOAD_AUTH.matcher(path);
        Matcher issue = ISSUES.matcher(path);
        if (method.equals("POST") && path.equals("/api/issues/upload")) {
            JsonObject metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!metadata.has("widgetId")) {
                send(exchange, 400, "{\"error\":\"widgetId missing\"}");
            } else {
                send(exchange, 200, uploadTarget("attachment"));
            }
        } else if (method.equals("GET") && uploadAuth.matches()) {
            String query = exchange.getRequestURI().getQuery();
            String fileName = query != null && query.startsWith("fileName=") ? query.substring(9) : "file";
            send(exchange, 200, uploadTarget(fileName));
        } else if (method.equals("PUT") && path.startsWith("/uploads/")) {
            String name = path.substring("/uploads/".length());
            if (!attachments.containsValue(name)) {
                send(exchange, 404, "{\"error\":\"no such upload target\"}");
                return;
            }
            Files.write(new File(dataDir, "uploads/" + name).toPath(), body);
            send(exchange, 200, "{}");
        } else if (method.equals("POST") && issue.matches()) {
            JsonObject created = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray ids = created.has("newAttachments") ? created.getAsJsonArray("newAttachments") : new JsonArray();
            JsonObject files = new JsonObject();
            for (JsonElement id : ids) {
                String name = attachments.get(id.getAsString());
                if (name == null || !new File(dataDir, "uploads/" + name).exists()) {
                    send(exchange, 400, "{\"error\":\"unknown attachment " + id.getAsString() + "\"}");
                    return;
                }
                files.addProperty(id.getAsString(), "uploads/" + name);
            }
            created.addProperty("id", UUID.randomUUID().toString());
            created.addProperty("widgetId", issue.group(1));
            created.add("attachmentFiles", files);
            issues.add(created);
            Files.write(new File(dataDir, "issues.json").toPath(),
                    new Gson().toJson(issues).getBytes(StandardCharsets.UTF_8));
            send(exchange, 201, "{\"id\":\"" + created.get("id").getAsString() + "\"}");
        } else if (method.equals("GET") && path.equals("/api/issues")) {
            send(exchange, 200, new Gson().toJson(issues));
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private String uploadTarget(String fileName) {
        String id = UUID.randomUUID().toString();
        String name = id + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        attachments.put(id, name);
        JsonObject auth = new JsonObject();
        auth.addProperty("fileName", name);
        auth.addProperty("uploadURL", url() + "uploads/" + name);
        auth.addProperty("attachmentId", id);
        return auth.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "target/backend");
        BackendServer server = new BackendServer(port, dir);
        System.out.println("[backend] listening on " + server.url() + ", data in " + dir.getAbsolutePath());
    }
}
