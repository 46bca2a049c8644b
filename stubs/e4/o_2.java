// Stand-in for the Wear OS data layer: e4.o_2 is the minified spelling of DataMapItem;
// a = fromDataItem, b = getDataMap.
package e4;

public final class o_2 {
    private final DataMap dataMap;

    private o_2(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static o_2 a(k_2 item) {
        return new o_2(item.dataMap);
    }

    public DataMap b() {
        return dataMap;
    }
}
