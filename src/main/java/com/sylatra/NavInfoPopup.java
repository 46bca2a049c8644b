/*
 * Popup showing current speed, sea-level elevation and a compass, filled from AppState's current
 * location in the user's chosen units. updateValues refreshes the text only while the popup is
 * showing and runs once right after showAsDropDown. checkCompassAccuracy starts the compass
 * rotation and warns at most once per popup instance when the compass sensor reports unreliable
 * accuracy.
 */
package com.sylatra;

import android.app.Activity;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.altitude.AltitudeConverter;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class NavInfoPopup extends PopupWindow {
    private final TextView speedView;
    private final TextView elevationView;
    private final CompassViewLarge compassView;
    private final TextView geoidView;

    /**
     * Created only on API level 34 (UPSIDE_DOWN_CAKE) or later; null on older devices.
     */
    private final AltitudeConverter altitudeConverter;

    /**
     * Guards the compass-inaccuracy toast so it appears at most once per popup instance.
     */
    private boolean compassToastShown;

    public NavInfoPopup(Activity context) {
        super(context);
        altitudeConverter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? AltitudeConverters.createAltitudeConverter() : null;

        View popupView = context.getLayoutInflater().inflate(R.layout.nav_info, null);
        speedView = popupView.findViewById(R.id.speed);
        elevationView = popupView.findViewById(R.id.elevation);
        compassView = popupView.findViewById(R.id.compass);
        geoidView = popupView.findViewById(R.id.geoid);
        // The compass draws its text in the speed label's default colour so both match the theme.
        compassView.textColor  = speedView.getTextColors().getDefaultColor();

        // Placeholders shown until the first updateValues call fills in real values.
        speedView.setText("--");
        elevationView.setText("--");

        setAnimationStyle(R.style.NavPopup);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.nav_info_background));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(false);
        setElevation(context.getResources().getDimension(R.dimen.nav_info_popup_elevation));
        setContentView(popupView);
        // Keeps the screen on while the popup's content view is attached.
        popupView.setKeepScreenOn(true);
    }

    public void checkCompassAccuracy() {
        compassView.startRotation();

        // Accuracy is read from CompassSensorListener's static field; the toast is shown only
        // while the popup is visible, so a hidden popup does not use up the one warning.
        if (!compassToastShown && isShowing() && CompassSensorListener.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            compassToastShown = true;
            Toast.makeText(getContentView().getContext().getApplicationContext(), R.string.toast_compass_inaccurate, Toast.LENGTH_LONG).show();
        }
    }

    public void updateValues() {
        // Hidden popups skip the work; showAsDropDown triggers a refresh once it becomes visible.
        if (!isShowing())
            return;
        AppState provider = AppState.INSTANCE;
        Location prevLocation = provider.getCurLocation();
        // With no known location both fields are blanked, unlike the "--" placeholders used when a
        // location lacks speed or altitude.
        if (prevLocation == null) {
            speedView.setText("");
            elevationView.setText("");
            return;
        }

        // Without a speed fix the text is "-- " followed by the unit name for the user's speed
        // unit.
        String speedInfo = prevLocation.hasSpeed() ? provider.getUserInfo().formatSpeed(prevLocation.getSpeed()) : "-- " + CoordinateFormat.speedUnitName(provider.getUserInfo().getSpeedUnit());
        speedView.setText(speedInfo);

        String elevation;
        if (prevLocation.hasAltitude()) {
            // The raw GPS altitude is converted by ElevationGrid to a sea-level value before
            // formatting in the user's elevation unit.
            double altitude = ElevationGrid.seaLevelAltitude(prevLocation);
            elevation = provider.getUserInfo().formatElevation(altitude);
        } else {
            elevation = "-- " + CoordinateFormat.elevationUnitName(provider.getUserInfo().getElevationUnit());
        }
        elevationView.setText(elevation);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        // Refreshes right after showing so the popup never displays stale or placeholder values
        // when a location is known.
        updateValues();
    }
}
