/*
 * Offer endpoints of the backend stand-in (see BackendServer): the offer list and detail from the
 * seed offers, accepting and finishing an offer (protobuf OfferParams), and the daily sign bonus.
 * A finish or a sign credits the account (Store.credit).
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.dratazo.proto.Params;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class OfferRoutes {
    /** Offer ids each account has accepted, and those it has been paid for. */
    private final Map<Long, Set<Integer>> accepted = new HashMap<Long, Set<Integer>>();
    private final Map<Long, Set<Integer>> finished = new HashMap<Long, Set<Integer>>();
    /** The day each account last took its daily sign bonus. */
    private final Map<Long, LocalDate> signed = new HashMap<Long, LocalDate>();

    static void register(BackendServer server) {
        OfferRoutes routes = new OfferRoutes();
        server.route("GET", "/api/v1/offers", Payload.JSON, OfferRoutes::offers);
        server.route("GET", "/api/v1/offer/(\\d+)", Payload.JSON, OfferRoutes::detail);
        server.route("POST", "/api/v1/offer/(\\d+)/accept", Payload.BYTES, routes::accept);
        server.route("POST", "/api/v1/offer/(\\d+)/finish", Payload.BYTES, routes::finish);
        server.route("POST", "/api/v2/task/daily_sign", Payload.JSON, routes::dailySign);
    }

    static JsonObject offer(Store store, int id) {
        for (JsonElement e : store.seed("offers").getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The seed offers of offer type `pm` (all for 0), `count` per 1-based `page`. */
    static Reply offers(Call call) {
        int pm = call.num("pm", 0);
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : call.store.seed("offers").getAsJsonArray()) {
            if (pm == 0 || e.getAsJsonObject().get("offer_type").getAsInt() == pm) {
                all.add(e.getAsJsonObject());
            }
        }
        int page = Math.max(1, call.num("page", 1));
        int count = Math.max(1, call.num("count", 20));
        int from = Math.min(all.size(), (page - 1) * count);
        return Reply.ok(ContentRoutes.page(all.size(), page, all.subList(from, Math.min(all.size(), from + count))));
    }

    static Reply detail(Call call) {
        JsonObject offer = offer(call.store, Integer.parseInt(call.path.group(1)));
        return offer == null ? Reply.fail(404, 404, "no such offer") : Reply.ok(offer);
    }

    /** The account and offer of an accept/finish, or the failure to answer. */
    private static Object target(Call call, Params.OfferParams p) {
        if (!BackendServer.signed(p.getA(), p.getB(), p.getC())) {
            return Reply.fail(400, 1, "invalid signature");
        }
        JsonObject user = call.store.findAccount(p.getImei(), p.getAnid());
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        JsonObject offer = offer(call.store, Integer.parseInt(call.path.group(1)));
        if (offer == null || p.getOfferId() != offer.get("id").getAsInt()) {
            return Reply.fail(404, 404, "no such offer");
        }
        return new JsonObject[] {user, offer};
    }

    private static Set<Integer> of(Map<Long, Set<Integer>> map, JsonObject user) {
        return map.computeIfAbsent(user.get("id").getAsLong(), k -> new HashSet<Integer>());
    }

    Reply accept(Call call) throws Exception {
        Object t = target(call, Params.OfferParams.parseFrom(call.bytes));
        if (t instanceof Reply) {
            return (Reply) t;
        }
        JsonObject[] uo = (JsonObject[]) t;
        of(accepted, uo[0]).add(uo[1].get("id").getAsInt());
        return Reply.ok(null);
    }

    /** Pays an accepted offer once: its price goes to the account. */
    Reply finish(Call call) throws Exception {
        Object t = target(call, Params.OfferParams.parseFrom(call.bytes));
        if (t instanceof Reply) {
            return (Reply) t;
        }
        JsonObject user = ((JsonObject[]) t)[0];
        JsonObject offer = ((JsonObject[]) t)[1];
        int id = offer.get("id").getAsInt();
        if (!of(accepted, user).contains(id)) {
            return Reply.fail(400, 1, "offer not accepted");
        }
        if (!of(finished, user).add(id)) {
            return Reply.fail(400, 2, "offer already finished");
        }
        int price = offer.get("price").getAsInt();
        call.store.credit(user, price, offer.getAsJsonObject("creative").get("title").getAsString());
        return Reply.ok(income(price));
    }

    /** One bonus a day per account; a second sign the same day is a 400. */
    Reply dailySign(Call call) {
        return dailyBonus(call, signed, "daily_sign_bonus", "Daily bonus", "already signed in today");
    }

    /** Credits the seed's bonus once a day per account; a second claim the same day is refused. */
    static Reply dailyBonus(Call call, Map<Long, LocalDate> days, String bonusKey, String title, String refusal) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        LocalDate today = LocalDate.now();
        if (today.equals(days.put(user.get("id").getAsLong(), today))) {
            return Reply.fail(400, 1, refusal);
        }
        int bonus = call.store.seed.get(bonusKey).getAsInt();
        call.store.credit(user, bonus, title);
        return Reply.ok(income(bonus));
    }

    static JsonObject income(int amount) {
        JsonObject o = new JsonObject();
        o.addProperty("income", amount);
        return o;
    }
}
