package com.obrorio.android.rewards;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.Message;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message that parses its "completion_ids" object, whose keys are decimal completion ids and whose
 * values are type codes, into a map of Long id to CompletionType; Announcer posts each event to
 * the runner as an AnnouncementTask.
 */
public final class CompletedRewardEvent extends Message {

    private Logger log = Logger.instance().attach(this);
    private HashMap completions = new HashMap();

    static public enum CompletionType {
        /**
         * Code "e" marks a normal completion; "f" lets RewardsManager re-announce an id that was
         * already issued or ignored.
         */
        Enqueued("e"),
        ForceEnqueued("f");

        private String code;

        CompletionType(String code) {
            this.code = code;
        }

        /**
         * Linear lookup by code; returns null for an unknown code, which the constructor maps to
         * Enqueued.
         */
        static CompletionType fromCode(String code) {
            for (CompletionType type : values()) {
                if (type.code.equals(code))
                    return type;
            }
            return null;
        }
    }

    static public class Announcer {
        final RewardsManager manager;

        Announcer(RewardsManager manager) {
            this.manager = manager;
        }

        public void announce(CompletedRewardEvent msg) {
            RewardsManager.mainThread().post(new AnnouncementTask(this, msg));
        }
    }

    public CompletedRewardEvent(String name, JSONObject details) {
        super(name, details);
        try {
            JSONObject rawIds = details.getJSONObject("completion_ids");
            for (Iterator<String> it = rawIds.keys(); it.hasNext();) {
                String key = it.next();
                // For {"completion_ids":{"42":"f","43":"x"}} this yields 42 as ForceEnqueued and
                // 43 as Enqueued with a warning. A non-numeric key or a missing "completion_ids"
                // stops the loop; entries read before the error stay in the map.
                long completionId = Long.parseLong(key);
                String type = rawIds.getString(key);
                CompletionType completionType = CompletionType.fromCode(type);
                if (completionType == null) {
                    log.warn("unable to resolve " + type + " to CompletionType, use enqueue");
                    completionType = CompletionType.Enqueued;
                }
                completions.put(completionId, completionType);
            }


        } catch (JSONException e) {
            log.error(e);
        } catch (NumberFormatException e) {
            log.error(e);
        }
    }

    /**
     * Returns a new map each call, so callers may change it without touching this event.
     */
    public HashMap getCompletions() {
        return new HashMap(completions);
    }
}
