/*
 * Turns a collection of download records into status-bar notifications posted and cancelled
 * through the scheduler. Each refresh regroups the active, visible downloads. It then shows one
 * ongoing progress notification for a single chosen group, naming the others in its title, and
 * afterwards posts a completion notice for every finished visible download. The groups map and the
 * shown group persist between refreshes, so the same group stays on screen while it remains
 * active. Notifications use the download id as their id, so a completion notice reuses the id of
 * that download's progress notification.
 */
package com.example.downloads;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.rallavel.fun.free.R;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

class DownloadNotifications {

    Context context;
    
    /**
     * Posts and cancels notifications by id; every notification built here goes through it.
     */
    private DownloadScheduler scheduler;

    /**
     * Currently active groups. Key is the group ID.
     */
    HashMap<Long, NotificationGroup> groups;
    
    DownloadNotifications(Context context, DownloadScheduler scheduler) {
        this.context = context;
        this.scheduler = scheduler;
        
        groups = new HashMap<Long, NotificationGroup>();
    }
    

    /**
     * Update the notifications to reflect the given set of
     * {@link DownloadInfo}, adding, collapsing, and removing as needed.
     */
    public void refresh(Collection<DownloadInfo> confs) {
        // Groups are rebuilt first because updateNotification cancels the id of a group that is no
        // longer active, and that id equals the download id; posting completions afterwards keeps
        // that cancel from removing a just-posted completion notice.
        rebuildGroups(confs);
        notifyFinished(confs);
    }
    
    /**
     * Regroup the given set of {@link DownloadInfo} into
     * {@link NotificationGroup}.
     */
    private void groupDownloads(Collection<DownloadInfo> confs) {
        // Cleared on each call, so a download missing from the new collection drops out and byte
        // counts are not summed across refreshes.
        groups.clear();
        
        for (DownloadInfo conf : confs) {
            if (!isVisibleDownload(conf)) continue;
            
            // The key is the download's own id, so each distinct id gets its own group; only a
            // repeated id adds into an existing group.
            long groupId = conf.id;
            long currentBytes = conf.currentBytes;
            long totalBytes = conf.totalSize;
            String title = conf.title;
            
            if (title == null || title.length() == 0) {
                title = context.getResources().getString(R.string.download_unknown_title);
            }

            NotificationGroup group;
            if (!groups.containsKey(groupId)) {
                group = new NotificationGroup();
                // Narrowed to int; updateNotification and otherFileName compare and post by this
                // value.
                group.groupId = (int)groupId;
                group.description = conf.description;
                group.addDownload(title, currentBytes, totalBytes);
                
                groups.put(groupId, group);
            } else {
                group = groups.get(groupId);
                group.addDownload(title, currentBytes, totalBytes);
            }
            
            // Status 196 gives the group the need_wifi_for_size message. Only the first such
            // download sets it, and any non-null message makes buildNotification show that text
            // instead of a progress bar.
            if (conf.status == 196 &&
                        group.pausedMessage == null) {
                group.pausedMessage = context.getResources().getString(
                        R.string.notification_need_wifi_for_size);
            }
        }
    }
    
    /**
     * Picks the first file name of some other group, in the map's iteration order, for the
     * combined title; null when g is the only group.
     */
    private String otherFileName(NotificationGroup g){
    	String name = null;
        for (NotificationGroup group : groups.values()) {
        	if(group.groupId != g.groupId){
        		name = group.fileNames[0];
        		break;
        	}
        }
    	
    	return name; 
    }

    private Notification buildNotification(NotificationGroup g, int totalDownloads) {
	    Notification n = new Notification();
	    boolean paused = g.pausedMessage != null;
	    n.icon = paused ? android.R.drawable.stat_sys_warning : android.R.drawable.stat_sys_download;
	    n.flags |= Notification.FLAG_ONGOING_EVENT;
	    RemoteViews notiView = new RemoteViews(context.getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
	    StringBuilder title = new StringBuilder(g.fileNames[0]);
        // With 4 groups the title is this group's first name, the separator, another group's first
        // name, then the extras string given 2, and n.number shows 4; with one group the
        // description line is filled instead.
        if (totalDownloads > 1) {
            title.append(context.getString(R.string.notification_filename_separator));
            title.append(otherFileName(g));
            n.number = totalDownloads;
            if (totalDownloads > 2) {
                title.append(context
                        .getString(R.string.notification_filename_extras,
                                Integer.valueOf(totalDownloads - 2)));
            }
        } else {
            notiView.setTextViewText(R.id.description, g.description);
        }

        notiView.setTextViewText(R.id.title, title);
    	// A paused group hides the bar and shows its message; otherwise the paused text is hidden.
    	if (paused) {
        	notiView.setViewVisibility(R.id.progress_bar, View.GONE);
        	notiView.setTextViewText(R.id.paused_text, g.pausedMessage);
        }else {
            notiView.setViewVisibility(R.id.paused_text, View.GONE);
    		// Max and progress come from the group's byte sums; a total of -1, set by addDownload
    		// when any size is unknown, makes the bar indeterminate.
    		notiView.setProgressBar(R.id.progress_bar, (int)g.totalBytes, (int)g.currentBytes, g.totalBytes == -1);
        }
    	notiView.setTextViewText(R.id.progress_text, formatProgress(g.totalBytes, g.currentBytes));
    	n.contentView = notiView;

	  
	        // Tapping broadcasts to DownloadReceiver with the shown group's id in the data URI;
	        // the multiple extra says whether other downloads share the notification.
	        Intent intent = new Intent("android.intent.action.DOWNLOAD_LIST");
	        intent.setClass(context, DownloadReceiver.class);
	        intent.setData(ContentUris.withAppendedId(
	                DownloadsContract.DownloadStatus.CONTENT_URI, g.groupId));
	        intent.putExtra("multiple", totalDownloads > 1);
	        n.contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
           
	        return n;
    }

    /**
     * Put current notifications to the notification manager
     */
    private NotificationGroup shownGroup;
	private void updateNotification() {
		
		// -1 until some group has been shown.
		long currentGroupId = -1;
		if (shownGroup != null) {
			currentGroupId = shownGroup.groupId;
		}
		
		if (groups.isEmpty()) {
			// With no active group the last shown id is cancelled, or -1 if none was shown.
			scheduler.cancelNotification(currentGroupId);
		}else {
			int totalDownloads = groups.size();
			// Staying on the same group while it is active keeps the notification from jumping
			// between downloads on each refresh.
			if (groups.containsKey(currentGroupId)) {
				shownGroup = groups.get(currentGroupId);
			} else {
				// The shown group is gone, so its notification is cancelled before another group
				// is posted under a different id; the replacement is the first in HashMap order,
				// which is unspecified.
				scheduler.cancelNotification(currentGroupId);// cancel previous group id
				for (NotificationGroup group : groups.values()) {
					shownGroup = group;
					break;
				}
			}

	        // totalDownloads counts groups, that is, distinct download ids.
	        Notification notification = buildNotification(shownGroup, totalDownloads);
	        scheduler.showNotification(shownGroup.groupId, notification);
		}
		
	}

    /**
     * Rebuild all active notifications using the given collection.
     */
    private void rebuildGroups(Collection<DownloadInfo> confs) {
        groupDownloads(confs);
        updateNotification();
    }

    /**
     * Send a notification for each finished {@link DownloadInfo}.
     */
    private void notifyFinished(Collection<DownloadInfo> confs) {
        // Runs on every refresh, so a finished download still present in the collection has its
        // completion notice posted again under the same id each time.
        for (DownloadInfo conf : confs) {
            if (!isFinishedDownload(conf)) continue;
            
            notifyCompleted(conf.id, conf.title, conf.status, conf.destination, conf.lastModified, conf.filename);
        }
    }

    /**
     * Build and send a completion notification for the given
     * {@link DownloadInfo}.
     */
    void notifyCompleted(long id, String title, int status, int destination, long timeStamp, String filepath) {
        
        Notification n = new Notification();
        n.icon = android.R.drawable.stat_sys_download_done;
        
        
        if (title == null || title.length() == 0) {
            title = context.getResources().getString(R.string.download_unknown_title);
        }

        Uri contentUri = ContentUris.withAppendedId(
                DownloadsContract.DownloadStatus.CONTENT_URI, id);
        String caption;
        Intent intent;
        // A failure opens the download list; a success opens the list when destination is 5 and
        // otherwise broadcasts DOWNLOAD_OPEN.
        if (DownloadsContract.DownloadStatus.isFailed(status)) {
            caption = context.getResources().getString(R.string.notification_download_failed);
            intent = new Intent("android.intent.action.DOWNLOAD_LIST");
        } else {
            caption = context.getResources().getString(R.string.notification_download_complete);
            if (destination == 5) {
                intent = new Intent("android.intent.action.DOWNLOAD_LIST");
            } else {
                intent = new Intent("android.intent.action.DOWNLOAD_OPEN");
            }
        }

        intent.setClass(context, DownloadReceiver.class);
        intent.setData(contentUri);
        // The notification shows the download's last-modified time.
        n.when = timeStamp;
        n.setLatestEventInfo(context, title, caption,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        // Dismissing the notice broadcasts DOWNLOAD_HIDE for the same download URI.
        Intent hideIntent = new Intent("android.intent.action.DOWNLOAD_HIDE");
        hideIntent.setClass(context, DownloadReceiver.class);
        hideIntent.setData(contentUri);
        n.deleteIntent = PendingIntent.getBroadcast(context, 0, hideIntent, PendingIntent.FLAG_IMMUTABLE);

        // Same id as the download's progress group, so this replaces that progress notification if
        // it is still shown.
        scheduler.showNotification(id, n);
        
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        // NEW_TASK is needed to start an activity when context is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Open the downloaded file with the package installer if it exists
        File file = filepath == null ? null : new File(filepath);
        // Runs whenever the path exists, whatever the status, and hands the file to a viewer with
        // the APK MIME type.
        if(file != null && file.exists()){
	        i.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
	        context.startActivity(i);
        }
    }

    /**
     * Return if the given {@link DownloadInfo} is visible to user.
     */
    private boolean isVisibleDownload(DownloadInfo conf) {
        // Only statuses 190 and 192 with a visibility other than 2 get a progress group.
        return (conf.status == 190 || conf.status == 192) && conf.visibility != 2;
    }

    /**
     * Return if the given {@link DownloadInfo} has finished. Failed downloads
     * are considered finished.
     */
    private boolean isFinishedDownload(DownloadInfo conf) {
        // Statuses from 198 upward count, failed ones included, but only with visibility 1.
        return conf.status >= 198 && conf.visibility == 1;
    }

    private String formatProgress(long total, long current) {
        // A total of 0 or the -1 unknown marker yields an empty string, avoiding division by zero;
        // 250 of 1000 gives 25%, rounded down by integer division.
        if (total <= 0) {
            return "";
        } else {
            long progress = (current * 100 / total);
            return progress + "%";
        }
    }
    
    /**
     * Running totals for one notification: byte sums, up to two names and an optional paused
     * message.
     */
    static class NotificationGroup {
        /**
         * The group ID.
         */
        int groupId;
        
        String description;
        long currentBytes = 0;
        long totalBytes = 0;
        
        /**
         * Number of {@link DownloadInfo} in this group.
         */
        int count = 0;
        
        /**
         * Up to two file names.
         */
        String[] fileNames = new String[2];
        String pausedMessage = null;
        
        void addDownload(String fileName, long currentBytes, long totalBytes) {
            this.currentBytes += currentBytes;
            
            // Once any added download has a total of 0 or less, totalBytes becomes -1 and stays
            // there; adding 100/400 then 50/-1 leaves currentBytes 150 and totalBytes -1.
            if (totalBytes <= 0 || this.totalBytes == -1) {
                this.totalBytes = -1;
            } else {
                this.totalBytes += totalBytes;
            }
            
            if (count < 2) { // Only keeps two file names
                fileNames[count] = fileName;
            }
            // Keeps counting past two, so count covers every added download.
            count++;
        }
    }
}
