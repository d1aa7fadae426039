package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControlPlaneTest extends PanelTest {
    static ControlPlane cp;

    @BeforeAll
    static void client() { cp = new ControlPlane(api); }

    @Test
    void aWrongCodeFailsWithThePanelsMessage() {
        // The panel's rejection text must reach the exception message.
        IOException e = assertThrows(IOException.class, () -> cp.pair("000001"));
        assertTrue(e.getMessage().contains("not valid"), e.getMessage());
    }

    @Test
    void theBeatReplyCarriesCommandsUntilAcknowledgedAndARefreshedToken() throws Exception {
        String[] server = pair();
        panel.send("console say hi \"there\"");
        panel.send("sync b7 paper 1.21.4 http://localhost/p.jar paper-1.21.4.jar");
        panel.await("queued \\S+ \\S+ sync", 10);
        // Two commands are queued before this beat, so both must arrive in queue order.
        ControlPlane.Beat beat = cp.beat(server[0], "up", List.of("[INFO] line"), List.of(), "{\"players\":0}");
        assertNull(beat.failure);
        assertNull(beat.refreshedToken);
        assertEquals(3, beat.intervalSeconds);
        assertEquals(2, beat.commands.size());
        ControlPlane.Command console = beat.commands.get(0), sync = beat.commands.get(1);
        assertEquals("console", console.kind);
        assertEquals("say hi \"there\"", console.arg);
        assertEquals("sync", sync.kind);
        assertEquals("b7", sync.arg);
        assertEquals("paper", sync.flavor);
        assertEquals("1.21.4", sync.mcVersion);
        assertEquals("http://localhost/p.jar", sync.jarUrl);
        assertEquals("paper-1.21.4.jar", sync.jarName);
        // The console line sent with the beat appears in the panel log under the server's name.
        panel.await("log " + server[1] + " \\| \\[INFO\\] line", 10);

        panel.mark();
        panel.send("refresh");
        panel.await("refresh pending", 10);
        // Only the console command is acknowledged, so the sync must be delivered again.
        beat = cp.beat(server[0], "up", null, List.of(console.id), null);
        assertEquals(List.of(sync.id), beat.commands.stream().map(c -> c.id).toList());
        assertNotNull(beat.refreshedToken);
        assertNotEquals(server[0], beat.refreshedToken);
        // A refreshed token is handed out once. A beat that already uses it gets none.
        assertNull(cp.beat(beat.refreshedToken, "up", null, null, null).refreshedToken);
    }

    @Test
    void terminalAnswersAreToldApart() throws Exception {
        String[] deleted = pair();
        panel.send("delete");
        panel.await("deleted " + deleted[1], 10);
        ControlPlane.Beat gone = cp.beat(deleted[0], "up", null, null);
        assertTrue(gone.gone);
        assertEquals(ControlPlane.Beat.GONE, gone.failure);

        String[] revoked = pair();
        panel.send("revoke");
        panel.await("revoked " + revoked[1], 10);
        ControlPlane.Beat rejected = cp.beat(revoked[0], "up", null, null);
        assertFalse(rejected.gone);
        assertEquals(ControlPlane.Beat.REJECTED, rejected.failure);

        String[] unknown = pair();
        panel.send("unknown");
        panel.await("unknown " + unknown[1], 10);
        assertEquals(ControlPlane.Beat.UNKNOWN, cp.beat(unknown[0], "up", null, null).failure);

        // An unreachable panel yields null rather than an exception, which the plugin takes as "no
        // reply".
        assertNull(new ControlPlane("http://localhost:" + Proc.freePort()).beat("t", "up", null, null),
                "a panel that cannot be reached gives no beat");
    }
}
