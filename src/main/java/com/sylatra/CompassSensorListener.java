/*
 * Turns accelerometer and magnetometer readings into a smoothed compass heading in degrees and
 * pushes it to one AzimuthListener. startListening stores the listener and registers both sensors
 * at UI rate. onSensorChanged keeps the latest copy of each reading and recomputes only when a
 * magnetometer reading is unprocessed and both readings exist. It then corrects for screen
 * rotation and, when AppState has a location, for magnetic declination or the direction of travel.
 * The static declination, azimuth and accuracy fields hold the latest values for every instance.
 * stopListening, or any event arriving while no listener is set, unregisters both sensors.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class CompassSensorListener implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    private final Display display;
    /**
     * magneticUpdated is set by each magnetometer event and cleared when a heading is computed. An
     * accelerometer event therefore triggers a computation only while a magnetometer reading is
     * still unprocessed.
     */
    private float[] magneticValues;
    private boolean magneticUpdated;
    private float[] accelerometerValues;
    private CompassSensorListener.AzimuthListener azimuthListener;
    private long lastUpdateTime;
    /**
     * The blend weight is elapsed milliseconds divided by smoothingTimeMs, capped at 1.
     * maxSmoothDelta is the gap in degrees beyond which the heading jumps instead of blending.
     */
    private final float smoothingTimeMs = 400;
    private final float maxSmoothDelta = 120;
    /**
     * These are static, so every instance writes the same values, and other code can read the
     * latest heading, declination and accuracy without registering a listener.
     */
    public static float declination;
    public static float azimuth;
    public static int accuracy;

    public CompassSensorListener(Activity activity) {
        this.sensorManager = (SensorManager)Preconditions.requireNonNull(activity.getSystemService(Context.SENSOR_SERVICE));
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        WindowManager windowManager = (WindowManager) Preconditions.requireNonNull(activity.getSystemService(Context.WINDOW_SERVICE));
        this.display = windowManager.getDefaultDisplay();
    }

    public void startListening(CompassSensorListener.AzimuthListener listener) {
        this.azimuthListener = listener;
        this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
        this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopListening(CompassSensorListener.AzimuthListener listener) {
        this.azimuthListener = null;
        this.sensorManager.unregisterListener(this, this.accelerometer);
        this.sensorManager.unregisterListener(this, this.magnetometer);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events can still arrive after the listener is cleared; they only unregister both sensors
        // here.
        if (this.azimuthListener == null) {
            this.stopListening(null);
        } else {
            accuracy = event.accuracy;
            switch(event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Cloned because SensorEvent objects and their arrays are pooled and reused by
                    // the framework.
                    this.magneticValues = (float[])event.values.clone();
                    this.magneticUpdated = true;
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    this.accelerometerValues = (float[])event.values.clone();
                    break;
                default:
                    return;
            }

            if (this.magneticValues != null && this.accelerometerValues != null && this.magneticUpdated) {
                this.magneticUpdated = false;
                float[] rotate = new float[16];
                float[] values = new float[16];
                float[] angles = new float[3];
                // The rotation matrix is built from the gravity and magnetic vectors. angles[0] is
                // the azimuth in radians from -π to π, so it converts to -180 to 180 degrees.
                SensorManager.getRotationMatrix(rotate, values, this.accelerometerValues, this.magneticValues);
                SensorManager.getOrientation(rotate, angles);
                float azimuthZ = (float)Math.toDegrees(angles[0]);
                // Adds the display rotation so the heading follows the top of the screen;
                // ROTATION_0 adds nothing. For example, a -100° reading with ROTATION_270 gives
                // 170°.
                switch(this.display.getRotation()) {
                    case Surface.ROTATION_180:
                        azimuthZ += 180.0F;
                        break;
                    case Surface.ROTATION_90:
                        azimuthZ += 90.0F;
                        break;
                    case Surface.ROTATION_270:
                        azimuthZ += 270.0F;
                }

                // Java's % keeps the sign, so the value here lies between -180 and just under 360
                // and may still be negative.
                azimuthZ %= 360.0F;
                Location loc = AppState.INSTANCE.getCurLocation();
                if (loc != null) {
                    GeomagneticField geomagneticField = new GeomagneticField((float)loc.getLatitude(), (float)loc.getLongitude(), (float)loc.getAltitude(), System.currentTimeMillis());
                    // Declination is refreshed whenever a location exists. The travel bearing
                    // replaces the sensor heading only if the fix is under 5000 ms old, has a
                    // bearing and reports a speed above 0.89408 m/s. Otherwise declination shifts
                    // the magnetic heading to true north.
                    declination = geomagneticField.getDeclination();
                    //adjust the azimuth for compass point
                    if ((System.currentTimeMillis() - loc.getTime()) < 5000
                            && loc.hasBearing() && loc.getSpeed() > 0.89408) {
                        // Use direction of movement when user stays in motion.
                        azimuthZ = loc.getBearing();
                    } else {
                        azimuthZ += declination;
                    }
                }

                // One add or subtract is enough because the value is at most one turn outside 0 to
                // 360. For example, -170 plus a declination of 5 gives -165, which becomes 195.
                if (azimuthZ < 0.0F) {
                    azimuthZ += 360;
                } else if (azimuthZ >= 360) {
                    azimuthZ -= 360;
                }
                long now = System.currentTimeMillis();
                // The weight grows with the time since the last computation: 100 ms gives 0.25,
                // and 400 ms or more gives 1. lastUpdateTime starts at 0, so the first computation
                // takes the new heading outright.
                float smoothingFactor = (float)(now - this.lastUpdateTime) / smoothingTimeMs;
                if (smoothingFactor > 1) {
                    smoothingFactor = 1;
                }
                this.lastUpdateTime = now;
                // A gap under 180 degrees blends directly unless it exceeds 120. For example,
                // azimuth 10, new heading 50 and factor 0.5 give 30.
                if( Math.abs(azimuthZ - this.azimuth) < 180 ) {
                    if (Math.abs(azimuthZ - this.azimuth) > maxSmoothDelta) {
                        this.azimuth = azimuthZ;
                    } else {
                        this.azimuth += smoothingFactor * (azimuthZ - this.azimuth);
                    }
                } else {
                    // A gap of 180 or more means the short way crosses north, so the real gap is
                    // 360 minus it.
                    if (360.0 - Math.abs(azimuthZ - this.azimuth) > maxSmoothDelta) {
                        this.azimuth = azimuthZ;
                    } else {
                        // Example: azimuth 350, new heading 10, factor 0.5 gives (350 + 0.5*20 +
                        // 360) % 360 = 0, moving forward through north. The else line mirrors
                        // this: 10 toward 350 also gives 0.
                        if (this.azimuth > azimuthZ) this.azimuth = (this.azimuth + smoothingFactor * ((azimuthZ + 360 - this.azimuth) % 360) + 360) % 360;
                        else this.azimuth = (this.azimuth - smoothingFactor * ((360 - azimuthZ + this.azimuth) % 360) + 360) % 360;
                    }
                }
                this.azimuthListener.onAzimuthChanged(this.azimuth);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Receives each smoothed heading, which always lies from 0 up to but not including 360
     * degrees.
     */
    public interface AzimuthListener {
        void onAzimuthChanged(float azimuth);

        /**
         * Never called: accuracy is read from each sensor event into the static accuracy field.
         */
        default void onAccuracyChanged(int accuracy) {
        }
    }
}
