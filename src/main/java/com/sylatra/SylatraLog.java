/*
 * Static logging front end. When debugEnabled, each level writes to Android logcat and, if
 * fileLoggingEnabled is also set, appends a line to a daily log file. When crashReportingEnabled,
 * errors are also recorded as exceptions with Firebase Crashlytics. Coordinates and strings print
 * as "XXX" while hideSensitive is set. writeLogFile first deletes old daily files once, when
 * cleanupPending is true, then appends one timestamped line.
 */
package com.sylatra;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class SylatraLog {
	public static boolean hideSensitive = true;
	public static boolean debugEnabled = false;
	public static boolean fileLoggingEnabled = false;

	public static boolean crashReportingEnabled = false;

	/**
	 * SimpleDateFormat is not thread-safe, so each use of these shared formats is wrapped in
	 * synchronized on the format object.
	 */
	final static DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
	final static DateFormat dateFileFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * When true, the next writeLogFile deletes the files for days 4 to 20 back, then clears the
	 * flag so this runs once.
	 */
	static boolean cleanupPending = false;

	public static void logDebug(String tag, String text) {
		if (debugEnabled) {
			Log.d(tag, "SylatraApp: " + tag + ": " + text);
		}

		// Debug output never goes to Crashlytics.
		if (debugEnabled) writeLogFile("d/" + tag + ": " + text + "\n");
	}

	public static void logError(String tag, String text) {
		if (debugEnabled) {
			Log.e(tag, "SylatraApp: " + tag + ": " + text);
			writeLogFile("e/" + tag + ": " + text + "\n");
		}
		if (crashReportingEnabled) {
			// Wraps the text in a new RuntimeException so a plain error message is still recorded
			// as a non-fatal exception.
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("e/" + tag + ": " + text);
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new RuntimeException(text));
		}
	}

	public static void logErrorWithThrowable(String tag, String text, Throwable e) {
		if (debugEnabled) {
			Log.e(tag, "SylatraApp: " + tag + ": " + text, e);
			writeLogFile("e/" + tag + ": " + text + "\n" + Log.getStackTraceString(e) + "\n");
		}
		if (crashReportingEnabled) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("e/" + tag + ": " + text + " " + e.getMessage() + "\n" + Log.getStackTraceString(e));
			// Network failures (unknown host, socket timeout, other socket exceptions), whether
			// thrown directly or as the immediate cause, are not recorded as exceptions; only one
			// cause level is checked.
			if (!(e instanceof UnknownHostException ||
					e.getCause() instanceof UnknownHostException ||
					e instanceof SocketTimeoutException ||
					e.getCause() instanceof SocketTimeoutException ||
					e instanceof SocketException ||
					e.getCause() instanceof SocketException)) {
				com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	/**
	 * One file per calendar day in the default time zone, named sylatra-yyyy-MM-dd.log.
	 */
	private static String logFileName(Date date) {
		// Locks the shared format because SimpleDateFormat keeps internal state while formatting.
		synchronized (dateFileFormat) {
			return "sylatra-" + dateFileFormat.format(date) + ".log";
		}
	}

	public static void logInfo(String tag, String text) {
		if (debugEnabled) {
			Log.i(tag, "SylatraApp: " + tag + ": " + text);
			writeLogFile("i/" + tag + ": " + text + "\n");
		}
		if (crashReportingEnabled) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("i/" + tag + ": " + text);
		}
	}

	public static String describeLocation(Location loc) {
		if (loc == null) {
			return "null";
		} else {
			// Latitude, longitude and altitude are masked, but accuracy, speed and the fix time
			// are always printed.
			synchronized (timestampFormat) {
				return "Location[provider=" + loc.getProvider() + " lat=" + maskCoordinate(loc.getLatitude()) +
						" lon=" + maskCoordinate(loc.getLongitude()) + " alt=" + maskCoordinate(loc.getAltitude()) +
						" acc=" + loc.getAccuracy() +
						" speed=" + loc.getSpeed() +
						" time=" + timestampFormat.format(new Date(loc.getTime())) +
						"]";
			}
		}
	}

	public static String maskCoordinate(double c) {
		return hideSensitive ? "XXX" : Double.toString(c);
	}

	public static String maskString(String s) {
		return hideSensitive ? "XXX" : s;
	}

	/**
	 * Acts only when crash reporting is on; nothing reaches logcat or the file.
	 */
	public static void reportProblem(String text) {
		if (crashReportingEnabled) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("e/ReportProblem " + text);
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Report problem " + text));
		}
	}

	public static void logScreenCreate(String name) {
		// Goes through logInfo, so it also reaches logcat and the file when debug is on.
		logInfo(name, "onCreate");
		if (crashReportingEnabled) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("i/screen: " + name + " onCreate");
		}
	}

	public static void logScreenDestroy(String name) {
		logInfo(name, "onDestroy");
		if (crashReportingEnabled) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("i/screen: " + name + " onDestroy");
		}
	}

	public static void logWarning(String tag, String text) {
		if (debugEnabled) {
			Log.w(tag, "SylatraApp: " + tag + ": " + text);
			writeLogFile("w/" + tag + ": " + text + "\n");
		}
		if (crashReportingEnabled) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("w/" + tag + ": " + text);
		}
	}

	public static void logWarningWithThrowable(String tag, String text, Throwable e) {
		if (debugEnabled) {
			Log.w(tag, "SylatraApp: " + tag + ": " + text, e);
			writeLogFile("w/" + tag + ": " + text + "\n" + Log.getStackTraceString(e) + "\n");
		}
		if (crashReportingEnabled) {
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().c("w/" + tag + ": " + text + " " + e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
	}

	public static void writeLogFile(String item) {
		// Callers write only when debugEnabled, so a file line needs both flags.
		if (!fileLoggingEnabled) return;

		if (cleanupPending) {
			cleanupPending = false;

			// delete old log files
			for (int i = 4; i <= 20; i++) {
				// i = 4 gives the date four days ago. Files from 4 to 20 days back are removed,
				// the last four days are kept, and older files are not touched by this loop.
				Date date = new Date(System.currentTimeMillis() - i * 24L * 3600L * 1000L);
				File logFile = new File(AppDirectories.INSTANCE.getStorageDir().getAbsolutePath(), logFileName(date));
				if (logFile.exists()) {
					boolean result = logFile.delete();
					Log.i("SylatraApp.Logging", "delete " + logFile + (result ? " OK" : " FAILED"));
				}
			}
		}

		// The name comes from the current date, so writes after midnight start a new file.
		File logFile = new File(AppDirectories.INSTANCE.getStorageDir().getAbsolutePath(),
				logFileName(new Date(System.currentTimeMillis())));
		FileOutputStream s;
		try {
			// Opened in append mode, so each call adds to the day's file.
			s = new FileOutputStream(logFile, true);
		} catch (FileNotFoundException e) {
			// Failures go to logcat only, because logging through SylatraLog here would call
			// writeLogFile again.
			Log.e("SylatraApp.Logging", "writeLogFile", e);
			return;
		}
		OutputStreamWriter writer = new OutputStreamWriter(s);
		try {
			writer.write(CoordinateFormat.formatTimestamp(System.currentTimeMillis()) + " : " + item);
			writer.flush();
			writer.close();
			s.close();
		} catch (IOException e) {
			Log.e("SylatraApp.Logging", "writeLogFile", e);
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}
}
