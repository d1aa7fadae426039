// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.command;

/** A command a plugin declares in its plugin.yml. Bukkit's is abstract; a name is all the plugin reads. */
public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
