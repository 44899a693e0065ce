// Stand-in for the Bukkit server API: only the members that the DeathBans parts call, and a plain
// server that loads the plug-ins in plugins/, gives them their config, events, commands and
// scheduled tasks, and takes its commands from a console on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final Set<EntityType> PROJECTILES = EnumSet.of(EntityType.ARROW, EntityType.SNOWBALL, EntityType.FIREBALL);

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final PluginLoader pluginLoader = new PluginLoader(pluginManager);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, ConsolePlayer> players = new HashMap<String, ConsolePlayer>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginLoader getPluginLoader() {
        return pluginLoader;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Prints a line to the console, without colour codes. */
    public void print(String line) {
        synchronized (out) {
            out.println(line.replaceAll("\u00a7.", ""));
        }
    }

    public static Map<String, Object> readYaml(InputStream in) throws IOException {
        if (in == null)
            return new LinkedHashMap<String, Object>();
        try (InputStream stream = in) {
            Map<String, Object> map = new Yaml().load(stream);
            return map == null ? new LinkedHashMap<String, Object>() : map;
        }
    }

    /**
     * Loads each plug-in (a jar, or a folder of classes) from its plugin.yml, then enables them in
     * that order. Their classes share one class loader, so a plug-in sees another's classes.
     */
    public void start(List<File> files) throws IOException, ReflectiveOperationException {
        URL[] urls = new URL[files.size()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = files.get(i).toURI().toURL();
        ClassLoader classes = new URLClassLoader(urls, Server.class.getClassLoader());
        for (URL url : urls) {
            ClassLoader own = new URLClassLoader(new URL[] {url}, null);
            PluginDescriptionFile description = new PluginDescriptionFile(readYaml(own.getResourceAsStream("plugin.yml")));
            JavaPlugin plugin = (JavaPlugin) classes.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            File dataFolder = new File(folder, "plugins/" + description.getName());
            dataFolder.mkdirs();
            plugin.init(this, description, dataFolder, own);
            pluginManager.addPlugin(plugin);
        }
        for (JavaPlugin plugin : pluginManager.getPlugins())
            pluginManager.enablePlugin(plugin);
    }

    /**
     * Runs console lines and scheduled tasks on this thread until "stop" or the end of input;
     * then runs the tasks still waiting and disables every plug-in.
     */
    public void console(final Reader input) throws InterruptedException {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(input)) {
                    for (String line; (line = in.readLine()) != null;)
                        lines.add(line.trim());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                lines.add("stop");
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long wait = scheduler.runDueTasks();
            String line = lines.poll(wait < 0 ? Long.MAX_VALUE : wait, TimeUnit.MILLISECONDS);
            if ("stop".equals(line))
                break;
            if (line != null && !line.isEmpty())
                dispatch(line);
        }
        for (long wait; (wait = scheduler.runDueTasks()) >= 0;)
            Thread.sleep(wait);
        // Plug-ins are disabled here in load order, whereas Bukkit disables them from the last
        // loaded to the first.
        for (JavaPlugin plugin : pluginManager.getPlugins())
            pluginManager.disablePlugin(plugin);
    }

    private void dispatch(String line) {
        String[] words = line.split("\\s+");
        try {
            if (words[0].equals("join"))
                join(words[1], Arrays.asList(words).subList(2, words.length));
            else if (words[0].equals("die"))
                die(words);
            else if (words[0].equals("as"))
                command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
            else
                command(console, words);
        } catch (RuntimeException e) {
            print("Could not run '" + line + "': " + e);
        }
    }

    /** Hands a command line to the enabled plug-in whose plugin.yml names its first word. */
    private void command(CommandSender sender, String[] words) {
        String label = words[0].toLowerCase();
        for (JavaPlugin plugin : pluginManager.getPlugins())
            if (plugin.isEnabled() && plugin.getDescription().getCommands().containsKey(label)) {
                // The boolean that onCommand returns is ignored here, whereas Bukkit sends the
                // usage text from plugin.yml, if there is one, when it is false. The Command
                // passed is an empty object, not the plug-in's command.
                plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        print("Unknown command: " + words[0]);
    }

    private ConsolePlayer player(String name) {
        ConsolePlayer player = players.get(name);
        if (player == null)
            throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, List<String> permissions) {
        ConsolePlayer player = new ConsolePlayer(name, new HashSet<String>(permissions));
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        // Only PlayerLoginEvent is fired here; Bukkit also fires PlayerJoinEvent once the login is
        // allowed.
        pluginManager.callEvent(event);
        if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            players.put(name, player);
            print(name + " joined the game");
        } else
            print(name + " could not join: " + event.getKickMessage());
    }

    /** die player [cause [damager [shooter]]]: a shot damager, or a projectile type, is a projectile. */
    private void die(String[] words) {
        ConsolePlayer player = player(words[1]);
        player.lastDamage = null;
        if (words.length > 2) {
            EntityDamageEvent.DamageCause cause = EntityDamageEvent.DamageCause.valueOf(words[2].toUpperCase());
            player.lastDamage = new EntityDamageEvent(cause);
            if (words.length > 3) {
                Entity damager = entity(words[3]);
                if (words.length > 4 || PROJECTILES.contains(damager.getType()))
                    damager = projectile(damager.getType(), words.length > 4 ? entity(words[4]) : null);
                player.lastDamage = new EntityDamageByEntityEvent(damager, cause);
            }
        }
        // A plain EntityDeathEvent is fired here, so a listener for PlayerDeathEvent gets nothing,
        // although Bukkit raises that event when a player dies.
        pluginManager.callEvent(new EntityDeathEvent(player));
    }

    /** An online player of that name, or else an entity of that type. */
    private Entity entity(String name) {
        if (players.containsKey(name))
            return players.get(name);
        final EntityType type = EntityType.valueOf(name.toUpperCase());
        return new Entity() {
            @Override
            public EntityType getType() {
                return type;
            }
        };
    }

    private static Projectile projectile(final EntityType type, final Entity shooter) {
        return new Projectile() {
            @Override
            public EntityType getType() {
                return type;
            }

            @Override
            public Entity getShooter() {
                return shooter;
            }
        };
    }

    private class ConsolePlayer implements Player {
        private final String name;
        private final Set<String> permissions;
        private EntityDamageEvent lastDamage;

        ConsolePlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public EntityType getType() {
            return EntityType.PLAYER;
        }

        @Override
        public void sendMessage(String message) {
            print("(to " + name + ") " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the permissions named on the join line count here; Bukkit also grants a
            // permission whose default in plugin.yml applies to the player.
            return permissions.contains(permission);
        }

        @Override
        public void kickPlayer(String message) {
            // Kicking fires no events here, whereas Bukkit calls PlayerKickEvent and then
            // PlayerQuitEvent.
            players.remove(name, this);
            print(name + " was kicked: " + message);
        }

        @Override
        public EntityDamageEvent getLastDamageCause() {
            return lastDamage;
        }
    }

    /** Starts the server in the working folder with the jars in plugins/, and reads the console. */
    public static void main(String[] args) throws Exception {
        File folder = new File("").getAbsoluteFile();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<File> plugins = new ArrayList<File>(jars == null ? Collections.<File>emptyList() : Arrays.asList(jars));
        // Plug-ins load and are enabled in file-name order, because depend and softdepend in
        // plugin.yml are not read here; Bukkit orders plug-ins by them.
        Collections.sort(plugins);
        Server server = new Server(folder, System.out);
        server.start(plugins);
        server.print("Done. Type join <player> [permission ...], die <player> [cause [damager [shooter]]],"
                + " as <player> <command>, a plug-in's command, or stop.");
        server.console(new InputStreamReader(System.in));
        System.exit(0);
    }
}
