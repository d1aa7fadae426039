package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliConfigTest {

    @Test
    void pickTakesTheFirstValueThatIsNotBlank() {
        assertEquals("b", CliConfig.pick(null, "  ", "b", "c"));
        assertNull(CliConfig.pick(null, ""));
    }

    @Test
    void portAcceptsOnlyOneTo65535() {
        assertEquals(25565, CliConfig.port("25565"));
        assertEquals(1, CliConfig.port("1"));
        // The message has to name the upper bound so the user sees the allowed range.
        IllegalArgumentException zero = assertThrows(IllegalArgumentException.class, () -> CliConfig.port("0"));
        assertTrue(zero.getMessage().contains("65535"));
        assertThrows(IllegalArgumentException.class, () -> CliConfig.port("65536"));
        IllegalArgumentException text = assertThrows(IllegalArgumentException.class, () -> CliConfig.port("abc"));
        assertTrue(text.getMessage().contains("not a number"));
    }

    @Test
    void blankValueReadsAsAbsentAndSettingsSurviveASave(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("selfhostd.properties");
        // A whitespace-only value must read as absent, the same way pick skips blanks.
        Files.write(file, "token=   \nrelay=r:1\n".getBytes(StandardCharsets.UTF_8));
        CliConfig cfg = CliConfig.load(file);
        assertFalse(cfg.failedToLoad());
        assertNull(cfg.get("token"));
        cfg.set("token", "t1");
        cfg.remove("relay");
        assertTrue(cfg.save());
        CliConfig again = CliConfig.load(file);
        assertEquals("t1", again.get("token"));
        assertNull(again.get("relay"));
        // A missing file is not a load failure; only a file that cannot be parsed is.
        assertFalse(CliConfig.load(dir.resolve("missing.properties")).failedToLoad());
    }

    @Test
    void aFileThatCannotBeReadIsNeverOverwritten(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("selfhostd.properties");
        byte[] broken = "token=abc\\u00zz\n".getBytes(StandardCharsets.UTF_8);
        Files.write(file, broken);
        CliConfig cfg = CliConfig.load(file);
        assertTrue(cfg.failedToLoad());
        cfg.set("token", "new");
        // Saving after a failed load is refused, so the unreadable file keeps its exact bytes.
        assertFalse(cfg.save());
        assertArrayEquals(broken, Files.readAllBytes(file));
    }
}
