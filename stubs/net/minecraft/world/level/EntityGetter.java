// Stand-in for Minecraft's EntityGetter (the game cannot be had here): entity queries over a box.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return m_142425_(EntityTypeTest.m_156916_(type), box, predicate);
    }

    default Player m_46003_(UUID uuid) {
        for (Player p : players()) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }
}
