package com.sylatra;

import android.location.Location;

import java.util.List;

/**
 * A marker on the map browser: one map, or several maps at nearly the same place drawn as one
 * pin. The map views project the location into center to draw and hit-test the pin.
 */
public class ClusterDescriptor {

    /**
     * The location in map coordinates, filled in by the map view.
     */
    public final MapInfo.MapPoint center = new MapInfo.MapPoint(0, 0);

    private final Location location;
    private final List<MapInfo> maps;

    /**
     * maps must not be empty.
     */
    public ClusterDescriptor(Location location, List<MapInfo> maps) {
        this.location = location;
        this.maps = maps;
    }

    public Location getLocation() {
        return location;
    }

    public List<MapInfo> getMaps() {
        return maps;
    }

    /**
     * The balloon text under the heading, as MapMarkerView shows it: the map's info text, or for
     * several maps the hint that a tap zooms to them.
     */
    public CharSequence getTitle() {
        if (maps.size() > 1) {
            return AppContext.instance.context.getString(R.string.lbl_tap_to_zoom_to_this_area);
        }
        return maps.get(0).getInfoText(3);
    }

    /**
     * The balloon heading, as MapMarkerView shows it: the map's name, or how many maps are here.
     */
    public String getSubtitle() {
        if (maps.size() > 1) {
            return AppContext.instance.plurals.getQuantityString(R.plurals.lbl_n_maps_here, maps.size(), maps.size());
        }
        return maps.get(0).getName();
    }
}
