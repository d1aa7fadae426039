// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends CommandSender {
    String getName();
}
