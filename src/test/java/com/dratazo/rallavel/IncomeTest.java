/*
 * Checks the income history and invite screens for an account created before each test, on a tall
 * 360×2000 dp screen. The income test seeds twelve credits with staggered times, then uses
 * synthetic touches on PullToRefreshListView to load a second page, refresh, and refresh again
 * while a page load may be pending. The invite tests read the screen's figures, the copied link,
 * the QR code decoded with ZXing, and the daily share bonus credited once.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dratazo.model.Withdrawal;
import com.dratazo.rallavel.adapter.IncomeAdapter;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pulltorefresh.PullToRefreshListView;
import com.rallavel.control.UserManager;
import com.rallavel.fun.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dratazo.rallavel.SignInTest.until;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class IncomeTest {
    JsonObject account;
    backend.Store store;
    String inviteUrl;

    @Before
    public void setUp() throws Exception {
        account = SignInTest.newAccount();
        store = SignInTest.server.store();
        // The link both invite tests expect: the share redirect endpoint with this account's id as
        // invite_id and source=invite.
        inviteUrl = SignInTest.server.baseUrl() + "/api/v1/share/redirect?invite_id=" + account.get("id") + "&source=invite";
    }

    /** Drags the list by dy pixels: down from its start or up from its end. */
    static void pull(View view, int dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        // A positive dy starts 50 px below the top and moves down; a negative one starts 50 px
        // above the bottom and moves up, in two halves. For example, dy = -400 on a 1000 px view
        // goes 950, 750, then 550.
        int y = dy > 0 ? 50 : view.getHeight() - 50;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y + dy, 0));
        // The events are 50 ms apart on one down time; running the looper afterwards lets the list
        // react to the release.
        Start.run(100);
    }

    /**
     * Position 0 is the header row, so income rows start at position 1.
     */
    static String title(ListView list, int position) {
        return ((Withdrawal) list.getItemAtPosition(position)).title;
    }

    @Test
    public void incomesShowNewestFirstTenAPage() throws Exception {
        for (int i = 1; i <= 12; i++) {
            store.credit(account, i, "Income " + i);
            // Credit i is stamped (12 - i) minutes before now, so Income 12 is the newest and
            // Income 1 the oldest. The i - 1 index assumes transactionsOf keeps credit order.
            store.transactionsOf(account).get(i - 1).addProperty("created_at", System.currentTimeMillis() - (12 - i) * 60000L);
        }
        UserManager.getInstance().fetchStatus(Start.app(), null);
        Activity income = Start.launch(new Intent(Start.app(), IncomeActivity.class));
        PullToRefreshListView refresh = (PullToRefreshListView) income.findViewById(R.id.income_list);
        ListView list = refresh.getRefreshableView();
        // 78 = 1 + 2 + … + 12. Eleven rows are the header plus Income 12 down to Income 3.
        until(() -> list.getCount() == 11 && Start.texts(income).contains("78")); // header + page 1; the balance
        assertEquals("Income 12", title(list, 1));
        assertEquals("Income 3", title(list, 10));

        pull(refresh, -400); // pulled up at the end: page 2
        // Page 2 appends Income 2 and Income 1, giving 13 rows.
        until(() -> list.getCount() == 13);
        assertEquals("Income 1", title(list, 12));

        store.credit(account, 13, "Income 13");
        pull(refresh, 400); // pulled down: page 1 again
        // Income 13 is now the newest, so it heads the reloaded first page, and the list shrinks
        // back to 11 rows.
        until(() -> list.getCount() == 11 && "Income 13".equals(title(list, 1)));

        // scrolled to the end, then pulled down before page 2 comes: page 1 again, not page 2
        long t = SystemClock.uptimeMillis();
        // A slow 40 px upward drag over 4 s reaches the list's end without a fling; refresh.k()
        // follows after a 500 ms wall-clock pause.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, 460, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 100, 460, 0));
        Thread.sleep(500);
        // After the looper runs for 1 s, only the first page may be shown, with Income 13 at the
        // top.
        refresh.k();
        Start.run(1000);
        assertEquals(11, list.getCount());
        assertEquals("Income 13", title(list, 1));

        // records that share their times sort without error
        List<Withdrawal> records = new ArrayList<>();
        // Sixteen records have createdAt 0 and sixteen have 1, so sorting in setRecords meets many
        // equal keys; the check passes if no exception is thrown.
        for (int i = 0; i < 32; i++) {
            records.add(new Withdrawal());
            records.get(i).createdAt = i % 2;
        }
        new IncomeAdapter(income).setRecords(records);
    }

    @Test
    public void inviteScreenShowsTheFiguresAndCopiesTheLink() throws Exception {
        account.addProperty("invite_count", 1); // one friend named this account as inviter (inviter/track)
        Activity invite = Start.launch(new Intent(Start.app(), InviteActivity.class));
        until(() -> Start.texts(invite).contains(inviteUrl));
        List<String> texts = Start.texts(invite);
        // Each figure is the text just before its label in view order: 1 invited friend and 50 in
        // invite rewards.
        assertEquals(texts.toString(), "1", texts.get(texts.indexOf(invite.getString(R.string.invited_friends_label)) - 1));
        assertEquals(texts.toString(), "50", texts.get(texts.indexOf(invite.getString(R.string.invite_rewards_label)) - 1));

        // Clicking the code row must put the invite link on the clipboard as the first item of the
        // primary clip.
        invite.findViewById(R.id.code_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(inviteUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeDialogShowsTheInviteLink() throws Exception {
        Activity invite = Start.launch(new Intent(Start.app(), InviteActivity.class));
        invite.findViewById(R.id.qr_code_view).performClick();
        ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_view);
        until(() -> qr.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Native graphics mode draws real pixels, so the bitmap's ARGB values can feed ZXing's
        // luminance source; decoding must give back exactly the invite link.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals(inviteUrl, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void facebookShareCreditsTheDailyShareBonusOnce() throws Exception {
        Activity invite = Start.launch(new Intent(Start.app(), InviteActivity.class));
        // Shares twice, waiting each time for ShareActivity to close. Only one transaction, Daily
        // share bonus, is recorded, bringing the balance to 20.
        for (int share = 1; share <= 2; share++) {
            invite.findViewById(R.id.facebook_view).performClick();
            Start.run(300);
            until(() -> Start.find(ShareActivity.class) == null);
        }
        assertEquals("20", account.get("balance").getAsString());
        assertEquals(1, store.transactionsOf(account).size());
        assertEquals("Daily share bonus", store.transactionsOf(account).get(0).get("title").getAsString());
    }
}
