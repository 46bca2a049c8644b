/*
 * Keeps the current user's account details and app settings, backed by the app's shared
 * preferences. load reads every key. save writes the account fields and most settings. Each setter
 * stores its field and writes its one key, and most of them skip the write when the value is
 * unchanged. Changing location sharing or the update frequency starts or stops the location update
 * service, depending on registration and on whether any friend shares. For XML, writeAttributes
 * and loadFromXml are used, while parseAttributes throws.
 */
package com.sylatra;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class UserInfo extends Friend {

	/**
	 * Initializer values hold only until load runs, and load has its own defaults, e.g.
	 * location_marker 1 instead of 0.
	 */
	private boolean shareLocation = true;
	private int updateFrequency = 180;
	private boolean nearbyInvitations = true;
	private int distanceUnitsShort = 8;
	private int distanceUnitsLong = 1;
	private int displayOrientation = 0;
	private int locationMarker = 0;

	// cached booleans
	private boolean showMapScale;
	private boolean showCompass;
    private boolean showCurrentAltitude;
	private boolean showCurrentSpeed;
	private boolean showZoomButtons;
	private boolean keepScreenOn;
	private boolean showSpots;
	
	private int trackingShowPhotos;  // 1=true, -1=false, 0=not decided

    /**
     * 0 counts as off; 2 and 3 count as on, and only 2 counts as full and unmetered-only.
     */
    private int googleDriveBackupMode;

	protected String email;
	protected String phone;
    protected String password;
    protected String facebookId;
    protected String googleId;

	/**
	 * Stops the location service on the calling thread, then logs out on a new thread and ignores
	 * any failure.
	 */
	private void startServerSession() {
        AppState.INSTANCE.stopUpdateLocationService();

        new Thread() {
			@Override
			public void run() {
				try {
                    AppState.INSTANCE.logout();
				} catch (ServerException e) {
					// ignore failed logout requests
				}
			}
		}.start();
	}
	
	private SharedPreferences getPreferences() {
        return AppContext.instance.getPrefs();
	}
	
	/**
	 * When any friend shares, it asks for a position update and schedules the service; otherwise
	 * it stops the service and logs out.
	 */
	private void onLocationEvent(FriendList friends) {
		if (friends.hasSharedFriend()) {
            AppState locationProvider = AppState.INSTANCE;
            locationProvider.schedulePosUpdate(false, false);
            locationProvider.scheduleUpdateLocationService();
            return;
		}
		startServerSession();
	}
	
	/**
	 * Only schedules or stops the service; unlike onLocationEvent it neither asks for a position
	 * update nor logs out.
	 */
	private static void onLocationEventStatic(FriendList friends) {
		if (friends.hasSharedFriend()) {
            AppState.INSTANCE.scheduleUpdateLocationService();
		} else {
            AppState.INSTANCE.stopUpdateLocationService();
		}
	}

    /**
     * Writes only the non-null values, with an empty namespace; dtype is always written as "1".
     */
    public static void writeUserAttributes(XmlSerializer xmlSerializer, String userId,
            String firstName, String lastName, String email, String phone, String password,
            String fbid, String gid) throws IOException {

        if (userId != null)
            xmlSerializer.attribute("", "userid", userId);
        if (firstName != null)
            xmlSerializer.attribute("", "firstname", firstName);
        if (lastName != null)
            xmlSerializer.attribute("", "lastname", lastName);
        if (email != null)
            xmlSerializer.attribute("", "email", email);
        if (phone != null)
            xmlSerializer.attribute("", "phone", phone);
        if (password != null)
            xmlSerializer.attribute("", "password", password);
        if (fbid != null)
            xmlSerializer.attribute("", "fbid", fbid);
        if (gid != null)
            xmlSerializer.attribute("", "gid", gid);

        xmlSerializer.attribute("", "dtype", "1");
	}
	
	@Override
	public void save() {
		SylatraLog.logInfo("MyInfo", "save, shareLocation=" + shareLocation + " googleDriveBackupMode=" + googleDriveBackupMode);
		SharedPreferences.Editor editor = getPreferences().edit();
		// userid is skipped when null, so a stored id stays. For the other strings, putString with
		// null removes the key.
		if (userId != null)
			editor.putString("userid", userId);
        editor.putString("firstname", firstName);
        editor.putString("lastname", lastName);
		editor.putString("email", email);
		editor.putString("phone", phone);
		editor.putString("password", password);
		editor.putString("fbid", facebookId);
		editor.putString("gid", googleId);
		editor.putBoolean("share_location", shareLocation);
		editor.putInt("update_frequency", updateFrequency);
		// This key spelling is also used by load and setNearbyInvitations; changing one alone
		// loses the stored value.
		editor.putBoolean("nearby_invitaions", nearbyInvitations);
		editor.putInt("distance_units_short", distanceUnitsShort);
		editor.putInt("distance_units_long", distanceUnitsLong);
		editor.putInt("display_orientation", displayOrientation);
		editor.putInt("location_marker", locationMarker);
		editor.putInt("tracking_show_photos", trackingShowPhotos);
		editor.putInt("google_drive_backup_mode", googleDriveBackupMode);
		editor.apply();
	}
	
	public void setShowCurrentSpeed(boolean showCurrentSpeed) {
		// Unchanged values cause no preference write.
		if (showCurrentSpeed == this.showCurrentSpeed)
			return;
		this.showCurrentSpeed = showCurrentSpeed;
		getPreferences().edit().putBoolean("show_current_speed", this.showCurrentSpeed).apply();
	}

	public void setShowMapScale(boolean showMapScale) {
		if (showMapScale == this.showMapScale)
			return;
		this.showMapScale = showMapScale;
		getPreferences().edit().putBoolean("show_map_scale", this.showMapScale).apply();
	}
	
	public void setShowSpots(boolean showSpots) {
		if (this.showSpots == showSpots)
			return;
		this.showSpots = showSpots;
		getPreferences().edit().putBoolean("show_spots", showSpots).apply();
	}
	
	public void setTrackingShowPhotos(boolean showPhotos) {
		// Always writes, with no equality check; this moves the value out of 0, the undecided
		// state.
		this.trackingShowPhotos = showPhotos ? 1 : -1;
		getPreferences().edit().putInt("tracking_show_photos", this.trackingShowPhotos).apply();
	}
	
	public void setShowZoomButtons(boolean showZoomButtons) {
		if (showZoomButtons == this.showZoomButtons)
			return;
		this.showZoomButtons = showZoomButtons;
		getPreferences().edit().putBoolean("show_zoom_buttons", this.showZoomButtons).apply();
	}
	
	@Override
	public void writeAttributes(XmlSerializer xmlSerializer) throws IOException {
        UserInfo.writeUserAttributes(xmlSerializer, this.userId, this.firstName, this.lastName,
				this.email, this.phone, this.password, this.facebookId, this.googleId);
	}
	
	/**
	 * Only userId is cleared in memory; the other account fields keep their values until load runs
	 * again. fbname is removed even though save never writes it.
	 */
	public void setUnregistered() {
		SylatraLog.logInfo("MyInfo", "set unregistered");
		this.userId = null;
		
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove("userid");
		editor.remove("firstname");
		editor.remove("lastname");
		editor.remove("email");
		editor.remove("phone");
		editor.remove("password");
		editor.remove("fbid");
		editor.remove("fbname");
		editor.remove("gid");
		// leave "share_location" unchanged
		editor.apply();
	}

	public void setUpdateFrequency(int updateFrequency) {
        if (this.updateFrequency == updateFrequency)
            return;

		this.updateFrequency = updateFrequency;
		getPreferences().edit().putInt("update_frequency", updateFrequency).apply();

        // The static handler is used, so a frequency change never triggers a logout.
        if (this.shareLocation && isRegistered()) {
            Friends.shared.withFriends(friends -> onLocationEventStatic(friends));
        } else {
            AppState.INSTANCE.stopUpdateLocationService();
        }
    }

    public String formatShortDistance(double distance) {
		return CoordinateFormat.formatShortDistance(distance, getDistanceUnitsShort());
	}
	
	public String formatDistance(double distance) {
		return CoordinateFormat.formatDistance(
				distance, getDistanceUnitsShort(), getDistanceUnitsLong(), true);
	}
	
	public String formatLongDistance(double distance) {
		return CoordinateFormat.formatLongDistance(distance, getDistanceUnitsLong());
	}

	/**
	 * The speed is in meters per second.
	 */
	public String formatSpeed(double speed) {
		return CoordinateFormat.formatSpeed(speed, getFormatOptions());
	}

	public String formatElevation(double altitude) {
		return CoordinateFormat.formatAltitude(altitude, getFormatOptions());
	}

	/**
	 * The short distance unit: 4 feet, 8 meters.
	 */
	public int getUnitSystem() {
		return this.distanceUnitsShort;
	}

	/**
	 * The code CoordinateFormat.speedUnitName takes: the long distance unit.
	 */
	public int getSpeedUnit() {
		return this.distanceUnitsLong;
	}

	/**
	 * The code CoordinateFormat.elevationUnitName takes: the short distance unit.
	 */
	public int getElevationUnit() {
		return this.distanceUnitsShort;
	}

	/**
	 * Reads only userid, firstname, lastname and phone; a missing attribute sets its field to
	 * null.
	 */
	public void loadFromXml(XmlPullParser xmlParser) {
        this.userId = xmlParser.getAttributeValue(null, "userid");
        this.firstName = xmlParser.getAttributeValue(null, "firstname");
        this.lastName = xmlParser.getAttributeValue(null, "lastname");
        this.phone = xmlParser.getAttributeValue(null, "phone");
	}

	public boolean isNearbyInvitations() {
		return nearbyInvitations;
	}

	public int getDisplayOrientation() {
		return this.displayOrientation;
	}
    
    public CoordinateFormat.ExportOptions getFormatOptions() {
        // Builds a new options object from the current units on each call.
        return new CoordinateFormat.ExportOptions(this.distanceUnitsShort, this.distanceUnitsLong);
    }
    
	public int getDistanceUnitsLong() {
		return distanceUnitsLong;
	}

	public int getDistanceUnitsShort() {
		return this.distanceUnitsShort;
	}
	
	public int getGoogleDriveBackupMode() {
		return this.googleDriveBackupMode;
	}

	/**
	 * Generated once and stored with dashes; the 36-character UUID comes back as 32 characters
	 * with the dashes removed.
	 */
	public String getInstallationId() {
		SharedPreferences prefs = getPreferences();
		String installationId = prefs.getString("installation_id", null);
		if (installationId == null) {
			// Generate a new installation ID
			installationId = UUID.randomUUID().toString();
			prefs.edit().putString("installation_id", installationId).apply();
		}
		return installationId.replace("-", "");
	}

	public boolean isKeepScreenOn() {
		return keepScreenOn;
	}

	public int getLocationMarker() {
		return this.locationMarker;
	}

	public boolean isShowCompass() {
		return showCompass;
	}

    public boolean isShowCurrentAltitude() {
        return showCurrentAltitude;
    }

	public boolean isShowCurrentSpeed() {
		return showCurrentSpeed;
	}

	public boolean isShowMapScale() {
		return showMapScale;
	}

	public boolean isShowSpots() {
		return showSpots;
	}

	public boolean isTrackingShowPhotos() {
		// The undecided value 0 counts as showing photos.
		return trackingShowPhotos >= 0;
	}

	public boolean isShowZoomButtons() {
		return showZoomButtons;
	}

	@Override
	public void parseAttributes(XmlPullParser xmlParser) {
        // Always throws; loadFromXml reads this user from XML instead.
        throw new RuntimeException("MyInfo.fromXml got called");
	}

	public int getUpdateFrequency() {
		return this.updateFrequency;
	}

    public boolean isGoogleDriveBackupOn() {
        return this.googleDriveBackupMode == 2 || this.googleDriveBackupMode == 3;
    }

    public boolean isGoogleDriveBackupOff() {
        return this.googleDriveBackupMode == 0;
    }

    public boolean isGoogleDriveBackupFull() {
        return this.googleDriveBackupMode == 2;
    }

    public boolean isDriveBackupUnmeteredOnly() {
        // Matches only mode 2, like isGoogleDriveBackupFull; mode 3 counts as on but not
        // unmetered-only.
        return this.googleDriveBackupMode == 2;
    }

    /**
     * A started restore counts as a decision about backup: an undecided mode becomes manual, as
     * when DriveBackupActivity closes.
     */
    public boolean shouldUpdateDriveRestoreState() {
        return isGoogleDriveBackupOff();
    }

    public void setDriveRestoreState(int mode) {
        setGoogleDriveBackupMode(mode);
    }

	@Override
	public String getUserId() {
		// Without a stored id it returns the fixed value "2", so callers never get null.
		return this.userId != null ? this.userId : "2";
	}

	public boolean isRegistered() {
		return this.userId != null;
	}

	public boolean isTrackingPhotosUnset() {
		return this.trackingShowPhotos == 0;
	}

	public void load() {
        SharedPreferences prefs = getPreferences();
        this.userId = prefs.getString("userid", null);
        this.firstName = prefs.getString("firstname", null);
        this.lastName = prefs.getString("lastname", null);
        this.email = prefs.getString("email", null);
        this.phone = prefs.getString("phone", null);
        this.password = prefs.getString("password", null);
        this.facebookId = prefs.getString("fbid", null);
        this.googleId = prefs.getString("gid", null);
        this.shareLocation = prefs.getBoolean("share_location", true);
        // 3*60 = 180, the same as the field initializer.
        this.updateFrequency = prefs.getInt("update_frequency", 3*60);
        this.nearbyInvitations = prefs.getBoolean("nearby_invitaions", true);
        this.distanceUnitsShort = prefs.getInt("distance_units_short", 8);
        this.distanceUnitsLong = prefs.getInt("distance_units_long", 0);
        // A stored or default 0 means no unit was chosen; a US default locale gets 1 and any other
        // locale gets 2. The choice is only stored once save or setDistanceUnits runs.
        if (this.distanceUnitsLong == 0) {
            // pick a default depending on the locale
            if (Locale.US.equals(Locale.getDefault()))
                this.distanceUnitsLong = 1;
            else
                this.distanceUnitsLong = 2;
        }

        this.displayOrientation = prefs.getInt("display_orientation", 0);
        this.locationMarker = prefs.getInt("location_marker", 1);
        this.showMapScale = prefs.getBoolean("show_map_scale", true);
        this.showCompass = prefs.getBoolean("show_compass", true);
        this.showCurrentAltitude = prefs.getBoolean("show_current_altitude", true);
        this.showCurrentSpeed = prefs.getBoolean("show_current_speed", true);
        this.showZoomButtons = prefs.getBoolean("show_zoom_buttons", true);
        this.keepScreenOn = prefs.getBoolean("keep_screen_on", false);
        this.showSpots = prefs.getBoolean("show_spots", true);
        // SharedPreferences.getInt throws ClassCastException when the key holds another type.
        try {
        	this.trackingShowPhotos = prefs.getInt("tracking_show_photos", 0);
        } catch (Exception e) {
        	// keep the default if the stored value is not an int
        }
        this.googleDriveBackupMode = prefs.getInt("google_drive_backup_mode", 0);

        SylatraLog.logInfo("MyInfo", "load, shareLocation=" + this.shareLocation
                + " googleDriveBackupMode=" + this.googleDriveBackupMode);
	}

	public void refreshLocationSharing() {
        // The friend cache refresh comes before the check, so the sharing decision uses fresh
        // data.
        Friends.shared.cache.refresh();
        if (this.shareLocation && isRegistered()) {
            Friends.shared.withFriends(friends -> onLocationEvent(friends));
            return;
        }
        // Sharing is off or there is no account, so the service is stopped and the session logged
        // out.
        startServerSession();
	}

	@Override
	public boolean isShared() {
		return this.shareLocation;
	}

	/**
	 * The server mails the current password, which stays valid, so the stored one is kept.
	 */
	public void markPasswordReset() {
		// Only logs; no stored field changes.
		SylatraLog.logInfo("MyInfo", "password mailed");
	}

	public void setNearbyInvitations(boolean nearbyInvitations) {
		if (this.nearbyInvitations == nearbyInvitations)
			return;
		this.nearbyInvitations = nearbyInvitations;
		getPreferences().edit().putBoolean("nearby_invitaions", nearbyInvitations)
				.apply();
	}

	public void setDisplayOrientation(int displayOrientation) {
		if (this.displayOrientation == displayOrientation)
			return;
		this.displayOrientation = displayOrientation;
		getPreferences().edit().putInt("display_orientation", displayOrientation).apply();
	}

    /**
     * Always writes both keys, even when the values are unchanged.
     */
    public void setDistanceUnits(int distanceUnitsLong, int distanceUnitsShort) {
        this.distanceUnitsLong = distanceUnitsLong;
        this.distanceUnitsShort = distanceUnitsShort;
        getPreferences().edit()
                .putInt("distance_units_short", distanceUnitsShort)
                .putInt("distance_units_long", distanceUnitsLong)
                .apply();
    }

    /**
     * Always writes; setDriveRestoreState goes through here too.
     */
    public void setGoogleDriveBackupMode(int mode) {
        this.googleDriveBackupMode = mode;
        getPreferences().edit().putInt("google_drive_backup_mode", mode).apply();
    }

	public void setKeepScreenOn(boolean keepScreenOn) {
		if (keepScreenOn == this.keepScreenOn)
			return;
		this.keepScreenOn = keepScreenOn;
		getPreferences().edit().putBoolean("keep_screen_on", this.keepScreenOn).apply();
	}

	@Override
	public String getFilePath() {
        // A fixed file name inside the app's storage directory.
        return new File(AppDirectories.INSTANCE.getStorageDir(), "me.jpg").getAbsolutePath();
	}

	public void setLocationMarker(int locationMarker) {
		if (this.locationMarker == locationMarker)
			return;
		this.locationMarker = locationMarker;
		getPreferences().edit().putInt("location_marker", locationMarker).apply();
	}

	public void setShareLocation(boolean shareLocation) {
        if (this.shareLocation == shareLocation)
            return;
		this.shareLocation = shareLocation;
		// Persists the value before refreshLocationSharing reads shareLocation.
		getPreferences().edit().putBoolean("share_location", shareLocation).apply();

        // Decides from the new shareLocation value whether to run the location service or stop it
        // and log out.
        refreshLocationSharing();
	}

	public void setShowCompass(boolean showCompass) {
		if (showCompass == this.showCompass)
			return;
		this.showCompass = showCompass;
		getPreferences().edit().putBoolean("show_compass", this.showCompass).apply();
	}

    public void setShowCurrentAltitude(boolean showCurrentAltitude) {
        if (showCurrentAltitude == this.showCurrentAltitude)
            return;
        this.showCurrentAltitude = showCurrentAltitude;
        getPreferences().edit().putBoolean("show_current_altitude", this.showCurrentAltitude).apply();
    }
}
