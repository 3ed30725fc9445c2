// Stand-in for Forge's DeferredRegister (Forge cannot be had here): entries made and put in their registry when the mod bus registers it.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final List<Runnable> entries = new ArrayList<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        RegistryObject<I> obj = new RegistryObject<>(factory);
        ResourceLocation id = new ResourceLocation(modid, name);
        entries.add(() -> {
            obj.create();
            registry.register(id, obj.get());
        });
        return obj;
    }

    /** Makes every entry and puts it in its registry (Forge does it on the bus's RegisterEvent). */
    public void register(IEventBus bus) {
        entries.forEach(Runnable::run);
    }
}
