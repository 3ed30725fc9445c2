// Stand-in for Forge's LazyOptional (Forge cannot be had here): a value that may be absent, made on first use.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);
    private final Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    private T resolve() {
        if (value == null && supplier != null) value = supplier.get();
        return value;
    }

    /**
     * Runs the supplier; Forge's isPresent only checks one exists.
     */
    public boolean isPresent() {
        return resolve() != null;
    }

    public T orElse(T other) {
        T v = resolve();
        return v != null ? v : other;
    }
}
