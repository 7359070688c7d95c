// Bukkit API stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemConsumeEvent extends PlayerEvent {
    /**
     * Bukkit's constructor also takes the consumed item.
     */
    public PlayerItemConsumeEvent(Player who) {
        super(who);
    }
}
