// Stand-in for the Google Maps SDK: x3.Marker, the readable spelling of a map marker (the
// members live in x3.g_2, the minified spelling).
package x3;

public final class Marker extends g_2 {
    public Marker(String id, v3.GoogleMapHandle map, h_2 options) {
        super(id, map, options);
    }
}
