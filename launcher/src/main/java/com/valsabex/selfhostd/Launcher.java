package com.valsabex.selfhostd;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CLI launcher for selfhostd: runs your server, opens a tunnel to the relay,
 * and heartbeats status to the panel.
 *
 * First run pair with a 6-digit code from your panel (see
 * {@link ControlPlane}); the resulting token is saved to selfhostd.properties
 * (the same file the graphical launcher uses) so later runs pick it up without
 * --pair-code.
 *
 * Env: SELFHOSTD_TOKEN token (environment only; never a command-line argument),
 *      SELFHOSTD_API control-plane base URL.
 */
public final class Launcher {

    static void log(String msg) {
        System.out.println("[selfhostd] " + msg);
    }

    private static void usage() {
        log("usage: java -jar selfhostd-launcher.jar [options] [-- <server command...>]");
        log("  (double-click the jar, or run with no options, for the graphical version)");
        log("  --pair-code <code>      6-digit code from your Nimbus panel (exchanged for a token)");
        log("  --relay <host:port>     relay address (default relay.panel.example:7843)");
        log("  --local-port <port>     port your server listens on (default 25565)");
        log("  --local-host <host>     address your server listens on (default 127.0.0.1;");
        log("                          set to the game container's name in Docker setups)");
        log("  --token-file <path>     file containing your Self Nimbus token");
        log("  --api <url>             control-plane base URL (default https://panel.example)");
        log("  --no-tunnel             keep the panel link but skip the Nimbus tunnel, for when");
        log("                          players connect through your own tunnel or port forward");
        log("  --insecure              skip TLS verification (development only)");
        log("  --gui                   on its own, opens the graphical window");
        log("settings live in selfhostd.properties in the working directory, shared with the");
        log("graphical launcher; pairing saves your token there, so after the first run you");
        log("can run the same command again (or none of these options at all) and the saved");
        log("token is used. flags override the file (--no-tunnel and --insecure only switch");
        log("on; remove the file's line to switch back off). --pair-code is ignored once paired.");
        log("the token is read from --token-file, the SELFHOSTD_TOKEN environment variable,");
        log("or selfhostd.properties, in that order; it is never accepted as an argument.");
    }

    /** Returns the value for a flag, exiting if it is missing. */
    private static String next(String[] a, int i, String flag) {
        if (i >= a.length) { log("missing value for " + flag); usage(); System.exit(2); }
        return a[i];
    }

    private static int port(String s, String argName) {
        try {
            return CliConfig.port(s);
        } catch (IllegalArgumentException e) {
            log("invalid " + argName + ": " + e.getMessage());
            System.exit(2);
            return -1;
        }
    }

    public static void main(String[] args) throws Exception {
        // Double-clicking the jar (or passing --gui) opens the window unless the
        // environment is headless; any other options keep the CLI.
        boolean wantsGui = args.length == 1 && args[0].equals("--gui");
        if ((args.length == 0 || wantsGui) && !GraphicsEnvironment.isHeadless()) {
            Gui.launch();
            return;
        }

        // Command-line flags override anything saved in selfhostd.properties.
        String relayArg = null, localPortArg = null, localHostArg = null, tokenFile = null,
                pairCode = null, apiArg = null;
        boolean insecure = false, noTunnel = false;
        List<String> child = new ArrayList<>();

        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                // i is advanced before next checks it, so a flag in last position reports a
                // missing value.
                case "--relay" -> relayArg = next(args, ++i, a);
                case "--local-port" -> localPortArg = next(args, ++i, a);
                case "--local-host" -> localHostArg = next(args, ++i, a);
                case "--token-file" -> tokenFile = next(args, ++i, a);
                case "--pair-code" -> pairCode = next(args, ++i, a);
                case "--api" -> apiArg = next(args, ++i, a);
                case "--insecure" -> insecure = true;
                case "--no-tunnel" -> noTunnel = true;
                case "--help", "-h" -> { usage(); return; }
                // Everything after "--" goes to the server verbatim, even words that look like
                // launcher flags. Setting i ends the outer loop.
                case "--" -> {
                    for (int j = i + 1; j < args.length; j++) child.add(args[j]);
                    i = args.length;
                }
                default -> { log("unknown option: " + a); usage(); System.exit(2); }
            }
        }

        // Saved settings fill anything not given on the command line.
        CliConfig cfg = CliConfig.load(Paths.get("selfhostd.properties"));
        // An unreadable file only blocks pairing. Runs with a file or env token go on with
        // built-in defaults.
        if (cfg.failedToLoad() && pairCode != null) {
            // The file exists but is unreadable, so a new token could not be
            // saved: refuse before pairing.
            log("cannot pair: selfhostd.properties exists but could not be read");
            log("fix its permissions or delete it, then run again with a fresh code");
            System.exit(2);
        }
        String api = CliConfig.pick(apiArg, System.getenv("SELFHOSTD_API"),
            cfg.get("api"), "https://panel.example");
        String relayAddr = CliConfig.pick(relayArg, cfg.get("relay"), "relay.panel.example:7843");
        // A CLI flag can only switch insecure on. A "true" in the file cannot be turned off from
        // the command line.
        boolean insecureTls = insecure || Boolean.parseBoolean(
            CliConfig.pick(cfg.get("insecure"), "false"));
        // --no-tunnel can only switch the tunnel off, and the file's setting is used otherwise.
        boolean tunnel = !noTunnel && Boolean.parseBoolean(
            CliConfig.pick(cfg.get("tunnel"), "true"));
        int localPort = port(CliConfig.pick(localPortArg, cfg.get("localPort"), "25565"),
            "--local-port");
        String localHost = CliConfig.pick(localHostArg, cfg.get("localHost"), "127.0.0.1");

        // Token, in priority order: a --token-file, the environment, selfhostd.properties.
        String token = null;
        // Where the active token came from, so the panel rejecting it can be acted
        // on in context (auto-clear the properties file; tell file/env users plainly).
        String tokenSource = null;
        if (tokenFile != null) {
            try {
                token = new String(Files.readAllBytes(Paths.get(tokenFile)), StandardCharsets.UTF_8).trim();
                // An empty or blank token file counts as no token, so the environment and
                // properties are still tried.
                if (token.isEmpty()) token = null;
                if (token != null) tokenSource = "file";
            } catch (IOException e) {
                log("could not read --token-file " + tokenFile + ": " + e.getMessage());
                System.exit(2);
            }
        }
        if (token == null || token.isEmpty()) {
            String env = System.getenv("SELFHOSTD_TOKEN");
            if (env != null && !env.trim().isEmpty()) { token = env.trim(); tokenSource = "env"; }
        }
        if (token == null || token.isEmpty()) {
            // The shared file: a token saved there works headless as well as in
            // the GUI.
            String fromFile = cfg.get("token");
            if (fromFile != null) { token = fromFile; tokenSource = "properties"; }
        }

        // An existing token from any source wins over --pair-code, so a used code is never
        // exchanged twice.
        if (token != null && pairCode != null) {
            // A saved token always wins. To pair again, delete the token from
            // selfhostd.properties (or unset SELFHOSTD_TOKEN) and run again.
            log("already paired: ignoring --pair-code and using your saved token");
            if ("file".equals(tokenSource)) {
                log("to pair afresh, drop --token-file (or point it at a fresh token), then run again");
            } else {
                log("to pair afresh, remove the token line from selfhostd.properties"
                    + ("env".equals(tokenSource) ? " and unset SELFHOSTD_TOKEN" : "")
                    + ", then run again");
            }
        } else if (pairCode != null) {
            log("pairing with your Nimbus account...");
            ControlPlane.PairResult paired;
            try {
                paired = new ControlPlane(api).pair(pairCode);
            } catch (IOException e) {
                log("pairing failed: " + e.getMessage());
                // The return lets paired count as assigned below, since System.exit is not known
                // to end the method.
                System.exit(2); return;
            }
            token = paired.token;
            tokenSource = "properties";
            // An explicit --relay wins for this run, but the paired relay is still saved below for
            // runs without the flag.
            if (relayArg == null && paired.relay != null && !paired.relay.isEmpty()) {
                relayAddr = paired.relay;
            }
            log("paired: players can join at " + paired.hostname);
            // Remember the token so later runs need no pairing code.
            cfg.set("token", paired.token);
            if (paired.relay != null && !paired.relay.isEmpty()) cfg.set("relay", paired.relay);
            // The default URL is not saved, so the file records only a non-default API.
            if (!api.equals("https://panel.example")) cfg.set("api", api);
            if (cfg.save()) {
                log("saved your token to selfhostd.properties: next time, run the same command");
                log("(or drop --pair-code) and the launcher reconnects on its own");
            } else {
                // Pairing still succeeded and this run continues with the token in memory; only
                // later runs would need to pair again.
                log("set SELFHOSTD_TOKEN to this server's token to avoid pairing again");
            }
        }
        // The trim also catches a properties token that is only whitespace, which the earlier
        // checks let through.
        if (token == null || token.trim().isEmpty()) {
            log("no token found: pass --pair-code, set SELFHOSTD_TOKEN, or pass --token-file");
            System.exit(2);
            return;
        }

        // Live token: the panel can rotate it on a beat, and every beat and the
        // tunnel read it from here.
        final AtomicReference<String> liveToken = new AtomicReference<>(token);
        // This is a final copy of tokenSource so the heartbeat lambda can capture it.
        final String tokenSrc = tokenSource;

        final ControlPlane control = new ControlPlane(api);

        String relayHost = relayAddr;
        int relayPort = 7843;
        // lastIndexOf splits on the final colon. "relay.panel.example:7843" gives that host and
        // port 7843. With no colon, or a colon first, the whole string is the host and the port
        // stays 7843.
        int colon = relayAddr.lastIndexOf(':');
        if (colon > 0) {
            relayHost = relayAddr.substring(0, colon);
            relayPort = port(relayAddr.substring(colon + 1), "--relay port");
        }

        final Queue<String> outbox = new ConcurrentLinkedQueue<>();
        final Process server;
        final OutputStream childStdin;
        final Telemetry telemetry = new Telemetry();
        final int allocRamMb = Telemetry.allocRamMbFromCommand(child);
        if (child.isEmpty()) {
            server = null;
            childStdin = null;
            if (tunnel) {
                log("no server command given: tunnel-only mode, expecting a server on port " + localPort);
            }
        } else {
            log("starting server: " + String.join(" ", child));
            // Set the telemetry flavour from the first server jar in the command.
            for (String a : child) {
                // Only the first .jar in the command sets the flavour, and later jars are ignored.
                if (a.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    telemetry.setFlavor(Gui.flavorForTarget(Paths.get(a).getFileName().toString()));
                    break;
                }
            }
            ProcessBuilder pb = new ProcessBuilder(child);
            // With stderr merged into stdout, one pump thread drains both. A stderr pipe left
            // unread could fill and stall the server.
            pb.redirectErrorStream(true);
            server = pb.start();
            childStdin = server.getOutputStream();
            pumpToConsole(server.getInputStream(), outbox, telemetry);
            forwardStdin(childStdin);
            // This stops the child when the launcher itself is ended, for example by Ctrl+C.
            // stopChild returns at once if the server already exited.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> stopChild(server)));
        }
        // --no-tunnel is a first-class mode: players reach you through your own
        // tunnel or port forward, so there is nothing here to connect. The panel
        // link still runs either way, because the heartbeat is how the panel
        // sees the launcher and delivers queued commands.
        final Tunnel tun = tunnel
            ? new Tunnel(relayHost, relayPort, token, localPort, insecureTls) : null;
        if (tun != null) tun.setLocalHost(localHost);

        // Control-plane heartbeat + command execution (console pokes -> stdin).
        Thread heartbeat = new Thread(() -> {
            // IDs of the commands run on the last successful beat, confirmed to
            // the panel on the next one.
            List<String> done = new ArrayList<>();
            Boolean up = null;
            int refused = 0;
            while (!Thread.currentThread().isInterrupted()) {
                List<String> logLines = new ArrayList<>();
                String line;
                while (logLines.size() < 200 && (line = outbox.poll()) != null) logLines.add(line);
                String infoJson = telemetry.infoJson(allocRamMb, Telemetry.systemCpuLoad(), null);
                ControlPlane.Beat beat = control.beat(liveToken.get(), "up", logLines, done, infoJson);

                // Log state transitions, not every beat.
                long next = 8000;
                if (beat == null) {
                    if (up == null || up) log("panel link down: cannot reach " + api + ", retrying");
                    // Back off once the panel was already down on the previous beat.
                    if (up != null && !up) next = 30000;
                    up = false;
                    refused = 0;
                } else if (beat.gone) {
                    // A removed server ends the link at once, with no retries.
                    panelFailure(beat.failure, cfg, tokenSrc, tun, server);
                    return;
                } else if (ControlPlane.Beat.UNKNOWN.equals(beat.failure)) {
                    // The panel does not recognise this launcher, but there is no
                    // dead token to clear: say so and back off.
                    if (up == null || up) log("the panel does not recognise this launcher right now, retrying");
                    up = false;
                    next = 30000;
                    refused = 0;
                } else if (beat.failure != null) {
                    // Only call the token dead once it has failed three beats in a row.
                    if (++refused >= 3) {
                        panelFailure(beat.failure, cfg, tokenSrc, tun, server);
                        return;
                    }
                    log("the panel would not accept this token (attempt " + refused + " of 3), retrying");
                } else {
                    if (up == null || !up) log("panel link up");
                    up = true;
                    refused = 0;
                    // Adopt any rotated token before running commands, so a refresh
                    // can never cut the tunnel or the panel link.
                    if (beat.refreshedToken != null && !beat.refreshedToken.equals(liveToken.get())) {
                        liveToken.set(beat.refreshedToken);
                        // Persist the token if it came from selfhostd.properties.
                        if ("properties".equals(tokenSrc)) {
                            cfg.set("token", beat.refreshedToken);
                            if (cfg.save()) log("the panel refreshed this launcher's token");
                        }
                        if (tun != null) tun.retoken(beat.refreshedToken);
                    }
                    // Confirm every command that ran this beat. A launcher with no
                    // server attached reports done rather than leaving the panel's
                    // command queue growing forever.
                    done = new ArrayList<>();
                    for (ControlPlane.Command cmd : beat.commands) {
                        if (execCommand(cmd, childStdin, server, tun)) done.add(cmd.id);
                    }
                    // A panel interval below 3 s is raised to 3 s. For example, 0 gives 3000 ms
                    // and 10 gives 10000 ms.
                    next = Math.max(3, beat.intervalSeconds) * 1000L;
                }
                try {
                    Thread.sleep(next);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // The server has ended: confirm what ran on the last beat (a panel stop
            // above all), or the panel would hand it over again on the next run.
            if (!done.isEmpty()) control.beat(liveToken.get(), "stopping", new ArrayList<>(), done);
        }, "selfhostd-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();

        Thread client = null;
        if (tun != null) {
            client = new Thread(tun, "selfhostd-tunnel");
            client.setDaemon(true);
            client.start();
        } else {
            log("tunnel disabled: players connect through your own tunnel or port forward; the panel link stays active");
        }

        if (server == null) {
            if (client != null) {
                // Tunnel-only mode: end when the tunnel gives up (token rejected).
                // Join with a timeout and wake on panelExit, so a panel verdict
                // cannot leave this waiting on a tunnel that will not reconnect.
                while (panelExit == 0 && tun.rejectionStreak() < REJECTIONS_BEFORE_GIVING_UP) {
                    if (!client.isAlive()) {
                        // A stood-down tunnel was deliberately stopped and the panel
                        // link is still alive; anything else that ends the tunnel
                        // ends the run.
                        if (!tunnelStandDown) break;
                        Thread.sleep(500);
                        continue;
                    }
                    client.join(500);
                }
                if (panelExit != 0) {
                    // Exit with the panel's verdict, not as a relay rejection.
                    System.exit(panelExit);
                }
                if (tun.wasRejected()) {
                    log("exiting: the relay rejected your token, pair again with a new code");
                    System.exit(3);
                }
                return;
            }
            // Panel-only mode: no tunnel and no server of its own; keep the panel
            // link alive until it ends or the panel retires this launcher.
            log("no server command given: panel-only mode, keeping the panel link alive");
            // panelFailure sets panelExit before the heartbeat returns. A retired launcher
            // therefore exits 3 here, and any other end of the heartbeat returns normally.
            while (heartbeat.isAlive()) {
                if (panelExit != 0) break;
                heartbeat.join(500);
            }
            if (panelExit != 0) System.exit(panelExit);
            return;
        }
        int code = server.waitFor();
        log("server exited with code " + code);
        // Interrupting wakes the heartbeat from its sleep so it sends the final "stopping" beat.
        // The join is capped at 30 s, so an unreachable panel delays exit by at most that.
        heartbeat.interrupt();
        heartbeat.join(30000);
        if (tun != null) tun.shutdown();
        // The heartbeat and tunnel threads are daemons, so exiting here never waits on them.
        System.exit(code);
    }

    // Set once the panel has ended this launcher, so the foreground wait can
    // exit with that code.
    private static volatile int panelExit = 0;
    private static final int REJECTIONS_BEFORE_GIVING_UP = 20;

    /**
     * The control plane can no longer be used by this launcher: the panel
     * removed the server, or refused the token. Clears or reports the dead
     * token, shuts the tunnel down and marks the launcher for exit.
     */
    private static void panelFailure(String failure, CliConfig cfg, String tokenSrc,
                                     Tunnel tun, Process server) {
        if (ControlPlane.Beat.REJECTED.equals(failure)) {
            log("the panel rejected your token: it may have expired");
        } else {
            log("this server was removed in your Nimbus panel, so its address has been disconnected");
        }
        // Only forget a token this launcher actually saved: a token taken from the
        // environment or an explicit --token-file is not ours to delete.
        if ("properties".equals(tokenSrc)) {
            cfg.remove("token");
            if (cfg.save()) {
                log("cleared the saved token from selfhostd.properties");
            }
        } else if ("env".equals(tokenSrc)) {
            log("unset SELFHOSTD_TOKEN before pairing again");
        } else if ("file".equals(tokenSrc)) {
            log("the file passed via --token-file holds a dead token: replace it or drop the flag");
        }
        log("create a server in your panel and run again with --pair-code to get a new address");
        // Set before the tunnel is shut down. The foreground loop then sees the verdict and does
        // not read the ended tunnel as a relay failure.
        panelExit = 3;
        if (tun != null) tun.shutdown();
        // With a server attached, main keeps waiting on the server. The run then ends with the
        // server's exit code, not panelExit, and the heartbeat sends no final beat.
        if (server != null) {
            // The local server is left running; the user stops it themselves.
            log("your local server is still running; press Ctrl+C to stop it");
        }
    }

    /** Echoes the child's output to the console, feeds the telemetry parser, and
     *  queues lines for the panel. */
    private static void pumpToConsole(InputStream in, Queue<String> outbox, Telemetry telemetry) {
        Thread t = new Thread(() -> {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    System.out.println(line);
                    telemetry.observe(line);
                    // Lines past the cap are dropped for the panel only and are still printed and
                    // observed.
                    if (outbox.size() < 1000) outbox.add(line);
                }
            } catch (Exception ignored) {}
        }, "selfhostd-console");
        t.setDaemon(true);
        t.start();
    }

    /** Passes typed lines through to the child's stdin, one newline per line. */
    private static void forwardStdin(final OutputStream childStdin) {
        Thread t = new Thread(() -> {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    // Any write failure, such as the server having exited, silently ends this
                    // thread.
                    childStdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    childStdin.flush();
                }
            } catch (Exception ignored) {}
        }, "selfhostd-stdin");
        t.setDaemon(true);
        t.start();
    }

    // Commands this launcher will not run, logged once per command: the panel
    // redelivers anything it was never allowed to confirm, so an unsupported
    // restart would otherwise print a line on every beat.
    private static final Set<String> unsupportedLogged =
        Collections.synchronizedSet(new HashSet<>());

    /**
     * Runs one command the panel queued, returning true once it has taken effect
     * or is known to be ignorable (so the panel stops offering it), and false to
     * keep it on the queue. Console pokes reach stdin only. Stop works when this
     * launcher started the server itself.
     */
    private static boolean execCommand(ControlPlane.Command cmd, OutputStream childStdin,
                                       Process server, Tunnel tun) {
        try {
            if (cmd.kind.equals("console")) {
                if (childStdin != null && cmd.arg != null && !cmd.arg.isEmpty()) {
                    childStdin.write((cmd.arg + "\n").getBytes(StandardCharsets.UTF_8));
                    childStdin.flush();
                    log("[panel] > " + cmd.arg);
                    return true;
                }
                // There is nowhere for a console line to go: this launcher is
                // panel-only, or only the tunnel of a separately-started server.
                log("[panel] dropped a console command: this launcher is not managing the server");
                // Returning true drops the line for good, because there is nowhere it could ever
                // be delivered.
                return true;
            }
            if (cmd.kind.equals("stop")) {
                if (server != null) {
                    stopChild(server);
                    return true;
                }
                // The flag is set before shutdown so the foreground loop never sees a dead tunnel
                // with the flag still clear. A second stop then falls through to the message
                // below.
                if (tun != null && !tunnelStandDown) {
                    // No server of our own: release the tunnel instead of
                    // stopping anything.
                    tunnelStandDown = true;
                    tun.shutdown();
                    log("[panel] standing down this tunnel as your panel requested; restart the launcher to bring it back");
                    return true;
                }
                log("[panel] stop requested, but nothing is attached to stop here");
                return true;
            }
            // Restart, backup, restore and sync are not supported here: leave them
            // queued for the graphical launcher, logging each only once.
            if (cmd.kind.equals("restart") || cmd.kind.equals("backup")
                    || cmd.kind.equals("restore") || cmd.kind.equals("sync")) {
                // This bounds the set's size. After a clear, a command still queued is logged once
                // more.
                if (unsupportedLogged.size() > 100) unsupportedLogged.clear();
                if (unsupportedLogged.add(cmd.id)) {
                    log("[panel] " + cmd.kind
                        + " needs the graphical launcher; leaving it queued for when one connects");
                }
                return false;
            }
            // Unknown kinds are confirmed so the panel does not redeliver them forever.
            return true;
        } catch (Exception e) {
            log("[panel] could not run " + cmd.kind + ": " + e.getMessage());
            // Confirm it as done rather than redelivering it every beat.
            return true;
        }
    }

    /** Asks the server to stop, forcing it if it has not stopped after 25 seconds. */
    private static void stopChild(Process server) {
        if (!server.isAlive()) return;
        log("stopping server...");
        server.destroy();
        try {
            // destroy asks for a normal termination. After 25 s without exit the process is
            // killed.
            if (!server.waitFor(25, TimeUnit.SECONDS)) {
                log("server did not stop in time, forcing");
                server.destroyForcibly();
            }
        } catch (InterruptedException e) {
            server.destroyForcibly();
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /** Set once the panel asks the tunnel to stand down; an ordered stop should
     *  not later read as the tunnel dying, which would end the run. */
    private static volatile boolean tunnelStandDown = false;

    private Launcher() {}
}
