// Stand-in for the Wear OS data layer: e4.c_2 is the minified spelling of CapabilityInfo, the
// nodes that offer a capability; F0 = getNodes.
package e4;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class c_2 {
    private final String name;
    private final Set<s_2> nodes;

    c_2(String name, Set<s_2> nodes) {
        this.name = name;
        this.nodes = Collections.unmodifiableSet(new LinkedHashSet<>(nodes));
    }

    public String getName() {
        return name;
    }

    public Set<s_2> F0() {
        return nodes;
    }

    @Override
    public String toString() {
        return "CapabilityInfo{" + name + ", " + nodes + "}";
    }
}
