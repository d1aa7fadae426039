package com.valsabex.selfhostd;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live telemetry collector for the launcher: tracked players, the running MC version + flavor
 * (parsed from the server's console lines), and a machine snapshot (total RAM, -Xmx allocation,
 * cpu load, OS name/arch and launcher version).
 */
public final class Telemetry {

    // `...]: <player> joined the game` at the end of the line.
    private static final Pattern JOIN_LINE = Pattern.compile("]:\\s+(\\S+) joined the game\\s*$");
    private static final Pattern LEAVE_LINE = Pattern.compile("]:\\s+(\\S+) left the game\\s*$");
    private static final Pattern MC_VERSION_LINE = Pattern.compile(
        "(?:Starting minecraft server version|\\(MC:\\s*)\\s*([0-9][0-9A-Za-z._-]*)");
    private static final Pattern FLAVOR_HINT_PAPER = Pattern.compile("This server is running (Paper|Purpur|Spigot)", Pattern.CASE_INSENSITIVE);

    /** Tracked online players (synchronized set). */
    private final Set<String> players = Collections.synchronizedSet(new HashSet<>());

    /** MC version + flavor as last parsed or set; null until known or after {@link #reset()}. */
    private volatile String flavor, mcVersion;

    /** Observe one console line: track join/leave + capture version/flavor lines.
     *  Returns true iff the player set changed. */
    boolean observe(String line) {
        // Only the first version line is kept, so later "(MC: ...)" mentions cannot overwrite it;
        // reset() clears it for the next process.
        if (mcVersion == null) {
            Matcher v = MC_VERSION_LINE.matcher(line);
            if (v.find()) mcVersion = v.group(1);
        }
        Matcher fl = FLAVOR_HINT_PAPER.matcher(line);
        if (fl.find()) flavor = fl.group(1).toLowerCase(Locale.ROOT);
        Matcher j = JOIN_LINE.matcher(line);
        // Joins are tested before leaves. A duplicate join returns false because the set already
        // holds the name.
        if (j.find()) return players.add(j.group(1));
        Matcher l = LEAVE_LINE.matcher(line);
        // A leave for an untracked name returns false and leaves the set unchanged.
        if (l.find()) return players.remove(l.group(1));
        return false;
    }

    /** Set the flavor directly, for when the console output doesn't reveal it. */
    void setFlavor(String f) { flavor = f; }

    /** Fresh server process — start clean. */
    void reset() { players.clear(); flavor = null; mcVersion = null; }

    /** Clear tracked players without losing version/flavor. */
    void clearPlayers() { players.clear(); }

    int playerCount() { return players.size(); }

    /**
     * The {@code info} heartbeat object. Optional keys are emitted only when known:
     * machineRamMb, allocRamMb, cpuLoad, aikar, flavor, mcVersion, os, arch; players and
     * version are always present.
     */
    String infoJson(int allocRamMb, double cpuLoad, Boolean aikarFlags) {
        StringBuilder sb = new StringBuilder("{");
        long totalRamMb = totalSystemRamMb();
        if (totalRamMb > 0) sb.append("\"machineRamMb\":").append(totalRamMb).append(',');
        if (allocRamMb > 0) sb.append("\"allocRamMb\":").append(allocRamMb).append(',');
        sb.append("\"players\":").append(players.size()).append(',');
        // Negative load, such as -1 from systemCpuLoad, is left out. The root locale keeps a '.'
        // decimal, so 0.456 becomes "0.46".
        if (cpuLoad >= 0) sb.append("\"cpuLoad\":").append(String.format(Locale.ROOT, "%.2f", cpuLoad)).append(',');
        if (aikarFlags != null) sb.append("\"aikar\":").append(aikarFlags.booleanValue()).append(',');
        // flavor/mcVersion are omitted until known; read once since they can change concurrently.
        String flavor = this.flavor;
        // Everything except a-z is stripped, so a value passed to setFlavor cannot break out of
        // the JSON string.
        if (flavor != null && !flavor.isEmpty()) sb.append("\"flavor\":\"").append(flavor.replaceAll("[^a-z]", "")).append("\",");
        String mcVersion = this.mcVersion;
        if (mcVersion != null && !mcVersion.isEmpty()) sb.append("\"mcVersion\":\"").append(mcVersion.replaceAll("[^0-9A-Za-z._-]", "")).append("\",");
        // Sanitized, length-capped OS name and architecture.
        String osName = System.getProperty("os.name", "").replaceAll("[^0-9A-Za-z ._-]", "").trim();
        if (!osName.isEmpty()) {
            // The name is capped at 32 characters after stripping.
            if (osName.length() > 32) osName = osName.substring(0, 32);
            sb.append("\"os\":\"").append(osName).append("\",");
        }
        String arch = System.getProperty("os.arch", "").replaceAll("[^0-9A-Za-z._-]", "");
        if (!arch.isEmpty()) {
            if (arch.length() > 16) arch = arch.substring(0, 16);
            sb.append("\"arch\":\"").append(arch).append("\",");
        }
        // The version is always appended last and closes the object, which is why every earlier
        // field may end with a comma.
        sb.append("\"version\":\"").append(launcherVersion().replaceAll("[^0-9A-Za-z._-]", "")).append("\"}");
        return sb.toString();
    }

    /** The launcher's implementation version from the JAR manifest, or "dev" when unavailable. */
    static String launcherVersion() {
        Package pkg = Telemetry.class.getPackage();
        String v = pkg != null ? pkg.getImplementationVersion() : null;
        return (v == null || v.isEmpty()) ? "dev" : v;
    }

    /** Total physical memory in MB, or 0 when the JVM doesn't expose it (resolved reflectively). */
    public static long totalSystemRamMb() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            Method m = os.getClass().getMethod("getTotalPhysicalMemorySize");
            m.setAccessible(true);
            long bytes = ((Number) m.invoke(os)).longValue();
            // Whole megabytes, truncated: 17179869184 bytes gives 16384.
            return bytes / (1024 * 1024);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** System cpu load in 0-1, or -1 when unavailable (resolved reflectively). */
    public static double systemCpuLoad() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            Method m = os.getClass().getMethod("getSystemCpuLoad");
            m.setAccessible(true);
            double load = ((Number) m.invoke(os)).doubleValue();
            // Values outside 0-1, including the JVM's negative "unavailable" value, are reported
            // as -1.
            return (load >= 0 && load <= 1) ? load : -1; // -1 = not available
        } catch (Throwable t) {
            return -1;
        }
    }

    /** The -Xmx{n}{M|G} of a java command line in MB, or 0 when absent. */
    static int allocRamMbFromCommand(List<String> cmd) {
        // Only M and G suffixes are accepted, so -Xmx512k or a bare byte count yields 0.
        Pattern xmx = Pattern.compile("^-Xmx(\\d+)([gGmM])$");
        for (String a : cmd) {
            Matcher m = xmx.matcher(a);
            if (!m.matches()) continue;
            try {
                int n = Integer.parseInt(m.group(1));
                // The first valid argument wins. -Xmx4G gives 4096, and digits that overflow int
                // are skipped.
                return m.group(2).equalsIgnoreCase("g") ? n * 1024 : n;
            } catch (NumberFormatException ignored) {}
        }
        return 0;
    }
}
