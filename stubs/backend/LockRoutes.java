/*
 * Lock-screen endpoints of the backend stand-in (see BackendServer): the screen ads (the seed
 * offers), the slide-right bonus, and the lock-screen guide's status and step rewards (seed
 * guide_rewards, each paid once; the steps done are kept in the account's "guide_steps").
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class LockRoutes {
    static void register(BackendServer server) {
        server.route("GET", "/api/v1/screen_ads", Payload.JSON, LockRoutes::screenAds);
        server.route("POST", "/api/v1/task/slide_right", Payload.JSON, LockRoutes::slideRight);
        server.route("GET", "/api/v1/newbie/guide_status", Payload.JSON, LockRoutes::guideStatus);
        server.route("POST", "/api/v1/newbie/finish_guide", Payload.JSON, LockRoutes::finishGuide);
    }

    /** The first `count` seed offers. */
    static Reply screenAds(Call call) {
        JsonArray offers = call.store.seed("offers").getAsJsonArray();
        JsonArray ads = new JsonArray();
        for (int i = 0; i < offers.size() && i < call.num("count", offers.size()); i++) {
            ads.add(offers.get(i));
        }
        return Reply.ok(ads);
    }

    /** Each slide right pays the seed's slide_right_bonus; the answer is that amount. */
    static Reply slideRight(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        int bonus = call.store.seed.get("slide_right_bonus").getAsInt();
        call.store.credit(user, bonus, "Lock screen");
        return Reply.ok(new JsonPrimitive(bonus));
    }

    static JsonArray stepsDone(JsonObject user) {
        if (!user.has("guide_steps")) {
            user.add("guide_steps", new JsonArray());
        }
        return user.getAsJsonArray("guide_steps");
    }

    /** The step rewards, finished once every step has been paid. */
    static Reply guideStatus(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        JsonArray rewards = call.store.seed("guide_rewards").getAsJsonArray();
        JsonObject status = new JsonObject();
        status.addProperty("finished", stepsDone(user).size() >= rewards.size());
        status.add("list", rewards);
        return Reply.ok(status);
    }

    /** Pays a step's reward once; a step already paid is a 400 with status 3. */
    static Reply finishGuide(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        int step = call.num("step", 0);
        for (JsonElement e : call.store.seed("guide_rewards").getAsJsonArray()) {
            if (e.getAsJsonObject().get("step").getAsInt() == step) {
                if (stepsDone(user).contains(new JsonPrimitive(step))) {
                    return Reply.fail(400, 3, "guide step already done");
                }
                stepsDone(user).add(step);
                int reward = e.getAsJsonObject().get("reward").getAsInt();
                call.store.credit(user, reward, "Lock screen guide");
                return Reply.ok(OfferRoutes.income(reward));
            }
        }
        return Reply.fail(400, 1, "no such guide step");
    }
}
