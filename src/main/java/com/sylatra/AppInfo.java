/*
 * Tracks the app's version and installation time across launches, using shared preferences as
 * persistent storage. The single shared instance is filled by load, which compares the stored
 * version with the package's versionCode, saves the new one when they differ, and sets or
 * backfills the stored installation time. Its public fields hold meaningful values only after load
 * has run.
 */
package com.sylatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Date;

public class AppInfo {
	public final static AppInfo instance = new AppInfo();

	public boolean firstInstall;
	public int previousVersion;
	public long installTime;
	public int versionCode;

	public void load(Context context, SharedPreferences prefs) {
		int previousVersion = prefs.getInt("version", 0);
		int currentVersion = 0;

		try {
			// Stays 0 if the package lookup fails, and with a stored version of 0 nothing is then
			// written.
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			SylatraLog.logErrorWithThrowable("AppInfo", "failed to load package info", ex);
		}

		this.previousVersion = previousVersion;
		this.versionCode = currentVersion;

		if (currentVersion != previousVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("version", currentVersion);
			if (!editor.commit())
				SylatraLog.logError("AppInfo", "prefs commit failed");
		}

		this.installTime = prefs.getLong("installation", 0);
		if (this.installTime == 0L) {
			// upgraded from a version that did not store the installation time
			if (previousVersion != 0)
				this.installTime = new Date(2012 - 1900, 3, 13).getTime();
			else {
				this.installTime = System.currentTimeMillis();
				// Set only here, so it stays false on every later launch because the time is then
				// stored.
				this.firstInstall = true;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("installation", this.installTime);
			if (!editor.commit())
				SylatraLog.logError("AppInfo", "prefs commit failed");
		}
	}
}
