// Stand-in for the Wear OS data layer: e4.v_2 is the minified spelling of PutDataRequest, a data
// item to be put (path and content).
package e4;

public final class v_2 {
    final String path;
    final DataMap dataMap;

    v_2(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
