// Stand-in for the ObroRio ad server that the app's offer-wall SDK (com.obrorio.android) talks
// to. It serves, on 127.0.0.1 with a free port, the default, app and user configs (the app config
// has an "Rofferwall" placement whose flow is the web offer wall, and the "rewards" flow with
// its ack url), the message channel the SDK polls, the offer-wall page, the issued rewards the
// page reports, and the rewards ack (body "1"). Point the SDK at it with the system property
// obrorio.config.url = configUrl().
package com.obrorio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    private final HttpServer server;
    private final String base;
    private final Map<String, JSONArray> channel = new HashMap<String, JSONArray>();
    private final Map<String, JSONArray> issued = new HashMap<String, JSONArray>();
    private final List<String> acks = new ArrayList<String>();
    private long nextCompletionId = 1000;

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        server.start();
    }

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String configUrl() {
        return base + "/config/default";
    }

    /**
     * Issues a reward to the user: announces a new completion on the user's channel
     * ("rewards_available") and keeps the reward for the offer-wall page to report.
     */
    public synchronized void issueReward(String sid, String rewardId, int amount) throws JSONException {
        String completionId = Long.toString(nextCompletionId++);
        messagesOf(channel, sid).put(new JSONObject().put("name", "rewards_available")
                .put("json", new JSONObject().put("completion_ids", new JSONObject().put(completionId, "e"))));
        messagesOf(issued, sid).put(new JSONObject().put("reward_id", rewardId).put("amount", amount)
                .put("completion_ids", completionId));
    }

    /** The completion ids acknowledged so far, one entry per ack. */
    public synchronized List<String> getAcks() {
        return new ArrayList<String>(acks);
    }

    private static JSONArray messagesOf(Map<String, JSONArray> map, String sid) {
        JSONArray list = map.get(sid);
        if (list == null) {
            list = new JSONArray();
            map.put(sid, list);
        }
        return list;
    }

    private static JSONObject url(String url, String... info) throws JSONException {
        return new JSONObject().put("url", url).put("url_info", new JSONArray(java.util.Arrays.asList(info)));
    }

    private JSONObject wallFlow(String vic) throws JSONException {
        return new JSONObject().put("container", "fullscreen").put("vic", vic).put("ttl", 60)
                .put("container_config", new JSONObject().put("urls", new JSONObject()
                        .put("flow", url(base + "/wall", "sid", "app_id"))
                        .put("ack", url(base + "/ack", "sid", "completions"))));
    }

    private synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String sid = query.containsKey("sid") ? query.get("sid") : "";
        String type = "application/json";
        String body;
        if (path.equals("/config/default")) {
            body = new JSONObject().put("ttl", 60)
                    .put("urls", new JSONObject()
                            .put("default_config", url(base + "/config/default", "system", "device_ids", "user", "app"))
                            .put("app_config", url(base + "/config/app", "app", "sid"))
                            .put("user_config", url(base + "/config/user", "sid")))
                    .put("combus_config", new JSONObject().put("url", base + "/combus").put("poll_interval", 1))
                    .put("download", new JSONObject().put("retry_initial_delay", 1.0).put("retry_coefficient", 2.0)
                            .put("retry_max_delay", 5).put("retry_max_count", -1).put("timeout", 10)).toString();
        } else if (path.equals("/config/app")) {
            body = new JSONObject().put("ttl", 60).put("events", new JSONObject()
                    .put("Rofferwall", new JSONObject().put("auto_update_status_delay", 100)
                            .put("flows", new JSONObject().put("wall", wallFlow("wall"))))
                    .put("Rvideo", new JSONObject().put("flows", new JSONObject().put("video1", new JSONObject()
                            .put("container", "adcolony").put("vic", "video1").put("ttl", 60)
                            .put("third_party_sdks", new JSONObject().put("adcolony",
                                    new JSONObject().put("zone_id", "vz1").put("app_id", "app1"))))))
                    .put("rewards", new JSONObject().put("auto_update_status_delay", 100)
                            .put("flows", new JSONObject().put("__default_flow__", wallFlow("rewards"))))).toString();
        } else if (path.equals("/config/user")) {
            body = new JSONObject().put("ttl", 60).toString();
        } else if (path.equals("/combus")) {
            JSONArray messages = messagesOf(channel, sid);
            channel.remove(sid);
            body = messages.toString();
        } else if (path.equals("/rewards")) {
            JSONArray rewards = messagesOf(issued, sid);
            issued.remove(sid);
            if (rewards.length() == 0) {
                rewards.put(new JSONObject().put("reward_id", "__NO_REWARDS__"));
            }
            body = new JSONObject().put("rewards", rewards).toString();
        } else if (path.equals("/ack")) {
            acks.add(query.containsKey("completions") ? query.get("completions") : "");
            type = "text/plain";
            body = "1";
        } else if (path.equals("/wall")) {
            type = "text/html";
            body = "<html><body><h1>Offers</h1><script>"
                    + "var r = new XMLHttpRequest(); r.open('GET', '/rewards?sid=" + sid + "', false); r.send();"
                    + "obrorio.issued(r.responseText);</script>"
                    + "<button onclick='obrorio.close()'>Close</button></body></html>";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
