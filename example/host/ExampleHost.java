package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModLoader;

/**
 * The host's part, and no more: loads the mod, starts a single-player server with the overworld and one
 * operator player, and reads lines from standard input: "/command" (typed by that player),
 * "press <key name>", "wait <n>" (ticks; the mobs' places and targets are printed every 20),
 * "hold <key name> <n>" (the key kept down for n ticks, printed as wait), "frame" (the text the last frame
 * showed), "use <selector>" (right-click that entity), "sneak on|off", "slot <n>" (hotbar slot 1-9),
 * "click <label>", "type <text>", "esc" (the open screen), "join <name> [op]", "as <name> /command",
 * "respawn", "stop". One tick passes after each line, and the client draws a frame after each tick.
 * What the players are told and the sounds Steve hears are printed as they arrive; the mod's log goes to
 * standard output too.
 */
public final class ExampleHost {
    /**
     * Count of Steve's sounds already printed; it is never reset, even on respawn.
     */
    private static int heard;
    private static IntegratedServer server;
    private static Minecraft mc;
    /**
     * Starts as an empty frame, so "frame" before any tick still has something to read.
     */
    private static GuiGraphics frame = new GuiGraphics();
    /** What each joined player was told so far, by name (Steve's own lines come through his client). */
    private static final Map<String, Integer> othersShown = new HashMap<>();

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        // Set before the mod is loaded, so the mod's log lines are interleaved with the host's own
        // output.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        ModLoader.loadMods();
        server = new IntegratedServer(profile("Steve"));
        server.start();
        ServerPlayer player = server.getHostPlayer();
        mc = Minecraft.m_91087_();
        // Count of Steve's client messages already printed; set back to 0 after a respawn.
        int shown = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank and '#' lines get no echo and no tick, so a script can carry its own comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // "stop" and the end of input both leave the loop and reach server.stop().
            if (line.equals("stop")) break;
            System.out.println("> " + line);
            // Split on single spaces, so a doubled space yields an empty word and "hold" or "slot"
            // fall through to the unknown-line message.
            String[] words = line.split(" ");
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(player), line);
                tick();
            } else if (line.startsWith("press ")) {
                // An unknown key name prints a note, and then no tick passes.
                KeyMapping key = key(line.substring(6).trim());
                if (key != null) {
                    // The key is down for exactly one tick, then released.
                    key.setDown(true);
                    tick();
                    key.setDown(false);
                }
            } else if (line.matches("wait +\\d{1,9}")) {
                // At most nine digits keeps parseInt below overflow. "wait 0" passes no tick and
                // prints no mobs.
                shown = waitTicks(Integer.parseInt(line.substring(5).trim()), shown);
            } else if (words[0].equals("hold") && words.length == 3 && words[2].matches("\\d{1,9}")) {
                KeyMapping key = key(words[1]);
                if (key != null) {
                    key.setDown(true);
                    // The key stays down through all n ticks; the mobs are printed as for wait.
                    shown = waitTicks(Integer.parseInt(words[2]), shown);
                    key.setDown(false);
                }
            } else if (line.equals("frame")) {
                printFrame();
                // The frame printed is the one drawn after the previous line; this line's own tick
                // comes after the print.
                tick();
            } else if (line.startsWith("use ")) {
                try {
                    // Only the first entity found is used. A selector syntax error prints its
                    // message, and the tick still passes.
                    List<? extends Entity> found = EntitySelector.parse(new StringReader(line.substring(4).trim())).findEntities(net.minecraft.commands.CommandSourceStack.forPlayer(player));
                    if (found.isEmpty()) System.out.println("No entity was found");
                    else player.interactOn(found.get(0), InteractionHand.MAIN_HAND);
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
                tick();
            } else if (words[0].equals("sneak") && words.length == 2) {
                // Any word other than "on" turns sneaking off.
                player.setShiftKeyDown(words[1].equals("on"));
                tick();
            } else if (words[0].equals("slot") && words.length == 2 && words[1].matches("[1-9]")) {
                // Slots 1-9 become indexes 0-8; "slot 0" fails the pattern.
                player.setSelectedSlot(Integer.parseInt(words[1]) - 1);
                tick();
            } else if (line.startsWith("click ") || line.startsWith("type ") || line.equals("esc")) {
                Screen screen = mc.f_91080_;
                if (screen == null) {
                    System.out.println("No screen is open");
                } else if (line.equals("esc")) {
                    screen.m_7379_();
                } else if (line.startsWith("type ")) {
                    // The line was trimmed, so trailing spaces of the text are never typed.
                    for (char c : line.substring(5).toCharArray()) screen.charTyped(c, 0);
                } else {
                    String label = line.substring(6);
                    // The label must equal the widget's text exactly, and the first match wins.
                    // The click lands one unit inside its top-left corner.
                    AbstractWidget w = screen.children().stream().filter(x -> x.getMessage().getString().equals(label)).findFirst().orElse(null);
                    if (w == null) System.out.println("No widget labelled " + label);
                    else screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
                }
                tick();
            } else if (words[0].equals("join") && words.length >= 2) {
                // The joined player has no client; its lines are read from the ServerPlayer,
                // starting at 0.
                ServerPlayer other = new ServerPlayer(server, player.m_284548_(), profile(words[1]));
                other.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
                if (words.length > 2 && words[2].equals("op")) server.m_6846_().op(other.m_36316_());
                server.m_6846_().placeNewPlayer(other);
                othersShown.put(words[1], 0);
                tick();
            } else if (words[0].equals("as") && words.length >= 3 && words[2].startsWith("/")) {
                // Found by the name-derived UUID, so the same name gives the same id as at join.
                ServerPlayer other = server.m_6846_().m_11259_(profile(words[1]).getId());
                if (other == null) System.out.println("No player named " + words[1]);
                else server.getCommands().performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(other), line.substring(line.indexOf('/')));
                tick();
            } else if (line.equals("respawn")) {
                // Only a dead Steve is respawned; from here on, player refers to the new
                // ServerPlayer.
                if (player.m_6084_()) {
                    System.out.println("Steve is alive");
                } else {
                    player = server.m_6846_().respawn(player);
                    shown = 0;
                }
                tick();
            } else {
                System.out.println("Unknown line; use /command, press, wait, hold, frame, use, sneak, slot, click, type, esc, join, as, respawn or stop");
            }
            // Runs after every line, the unknown ones included.
            shown = print(mc, shown);
        }
        server.stop();
    }

    /**
     * A name-based UUID, so a name always maps to the same id; "as" relies on this.
     */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
    }

    /** The key mapping with that name, or null (said so). */
    private static KeyMapping key(String name) {
        KeyMapping key = mc.f_91066_.keyMappings.stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
        if (key == null) System.out.println("No key mapping named " + name);
        return key;
    }

    /** One server tick (the client ticks with it), then the client draws a frame, as the game's loop does. */
    private static void tick() {
        server.tick();
        // Only the most recent frame is kept.
        frame = mc.renderFrame();
    }

    /** Lets n ticks pass, printing what arrives, and the mobs every 20 ticks and at the end. */
    private static int waitTicks(int n, int shown) {
        for (int i = 0; i < n; i++) {
            tick();
            shown = print(mc, shown);
            // Mobs are printed every 20th tick and on the last one; for n = 45 that is after ticks
            // 20, 40 and 45.
            if ((i + 1) % 20 == 0 || i == n - 1) printMobs(server);
        }
        return shown;
    }

    /** The text the last frame showed, in the order it was drawn: a new line where the next text lies on another row of the screen. */
    private static void printFrame() {
        // After this note the loop has nothing to print.
        if (frame.texts.isEmpty()) System.out.println("[frame] (no text)");
        StringBuilder row = new StringBuilder();
        float lastY = 0;
        for (GuiGraphics.Text t : frame.texts) {
            // A gap of more than 12 in y from the previous text, not from the row's first text,
            // starts a new row. lastY only matters once the row holds text.
            if (row.length() > 0 && Math.abs(t.y() - lastY) > 12) {
                System.out.println("[frame] " + row);
                row.setLength(0);
            }
            row.append(row.length() > 0 ? "  " : "").append(t.text());
            lastY = t.y();
        }
        if (row.length() > 0) System.out.println("[frame] " + row);
    }

    /** Prints where the mobs are, their health and whom they target, so a try shows them move, fall and rise. */
    private static void printMobs(IntegratedServer server) {
        StringBuilder line = new StringBuilder("[mobs]");
        for (net.minecraft.world.entity.Entity e : server.m_129783_().getEntityList()) {
            if (!(e instanceof net.minecraft.world.entity.Mob m)) continue;
            // Locale.ROOT keeps '.' as the decimal mark whatever the machine's locale.
            line.append(String.format(java.util.Locale.ROOT, " %s (%.1f, %.1f) %.0fhp", m.m_5446_().getString(), m.m_20185_(), m.m_20189_(), m.m_21223_()));
            if (m.m_5448_() != null) line.append(" -> ").append(m.m_5448_().m_5446_().getString());
            line.append(';');
        }
        System.out.println(line);
    }

    /** Prints what the players were told since the last call, and the sounds Steve heard. */
    private static int print(Minecraft mc, int shown) {
        // Prints from index shown onward; the returned size is where the next call starts.
        List<Player.Message> all = mc.f_91074_.messages;
        for (int i = shown; i < all.size(); i++) System.out.println(all.get(i));
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Integer seen = othersShown.get(p.m_36316_().getName());
            // Only players added by "join" are in the map; Steve's lines come through his client
            // list.
            if (seen == null) continue;
            for (int i = seen; i < p.messages.size(); i++) System.out.println("[" + p.m_36316_().getName() + "] " + p.messages.get(i));
            othersShown.put(p.m_36316_().getName(), p.messages.size());
        }
        List<SoundInstance> played = mc.m_91106_().played;
        for (int i = heard; i < played.size(); i++) {
            SoundInstance s = played.get(i);
            System.out.printf(Locale.ROOT, "[sound] %s at %.1f, %.1f, %.1f%n", s.getLocation(), s.getX(), s.getY(), s.getZ());
        }
        heard = played.size();
        return all.size();
    }
}
