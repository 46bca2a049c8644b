// Stand-in for Google Play services Tasks: d4.h_2 is the minified spelling of
// com.google.android.gms.tasks.Task, as returned by the Wear data client stand-in (e4.h_2).
package d4;

import com.google.android.gms.tasks.Task;

public class h_2<T> extends Task<T> {
}
