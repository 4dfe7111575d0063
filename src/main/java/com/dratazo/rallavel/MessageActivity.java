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

/**
 * Inbox: the locally stored messages, newest first; a tap opens the message.
 */
public class MessageActivity extends ToolbarActivity {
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
                intent.putExtra("extra_message", JsonUtil.toJson2(view.getTag()));
                startActivity(intent);
            }
        });
        addContent(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor = RallaVelDbHelper.getInstance().getReadableDatabase()
                .query("messages", null, null, null, null, null, "create_at DESC");
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
