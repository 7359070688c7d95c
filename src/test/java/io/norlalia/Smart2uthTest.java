/*
 * Runs the plugin end to end through the stub server. Each test writes a config.yml, then loads
 * and enables the plugin. It then feeds typed lines to Server.handle and checks the outcome
 * strings and each player's recorded messages. Config messages are single letters, so assertions
 * can match them exactly. The table name carries the start time in milliseconds, so each run gets
 * its own table. The plugin is disabled after every test.
 */
package io.norlalia;

import static org.bukkit.Server.handle;
import static org.junit.jupiter.api.Assertions.*;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.Server.OnlinePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Smart2uthTest {
    static final String table = "t" + System.currentTimeMillis();
    Smart2uth plugin;

    /**
     * The caller's lines, such as enable and kickAfter, are appended after the fixed keys.
     * Server.load clears players and handlers before the new plugin is built.
     */
    void start(String config) throws Exception {
        Path file = Path.of("plugins/Smart2uth/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "table: " + table + "\nprefix: ''\njoinMsg: J\nloggedIn: L\nincorretPass: W\nloginFirstToUseMsg: F\n"
                + "kickMsg: K\nkickAfterFailures: 1\nkickWarning Msg: ['%fails% left']\n2authCodeMsg: ['key %key%']\n" + config);
        plugin = (Smart2uth) Server.load();
        plugin.onEnable();
    }

    @AfterEach
    void stop() {
        plugin.onDisable();
    }

    OnlinePlayer join(String name, String permission) {
        handle("join " + name + " " + permission);
        return (OnlinePlayer) Server.players.get(name);
    }

    /**
     * The first join stores the key, so the last join is a later join. bob joins in between
     * without s2a.use and stays online as an onlooker.
     */
    OnlinePlayer rejoin(String name) {
        join(name, "s2a.use");
        handle("quit " + name);
        join("bob", "");
        return join(name, "s2a.use");
    }

    int code(OnlinePlayer p) {
        return new GoogleAuthenticator().getTotpPassword(plugin.getKey(p));
    }

    @Test
    void enableMakesTableOrStaysOff() throws Exception {
        start("enable: true");
        assertTrue(plugin.getConnection().getMetaData().getTables(null, null, table, null).next());
        plugin.onDisable();
        // System.out is swapped to catch what the plugin prints while enabling with enable: false.
        // It is restored even if start throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            start("enable: false");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("disabled in config"));
        assertTrue(join("off", "s2a.use").messages.isEmpty());
        assertEquals("move went through", handle("move off"));
    }

    @Test
    void firstJoinStoresAndShowsKeyAndFreezes() throws Exception {
        start("enable: true");
        OnlinePlayer p = join("first", "s2a.use");
        PreparedStatement select = plugin.getConnection().prepareStatement("SELECT * FROM " + table + " WHERE USERNAME=?");
        select.setString(1, "first");
        ResultSet row = select.executeQuery();
        assertTrue(row.next());
        assertEquals(p.getUniqueId().toString(), row.getString("UUID"));
        assertEquals(p.getAddress().toString(), row.getString("IP"));
        assertEquals(List.of("key " + row.getString("AUTHKEY")), p.messages);
        assertEquals("move cancelled", handle("move first"));
    }

    @Test
    void laterJoinHidesAndFreezes() throws Exception {
        start("enable: true");
        OnlinePlayer p = rejoin("later");
        assertEquals(List.of("J", "people cant see you you must login!"), p.messages);
        // bob's list holds only bob, because the unverified player is hidden from him.
        assertEquals("bob", handle("who bob"));
        assertEquals("move cancelled", handle("move later"));
    }

    @Test
    void rightCodeLogsIn() throws Exception {
        start("enable: true");
        OnlinePlayer p = rejoin("right");
        assertEquals("chat cancelled", handle("chat right " + code(p)));
        // Index 2 comes after J and the hidden-player notice sent on join.
        assertEquals("L", p.messages.get(2));
        // Once logged in, the player is shown to bob again.
        assertEquals("bob right", handle("who bob"));
        assertEquals("move went through", handle("move right"));
    }

    @Test
    void wrongCodesCountDownToKick() throws Exception {
        for (boolean kick : new boolean[] {false, true}) {
            start("enable: true\nkickAfter: " + kick);
            OnlinePlayer p = rejoin("wrong");
            handle("chat wrong abc");
            // The code plus one, wrapped to six digits; for example, 999999 gives 0.
            handle("chat wrong " + (code(p) + 1) % 1000000);
            // With kickAfterFailures 1 and kickAfter on, the first failure adds W and the warning
            // with 0 left, and the second adds W and the kick. With kickAfter off, only W is sent
            // each time. subList skips the two join messages.
            assertEquals(kick ? List.of("W", "0 left", "W", "kicked: K") : List.of("W", "W"), p.messages.subList(2, p.messages.size()));
            assertEquals(!kick, Server.players.containsKey("wrong"));
            plugin.onDisable();
        }
    }

    @Test
    void frozenUntilLoggedIn() throws Exception {
        start("enable: true");
        OnlinePlayer p = rejoin("frozen");
        for (String result : List.of(" cancelled", " went through")) {
            for (String a : List.of("move", "break", "place", "cmd", "teleport", "eat", "fill", "empty", "click", "drop", "hit", "hurt")) {
                // hit needs an online target, so it aims at bob. The other actions pass key, which
                // for cmd runs the key command once the player is logged in.
                assertEquals(a + result, handle(a + " frozen " + (a.equals("hit") ? "bob" : "key")));
            }
            // Logging in between the rounds turns the expected outcome from cancelled to went
            // through.
            handle("chat frozen " + code(p));
        }
        // 12 is one F for each action cancelled in the first round.
        assertEquals(12, Collections.frequency(p.messages, "F"));
    }

    @Test
    void keyCommandShowsKeyToPermittedOnly() throws Exception {
        start("enable: true");
        OnlinePlayer p = join("keyed", "s2a.use");
        // A first-join player can log in straight away. Messages then hold the key line and L, so
        // the key command's reply lands at index 2.
        handle("chat keyed " + code(p));
        handle("cmd keyed key");
        assertEquals(" Here is your 2fa Key: " + plugin.getKey(p), p.messages.get(2));
        OnlinePlayer bob = join("bob", "");
        // Without s2a.use, bob is not frozen, and the key command sends him nothing.
        assertEquals("move went through", handle("move bob"));
        handle("cmd bob key");
        assertTrue(bob.messages.isEmpty());
    }

    @Test
    void disableClosesConnection() throws Exception {
        start("enable: true");
        plugin.onDisable();
        assertTrue(plugin.getConnection().isClosed());
    }
}
