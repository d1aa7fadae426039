package com.valsabex.selfhostd.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.valsabex.selfhostd.PanelTest;
import com.valsabex.selfhostd.Proc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin in plugins/SelfHostd.jar of the server stand-in, against the panel stand-in. */
class PluginTest extends PanelTest {

    /** Starts the server stand-in in `dir` with the plugin installed and, unless null, a config.yml holding `auth`. */
    private static Proc server(Path dir, String auth) throws IOException {
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of(Proc.PLUGIN_JAR), dir.resolve("plugins/SelfHostd.jar"));
        Files.writeString(dir.resolve("server.properties"), "server-port=" + Proc.freePort() + "\n");
        if (auth != null) config(dir, auth);
        return Proc.server(dir.toFile());
    }

    private static void config(Path dir, String auth) throws IOException {
        Path file = Files.createDirectories(dir.resolve("plugins/SelfHostd")).resolve("config.yml");
        Files.writeString(file, "api: " + api + "\nrelay: " + relay + "\ninsecure: true\n" + auth + "\n");
    }

    private static String config(Path dir) throws IOException {
        return Files.readString(dir.resolve("plugins/SelfHostd/config.yml"));
    }

    @Test
    void aPairingCodeInConfigIsRedeemedOnReload(@TempDir Path dir) throws Exception {
        try (Proc mc = server(dir, null)) {
            mc.await("\\[SelfHostd\\] Self Hostd: not configured", 30);
            assertEquals(new String(SelfHostdPlugin.class.getResourceAsStream("/config.yml").readAllBytes(),
                    StandardCharsets.UTF_8), config(dir), "the defaults");

            config(dir, "pairCode: '000001'");
            mc.send("selfhostd reload");
            mc.await("pairing failed \\(that pairing code is not valid or was already used\\)", 30);

            String code = newCode();
            config(dir, "pairCode: '" + code + "'");
            mc.send("selfhostd reload");
            String address = mc.await("Self Hostd: paired. Players can join at (localhost:\\d+)", 30).group(1);
            String token = panel.await("paired \\S+ token=(\\w+) hostname=" + address, 10).group(1);
            String yml = config(dir);
            assertTrue(yml.contains(token) && yml.contains("pairCode: ''") && yml.contains("relay: " + relay), yml);
        }
    }

    @Test
    void playersComeThroughTheRelayAndTheBeatsReportTheServer(@TempDir Path dir) throws Exception {
        String[] s = pair();
        try (Proc mc = server(dir, "token: " + s[0])) {
            mc.await("Self Hostd: friends can join at " + s[2], 30);
            try (Socket player = new Socket("localhost", Integer.parseInt(s[2].substring(s[2].indexOf(':') + 1)))) {
                player.setSoTimeout(15_000);
                PrintWriter out = new PrintWriter(player.getOutputStream(), true, StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8));
                out.println("alice");
                out.println("hello");
                assertEquals("hello", in.readLine());
                mc.await("alice joined the game", 10);
                out.println("/selfhostd reload");
                assertEquals("You do not have permission to do that.", in.readLine());

                String info = panel.await("beat " + s[1] + " state=up info=(.*\"players\":1,.*)", 30).group(1);
                for (String field : new String[] {"\"flavor\":\"paper\"", "\"mcVersion\":\"1.21.4\"", "\"client\":\"plugin\"", "\"version\":\"1.0.0\""}) {
                    assertTrue(info.contains(field), info);
                }
                panel.await("log " + s[1] + " \\| \\[INFO\\] alice joined the game", 30);
            }
        }
    }

    @Test
    void panelCommandsRunOrAreAcknowledgedAndStopEndsTheServer(@TempDir Path dir) throws Exception {
        String[] s = pair();
        try (Proc mc = server(dir, "token: " + s[0])) {
            mc.await("Self Hostd: friends can join at " + s[2], 30);
            for (String c : new String[] {"console say hello from the panel", "restart", "backup", "restore b1", "sync b1", "refresh"}) {
                panel.send(c);
            }
            String fresh = panel.await("refreshed " + s[1] + " token=(\\w+)", 30).group(1);
            for (String kind : new String[] {"console", "restart", "backup", "restore"}) {
                panel.await("ack " + s[1] + " \\S+ " + kind, 30);
            }
            String yml = config(dir);
            assertTrue(yml.contains(fresh) && !yml.contains(s[0]), yml);

            panel.send("stop");
            mc.await("\\[SelfHostd\\] Disabling SelfHostd", 30);
            assertEquals(0, mc.exit(30));
            panel.await("ack " + s[1] + " \\S+ stop", 10);
            assertEquals(1, mc.count("\\[Server\\] hello from the panel"));
            assertEquals(1, mc.count("restart is only available with the launcher"));
            assertEquals(2, mc.count("backups and restores are only available with the launcher"));
            assertEquals(1, mc.count("a world sync is waiting"));
            assertEquals(0, panel.count("ack " + s[1] + " \\S+ sync"));
        }
    }

    @Test
    void selfhostdFollowsADeletedRefusedUnknownAndUnpairedServer(@TempDir Path dir) throws Exception {
        String[] deleted = pair();
        try (Proc mc = server(dir, "token: " + deleted[0])) {
            mc.await("Self Hostd: friends can join at " + deleted[2], 30);
            panel.send("delete");
            mc.await("Self Hostd: this server was removed in your Hostd panel, disconnecting its address", 30);
            mc.send("selfhostd");
            mc.await("Self Hostd: this server was removed in the panel", 10);

            String[] revoked = pair();
            config(dir, "token: " + revoked[0]);
            mc.send("selfhostd reload");
            mc.await("Self Hostd: friends can join at " + revoked[2], 30);
            panel.send("revoke");
            mc.await("Self Hostd: the panel would not accept this server's token \\(attempt 2 of 3\\)", 30);
            mc.await("Self Hostd: the panel rejected this server's token", 30);
            mc.send("selfhostd");
            mc.await("Self Hostd: token rejected\\. Update config\\.yml", 10);

            String[] unknown = pair();
            config(dir, "token: " + unknown[0]);
            mc.send("selfhostd reload");
            mc.await("Self Hostd: friends can join at " + unknown[2], 30);
            panel.send("unknown");
            panel.await("beat " + unknown[1] + " unknown \\(404\\)(?s:.*)beat " + unknown[1] + " unknown \\(404\\)", 40);
            mc.send("selfhostd");
            mc.await("Self Hostd: online\\. Friends can join at " + unknown[2], 10);
            assertEquals(1, mc.count("the panel does not recognise this server right now, retrying"));
            assertEquals(1, panel.count("beat " + deleted[1] + " gone"), "no beats after the one answered 410");
            assertEquals(3, panel.count("beat " + revoked[1] + " refused"), "no beats after the third 401");

            config(dir, "pairCode: ''");
            mc.send("selfhostd reload");
            mc.await("\\[SelfHostd\\] Self Hostd: not configured", 10);
            mc.send("selfhostd");
            mc.await("Self Hostd: starting \\(not yet connected\\)", 10);
        }
    }
}
