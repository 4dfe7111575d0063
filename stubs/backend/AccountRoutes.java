/*
 * Account endpoints of the backend stand-in (see BackendServer): register, info, update, inviter track,
 * avatar upload (the uploaded images are served back at their URLs).
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class AccountRoutes {
    /** Keys every params set carries besides the fields themselves. */
    static final List<String> BASE_KEYS = Arrays.asList("imei", "anid", "vc", "a", "b", "c");
    /** Fields the profile editor posts that take an e-mail address; it also posts nickname and
     * avatar (an uploaded image's URL), the referrer service chn (the install channel). */
    static final List<String> EMAIL_FIELDS = Arrays.asList("email", "facebook_id", "amazon_id",
            "google_id", "paypal_id");

    static void register(BackendServer server) {
        server.route("POST", "/api/v2/account/register", Payload.JSON, AccountRoutes::registerAccount);
        server.route("GET", "/api/v1/account/info", Payload.JSON, AccountRoutes::info);
        server.route("POST", "/api/v1/account/update", Payload.JSON, AccountRoutes::update);
        server.route("POST", "/api/v1/inviter/track", Payload.JSON, AccountRoutes::trackInviter);
        server.route("POST", "/api/v1/account/upload_avatar", Payload.JSON, AccountRoutes::uploadAvatar);
        server.route("GET", "/avatars/([0-9]+_[0-9]+\\.png)", Payload.NONE, AccountRoutes::avatar);
    }

    /** One account per device: a new one the first time, the same one after. */
    static Reply registerAccount(Call call) {
        String imei = call.str("imei");
        String anid = call.str("anid");
        if (imei.isEmpty() && anid.isEmpty()) {
            return Reply.fail(403, 102, "device id missing");
        }
        JsonObject user = call.account();
        if (user == null) {
            user = call.store.createAccount(imei, anid);
            BackendServer.log("new account " + user.get("id") + " for imei=" + imei + " anid=" + anid);
        } else {
            call.store.linkDevice(user, imei, anid);
        }
        return Reply.ok(user.deepCopy());
    }

    static Reply info(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        return Reply.ok(user.deepCopy());
    }

    /** Stores the posted fields, all or none: an unknown field or a bad value is a 400. */
    static Reply update(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        for (Map.Entry<String, com.google.gson.JsonElement> e : call.params.entrySet()) {
            String key = e.getKey();
            String value = call.str(key).trim();
            if (BASE_KEYS.contains(key)) {
                continue;
            }
            if (EMAIL_FIELDS.contains(key)) {
                if (!value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || value.length() > 64) {
                    return Reply.fail(400, 1, "Invalid e-mail address: " + value);
                }
            } else if ("nickname".equals(key)) {
                if (value.isEmpty() || value.length() > 40) {
                    return Reply.fail(400, 1, "A nickname has 1 to 40 characters");
                }
            } else if ("avatar".equals(key)) {
                if (!value.matches("https?://\\S+")) {
                    return Reply.fail(400, 1, "Invalid avatar address");
                }
            } else if (!"chn".equals(key) || value.isEmpty()) {
                return Reply.fail(400, 1, "Cannot update " + key);
            }
        }
        for (String key : call.params.keySet()) {
            if (!BASE_KEYS.contains(key)) {
                user.addProperty(key, call.str(key).trim());
            }
        }
        call.store.payNewbieTasks(user);
        return Reply.ok(user.deepCopy());
    }

    /** Links the account to the inviter whose id is `uid`; the inviter's invite_count grows and it earns the invite reward. */
    static Reply trackInviter(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        JsonObject inviter = call.store.findAccountById(call.str("uid"));
        if (inviter == null) {
            return Reply.fail(400, 1, "No user has the id " + call.str("uid"));
        }
        user.addProperty("inviter_id", call.str("uid"));
        inviter.addProperty("invite_count", (inviter.has("invite_count") ? inviter.get("invite_count").getAsInt() : 0) + 1);
        call.store.credit(inviter, call.store.seed.get("invite_reward").getAsInt(), "Invite reward");
        return Reply.ok(null);
    }

    /**
     * Keeps the PNG or JPEG of the multipart part "avatar" and answers the account with the URL
     * it is served at; the app then stores that URL through account/update.
     */
    static Reply uploadAvatar(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] image = type == null || !type.contains("boundary=") ? null
                : part((byte[]) call.exchange.getAttribute("body"), type.substring(type.indexOf("boundary=") + 9), "avatar");
        if (image == null || image.length < 4 || !(image[0] == (byte) 0x89 && image[1] == 'P'
                || image[0] == (byte) 0xFF && image[1] == (byte) 0xD8)) {
            return Reply.fail(400, 1, "No avatar image");
        }
        String name = user.get("id").getAsString() + "_" + call.store.files.size() + ".png";
        call.store.files.put(name, image);
        JsonObject answer = user.deepCopy();
        answer.addProperty("avatar", "http://" + call.exchange.getRequestHeaders().getFirst("Host") + "/avatars/" + name);
        return Reply.ok(answer);
    }

    static Reply avatar(Call call) {
        byte[] image = call.store.files.get(call.path.group(1));
        return image == null ? Reply.fail(404, 404, "not found") : Reply.raw("image/png", image);
    }

    /** The content of the multipart/form-data part with that name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int start = part.indexOf("\r\n\r\n");
            if (start > 0 && part.substring(0, start).contains("name=\"" + name + "\"") && part.endsWith("\r\n")) {
                return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
