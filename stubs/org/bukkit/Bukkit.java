// Bukkit API stand-in.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    public static PluginManager getPluginManager() {
        return Server.manager;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Server.players.values();
    }
}
