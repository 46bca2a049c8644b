// Stand-in for the Google Maps SDK: x3.MarkerOptions, the readable spelling of the marker
// settings (see x3.h_2).
package x3;

public final class MarkerOptions extends h_2 {
}
