/*
 * Account endpoints of the backend stand-in (see BackendServer): register, info, update, inviter track.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.google.gson.JsonObject;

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
}
