package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModLoader;

/**
 * The host's part, and no more: loads the mod, starts a single-player server with the overworld and one
 * operator player, and reads lines from standard input: "/command" (typed by that player),
 * "press <key name>", "wait <n>" (ticks; the mobs' places and targets are printed every 20), "stop". One tick
 * passes after each line. What the player is told and the sounds it hears are printed as they arrive; the
 * mod's log goes to standard output too.
 */
public final class ExampleHost {
    private static int heard;

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        ModLoader.loadMods();
        IntegratedServer server = new IntegratedServer(new GameProfile(UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), "Steve"));
        server.start();
        ServerPlayer player = server.getHostPlayer();
        Minecraft mc = Minecraft.m_91087_();
        int shown = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            System.out.println("> " + line);
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(player), line);
                server.tick();
            } else if (line.startsWith("press ")) {
                String name = line.substring(6).trim();
                KeyMapping key = mc.f_91066_.keyMappings.stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
                if (key == null) {
                    System.out.println("No key mapping named " + name);
                } else {
                    key.setDown(true);
                    server.tick();
                    key.setDown(false);
                }
            } else if (line.startsWith("wait ")) {
                int n = Integer.parseInt(line.substring(5).trim());
                for (int i = 0; i < n; i++) {
                    server.tick();
                    shown = print(mc, shown);
                    if ((i + 1) % 20 == 0 || i == n - 1) printMobs(server);
                }
            } else {
                System.out.println("Unknown line; use /command, press <key>, wait <n> or stop");
            }
            shown = print(mc, shown);
        }
        server.stop();
    }

    /** Prints where the mobs are, their health and whom they target, so a try shows them move, fall and rise. */
    private static void printMobs(IntegratedServer server) {
        StringBuilder line = new StringBuilder("[mobs]");
        for (net.minecraft.world.entity.Entity e : server.m_129783_().getEntityList()) {
            if (!(e instanceof net.minecraft.world.entity.Mob m)) continue;
            line.append(String.format(java.util.Locale.ROOT, " %s (%.1f, %.1f) %.0fhp", m.m_5446_().getString(), m.m_20185_(), m.m_20189_(), m.m_21223_()));
            if (m.m_5448_() != null) line.append(" -> ").append(m.m_5448_().m_5446_().getString());
            line.append(';');
        }
        System.out.println(line);
    }

    /** Prints what the player was told since the last call. */
    private static int print(Minecraft mc, int shown) {
        List<Player.Message> all = mc.f_91074_.messages;
        for (int i = shown; i < all.size(); i++) System.out.println(all.get(i));
        List<SoundInstance> played = mc.m_91106_().played;
        for (int i = heard; i < played.size(); i++) {
            SoundInstance s = played.get(i);
            System.out.printf(Locale.ROOT, "[sound] %s at %.1f, %.1f, %.1f%n", s.getLocation(), s.getX(), s.getY(), s.getZ());
        }
        heard = played.size();
        return all.size();
    }
}
