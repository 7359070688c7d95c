/*
 * Adds a second login step for players with the s2a.use permission: each player gets a secret kept
 * in a MySQL table and must type a matching one-time code in chat. onEnable reads the config,
 * opens the shared JDBC connection through setUpMySql and registers the class as listener and as
 * the key command handler. On join, a player without a row gets a fresh secret; a player with a
 * row is hidden. Both go into nonLogged until a correct code arrives. While a UUID is in
 * nonLogged, the handlers cancel movement, building, commands, teleports, item use, inventory
 * clicks and some damage, and failss counts wrong codes towards a kick.
 */
package io.norlalia;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Smart2uth extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * UUIDs of players who still owe a code. The field is static, but onEnable replaces it with a
     * new copy-on-write list, so it starts empty. The list is read both from the async chat thread
     * and from main-thread handlers.
     */
    private static List<UUID> nonLogged;
    private Connection connection = null;
    private List<String> kickWarningMsg, authCodeMsg;
    /**
     * Filled from config in onEnable. The single-string sendMsg puts prefix in front of every
     * message.
     */
    private String host, database, username, password, table, prefix, joinMsg, loginFirstMsg, incorrectPass, kickMsg, loggedin;
    private int port;
    /**
     * When false, the countdown in playerChat is skipped and no player is ever kicked for wrong
     * codes.
     */
    private boolean kick;
    /**
     * Starting number of allowed wrong codes, copied into failss for each player who has no entry
     * yet.
     */
    private int kickafter;
    // remaining failed login attempts per player before being kicked
    private Map<UUID, Integer> failss;

    /**
     * copyDefaults plus saveDefaultConfig fill in missing keys from the bundled config. If
     * "enable" is false, no listener or command is registered and no field is set, so none of the
     * handlers below run.
     */
    public void onEnable() {
        getConfig().options().copyDefaults(true);
        saveDefaultConfig();
        if (getConfig().getBoolean("enable")) {

            Bukkit.getPluginManager().registerEvents(this, this);
            setUpMySql();
            getCommand("key").setExecutor(this);
            this.prefix = getConfig().getString("prefix");
            this.kickWarningMsg = getConfig().getStringList("kickWarning Msg");
            this.authCodeMsg = getConfig().getStringList("2authCodeMsg");
            this.incorrectPass = getConfig().getString("incorretPass");
            this.kickMsg = getConfig().getString("kickMsg");
            this.kick = getConfig().getBoolean("kickAfter");
            this.loggedin = getConfig().getString("loggedIn");
            this.joinMsg = getConfig().getString("joinMsg");
            this.loginFirstMsg = getConfig().getString("loginFirstToUseMsg");
            this.kickafter = getConfig().getInt("kickAfterFailures");
            this.nonLogged = new CopyOnWriteArrayList<>();
            this.failss = new ConcurrentHashMap<>();

        } else {
            // Runs for i = 1 to 4, so the disabled notice is printed four times.
            for(int i = 1; i < 5; i++) {
                System.out.println(color("&b&lSmart2uth &ais disabled in config please configure it to use it!"));
            }
        }
    }

    /**
     * Players with s2a.use get their stored secret back. Players without it get no reply, but true
     * is still returned, so Bukkit shows no usage text. Only non-player senders get false.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            Player p = (Player)sender;
            if (p.hasPermission("s2a.use")) {
                sendMsg(p," Here is your 2fa Key: " + this.getKey(p));
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes the shared connection if one was opened; a failure to close is only printed.
     */
    public void onDisable() {
        try {
            if (this.getConnection() != null) this.getConnection().close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * New players get a row and the code message with %key% filled in. createAccount also puts
     * them in nonLogged and gives them a budget, but they are not hidden here. Returning players
     * are hidden and added to nonLogged once. They get a budget only when failss has none, so a
     * budget left from an earlier session carries over.
     */
    @EventHandler
    public void playerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p.hasPermission("s2a.use")) {
            if (!hasAccount(p)) {
                createAccount(p);
                sendMsg(p, getConfig().getStringList("2authCodeMsg"));
            } else {
                sendMsg(p, this.joinMsg);
                hide(p);
                if (!nonLogged.contains(p.getUniqueId())) {
                    nonLogged.add(p.getUniqueId());
                }
                if (!failss.containsKey(p.getUniqueId())) {
                    failss.put(p.getUniqueId(), kickafter);
                }
            }
        }
    }

    /**
     * Runs on the async chat thread. Every message from a pending player is cancelled, so the code
     * is never broadcast. Text that is not an integer takes the catch branch and counts as a wrong
     * code. On success the player is shown and leaves nonLogged, while their failss entry stays.
     */
    @EventHandler
    public void playerChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        GoogleAuthenticator auth = new GoogleAuthenticator();
        if (nonLogged.contains(p.getUniqueId())) {
            try {
                e.setCancelled(true);
                int code = Integer.parseInt(e.getMessage());
                if (auth.authorize(this.getKey(p), code)) {
                    sendMsg(p, this.loggedin);
                    show(p);
                    nonLogged.remove(p.getUniqueId());
                } else {
                    // Worked example with kickafter = 3: wrong codes lower the count 3→2→1→0, each
                    // time sending the warning. The next wrong code finds 0 and kicks, so the kick
                    // comes on the fourth failure. The kick goes through runTask because this
                    // event is async. Removing the entry means the next join starts again from
                    // kickafter.
                    if (failss.containsKey(p.getUniqueId()) && kick) {
                        if (failss.get(p.getUniqueId()) <= 0) {
                            Bukkit.getScheduler().runTask(this, () -> p.kickPlayer(getConfig().getString("kickMsg")));
                            failss.remove(p.getUniqueId());
                        } else {
                            failss.put(p.getUniqueId(), (failss.get(p.getUniqueId()) - 1));
                            sendMsg(p, getConfig().getStringList("kickWarning Msg"));

                        }
                    }
                    // Sent after the warning on every wrong numeric code, including the one that
                    // triggers the kick.
                    sendMsg(p, this.incorrectPass);
                }
            } catch (NumberFormatException x) {
                // Same countdown as the numeric case, but here incorrectPass is sent before the
                // warning.
                sendMsg(p, this.incorrectPass);

                if (failss.containsKey(p.getUniqueId()) && kick) {
                    if (failss.get(p.getUniqueId()) <= 0) {
                        Bukkit.getScheduler().runTask(this, () -> p.kickPlayer(getConfig().getString("kickMsg")));
                        failss.remove(p.getUniqueId());
                    } else {
                        failss.put(p.getUniqueId(), (failss.get(p.getUniqueId()) - 1));
                        sendMsg(p, getConfig().getStringList("kickWarning Msg"));

                    }
                }
            }
        }
    }

    /**
     * Hides ps from players online at this moment; players who join later still see ps.
     */
    public void hide(Player ps) {
        sendMsg(ps, "people cant see you you must login!");
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.hidePlayer(ps);
        }
    }

    /**
     * Reverses hide only for players online now.
     */
    public void show(Player ps) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.showPlayer(ps);
        }
    }


    /**
     * Cancelling the move keeps a pending player in place. loginFirstMsg is sent on each cancelled
     * move event, so it can repeat quickly.
     */
    @EventHandler
    public void playerMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    @EventHandler
    public void playerBreakEvent(BlockBreakEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    @EventHandler
    public void playerBlockPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    /**
     * Because all commands are cancelled, a pending player cannot use /key either; codes can only
     * be entered through chat.
     */
    @EventHandler
    public void cmdPreprocess(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    @EventHandler
    public void tpEvent(PlayerTeleportEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    @EventHandler
    public void itemConsume(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    @EventHandler
    public void bucketFill(PlayerBucketFillEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    @EventHandler
    public void bucketEmpty(PlayerBucketEmptyEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    @EventHandler
    public void inventoryClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player) {
            Player p = (Player) e.getWhoClicked();
            if (nonLogged.contains(p.getUniqueId())) {
                e.setCancelled(true);
                sendMsg(p, loginFirstMsg);
            }
        }
    }

    @EventHandler
    public void itemDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();

        if (nonLogged.contains(p.getUniqueId())) {
            e.setCancelled(true);
            sendMsg(p, loginFirstMsg);
        }

    }

    /**
     * Only hits where a Player is the direct damager are blocked, so damage from a pending
     * player's projectiles is not caught here. The notice about the target is added only when the
     * victim is a player.
     */
    @EventHandler
    public void entityDamageEvent(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Player) {
            if (nonLogged.contains(((Player) e.getDamager()).getUniqueId())) {
                e.setCancelled(true);
                Player p = (Player) e.getDamager();
                p.sendMessage(color(loginFirstMsg));
                if (e.getEntity() instanceof Player) {
                    sendMsg(p, "&4That Player is not logged on!");

                }
            }
        }
    }

    /**
     * Protects a pending player only from block damage. Damage from entities to a pending player
     * is not cancelled here, since entityDamageEvent checks only the damager.
     */
    @EventHandler
    public void blockDamageEvent(EntityDamageByBlockEvent e) {
        if (e.getEntity() instanceof Player) {
            Player p = (Player) e.getEntity();
            if (nonLogged.contains(p.getUniqueId())) {
                e.setCancelled(true);
                p.sendMessage(color(loginFirstMsg));
            }
        }
    }

    /**
     * Turns '&' colour codes into Minecraft formatting codes.
     */
    private String color(String colored) {
        return ChatColor.translateAlternateColorCodes('&', colored);
    }

    private void sendMsg(Player p, String msg) {
        p.sendMessage(color(prefix + msg));

    }

    /**
     * Lines are sent without the prefix. %key% and %fails% are replaced in each line, and getKey
     * runs one database query per line. %fails% reads the player's current failss entry.
     */
    private void sendMsg(Player p, List<String> msg) {
        for (String m : msg) {
            m = m.replaceAll("%key%", getKey(p));
            m = m.replaceAll("%fails%", failss.get(p.getUniqueId()) + "");
            p.sendMessage(color(m));
        }

    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Reads connection settings on every call, but returns early when an open connection already
     * exists. The synchronized block stops two callers from opening connections at the same time.
     * The table is created with four TEXT columns only when getTables finds nothing under the
     * configured name. SQL and driver-loading errors are only printed.
     */
    public void setUpMySql() {
        this.host = getConfig().getString("host");
        this.database = getConfig().getString("database");
        this.username = getConfig().getString("username");
        this.password = getConfig().getString("password");
        this.port = getConfig().getInt("port");
        this.table = getConfig().getString("table");

        try {
            synchronized (this) {
                if (this.getConnection() != null && !this.getConnection().isClosed()) {
                    return;
                }
                Class.forName("com.mysql.jdbc.Driver");
                this.setConnection(DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database, this.username,this.password));
                System.out.println(net.md_5.bungee.api.ChatColor.GREEN + "mySql Connected To Smart2uth");


                Statement statement = connection.createStatement();

                DatabaseMetaData dbm = connection.getMetaData();
                ResultSet tables = dbm.getTables(null, null, table, null);
                if (!tables.next()) {
                    statement.executeUpdate("CREATE TABLE " + table + " (UUID TEXT," + "AUTHKEY TEXT," + "USERNAME TEXT," + "IP TEXT)");
                    System.out.print("Table created for Smart2uth");
                }
                tables.close();
                statement.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            System.out.print("Class not found");
        }
    }

    /**
     * True when any row carries the player's UUID. The UUID is bound as a parameter, while the
     * table name is joined into the SQL. A SQLException is printed and counts as no account.
     */
    public boolean hasAccount(Player player) {
        try (PreparedStatement statement = this.getConnection().prepareStatement("SELECT * FROM " + this.table + " WHERE UUID=?")) {
            statement.setString(1, player.getUniqueId().toString());

            ResultSet resultS = statement.executeQuery();
            if (resultS.next()) {
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The first query's row is read but not used; the decision rests on hasAccount. A new secret
     * from createCredentials is stored with the name and the socket address text. The player is
     * then added to nonLogged with a fresh kickafter budget unless one exists.
     */
    public void createAccount(Player player) {
        GoogleAuthenticator auth = new GoogleAuthenticator();
        try (PreparedStatement statement = this.getConnection().prepareStatement("SELECT * FROM " + this.table + " WHERE UUID=?")) {
            statement.setString(1, player.getUniqueId().toString());
            ResultSet results = statement.executeQuery();
            results.next();
            if (!hasAccount(player)) {
                PreparedStatement insert = this.getConnection().prepareStatement("INSERT INTO " + this.table + "(UUID,AUTHKEY,USERNAME,IP) VALUES (?,?,?,?)");
                insert.setString(1, player.getUniqueId().toString());
                GoogleAuthenticatorKey key = auth.createCredentials();
                insert.setString(2, key.getKey());
                insert.setString(3, player.getName());
                insert.setString(4, player.getAddress().toString());
                insert.executeUpdate();
                insert.close();
                nonLogged.add(player.getUniqueId());
                if (!failss.containsKey(player.getUniqueId())) {
                    failss.put(player.getUniqueId(), kickafter);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns AUTHKEY from the first matching row. Any SQLException, such as reading when no row
     * matched, is printed and null is returned, which onCommand and the %key% replacement then
     * receive.
     */
    public String getKey(Player player) {
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT * FROM " + this.table + " WHERE UUID=?")) {
            preparedStatement.setString(1, player.getUniqueId().toString());
            ResultSet set = preparedStatement.executeQuery();
            set.next();
            return set.getString("AUTHKEY");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
