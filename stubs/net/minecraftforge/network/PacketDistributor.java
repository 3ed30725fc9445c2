// Stand-in for Forge's PacketDistributor (Forge cannot be had here): to one player, or to all.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));
    /**
     * Without a running server, this stub yields no players, whereas Forge's ALL dereferences the
     * null server when sending.
     */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> ServerLifecycleHooks.getCurrentServer() == null
            ? List.of() : List.copyOf(ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()));

    private final java.util.function.Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(java.util.function.Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(targets.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(targets.apply(null));
    }

    /** The players a message goes to. */
    public record PacketTarget(List<ServerPlayer> players) {
    }
}
