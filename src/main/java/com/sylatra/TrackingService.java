/*
 * Foreground service that records the current track while tracking runs. onCreate holds a partial
 * wake lock and starts the logger: for a track with no points it creates a new track database,
 * otherwise it reopens and restores a restarted track. A location listener then filters fixes,
 * writes points, adds waypoints, and asks a background task for place names. It can also stop
 * tracking after inactivity or when the user passes back by the start or a saved location. A
 * heart-rate sensor stores readings in ValueHolder.DEFAULT, and each point picks up a reading at
 * most 60 s old. onStartCommand either adds a named event or re-registers listeners, and onDestroy
 * unregisters them and closes the database.
 */
package com.sylatra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrackingService extends Service {
    private final IBinder binder = new Binder();
    private LocationTracker trackerHelper;
    private LocationListener locationListener;
    /**
     * Fix at which place names were last looked up; updated only when a new fix is far enough from
     * it in both time and distance.
     */
    private Location lastLocation;
    private TrackDatabase trackReader;
    private PowerManager.WakeLock wakeLock;
    private Track currentTrack;
    /**
     * Set once a restore finishes, so that the first point after a restart is built as a
     * GpsLocation instead of a TrackPoint.
     */
    private boolean restartPending;
    /**
     * Registered only on Android S and later when the track time setting is 0; cleared on
     * unregister or on a SecurityException.
     */
    private GnssMeasurementsEvent.Callback gnssCallback;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if(sensorEvent.sensor.getType() == Sensor.TYPE_HEART_RATE) {
                // Readings marked unreliable or without skin contact are skipped, so the holder
                // keeps its previous value and timestamp.
                if(sensorEvent.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE &&
                        sensorEvent.accuracy != SensorManager.SENSOR_STATUS_NO_CONTACT) {
                    ValueHolder.DEFAULT.setCountAndTimestamp((int)sensorEvent.values[0], System.currentTimeMillis());
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Looks up place names for a fix off the main thread, then writes the track info on the main
     * thread.
     */
    private static class WaypointSaveTask extends AsyncTask {
        private final TrackDatabase trackRecorder;
        private final Track track;
        private final Location location;

        WaypointSaveTask(TrackDatabase trackRecorder, Track track, Location location) {
            this.trackRecorder = trackRecorder;
            this.track = track;
            this.location = location;
        }

        protected Boolean saveLocation(Void... points) {
            track.updateLocationNames(AppContext.instance.context, location);
            return true;
        }

        protected void finishSave(Boolean result) {
            // By the time the lookup ends, the recorder may have been closed by shutdown, so the
            // write is skipped then.
            if(trackRecorder != null && trackRecorder.isOpen()) {
                trackRecorder.writeTrackInfo(track);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return saveLocation((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishSave((Boolean)o);
        }
    }

    private void shutdownLogger() {
        SylatraLog.logInfo("TrackingService", "shutdownLoggerService");
        // Listeners are removed first, so no further fix is written after the database closes
        // below.
        stopListening();
        if(currentTrack != null && currentTrack.getFile().exists()) {
            trackReader.writeTrackInfo(currentTrack);
            trackReader.close();
            trackReader = null;
            currentTrack = null;
        }
    }

    private void startListening() {
        // The time setting is in seconds and converted to milliseconds; a setting of 5 gives a
        // 5000 ms interval.
        trackerHelper.requestLocationUpdates(1, TrackingPrefs.instance.getTrackTime() * 1000L,
                TrackingPrefs.instance.getTrackDistance(), locationListener);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && TrackingPrefs.instance.getTrackTime() == 0) {
            LocationManager locManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // Any earlier callback is unregistered before a new one replaces it, so repeated calls
            // register it only once.
            if(gnssCallback != null) {
                locManager.unregisterGnssMeasurementsCallback(gnssCallback);
            }
            gnssCallback = new GnssMeasurementsEvent.Callback() {
                @Override
                public void onGnssMeasurementsReceived(GnssMeasurementsEvent p1) {
                    super.onGnssMeasurementsReceived(p1);
                }
            };
            try {
                NoOps.doNothing();
                locManager.registerGnssMeasurementsCallback(
                        GnssRequests.newMeasurementRequestBuilder().setFullTracking(true).build(),
                        androidx.core.content.ContextCompat.getMainExecutor(getApplicationContext()),
                        gnssCallback);
            }
            catch(SecurityException e) {
                SylatraLog.logErrorWithThrowable("TrackingService", "startLoggerService", e);
                // Cleared so stopListening does not try to unregister a callback that was never
                // registered.
                gnssCallback = null;
            }
        }
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        // Heart rate is optional: devices without the sensor record points without it.
        if(sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void startLogger() {
        SylatraLog.logInfo("TrackingService", "startLoggerService");
        currentTrack = TrackManager.instance.getCurrentTrack();
        // A current track with no points is a fresh start; a null track or one that already has
        // points takes the restart path.
        if(currentTrack != null && currentTrack.pointCount <= 0) {
            SylatraLog.logInfo("TrackingService", "startLoggerService.normal");
            trackReader = new TrackDatabase(currentTrack.getFile());
            trackReader.createDatabase();
            trackReader.writeTrackInfo(currentTrack);
        }
        else {
            SylatraLog.logInfo("TrackingService", "startLoggerService.restarting...");
            final Track restored = TrackManager.instance.restartCurrentTrack();
            if(restored == null) {
                SylatraLog.logInfo("TrackingService", "startLoggerService.didntRestart");
                TrackManager.instance.stopTracking(this, null, false);
                // Returns before any listener is created, so a service with nothing to restore
                // records nothing.
                return;
            }
            trackReader = new TrackDatabase(restored.getFile());
            // Opened rather than created so the points already stored are kept and can be loaded.
            trackReader.openDatabase();
            // Loading runs off the main thread while listening starts below. Until finishRestore
            // runs, currentTrack is still what the manager returned; when that is null, incoming
            // fixes are ignored.
            AsyncTaskRunner.execute(new AsyncTask() {
                protected Void restoreTrack(Void... nothing) {
                    trackReader.loadLocations(restored, null, true);
                    if(restored.getFirstPoint() != null) {
                        //reset creation date
                        restored.createdTime = restored.getFirstPoint().getTime();
                    }
                    return null;
                }

                protected void finishRestore(Void result) {
                    // A restore more than 20 min (1,200,000 ms) after the track's endTime is
                    // stopped, unless the manager already had it as its current track, as a
                    // resumed track is.
                    if(currentTrack == null && System.currentTimeMillis() - restored.endTime > 20 * 60 * 1000L) {
                        //last update too long ago, stop track
                        TrackManager.instance.stopTracking(getBaseContext(), restored.getName(getApplicationContext()), true);
                        SylatraLog.logInfo("TrackingService", "startLoggerService.stopped!");
                    }
                    else {
                        // From here on, fixes are appended to the restored track.
                        currentTrack = restored;
                        trackReader.writeTrackInfo(currentTrack);
                        SylatraLog.logInfo("TrackingService", "startLoggerService.restarted!");
                        restartPending = true;
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    return restoreTrack((Void[])objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    finishRestore((Void)o);
                }
            }, new Void[0]);
        }
        // Reached on both the fresh and the restore path, so listening starts before the restore
        // finishes.
        trackerHelper = new LocationTracker(this);
        locationListener = new GpsLocationListener();
        startListening();
    }

    private void stopListening() {
        if(trackerHelper != null) {
            trackerHelper.removeLocationUpdates(locationListener);
        }
        // Each listener is removed only if registered, so this can run before startLogger has
        // created anything.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && gnssCallback != null) {
            LocationManager locManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            locManager.unregisterGnssMeasurementsCallback(gnssCallback);
            gnssCallback = null;
        }
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        SylatraLog.logInfo("TrackingService", "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SylatraLog.logInfo("TrackingService", "onCreate");
        IdNotification id = TrackManager.instance.getNotification();
        // Promoted to the foreground at once, using the manager's notification, before any
        // tracking work starts.
        startForeground(id.id, id.notification);
        try {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            if(pm != null) {
                if(wakeLock == null) {
                    // A partial lock keeps the CPU running while the screen is off; any
                    // RuntimeException is ignored and the service runs without it.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sylatra:TrackingService");
                }
                if(wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        }
        catch(RuntimeException e) {
        }

        startLogger();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SylatraLog.logInfo("TrackingService", "onDestroy");
        // The logger shuts down before the wake lock is released, so the final track info write
        // still runs under the lock.
        shutdownLogger();
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SylatraLog.logInfo("TrackingService", "onStartCommand");
        IdNotification id = TrackManager.instance.getNotification();
        startForeground(id.id, id.notification);
        // An intent with a "location" extra adds a named event of type 1 to the open track. Any
        // other intent, or the null intent of a sticky restart, re-registers the listeners with
        // the current settings.
        if(intent != null && intent.hasExtra("location")) {
            Location location = intent.getParcelableExtra("location");
            String name = intent.getStringExtra("name");
            if(location != null && trackReader != null && currentTrack != null) {
                // A fix without a time is stamped with the current wall-clock time.
                if(location.getTime() == 0) {
                    location.setTime(System.currentTimeMillis());
                }
                TrackEvent event = new TrackEvent(location, 1, name);
                currentTrack.appendEvent(event);
                trackReader.addNamedLocation(event);
                TrackManager.instance.getTrackListener().onEventAdded(currentTrack, event);
            }
        }
        else if(trackerHelper != null) {
            //restart listening
            stopListening();
            startListening();
        }
        // START_STICKY lets the system recreate the service after it is killed; onCreate then
        // restarts the logger.
        return START_STICKY;
    }

    /**
     * candidateLocation and candidateMatch hold an autostop approach in progress: the closest fix
     * so far and the point it is near.
     */
    private class GpsLocationListener implements LocationListener {
        private Location candidateLocation;
        private Location candidateMatch;

        @Override
        public void onLocationChanged(final Location location) {
            if(currentTrack == null) {
                //no need to do anything anymore
                return;
            }
            // Elapsed realtime is compared in milliseconds, so fixes produced before the track
            // started are dropped.
            if(TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos()) < currentTrack.startElapsedTime) {
                //old location
                SylatraLog.logInfo("TrackingService", "location is old, location real time is "
                        + TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos())
                        + " track start real time is " + currentTrack.startElapsedTime);
                return;
            }
            // Only fixes within the accuracy setting are used, and (0, 0) is rejected as a
            // position.
            if(location.hasAccuracy() && location.getAccuracy() <= TrackingPrefs.instance.getTrackAccuracy()
                    && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                if(location.getTime() == 0) {
                    location.setTime(System.currentTimeMillis());
                }
                // A name lookup needs both more than 10 min and more than 1500 m since the last
                // one; the first fix always gets one. A fix 12 min later but 800 m away gets no
                // lookup.
                if((lastLocation == null || location.getTime() - lastLocation.getTime() > 10 * 60 * 1000L) &&
                        (lastLocation == null || lastLocation.distanceTo(location) > 1500)) {
                    if(lastLocation == null) lastLocation = new Location("");
                    lastLocation.set(location);
                    AsyncTaskRunner.execute(new WaypointSaveTask(trackReader, currentTrack, location), new Void[0]);
                }

                // When the inactivity autostop triggers, the fix is not recorded and tracking
                // stops.
                if(TrackingPrefs.instance.isAutostopInactive()
                        && currentTrack.lastMovingTime + 15 * 60 * 1000L < System.currentTimeMillis()) {
                    //no movement for 15min
                    TrackManager.instance.stopTracking(getBaseContext(), currentTrack.getName(getApplicationContext()), true);
                }
                else {
                    final TrackPoint point;
                    if(restartPending) {
                        point = new GpsLocation(location);
                        restartPending = false;
                    }
                    else {
                        point = new TrackPoint(location);
                    }
                    ValueHolder holder = ValueHolder.DEFAULT;
                    // A heart-rate reading older than 60 s is not attached.
                    if(holder.getTimestamp() + 60 * 1000L > System.currentTimeMillis()) {
                        point.heartRate = holder.getCount();
                    }
                    // The point is written to the database before the track accepts or rejects it.
                    trackReader.addLocation(point);
                    // The first good fix also adds a start event of type 0 and notifies the
                    // listener of both the event and the point.
                    if(currentTrack.getPointCount() == 0) {
                        SylatraLog.logInfo("TrackingService", "first good location, adding start waypoint");
                        TrackEvent event = new TrackEvent(location, 0, null);
                        currentTrack.appendEvent(event);
                        TrackManager.instance.getTrackListener().onEventAdded(currentTrack, event);
                        TrackManager.instance.getTrackListener().onPointAdded(currentTrack, point);
                    }
                    else if(!currentTrack.appendPoint(point)) {
                        // Only a rejected second point resets the track to an empty, freshly
                        // created database; at other counts the rejected point is just left out of
                        // the track.
                        if(currentTrack.getPointCount() == 1) {
                            //reset track if adding the second point failed
                            trackReader.close();
                            currentTrack.resetTrack();
                            currentTrack.getFile().delete();
                            trackReader = new TrackDatabase(currentTrack.getFile());
                            trackReader.createDatabase();
                            trackReader.writeTrackInfo(currentTrack);
                        }
                    }
                    else {
                        TrackManager.instance.getTrackListener().onPointAdded(currentTrack, point);
                    }
                }

                // Autostop checks begin 5 min after the track started.
                if(currentTrack.startTime + 5 * 60 * 1000L < System.currentTimeMillis()) {
                    // The three sources are tried in order: the first recorded point, then saved
                    // location 1, then saved location 2. The first one within 50 m becomes the
                    // match, and a candidate in progress is never replaced.
                    if(candidateLocation == null
                            && TrackingPrefs.instance.isAutostopAtStart()) {
                        //check if passing by track start
                        List points = currentTrack.getPoints();
                        if(!points.isEmpty()) {
                            Location starPoint = (Location)points.get(0);
                            if(starPoint.distanceTo(location) < 50) {
                                candidateLocation = location;
                                candidateMatch = starPoint;
                            }
                        }
                    }
                    if(candidateLocation == null
                            && TrackingPrefs.instance.getAutostopLocation1() != null
                            && location.distanceTo(TrackingPrefs.instance.getAutostopLocation1()) < 50) {
                        candidateLocation = location;
                        candidateMatch = TrackingPrefs.instance.getAutostopLocation1();
                    }
                    if(candidateLocation == null
                            && TrackingPrefs.instance.getAutostopLocation2() != null
                            && location.distanceTo(TrackingPrefs.instance.getAutostopLocation2()) < 50) {
                        candidateLocation = location;
                        candidateMatch = TrackingPrefs.instance.getAutostopLocation2();
                    }

                    // While each fix is closer to the match, the candidate moves to it; the first
                    // fix that is not closer means the closest pass is over, and tracking stops.
                    // With distances of 40, 25 and 30 m, tracking stops at 30. On the fix that
                    // just became the candidate, both distances are equal and it is the same
                    // object, so nothing happens.
                    if(candidateLocation != null && candidateMatch != null) {
                        if(candidateMatch.distanceTo(candidateLocation) > candidateMatch.distanceTo(location)) {
                            candidateLocation = location;
                        }
                        else if(candidateLocation != location) {
                            //we were right on the pass
                            TrackManager.instance.stopTracking(getBaseContext(),
                                    currentTrack.getName(getApplicationContext()), true);
                        }
                    }
                }
            }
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
    }
}
