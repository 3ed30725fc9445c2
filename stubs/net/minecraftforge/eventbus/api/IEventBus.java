// Stand-in for Forge's IEventBus (Forge cannot be had here): only the members this mod calls, plus post.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    /** Runs the listeners of the event's type; true when the event ends canceled. */
    boolean post(Event event);
}
