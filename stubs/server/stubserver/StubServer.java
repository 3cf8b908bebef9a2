/*
 * Stand-in for the servers the app calls (not available here): the bike-share API at
 * http://admin.bikeshare.example, and the update checks of https://shop.example and
 * https://store.bikeshare.example. It works from data.json beside it (members, bikes, trips,
 * announcements, the latest version) and serves the avatar/ and apk/ files. The hosts file and
 * the trust store that point the app's URLs here are set in the surefire argLine (pom.xml).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final Path DIR = Paths.get("stubs/server").toAbsolutePath();
    private static HttpServer http;
    private static HttpsServer https;
    private static JSONObject data;

    /** Starts both servers if they are down and loads data.json afresh; returns the data, live. */
    public static synchronized JSONObject start() throws Exception {
        data = JSON.parseObject(Files.readString(DIR.resolve("data.json")));
        if (http == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(DIR.resolve("stub.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", StubServer::handle);
                server.start();
            }
        }
        return data;
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            params.putAll(form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        byte[] body;
        int status = 200;
        synchronized (StubServer.class) {
            if (path.equals("/api/index.php")) {
                body = api(params).toJSONString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/app/index.php") && "update".equals(params.get("do"))) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                body = update(host.startsWith("shop."), params.get("v")).toJSONString().getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = DIR.resolve(path.substring(1)).normalize();
                boolean served = file.startsWith(DIR.resolve("avatar")) || file.startsWith(DIR.resolve("apk"));
                if (served && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    /** shop: errno 1 and the latest version name; store: "0" when v is already the latest. */
    private static JSONObject update(boolean shop, String v) {
        JSONObject latest = data.getJSONObject("version");
        if (shop) {
            JSONObject info = new JSONObject();
            info.put("android_version", latest.getString("name"));
            info.put("android_url", "https://shop.example/apk/" + latest.getString("apk"));
            JSONObject reply = new JSONObject();
            reply.put("errno", 1);
            reply.put("data", info);
            return reply;
        }
        JSONObject datas = new JSONObject();
        boolean newest = Integer.parseInt(v) >= latest.getIntValue("code");
        datas.put("version", newest ? "0" : latest.getString("name"));
        datas.put("url", "https://store.bikeshare.example/apk/" + latest.getString("apk"));
        datas.put("description", latest.getString("description"));
        return ok(datas);
    }

    private static JSONObject api(Map<String, String> params) {
        if ("bike_article".equals(params.get("act"))) {
            JSONArray articles = new JSONArray(data.getJSONArray("articles"));
            articles.sort(Comparator.comparing((Object a) -> ((JSONObject) a).getString("time")).reversed());
            JSONObject datas = new JSONObject();
            datas.put("article", articles);
            return ok(datas);
        }
        JSONObject member = find("members", "key", params.get("key"));
        if (member == null) {
            return error("请先登录");
        }
        String op = String.valueOf(params.get("op"));
        if (op.equals("index")) {
            return bikes(member, Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lng")));
        }
        JSONObject bike = find("bikes", "bike_id", params.get("bike_id"));
        if (bike == null) {
            return error("车辆不存在");
        }
        JSONObject datas = new JSONObject();
        datas.put("bike_id", bike.getString("bike_id"));
        switch (op) {
            case "show_name":
                JSONObject rider = find("members", "member_id", bike.getString("member_id"));
                if (rider == null) {
                    return error("该车无人骑行");
                }
                JSONObject nameInfo = new JSONObject();
                nameInfo.put("member_id", rider.getString("member_id"));
                nameInfo.put("member_avatar", rider.getString("avatar"));
                nameInfo.put("name_content", rider.getString("name"));
                datas.put("name_info", nameInfo);
                return ok(datas);
            case "info":
                datas.put("repairs_count", bike.getIntValue("repairs_count"));
                return ok(datas);
            case "pass":
                if (bike.getIntValue("member_id") != 0) {
                    return error("该车正在使用中");
                }
                JSONArray trips = data.getJSONArray("trips");
                int trId = 501 + trips.size();
                JSONObject trip = new JSONObject();
                trip.put("tr_id", trId);
                trip.put("member_id", member.getIntValue("member_id"));
                trip.put("bike_id", bike.getIntValue("bike_id"));
                trip.put("start_lat", params.get("lat"));
                trip.put("start_lng", params.get("lng"));
                trips.add(trip);
                bike.put("member_id", member.getIntValue("member_id"));
                datas.put("bike_pass", bike.getString("pass"));
                datas.put("tr_id", trId);
                return ok(datas);
            default:
                return error("未知操作");
        }
    }

    /** The bikes within 2 km of lat/lng, and the member's trip in progress ("" if none). */
    private static JSONObject bikes(JSONObject member, double lat, double lng) {
        JSONArray list = new JSONArray();
        for (Object o : data.getJSONArray("bikes")) {
            JSONObject bike = (JSONObject) o;
            if (meters(lat, lng, bike.getDoubleValue("lat"), bike.getDoubleValue("lng")) > 2000) {
                continue;
            }
            JSONObject rider = find("members", "member_id", bike.getString("member_id"));
            JSONObject item = new JSONObject();
            item.put("bike_id", bike.getString("bike_id"));
            item.put("bike_lat", bike.getDoubleValue("lat"));
            item.put("bike_lng", bike.getDoubleValue("lng"));
            item.put("bike_address", bike.getString("address"));
            item.put("member_id", bike.getString("member_id"));
            item.put("member_avatar", rider == null ? "" : rider.getString("avatar"));
            list.add(item);
        }
        JSONObject datas = new JSONObject();
        datas.put("bike_list", list);
        JSONObject trip = find("trips", "member_id", member.getString("member_id"));
        datas.put("bike_travel", trip == null ? "" : trip);
        return ok(datas);
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject find(String table, String field, String value) {
        for (Object o : data.getJSONArray(table)) {
            if (((JSONObject) o).getString(field).equals(value)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject ok(JSONObject datas) {
        JSONObject reply = new JSONObject();
        reply.put("code", 200);
        reply.put("datas", datas);
        return reply;
    }

    private static JSONObject error(String message) {
        JSONObject datas = new JSONObject();
        datas.put("error", message);
        JSONObject reply = new JSONObject();
        reply.put("code", 400);
        reply.put("datas", datas);
        return reply;
    }
}
