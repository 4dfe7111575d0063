package com.obrorio.android.rewards;

import com.obrorio.android.config.JsonDataStore;
import com.obrorio.android.logging.Logger;

/**
 * Read-only view over one issued reward's JSON data.
 */
public final class Reward {

    private JsonDataStore data;
    private Logger log = Logger.instance().attach(this);

    Reward(JsonDataStore data) {
        this.data = data;
    }

    public int getAmount() {
        int v = data.getInteger("amount", -1);
        // When getInteger returns the -1 default, the value is read again as a string and parsed:
        // "25" gives 25, absence gives parseInt("-1") = -1, and other text throws
        // NumberFormatException to the caller.
        if (v == -1) {
            v = Integer.parseInt(data.getString("amount", "-1"));
        }
        return v;
    }

    public long[] getCompletionIds() {
        String raw = data.getString("completion_ids", "");
        if (raw.length() == 0)
            return new long[]{};
        else {
            // Ids are comma-separated without trimming: "12,34" gives [12,34], while " 34" fails
            // to parse and is logged.
            String[] values = raw.split(",");
            long[] result = new long[values.length];
            for (int i = 0; i < values.length; i++) {
                try {
                    result[i] = Long.parseLong(values[i]);
                } catch (NumberFormatException e) {
                    log.warn("unable to parse completion_id " + values[i] + ", skip");
                }
            }
            return result;
        }
    }

    public String getRewardId() {
        // Null when absent; RewardsManager treats the id "__NO_REWARDS__" as an empty batch.
        return data.getString("reward_id", null);
    }

    public String getRawData() {
        return data.serialize();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
