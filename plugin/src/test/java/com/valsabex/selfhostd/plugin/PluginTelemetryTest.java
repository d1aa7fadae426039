package com.valsabex.selfhostd.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class PluginTelemetryTest {

    /** A server that answers only its name and version strings. */
    private static Server server(String name, String version, String bukkitVersion) {
        return (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> name;
                    case "getVersion" -> version;
                    case "getBukkitVersion" -> bukkitVersion;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void flavorAndMinecraftVersionComeFromTheServersVersionStrings() {
        String[][] cases = {
            // name, version, bukkit version, flavor, Minecraft version
            {"Purpur", "git-Purpur-2400 (MC: 1.21.4)", "1.21.4-R0.1-SNAPSHOT", "purpur", "1.21.4"},
            {"Folia", "git-Folia-12 (MC: 1.20.1)", null, "folia", "1.20.1"},
            {"Paper", "git-Paper-196", "", "paper", ""},
            {"CraftBukkit", "4226-Spigot-146439e (MC: 1.20.4)", "1.20.4-R0.1-SNAPSHOT", "spigot", "1.20.4"},
            {"CraftBukkit", "4226-Bukkit-146439e (MC: 1.20.4)", "1.20.4-R0.1-SNAPSHOT", "craftbukkit", "1.20.4"},
            {"Glowstone", "2024.1", "1.12.2-R0.1-SNAPSHOT", "", "1.12.2"},
        };
        for (String[] c : cases) {
            Server s = server(c[0], c[1], c[2]);
            assertEquals(c[3], PluginTelemetry.flavor(s), c[0] + " " + c[1]);
            assertEquals(c[4], PluginTelemetry.mcVersion(s), c[1] + " / " + c[2]);
        }
    }
}
