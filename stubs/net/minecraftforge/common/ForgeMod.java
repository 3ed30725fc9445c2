// Stand-in for Forge's ForgeMod (Forge cannot be had here): the step-height attribute this mod modifies.
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = RegistryObject.of(new Attribute("forge.step_height", 0.0));
}
