// Stand-in for the Bukkit API (see README): only the members MiningMachine and the stand-in server use.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
