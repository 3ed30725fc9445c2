// Stand-in for Entity Culling's Cullable (the mod cannot be had here): what that mod adds to every entity: whether it is culled, and a short time it is kept visible.
package dev.tr7zw.entityculling.access;

public interface Cullable {
    boolean isCulled();

    void setCulled(boolean culled);

    /** Keeps the entity visible for a short while (one second), whatever the culling finds. */
    void setTimeout();

    /** Plumbing: whether a recent setTimeout still keeps it visible. */
    boolean isForcedVisible();
}
