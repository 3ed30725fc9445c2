// Stand-in for Minecraft's Commands (the game cannot be had here): the server's dispatcher, the vanilla commands a scene needs (/summon, /kill, /damage, /tp with an optional <yaw> <pitch>, /setblock, /playsound, /tag), and running a typed line.
package net.minecraft.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerVanilla();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed line ("/" optional); errors go back to the source as the game reports them. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    // ── vanilla commands ──

    /** x y z, each absolute or relative to the source with ~. */
    private record Coordinates(double[] values, boolean[] relative) {
        Vec3 resolve(CommandSourceStack source) {
            Vec3 p = source.getPosition();
            return new Vec3(values[0] + (relative[0] ? p.f_82479_ : 0), values[1] + (relative[1] ? p.f_82480_ : 0), values[2] + (relative[2] ? p.f_82481_ : 0));
        }
    }

    /**
     * Reads only absolute numbers and ~ offsets. The game also takes ^ local coordinates, and it
     * adds 0.5 to a whole absolute x or z; this stub leaves them as typed, so "summon ... 3 64 5"
     * lands on x 3, not 3.5.
     */
    private static final ArgumentType<Coordinates> VEC3 = reader -> {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) reader.expect(' ');
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            v[i] = reader.readDouble();
        }
        return new Coordinates(v, rel);
    };

    private static final ArgumentType<EntityType<?>> ENTITY_TYPE = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':')) reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        EntityType<?> type = EntityType.BY_ID.get(ResourceLocation.m_135820_(id));
        if (type == null || type == EntityType.PLAYER) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'", reader);
        }
        return type;
    };

    /** An angle in degrees, as /tp's <yaw> <pitch> takes it. */
    private static final ArgumentType<Float> ANGLE = reader -> (float) reader.readDouble();

    private static final ArgumentType<Float> AMOUNT = reader -> {
        int start = reader.getCursor();
        float f = (float) reader.readDouble();
        if (f < 0) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Float must not be less than 0.0, found " + f, reader);
        }
        return f;
    };

    private void registerVanilla() {
        // Only the player type is refused here, and no NBT argument follows the position. The game
        // refuses every entity type that cannot be summoned and reads an optional NBT compound
        // after the position.
        dispatcher.register(m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(m_82129_("entity", ENTITY_TYPE)
                        .executes(ctx -> summon(ctx, ctx.getSource().getPosition()))
                        .then(m_82129_("pos", VEC3).executes(ctx -> summon(ctx, ctx.getArgument("pos", Coordinates.class).resolve(ctx.getSource()))))));
        dispatcher.register(m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(ctx -> {
                    Entity self = ctx.getSource().m_81373_();
                    if (self == null) throw new CommandSyntaxException("An entity is required to run this command here");
                    return kill(ctx.getSource(), java.util.List.of(self));
                })
                .then(m_82129_("targets", EntityArgument.m_91460_()).executes(ctx -> kill(ctx.getSource(), EntityArgument.m_91461_(ctx, "targets")))));
        // The damage type id is read but never used: each form falls back to a generic, mob or
        // player attack source. The game looks the id up in its damage type registry and builds
        // the source from it and the optional attacker.
        dispatcher.register(m_82127_("damage").requires(s -> s.m_6761_(2))
                .then(m_82129_("target", EntityArgument.m_91449_())
                        .then(m_82129_("amount", AMOUNT)
                                .executes(ctx -> damage(ctx, null))
                                .then(m_82129_("damageType", ENTITY_TYPE_FREE_ID)
                                        .executes(ctx -> damage(ctx, null))
                                        .then(m_82127_("by").then(m_82129_("entity", EntityArgument.m_91449_())
                                                .executes(ctx -> damage(ctx, EntityArgument.m_91452_(ctx, "entity")))))))));
        // There is no one-argument form that moves the source to a destination entity, unlike the
        // game's /tp <destination>. /tp <targets> <destination> reports coordinates where the game
        // names the destination entity, and <yaw> <pitch> take only absolute degrees, not ~.
        dispatcher.register(m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(m_82129_("location", VEC3).executes(ctx -> {
                    Entity self = ctx.getSource().m_81373_();
                    if (self == null) throw new CommandSyntaxException("An entity is required to run this command here");
                    return teleport(ctx.getSource(), java.util.List.of(self), ctx.getArgument("location", Coordinates.class).resolve(ctx.getSource()));
                }))
                .then(m_82129_("targets", EntityArgument.m_91460_())
                        .then(m_82129_("location", VEC3).executes(ctx -> teleport(ctx.getSource(), EntityArgument.m_91461_(ctx, "targets"),
                                ctx.getArgument("location", Coordinates.class).resolve(ctx.getSource())))
                                .then(m_82129_("yaw", ANGLE).then(m_82129_("pitch", ANGLE).executes(ctx -> {
                                    for (Entity e : EntityArgument.m_91461_(ctx, "targets")) {
                                        e.m_146922_(ctx.getArgument("yaw", Float.class));
                                        e.m_146926_(ctx.getArgument("pitch", Float.class));
                                    }
                                    return teleport(ctx.getSource(), EntityArgument.m_91461_(ctx, "targets"), ctx.getArgument("location", Coordinates.class).resolve(ctx.getSource()));
                                }))))
                        .then(m_82129_("destination", EntityArgument.m_91449_()).executes(ctx -> teleport(ctx.getSource(),
                                EntityArgument.m_91461_(ctx, "targets"), EntityArgument.m_91452_(ctx, "destination").m_20182_())))));
        // Takes a bare block id, allows decimals in the position and sets the block's default
        // state. The game's form reads block states and NBT and takes replace, destroy and keep
        // modes.
        dispatcher.register(m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(m_82129_("pos", VEC3).then(m_82129_("block", ENTITY_TYPE_FREE_ID).executes(Commands::setBlock))));
        dispatcher.register(m_82127_("playsound").requires(s -> s.m_6761_(2))
                .then(m_82129_("sound", ENTITY_TYPE_FREE_ID).then(m_82129_("source", SOUND_SOURCE).then(m_82129_("targets", EntityArgument.m_91460_())
                        .then(m_82129_("pos", VEC3).executes(ctx -> playSound(ctx, 1f))
                                .then(m_82129_("volume", AMOUNT).executes(ctx -> playSound(ctx, ctx.getArgument("volume", Float.class)))))))));
        dispatcher.register(m_82127_("tag").requires(s -> s.m_6761_(2))
                .then(m_82129_("targets", EntityArgument.m_91460_())
                        .then(m_82127_("add").then(m_82129_("name", StringArgumentType.word()).executes(ctx -> tag(ctx, true))))
                        .then(m_82127_("remove").then(m_82129_("name", StringArgumentType.word()).executes(ctx -> tag(ctx, false))))));
    }

    private static final ArgumentType<SoundSource> SOUND_SOURCE = reader -> {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        for (SoundSource s : SoundSource.values()) if (s.m_12676_().equals(name)) return s;
        reader.setCursor(start);
        throw new CommandSyntaxException("Invalid sound source: " + name, reader);
    };

    private static int setBlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.m_135820_(ctx.getArgument("block", String.class));
        Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        if (!id.equals(BuiltInRegistries.f_256975_.m_7981_(block))) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        Vec3 at = ctx.getArgument("pos", Coordinates.class).resolve(ctx.getSource());
        BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
        ctx.getSource().getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        ctx.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    /** The sound plays at that place in the level, where whatever listens to the level's sounds hears it. */
    private static int playSound(CommandContext<CommandSourceStack> ctx, float volume) throws CommandSyntaxException {
        Collection<? extends Entity> targets = EntityArgument.m_91461_(ctx, "targets");
        ResourceLocation sound = ResourceLocation.m_135820_(ctx.getArgument("sound", String.class));
        Vec3 at = ctx.getArgument("pos", Coordinates.class).resolve(ctx.getSource());
        // The targets only decide the message and the result; the sound goes into the level once.
        // The game sends it to each target player, also takes pitch and minimum volume, and lets
        // the position be left out.
        ctx.getSource().getLevel().playSound(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvent.m_262824_(sound), ctx.getArgument("source", SoundSource.class), volume, 1f);
        String to = targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " players";
        ctx.getSource().m_288197_(() -> Component.m_237113_("Played sound " + sound + " to " + to), true);
        return targets.size();
    }

    private static int tag(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        Collection<? extends Entity> targets = EntityArgument.m_91461_(ctx, "targets");
        String name = StringArgumentType.getString(ctx, "name");
        int changed = 0;
        for (Entity e : targets) if (add ? e.m_20049_(name) : e.m_20137_(name)) changed++;
        if (changed == 0) throw new CommandSyntaxException(add ? "Nothing changed. Targets either already have the tag or have too many tags" : "Nothing changed. Targets do not have that tag");
        String what = targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " entities";
        ctx.getSource().m_288197_(() -> Component.m_237113_((add ? "Added tag '" + name + "' to " : "Removed tag '" + name + "' from ") + what), true);
        return changed;
    }

    private static final ArgumentType<String> ENTITY_TYPE_FREE_ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':')) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 pos) throws CommandSyntaxException {
        EntityType<?> type = ctx.getArgument("entity", EntityType.class);
        Entity e = type.create(ctx.getSource().getLevel());
        e.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        if (!ctx.getSource().getLevel().m_7967_(e)) throw new CommandSyntaxException("Unable to summon entity");
        ctx.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + e.m_5446_().getString()), true);
        return 1;
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity e : targets) e.m_6074_();
        String what = targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " entities";
        source.m_288197_(() -> Component.m_237113_("Killed " + what), true);
        return targets.size();
    }

    private static int damage(CommandContext<CommandSourceStack> ctx, Entity attacker) throws CommandSyntaxException {
        Entity target = EntityArgument.m_91452_(ctx, "target");
        float amount = ctx.getArgument("amount", Float.class);
        DamageSource src = attacker instanceof net.minecraft.world.entity.player.Player p ? target.m_269291_().playerAttack(p)
                : attacker instanceof LivingEntity le ? target.m_269291_().mobAttack(le) : target.m_269291_().generic();
        if (!target.m_6469_(src, amount)) throw new CommandSyntaxException("Target is invulnerable to the given damage type");
        ctx.getSource().m_288197_(() -> Component.m_237113_("Applied " + amount + " damage to " + target.m_5446_().getString()), true);
        return 1;
    }

    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, Vec3 to) {
        for (Entity e : targets) e.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        String what = targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " entities";
        source.m_288197_(() -> Component.m_237113_(String.format(java.util.Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", what, to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return targets.size();
    }
}
