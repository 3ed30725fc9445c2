// Stand-in for Sound Attract's SoundTracker (the mod cannot be had here): the nearest recent sound the level played that a mob can hear.
package com.example.soundattract.tracking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SoundTracker {
    /** How long a played sound stays noticeable, in ticks. */
    static final long SOUND_LIFETIME = 100;

    /** The nearest sound played in the last SOUND_LIFETIME ticks whose range (16 blocks a unit of volume) reaches the mob; null when none does. */
    public static SoundRecord findNearestSound(Mob mob, Level level, BlockPos mobPos, Vec3 eyePos) {
        SoundRecord best = null;
        double bestSq = Double.MAX_VALUE;
        for (Level.PlayedSound s : level.playedSounds) {
            if (level.m_46467_() - s.gameTime() > SOUND_LIFETIME) continue;
            double range = 16.0 * s.volume(), dSq = mobPos.m_123331_(s.pos());
            if (dSq > range * range || dSq >= bestSq) continue;
            bestSq = dSq;
            best = new SoundRecord(s.pos(), range, Math.min(1.0, s.volume()));
        }
        return best;
    }

    public static class SoundRecord {
        public final BlockPos pos;
        public final double range;
        public final double weight;

        public SoundRecord(BlockPos pos, double range, double weight) {
            this.pos = pos;
            this.range = range;
            this.weight = weight;
        }
    }
}
