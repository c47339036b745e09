// Stand-in for Paper's org.bukkit.command.Command.
package org.bukkit.command;

/**
 * Empty here; Paper's Command carries a name, aliases, usage and permission.
 */
public abstract class Command {
}
