// Stand-in for Forge's mod loading (Forge cannot be had here): finds each mod by its META-INF/mods.toml, registers its event subscribers, constructs it and posts the start-up events (client ones too: one JVM is both sides).
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoader {
    private static boolean loaded;

    private ModLoader() {
    }

    /** Loads every mod on the class path once per JVM (the buses, registries and configs are global, as in the game). */
    public static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            List<Class<?>> modClasses = new ArrayList<>();
            List<String> modIds = new ArrayList<>();
            Enumeration<URL> tomls = cl.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                try (InputStream in = toml.openStream()) {
                    // Only the first modId in the file is taken, unlike Forge, which reads the
                    // TOML and loads every mod entry it declares.
                    Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        ModList.get().add(m.group(1));
                        modIds.add(m.group(1));
                    }
                }
                for (String name : classesUnder(toml)) {
                    Class<?> c = Class.forName(name, false, cl);
                    Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                    if (sub != null) busFor(sub.bus()).register(c);
                    if (c.isAnnotationPresent(Mod.class)) modClasses.add(c);
                }
            }
            // Quantified's stand-in on the class path counts as the mod loaded, as its jar would.
            if (cl.getResource("org/admany/quantified/api/QuantifiedAPI.class") != null) ModList.get().add("quantified");
            // The mods are constructed one after another on this thread, in class path order,
            // whereas Forge constructs them in parallel on its worker threads.
            for (Class<?> c : modClasses) c.getDeclaredConstructor().newInstance();
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            for (ModConfig config : ModLoadingContext.get().getConfigs()) modBus.post(new ModConfigEvent.Loading(config));
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            modBus.post(setup);
            setup.runQueuedWork();
            Minecraft mc = Minecraft.m_91087_();
            modBus.post(new RegisterKeyMappingsEvent(mc.f_91066_));
            for (String modId : modIds) modBus.post(new RegisterGuiOverlaysEvent(modId, mc.gui.overlays));
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    private static IEventBus busFor(Mod.EventBusSubscriber.Bus bus) {
        return bus == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS;
    }

    /** The names of the classes in the mod's root (its folder or jar) that mention Forge's @Mod annotations. */
    private static List<String> classesUnder(URL toml) throws IOException, URISyntaxException {
        String s = toml.toString();
        String rootUri = s.substring(0, s.length() - "META-INF/mods.toml".length());
        FileSystem jar = null;
        Path root;
        if (rootUri.startsWith("jar:")) {
            jar = FileSystems.newFileSystem(new java.net.URI(rootUri.substring(0, rootUri.indexOf("!/"))), Map.of());
            root = jar.getPath("/");
        } else {
            root = Paths.get(new java.net.URI(rootUri));
        }
        List<String> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String rel = root.relativize(p).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                ModList.get().getModClasses().add(name);
                String bytes = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
                // Classes are picked by a plain byte search for this descriptor prefix rather than
                // by Forge's parsed annotation scan, so any class whose constant pool names a type
                // under that prefix is loaded and checked here.
                if (bytes.contains("Lnet/minecraftforge/fml/common/Mod")) out.add(name);
            }
        } finally {
            if (jar != null) jar.close();
        }
        Collections.sort(out);
        return out;
    }
}
