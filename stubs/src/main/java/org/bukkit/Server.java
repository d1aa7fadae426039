// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, as a plugin sees it. */
public interface Server {
    /** The port the server listens on for players. */
    int getPort();

    Collection<? extends Player> getOnlinePlayers();

    /** The implementation's name, e.g. "Paper". */
    String getName();

    /** The implementation's version, e.g. "git-Paper-196 (MC: 1.21.4)". */
    String getVersion();

    /** The API version, e.g. "1.21.4-R0.1-SNAPSHOT". */
    String getBukkitVersion();

    /** Runs a command line (without a leading "/") as the sender; main thread only. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    /** Stops the server as the console's "stop" does. */
    void shutdown();

    BukkitScheduler getScheduler();
}
