// Stand-in for the Wear OS data layer: e4.m_2 is the minified spelling of DataItemBuffer, the data
// items of one query.
package e4;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class m_2 implements Iterable<k_2> {
    private final List<k_2> items;

    m_2(Collection<k_2> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public void close() {
        items.clear();
    }

    @Override
    public Iterator<k_2> iterator() {
        return items.iterator();
    }
}
