package com.valsabex.selfhostd;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Known reasons a Minecraft server stops, recognised in its console log, so the
 * window can say why in plain words after a crash.
 */
final class ErrorDetector {

    /** One recognised reason: a short title, what happened, and what to do. */
    static final class Issue {
        /**
         * The Issue objects in KNOWN are shared, so the same instance comes back on every match.
         */
        final String title, cause, fix;

        Issue(String title, String cause, String fix) {
            this.title = title;
            this.cause = cause;
            this.fix = fix;
        }
    }

    // Signature and explanation, most likely cause first.
    private static final Object[][] KNOWN = {
            {Pattern.compile("java\\.lang\\.OutOfMemoryError|Java heap space|GC overhead limit exceeded"),
                    new Issue("Out of memory",
                            "The server ran out of the memory it was given.",
                            "Give it more RAM in the RAM field, or remove heavy mods and plugins.")},
            {Pattern.compile("FAILED TO BIND TO PORT|Address already in use"),
                    new Issue("Port already in use",
                            "Another program, often another copy of this server, is already using the server's port.",
                            "Close the other server, or change server-port in server.properties.")},
            {Pattern.compile("Unable to access jarfile|Invalid or corrupt jarfile"),
                    new Issue("The server jar cannot be run",
                            "The chosen server jar is missing, not fully downloaded, or not a server jar.",
                            "Download the server jar again and pick it in the Server jar field.")},
            {Pattern.compile("Missing or unsupported mandatory dependencies|requires .* which is missing|Missing mod dependencies"),
                    new Issue("Missing mod dependencies",
                            "A mod needs another mod, or another version of one, that is not installed.",
                            "Add the mods named above to the mods folder, in the versions they ask for.")},
            {Pattern.compile("net/minecraft/client|invalid dist DEDICATED_SERVER|Environment type CLIENT"),
                    new Issue("A client-only mod is installed",
                            "A mod made only for the game client was put on the server.",
                            "Remove the client-only mod named above from the server's mods folder.")},
            {Pattern.compile("Failed to load level|Exception reading .*level\\.dat|Failed to load world|Corrupted world"),
                    new Issue("The world cannot be loaded",
                            "The world's files are damaged or were made by a newer Minecraft version.",
                            "Restore a backup of the world, or run the Minecraft version that made it.")},
    };

    /**
     * Holds only static helpers; never instantiated.
     */
    private ErrorDetector() {}

    /** The issues recognised in `log`, most likely first; empty when none is. */
    static List<Issue> detect(String log) {
        List<Issue> found = new ArrayList<>();
        // A null log counts as one with nothing recognised.
        if (log == null) return found;
        for (Object[] known : KNOWN) {
            // Each row is {Pattern, Issue}, tried in KNOWN's order, so the result keeps the
            // most-likely-first order. find() matches anywhere in the text, and each issue is
            // added at most once however often it appears.
            if (((Pattern) known[0]).matcher(log).find()) found.add((Issue) known[1]);
        }
        // A new list on every call.
        return found;
    }
}
