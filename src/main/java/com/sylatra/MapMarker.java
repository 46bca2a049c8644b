/*
 * A map marker holding position, naming and display data, passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same field order.
 * accuracy, selected, point and location are not carried and come back at their defaults.
 * getLocation builds a Location from latitude and longitude once and caches it, so clearLocation
 * must be called after those fields change.
 */
package com.sylatra;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class MapMarker
        implements Parcelable {
    /**
     * Used by Android to rebuild markers, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<MapMarker> CREATOR = new Parcelable.Creator() {
        @Override
        public MapMarker createFromParcel(Parcel in) {
            return new MapMarker(in);
        }

        @Override
        public MapMarker[] newArray(int size) {
            return new MapMarker[size];
        }
    };
    public double accuracy;
    public double altitude;
    public String category;
    public String description;
    public long id = -1L;
    public double latitude;
    private Location location;
    public double longitude;
    public String name;
    public String note;
    public MapInfo.MapPoint point = new MapInfo.MapPoint(0.0D, 0.0D);
    public double rotation;
    public double scale;
    public boolean selected;
    public int zoom;

    private MapMarker(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.category = in.readString();
        this.note = in.readString();
        this.scale = in.readDouble();
        this.rotation = in.readDouble();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.zoom = in.readInt();
        this.altitude = in.readDouble();
    }

    public MapMarker() {
    }

    public void clearLocation() {
        this.location = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Location getLocation() {
        Location localLocation;
        if (this.location == null) {
            // The provider name is empty, and only latitude and longitude are copied, not altitude
            // or accuracy.
            this.location = new Location("");
            this.location.setLatitude(this.latitude);
            this.location.setLongitude(this.longitude);
        }
        localLocation = this.location;
        return localLocation;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.category);
        dest.writeString(this.note);
        dest.writeDouble(this.scale);
        dest.writeDouble(this.rotation);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.zoom);
        dest.writeDouble(this.altitude);
    }
}
