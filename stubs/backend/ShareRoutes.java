/*
 * Invite and share endpoints of the backend stand-in (see BackendServer): the account's invite
 * figures and link, that link as a QR code image (zxing), and the daily share bonus.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

class ShareRoutes {
    /** The day each account last took its daily share bonus. */
    private final Map<Long, LocalDate> shared = new HashMap<Long, LocalDate>();

    static void register(BackendServer server) {
        ShareRoutes routes = new ShareRoutes();
        server.route("GET", "/api/v1/inviter/info", Payload.JSON, ShareRoutes::info);
        server.route("GET", "/api/v1/inviter/qr_code", Payload.JSON, ShareRoutes::qrCode);
        server.route("POST", "/api/v2/task/daily_share", Payload.JSON, routes::dailyShare);
    }

    static String inviteUrl(Call call, JsonObject user) {
        return String.format(call.store.seed.get("invite_url").getAsString(), user.get("id").getAsLong());
    }

    /** The friends that named this account as their inviter (inviter/track counts them), each rewarded. */
    static Reply info(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        int count = user.has("invite_count") ? user.get("invite_count").getAsInt() : 0;
        int reward = call.store.seed.get("invite_reward").getAsInt();
        JsonObject info = new JsonObject();
        info.addProperty("invite_count", count);
        info.addProperty("total_rewards", count * reward);
        info.addProperty("invite_reward", reward);
        info.addProperty("invite_url", inviteUrl(call, user));
        return Reply.ok(info);
    }

    /** A PNG of the QR code of the account's invite link. */
    static Reply qrCode(Call call) throws Exception {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        BitMatrix matrix = new QRCodeWriter().encode(inviteUrl(call, user), BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                img.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.raw("image/png", out.toByteArray());
    }

    /** One bonus a day per account; a second share the same day is a 400. */
    Reply dailyShare(Call call) {
        return OfferRoutes.dailyBonus(call, shared, "daily_share_bonus", "Daily share bonus", "already shared today");
    }
}
