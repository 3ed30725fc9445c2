// Stand-in for Minecraft's Path (the game cannot be had here): the nodes from start to end and how far along the mob is.
package net.minecraft.world.level.pathfinder;

import java.util.List;

public class Path {
    private final List<Node> nodes;
    private int next;

    public Path(List<Node> nodes) {
        this.nodes = nodes;
    }

    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Node nextNode() {
        return nodes.get(next);
    }

    public void advance() {
        next++;
    }

    public boolean isDone() {
        return next >= nodes.size();
    }
}
