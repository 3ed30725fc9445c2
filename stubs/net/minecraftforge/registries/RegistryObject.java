// Stand-in for Forge's RegistryObject (Forge cannot be had here): a registry entry made when its register is registered.
package net.minecraftforge.registries;

import java.util.function.Supplier;

public class RegistryObject<T> implements Supplier<T> {
    private final Supplier<? extends T> factory;
    private T value;

    RegistryObject(Supplier<? extends T> factory) {
        this.factory = factory;
    }

    /** An entry that exists from the start, as Forge's own are by the time a mod reads them. */
    public static <T> RegistryObject<T> of(T value) {
        RegistryObject<T> obj = new RegistryObject<>(() -> value);
        obj.create();
        return obj;
    }

    void create() {
        if (value == null) value = factory.get();
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present");
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }
}
