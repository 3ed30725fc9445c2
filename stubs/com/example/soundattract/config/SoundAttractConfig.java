// Stand-in for Sound Attract's SoundAttractConfig (the mod cannot be had here): the two common settings this mod reads, at their defaults.
package com.example.soundattract.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class SoundAttractConfig {
    public static final Common COMMON = new Common(new ForgeConfigSpec.Builder());

    public static class Common {
        public final ForgeConfigSpec.DoubleValue mobMoveSpeed;
        public final ForgeConfigSpec.BooleanValue edgeMobSmartBehavior;

        Common(ForgeConfigSpec.Builder b) {
            mobMoveSpeed = b.defineInRange("mobMoveSpeed", 1.0, 0.1, 4.0);
            edgeMobSmartBehavior = b.define("edgeMobSmartBehavior", false);
        }
    }
}
