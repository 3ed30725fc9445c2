// Stand-in for Minecraft's EntitySelector (the game cannot be had here): a player name or UUID, or @s/@p/@a/@e with the type, limit, sort and distance filters.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private String playerName;
    private char kind;
    private EntityType<?> type;
    private boolean typeInverted;
    private int limit = Integer.MAX_VALUE;
    private String sort = "arbitrary";
    private Double minDistance, maxDistance;

    /** Whether the selector may pick entities that are not players (@e without type=player). */
    public boolean includesEntities() {
        return kind == 'e' && !(type == EntityType.PLAYER && !typeInverted);
    }

    public int getLimit() {
        return limit;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector s = new EntitySelector();
        if (!reader.canRead() || reader.peek() != '@') {
            String name = reader.readUnquotedString();
            if (name.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID", reader);
            s.playerName = name;
            s.limit = 1;
            return s;
        }
        reader.skip();
        if (!reader.canRead()) throw new CommandSyntaxException("Missing selector type", reader);
        s.kind = reader.peek();
        reader.skip();
        switch (s.kind) {
            case 's', 'p' -> s.limit = 1;
            case 'a', 'e' -> { }
            // @r is refused here, while the game accepts it as one random player.
            default -> throw new CommandSyntaxException("Unknown selector type '@" + s.kind + "'", reader);
        }
        if (s.kind == 'p') s.sort = "nearest";
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String key = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                s.option(key, reader);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        return s;
    }

    private void option(String key, StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        switch (key) {
            case "type" -> {
                if (reader.canRead() && reader.peek() == '!') {
                    reader.skip();
                    typeInverted = true;
                }
                String id = readId(reader);
                type = EntityType.BY_ID.get(ResourceLocation.m_135820_(id));
                if (type == null) {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Unknown entity type '" + id + "'", reader);
                }
            }
            case "limit" -> {
                limit = reader.readInt();
                if (limit < 1) {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Limit must be at least 1", reader);
                }
            }
            case "sort" -> {
                sort = reader.readUnquotedString();
                if (!List.of("nearest", "furthest", "random", "arbitrary").contains(sort)) {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Invalid or unknown sort type '" + sort + "'", reader);
                }
            }
            case "distance" -> {
                String range = reader.readUnquotedString();
                int dots = range.indexOf("..");
                try {
                    if (dots < 0) {
                        minDistance = maxDistance = Double.parseDouble(range);
                    } else {
                        if (dots > 0) minDistance = Double.parseDouble(range.substring(0, dots));
                        if (dots + 2 < range.length()) maxDistance = Double.parseDouble(range.substring(dots + 2));
                    }
                } catch (NumberFormatException e) {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Expected value or range of values", reader);
                }
            }
            // Only type, limit, sort and distance are known; the game's other options, such as
            // tag, name and x, fail here as unknown.
            default -> {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown option '" + key + "'", reader);
            }
        }
    }

    private static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    /** The entities the selector picks, seen from the command's source. */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        if (playerName != null) {
            for (ServerPlayer p : source.getServer().m_6846_().m_11314_()) {
                if (p.m_36316_().getName().equals(playerName) || p.m_20149_().equals(playerName)) return List.of(p);
            }
            for (Entity e : level.getEntityList()) if (e.m_20149_().equals(playerName)) return List.of(e);
            return List.of();
        }
        if (kind == 's') return source.m_81373_() == null ? List.of() : List.of(source.m_81373_());
        List<Entity> found = new ArrayList<>();
        Vec3 origin = source.getPosition();
        // @a, @p and @e search only the source's level, while the game searches every level unless
        // a distance or position filter limits it.
        for (Entity e : (kind == 'e' ? level.getEntityList() : new ArrayList<Entity>(level.m_6907_()))) {
            // Dead entities are skipped for every kind, including @a, which in the game also picks
            // dead players.
            if (!e.m_6084_()) continue;
            if (type != null && (e.m_6095_() == type) == typeInverted) continue;
            double d = Math.sqrt(e.m_20238_(origin));
            if (minDistance != null && d < minDistance) continue;
            if (maxDistance != null && d > maxDistance) continue;
            found.add(e);
        }
        Comparator<Entity> byDistance = Comparator.comparingDouble(e -> e.m_20238_(origin));
        switch (sort) {
            case "nearest" -> found.sort(byDistance);
            case "furthest" -> found.sort(byDistance.reversed());
            case "random" -> java.util.Collections.shuffle(found);
            default -> { }
        }
        return found.size() > limit ? found.subList(0, limit) : found;
    }
}
