/*
 * Map view contract that also accepts a map to edit.
 */
package com.sylatra;

public interface EditMapView extends MapView {
    void setEditMap(MapInfo mapData);
}
