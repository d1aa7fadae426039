package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupsTest {
    private final List<String> lines = new ArrayList<>();
    /**
     * Every line Backups reports is collected here, so a test can check the messages it logged.
     */
    private final Backups backups = new Backups(lines::add);

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void aZippedWorldIsRestoredWhole(@TempDir Path dir) throws Exception {
        write(dir.resolve("world/level.dat"), "v1");
        write(dir.resolve("world/region/r.0.0.mca"), "chunks");
        write(dir.resolve("world_nether/level.dat"), "nether");
        // A folder without level.dat, such as logs, must not be counted as a world.
        write(dir.resolve("logs/latest.log"), "not a world");
        assertEquals(List.of("world", "world_nether"),
                Backups.worldDirs(dir.toFile()).stream().map(File::getName).toList());

        File zip = backups.zipWorld(dir.toFile());
        // These changes come after the zip. Restore must bring back v1 and also delete the new
        // region file, so it replaces the world rather than merging into it.
        write(dir.resolve("world/level.dat"), "v2");
        write(dir.resolve("world/region/r.9.9.mca"), "played since");
        backups.restore(dir.toFile(), zip);

        assertEquals("v1", read(dir.resolve("world/level.dat")));
        assertEquals("chunks", read(dir.resolve("world/region/r.0.0.mca")));
        assertFalse(Files.exists(dir.resolve("world/region/r.9.9.mca")));
        assertEquals("nether", read(dir.resolve("world_nether/level.dat")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[restore] replaced world")));
        // Only world, world_nether and logs may remain; any set-aside copy or staging folder must
        // be gone.
        try (var left = Files.list(dir)) {
            assertEquals(3, left.count(), "nothing left aside after the restore");
        }
    }

    @Test
    void aBrokenBackupLeavesTheWorldAsItWas(@TempDir Path dir) throws Exception {
        write(dir.resolve("world/level.dat"), "current");
        File zip = backups.zipWorld(dir.toFile());
        byte[] whole = Files.readAllBytes(zip.toPath());
        // Cutting the zip in half must make restore fail before the current world is touched.
        Files.write(zip.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));

        assertThrows(java.io.IOException.class, () -> backups.restore(dir.toFile(), zip));
        assertEquals("current", read(dir.resolve("world/level.dat")));
        try (var left = Files.list(dir)) {
            assertEquals(1, left.count(), "the staging folder is cleaned up");
        }
    }
}
