/*
 * Content endpoints of the backend stand-in (see BackendServer): preset, home tasks, banners,
 * app update, notifications, newbie tasks, and plain placeholder images for the seed's image URLs.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

class ContentRoutes {
    static void register(BackendServer server) {
        server.route("GET", "/api/v1/preset", Payload.JSON, call -> Reply.ok(call.store.seed("preset")));
        server.route("GET", "/api/v1/index_tasks", Payload.JSON, call -> Reply.ok(call.store.seed("index_tasks")));
        server.route("GET", "/api/v1/banners", Payload.JSON, call -> Reply.ok(call.store.seed("banners")));
        server.route("GET", "/api/v1/app_update", Payload.JSON, call -> Reply.ok(call.store.seed("app_update")));
        server.route("GET", "/api/v1/notifications", Payload.JSON, ContentRoutes::notifications);
        server.route("GET", "/api/v1/notification/newest", Payload.JSON, ContentRoutes::newest);
        server.route("POST", "/api/v1/notification/mark_as_read", Payload.JSON, ContentRoutes::markRead);
        server.route("GET", "/api/v1/newbie/status", Payload.JSON, ContentRoutes::newbieStatus);
        server.route("GET", "/img/(\\w+)\\.png", Payload.NONE, ContentRoutes::image);
    }

    static JsonObject page(int total, int page, List<JsonObject> items) {
        JsonObject result = new JsonObject();
        result.addProperty("total_count", total);
        result.addProperty("total_price", 0);
        result.addProperty("page", page);
        result.add("list", Store.array(items));
        return result;
    }

    /** Oldest first, as /newest too (the app pops up the last unread one), `count` per 1-based `page`. */
    static Reply notifications(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        List<JsonObject> all = new ArrayList<JsonObject>(call.store.notificationsOf(user));
        int page = Math.max(1, call.num("page", 1));
        int count = Math.max(1, call.num("count", 20));
        int from = Math.min(all.size(), (page - 1) * count);
        return Reply.ok(page(all.size(), page, all.subList(from, Math.min(all.size(), from + count))));
    }

    /** The first `count` notifications newer than `nid`; total_count counts all newer ones. */
    static Reply newest(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        long nid = Long.parseLong(call.str("nid").isEmpty() ? "0" : call.str("nid"));
        List<JsonObject> newer = new ArrayList<JsonObject>();
        for (JsonObject n : call.store.notificationsOf(user)) {
            if (n.get("id").getAsLong() > nid) {
                newer.add(n);
            }
        }
        int count = Math.max(1, call.num("count", 20));
        return Reply.ok(page(newer.size(), 1, newer.subList(0, Math.min(count, newer.size()))));
    }

    static Reply markRead(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        List<String> ids = Arrays.asList(call.str("nids").split(","));
        for (JsonObject n : call.store.notificationsOf(user)) {
            if (ids.contains(n.get("id").getAsString())) {
                n.addProperty("status", 1);
            }
        }
        return Reply.ok(null);
    }

    /** A newbie task is done (status 1) once the account field it names is filled in. */
    static Reply newbieStatus(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        JsonArray list = new JsonArray();
        boolean allDone = true;
        for (JsonElement e : call.store.seed("newbie_tasks").getAsJsonArray()) {
            JsonObject task = e.getAsJsonObject();
            boolean done = Store.newbieTaskDone(user, task);
            task.remove("field");
            task.addProperty("status", done ? 1 : 0);
            allDone &= done;
            list.add(task);
        }
        JsonObject progress = new JsonObject();
        progress.addProperty("finished", allDone ? 1 : 0);
        progress.add("list", list);
        return Reply.ok(progress);
    }

    /** A plain one-colour square, its colour taken from the image's name. */
    static Reply image(Call call) throws Exception {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((call.path.group(1).hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.raw("image/png", out.toByteArray());
    }
}
