/*
 * Drives the launcher's window through text commands such as type, click, select, ram and
 * clipboard, sent to a Proc, and checks its output lines and saved settings against what the panel
 * object records. Each test builds a temporary server folder with serverFolder and opens one or
 * more windows on it. Each await takes a regex and a timeout in seconds. mark() is called on the
 * window or the panel just before an action whose reply could otherwise match an earlier line. The
 * tests cover pairing, starting and stopping with a busy port and a folder lock, installers and
 * server packs, and commands, refreshes and removal coming from the panel.
 */
package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs 7-10: pairing, starting a server, installers and server packs, the panel link. */
class WindowSessionTest extends WindowTest {

    /**
     * Replaces the file with the UTF-8 bytes of text; an empty string gives an empty file, as for
     * the installer jar in the start test.
     */
    static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pairsWithTheCodeFieldAndRefusesBadCodes(@TempDir Path dir) throws Exception {
        // A null token leaves the folder unpaired, so the Pair field is empty and the code typed
        // below decides the outcome.
        serverFolder(dir, null);
        try (Proc w = window(dir)) {
            // Five digits: the window answers with a dialog naming the 6-digit format, and OK
            // dismisses it.
            w.send("type Pair 12345");
            w.send("click Pair");
            w.await("dialog: Self Hostd \\| Enter the 6-digit pairing code from your Hostd panel", 20);
            w.send("click OK");

            // Six digits that the panel did not issue, so the failure is both shown in a dialog
            // and logged, and the button stays "Pair".
            w.send("type Pair 000002");
            w.send("click Pair");
            w.await("dialog: Self Hostd \\| Pairing failed: that pairing code is not valid", 20);
            w.await("log: Pairing failed: that pairing code is not valid", 5);
            w.send("click OK");
            w.await("(?m)^button: Pair$", 10);
            // A refused code must leave selfhostd.properties without a token.
            assertNull(settings(dir).getProperty("token"));

            String code = newCode();
            // Marked before the click so the awaited "paired" line is the one this pairing
            // produced.
            panel.mark();
            w.send("type Pair " + code);
            w.send("click Pair");
            w.await("(?m)^button: Paired$", 20);
            w.await("log: Paired. This computer will remember it", 5);
            // The token the panel handed out must be the one the window saved, next to the relay
            // address.
            String token = panel.await("paired \\S+ token=(\\S+)", 5).group(1);
            Properties saved = settings(dir);
            assertEquals(token, saved.getProperty("token"));
            assertEquals(relay, saved.getProperty("relay"));
        }
    }

    @Test
    void startsTheServerWithItsConsolePlayersAddressAndFolderLock(@TempDir Path dir) throws Exception {
        long totalMb = Telemetry.totalSystemRamMb();
        // One GB above three quarters of total RAM, in whole GB: 16384 MB gives 16384*3/4/1024 =
        // 12, so 13.
        int tooMuch = (int) (totalMb * 3 / 4 / 1024) + 1;
        // Skips the test when total RAM is unknown (0) or when tooMuch would exceed 64.
        assumeTrue(totalMb > 0 && tooMuch <= 64, "the RAM field cannot go above 3/4 of this machine");
        int port = serverFolder(dir, null);
        // An empty jar whose name ends in -installer.jar, so the target list shows two entries.
        write(dir.resolve("mypack-installer.jar"), "");
        String code = newCode();
        // Holding the configured port open for the whole session forces the launcher to pick
        // another port.
        try (ServerSocket busy = new ServerSocket(port); Proc w = window(dir)) {
            w.await("targets: server.jar, mypack-installer.jar\n", 5);
            // Start with a code entered pairs first; too much RAM is questioned, and No starts nothing.
            w.send("type Pair " + code);
            w.send("ram " + tooMuch);
            panel.mark();
            w.send("click Start server");
            // Start pairs with the typed code before the RAM question, and the reported hostname
            // is later checked against the address label.
            Matcher paired = panel.await("paired (\\S+) token=(\\S+) hostname=(\\S+)", 20);
            w.await("dialog: Self Hostd \\| Your machine has \\d+GB in total. Giving " + tooMuch + "GB to Minecraft", 20);
            w.send("click No");
            // Answering No to the RAM question starts nothing, but the pairing token is still
            // saved.
            assertEquals(paired.group(2), settings(dir).getProperty("token"));
            w.await("(?m)^button: Paired$", 5);

            // 1 GB passes the RAM check, so this start goes ahead on the moved port.
            w.send("ram 1");
            w.send("click Start server");
            int moved = Integer.parseInt(w.await("log: Port " + port + " is busy on this machine, so this server will use (\\d+) instead", 20).group(1));
            w.await("log: Starting: java -Xmx1G .*-jar server.jar nogui --port " + moved + "\n", 5);
            // Exactly one "Starting" line proves the refused start logged no launch.
            assertEquals(1, w.count("log: Starting: "), "the refused start started nothing");
            w.await("log: .*Starting Minecraft server on \\*:" + moved, 30);
            w.await("log: .*Done \\(", 60);
            String address = w.await("address: (localhost:\\d+)", 30).group(1);
            // The address shown in the window is the hostname the panel assigned at pairing.
            assertEquals(paired.group(3), address);

            w.send("type Send say hi");
            w.send("click Send");
            w.await("log: > say hi", 10);
            w.await("log: .*\\[Server\\] hi", 10);

            // A player at the relay's public address reaches the server on its moved port.
            try (Socket player = new Socket("localhost", Integer.parseInt(address.substring(10)))) {
                // The port is the part of the address after the 10-character "localhost:" prefix.
                // The timeout keeps a silent server from hanging the test.
                player.setSoTimeout(15_000);
                // The first line acts as the player name, and the second is expected back
                // unchanged.
                player.getOutputStream().write("Alex\nhello\n".getBytes(StandardCharsets.UTF_8));
                BufferedReader in = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("hello", in.readLine());
                w.await("log: .*Alex joined the game", 10);
                w.await("label: 1 player online", 10);
                // Marked while the player is still connected, so the "0 players" label awaited
                // next is the one produced by leaving.
                w.mark();
            }
            w.await("label: 0 players online", 20);

            w.send("click Copy");
            // The Copy button's label changes to confirm, and the clipboard must then hold exactly
            // the address.
            w.await("button: Copied!", 10);
            w.send("clipboard");
            w.await("clipboard: " + address + "\n", 10);

            // A second window on the same folder is refused by the folder lock and must log no
            // start.
            try (Proc other = window(dir)) {
                other.send("click Start server");
                other.await("dialog: Self Hostd \\| Another Self Hostd launcher is already running this folder", 20);
                assertEquals(0, other.count("log: Starting: "));
            }

            // Marked so the exit line awaited next comes from this Stop click, not from any
            // earlier run.
            w.mark();
            w.send("click Stop server");
            w.await("log: Stopping server\\.\\.\\.", 10);
            w.await("log: Server exited with code 0", 30);
            w.await("(?m)^button: Start server$", 10);

            // A panel restart whose start stops short (too much RAM, No) gives the Start button back.
            w.send("click Start server");
            w.await("log: .*Done \\(", 60);
            // The RAM is raised while the server runs, so only the start inside the panel's
            // restart meets the RAM question.
            w.send("ram " + tooMuch);
            w.mark();
            panel.send("restart");
            w.await("dialog: Self Hostd \\| Your machine has", 30);
            w.send("click No");
            // After No, the window must offer Start again instead of staying in a starting state.
            w.await("(?m)^button: Start server$", 10);
        }
    }

    @Test
    void runsAnInstallerThenItsServerAndOffersAServerPackInstall(@TempDir Path dir) throws Exception {
        Path inst = Proc.folder(dir, "installer");
        // The first element of pair() is the token that pairs this folder.
        serverFolder(inst, pair()[0]);
        Files.delete(inst.resolve("server.jar"));
        fakeServerJar(inst.resolve("forge-1.20.1-47.2.0-installer.jar"));
        // The installer-named jar is runnable, and a server jar sits under libraries, so the
        // installer step can run and be followed by a server start.
        Files.copy(Paths.get(Proc.SERVER_JAR), Files.createDirectories(inst.resolve("libraries")).resolve("server.jar"));
        try (Proc w = window(inst)) {
            w.await("targets: forge-1.20.1-47.2.0-installer.jar\n", 5);
            w.send("select forge-1.20.1-47.2.0-installer.jar");
            w.send("click Start server");
            // Choosing an installer as the target is questioned first, and Yes runs it with
            // --installServer.
            w.await("dialog: This is an installer, not a server \\| forge-1.20.1-47.2.0-installer.jar is the installer", 20);
            w.send("click Yes");
            w.await("log: Running the installer: java -jar forge-1.20.1-47.2.0-installer.jar --installServer", 20);
            w.await("log: The server installed successfully", 30);
            // After the install the launcher starts the jar whose name swaps "installer" for
            // "server".
            w.await("log: Install finished. Starting forge-1.20.1-47.2.0-server.jar", 30);
            w.await("log: Starting: java .*-jar forge-1.20.1-47.2.0-server.jar nogui", 20);
            w.await("log: .*Done \\(", 60);
        }

        Path pack = Proc.folder(dir, "pack");
        // These variables make the window treat the folder as a Forge 1.20.1 pack and offer an
        // install at open, behind an EULA checkbox.
        write(pack.resolve("variables.txt"), "MODLOADER=Forge\nMINECRAFT_VERSION=1.20.1\nMODLOADER_VERSION=47.2.0\n"
                + "RECOMMENDED_JAVA_VERSION=17\nJAVA_ARGS=\"-Xmx6G\"\n");
        write(pack.resolve("start.sh"), "#!/bin/sh\njava @user_jvm_args.txt -jar server.jar nogui\n");
        // Only the api is set, so this folder has no token and no server.jar.
        write(pack.resolve("selfhostd.properties"), "api=" + api + "\n");
        try (Proc w = window(pack)) {
            w.await("dialog: Install this server pack\\? \\| This folder is a Forge 1.20.1 server pack .* / \\[ \\] I agree to Mojang's EULA", 20);
            w.send("check I agree to Mojang's EULA (aka.ms/MinecraftEULA)");
            w.send("click OK");
            w.await("log: Downloading the Forge installer", 20);
            // The installer download fails here, and the log then gives manual steps naming the
            // pack's start.sh.
            w.await("log: Pack install failed: ", 60);
            w.await("log: 1\\. Run the pack's start script once: open a terminal in this folder and run: bash start.sh", 10);
            w.await("(?m)^button: Start server$", 10);
            // A failed pack install must not leave the downloaded installer jar behind.
            assertFalse(Files.exists(pack.resolve("selfhostd-pack-installer.jar")));
        }
    }

    @Test
    void followsThePanelAndDisconnectsWhenRemoved(@TempDir Path dir) throws Exception {
        Path first = Proc.folder(dir, "first");
        // s[0] is the token for the folder, and s[1] is the id the panel uses in its beat and ack
        // lines.
        String[] s = pair();
        serverFolder(first, s[0]);
        try (Proc w = window(first)) {
            panel.mark();
            w.send("click Start server");
            w.await("log: .*Done \\(", 60);
            // A heartbeat with state=up must follow the server's Done line.
            panel.await("beat " + s[1] + " state=up ", 30);

            panel.send("console say from panel");
            w.await("log: \\[panel\\] > say from panel", 20);
            w.await("log: .*\\[Server\\] from panel", 10);
            // The panel expects an ack for the console command it sent.
            panel.await("ack " + s[1] + " c\\d+ console", 20);

            w.mark();
            panel.send("restart");
            w.await("log: \\[panel\\] restart requested", 20);
            w.await("log: Server exited with code 0", 30);
            w.await("log: Starting the server again", 10);
            w.await("log: .*Done \\(", 60);

            panel.mark();
            w.mark();
            panel.send("refresh");
            // The refreshed token the panel issued must replace the saved one, and heartbeats must
            // keep going with it.
            String fresh = panel.await("refreshed " + s[1] + " token=(\\S+)", 20).group(1);
            w.await("log: Your Hostd panel refreshed this launcher's token", 20);
            assertEquals(fresh, settings(first).getProperty("token"));
            panel.await("beat " + s[1] + " state=up ", 20);

            w.mark();
            // A burst stop hands the world over and records burstHandoffAt in the settings.
            panel.send("stop burst");
            w.await("log: \\[burst\\] handing this world over to Hostd hardware", 20);
            w.await("log: Server exited with code 0", 30);
            w.await("log: Your world is now running on Hostd hardware", 10);
            assertNotNull(settings(first).getProperty("burstHandoffAt"));

            w.mark();
            w.send("click Start server");
            w.await("log: .*Done \\(", 60);
            panel.send("stop");
            w.await("log: \\[panel\\] stop requested", 20);
            w.await("log: Server exited with code 0", 30);
            w.await("(?m)^button: Start server$", 10);

            // Removing the server in the panel clears the saved token and asks for a new code.
            panel.send("delete");
            w.await("label: Removed in your panel: enter a new pairing code", 30);
            assertNull(settings(first).getProperty("token"));
        }

        Path second = Proc.folder(dir, "second");
        String[] t = pair();
        serverFolder(second, t[0]);
        try (Proc w = window(second)) {
            // Before Start, heartbeats report state=idle.
            panel.await("beat " + t[1] + " state=idle ", 20);
            w.send("click Start server");
            panel.await("beat " + t[1] + " state=up ", 60);
            panel.send("revoke");
            w.await("label: Token rejected: enter a new pairing code", 40);
            // The window gives up on the token only after at least three beats were refused with
            // 401, then clears it.
            assertTrue(panel.count("beat " + t[1] + " refused \\(401\\)") >= 3, "gave up only after three refused beats");
            assertNull(settings(second).getProperty("token"));

            // Paired again as advised, the running server is back on the relay and the panel.
            w.mark();
            // Pairing again while the server runs must bring back both the heartbeats and the
            // relay address.
            w.send("type Paired " + newCode());
            w.send("click Pair");
            String again = panel.await("paired (\\S+) token=", 20).group(1);
            panel.await("beat " + again + " state=up ", 30);
            w.await("address: localhost:\\d+", 30);
        }
    }
}
