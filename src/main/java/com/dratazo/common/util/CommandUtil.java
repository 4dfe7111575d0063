/*
 * Routes '#'-separated command strings, whose first field is a numeric code and whose optional
 * second field is an argument, to screens and actions in the app. handleCommand runs the command
 * directly when a MainActivity is tracked as alive. Otherwise it starts MainActivity with
 * ACTION_COMMAND and the command as the "extra_command" extra, so the command is expected to be
 * handed back to run once MainActivity exists.
 */
package com.dratazo.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.rallavel.control.ActivityTracker;
import com.rallavel.control.NewbieManager;
import com.rallavel.control.ShareHelper;
import com.dratazo.rallavel.BrowserActivity;
import com.dratazo.rallavel.EditActivity;
import com.dratazo.rallavel.InviteActivity;
import com.dratazo.rallavel.MainActivity;
import com.dratazo.rallavel.MessageActivity;
import com.dratazo.rallavel.OfferListActivity;
import com.dratazo.rallavel.ProfileActivity;
import com.dratazo.rallavel.TaskDetailsActivity;
import com.dratazo.rallavel.thirdoffer.OfferManager;

public class CommandUtil {
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed here because the context may not be an Activity.
     */
    public static void handleCommand(Context context, String command) {
        if (ActivityTracker.getInstance().hasActivity(MainActivity.class)) {
            executeCommand(context, command);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(MainActivity.ACTION_COMMAND);
            intent.putExtra("extra_command", command);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null for a null or empty command; String.split drops trailing empty fields, so "2#"
     * gives just {"2"}.
     */
    public static String[] splitCommand(String command) {
        if (!TextUtils.isEmpty(command)) {
            return command.split("#");
        }
        return null;
    }

    private static void executeCommand(Context context, String command) {
        if (!TextUtils.isEmpty(command)) {
            // A command of only separators, such as "#", splits into an empty array and is ignored
            // by the length check below.
            String[] splits = command.split("#");
            if (splits != null && splits.length > 0) {
                // A context that is no Activity (a receiver's or a service's) needs a new task.
                int flags = context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
                // Codes that need an argument act only when there are exactly two fields, so
                // "11#a#b" does nothing; codes with no branch, such as "12", do nothing but are
                // still logged.
                if ("0".equals(splits[0])) {
                    context.startActivity(new Intent(context, MainActivity.class).addFlags(flags));
                } else if ("1".equals(splits[0])) {
                    context.startActivity(new Intent(context, MessageActivity.class).addFlags(flags));
                } else if ("2".equals(splits[0])) {
                    if (splits.length == 2) {
                        try {
                            Intent intent = new Intent(context, TaskDetailsActivity.class).addFlags(flags);
                            // A non-numeric id makes Integer.valueOf throw, and the catch drops
                            // the command without starting the activity.
                            intent.putExtra("TaskDetailsActivity.KEY_OFFER_ID", Integer.valueOf(splits[1]));
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                } else if ("3".equals(splits[0])) {
                    context.startActivity(new Intent(context, InviteActivity.class).addFlags(flags));
                } else if ("4".equals(splits[0])) {
                    // Code 4 opens the edit screen with edit type 3 only when the argument is
                    // "bind_facebook"; any other argument, or none, opens the profile.
                    if (splits.length == 2 && TextUtils.equals(splits[1], "bind_facebook")) {
                        Intent intent = new Intent(context, EditActivity.class).addFlags(flags);
                        intent.putExtra("extra_edit_type", 3);
                        context.startActivity(intent);
                    } else {
                        context.startActivity(new Intent(context, ProfileActivity.class).addFlags(flags));
                    }
                } else if ("5".equals(splits[0])) {
                    context.startActivity(new Intent(context, OfferListActivity.class).addFlags(flags));
                } else if ("6".equals(splits[0])) {
                    if (splits.length == 2) {
                        OfferManager.getInstance().showOffer(context, splits[1]);
                    }
                } else if ("7".equals(splits[0])) {
                    OfferManager.getInstance().startDailySign(context);
                } else if ("8".equals(splits[0])) {
                    // Sharing needs an Activity, so from a service or receiver context code 8 does
                    // nothing.
                    if (context instanceof Activity) {
                        ShareHelper.startShare((Activity) context);
                    }
                } else if ("9".equals(splits[0])) {
                    if (splits.length == 2) {
                        Intent intent = new Intent(context, OfferListActivity.class).addFlags(flags);
                        intent.putExtra("extra_offer_type", splits[1]);
                        context.startActivity(intent);
                    }
                } else if ("10".equals(splits[0])) {
                    NewbieManager.getInstance(context).loadData(true);
                } else if ("11".equals(splits[0])) {
                    if (splits.length == 2) {
                        Intent intent = new Intent(context, BrowserActivity.class).addFlags(flags);
                        intent.putExtra("extra_url", splits[1]);
                        context.startActivity(intent);
                    }
                } else if ("14".equals(splits[0])) {
                    if (splits.length == 2) {
                        // Code 14 hands the argument, parsed as a Uri, to whatever app handles
                        // ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(flags);
                        intent.setData(Uri.parse(splits[1]));
                        context.startActivity(intent);
                    }
                }

                // Runs for every non-empty command that has at least one field, whether or not a
                // branch matched.
                Logger.debug("CommandUtil", "command %s", new Object[]{command});
            }
        }
    }
}
