// Stand-in for the Google Maps SDK: x3.c_2 is the minified spelling of BitmapDescriptorFactory
// (the static factories are inherited from x3.BitmapDescriptorFactory).
package x3;

public final class c_2 extends BitmapDescriptorFactory {
    private c_2() {
    }
}
