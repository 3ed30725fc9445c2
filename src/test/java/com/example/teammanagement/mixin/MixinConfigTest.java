package com.example.teammanagement.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MixinConfigTest {

    @Test
    void everyMixinClassIsRegisteredAndEveryRegisteredNameIsAMixinClass() throws IOException {
        String json;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("teammanagement.mixins.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(pkg.find());
        assertEquals("com.example.teammanagement.mixin", pkg.group(1));

        Set<String> listed = new TreeSet<>();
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
        assertEquals(classes, listed);
    }
}
