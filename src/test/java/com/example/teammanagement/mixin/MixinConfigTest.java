/*
 * Checks the mixin configuration against the mixin source directory. Every source file there must
 * carry @Mixin and be listed exactly once in teammanagement.mixins.json, and every remapped target
 * string on Inject, Redirect, Invoker and Accessor annotations must have an entry on both sides of
 * the refmap's searge key. Sources come from the working directory and resources from the test
 * class loader, and the JSON is matched with regular expressions, not parsed.
 */
package com.example.teammanagement.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;

class MixinConfigTest {

    @Test
    void everyMixinClassIsRegisteredAndEveryRegisteredNameIsAMixinClass() throws IOException {
        String json;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("teammanagement.mixins.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Listed names are relative to this package and are compared with bare file names below,
        // so the package must be the mixin package.
        Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(pkg.find());
        assertEquals("com.example.teammanagement.mixin", pkg.group(1));

        Set<String> listed = new TreeSet<>();
        // Reads the mixins, client and server arrays; the add check fails on any name listed
        // twice, even when it is listed in two different arrays.
        Matcher lists = Pattern.compile("\"(mixins|client|server)\"\\s*:\\s*\\[([^\\]]*)]").matcher(json);
        while (lists.find()) {
            Matcher names = Pattern.compile("\"([^\"]+)\"").matcher(lists.group(2));
            while (names.find()) assertTrue(listed.add(names.group(1)), "listed twice: " + names.group(1));
        }

        Path dir = Path.of("src/main/java/com/example/teammanagement/mixin");
        Set<String> classes = new TreeSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString().replace(".java", "");
                classes.add(name);
                assertTrue(Files.readString(f).contains("@Mixin("), name + " carries no @Mixin");
            }
        }
        // Both sets are sorted, and equality means no mixin is left unlisted and no listed name
        // lacks a source file.
        assertEquals(classes, listed);
    }

    @Test
    void everyRemappedMethodStringHasAnEntryInTheNamedRefmap() throws Exception {
        Matcher named = Pattern.compile("\"refmap\"\\s*:\\s*\"([^\"]+)\"").matcher(read("teammanagement.mixins.json"));
        assertTrue(named.find(), "the mixin config names no refmap");
        String refmap = read(named.group(1));
        // The searge key's position splits the refmap into the text before it and the text from it
        // on, and each part must hold the entry.
        int searge = refmap.indexOf("\"searge\"");
        assertTrue(searge > 0, "the refmap has no data.searge");

        try (Stream<Path> files = Files.list(Path.of("src/main/java/com/example/teammanagement/mixin"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // @Mixin is CLASS retention: whether the mixin remaps is read from its source
                Matcher mixin = Pattern.compile("@Mixin\\(([^)]*)\\)").matcher(Files.readString(f));
                // Skips files without @Mixin and files whose @Mixin arguments turn remapping off,
                // since their targets need no refmap entry.
                if (!mixin.find() || mixin.group(1).contains("remap = false")) continue;
                String name = "com/example/teammanagement/mixin/" + f.getFileName().toString().replace(".java", "");
                List<String> strings = new ArrayList<>();
                // Loaded with initialize false, so no static initialiser runs; only annotations
                // with remap() true contribute strings.
                for (Method m : Class.forName(name.replace('/', '.'), false, getClass().getClassLoader()).getDeclaredMethods()) {
                    for (Annotation a : m.getAnnotations()) {
                        if (a instanceof Inject i && i.remap()) strings.addAll(List.of(i.method()));
                        if (a instanceof Redirect r && r.remap()) strings.addAll(List.of(r.method()));
                        if (a instanceof Invoker i && i.remap()) strings.add(i.value());
                        if (a instanceof Accessor x && x.remap()) strings.add(x.value());
                    }
                }
                for (String s : strings) {
                    for (String part : List.of(refmap.substring(0, searge), refmap.substring(searge))) {
                        // The string must appear inside this class's object, before any closing
                        // brace, and map to a value of the form L...;m_, so an entry like
                        // "target": "Lowner/Type;m_..." under the class name passes.
                        Pattern entry = Pattern.compile("\"" + name + "\"\\s*:\\s*\\{[^}]*\"" + Pattern.quote(s) + "\"\\s*:\\s*\"L[^\"]+;m_");
                        assertTrue(entry.matcher(part).find(), name + ": no refmap entry for \"" + s + "\"");
                    }
                }
            }
        }
    }

    /**
     * Asserts that the resource exists before reading, so a missing one fails with its name
     * instead of a null error.
     */
    private String read(String resource) throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            assertNotNull(in, "missing " + resource);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
