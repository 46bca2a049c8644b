// Stand-in for the Wear OS data layer: e4.u_2 is the minified spelling of PutDataMapRequest;
// b = create(path), c = getDataMap, a = asPutDataRequest.
package e4;

public final class u_2 {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private u_2(String path) {
        this.path = path;
    }

    public static u_2 b(String path) {
        return new u_2(path);
    }

    public DataMap c() {
        return dataMap;
    }

    public v_2 a() {
        return new v_2(path, new DataMap(dataMap));
    }
}
