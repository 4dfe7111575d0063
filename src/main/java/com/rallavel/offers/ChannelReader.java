/*
 * Finds a channel string for the installed app. It first scans the APK's zip entries for a name
 * marked with "aschannel_", then falls back to the manifest meta-data. getChannel runs both steps
 * and turns each failure into an empty string; readChannelFromApk can also be called alone.
 */
package com.rallavel.offers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelReader {
	/**
	 * Returns the channel taken from the APK entries, falling back to the
	 * "aschannel" manifest meta-data; never null.
	 */
	public static String getChannel(Context context) {
		String channel = "";
		if (context == null) {
			return channel;
		}
		channel = readChannelFromApk(context);
		if (!TextUtils.isEmpty(channel)) {
			return channel;
		}
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			// Any failure here is caught and leaves channel as it was, and the empty check below
			// then gives "". One such failure is a null metaData Bundle when the app declares no
			// meta-data.
			channel = packageManager
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA).metaData.getString("aschannel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(channel)) {
			channel = "";
		}
		return channel;
	}

	// The channel is the suffix of the first APK entry whose name contains "aschannel_".
	public static String readChannelFromApk(Context context) {
		String apkFile = context.getApplicationInfo().sourceDir;
		ZipFile zipFile = null;
		String channelId = "";
		try {
			zipFile = new ZipFile(apkFile);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String entryName = entry.getName();
				String startTag = "aschannel_";
				if (entryName.contains(startTag)) {
					// Takes the text after the last occurrence of the tag. For example, the entry
					// "META-INF/aschannel_store1" gives "store1".
					channelId = entryName
							.substring(entryName.lastIndexOf(startTag)
									+ startTag.length());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally, so the APK file handle is released after a read error or after
			// the early break.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return channelId;
	}
}
