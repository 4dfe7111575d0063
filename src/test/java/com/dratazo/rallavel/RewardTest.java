/*
 * Covers the reward catalogue and its redeem flow for a user who holds 700 points. The first flow
 * picks a country, is sent to fill in a PayPal account, redeems, and sees the pending record.
 * Later flows check the refusals for too few points, a malformed e-mail and the daily limit, and a
 * catalogue reload at another rate. The backend's seed data is changed in place to shape each
 * case. Balances are checked both on the backend record and in the app's cached user. The tall
 * screen qualifier leaves room for catalogue rows up to position 8 to exist as list children,
 * which tapReward needs.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.model.ExchangeGroup;
import com.dratazo.model.PageResult;
import com.dratazo.model.Withdrawal;
import com.dratazo.rallavel.adapter.RewardAdapter;
import com.dratazo.rallavel.adapter.RewardRecordAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pulltorefresh.PullToRefreshListView;
import com.rallavel.fun.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static com.dratazo.rallavel.SignInTest.enter;
import static com.dratazo.rallavel.SignInTest.log;
import static com.dratazo.rallavel.SignInTest.until;
import static com.dratazo.rallavel.SignInTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class RewardTest {
    JsonObject account;

    /** A new user whose account on the backend holds 700 points. */
    @Before
    public void setUp() throws Exception {
        account = SignInTest.newAccount();
        // Raises the balance on the backend, then fetches the status so the app's cached user also
        // shows 700 before any flow starts.
        account.addProperty("balance", "700");
        com.rallavel.control.UserManager.getInstance().fetchStatus(Start.app(), null);
        until(() -> "700".equals(user().balance));
    }

    /** Taps the catalogue row at that position (header 0; PayPal 1-3, Amazon 4-6, Google Play 7-8). */
    static void tapReward(Activity reward, int position) throws Exception {
        ListView list = (ListView) reward.findViewById(R.id.list_view);
        // Waits until the row has been laid out; the child index is the position minus the first
        // visible position.
        until(() -> list.getChildCount() > position);
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        Start.run(500);
    }

    static String customToast(Context context) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Searches the window manager's views newest first, so the latest custom toast with a
        // text_view wins. An empty string means none was found.
        for (int i = views.size() - 1; i >= 0; i--) {
            TextView text = (TextView) views.get(i).findViewById(R.id.text_view);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return "";
    }

    @Test
    public void pickCountryRedeemPaypalAndSeeItPending() throws Exception {
        // With no default country in the seed, OK stays disabled until a row is picked.
        SignInTest.server.store().seed.getAsJsonObject("countries").remove("default");
        Activity select = Start.launch(new Intent(Start.app(), CountrySelectActivity.class));
        View ok = select.findViewById(R.id.ok_button);
        assertFalse(ok.isEnabled());
        ListView countries = (ListView) select.findViewById(R.id.list);
        until(() -> countries.getChildCount() == 4);
        countries.performItemClick(countries.getChildAt(2), 2, 2); // Germany
        assertTrue(ok.isEnabled());
        ok.performClick();
        Start.run(500);
        assertEquals("DE", new AppPreferences(Start.app()).getCountryCode());

        // PayPal needs an account: the prompt leads to the profile editor, then to the redeem
        RewardActivity reward = Start.find(RewardActivity.class);
        // Row 3 is the PayPal $5 reward, and with no PayPal account yet it prompts the user to
        // fill one in.
        tapReward(reward, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.to_fill).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(reward).getNextStartedActivityForResult();
        Start.run(300);
        Activity editor = Start.find(EditActivity.class);
        ((TextView) editor.findViewById(R.id.edit_text)).setText("payer@example.com");
        editor.findViewById(R.id.ok_button).performClick();
        until(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result is handed back to the reward screen by hand, and the reward screen
        // then opens the exchange screen with the new account.
        shadowOf(reward).receiveResult(edit.intent, Activity.RESULT_OK, null);
        Start.run(500);

        Activity exchange = Start.find(ExchangeActivity.class);
        assertEquals("payer@example.com", ((TextView) exchange.findViewById(R.id.account_id)).getText().toString());
        exchange.findViewById(R.id.redeem_button).performClick();
        until(() -> exchange.findViewById(R.id.success_message) != null);
        // Trace: 700 minus 500 for the $5 redeem is 200, plus 10 gives 210.
        assertEquals("210", account.get("balance").getAsString()); // 10 of them for the PayPal newbie task
        until(() -> "210".equals(user().balance));
        // 210 divided by 100 leaves 2 whole dollars.
        assertEquals(2, user().convertible); // worth $2 at 100 points to the dollar

        exchange.findViewById(R.id.cool_button).performClick();
        // The right-hand header text opens the redeem history, where the new PayPal record shows
        // as Pending with its 500 points.
        reward.findViewById(R.id.right_text).performClick();
        Start.run(300);
        Activity details = Start.find(RewardDetailsActivity.class);
        until(() -> Start.texts(details).containsAll(List.of("PayPal cash $5", "payer@example.com", "500", "Pending")));

        // records that share their times sort without error
        PageResult<Withdrawal> page = new PageResult<>();
        page.items = new ArrayList<>();
        // Makes 32 records with times alternating between 0 and 1, so each record shares its time
        // with 15 others.
        for (int i = 0; i < 32; i++) {
            page.items.add(new Withdrawal());
            page.items.get(i).createdAt = i % 2;
        }
        new RewardRecordAdapter(details).setRecords(page);
    }

    @Test
    public void countriesWithNoListLeaveTheScreenOpen() throws Exception {
        JsonObject countries = SignInTest.server.store().seed.getAsJsonObject("countries");
        // The list is taken out so the countries call returns none, and it is put back once the
        // screen has handled the reply.
        JsonElement list = countries.remove("list");
        new AppPreferences(Start.app()).setCountryCode("DE");
        log.reset();
        Activity select = Start.launch(new Intent(Start.app(), CountrySelectActivity.class));
        until(() -> log.toString().contains("/api/v1/support_countries"));
        Start.run(300);
        countries.add("list", list);
        // With a country already chosen and no list returned, the screen stays open but hides its
        // OK button.
        assertEquals(View.GONE, select.findViewById(R.id.ok_button).getVisibility());
    }

    @Test
    public void redeemsBeyondTheBalanceTheAccountOrTheDailyLimitAreRefused() throws Exception {
        Activity reward = Start.launch(new Intent(Start.app(), RewardActivity.class));
        // Row 8 costs 1000 points against a balance of 700, so the app refuses with its own toast
        // view and opens no exchange screen.
        tapReward(reward, 8); // 1000 points
        assertEquals(reward.getString(R.string.no_enough_points), customToast(reward));
        assertNull(Start.find(ExchangeActivity.class));

        tapReward(reward, 5); // Amazon, 500 points
        Activity exchange = Start.find(ExchangeActivity.class);
        log.reset();
        enter(exchange, R.id.account_id, "buyer@example", R.id.redeem_button);
        assertEquals(exchange.getString(R.string.error_email_invalid_message), ShadowToast.getTextOfLatestToast());
        // The log was cleared before the entry, so the absence of an exchange request means the
        // address was refused in the app.
        assertFalse(log.toString(), log.toString().contains("/api/v1/exchange "));

        // Adds as many type-4 transactions dated now as the seed's daily limit allows, so the next
        // redeem goes over the limit.
        for (int i = SignInTest.server.store().seed.get("exchange_daily_limit").getAsInt(); i > 0; i--) {
            JsonObject done = new JsonObject();
            done.addProperty("type", 4);
            done.addProperty("created_at", System.currentTimeMillis());
            SignInTest.server.store().transactionsOf(account).add(done);
        }
        ((TextView) exchange.findViewById(R.id.account_id)).setText("buyer@example.com");
        exchange.findViewById(R.id.redeem_button).performClick();
        until(() -> "You have reached today's redeem limit".equals(customToast(exchange)));
        // The refused redeem leaves the balance at 700 and enables the button again for another
        // try.
        assertEquals("700", account.get("balance").getAsString());
        assertTrue(exchange.findViewById(R.id.redeem_button).isEnabled());

        // the catalogue loaded again at another rate: its reused rows show the new worth
        exchange.finish();
        ExchangeGroup catalog = new Gson().fromJson(SignInTest.server.store().seed.get("exchange_types"), ExchangeGroup.class);
        catalog.unit = 50;
        ListView list = (ListView) reward.findViewById(R.id.list_view);
        ((RewardAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).loadCatalog(catalog);
        Start.run(300);
        assertEquals("50", ((TextView) list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.reward)).getText().toString());
    }
}
