// Stand-in for the app's server (the real one can't be had here): serves the notification texts,
// checks logins against its accounts and serves the media-center APK, from a data folder:
//   notification_en.txt, notification_es.txt  the notification text per language
//   accounts.txt                              one account a line: user password expiry-date (yyyy-mm-dd)
//   mc.apk                                    the media-center APK (absent: 404)
// Run: java stubs/ZenvilioServer.java [data folder, default stubs/data] [port, default 8000]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

public class ZenvilioServer {
    static Path data;

    public static void main(String[] args) throws IOException {
        data = Path.of(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/notification/", ZenvilioServer::notification);
        server.createContext("/login", ZenvilioServer::login);
        server.createContext("/mc.apk", ZenvilioServer::apk);
        server.start();
        System.out.println("app server on http://localhost:" + port + "/ serving " + data.toAbsolutePath());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void notification(HttpExchange ex) throws IOException {
        String lang = ex.getRequestURI().getPath().substring("/notification/".length());
        Path file = data.resolve("notification_" + lang + ".txt");
        if (!lang.matches("en|es") || !Files.exists(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(file));
    }

    static void login(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println("login " + form.get("username") + " from " + form.get("model") + " serial " + form.get("serial") + " lang " + form.get("lang"));
        boolean es = "es".equals(form.get("lang"));
        String json = "{\"code\":0,\"response\":\"" + (es ? "Usuario o contraseña incorrectos" : "Wrong user or password") + "\"}";
        for (String line : Files.readAllLines(data.resolve("accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && account[0].equals(form.get("username")) && account[1].equals(form.get("password"))) {
                long expiry = LocalDate.parse(account[2]).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                json = expiry <= System.currentTimeMillis()
                        ? "{\"code\":0,\"response\":\"" + (es ? "Cuenta vencida" : "Account expired") + "\"}"
                        : "{\"code\":1,\"response\":\"" + (es ? "Bienvenido" : "Welcome") + "\",\"expiry\":" + expiry
                        + ",\"urlSeries\":\"series\",\"urlMovies\":\"movies\",\"urlTV\":\"tv\"}";
            }
        }
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void apk(HttpExchange ex) throws IOException {
        Path file = data.resolve("mc.apk");
        if (!Files.exists(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }
}
