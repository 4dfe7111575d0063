/*
 * Verification endpoints of the backend stand-in (see BackendServer): an e-mail code, whose mail
 * is a line in the server's log, and the Facebook and Google sign-ins, which link the provider id.
 * Each success marks the account verified.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Payload;
import backend.BackendServer.Reply;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

class VerifyRoutes {
    /** The address and code last sent to each account, until it is used. */
    private final Map<Long, String[]> sent = new HashMap<Long, String[]>();
    private final SecureRandom random = new SecureRandom();

    static void register(BackendServer server) {
        VerifyRoutes routes = new VerifyRoutes();
        server.route("POST", "/api/v1/account/send_verification_email", Payload.JSON, routes::send);
        server.route("POST", "/api/v1/account/verify_email_code", Payload.JSON, routes::verify);
        server.route("POST", "/api/v1/account/sso_login/facebook", Payload.JSON,
                call -> ssoLogin(call, "facebook_id"));
        server.route("POST", "/api/v1/account/sso_login/google_plus", Payload.JSON,
                call -> ssoLogin(call, "google_id"));
    }

    /** A new six-digit code for the address; a second send replaces the first. */
    Reply send(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        String email = call.str("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 64) {
            return Reply.fail(400, 1, "Invalid e-mail address: " + email);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        sent.put(user.get("id").getAsLong(), new String[] {email, code});
        BackendServer.log("mail to " + email + ": your verification code is " + code);
        return Reply.ok(null);
    }

    /** The code last sent to that address verifies it, once. */
    Reply verify(Call call) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        String[] mail = sent.get(user.get("id").getAsLong());
        if (mail == null || !mail[0].equals(call.str("email").trim()) || !mail[1].equals(call.str("code").trim())) {
            return Reply.fail(400, 1, "The verification code is wrong");
        }
        sent.remove(user.get("id").getAsLong());
        user.addProperty("email", mail[0]);
        user.addProperty("is_verified", true);
        call.store.payNewbieTasks(user);
        return Reply.ok(null);
    }

    /** Links the provider's account id (field) to the account; a missing id or token is refused. */
    static Reply ssoLogin(Call call, String field) {
        JsonObject user = call.account();
        if (user == null) {
            return Reply.fail(403, 101, "account not registered");
        }
        if (call.str("uid").isEmpty() || call.str("token").isEmpty()) {
            return Reply.fail(400, 1, "Sign-in failed: no account or token");
        }
        user.addProperty(field, call.str("uid"));
        user.addProperty("is_verified", true);
        call.store.payNewbieTasks(user);
        return Reply.ok(null);
    }
}
