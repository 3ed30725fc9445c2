// Stand-in for Minecraft's Language (the game cannot be had here): English names from each namespace's assets/NS/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Language {
    private static final Map<String, Map<String, String>> BY_NAMESPACE = new ConcurrentHashMap<>();

    private Language() {
    }

    private static Map<String, String> load(String namespace) {
        Map<String, String> table = new HashMap<>();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return table;
            Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) table.put(m.group(1), m.group(2));
        } catch (java.io.IOException ignored) {
            // unreadable: no translations
        }
        return table;
    }

    /** The English text of an item's name, or its translation key. */
    public static String itemName(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        if (id == null) return "Air";
        String key = "item." + id.m_135827_() + "." + id.m_135815_();
        return BY_NAMESPACE.computeIfAbsent(id.m_135827_(), Language::load).getOrDefault(key, key);
    }
}
