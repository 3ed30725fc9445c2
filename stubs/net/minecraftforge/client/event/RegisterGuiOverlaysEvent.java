// Stand-in for Forge's RegisterGuiOverlaysEvent (Forge cannot be had here): posted on a mod's bus at start-up for it to add HUD overlays.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final List<NamedGuiOverlay> overlays;

    /** Plumbing: for the mod of the given id, adding to the HUD's overlay list (Minecraft's gui.overlays). */
    public RegisterGuiOverlaysEvent(String namespace, List<NamedGuiOverlay> overlays) {
        this.namespace = namespace;
        this.overlays = overlays;
    }

    /** Drawn after every overlay registered so far; the id is taken in the mod's namespace and may be used once. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        for (NamedGuiOverlay o : overlays) {
            if (o.id().equals(key)) throw new IllegalStateException("Overlay already registered: " + key);
        }
        overlays.add(new NamedGuiOverlay(key, overlay));
    }
}
