// Stand-in for the Wear OS data layer: MessageClient (unnamed in the app, reached through
// e4.w_2.c); z = sendMessage(nodeId, path, data). Messages to a connected node are kept in sent;
// to any other node the send fails as with TARGET_NODE_NOT_CONNECTED.
package e4;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageClient {
    public final List<Sent> sent = new CopyOnWriteArrayList<>();

    MessageClient() {
    }

    public Task<Integer> z(String nodeId, String path, byte[] data) {
        for (s_2 node : w_2.nodes) {
            if (node.a().equals(nodeId)) {
                sent.add(new Sent(nodeId, path, data));
                return Task.forResult(sent.size());
            }
        }
        return Task.forException(new Exception("4000: TARGET_NODE_NOT_CONNECTED"));
    }

    public static final class Sent {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        Sent(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }
    }
}
