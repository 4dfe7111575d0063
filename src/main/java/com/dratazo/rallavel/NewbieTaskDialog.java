/*
 * Shows a full-window list of starter tasks, each with its reward, its title and a done or go
 * icon. Tasks arrive either through handleIntent, as JSON parsed into a TaskProgress, or directly
 * through showTasks. TaskAdapter binds them to rows through TaskViewHolder. Tapping an unfinished
 * task reports a tracking event for known commands and then runs the task's command. Closing by
 * button or by back reports that the dialog was closed.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.model.TaskItem;
import com.dratazo.model.TaskProgress;
import com.rallavel.offers.EventTracker;
import com.rallavel.control.DialogHelper;
import com.dratazo.common.util.CommandUtil;
import com.dratazo.common.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class NewbieTaskDialog extends DialogHelper.ActionDialog {
    private ListView taskList;
    private TaskAdapter adapter;
    private View cancelView;

    /**
     * Reports the close before dismissing. Dismissing here also lets back close the dialog even
     * though setCancelable(false) is set.
     */
    @Override
    public void onBackPressed() {
        EventTracker.onNewbieDialogClosed();
        dismiss();
        super.onBackPressed();
    }

    public NewbieTaskDialog(Context context) {
        super(context, R.style.CustomNormalDialog);
        setContentView(R.layout.dialog_newbie_task);
        Window win = getWindow();
        // The context must be an Activity; its window's height and width attributes are copied so
        // the dialog matches it.
        Window activityWin = ((Activity)context).getWindow();
        WindowManager.LayoutParams wlp = win.getAttributes();
        wlp.height = activityWin.getAttributes().height;
        wlp.width = activityWin.getAttributes().width;
        win.setAttributes(wlp);
        setCancelable(false);
        initViews();
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // Parses the JSON string stored under "DialogActivity.KEY_DIALOG_DATA". Returns true and
        // shows the tasks only when parsing yields a TaskProgress with a non-null task list, and
        // false otherwise.
        Object object = JsonUtil.fromJson(TaskProgress.class,
                intent.getStringExtra("DialogActivity.KEY_DIALOG_DATA"));
        if (object instanceof TaskProgress) {
            TaskProgress progress = (TaskProgress) object;
            if (progress.tasks != null) {
                showTasks(progress.tasks);
                return true;
            }
        }
        return false;
    }

    private void initViews() {
        taskList = (ListView) findViewById(R.id.list_view);
        adapter = new TaskAdapter(getContext());
        taskList.setAdapter(adapter);

        cancelView = findViewById(R.id.cancel_view);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onNewbieDialogClosed();
                dismiss();
            }
        });
    }

    public void showTasks(List<TaskItem> tasks) {
        adapter.setTasks(tasks);
    }

    static class TaskViewHolder implements View.OnClickListener {
        /**
         * Task bound last; onClick reads its status and command, so the value changes when the row
         * is recycled.
         */
        TaskItem task;

        TextView rewardText;
        TextView titleText;
        ImageView statusIcon;

        View itemView;

        public TaskViewHolder(View view) {
            itemView = view;
            rewardText = (TextView) view.findViewById(R.id.reward);
            titleText = (TextView) view.findViewById(R.id.title);
            statusIcon = (ImageView) view.findViewById(R.id.status);
            view.setOnClickListener(this);
        }

        public void bind(TaskItem task) {
            this.task = task;
            rewardText.setText(String.format(itemView.getContext().getString(R.string.points_reward), task.reward));
            titleText.setText(task.title);
            // Status 1 shows the done icon; any other value shows the go icon.
            if (task.status == 1) {
                statusIcon.setImageResource(R.mipmap.btn_ok);
            } else {
                statusIcon.setImageResource(R.mipmap.btn_go);
            }
        }

        @Override
        public void onClick(View v) {
            // Only rows with status 0 react; tasks with any other status ignore taps. Known
            // commands get their own tracking event before the command runs, and other commands
            // run without one.
            if (v == itemView && task.status == 0) {
                if (TextUtils.equals(task.command, "4#bind_facebook")) {
                    EventTracker.onBindFacebookTaskClicked();
                } else if (TextUtils.equals(task.command, "0#")) {
                    EventTracker.onTask0Clicked();
                } else if (TextUtils.equals(task.command, "3#")) {
                    EventTracker.onTask3Clicked();
                } else if (TextUtils.equals(task.command, "4#")) {
                    EventTracker.onTask4Clicked();
                }
                CommandUtil.handleCommand(itemView.getContext(), task.command);
            }
        }
    }

    static class TaskAdapter extends BaseAdapter {
        private List<TaskItem> tasks = new ArrayList<TaskItem>();
        private LayoutInflater inflater;

        public TaskAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setTasks(List<TaskItem> tasks) {
            // Keeps the caller's list itself rather than a copy. It must not be null, since
            // getCount calls size() on it.
            this.tasks = tasks;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row and the holder in its tag, inflating a new row only when none
            // is given; the holder is rebound to the current task either way.
            if (null == view) {
                view = inflater.inflate(R.layout.list_item_newbie_task, parent, false);
                view.setTag(new TaskViewHolder(view));
            }

            ((TaskViewHolder)view.getTag()).bind(tasks.get(position));

            return view;
        }
    }
}
