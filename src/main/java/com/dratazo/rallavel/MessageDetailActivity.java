/*
 * Parses the message passed in as JSON, shows it in a TextMessageView under the toolbar and
 * reports its id to MessageManager as read.
 */
package com.dratazo.rallavel;

import android.os.Bundle;

import com.dratazo.common.util.JsonUtil;
import com.dratazo.model.NotifyMessage;
import com.rallavel.offers.MessageManager;
import com.rallavel.view.TextMessageView;

/**
 * One message (extra_message, the message's JSON); opening it marks it read.
 */
public class MessageDetailActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotifyMessage message = (NotifyMessage) JsonUtil.fromJson(NotifyMessage.class,
                getIntent().getStringExtra("extra_message"));
        // When no message comes back, the screen closes before anything is shown or marked read.
        if (message == null) {
            finish();
            return;
        }
        TextMessageView messageView = new TextMessageView(this);
        messageView.bind(message);
        addContent(messageView);
        MessageManager.getInstance().markIdRead(message.id);
    }
}
