/*
 * Stand-in for the ad servers that both packages call (an ad service that can't be had here). It
 * answers every URL the code calls from an ads data file (see stubs/ads.json) and keeps only what
 * its answers need: joins, clicks, rewards and point balances. Requests reach it when the system
 * property "ads.server" names its address.
 */
package adstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class AdServerStub {

    private final JSONObject data;
    private final HttpServer server;
    private final String self;

    // offer wall: ad status by app key, user and ad key (1 joined, 2 complete), the ads whose app
    // run was reported by a click, and point balances
    private final Map<String, Integer> joins = new HashMap<String, Integer>();
    private final Set<String> runs = new HashSet<String>();
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    // ad items: click, join and reward times by app id (and reward kind)
    private final Map<String, Long> ppiEvents = new HashMap<String, Long>();

    /** Starts on a free loopback port, answering from the data file at dataPath. */
    public AdServerStub(String dataPath) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        self = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put in "ads.server". */
    public String getAddress() {
        return self;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/ppi/image/")) {
                BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, png.toByteArray());
            } else if (path.startsWith("/ppi/")) {
                send(exchange, ppi(path.substring(5), q).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject reply = offerWall(path, q);
                if (reply == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                } else {
                    send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            } catch (Exception ignored) {
            }
        }
    }

    private JSONObject offerWall(String path, Map<String, String> q) throws Exception {
        String appKey = q.get("ap");
        JSONObject app = data.getJSONObject("offerwall").optJSONObject(String.valueOf(appKey));
        String user = "ap=" + appKey + "&u=" + q.get("u");
        JSONObject reply = new JSONObject();

        if (path.equals("/nas/ow/init_10.asp")) {
            reply.put("curl", self + "/nas/ow/click.asp?" + user);
            reply.put("jurl", self + "/nas/ow/join.asp?" + user);
            if (app != null) {
                reply.put("url", self + "/nas/ow/json/app/AdList.json.asp?" + user);
            }
            return reply;
        }
        if (path.endsWith("/AppUser_Money.json.asp") || path.endsWith("/AppUser_Use.json.asp")) {
            if (app == null) {
                return reply.put("r", result(-1));
            }
            String account = appKey + "/" + q.get("uid");
            int balance = balances.containsKey(account) ? balances.get(account) : app.getInt("points");
            if (path.endsWith("/AppUser_Use.json.asp")) {
                if (!app.getJSONObject("items").has(q.get("aid"))) {
                    return reply.put("r", result(-1));
                }
                int cost = app.getJSONObject("items").getInt(q.get("aid")) * Integer.parseInt(q.get("aic"));
                if (cost > balance) {
                    return reply.put("r", result(-100));
                }
                balance -= cost;
                balances.put(account, balance);
            }
            return reply.put("r", result(0)).put("m", balance).put("u", app.getString("unit"));
        }

        JSONObject ad = null;
        JSONArray ads = (app != null) ? app.getJSONArray("ads") : new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getString("AD_KEY").equals(q.get("a"))) {
                ad = ads.getJSONObject(i);
            }
        }
        String joinKey = user + "&a=" + q.get("a");

        switch (path) {
            case "/nas/ow/json/app/AdList.json.asp": {
                if (app == null) {
                    return reply.put("r", result(-1));
                }
                JSONArray items = new JSONArray();
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject item = new JSONObject(ads.getJSONObject(i).toString());
                    String key = user + "&a=" + item.getString("AD_KEY");
                    if (joins.containsKey(key)) {
                        item.put("AD_JOIN_STATUS_ID", joins.get(key));
                    }
                    if (runs.contains(key)) {
                        item.put("IS_APP_RUN", true);
                    }
                    items.put(item);
                }
                return reply.put("r", result(0)).put("items", items);
            }
            case "/nas/ow/join.asp":
                if (ad == null) {
                    return reply.put("result", -1);
                }
                if (!joins.containsKey(joinKey)) {
                    joins.put(joinKey, 1);
                }
                return reply.put("result", 0).put("url", ad.getString("URL"));
            case "/nas/ow/click.asp":
                if (ad == null) {
                    return reply.put("result", -1);
                }
                runs.add(joinKey);
                return reply.put("result", 0);
            case "/nas/ow/json/app/AdInfo.json.asp":
                if (ad == null) {
                    return reply.put("r", result(-1));
                }
                return reply.put("r", result(0)).put("info", new JSONObject().put("DESCRIPTION", ad.getString("DESCRIPTION")));
            case "/nas/ow/json/InstallCheckList.json.asp": {
                JSONArray items = new JSONArray();
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject item = ads.getJSONObject(i);
                    if (Integer.valueOf(1).equals(joins.get(user + "&a=" + item.getString("AD_KEY")))) {
                        items.put(new JSONObject().put("PACKAGE_ID", item.getString("PACKAGE_ID"))
                                .put("AD_KEY", item.getString("AD_KEY")));
                    }
                }
                return reply.put("curl", self + "/nas/ow/conversion.asp?" + user).put("items", items);
            }
            case "/nas/ow/conversion.asp":
                if (ad == null) {
                    return reply.put("result", -1);
                }
                joins.put(joinKey, 2);
                return reply.put("result", 0);
            default:
                return null;
        }
    }

    private JSONObject ppi(String call, Map<String, String> q) throws Exception {
        JSONObject ppi = data.getJSONObject("ppi");
        JSONArray records = ppi.getJSONArray("items");
        String appId = q.get("app_id");

        if (call.equals("list") || call.equals("rewards")) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = new JSONObject(records.getJSONObject(i).toString());
                String id = item.getString("app_id");
                Long rewarded = null;
                for (String kind : new String[] {"attend", "install", "video"}) {
                    Long time = ppiEvents.get(id + "/" + kind);
                    rewarded = (time != null) ? time : rewarded;
                }
                item.put("clck_dt", ppiEvents.containsKey(id + "/click") ? ppiEvents.get(id + "/click") : 0);
                item.put("actn_dt", (rewarded != null) ? rewarded : 0);
                if (call.equals("list") || rewarded != null) {
                    items.put(item);
                }
            }
            return new JSONObject().put("hdr_msg", ppi.getString("header")).put("items", items);
        }

        boolean known = false;
        for (int i = 0; i < records.length(); i++) {
            known |= records.getJSONObject(i).getString("app_id").equals(appId);
        }
        if (!known) {
            return new JSONObject().put("ret", 1);
        }
        long now = System.currentTimeMillis();
        switch (call) {
            case "click":
            case "join":
                ppiEvents.put(appId + "/" + call, now);
                break;
            case "reward":
                String kind = q.get("kind");
                if (ppiEvents.containsKey(appId + "/" + kind)) {
                    return new JSONObject().put("ret", 3);
                }
                if (!ppiEvents.containsKey(appId + (kind.equals("install") ? "/click" : "/join"))) {
                    return new JSONObject().put("ret", 4);
                }
                ppiEvents.put(appId + "/" + kind, now);
                break;
            default:
                break;
        }
        return new JSONObject().put("ret", 0);
    }

    private static JSONObject result(int code) throws Exception {
        return new JSONObject().put("c", code);
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, byte[] body) throws Exception {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
