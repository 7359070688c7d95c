// Bukkit API stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerEvent {
    /**
     * Bukkit's constructor also takes the block, face, bucket and held item.
     */
    public PlayerBucketFillEvent(Player who) {
        super(who);
    }
}
