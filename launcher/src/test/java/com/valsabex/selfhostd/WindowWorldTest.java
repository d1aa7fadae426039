/*
 * Runs world jobs that the panel sends to a window with a running server: backup, restore and sync
 * after a burst hand-off. It also covers crash restarts, EULA and Java-version dialogs, and update
 * and busy-machine notices. started() opens a window and waits for its server's Done line.
 * backup() drives a panel backup and returns its id, which the restore and sync tests then use.
 * Several tests swap in the FakeServer jar, steer it with script.txt, and check log lines,
 * dialogs, files in the world folder and saved settings.
 */
package com.valsabex.selfhostd;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's world jobs (backup, restore, sync after a burst), crashes and notices, against the stand-ins. */
class WindowWorldTest extends WindowTest {

    /** Opens the window in `dir` and starts its server. */
    static Proc started(Path dir) throws Exception {
        Proc w = window(dir);
        w.send("click Start server");
        // The pattern has no "log:" prefix, so any output line containing "Done (" ends the wait.
        w.await("Done \\(", 60);
        return w;
    }

    /** The panel's `backup`, as the window runs it: returns the backup's id once it is complete. */
    static String backup(Proc w, String name) throws Exception {
        w.mark();
        // Both sides are marked so that every line awaited below belongs to this backup.
        panel.mark();
        panel.send("backup");
        // The id has the form b plus digits, and name must be the server id the panel knows.
        String id = panel.await("backup (b\\d+) started for " + name + " \\(manual\\)", 30).group(1);
        panel.await("backup " + id + " uploaded \\d+ bytes", 30);
        panel.await("backup " + id + " complete", 30);
        // The window confirms only after the panel has logged the backup as complete.
        w.await("\\[backup\\] uploaded and saved off-site\\.", 30);
        return id;
    }

    @Test
    void backupZipsTheWorldAndUploadsIt(@TempDir Path dir) throws Exception {
        String[] paired = pair();
        serverFolder(dir, paired[0]);
        try (Proc w = started(dir)) {
            assertTrue(Files.isRegularFile(dir.resolve("world/level.dat")));
            String id = backup(w, paired[1]);
            // This is checked after backup() returns, which works because the window was marked at
            // the backup's start.
            w.await("\\[backup\\] zipping world\\.\\.\\.", 5);
            panel.mark();
            panel.send("list");
            // The panel's list must show this backup with a byte count above zero.
            long bytes = Long.parseLong(panel.await("backup " + id + " server=" + paired[1] + " kind=manual bytes=(\\d+) complete", 10).group(1));
            assertTrue(bytes > 0);
            List<String> names = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new URL(api + "/backups/" + id + ".zip").openStream())) {
                // Collects every entry name of the zip served at /backups/<id>.zip, to check that
                // world/level.dat is stored under its folder path.
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
            }
            assertTrue(names.contains("world/level.dat"), names.toString());
        }
    }

    @Test
    void restoreStopsReplacesTheWorldAndStartsAgain(@TempDir Path dir) throws Exception {
        String[] paired = pair();
        serverFolder(dir, paired[0]);
        try (Proc w = started(dir)) {
            Path level = dir.resolve("world/level.dat");
            Path marker = dir.resolve("world/marker.txt");
            String saved = Files.readString(level);
            String id = backup(w, paired[1]);
            // The marker is written after the backup, so a correct restore must remove it.
            Files.writeString(marker, "changed after the backup");
            w.mark();
            panel.send("restore " + id);
            panel.await("restore " + id + " for " + paired[1], 30);
            w.await("\\[restore\\] stopping the server first", 30);
            w.await("Server exited with code 0", 30);
            w.await("\\[restore\\] replaced world", 30);
            w.await("\\[restore\\] done\\. Your world has been replaced with the backup\\.", 10);
            w.await("Done \\(", 60);
            assertFalse(Files.exists(marker));
            // level.dat must match its content from before the backup.
            assertEquals(saved, Files.readString(level));

            Files.writeString(marker, "kept");
            w.mark();
            panel.mark();
            // An id the panel does not have fails the restore, and the marker shows the world was
            // left as it was.
            panel.send("restore b999");
            panel.await("restore b999 not found", 30);
            w.await("\\[restore\\] failed: .*\\(your current world was left untouched\\)", 30);
            assertEquals("kept", Files.readString(marker));
            assertTrue(Files.isRegularFile(level));

            // A server slow to stop (this one ignores "stop" for 40 s) has stopped before its world is replaced.
            fakeServerJar(dir.resolve("slow.jar"));
            // The script is read by the FakeServer jar started as slow.jar below.
            Files.writeString(dir.resolve("script.txt"), "40\n");
            w.send("click Stop server");
            w.await("Server exited with code 0", 30);
            w.send("select slow.jar");
            w.send("click Start server");
            w.await("Starting: .*-jar slow\\.jar", 20);
            panel.send("restore " + id);
            // A single match across lines: the slow server's exit must come before "[restore]
            // done", within 90 s.
            w.await("Server exited with code 1[\\s\\S]*\\[restore\\] done", 90);
        }
    }

    @Test
    void syncAfterABurstBringsTheWorldBackAndSwitchesToPaper(@TempDir Path dir) throws Exception {
        String[] paired = pair();
        serverFolder(dir, paired[0]);
        // The Paper jar is served from the panel's downloads folder, and it is a copy of the
        // server jar so it runs like one.
        Files.copy(Paths.get(Proc.SERVER_JAR), panelDir.resolve("downloads/paper-1.21.4.jar"), StandardCopyOption.REPLACE_EXISTING);
        Path marker = dir.resolve("world/marker.txt");
        try (Proc w = started(dir)) {
            String id = backup(w, paired[1]);
            w.mark();
            panel.send("stop burst");
            w.await("Your world is now running on Hostd hardware", 60);
            assertNotNull(settings(dir).getProperty("burstHandoffAt"));
            Files.writeString(marker, "not in the burst world"); // level.dat untouched: no question asked

            w.mark();
            // Arguments are the backup id, the loader, the version, the download URL and the local
            // file name.
            panel.send("sync " + id + " paper 1.21.4 " + api + "/downloads/paper-1.21.4.jar paper-1.21.4.jar");
            w.await("\\[burst\\] downloading Paper 1\\.21\\.4 \\(paper-1\\.21\\.4\\.jar\\)", 30);
            w.await("\\[restore\\] done\\.", 30);
            // Paper 1.21.4 wants Java 21, which this machine does not have: the start's Java check asks; go on with this one.
            w.await("dialog: (Java 21 needed|Java version) \\|", 60);
            w.send("click No");
            w.await("Starting: .* -jar paper-1\\.21\\.4\\.jar nogui", 30);
            w.await("Done \\(", 60);
            // With level.dat untouched since the hand-off, the sync restores without a "Burst
            // finished" question.
            assertEquals(0, w.count("dialog: Burst finished"));
            assertFalse(Files.exists(marker));
            assertTrue(Files.isRegularFile(dir.resolve("paper-1.21.4.jar")));
            Properties p = settings(dir);
            assertEquals("paper-1.21.4.jar", p.getProperty("serverJar"));
            // The sync switches serverJar to the new jar and keeps the old one as
            // previousServerJar.
            assertEquals("server.jar", p.getProperty("previousServerJar"));

            // The local world changed after the hand-off: the sync asks first, and No keeps it.
            w.mark();
            panel.send("stop burst");
            w.await("Your world is now running on Hostd hardware", 60);
            long handoff = Long.parseLong(settings(dir).getProperty("burstHandoffAt"));
            // Setting level.dat's modification time 120 s after burstHandoffAt makes the local
            // world count as changed, so the sync must ask.
            Files.setLastModifiedTime(dir.resolve("world/level.dat"), FileTime.fromMillis(handoff + 120_000));
            Files.writeString(marker, "played here after the hand-off");
            w.mark();
            panel.send("sync " + id);
            w.await("dialog: Burst finished \\| Your burst has finished", 30);
            w.send("click No");
            w.await("\\[burst\\] kept the world on this computer", 20);
            assertEquals("played here after the hand-off", Files.readString(marker));
        }
    }

    @Test
    void crashesAreRestartedUntilTheThirdInTenMinutes(@TempDir Path dir) throws Exception {
        String[] paired = pair();
        serverFolder(dir, paired[0]);
        Files.delete(dir.resolve("server.jar"));
        fakeServerJar(dir.resolve("server.jar"));
        // The second script line is the error the crash diagnosis matches to "Out of memory".
        Files.writeString(dir.resolve("script.txt"), "61\njava.lang.OutOfMemoryError: Java heap space\n");
        try (Proc w = window(dir)) {
            w.send("click Start server");
            // The first two crashes are each restarted after 5 seconds; the third is not.
            for (int crash = 1; crash <= 2; crash++) {
                w.await("Server exited with code 1", 90);
                w.await("The server crashed\\. Restarting it in 5 seconds\\.\\.\\.", 10);
                // Marked so that the "Starting" line awaited next is the restart, not the first
                // start.
                w.mark();
                w.await("Starting: ", 20);
            }
            w.await("Server exited with code 1", 90);
            w.await("The server keeps crashing, so it will not be restarted again automatically\\.", 10);
            w.await("\\[why it stopped\\] Out of memory - Give it more RAM", 10);
            w.await("dialog: Out of memory \\| The server ran out of the memory it was given\\.", 20);
            assertEquals(2, w.count("The server crashed\\. Restarting it"));
            // One initial start plus two automatic restarts.
            assertEquals(3, w.count("log: Starting: "));
            w.send("click OK");
        }
    }

    @Test
    void eulaPromptAndWrongJavaExplained(@TempDir Path dir) throws Exception {
        String[] paired = pair();
        Path eula = Proc.folder(dir, "eula");
        serverFolder(eula, paired[0]);
        // eula=false makes the server stop with the EULA message, and Yes rewrites the file and
        // starts again.
        Files.writeString(eula.resolve("eula.txt"), "eula=false\n");
        try (Proc w = window(eula)) {
            w.send("click Start server");
            w.await("You need to agree to the EULA", 30);
            w.await("dialog: Minecraft EULA \\| The server stopped because the Minecraft EULA has not been accepted\\.", 20);
            w.send("click Yes");
            w.await("EULA accepted, starting again\\.", 10);
            w.await("Done \\(", 60);
            assertTrue(Files.readString(eula.resolve("eula.txt")).contains("eula=true"));
        }

        Path forge = Proc.folder(dir, "forge");
        serverFolder(forge, paired[0]);
        fakeServerJar(forge.resolve("forge-1.20.1-47.2.0-server.jar"));
        Files.writeString(forge.resolve("script.txt"),
                "1\njava.lang.UnsupportedClassVersionError: net/minecraftforge/Mod: Unsupported class file major version 65\n");
        // May be null; the awaited dialog then asks for Java 17 to be installed instead of
        // offering the path found.
        String java17 = Gui.findJavaBinary(17); // /usr/lib/jvm holds it here
        try (Proc w = window(forge)) {
            w.send("select forge-1.20.1-47.2.0-server.jar");
            w.send("click Start server");
            w.await("Server exited with code 1", 30);
            w.await("This server needs Java 17; it was run with Java 21\\.", 20);
            w.await(java17 != null
                    ? "dialog: Wrong Java version \\| This server needs Java 17, but it was run with Java 21\\. / The right Java is already on this computer: / " + Pattern.quote(java17)
                    : "dialog: Java 17 needed \\|", 60);
            w.send("click No");
            // Gives the No answer time to take effect before checking that no javaPath was saved
            // and no second start happened.
            Thread.sleep(1000);
            assertNull(settings(forge).getProperty("javaPath"));
            assertEquals(1, w.count("log: Starting: "));
        }
    }

    @Test
    void updateAndBusyMachineNotices(@TempDir Path dir) throws Exception {
        Path version = panelDir.resolve("downloads/selfhostd-launcher.version");
        // A published version of 9.9.9 makes the window show the newer-launcher label at open.
        Files.writeString(version, "9.9.9\n");
        String[] paired = pair();
        serverFolder(dir, paired[0]);
        AtomicBoolean busy = new AtomicBoolean(true);
        // Three daemon threads spin until busy is cleared or 170 s have passed, keeping the CPU
        // loaded long enough for the busy notice.
        long until = System.nanoTime() + 170_000_000_000L;
        for (int i = 0; i < 3; i++) {
            Thread t = new Thread(() -> { long x = 0; while (busy.get() && System.nanoTime() < until) x += Long.numberOfTrailingZeros(System.nanoTime() | ++x); });
            t.setDaemon(true);
            t.start();
        }
        try (Proc w = window(dir)) {
            w.await("label: A newer launcher \\(9\\.9\\.9\\) is available\\.", 30);
            w.send("click Start server");
            w.await("Done \\(", 60);
            // 160 s allows for the time the window needs before it calls the machine busy.
            w.await("label: Your machine looks busy\\. Click here to run this world on Hostd hardware instead\\.", 160);
            w.await("Your machine has been flat out for a while", 10);
        } finally {
            // Stops the spinning threads and removes the version file, so later tests see neither.
            busy.set(false);
            Files.deleteIfExists(version);
        }
    }
}
