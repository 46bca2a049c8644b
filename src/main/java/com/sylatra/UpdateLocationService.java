/*
 * Runs as an Android service that keeps AppState fed with the device's current location.
 * onStartCommand checks permissions, tries to run in the foreground, and then either starts
 * regular tracker updates at the user's interval or stops updates, drops the notification and ends
 * itself. Regular fixes are reduced to the best one seen and handed over once per 12-second
 * window. An optional 30-second burst asks for fixes every 2 seconds and passes each one straight
 * to AppState. The static serviceRunning flag is set in onCreate and cleared in onDestroy, and the
 * background permission check reads it.
 */
package com.sylatra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class UpdateLocationService extends Service {

	/**
	 * Lets allowedToStartFromBackground accept a restart while an instance is alive, even without
	 * the background location permission.
	 */
	private static boolean serviceRunning = false;

	/**
	 * Runs the delayed handoff and the burst stop on the main looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	// @formatter:off
	private final LocationListener regularListener = new LocationListener() {
		// Non-null while a handoff is queued. It keeps later fixes from queueing a second one, so
		// at most one handoff is pending per window.
		private Runnable pendingDelayedTask;
		private Location lastLocation;

		@Override
		public void onLocationChanged(Location location) {
			SylatraLog.logInfo("UpdateLocationService", "onLocationChanged " + SylatraLog.describeLocation(location));

			// The first fix is always kept. A later fix replaces it only when isBetterLocation
			// rates it higher, and a copy is stored rather than the caller's object.
			Location prev = lastLocation;
			if (prev == null || LocationComparator.isBetterLocation(location, prev))
				lastLocation = new Location(location);

			scheduleDelayedLocation();
		}

		@Override
		public void onProviderDisabled(String provider) {
			SylatraLog.logInfo("UpdateLocationService", "onProviderDisabled: " + provider);

		}

		@Override
		public void onProviderEnabled(String provider) {
			SylatraLog.logInfo("UpdateLocationService", "onProviderEnabled: " + provider);

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			SylatraLog.logInfo("UpdateLocationService", "onStatusChanged: " + provider + " status:" + status);

			// Only re-arms the handoff once a fix exists, so a status change never hands a null
			// location to AppState.
			if (lastLocation != null)
				scheduleDelayedLocation();
		}

		// Example: fixes at 0, 3 and 8 s. The first schedules a run at 12 s, and the other two
		// only log. At 12 s the best of the three goes to AppState, and the next fix opens a new
		// window.
		private void scheduleDelayedLocation() {
			if (pendingDelayedTask == null) {
				SylatraLog.logInfo("UpdateLocationService", "setCurLocationWithDelay started");
				pendingDelayedTask = () -> {
					SylatraLog.logInfo("UpdateLocationService", "setCurLocationWithDelay finished");

					// Cleared before the handoff so that the next fix can open a fresh window.
					pendingDelayedTask = null;
					AppState.INSTANCE.updateCurLocation(lastLocation);
				};
				handler.postDelayed(pendingDelayedTask, 12000);
			}
			else
				SylatraLog.logDebug("UpdateLocationService", "setCurLocationWithDelay already running");
		}
	};
	// @formatter:on

	private long intervalMs;
	private boolean needGps;

	private boolean updatesStarted;
	private LocationTracker locationTracker;

	/**
	 * Drops the burst tracker so that the next startBurst registers a new one.
	 */
	private final Runnable stopBurstTask = new Runnable() {
		@Override
		public void run() {
			SylatraLog.logInfo("UpdateLocationService", "stopBurst " + SylatraLog.describeLocation(burstTracker.getLastLocation()));

			burstTracker.removeLocationUpdates(burstListener);
			burstTracker = null;
		}
	};

	private LocationTracker burstTracker;

	private final LocationListener burstListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			SylatraLog.logInfo("UpdateLocationService", "onLocationChanged (burst) " + SylatraLog.describeLocation(location));

			AppState state = AppState.INSTANCE;
			// If the fix was accepted and the last position update is more than 9 s old, an update
			// is forced. Example: last update 10 s ago, so 10000 > 9000 and schedulePosUpdate
			// runs; otherwise only schedulePosUpdateIfNeeded runs.
			boolean updated = state.updateCurLocation(location);
			if (updated) {
				if (state.getLastPosUpdateTime() + 9000 < System.currentTimeMillis())
					state.schedulePosUpdate(false, false);
				else
					state.schedulePosUpdateIfNeeded(false, false);
			}
			else
				state.schedulePosUpdateIfNeeded(false, false);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Below SDK 34 this always returns true. From 34 on it requires fine location; the logged
	 * permissions do not affect the result.
	 */
	static boolean allowedToStartForegroundService(Context context) {
		int SDK_INT = Build.VERSION.SDK_INT;
		SylatraLog.logInfo("UpdateLocationService", "allowedToStartForegroundService: SDK=" + SDK_INT + " serviceRunning=" + serviceRunning + (SDK_INT < Build.VERSION_CODES.R ? "" : " ACCESS_BACKGROUND_LOCATION=" + (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) + " ACCESS_FINE_LOCATION=" + (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) + " ACCESS_COARSE_LOCATION=" + (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));

		return SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Fine location is checked first on SDK 34 and above. After that, below SDK 30 any start
	 * passes, a running service passes, and otherwise background location must be granted.
	 */
	static boolean allowedToStartFromBackground(Context context) {
		int SDK_INT = Build.VERSION.SDK_INT;
		SylatraLog.logInfo("UpdateLocationService", "allowedToStartForegroundServiceFromBackground: SDK=" + SDK_INT + " serviceRunning=" + serviceRunning + (SDK_INT < Build.VERSION_CODES.R ? "" : " ACCESS_BACKGROUND_LOCATION=" + (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) + " ACCESS_FINE_LOCATION=" + (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) + " ACCESS_COARSE_LOCATION=" + (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));

		if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return false;

		return SDK_INT < Build.VERSION_CODES.R || serviceRunning || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	static boolean isServiceRunning() {
		return serviceRunning;
	}

	/**
	 * Each call removes the pending stop and posts it again, so the burst ends 30 s after the
	 * latest call. The tracker is created only once per burst, using a 2000 ms interval and a 0
	 * minimum distance.
	 */
	private void startBurst() {
		SylatraLog.logInfo("UpdateLocationService", "startBurst");

		long burstPeriod = 30000;
		handler.removeCallbacks(stopBurstTask);
		handler.postDelayed(stopBurstTask, burstPeriod);

		if (burstTracker == null) {
			SylatraLog.logInfo("UpdateLocationService", "startBurst request updates");
			burstTracker = new LocationTracker(this);
			burstTracker.requestBestLocationUpdates(2000, 0, burstListener);
		}

		SylatraLog.logInfo("UpdateLocationService", "startBurst " + SylatraLog.describeLocation(burstTracker.getLastLocation()));
	}

	@SuppressLint("MissingPermission")
	public void startUpdates(long requestedIntervalMs, boolean needGps) {
		// A repeat call with the same interval and GPS mode is a no-op. Any change unregisters the
		// listener and registers it again with the new settings.
		if (updatesStarted) {
			if (requestedIntervalMs == this.intervalMs && this.needGps == needGps)
				return;
		}

		SylatraLog.logInfo("UpdateLocationService", "startUpdates " + requestedIntervalMs + " need gps: " + needGps);

		stopUpdates();

		updatesStarted = true;
		intervalMs = requestedIntervalMs;
		this.needGps = needGps;

		// tracker mode: 3 with gps, 2 without
		locationTracker.requestLocationUpdates(needGps ? 3 : 2, requestedIntervalMs, 0, regularListener);
	}

	/**
	 * Does nothing if updates were never started, so it is safe to call from startUpdates,
	 * onDestroy and the stop path.
	 */
	public void stopUpdates() {
		if (!updatesStarted)
			return;

		SylatraLog.logInfo("UpdateLocationService", "stopUpdates " + intervalMs);

		updatesStarted = false;

		locationTracker.removeLocationUpdates(regularListener);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SylatraLog.logInfo("UpdateLocationService", "onCreate");

		// startUpdates and stopUpdates use this tracker, so they rely on onCreate having run
		// first.
		locationTracker = new LocationTracker(this);

		serviceRunning = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		SylatraLog.logInfo("UpdateLocationService", "onDestroy");

		stopUpdates();

		serviceRunning = false;
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		SylatraLog.logInfo("UpdateLocationService", "onStartCommand (startId=" + startId + " flags=" + flags + ")");

		// The same result also gates the update branch below. A refused start therefore always
		// takes the stop path.
		boolean allowed = allowedToStartForegroundService(this);
		if (allowed) {
			IdNotification spec = Friends.instance.getForegroundNotification();
			try {
				startForeground(spec.id, spec.notification);
			}
			catch (Exception e) {
				// From SDK 31 on, a refused foreground start is logged and the service keeps
				// running; any other error is rethrown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ForegroundStartExceptions.isForegroundStartNotAllowed(e))
					SylatraLog.logErrorWithThrowable("UpdateLocationService", "failed to start foreground service", e);
				else
					throw e;
			}
		}
		else
			SylatraLog.logInfo("UpdateLocationService", "not allowed, exiting");

		UserInfo userInfo = AppState.INSTANCE.getUserInfo();

		if (allowed && userInfo.isRegistered() && userInfo.isShared()) {
			// The frequency is in seconds and becomes milliseconds at the startUpdates call.
			// Example: 180 with a push id becomes 1740 s, which is 1,740,000 ms with GPS off.
			long intervalSec = userInfo.getUpdateFrequency();
			boolean gps = Friends.instance.getGpsMode() != 0;

			// with a push registration id, update rarely and without gps
			if (intervalSec == 180 && !TextUtils.isEmpty(AppContext.instance.getGcmRegId())) {
				intervalSec = 1740;
				gps = false;
			}

			startUpdates(intervalSec * 1000, gps);

			// The extra is a millisecond timestamp, and a burst starts only if it is under 30 s
			// old. Example: set 5 s ago gives 5000 < 30000, so it starts. A missing extra defaults
			// to 0 and never starts a burst.
			if (intent != null && intent.getLongExtra("burst", 0) + 30000 > System.currentTimeMillis())
				startBurst();
		}
		else {
			// Unregisters the regular listener, removes the notification and ends the service.
			stopUpdates();

			stopForeground(true);

			stopSelf();
		}

		// The system may recreate the service with a null intent, which is why the burst check
		// tests intent for null.
		return START_STICKY;
	}
}
