// Stand-in for the Google Maps SDK: UiSettings, the map's control and gesture switches. The app
// calls eight setters, a..h; the stand-in keeps their values in that order.
package v3;

public final class UiSettings {
    public final boolean[] values = {true, true, true, true, true, true, true, true};

    public void a(boolean on) { values[0] = on; }

    public void b(boolean on) { values[1] = on; }

    public void c(boolean on) { values[2] = on; }

    public void d(boolean on) { values[3] = on; }

    public void e(boolean on) { values[4] = on; }

    public void f(boolean on) { values[5] = on; }

    public void g(boolean on) { values[6] = on; }

    public void h(boolean on) { values[7] = on; }
}
