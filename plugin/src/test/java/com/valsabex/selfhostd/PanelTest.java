package com.valsabex.selfhostd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests against the Hostd panel and relay stand-in, one for each test class, in a folder
 * of its own (files put in its downloads/ are served at api + "/downloads/<name>").
 */
public abstract class PanelTest {
    protected static Proc panel;
    protected static Path panelDir;
    protected static String api, relay;
    protected static int relayPort;

    /**
     * One panel per test class, shared through static fields by every test in it.
     */
    @BeforeAll
    static void startPanel(@TempDir Path dir) throws Exception {
        panelDir = dir;
        Files.createDirectories(dir.resolve("downloads"));
        int http = Proc.freePort();
        // The HTTP and relay ports are looked up separately so each gets its own free port.
        relayPort = Proc.freePort();
        panel = Proc.panel(dir.toFile(), http, relayPort, "123456");
        api = "http://localhost:" + http;
        relay = "localhost:" + relayPort;
    }

    @AfterAll
    static void stopPanel() { panel.close(); }

    /** A pairing code that the panel stand-in knows and nobody has used yet. */
    protected static String newCode() throws IOException {
        String code = Proc.newCode();
        panel.send("code " + code);
        panel.await("code " + code + " added", 10);
        return code;
    }

    /** Pairs a new server with the panel stand-in: [token, server name, public address]. */
    protected static String[] pair() throws IOException {
        ControlPlane.PairResult r = new ControlPlane(api).pair(newCode());
        String name = panel.await("paired (\\S+) token=" + r.token, 10).group(1);
        return new String[] { r.token, name, r.hostname };
    }

    /** The launcher's settings file, selfhostd.properties, in `dir`. */
    protected static Properties settings(Path dir) throws IOException {
        Properties p = new Properties();
        // A missing settings file fails the test with an exception.
        try (InputStream in = Files.newInputStream(dir.resolve("selfhostd.properties"))) { p.load(in); }
        return p;
    }
}
