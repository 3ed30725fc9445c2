// Stand-in for Minecraft's client (the game cannot be had here): the one client of this JVM, which plays alongside the server as in single-player.
package net.minecraft.client;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.tr7zw.entityculling.EntityCullingModBase;
import dev.tr7zw.entityculling.access.Cullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private static final float FOV_DEGREES = 70.0f;

    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public HitResult f_91077_;
    public Screen f_91080_;
    /** Plumbing: the HUD and its overlays (Forge's ForgeGui, the game's gui field). */
    public final ForgeGui gui = new ForgeGui(this);
    /** Plumbing: the frame rate the display runs at (a 60 Hz screen); a test may change it. */
    public int fps = 60;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private MinecraftServer tickingWith;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public Window m_91268_() {
        return window;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public int m_260875_() {
        return fps;
    }

    /** Closes the open screen (its removed() runs) and opens the new one, if any, at the GUI-scaled window size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.removed();
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.m_85445_(), window.m_85446_());
    }

    // ── plumbing: joining, ticking and drawing, as the game's own loop does ──

    /** Joins the world as the given server player, as single-player does: a level and a player following it, LoggingIn, and a client tick after each server tick. */
    public void joinWorld(ServerPlayer self) {
        f_91073_ = new ClientLevel(self.m_284548_());
        f_91074_ = new LocalPlayer(f_91073_, self);
        f_91077_ = null;
        if (tickingWith != self.f_8924_) {
            tickingWith = self.f_8924_;
            self.f_8924_.addTickListener(this::tick);
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Leaves the world: LoggingOut, then no screen, level or player. */
    public void leaveWorld() {
        if (f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        f_91073_ = null;
        f_91074_ = null;
        f_91077_ = null;
    }

    /** One client tick: ClientTickEvent START, the player follows its server self, the open screen ticks, ClientTickEvent END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null) f_91074_.follow();
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * One frame, as GameRenderer draws it: the living entities in view and not culled by Entity Culling (RenderLivingEvent Pre/Post, into the level's buffers), the level stage
     * events, the HUD overlays, then the open screen. Answers the GuiGraphics that recorded what was drawn.
     */
    public GuiGraphics renderFrame() {
        GuiGraphics graphics = new GuiGraphics();
        float partialTick = 1.0f;
        if (f_91073_ != null && f_91074_ != null) {
            Camera camera = new Camera(f_91074_);
            entityRenderDispatcher.prepare(camera);
            PoseStack view = new PoseStack();
            view.m_85850_().m_252922_().rotateX((float) Math.toRadians(camera.getXRot())).rotateY((float) Math.toRadians(camera.getYRot() + 180.0f));
            float depthFar = f_91066_.m_231984_().m_231551_() * 16 * 4.0f;
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(FOV_DEGREES), (float) window.getWidth() / window.getHeight(), 0.05f, depthFar);
            FrustumIntersection frustum = new FrustumIntersection(new Matrix4f(projection).mul(view.m_85850_().m_252922_()));
            Vec3 cam = camera.m_90583_();
            MultiBufferSource.BufferSource levelBuffers = new MultiBufferSource.BufferSource(graphics.texts, projection, window.m_85445_(), window.m_85446_());
            EntityCullingModBase.instance.cull(f_91073_, cam, f_91073_.m_104735_());
            for (Entity e : f_91073_.m_104735_()) {
                if (!(e instanceof LivingEntity living) || e == f_91074_ || ((Cullable) e).isCulled() || !shouldRender(living, cam, frustum)) continue;
                PoseStack pose = new PoseStack();
                pose.m_85850_().m_252922_().set(view.m_85850_().m_252922_())
                        .translate((float) (e.m_20185_() - cam.f_82479_), (float) (e.m_20186_() - cam.f_82480_), (float) (e.m_20189_() - cam.f_82481_));
                if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(living, pose, levelBuffers))) continue;
                MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living, pose, levelBuffers));
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, view, projection, camera));
            gui.render(graphics, partialTick);
        }
        if (f_91080_ != null) f_91080_.m_88315_(graphics, 0, 0, partialTick);
        return graphics;
    }

    /** The game's rule: within 64 times the entity's mean box size, and its box (grown by half a block) in the view frustum. */
    private static boolean shouldRender(LivingEntity e, Vec3 cam, FrustumIntersection frustum) {
        AABB b = e.m_20191_();
        double range = ((b.maxX - b.minX) + (b.maxY - b.minY) + (b.maxZ - b.minZ)) / 3.0 * 64.0;
        if (e.m_20238_(cam) >= range * range) return false;
        return frustum.testAab((float) (b.minX - 0.5 - cam.f_82479_), (float) (b.minY - 0.5 - cam.f_82480_), (float) (b.minZ - 0.5 - cam.f_82481_),
                (float) (b.maxX + 0.5 - cam.f_82479_), (float) (b.maxY + 0.5 - cam.f_82480_), (float) (b.maxZ + 0.5 - cam.f_82481_));
    }
}
