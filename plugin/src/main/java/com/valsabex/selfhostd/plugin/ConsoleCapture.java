package com.valsabex.selfhostd.plugin;

import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Mirrors the server's own log into the panel's live console by attaching one
 * appender to the root logger.
 */
public final class ConsoleCapture extends AbstractAppender {

    /** Drop rather than grow without bound if the panel stops collecting. */
    private static final int CAP = 1000;

    private final Queue<String> out;

    private ConsoleCapture(Queue<String> out) {
        // No filter or layout is set; append builds its own "[LEVEL] message" line.
        super("SelfHostdConsole", null, null, true, Property.EMPTY_ARRAY);
        this.out = out;
    }

    /** Must never throw. Runs on every log line the server makes. */
    public void append(LogEvent event) {
        try {
            // Once CAP lines are waiting, new lines are dropped rather than old ones evicted.
            // Capture resumes after the collector drains the queue.
            if (out.size() >= CAP) return;             // nobody is collecting
            // The formatted message has its parameters substituted, as the
            // terminal shows it.
            String text = event.getMessage().getFormattedMessage();
            if (text == null || text.isEmpty()) return;
            out.add("[" + event.getLevel().name() + "] " + text);
        } catch (Throwable ignored) {}
    }

    /** Attach to the root logger, which is the console log4j2 writes to. */
    static ConsoleCapture attach(Queue<String> buffer) {
        try {
            ConsoleCapture c = new ConsoleCapture(buffer);
            // Started before being added, so the root logger never routes events to an appender
            // that is not yet started.
            c.start();
            ((Logger) LogManager.getRootLogger()).addAppender(c);
            return c;
        } catch (Throwable t) {
            return null;            // best-effort: never blocks the plugin
        }
    }

    void detach() {
        // Removed before stopping, so no event reaches an appender that has already stopped.
        try { ((Logger) LogManager.getRootLogger()).removeAppender(this); } catch (Throwable ignored) {}
        try { stop(); } catch (Throwable ignored) {}
    }
}
