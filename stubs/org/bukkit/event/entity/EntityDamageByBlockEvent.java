// Bukkit API stand-in.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Bukkit's extends EntityDamageEvent.
 */
public class EntityDamageByBlockEvent extends Event {
    private final Entity damagee;

    public EntityDamageByBlockEvent(Entity damagee) {
        this.damagee = damagee;
    }

    public Entity getEntity() {
        return damagee;
    }
}
