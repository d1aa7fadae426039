package com.valsabex.selfhostd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The settings file selfhostd.properties, shared by the command-line launcher and
 * the window. Flags and the environment override it; pairing saves the token here.
 */
public final class CliConfig {
    private final Path path;
    private final Properties props = new Properties();
    // Set when the file exists but cannot be read. Saving then would overwrite every
    // saved setting with nothing but what this run knows.
    private boolean loadFailed;

    /**
     * Private, so instances come only from load.
     */
    private CliConfig(Path path) { this.path = path; }

    /** The settings in `path`; a missing file is an empty config. */
    static CliConfig load(Path path) {
        CliConfig cfg = new CliConfig(path);
        if (!Files.exists(path)) return cfg;
        try (InputStream in = Files.newInputStream(path)) {
            cfg.props.load(in);
        } catch (Exception e) {
            // Drops whatever was read before the failure.
            cfg.props.clear();
            cfg.loadFailed = true;
        }
        return cfg;
    }

    /** True when the file exists but could not be read. */
    boolean failedToLoad() { return loadFailed; }

    /** The trimmed value, or null when absent or blank. */
    String get(String key) {
        String v = props.getProperty(key);
        // A blank value reads as absent: "  " gives null, " 25565 " gives "25565".
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    void set(String key, String value) { props.setProperty(key, value); }

    void remove(String key) { props.remove(key); }

    /** Write the settings back; false when the file failed to load (it is never
     *  overwritten then) or could not be written. */
    boolean save() {
        if (loadFailed) return false;
        try {
            store(path, props);
            return true;
        } catch (IOException e) {
            Launcher.log("could not save " + path.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    /** The first value that is not null or blank, or null. */
    static String pick(String... values) {
        for (String v : values) {
            // Earlier arguments win: pick(null, " ", "a") returns "a".
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return null;
    }

    /** A TCP port number, 1 to 65535. */
    static int port(String s) {
        int port;
        try {
            // Null fails the same way as text that is not a number.
            port = Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + s + "' is not a number");
        }
        if (port < 1 || port > 65535) throw new IllegalArgumentException(port + " is not between 1 and 65535");
        return port;
    }

    /** Write the properties through a temporary file beside `path`, so a failed write
     *  never leaves a half-written settings file behind. */
    static void store(Path path, Properties props) throws IOException {
        // Absolute first, because a bare file name has no parent otherwise.
        Path dir = path.toAbsolutePath().getParent();
        Path tmp = Files.createTempFile(dir, ".selfhostd", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "Self Hostd settings");
            }
            // The temp file is in the same folder, so the settings file is replaced in one step.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move there is nothing left to delete. After a failure this
            // removes the temp file.
            Files.deleteIfExists(tmp);
        }
    }
}
