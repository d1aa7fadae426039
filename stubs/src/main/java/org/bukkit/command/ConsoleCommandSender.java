// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.command;

/** The server console, which has every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
