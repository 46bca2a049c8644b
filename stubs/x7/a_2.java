// Stand-in for the plurals helper x7.a_2 (an outside helper of unknown origin): quantity strings
// from the app's resources; getQuantityString and format both give the plural string for the
// quantity, formatted with the arguments.
package x7;

import android.content.res.Resources;

public final class a_2 {
    private final Resources resources;

    public a_2(Resources resources) throws SecurityException, NoSuchMethodException {
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return resources.getQuantityString(id, quantity, formatArgs);
    }

    public String format(int id, int quantity, Object... formatArgs) {
        return resources.getQuantityString(id, quantity, formatArgs);
    }
}
