// Stand-in for a Paper server: not Minecraft, only the host that MiroRix runs in. It loads every
// plugin.yml on its class path, enables the plug-ins with data folders under plugins/, and takes its
// players' joins, chat and commands as console lines (see main). What a player is shown prints as
// "[name] text", what the console is sent as a plain line, and the plug-ins' logs with their level.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import com.comphenix.protocol.ProtocolLibrary;

public final class Server {
    private final File workDir;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) {
            Server.this.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    public Server(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
    }

    /** Starts a server in the working directory and reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handleLine(line);
        }
        // Lets the replies of tasks still under way arrive before the plug-ins are disabled.
        Thread.sleep(1000);
        server.stop();
    }

    public void start() throws Exception {
        Bukkit.setServer(this);
        // This plug-in is only a name, so getPlugin("ProtocolLib") is not null; it is never
        // enabled or disabled like a real plug-in.
        pluginManager.addPlugin(() -> "ProtocolLib");
        // Plug-ins load and enable in class-path order, while Paper orders them by the depend and
        // softdepend lists in plugin.yml.
        for (URL url : Collections.list(Server.class.getClassLoader().getResources("plugin.yml"))) {
            Map<String, Object> description;
            try (InputStream in = url.openStream()) {
                description = new Yaml().load(in);
            }
            String name = String.valueOf(description.get("name"));
            Map<String, PluginCommand> own = new HashMap<>();
            if (description.get("commands") instanceof Map<?, ?> declared) {
                for (Object command : declared.keySet()) own.put(command.toString(), new PluginCommand());
            }
            // All commands share one map, so a later plug-in's command replaces an earlier one of
            // the same name. Aliases, permissions and Bukkit's "plugin:command" fallback names are
            // not registered.
            commands.putAll(own);
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(workDir, "plugins/" + name), own, out);
            pluginManager.addPlugin(plugin);
            plugins.add(plugin);
        }
        scheduler.runAndWait(() -> plugins.forEach(p -> {
            try {
                p.onEnable();
            } catch (Throwable t) {
                p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
            }
        }));
    }

    public void stop() {
        scheduler.runAndWait(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                JavaPlugin p = plugins.get(i);
                try {
                    p.onDisable();
                } catch (Throwable t) {
                    p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
                }
                pluginManager.unregisterAll(p);
                ProtocolLibrary.getProtocolManager().removePacketListeners(p);
            }
        });
        scheduler.shutdown();
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** One console line: join, locale, op, chat, cmd, tab, sysmsg, or a console command. */
    public void handleLine(String line) {
        String[] w = line.split(" ", 3);
        try {
            switch (w[0]) {
                case "join" -> {
                    Player p = new Player(w[1], locale(w[2]), out);
                    scheduler.runAndWait(() -> {
                        players.put(w[1].toLowerCase(Locale.ROOT), p);
                        pluginManager.callEvent(new PlayerJoinEvent(p));
                    });
                }
                case "locale" -> online(w[1]).setLocale(locale(w[2]));
                case "op" -> online(w[1]).setOp(true);
                case "chat" -> chat(online(w[1]), w[2]);
                case "cmd" -> {
                    Player p = online(w[1]);
                    scheduler.runAndWait(() -> dispatchCommand(p, w[2]));
                }
                case "tab" -> {
                    Player p = online(w[1]);
                    scheduler.runAndWait(() -> out.println("[" + p.getName() + "] tab: " + String.join(", ", tabComplete(p, w[2]))));
                }
                case "sysmsg" -> {
                    String text = line.substring("sysmsg ".length());
                    scheduler.runAndWait(() -> players.values().forEach(p -> p.sendMessage(Component.text(text))));
                }
                case "" -> { }
                default -> scheduler.runAndWait(() -> dispatchCommand(console, line));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.println("Usage: join|locale <name> <locale>, op <name>, chat <name> <message>, cmd|tab <name> <command>, sysmsg <text>, stop");
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
        }
    }

    private Player online(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online.");
        return p;
    }

    private static Locale locale(String code) {
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    /** A player chats: an AsyncChatEvent off the main thread, then each viewer is shown the renderer's line. */
    public void chat(Player player, String message) {
        Set<Audience> viewers = new LinkedHashSet<>(players.values());
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(message));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Audience viewer : event.viewers()) {
            // The display name is the bare player name, while Paper passes the player's
            // displayName().
            Component line = event.renderer().render(player, Component.text(player.getName()), event.message(), viewer);
            // Players get the rendered line directly through show, not as a chat packet, so
            // ProtocolLib listeners never see chat lines as they would on Paper.
            if (viewer instanceof Player p) p.show(line);
            else viewer.sendMessage(line);
        }
    }

    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // A false result is ignored, while Bukkit's PluginCommand then sends the usage text
            // from plugin.yml.
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace(out);
        }
    }

    /** The completions of the last word typed; a trailing space starts an empty word. */
    public List<String> tabComplete(CommandSender sender, String typed) {
        String[] words = typed.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // Only arguments are completed; on Paper, a lone command word completes to command names.
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
