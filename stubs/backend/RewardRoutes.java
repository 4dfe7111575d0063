/*
 * Reward endpoints of the backend stand-in (see BackendServer): the supported countries and the
 * reward catalogue from the seed, a redeem (protobuf ExchangeParams) that debits the balance and
 * records a pending withdrawal (transaction type 4), and the transaction history by type.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.dratazo.proto.Params;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

class RewardRoutes {
    static void register(BackendServer server) {
        server.route("GET", "/api/v1/support_countries", Payload.JSON, call -> Reply.ok(call.store.seed("countries")));
        server.route("GET", "/api/v1/exchange/types", Payload.JSON, call -> Reply.ok(call.store.seed("exchange_types")));
        server.route("POST", "/api/v1/exchange", Payload.BYTES, RewardRoutes::exchange);
        server.route("GET", "/api/v1/transactions", Payload.JSON, RewardRoutes::transactions);
    }

    /**
     * A redeem of one catalogue reward: the amount must be its price in points and within the
     * balance, the account an e-mail address, and the account under its daily limit (403, 201).
     */
    static Reply exchange(Call call) throws Exception {
        Params.ExchangeParams p = Params.ExchangeParams.parseFrom(call.bytes);
        if (!BackendServer.signed(p.getA(), p.getB(), p.getC())) {
            return Reply.fail(400, 1, "invalid signature");
        }
        JsonObject user = call.store.findAccount(p.getImei(), p.getAnid());
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        JsonObject catalogue = call.store.seed("exchange_types").getAsJsonObject();
        JsonObject type = null;
        int price = -1;
        for (JsonElement t : catalogue.getAsJsonArray("list")) {
            for (JsonElement r : t.getAsJsonObject().getAsJsonArray("rewards")) {
                if (t.getAsJsonObject().get("exchange_type").getAsInt() == p.getEt()
                        && r.getAsJsonObject().get("sku").getAsString().equals(p.getSku())) {
                    type = t.getAsJsonObject();
                    price = r.getAsJsonObject().get("price").getAsInt();
                }
            }
        }
        if (type == null || p.getAmount() != price * catalogue.get("unit").getAsInt()) {
            return Reply.fail(400, 1, "No such reward");
        }
        if (!p.getEa().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.fail(400, 1, "Invalid account: " + p.getEa());
        }
        long balance = Long.parseLong(user.get("balance").getAsString());
        if (balance < p.getAmount()) {
            return Reply.fail(400, 2, "Not enough points");
        }
        int limit = call.store.seed.get("exchange_daily_limit").getAsInt();
        if (today(call.store, user, 4) >= limit) {
            return Reply.fail(403, 201, "You have reached today's redeem limit");
        }
        call.store.setBalance(user, balance - p.getAmount());
        JsonObject withdrawal = new JsonObject();
        withdrawal.addProperty("type", 4);
        withdrawal.addProperty("exchange_type", p.getEt());
        withdrawal.addProperty("account_id", p.getEa());
        withdrawal.addProperty("amount", p.getAmount());
        withdrawal.addProperty("status", 0);
        withdrawal.addProperty("created_at", System.currentTimeMillis());
        withdrawal.addProperty("title", type.get("desc").getAsString());
        withdrawal.addProperty("icon_url", type.get("icon_url").getAsString());
        withdrawal.addProperty("price", price);
        call.store.transactionsOf(user).add(withdrawal);
        JsonObject info = new JsonObject();
        info.addProperty("price", price);
        return Reply.ok(info);
    }

    /** How many transactions of that type the account made today. */
    static int today(Store store, JsonObject user, int type) {
        int n = 0;
        for (JsonObject t : store.transactionsOf(user)) {
            LocalDate day = Instant.ofEpochMilli(t.get("created_at").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
            if (t.get("type").getAsInt() == type && day.equals(LocalDate.now())) {
                n++;
            }
        }
        return n;
    }

    /** The account's transactions of `type`, newest first, `count` per 1-based `page`. */
    static Reply transactions(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        int type = call.num("type", 0);
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonObject t : call.store.transactionsOf(user)) {
            if (t.get("type").getAsInt() == type) {
                all.add(0, t);
            }
        }
        int page = Math.max(1, call.num("page", 1));
        int count = Math.max(1, call.num("count", 10));
        int from = Math.min(all.size(), (page - 1) * count);
        return Reply.ok(ContentRoutes.page(all.size(), page, all.subList(from, Math.min(all.size(), from + count))));
    }
}
