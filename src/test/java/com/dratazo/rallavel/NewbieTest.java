/*
 * Opens the newbie task dialog from the offer list by running command "10". It checks that each
 * task row shows its reward and a state icon, with the OK icon on a finished task and the go icon
 * on an open one, and that tapping an open task runs that task's command. The account's paypal_id
 * is set on the backend beforehand, which is what makes the PayPal task count as done.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dratazo.common.util.CommandUtil;
import com.google.gson.JsonObject;
import com.rallavel.control.DialogHelper;
import com.rallavel.fun.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewbieTest {

    @Test
    public void newbieDialogListsTasksWithTheirStateAndRunsATasksCommand() throws Exception {
        JsonObject account = OfferTaskTest.newUser();
        account.addProperty("paypal_id", "me@example.com");
        Activity list = Start.launch(new Intent(Start.app(), OfferListActivity.class));
        CommandUtil.handleCommand(list, "10");
        OfferTaskTest.await(() -> Start.find(DialogHelper.DialogActivity.class) != null);
        Activity popup = Start.find(DialogHelper.DialogActivity.class);
        List<String> texts = Start.texts(popup);
        assertTrue(texts.toString(), texts.contains("Verify your e-mail") && texts.contains("+10 points"));
        View dialog = Start.dialogOf(popup).getWindow().getDecorView();
        // The text view sits two levels below its row, so the row is reached through two getParent
        // calls, and the status icon is then looked up inside that row.
        View done = (View) OfferTaskTest.find(dialog, "Set your PayPal account").getParent().getParent();
        View todo = (View) OfferTaskTest.find(dialog, "Verify your e-mail").getParent().getParent();
        assertEquals(R.mipmap.btn_ok, shadowOf(((ImageView) done.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.btn_go, shadowOf(((ImageView) todo.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());

        OfferTaskTest.tap(dialog, "Verify your e-mail");
        OfferTaskTest.await(() -> Start.find(ProfileActivity.class) != null);
        assertNotNull(Start.find(ProfileActivity.class));
    }
}
