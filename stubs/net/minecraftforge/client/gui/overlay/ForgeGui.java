// Stand-in for Forge's ForgeGui (Forge cannot be had here): the HUD as a list of overlays, each drawn between RenderGuiOverlayEvent.Pre and Post.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui {
    private final Minecraft minecraft;
    /** Plumbing: the overlays in drawing order: the vanilla ones, then those RegisterGuiOverlaysEvent adds. */
    public final List<NamedGuiOverlay> overlays = new ArrayList<>();

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (VanillaGuiOverlay o : VanillaGuiOverlay.values()) overlays.add(o.type());
    }

    /** Plumbing: one frame of the HUD; an overlay whose Pre event is canceled is skipped, as Forge does. */
    public void render(GuiGraphics guiGraphics, float partialTick) {
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        for (NamedGuiOverlay o : new ArrayList<>(overlays)) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(guiGraphics, o))) continue;
            o.overlay().render(this, guiGraphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(guiGraphics, o));
        }
    }
}
