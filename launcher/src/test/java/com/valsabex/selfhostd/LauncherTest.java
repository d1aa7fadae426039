package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line launcher's jobs, run as `java -jar selfhostd-launcher.jar` against the stand-ins. */
class LauncherTest extends PanelTest {

    /**
     * Headless mode keeps the launcher's JVM from needing a display, so every job here runs from
     * the command line.
     */
    static Proc launcher(Path dir, Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Proc.JAVA, "-Djava.awt.headless=true", "-jar", Proc.LAUNCHER_JAR));
        cmd.addAll(List.of(args));
        return new Proc(dir.toFile(), env, cmd.toArray(new String[0]));
    }

    /** A server folder with the server stand-in as server.jar on a free port; returns the port. */
    static int serverFolder(Path dir) throws Exception {
        Files.copy(Paths.get(Proc.SERVER_JAR), dir.resolve("server.jar"));
        Files.write(dir.resolve("eula.txt"), "eula=true\n".getBytes(StandardCharsets.UTF_8));
        int port = Proc.freePort();
        Files.write(dir.resolve("server.properties"), ("server-port=" + port + "\n").getBytes(StandardCharsets.UTF_8));
        return port;
    }

    static void saveToken(Path dir, String token) throws Exception {
        Files.write(dir.resolve("selfhostd.properties"),
                ("token=" + token + "\napi=" + api + "\nrelay=" + relay + "\ninsecure=true\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Joins as a player at host:port and checks that a line comes back; closing it leaves. */
    static Socket join(String address, String name) throws Exception {
        // Splits at the last colon, so "localhost:25570" gives the host "localhost" and the port
        // 25570.
        int colon = address.lastIndexOf(':');
        Socket player = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        // A 15 s read timeout makes a missing echo fail the test instead of hanging it.
        player.setSoTimeout(15_000);
        // The first line is taken as the player's name; "hello" should come back unchanged.
        player.getOutputStream().write((name + "\nhello\n").getBytes(StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("hello", in.readLine());
        return player;
    }

    @Test
    void helpAndBadUsage(@TempDir Path dir) throws Exception {
        // Help exits 0, while an unknown option or an option without its value exits 2 after
        // printing the usage.
        Proc help = launcher(dir, null, "--help");
        help.await("usage: java -jar selfhostd-launcher.jar", 20);
        assertEquals(0, help.exit(20));
        Proc unknown = launcher(dir, null, "--bogus");
        unknown.await("unknown option: --bogus", 20);
        unknown.await("usage:", 5);
        assertEquals(2, unknown.exit(20));
        Proc missing = launcher(dir, null, "--api");
        missing.await("missing value for --api", 20);
        missing.await("usage:", 5);
        assertEquals(2, missing.exit(20));
    }

    @Test
    void pairingSavesTheTokenAndASavedTokenWinsOverACode(@TempDir Path dir) throws Exception {
        String code = newCode();
        try (Proc first = launcher(dir, null, "--api", api, "--no-tunnel", "--pair-code", code)) {
            first.await("paired: players can join at localhost:\\d+", 20);
            first.await("saved your token to selfhostd.properties", 5);
            first.await("panel-only mode", 5);
            first.await("panel link up", 20);
        }
        Properties saved = settings(dir);
        assertEquals(api, saved.getProperty("api"));
        assertEquals(relay, saved.getProperty("relay"));
        panel.await("paired \\S+ token=" + saved.getProperty("token"), 5);

        // No --api here: the api saved by the first run is used, and the saved token wins over any
        // code.
        try (Proc again = launcher(dir, null, "--no-tunnel", "--pair-code", "999999")) {
            again.await("already paired: ignoring --pair-code and using your saved token", 20);
            again.await("panel link up", 20);
        }
    }

    @Test
    void pairingFailsOnAWrongCodeOrAnUnreadableSettingsFile(@TempDir Path dir) throws Exception {
        Proc wrong = launcher(dir, null, "--api", api, "--no-tunnel", "--pair-code", "000002");
        wrong.await("pairing failed: that pairing code is not valid", 20);
        assertEquals(2, wrong.exit(20));
        // A refused code must not create the settings file.
        assertFalse(Files.exists(dir.resolve("selfhostd.properties")));

        byte[] unreadable = "token=\\u00zz\n".getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("selfhostd.properties"), unreadable);
        // With the file unreadable, the api comes from SELFHOSTD_API instead.
        Proc refused = launcher(dir, Map.of("SELFHOSTD_API", api), "--no-tunnel", "--pair-code", "123456");
        refused.await("cannot pair: selfhostd.properties exists but could not be read", 20);
        assertEquals(2, refused.exit(20));
        // Pairing must leave an unreadable settings file byte for byte as it was, not overwrite
        // it.
        assertArrayEquals(unreadable, Files.readAllBytes(dir.resolve("selfhostd.properties")));
    }

    @Test
    void runsTheServerWithTheTunnelAndReportsItToThePanel(@TempDir Path dir) throws Exception {
        String[] server = pair();
        int port = serverFolder(dir);
        try (Proc run = launcher(dir, Map.of("SELFHOSTD_TOKEN", server[0]), "--api", api, "--relay", relay, "--insecure",
                "--local-port", "" + port, "--", Proc.JAVA, "-Xmx256M", "-jar", "server.jar", "nogui")) {
            run.await("Done \\(", 60);
            run.await("tunnel up: players can join at " + server[2], 30);
            run.send("say typed at the launcher");
            run.await("\\[Server\\] typed at the launcher", 10);
            try (Socket player = join(server[2], "Alex")) {
                run.await("Alex joined the game", 10);
                // The beat reports the -Xmx256M heap as allocRamMb 256 and the one joined player.
                panel.await("beat " + server[1] + " state=up info=\\{.*\"allocRamMb\":256,\"players\":1,.*\"flavor\":\"paper\",\"mcVersion\":\"1.21.4\"", 20);
            }
            // Closing the player's socket is what makes the server log "left the game".
            panel.await("log " + server[1] + " \\| .*Alex left the game", 20);
            run.send("stop");
            assertEquals(0, run.exit(60));
        }
        // The launcher ends with the server's own exit code.
        try (ServerSocket busy = new ServerSocket(port);
             Proc failed = launcher(dir, Map.of("SELFHOSTD_TOKEN", server[0]), "--api", api, "--no-tunnel",
                     "--", Proc.JAVA, "-jar", "server.jar", "nogui")) {
            failed.await("FAILED TO BIND TO PORT", 60);
            failed.await("server exited with code 1", 20);
            assertEquals(1, failed.exit(20));
        }
    }

    @Test
    void tunnelOnlyAndNoTunnelModes(@TempDir Path dir) throws Exception {
        String[] server = pair();
        int port = serverFolder(dir);
        try (Proc mc = Proc.server(dir.toFile());
             Proc tunnelOnly = launcher(dir, Map.of("SELFHOSTD_TOKEN", server[0]), "--api", api, "--relay", relay,
                     "--insecure", "--local-host", "localhost", "--local-port", "" + port)) {
            mc.await("Done \\(", 60);
            // With no command after "--", the launcher only tunnels to a server it expects on
            // --local-port.
            tunnelOnly.await("tunnel-only mode, expecting a server on port " + port, 20);
            tunnelOnly.await("tunnel up", 20);
            join(server[2], "Steve").close();
            mc.await("Steve joined the game", 10);
        }
        // Relay connections are counted before the --no-tunnel run, which must not add any.
        int connected = panel.count("relay: " + server[1] + " connected");
        try (Proc noTunnel = launcher(dir, Map.of("SELFHOSTD_TOKEN", server[0]), "--api", api, "--relay", relay,
                "--no-tunnel", "--", Proc.JAVA, "-jar", "server.jar", "nogui")) {
            noTunnel.await("tunnel disabled", 20);
            noTunnel.await("Done \\(", 60);
            noTunnel.await("panel link up", 20);
            assertEquals(connected, panel.count("relay: " + server[1] + " connected"));
        }
    }

    @Test
    void aTokenTheRelayKeepsRefusingEndsATunnelOnlyRun(@TempDir Path dir) throws Exception {
        // With the panel out of reach only the relay's refusals count: twenty, backing off to 30 s each.
        try (Proc run = launcher(dir, Map.of("SELFHOSTD_TOKEN", "0123456789abcdef0123456789abcdef"),
                "--api", "http://localhost:" + Proc.freePort(), "--relay", relay, "--insecure")) {
            // Twenty refusals at up to 30 s each need the 600 s wait; the unreachable free port
            // keeps the panel out of it.
            run.await("relay rejected the token \\(attempt 20\\)", 600);
            run.await("exiting: the relay rejected your token, pair again with a new code", 10);
            // Exit code 3 means the token was refused or the server was removed.
            assertEquals(3, run.exit(10));
        }
    }

    @Test
    void panelCommandsRunOrStayQueuedAndARefreshedTokenIsSaved(@TempDir Path dir) throws Exception {
        String[] server = pair();
        serverFolder(dir);
        saveToken(dir, server[0]);
        try (Proc run = launcher(dir, null, "--", Proc.JAVA, "-jar", "server.jar", "nogui")) {
            run.await("Done \\(", 60);
            run.await("tunnel up", 20);
            panel.send("console say from the panel");
            run.await("\\[panel\\] > say from the panel", 20);
            run.await("\\[Server\\] from the panel", 10);
            panel.await("ack " + server[1] + " \\S+ console", 20);
            // These four kinds are logged as needing the graphical launcher; "sync" is the last,
            // so awaiting it covers all four.
            for (String kind : new String[] {"restart", "backup", "restore b1", "sync b1"}) panel.send(kind);
            run.await("sync needs the graphical launcher", 20);
            run.mark();
            panel.send("refresh");
            String fresh = panel.await("refreshed " + server[1] + " token=(\\S+)", 20).group(1);
            run.await("the panel refreshed this launcher's token", 10);
            run.await("tunnel up", 30);
            // The refreshed token is written back to selfhostd.properties.
            assertEquals(fresh, settings(dir).getProperty("token"));
            for (String kind : new String[] {"restart", "backup", "restore", "sync"}) {
                // Each of the four is logged once and never acked, so the panel keeps them queued.
                assertEquals(1, run.count("\\[panel\\] " + kind + " needs the graphical launcher"), kind);
                assertEquals(0, panel.count("ack " + server[1] + " \\S+ " + kind), kind);
            }
            panel.send("stop");
            run.await("stopping server", 20);
            run.await("server exited with code", 60);
            panel.await("ack " + server[1] + " \\S+ stop", 20);
        }
    }

    @Test
    void aDeletedServerOrARefusedTokenEndsTheRunAndAnUnknownOneIsRetried(@TempDir Path dir) throws Exception {
        String[] deleted = pair();
        saveToken(dir, deleted[0]);
        try (Proc run = launcher(dir, null, "--no-tunnel")) {
            run.await("panel link up", 20);
            panel.send("delete");
            run.await("this server was removed in your Nimbus panel", 20);
            run.await("cleared the saved token from selfhostd.properties", 5);
            // A deleted server ends the run with code 3 after clearing the saved token.
            assertEquals(3, run.exit(20));
        }
        assertNull(settings(dir).getProperty("token"));

        String[] revoked = pair();
        saveToken(dir, revoked[0]);
        try (Proc run = launcher(dir, null, "--no-tunnel")) {
            run.await("panel link up", 20);
            panel.send("revoke");
            // A revoked token is retried three times before the run ends with code 3.
            run.await("attempt 1 of 3", 20);
            run.await("attempt 2 of 3", 20);
            run.await("the panel rejected your token", 20);
            assertEquals(3, run.exit(20));
        }
        assertNull(settings(dir).getProperty("token"));

        String[] unknown = pair();
        saveToken(dir, unknown[0]);
        try (Proc run = launcher(dir, null, "--no-tunnel")) {
            run.await("panel link up", 20);
            panel.send("unknown");
            run.await("does not recognise this launcher right now, retrying", 20);
            // An unknown-launcher reply only causes retries: the process is still running after 5
            // s and the token is kept.
            assertFalse(run.process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS), "keeps running");
            assertEquals(unknown[0], settings(dir).getProperty("token"));
        }
    }

    @Test
    void theTokenComesFromTheFileThenTheEnvironmentThenTheSettings(@TempDir Path dir) throws Exception {
        // Priority is --token-file, then SELFHOSTD_TOKEN, then the saved settings; each beat shows
        // which server id the token belongs to.
        String[] inFile = pair(), inEnv = pair(), inSettings = pair();
        Files.write(dir.resolve("token.txt"), (inFile[0] + "\n").getBytes(StandardCharsets.UTF_8));
        saveToken(dir, inSettings[0]);
        Map<String, String> env = Map.of("SELFHOSTD_TOKEN", inEnv[0]);
        String[][] runs = {{"--no-tunnel", "--token-file", "token.txt"}, {"--no-tunnel"}};
        String[][] expected = {inFile, inEnv};
        for (int i = 0; i < runs.length; i++) {
            try (Proc run = launcher(dir, env, runs[i])) {
                run.await("panel link up", 20);
                panel.await("beat " + expected[i][1] + " state=up", 20);
            }
        }
        // Without the environment variable, the saved settings token is used.
        try (Proc run = launcher(dir, null, "--no-tunnel")) {
            run.await("panel link up", 20);
            panel.await("beat " + inSettings[1] + " state=up", 20);
        }
    }
}
