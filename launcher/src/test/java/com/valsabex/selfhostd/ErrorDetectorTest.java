package com.valsabex.selfhostd;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ErrorDetectorTest {

    @Test
    void aKnownCauseInTheLogIsNamed() {
        String log = "[12:00:01] [Server thread/INFO]: Starting Minecraft server on *:25565\n"
                + "[12:00:01] [Server thread/WARN]: **** FAILED TO BIND TO PORT!\n";
        assertEquals("Port already in use", ErrorDetector.detect(log).get(0).title);
        // Only get(0) is checked, so the memory issue must rank ahead of anything matched from the
        // earlier jarfile line.
        assertEquals("Out of memory",
                ErrorDetector.detect("Error: Unable to access jarfile x.jar\njava.lang.OutOfMemoryError: Java heap space").get(0).title);
    }

    @Test
    void aCleanLogGivesNoIssue() {
        assertTrue(ErrorDetector.detect("[12:00:02] [Server thread/INFO]: Done (1.2s)! For help, type \"help\"\n").isEmpty());
    }
}
