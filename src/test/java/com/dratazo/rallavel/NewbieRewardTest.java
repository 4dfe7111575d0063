package com.dratazo.rallavel;

import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.rallavel.control.DialogHelper;
import com.rallavel.fun.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen shows the newbie tasks by itself; a task done pays its reward, and the changed balance reloads the tasks. */
@RunWith(RobolectricTestRunner.class)
public class NewbieRewardTest {

    @Test
    public void mainScreenShowsTheTasksAndADoneTaskPaysItsReward() throws Exception {
        SignInTest.phone(); // records the backend's log
        JsonObject account = OfferTaskTest.newUser();
        Start.launch(new Intent(Start.app(), MainActivity.class));
        // The main screen opens the task dialog by itself, with no command.
        OfferTaskTest.await(() -> Start.find(DialogHelper.DialogActivity.class) != null);
        Dialog tasks = Start.dialogOf(Start.find(DialogHelper.DialogActivity.class));
        OfferTaskTest.tap(tasks.getWindow().getDecorView(), "Bind your Facebook account");
        OfferTaskTest.await(() -> Start.find(EditActivity.class) != null);
        // Binding through EditActivity completes the Facebook task, which pays 20.
        SignInTest.enter(Start.find(EditActivity.class), R.id.edit_text, "me@facebook.example", R.id.ok_button);
        OfferTaskTest.await(() -> Start.find(EditActivity.class) == null);
        assertEquals("20", account.get("balance").getAsString());

        // with the tasks closed, the main screen sees the changed balance and reloads them
        SignInTest.log.reset();
        tasks.dismiss();
        OfferTaskTest.await(() -> SignInTest.log.toString().contains("GET /api/v1/newbie/status"));
        // The reload reports the bind task as status 1.
        assertTrue(SignInTest.log.toString().contains("\"command\":\"4#bind_facebook\",\"status\":1"));
        assertEquals("20", account.get("balance").getAsString());
    }
}
