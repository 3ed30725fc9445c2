// Stand-in for PlayerRevive's main class (the mod cannot be had here): its bleeding capability and config, and a player who would die bleeding out instead.
package team.creative.playerrevive;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import team.creative.playerrevive.api.IBleeding;

@Mod.EventBusSubscriber(modid = "playerrevive")
public class PlayerRevive {
    public static final Capability<IBleeding> BLEEDING = new Capability<>("playerrevive:bleeding");
    public static final Config CONFIG = new Config();

    public static class Config {
        public final BleedingConfig bleeding = new BleedingConfig();
    }

    public static class BleedingConfig {
        public boolean disableMobDamage = true;
        public int bleedingHealth = 10;
        public int bleedTime = 1200;
    }

    /** Plumbing: a player's bleeding state, ticks left until it bleeds out. */
    public static class Bleeding implements IBleeding {
        public int timeLeft;

        @Override
        public boolean isBleeding() {
            return timeLeft > 0;
        }
    }

    /** Every player carries the capability (Forge attaches it as the player is made; here as it joins its level). */
    @SubscribeEvent
    public static void attach(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Player p && !p.getCapability(BLEEDING).isPresent()) p.attachCapability(BLEEDING, new Bleeding());
    }

    /** Lethal damage to a player who is not bleeding yet: the death is cancelled and it bleeds at bleedingHealth for bleedTime ticks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player p) || !(p.getCapability(BLEEDING).orElse(null) instanceof Bleeding b) || b.isBleeding()) return;
        event.setCanceled(true);
        p.m_21153_(CONFIG.bleeding.bleedingHealth);
        b.timeLeft = Math.max(1, CONFIG.bleeding.bleedTime);
    }

    /** The bleed time runs down; at its end the player dies. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player.getCapability(BLEEDING).orElse(null) instanceof Bleeding b) || !b.isBleeding()) return;
        if (b.timeLeft == 1) event.player.m_6074_();
        b.timeLeft--;
    }
}
