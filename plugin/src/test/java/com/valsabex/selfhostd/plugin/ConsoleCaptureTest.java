package com.valsabex.selfhostd.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

class ConsoleCaptureTest {

    @Test
    void rootLoggerLinesAreQueuedUpTo1000UntilDetached() {
        Logger log = LogManager.getLogger("Minecraft");
        Queue<String> queue = new ConcurrentLinkedQueue<>();
        ConsoleCapture capture = ConsoleCapture.attach(queue);
        try {
            log.warn("{} moved too quickly! {},{}", "alice", 3, 4);
            assertEquals(List.of("[WARN] alice moved too quickly! 3,4"), List.copyOf(queue));

            queue.clear();
            for (int i = 0; i < 999; i++) queue.add("[INFO] waiting");
            log.warn("the 1000th line");
            log.warn("one too many");
            assertEquals(1000, queue.size());
            assertTrue(queue.contains("[WARN] the 1000th line"));
            assertFalse(queue.contains("[WARN] one too many"));
        } finally {
            capture.detach();
        }
        queue.clear();
        log.warn("after detach");
        assertTrue(queue.isEmpty());
    }
}
