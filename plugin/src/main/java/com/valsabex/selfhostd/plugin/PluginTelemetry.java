/*
 * Builds a one-line JSON telemetry object describing the host machine, the JVM heap ceiling, the
 * player count, CPU load, server flavor and Minecraft version, plus the client kind and version.
 * Each Server call goes through a wrapper that turns any Throwable into an empty string or zero.
 * Free-text values pass through clean(), whose whitelists contain no quote or backslash, so they
 * are appended between quotes without escaping. Fields with unknown values are left out rather
 * than sent empty.
 */
package com.valsabex.selfhostd.plugin;

import com.valsabex.selfhostd.Telemetry;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

final class PluginTelemetry {

    private static final Pattern MC_IN_VERSION = Pattern.compile("MC:\\s*([0-9][0-9A-Za-z._-]*)");
    /**
     * Larger heap ceilings are dropped, which filters out the Long.MAX_VALUE that maxMemory()
     * reports when the heap has no limit.
     */
    private static final long MAX_ALLOC_RAM_MB = 4_194_304L;    // 4 TiB

    private PluginTelemetry() {}

    /** Builds the telemetry snapshot as a JSON object; unknown values are omitted. */
    static String infoJson(Server server, String version) {
        StringBuilder j = new StringBuilder("{");

        long ram = Telemetry.totalSystemRamMb();
        if (ram > 0) j.append("\"machineRamMb\":").append(ram).append(',');

        long alloc = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        if (alloc > 0 && alloc <= MAX_ALLOC_RAM_MB) j.append("\"allocRamMb\":").append(alloc).append(',');

        // Always written, falling back to 0 when the online-player query fails.
        j.append("\"players\":").append(playerCount(server)).append(',');

        double load = Telemetry.systemCpuLoad();
        // Only a non-negative load is sent; the ROOT locale keeps the decimal point a dot, e.g.
        // 0.456 is written as 0.46.
        if (load >= 0) j.append("\"cpuLoad\":").append(String.format(Locale.ROOT, "%.2f", load)).append(',');

        String flavor = flavor(server);
        if (!flavor.isEmpty()) j.append("\"flavor\":\"").append(flavor).append("\",");

        String mc = mcVersion(server);
        if (!mc.isEmpty()) j.append("\"mcVersion\":\"").append(mc).append("\",");

        String os = clean(System.getProperty("os.name", ""), "[^0-9A-Za-z ._-]", 32);
        if (!os.isEmpty()) j.append("\"os\":\"").append(os).append("\",");

        String arch = clean(System.getProperty("os.arch", ""), "[^0-9A-Za-z._-]", 16);
        if (!arch.isEmpty()) j.append("\"arch\":\"").append(arch).append("\",");

        j.append("\"client\":\"plugin\",");
        // Written last so it closes the object, since every earlier field ends with a comma.
        j.append("\"version\":\"").append(clientVersion(version)).append("\"}");
        return j.toString();
    }

    static int playerCount(Server server) {
        try { return server.getOnlinePlayers().size(); } catch (Throwable t) { return 0; }
    }

    static String flavor(Server server) {
        // Checks run in order and the first match wins, so "bukkit" is tested last because it also
        // matches inside names like "craftbukkit".
        String raw = (safe(name(server)) + " " + safe(serverVersion(server))).toLowerCase(Locale.ROOT);
        if (raw.contains("purpur"))   return "purpur";
        if (raw.contains("folia"))    return "folia";
        if (raw.contains("paper"))    return "paper";
        if (raw.contains("spigot"))   return "spigot";
        if (raw.contains("bukkit"))   return "craftbukkit";
        return "";
    }

    static String mcVersion(Server server) {
        String mc = safe(bukkitVersion(server));
        // A Bukkit version such as "1.20.1-R0.1-SNAPSHOT" is cut to "1.20.1"; otherwise "(MC:
        // 1.20.1)" in the server version yields "1.20.1".
        int dash = mc.indexOf('-');
        if (dash > 0) mc = mc.substring(0, dash);
        if (mc.isEmpty() || !Character.isDigit(mc.charAt(0))) {
            Matcher m = MC_IN_VERSION.matcher(safe(serverVersion(server)));
            mc = m.find() ? m.group(1) : "";
        }
        return clean(mc, "[^0-9A-Za-z._-]", 32);
    }

    private static String name(Server s) { try { return s.getName(); } catch (Throwable t) { return ""; } }
    private static String serverVersion(Server s) { try { return s.getVersion(); } catch (Throwable t) { return ""; } }
    private static String bukkitVersion(Server s) { try { return s.getBukkitVersion(); } catch (Throwable t) { return ""; } }

    private static String clientVersion(String version) {
        String v = clean(version, "[^0-9A-Za-z._-]", 32);
        // An empty or fully stripped version is reported as "dev".
        return v.isEmpty() ? "dev" : v;
    }

    private static String clean(String value, String blocked, int max) {
        // Trims after stripping, then truncates to max characters.
        String s = safe(value).replaceAll(blocked, "").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String safe(String s) { return s == null ? "" : s; }
}
