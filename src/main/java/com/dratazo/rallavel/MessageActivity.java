/*
 * Shows the rows of the "messages" table, ordered by create_at, through a cursor adapter. The
 * cursor is read again on resume and on each notification from MessageManager, which this screen
 * observes from creation to destruction. A tap hands the row's tag, as JSON, to the detail screen.
 */
package com.dratazo.rallavel;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dratazo.common.db.RallaVelDbHelper;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.rallavel.adapter.MessageAdapter;
import com.rallavel.offers.MessageManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Inbox: the locally stored messages, newest first; a tap opens the message. Opening it syncs the
 * messages; the list is read again whenever the unread count changes (new or read messages).
 */
public class MessageActivity extends ToolbarActivity implements Observer {
    private MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new MessageAdapter(this, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MessageActivity.this, MessageDetailActivity.class);
                // The row view's tag is what gets serialized, so each row's tag must hold its
                // message object for the detail screen to parse it.
                intent.putExtra("extra_message", JsonUtil.toJson(view.getTag()));
                startActivity(intent);
            }
        });
        addContent(listView);
        MessageManager.getInstance().addObserver(this);
        MessageManager.getInstance().scheduleRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the table on each resume, which is also the first load, because onCreate starts
        // the adapter with no cursor.
        update(null, null);
    }

    @Override
    public void update(Observable observable, Object data) {
        Cursor cursor = RallaVelDbHelper.getInstance().getReadableDatabase()
                .query("messages", null, null, null, null, null, "create_at DESC");
        // changeCursor closes the cursor it replaces, so the previous cursor is not left open on
        // each new read.
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onDestroy() {
        MessageManager.getInstance().deleteObserver(this);
        // Swapping in null closes the last cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
