// Stand-in for the Minecraft server: loads the plugin and turns typed lines into player events.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, BukkitScheduler {
    public static final Map<String, Player> players = new LinkedHashMap<>();
    static final Server manager = new Server();
    private static JavaPlugin plugin;
    private static Thread main;
    private final List<Consumer<Event>> handlers = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        load().onEnable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                System.out.println(handle(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        plugin.onDisable();
    }

    public static JavaPlugin load() throws ReflectiveOperationException {
        main = Thread.currentThread();
        players.clear();
        manager.handlers.clear();
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        return plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
    }

    public static String handle(String line) {
        String[] a = line.trim().split("\\s+", 3);
        if (a.length < 2) return "usage: ACTION PLAYER [REST]";
        String rest = a.length > 2 ? a[2] : "";
        if (a[0].equals("join")) players.put(a[1], new OnlinePlayer(a[1], rest.split("\\s+")));
        Player p = players.get(a[1]);
        if (p == null) return a[1] + " is not online";
        if (a[0].equals("quit")) return players.remove(a[1]).getName() + " left";
        if (a[0].equals("who")) return players.values().stream().filter(p::canSee).map(Player::getName).collect(Collectors.joining(" "));
        Player target = players.get(rest);
        Event e = switch (a[0]) {
            case "join" -> new PlayerJoinEvent(p);
            case "chat" -> new AsyncPlayerChatEvent(p, rest);
            case "cmd" -> new PlayerCommandPreprocessEvent(p);
            case "move" -> new PlayerMoveEvent(p);
            case "break" -> new BlockBreakEvent(p);
            case "place" -> new BlockPlaceEvent(p);
            case "teleport" -> new PlayerTeleportEvent(p);
            case "eat" -> new PlayerItemConsumeEvent(p);
            case "fill" -> new PlayerBucketFillEvent(p);
            case "empty" -> new PlayerBucketEmptyEvent(p);
            case "click" -> new InventoryClickEvent(p);
            case "drop" -> new PlayerDropItemEvent(p);
            case "hit" -> target == null ? null : new EntityDamageByEntityEvent(p, target);
            case "hurt" -> new EntityDamageByBlockEvent(p);
            default -> null;
        };
        if (e == null) return "unknown action or target: " + line;
        if (a[0].equals("chat")) CompletableFuture.runAsync(() -> manager.callEvent(e)).join();
        else manager.callEvent(e);
        // Tasks given to runTask run right after the event here, not on a later server tick as in
        // Bukkit.
        manager.tasks.forEach(Runnable::run);
        manager.tasks.clear();
        if (e.isCancelled()) return a[0] + " cancelled";
        if (a[0].equals("chat")) players.values().forEach(o -> o.sendMessage("<" + a[1] + "> " + rest));
        if (a[0].equals("cmd")) {
            String[] words = rest.split("\\s+");
            PluginCommand command = plugin.getCommand(words[0]);
            if (command == null) return "unknown command: " + words[0];
            command.execute(p, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        return a[0] + " went through";
    }

    public void registerEvents(Listener listener, Plugin owner) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(e -> {
                try {
                    if (m.getParameterTypes()[0].isInstance(e)) m.invoke(listener, e);
                } catch (ReflectiveOperationException x) {
                    x.printStackTrace();
                }
            });
        }
    }

    public void callEvent(Event event) {
        handlers.forEach(h -> h.accept(event));
    }

    public void runTask(Plugin owner, Runnable task) {
        tasks.add(task);
    }

    public static class OnlinePlayer implements Player {
        public final List<String> messages = new ArrayList<>();
        private final String name;
        private final List<String> permissions;
        private final Set<UUID> hidden = new HashSet<>();

        OnlinePlayer(String name, String... permissions) {
            this.name = name;
            this.permissions = List.of(permissions);
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            // The UUID comes from the name alone, so rejoining under the same name gives the same
            // UUID; an online-mode server uses the account's UUID.
            return UUID.nameUUIDFromBytes(name.getBytes());
        }

        public InetSocketAddress getAddress() {
            // Every player reports the same loopback address and port.
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
        }

        public boolean hasPermission(String permission) {
            // Only the permissions given on join count; Bukkit also grants default and op
            // permissions.
            return permissions.contains(permission);
        }

        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[" + name + "] " + message);
        }

        public void kickPlayer(String message) {
            if (Thread.currentThread() != main) throw new IllegalStateException("Asynchronous player kick!");
            sendMessage("kicked: " + message);
            players.remove(name);
        }

        public void hidePlayer(Player player) {
            hidden.add(player.getUniqueId());
        }

        public void showPlayer(Player player) {
            hidden.remove(player.getUniqueId());
        }

        public boolean canSee(Player player) {
            return !hidden.contains(player.getUniqueId());
        }
    }
}
