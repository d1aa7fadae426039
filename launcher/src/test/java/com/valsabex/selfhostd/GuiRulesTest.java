package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the window rests on: what it offers to launch, which Java it needs, the EULA. */
class GuiRulesTest {

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void launchTargetsComeModpacksFirstAndInstallersLast(@TempDir Path dir) throws Exception {
        // selfhostd-launcher.jar is written but never expected back: the launcher's own jar is not
        // offered.
        for (String jar : new String[] {"zzz-tool.jar", "forge-1.20.1-47.2.0-installer.jar", "paper-1.21.4.jar",
                "fabric-server-launch.jar", "selfhostd-launcher.jar", "server.jar"}) write(dir.resolve(jar), "");
        write(dir.resolve("libraries/net/minecraftforge/forge/1.20.1-47.2.0").resolve(Gui.modpackArgsFileName()), "");
        // A loader folder without the args file is not an installed modpack and gets no entry.
        write(dir.resolve("libraries/net/neoforged/neoforge/21.1.77/readme.txt"), "no args file: not installed");
        String[] targets = Gui.launchTargets(dir);
        String[] expected = {"Forge 1.20.1-47.2.0 (modpack)", "fabric-server-launch.jar", "paper-1.21.4.jar", "server.jar",
                "zzz-tool.jar", "forge-1.20.1-47.2.0-installer.jar"};
        // The order of the two plain jars at 2 and 3 is not fixed, so only that window is sorted
        // before comparing.
        java.util.Arrays.sort(targets, 2, 4);
        assertArrayEquals(expected, targets);

        assertEquals("libraries/net/minecraftforge/forge/1.20.1-47.2.0/" + Gui.modpackArgsFileName(),
                Gui.modpackArgsFile(dir, "Forge 1.20.1-47.2.0 (modpack)"));
        // The args file really exists here, so a null result proves that a label containing ".."
        // is rejected, not merely missing.
        write(dir.resolve("libraries/net/minecraftforge/evil").resolve(Gui.modpackArgsFileName()), "");
        assertNull(Gui.modpackArgsFile(dir, "Forge ../evil (modpack)"), "a label may not point elsewhere");
        assertNull(Gui.modpackArgsFile(dir, "NeoForge 21.1.77 (modpack)"));
    }

    @Test
    void aServerPackIsReadFromItsVariablesAndStartScript(@TempDir Path dir) throws Exception {
        write(dir.resolve("variables.txt"), "MODLOADER=Forge\nMINECRAFT_VERSION=\"1.20.1\"\nMODLOADER_VERSION=47.2.0\n"
                + "RECOMMENDED_JAVA_VERSION=17\nJAVA_ARGS=\"-Xms2G -Xmx6144M\"\n");
        assertNull(Gui.serverPackInfo(dir), "no start script: not a server pack");
        write(dir.resolve("start.sh"), "#!/bin/sh\n");
        // Quotes around values are stripped. The fourth field is empty because variables.txt names
        // no installer version.
        assertArrayEquals(new String[] {"Forge", "1.20.1", "47.2.0", "", "17"}, Gui.serverPackInfo(dir));
        assertEquals(17, Gui.packRecommendedJava(dir));
        // The heap comes from -Xmx, not -Xms: 6144M / 1024 = 6 GB. With no JAVA_ARGS the result is
        // -1.
        assertEquals(6, Gui.serverPackRamGb(dir));
        write(dir.resolve("variables.txt"), "MINECRAFT_VERSION=1.20.1\n");
        assertNull(Gui.serverPackInfo(dir), "no loader named");
        assertEquals(-1, Gui.serverPackRamGb(dir));

        assertEquals("https://files.minecraftforge.net/maven/net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar",
                Gui.serverPackInstallerUrl("Forge", "1.20.1", "47.2.0", ""));
        // NeoForge for 1.20.1 uses the "forge" artifact with an MC-prefixed version; for 1.21.1 it
        // uses "neoforge" with the bare version.
        assertEquals("https://maven.neoforged.net/releases/net/neoforged/forge/1.20.1-47.1.106/forge-1.20.1-47.1.106-installer.jar",
                Gui.serverPackInstallerUrl("NeoForge", "1.20.1", "47.1.106", ""));
        assertEquals("https://maven.neoforged.net/releases/net/neoforged/neoforge/21.1.77/neoforge-21.1.77-installer.jar",
                Gui.serverPackInstallerUrl("NeoForge", "1.21.1", "21.1.77", ""));
        // Fabric's URL is built from the installer version, the fourth argument, not the loader
        // version.
        assertEquals("https://maven.fabricmc.net/net/fabricmc/fabric-installer/1.0.1/fabric-installer-1.0.1.jar",
                Gui.serverPackInstallerUrl("Fabric", "1.21.1", "0.16.9", "1.0.1"));
        // A version with path segments yields no URL.
        assertNull(Gui.serverPackInstallerUrl("Forge", "1.20.1", "47.2.0/../../x", ""));
        assertNull(Gui.serverPackInstallerUrl("Quilt", "1.20.1", "0.26.0", "1.0.1"));
    }

    @Test
    void theJavaAServerNeedsAndTheMismatchInItsLog() {
        assertEquals(8, Gui.requiredJavaForMc("paper-1.16.5.jar"));
        assertEquals(17, Gui.requiredJavaForMc("forge-1.20.1-47.2.0-server.jar"));
        assertEquals(21, Gui.requiredJavaForMc("paper-1.20.6.jar"));
        assertEquals(21, Gui.requiredJavaForMc("purpur-1.21.4.jar"));
        // NeoForge labels split at 20.4 needing 17 and 20.6 needing 21, the same line as
        // paper-1.20.6.
        assertEquals(17, Gui.requiredJavaForMc("NeoForge 20.4.237 (modpack)"));
        assertEquals(21, Gui.requiredJavaForMc("NeoForge 20.6.119 (modpack)"));
        // No version in the name gives 0, meaning unknown.
        assertEquals(0, Gui.requiredJavaForMc("server.jar"));

        // Results are {needed, running}. Class file 65 is Java 21 and 61 is Java 17.
        assertArrayEquals(new int[] {21, 17}, Gui.javaMismatch("UnsupportedClassVersionError: net/minecraft/Main has been compiled"
                + " by a more recent version of the Java Runtime (class file version 65.0), this version of the Java Runtime"
                + " only recognizes class file versions up to 61.0", "server.jar", 0));
        String tooNew = "Caused by: java.lang.IllegalArgumentException: Unsupported class file major version 65";
        assertArrayEquals(new int[] {17, 21}, Gui.javaMismatch(tooNew, "Forge 1.20.1-47.2.0 (modpack)", 0));
        assertArrayEquals(new int[] {0, 21}, Gui.javaMismatch(tooNew, "server.jar", 0));
        // When the running Java equals the pack's recommended one, this is not reported as a
        // mismatch.
        assertNull(Gui.javaMismatch(tooNew, "server.jar", 21), "the pack's own Java is not a mismatch");
        // A JVM crash report is read for the running version, 21, against the 17 that paper 1.20.1
        // needs.
        assertArrayEquals(new int[] {17, 21}, Gui.javaMismatch("# A fatal error has been detected by the Java Runtime Environment:\n"
                + "# JRE version: OpenJDK Runtime Environment (21.0.2+13) (build 21.0.2+13)\n", "paper-1.20.1.jar", 0));
        assertNull(Gui.javaMismatch("[12:00:00] [Server thread/INFO]: Done (1.0s)!", "paper-1.20.1.jar", 0));

        assertEquals(17, Gui.parseJavaMajor("openjdk version \"17.0.15\" 2025-04-15"));
        // The legacy "1.8" form maps to 8.
        assertEquals(8, Gui.parseJavaMajor("java version \"1.8.0_392\""));
        assertEquals(0, Gui.parseJavaMajor("bash: java: command not found"));
    }

    @Test
    void theFlavourComesFromTheTargetsName() {
        String[][] cases = {{"Forge 1.20.1-47.2.0 (modpack)", "forge"}, {"NeoForge 21.1.77 (modpack)", "neoforge"},
                {"purpur-1.21.4.jar", "purpur"}, {"paper-1.21.4.jar", "paper"}, {"spigot-1.21.4.jar", "spigot"},
                {"fabric-server-launch.jar", "fabric"}, {"neoforge-21.1.77-server.jar", "neoforge"},
                {"forge-1.20.1-server.jar", "forge"}, {"minecraft_server.1.21.4.jar", "vanilla"}, {"server.jar", "vanilla"},
                {"mystery.jar", "unknown"}};
        for (String[] c : cases) assertEquals(c[1], Gui.flavorForTarget(c[0]), c[0]);
    }

    @Test
    void theEulaIsAcceptedInPlace(@TempDir Path dir) throws Exception {
        // A missing eula.txt does not need accepting, because the server writes it on first start.
        assertFalse(Gui.eulaNeedsAccepting(dir), "no eula.txt yet: the server writes it");
        // Spaces and an upper-case FALSE still count; accepting rewrites only that line and keeps
        // the comment.
        write(dir.resolve("eula.txt"), "#https://aka.ms/MinecraftEULA\neula = FALSE\n");
        assertTrue(Gui.eulaNeedsAccepting(dir));
        Gui.acceptEula(dir);
        assertEquals("#https://aka.ms/MinecraftEULA\neula=true\n", Files.readString(dir.resolve("eula.txt")));
        assertFalse(Gui.eulaNeedsAccepting(dir));
    }

    @Test
    void theConfiguredPortIsReadFromServerProperties() throws Exception {
        // The port is read from server.properties in the working directory. The test stops if one
        // already exists, so a real file is never clobbered, and it deletes its own file in
        // finally.
        Path props = Paths.get("server.properties");
        assertFalse(Files.exists(props));
        assertEquals(25565, Gui.readConfiguredPort());
        try {
            write(props.toAbsolutePath(), "motd=A server\nserver-port=25570\n");
            assertEquals(25570, Gui.readConfiguredPort());
            // An out-of-range port falls back to the default 25565.
            write(props.toAbsolutePath(), "server-port=70000\n");
            assertEquals(25565, Gui.readConfiguredPort());
        } finally {
            Files.deleteIfExists(props);
        }
    }
}
