package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class TunnelTest extends PanelTest {

    /** Starts a tunnel to `localPort` whose status changes land in `states`. */
    private static Tunnel start(String token, int localPort, BlockingQueue<String> states) {
        Tunnel t = new Tunnel("localhost", relayPort, token, localPort, true, (state, detail) -> states.add(state + " " + detail));
        Thread th = new Thread(t, "test-tunnel");
        th.setDaemon(true);
        th.start();
        return t;
    }

    private static long openFiles() throws Exception {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) { return fds.count(); }
    }

    @Test
    void playersAreSplicedToTheLocalServerAndAFreshTokenReconnects() throws Exception {
        String[] server = pair();
        // The local "server": upper-cases what each player sends.
        ServerSocket local = new ServerSocket(0);
        Thread echo = new Thread(() -> {
            while (true) {
                try {
                    Socket s = local.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    s.getOutputStream().write((in.readLine().toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) { return; }
            }
        });
        echo.setDaemon(true);
        echo.start();
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        Tunnel t = start(server[0], local.getLocalPort(), states);
        try {
            assertEquals("up " + server[2], states.poll(20, TimeUnit.SECONDS));
            int publicPort = Integer.parseInt(server[2].substring(server[2].lastIndexOf(':') + 1));
            try (Socket player = new Socket("localhost", publicPort)) {
                player.setSoTimeout(15_000);
                OutputStream out = player.getOutputStream();
                out.write("hello relay\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                assertEquals("HELLO RELAY", new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }

            panel.mark();
            panel.send("refresh");
            panel.await("refresh pending", 10);
            String fresh = new ControlPlane(api).beat(server[0], "up", null, List.of()).refreshedToken;
            t.retoken(fresh);
            String state;
            do state = states.poll(20, TimeUnit.SECONDS); while (state != null && state.startsWith("down"));
            assertEquals("up " + server[2], state, "back up under the fresh token");
            panel.await("relay: " + server[1] + " connected", 10); // the panel says so just after its reply
            assertEquals(2, panel.count("relay: " + server[1] + " connected"));
            assertFalse(t.wasRejected());
        } finally {
            t.shutdown();
            local.close();
        }
    }

    @Test
    void aTokenTheRelayRefusesIsReportedAsRejected() throws Exception {
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        Tunnel t = start("0123456789abcdef0123456789abcdef", 9, states);
        try {
            assertEquals("rejected the relay rejected your token", states.poll(20, TimeUnit.SECONDS));
            assertTrue(t.wasRejected());
            assertEquals(1, t.rejectionStreak());
            // Each refused connection is closed: the open descriptors do not grow with the attempts
            // (one may come or go meanwhile, such as an idle HTTP connection closing).
            Thread.sleep(500);
            long open = openFiles();
            while (t.rejectionStreak() < 4) Thread.sleep(100);
            Thread.sleep(500);
            assertTrue(openFiles() < open + 2, "descriptors before: " + open + ", after: " + openFiles());
        } finally {
            t.shutdown();
        }
    }
}
