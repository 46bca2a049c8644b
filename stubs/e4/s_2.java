// Stand-in for the Wear OS data layer: e4.s_2 is the minified spelling of Node, a connected
// device; a = getId, w0 = getDisplayName, P = isNearby.
package e4;

public final class s_2 {
    private final String id;
    private final String displayName;
    private final boolean nearby;

    public s_2(String id, String displayName, boolean nearby) {
        this.id = id;
        this.displayName = displayName;
        this.nearby = nearby;
    }

    public String a() {
        return id;
    }

    public String w0() {
        return displayName;
    }

    public boolean P() {
        return nearby;
    }

    @Override
    public String toString() {
        return "Node{" + displayName + ", id=" + id + ", isNearby=" + nearby + "}";
    }
}
