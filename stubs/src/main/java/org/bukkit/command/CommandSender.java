// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
