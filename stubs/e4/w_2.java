// Stand-in for the Wear OS data layer: e4.w_2 is the minified spelling of Wearable;
// a = getCapabilityClient, b = getDataClient, c = getMessageClient. No watch is paired here: the
// node list is empty until a test calls addNode; messages and data items the app sends are kept
// in the clients (MessageClient.sent, h_2.items).
package e4;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class w_2 {
    /** The connected nodes; each one is taken to run the watch app. */
    public static final List<s_2> nodes = new CopyOnWriteArrayList<>();

    private static final CapabilityClient CAPABILITY_CLIENT = new CapabilityClient();
    private static final h_2 DATA_CLIENT = new h_2();
    private static final MessageClient MESSAGE_CLIENT = new MessageClient();

    private w_2() {
    }

    public static CapabilityClient a(Context context) {
        return CAPABILITY_CLIENT;
    }

    public static h_2 b(Context context) {
        return DATA_CLIENT;
    }

    public static MessageClient c(Context context) {
        return MESSAGE_CLIENT;
    }

    /** Connects a node and tells the capability listeners. */
    public static void addNode(s_2 node) {
        nodes.add(node);
        CAPABILITY_CLIENT.notifyListeners();
    }
}
