// Stand-in for Minecraft's OptionInstance (the game cannot be had here): an option's value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }

    /**
     * Unlike the game, no range check or change callback.
     */
    public void set(T value) {
        this.value = value;
    }
}
