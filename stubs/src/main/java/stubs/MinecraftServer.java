// Stand-in for a Minecraft (Paper) server and its Bukkit plugin host: run as
// `java -jar server.jar nogui [--port N]` in a server folder.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * A small stand-in for a Paper server: its console lines, EULA check, port, world folder, players
 * (each TCP connection, name on the first line) and the Bukkit host for plugins/*.jar.
 */
public final class MinecraftServer implements Server, BukkitScheduler {
    /** Log4j's root logger, which the plugin's ConsoleCapture listens to. */
    private static final Logger LOG = LogManager.getRootLogger();
    /**
     * Every version string this stub reports is built from this one fixed game version, and the
     * Paper build number in those strings is fixed as well.
     */
    private static final String MC = "1.21.4";
    private static final long TICK_MS = 50;

    /** Work for the server thread: console lines, player events, sync tasks. */
    private final BlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final List<Conn> online = new CopyOnWriteArrayList<>();
    private final List<Loaded> plugins = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger taskIds = new AtomicInteger();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemons("Craft Scheduler Timer - "));
    private final ExecutorService async = Executors.newCachedThreadPool(daemons("Craft Scheduler Thread - "));
    private final AtomicBoolean stopped = new AtomicBoolean();
    private volatile boolean running = true;
    private String levelName = "world";
    private volatile int port;
    private ServerSocket socket;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { LOG.info(message); }
    };

    public static void main(String[] args) {
        new Thread(() -> {
            try {
                new MinecraftServer().run(args);
            } catch (Throwable t) {
                LOG.error("Encountered an unexpected exception", t);
                System.exit(1);
            }
        }, "Server thread").start();
    }

    private void run(String[] args) throws IOException {
        long start = System.nanoTime();
        if (!eulaAgreed()) System.exit(0);
        Properties props = new Properties();
        Path propsFile = Path.of("server.properties");
        if (Files.exists(propsFile)) {
            try (Reader in = Files.newBufferedReader(propsFile, StandardCharsets.UTF_8)) { props.load(in); }
        }
        // Only server-port and level-name are read from server.properties; every other property
        // the real server honours, max-players included, is ignored here.
        int wanted = Integer.parseInt(props.getProperty("server-port", "25565").trim());
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) wanted = Integer.parseInt(args[i + 1]);
        }
        levelName = props.getProperty("level-name", "world").trim();

        LOG.info("Starting minecraft server version " + MC);
        LOG.info("This server is running Paper version " + MC + "-196-main (MC: " + MC + ")");
        LOG.info("Loading properties");
        loadPlugins();
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(wanted));
        } catch (IOException e) {
            LOG.warn("**** FAILED TO BIND TO PORT!");
            LOG.warn("The exception was: " + e);
            LOG.warn("Perhaps a server is already running on that port?");
            System.exit(1);
        }
        port = socket.getLocalPort();
        LOG.info("Starting Minecraft server on *:" + port);
        daemon("Server listener", this::acceptPlayers);
        LOG.info("Preparing level \"" + levelName + "\"");
        if (!Files.exists(Path.of(levelName, "level.dat"))) writeLevel();
        // The launcher may destroy() the process: stop cleanly on SIGTERM too.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopServer, "Server Shutdown Thread"));
        // The plugin.yml load key is not read: every plugin is enabled after the world is
        // prepared, which is what Bukkit does only for the default POSTWORLD setting.
        for (Loaded p : plugins) enable(p);
        LOG.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - start) / 1e9));
        daemon("Server console handler", this::readConsole);

        while (running) {
            long next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TICK_MS);
            for (int n = work.size(); n > 0; n--) {
                Runnable r = work.poll();
                if (r == null) break;
                try {
                    r.run();
                } catch (Throwable t) {
                    LOG.error("Exception while ticking the server", t);
                }
            }
            LockSupport.parkNanos(next - System.nanoTime());
        }
        stopServer();
        System.exit(0);
    }

    /** As the real server: writes eula=false when eula.txt is missing, and goes on only with eula=true. */
    private static boolean eulaAgreed() throws IOException {
        Path file = Path.of("eula.txt");
        Properties eula = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { eula.load(in); }
            if (Boolean.parseBoolean(eula.getProperty("eula", "false").trim())) return true;
        } else {
            LOG.warn("Failed to load eula.txt");
            eula.setProperty("eula", "false");
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                eula.store(out, "By changing the setting below to TRUE you are indicating your agreement to our EULA (https://aka.ms/MinecraftEULA).");
            }
        }
        LOG.info("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
        return false;
    }

    /** Stops once, from the server thread after "stop" or from the shutdown hook on SIGTERM. */
    private void stopServer() {
        if (!stopped.compareAndSet(false, true)) return;
        running = false;
        LOG.info("Stopping the server");
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
        LOG.info("Saving chunks for level '" + levelName + "'");
        writeLevel();
        LOG.info("Stopping server");
        try { socket.close(); } catch (IOException ignored) {}
    }

    /** Any bytes will do; the time makes each save change the file. */
    private void writeLevel() {
        try {
            Files.createDirectories(Path.of(levelName));
            // A real level.dat is a gzipped NBT file; this one is a single line of text.
            Files.writeString(Path.of(levelName, "level.dat"), "level.dat of the stand-in server, saved " + Instant.now() + "\n");
        } catch (IOException e) {
            LOG.error("Failed to save level '" + levelName + "'", e);
        }
    }

    // ---- Console commands (run on the server thread) ----

    private void readConsole() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String l = line;
                work.add(() -> command(console, l));
            }
        } catch (IOException ignored) {}
        // End of input: the server keeps running, as a real one does.
    }

    private boolean command(CommandSender sender, String line) {
        String text = line.trim();
        if (text.startsWith("/")) text = text.substring(1).trim();
        if (text.isEmpty()) return false;
        String label = text.split("\\s+", 2)[0];
        String rest = text.substring(label.length()).trim();
        label = label.toLowerCase(Locale.ROOT);
        for (Loaded p : plugins) {
            if (p.commands.containsKey(label)) return pluginCommand(p, sender, label, rest);
        }
        // Only stop, say and list are built in here; every other vanilla or Paper command gives
        // the unknown-command reply.
        switch (label) {
            case "stop":
                if (allowed(sender, label)) shutdown();
                return true;
            case "say":
                if (allowed(sender, label)) broadcast("[Server] " + rest);
                return true;
            case "list":
                // The cap of 20 in this reply is fixed here, whereas the real server reports
                // max-players from server.properties.
                sender.sendMessage("There are " + online.size() + " of a max of 20 players online: "
                        + online.stream().map(Conn::getName).collect(Collectors.joining(", ")));
                return true;
            default:
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
        }
    }

    private static boolean allowed(CommandSender sender, String command) {
        if (sender.hasPermission("minecraft.command." + command)) return true;
        sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    private boolean pluginCommand(Loaded p, CommandSender sender, String label, String rest) {
        if (!p.enabled) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + p.fullName() + " - plugin is disabled.");
            return true;
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        try {
            if (!p.plugin.onCommand(sender, new Command(label), label, args) && p.commands.get(label) != null) {
                sender.sendMessage(p.commands.get(label).replace("<command>", label));
            }
        } catch (Throwable t) {
            LOG.error("Unhandled exception executing command '" + label + "' in plugin " + p.fullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private void broadcast(String message) {
        LOG.info(message);
        for (Conn c : online) c.sendMessage(message);
    }

    // ---- Players: each TCP connection, its first line the name ----

    private void acceptPlayers() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                daemon("Player " + s.getRemoteSocketAddress(), () -> player(s));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /**
     * A player here is a plain TCP text connection, with a name line followed by one line per chat
     * message or command, not a client speaking the Minecraft protocol.
     */
    private void player(Socket s) {
        Conn c = null;
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String name = in.readLine();
            if (name == null || name.isBlank()) return;        // a port check, not a player
            Conn joined = c = new Conn(name.trim(), new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true));
            work.add(() -> {
                online.add(joined);
                LOG.info(joined.name + " joined the game");
            });
            for (String line; (line = in.readLine()) != null; ) {
                String l = line;
                if (l.startsWith("/")) {
                    work.add(() -> {
                        LOG.info(joined.name + " issued server command: " + l);
                        command(joined, l);
                    });
                } else {
                    work.add(() -> {
                        // Chat is echoed back only to its sender, whereas the real server sends
                        // chat to every online player.
                        joined.sendMessage(l);
                        LOG.info("<" + joined.name + "> " + l);
                    });
                }
            }
        } catch (IOException ignored) {
            // The player's connection broke: they leave as if they closed it.
        } finally {
            Conn left = c;
            if (left != null) {
                work.add(() -> {
                    online.remove(left);
                    LOG.info(left.name + " left the game");
                });
            }
        }
    }

    /** An online player: no permissions; messages go back down its socket. */
    private record Conn(String name, PrintWriter out) implements Player {
        @Override public String getName() { return name; }
        /**
         * Every player is refused every permission here, whereas in Bukkit op status and
         * permission defaults decide.
         */
        @Override public boolean hasPermission(String permission) { return false; }
        @Override public void sendMessage(String message) { synchronized (out) { out.println(message); } }
    }

    // ---- The Bukkit host ----

    /** A plugin from plugins/*.jar, with its plugin.yml commands (name to usage, which may be null). */
    private static final class Loaded {
        final JavaPlugin plugin;
        final Map<String, String> commands;
        volatile boolean enabled;

        Loaded(JavaPlugin plugin, Map<String, String> commands) { this.plugin = plugin; this.commands = commands; }

        String name() { return plugin.getDescription().getName(); }

        String fullName() { return name() + " v" + plugin.getDescription().getVersion(); }
    }

    private void loadPlugins() {
        File dir = new File("plugins");
        dir.mkdirs();
        File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Plugins load in jar file-name order; the depend, softdepend and loadbefore keys that
        // Bukkit orders plugins by are not read.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                Map<?, ?> yml;
                try (JarFile jf = new JarFile(jar)) {
                    ZipEntry entry = jf.getEntry("plugin.yml");
                    if (entry == null) throw new IOException("Jar does not contain plugin.yml");
                    try (InputStream in = jf.getInputStream(entry)) { yml = new Yaml().load(in); }
                }
                String name = String.valueOf(yml.get("name"));
                String version = String.valueOf(yml.get("version"));
                String main = String.valueOf(yml.get("main"));
                LOG.info("[" + name + "] Loading " + name + " v" + version);
                Map<String, String> commands = new LinkedHashMap<>();
                if (yml.get("commands") instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) yml.get("commands")).entrySet()) {
                        // Only each command's usage is taken from plugin.yml; aliases, permission
                        // and description, which Bukkit also applies, are dropped.
                        Object usage = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("usage") : null;
                        commands.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), usage == null ? null : usage.toString());
                    }
                }
                // The parent is the server's loader, so plugins share its Bukkit and log4j classes.
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, MinecraftServer.class.getClassLoader());
                JavaPlugin plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                plugin.init(this, new PluginDescriptionFile(name, version), new File(dir, name));
                plugins.add(new Loaded(plugin, commands));
            } catch (Exception | LinkageError e) {
                LOG.error("Could not load '" + jar.getPath() + "' in folder 'plugins'", e);
            }
        }
    }

    private void enable(Loaded p) {
        LOG.info("[" + p.name() + "] Enabling " + p.fullName());
        p.enabled = true;
        try {
            p.plugin.onEnable();
        } catch (Throwable t) {
            LOG.error("Error occurred while enabling " + p.fullName() + " (Is it up to date?)", t);
            disable(p);
        }
    }

    private void disable(Loaded p) {
        if (!p.enabled) return;
        p.enabled = false;
        LOG.info("[" + p.name() + "] Disabling " + p.fullName());
        for (Task t : tasks) {
            if (t.owner == p.plugin) t.cancel();
        }
        try {
            p.plugin.onDisable();
        } catch (Throwable t) {
            LOG.error("Error occurred while disabling " + p.fullName(), t);
        }
    }

    /** A scheduled task; its exceptions are logged, as Bukkit does. */
    private final class Task implements BukkitTask {
        final int id = taskIds.incrementAndGet();
        final JavaPlugin owner;
        final Runnable body;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(JavaPlugin owner, Runnable body) { this.owner = owner; this.body = body; tasks.add(this); }

        void runOnce() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable t) {
                PluginDescriptionFile d = owner.getDescription();
                LOG.warn("Plugin " + d.getName() + " v" + d.getVersion() + " generated an exception while executing task " + id, t);
            }
        }

        @Override public void cancel() {
            cancelled = true;
            Future<?> f = future;
            if (f != null) f.cancel(false);
            tasks.remove(this);
        }
    }

    @Override public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        Task t = new Task(plugin, task);
        work.add(() -> {
            tasks.remove(t);
            t.runOnce();
        });
        return t;
    }

    /** Each run is handed to a pool thread, so a slow run does not delay the next (as in Bukkit). */
    @Override public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Task t = new Task(plugin, task);
        t.future = timer.scheduleAtFixedRate(() -> async.execute(t::runOnce),
                Math.max(0, delayTicks) * TICK_MS, Math.max(1, periodTicks) * TICK_MS, TimeUnit.MILLISECONDS);
        return t;
    }

    // ---- org.bukkit.Server ----

    @Override public int getPort() { return port; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }
    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "git-Paper-196 (MC: " + MC + ")"; }
    @Override public String getBukkitVersion() { return MC + "-R0.1-SNAPSHOT"; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return command(sender, commandLine); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public void shutdown() { running = false; }
    @Override public BukkitScheduler getScheduler() { return this; }

    private static ThreadFactory daemons(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
