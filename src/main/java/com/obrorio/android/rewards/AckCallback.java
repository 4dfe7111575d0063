/*
 * Handles the body of the rewards ack download for RewardsManager: the text is read whole and
 * posted as an AckResponseTask, followed by an AckCancelTask that clears the manager's request so
 * another ack can start.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.download.Downloader;
import com.obrorio.android.util.TaskRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class AckCallback implements Downloader.StreamHandler {
    final RewardsManager manager;

    AckCallback(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean handle(String key, InputStream stream) {
        boolean success = true;
        // No stream means the request failed: the request is cleared, rewardsEnabled is left as it
        // is and false is returned.
        if (stream == null) {
            success = false;
            manager.log.warn("unable to ack");
            TaskRunner.instance().post(new AckCancelTask(manager));
        } else {
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
                String data;

                // readLine drops line ends, so a body "1\n" becomes "1", the exact value
                // AckResponseTask accepts.
                while ((data = rd.readLine()) != null) {
                    sb.append(data);
                }
                rd.close();
            } catch (IOException e) {
                manager.log.error(e);
                // A read error returns at once and posts neither task, so manager.ackRequest is
                // left set.
                return false;
            }

            // Handle on main thread
            String data = sb.toString();
            RewardsManager.mainThread().post(new AckResponseTask(this, data));
            TaskRunner.instance().post(new AckCancelTask(manager));
        }
        return success;
    }
}
