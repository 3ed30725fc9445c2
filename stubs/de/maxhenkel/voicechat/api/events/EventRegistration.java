// Stand-in for Simple Voice Chat's EventRegistration (the mod cannot be had here): where plugins register their event listeners.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
