// Stand-in for Forge's Capability (Forge cannot be had here): a named kind of data that objects may carry.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
