// Stand-in for Minecraft's CompoundTag (the game cannot be had here): only the members this mod calls, over a map.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void m_128347_(String key, double v) {
        tags.put(key, v);
    }

    public void m_128356_(String key, long v) {
        tags.put(key, v);
    }

    public void m_128359_(String key, String v) {
        tags.put(key, v);
    }

    public void m_128379_(String key, boolean v) {
        tags.put(key, (byte) (v ? 1 : 0));
    }

    public void m_128405_(String key, int v) {
        tags.put(key, v);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof Number n ? n : 0;
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    @Override
    public String toString() {
        // Prints the map's form, such as {a=1}, not the game's SNBT text such as {a:1}.
        return tags.toString();
    }
}
