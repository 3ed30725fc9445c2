// Stand-in for Simple Voice Chat's Event (the mod cannot be had here): the base of its events.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
