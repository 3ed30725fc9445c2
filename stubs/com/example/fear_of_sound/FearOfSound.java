// Stand-in for Fear of Sound's event handler (the mod cannot be had here): every mob that joins a level gets its FearGoal.
package com.example.fear_of_sound;

import com.example.fear_of_sound.ai.FearGoal;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fear_of_sound")
public class FearOfSound {
    @SubscribeEvent
    public static void addFearGoal(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Mob mob && !event.getLevel().m_5776_()) mob.f_21345_.m_25352_(1, new FearGoal(mob));
    }
}
