// Part of the stand-in server that runs the plug-in here in place of a Bukkit server; not part of the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A stand-in for a Minecraft server with the Bukkit API, doing a server's part for one plug-in
 * jar and no more: it loads the plug-in, enables it, lets players log in, runs their commands and
 * the console's, and disables the plug-in at the end.
 */
public final class StandInServer implements Server, PluginManager {
    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private final File pluginsFolder;
    private final String bukkitVersion;
    private final List<Player> online = new ArrayList<>();
    /** The plug-in's commands, under their names and aliases. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> loginHandlers = new ArrayList<>();
    public final Sender console = new Sender("CONSOLE", null);
    private JavaPlugin plugin;

    public StandInServer(File pluginsFolder, String bukkitVersion) {
        this.pluginsFolder = pluginsFolder;
        this.bukkitVersion = bukkitVersion;
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml from the jar (or classes folder), loads its main class in a class loader of
     * its own and hands it its data folder, plugins/<name>, and the commands it declares.
     */
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> declared = new HashMap<>();
        Map<?, ?> commandList = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        commandList.forEach((commandName, properties) -> {
            PluginCommand command = new PluginCommand();
            declared.put(commandName.toString().toLowerCase(), command);
            commands.put(commandName.toString().toLowerCase(), command);
            if (properties instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> commands.put(alias.toString().toLowerCase(), command));
            }
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), declared);
        return plugin;
    }

    public void enable() {
        plugin.setEnabled(true);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        loginHandlers.clear();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && Arrays.equals(method.getParameterTypes(), new Class<?>[] {PlayerLoginEvent.class})) {
                loginHandlers.add(new Handler(handler.priority(), listener, method));
            }
        }
        loginHandlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    /** A player with the given protocol and permissions tries to log in; who gets in stays online. */
    public StandInPlayer join(String name, int protocol, String... permissions) {
        StandInPlayer player = new StandInPlayer(this, name, protocol, Set.of(permissions));
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        for (Handler handler : loginHandlers) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass PlayerLoginEvent to " + handler.listener(), e);
            }
        }
        if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            online.add(player);
            System.out.println(name + " logged in");
        } else {
            player.kickMessage = event.getKickMessage();
            System.out.println(name + " was refused: " + event.getKickMessage());
        }
        return player;
    }

    void kick(StandInPlayer player, String message) {
        online.remove(player);
        player.kickMessage = message;
        System.out.println(player.getName() + " was kicked: " + message);
    }

    /** Runs a command line such as "/vg list" for the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || !plugin.isEnabled()) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for the last word of a command line such as "/vg en". */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * One console line: "join <player> <protocol> [permission...]", "/<command> [args]",
     * "<player> /<command> [args]" or "tab /<command> [args]".
     */
    public void console(String line) {
        String[] words = line.strip().split(" +");
        if (line.startsWith("tab /")) {
            System.out.println("Completions: " + tabComplete(console, line.substring(4)));
        } else if (line.startsWith("/")) {
            dispatch(console, line.strip());
        } else if (words[0].equals("join") && words.length >= 3 && words[2].matches("-?\\d+")) {
            join(words[1], Integer.parseInt(words[2]), Arrays.copyOfRange(words, 3, words.length));
        } else if (words.length > 1 && words[1].startsWith("/")) {
            online.stream()
                    .filter(player -> player.getName().equals(words[0]))
                    .findFirst()
                    .ifPresentOrElse(player -> dispatch(player, line.strip().substring(words[0].length()).strip()),
                            () -> System.out.println(words[0] + " is not online"));
        } else if (!line.isBlank()) {
            System.out.println("Unknown console line: " + line);
        }
    }

    /** java -jar server-stand-in.jar <plugin.jar>: console lines are read until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server-stand-in-1.0.jar <plugin.jar>");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("plugins"), "1.20.4-R0.1-SNAPSHOT");
        server.load(new File(args[0]));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.console(line);
        }
        server.disablePlugin(server.plugin);
        System.exit(0);
    }
}
