/*
 * In-memory state of the backend stand-in (see BackendServer): the seed data read from
 * stubs/backend/seed.json, the accounts by device, and each account's notifications,
 * transactions and paid newbie tasks.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    /** Seed data; "{base}" in its text stands for the server's own address. */
    public final JsonObject seed;
    private final Map<String, JsonObject> accountsByDevice = new HashMap<String, JsonObject>();
    private final Map<Long, List<JsonObject>> notifications = new HashMap<Long, List<JsonObject>>();
    private final Map<Long, List<JsonObject>> transactions = new HashMap<Long, List<JsonObject>>();
    /** "account-id field" of each newbie task already paid. */
    private final Set<String> newbiePaid = new HashSet<String>();
    /** Uploaded files (avatars) by name. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private long nextAccountId;
    private long nextNotificationId = 1;

    Store(String baseUrl) throws IOException {
        String path = System.getProperty("rallavel.backend.seed", "stubs/backend/seed.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        seed = JsonParser.parseString(text.replace("{base}", baseUrl)).getAsJsonObject();
        nextAccountId = seed.get("first_account_id").getAsLong();
    }

    /** A deep copy of a seed entry, so answers never hand out the seed itself. */
    public JsonElement seed(String key) {
        return seed.get(key).deepCopy();
    }

    public JsonObject findAccount(String imei, String anid) {
        JsonObject account = imei.isEmpty() ? null : accountsByDevice.get("imei:" + imei);
        return account != null || anid.isEmpty() ? account : accountsByDevice.get("anid:" + anid);
    }

    public JsonObject findAccountById(String id) {
        for (JsonObject account : accountsByDevice.values()) {
            if (account.get("id").getAsString().equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** Makes a new account with a zero balance for a device, known by both of its ids. */
    public JsonObject createAccount(String imei, String anid) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextAccountId++);
        for (String key : new String[] {"nickname", "avatar", "email", "paypal_id", "facebook_id",
                "google_id", "inviter_id"}) {
            user.addProperty(key, "");
        }
        user.addProperty("balance", "0");
        user.addProperty("convertible", 0L);
        user.addProperty("total_revenue", 0L);
        user.addProperty("today_revenue", 0L);
        user.addProperty("is_verified", false);
        linkDevice(user, imei, anid);
        for (JsonElement n : seed("welcome_notifications").getAsJsonArray()) {
            addNotification(user, n.getAsJsonObject());
        }
        return user;
    }

    public void linkDevice(JsonObject user, String imei, String anid) {
        if (!imei.isEmpty()) {
            accountsByDevice.put("imei:" + imei, user);
        }
        if (!anid.isEmpty()) {
            accountsByDevice.put("anid:" + anid, user);
        }
    }

    /** Gives the notification the next id, an unread status and the current time, and keeps it. */
    public JsonObject addNotification(JsonObject user, JsonObject n) {
        n.addProperty("id", nextNotificationId++);
        n.addProperty("status", 0);
        n.addProperty("created_at", System.currentTimeMillis());
        notificationsOf(user).add(n);
        return n;
    }

    /** The account's notifications, oldest (lowest id) first. */
    public List<JsonObject> notificationsOf(JsonObject user) {
        long id = user.get("id").getAsLong();
        List<JsonObject> list = notifications.get(id);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            notifications.put(id, list);
        }
        return list;
    }

    /** The account's transactions (type 11 income, ...), oldest first. */
    public List<JsonObject> transactionsOf(JsonObject user) {
        long id = user.get("id").getAsLong();
        List<JsonObject> list = transactions.get(id);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            transactions.put(id, list);
        }
        return list;
    }

    /**
     * Credits points to the account: its balance and revenue grow, an income transaction (type 11)
     * is recorded and a reward notification (notify_type 2, popping up) tells the user.
     */
    public void credit(JsonObject user, int amount, String title) {
        setBalance(user, Long.parseLong(user.get("balance").getAsString()) + amount);
        user.addProperty("total_revenue", user.get("total_revenue").getAsLong() + amount);
        user.addProperty("today_revenue", user.get("today_revenue").getAsLong() + amount);
        JsonObject income = new JsonObject();
        income.addProperty("type", 11);
        income.addProperty("title", title);
        income.addProperty("amount", amount);
        income.addProperty("price", amount);
        income.addProperty("status", 1);
        income.addProperty("created_at", System.currentTimeMillis());
        transactionsOf(user).add(income);
        JsonObject n = new JsonObject();
        n.addProperty("notify_type", 2);
        n.addProperty("show_type", 2);
        n.addProperty("title", title);
        n.addProperty("content", "You earned " + amount + " points: " + title);
        JsonObject extend = new JsonObject();
        extend.addProperty("type", 0);
        extend.addProperty("code", "");
        extend.addProperty("amount", amount);
        extend.addProperty("expiration", 0);
        extend.addProperty("pin", "");
        n.add("extend", extend);
        addNotification(user, n);
    }

    /** Sets the balance and what it is worth, in whole dollars at the catalogue's points per dollar. */
    public void setBalance(JsonObject user, long balance) {
        user.addProperty("balance", String.valueOf(balance));
        user.addProperty("convertible", balance / seed.getAsJsonObject("exchange_types").get("unit").getAsLong());
    }

    /** A newbie task is done once the account field it names is filled in. */
    public static boolean newbieTaskDone(JsonObject user, JsonObject task) {
        JsonElement value = user.get(task.get("field").getAsString());
        return value != null && !value.getAsString().isEmpty() && !"false".equals(value.getAsString());
    }

    /** Credits each newbie task's reward once, when the task has become done. */
    public void payNewbieTasks(JsonObject user) {
        for (JsonElement e : seed("newbie_tasks").getAsJsonArray()) {
            JsonObject task = e.getAsJsonObject();
            if (newbieTaskDone(user, task) && newbiePaid.add(user.get("id").getAsString() + " " + task.get("field").getAsString())) {
                credit(user, task.get("reward").getAsInt(), task.get("title").getAsString());
            }
        }
    }

    public static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o.deepCopy());
        }
        return a;
    }
}
