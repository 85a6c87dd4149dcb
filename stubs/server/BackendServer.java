/*
 * Stand-in for the backend the app signs in to, checks updates with and uploads to, which
 * cannot be had here. JDK only, run with `java stubs/server/BackendServer.java PORT [app=FILE:CODE:NAME]
 * [hex=FILE:CODE:NAME]` (port 0 takes a free one). It listens on 127.0.0.1, keeps its accounts
 * and uploaded readings in memory, answers the update checks from the files it is given and
 * serves them under /files/.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    static final Map<String, String[]> accounts = new HashMap<>(); // phone -> {password, uid}
    static final Map<Integer, List<String>> readings = new HashMap<>();
    static final Map<String, String[]> releases = new HashMap<>(); // app|hex -> {file, code, name}
    static String base;

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            releases.put(kv[0], kv[1].split(":", 3));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/user/register", e -> reply(e, register(form(e))));
        server.createContext("/user/login", e -> reply(e, login(form(e))));
        server.createContext("/version/app", e -> reply(e, version("app")));
        server.createContext("/version/hex", e -> reply(e, version("hex")));
        server.createContext("/temperature/upload", e -> reply(e, upload(form(e))));
        server.createContext("/files/", BackendServer::file);
        server.start();
        System.out.println("listening on " + base);
    }

    static Map<String, String> form(HttpExchange e) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    static String error(String code, String message) {
        return "{\"errorCode\":\"" + code + "\",\"errorMsg\":\"" + message + "\"}";
    }

    static String account(String phone, String uid) {
        return "{\"errorCode\":\"0000\",\"errorMsg\":\"\",\"responseData\":{\"uid\":" + uid
                + ",\"username\":\"" + phone + "\"}}";
    }

    static synchronized String register(Map<String, String> form) {
        String phone = form.getOrDefault("phone", ""), password = form.getOrDefault("password", "");
        if (!phone.matches("1\\d{10}")) return error("2001", "wrong phone number");
        if (accounts.containsKey(phone)) return error("2002", "account exists");
        if (password.isEmpty()) return error("2005", "empty password");
        String uid = String.valueOf(accounts.size() + 1);
        accounts.put(phone, new String[]{password, uid});
        return account(phone, uid);
    }

    static synchronized String login(Map<String, String> form) {
        String phone = form.getOrDefault("phone", "");
        String[] account = accounts.get(phone);
        if (account == null) return error("2003", "no such account");
        if (!account[0].equals(form.get("password"))) return error("2004", "wrong password");
        return account(phone, account[1]);
    }

    static String version(String kind) {
        String[] release = releases.get(kind);
        if (release == null) return "{\"versionCode\":0}";
        String url = base + "/files/" + Paths.get(release[0]).getFileName();
        return "{\"versionCode\":" + release[1] + ",\"versionName\":\"" + release[2] + "\",\"versionUrl\":\"" + url
                + "\",\"versionUrlTest\":\"" + url + "\",\"versionMsgEn\":\"" + kind + " " + release[2] + "\"}";
    }

    /**
     * Each 7-byte record: value in hundredths of a degree (2 bytes), battery (1), seconds (4),
     * all big-endian.
     */
    static synchronized String upload(Map<String, String> form) {
        int uid;
        byte[] data;
        try {
            uid = Integer.parseInt(form.get("uid"));
            data = Base64.getDecoder().decode(form.get("data"));
        } catch (RuntimeException ex) {
            return "{\"status\":1}";
        }
        if (uid <= 0 || data.length == 0 || data.length % 7 != 0) return "{\"status\":1}";
        List<String> list = readings.computeIfAbsent(uid, k -> new ArrayList<>());
        for (int i = 0; i < data.length; i += 7) {
            int value = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
            int battery = data[i + 2] & 0xff;
            long seconds = ((data[i + 3] & 0xffL) << 24) | ((data[i + 4] & 0xff) << 16) | ((data[i + 5] & 0xff) << 8) | (data[i + 6] & 0xff);
            String reading = String.format("uid %d: %.2f battery %d at %s", uid, value / 100f, battery, new Date(seconds * 1000));
            list.add(reading);
            System.out.println("stored " + reading);
        }
        return "{\"status\":0,\"count\":" + list.size() + "}";
    }

    static void file(HttpExchange e) throws IOException {
        String name = e.getRequestURI().getPath().substring("/files/".length());
        for (String[] release : releases.values()) {
            Path path = Paths.get(release[0]);
            if (path.getFileName().toString().equals(name)) {
                byte[] bytes = Files.readAllBytes(path);
                e.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = e.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
        }
        e.sendResponseHeaders(404, -1);
        e.close();
    }

    static void reply(HttpExchange e, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        e.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }
}
