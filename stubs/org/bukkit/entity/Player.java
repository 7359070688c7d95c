// Bukkit API stand-in.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    String getName();

    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean hasPermission(String name);

    void sendMessage(String message);

    void kickPlayer(String message);

    void hidePlayer(Player player);

    void showPlayer(Player player);

    boolean canSee(Player player);
}
