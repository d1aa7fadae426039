package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TelemetryTest {

    @Test
    void consoleLinesTrackPlayersVersionAndFlavour() {
        Telemetry t = new Telemetry();
        assertFalse(t.observe("[12:00:00] [Server thread/INFO]: Starting minecraft server version 1.21.4"));
        t.observe("[12:00:00] [Server thread/INFO]: This server is running Paper version 1.21.4-196-main (MC: 1.21.4)");
        t.observe("[12:00:00] [Server thread/INFO]: Starting minecraft server version 1.20.1");
        assertTrue(t.observe("[12:00:05] [Server thread/INFO]: Alex joined the game"));
        assertTrue(t.observe("[12:00:06] [Server thread/INFO]: Steve joined the game"));
        assertFalse(t.observe("[12:00:07] [Server thread/INFO]: <Alex> Steve joined the game?"));
        assertTrue(t.observe("[12:00:08] [Server thread/INFO]: Alex left the game"));
        assertEquals(1, t.playerCount());

        String info = t.infoJson(2048, 0.5, Boolean.TRUE);
        assertTrue(info.contains("\"players\":1,"), info);
        assertTrue(info.contains("\"allocRamMb\":2048,"), info);
        assertTrue(info.contains("\"cpuLoad\":0.50,"), info);
        assertTrue(info.contains("\"aikar\":true,"), info);
        assertTrue(info.contains("\"flavor\":\"paper\""), info);
        assertTrue(info.contains("\"mcVersion\":\"1.21.4\""), "the first version line wins: " + info);
        assertTrue(info.endsWith("\"version\":\"dev\"}"), info);

        t.reset();
        String fresh = t.infoJson(0, -1, null);
        assertTrue(fresh.contains("\"players\":0,"), fresh);
        assertFalse(fresh.contains("allocRamMb") || fresh.contains("cpuLoad") || fresh.contains("aikar")
                || fresh.contains("flavor") || fresh.contains("mcVersion"), fresh);
    }

    @Test
    void xmxIsReadFromTheServerCommand() {
        assertEquals(4096, Telemetry.allocRamMbFromCommand(List.of("java", "-Xms1G", "-Xmx4G", "-jar", "s.jar")));
        assertEquals(512, Telemetry.allocRamMbFromCommand(List.of("java", "-Xmx512m", "-jar", "s.jar")));
        assertEquals(0, Telemetry.allocRamMbFromCommand(List.of("java", "-Xmx4T", "-jar", "s.jar")));
        assertEquals(0, Telemetry.allocRamMbFromCommand(List.of("java", "-jar", "s.jar")));
    }
}
