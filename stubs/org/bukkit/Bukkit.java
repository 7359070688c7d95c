// Bukkit API stand-in.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    public static PluginManager getPluginManager() {
        return Server.manager;
    }

    /**
     * Shares the plugin manager object, unlike Bukkit.
     */
    public static BukkitScheduler getScheduler() {
        return Server.manager;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Server.players.values();
    }
}
