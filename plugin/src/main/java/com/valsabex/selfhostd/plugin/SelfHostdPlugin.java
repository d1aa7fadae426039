package com.valsabex.selfhostd.plugin;

import com.valsabex.selfhostd.ControlPlane;
import com.valsabex.selfhostd.Tunnel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Self Hostd as a Bukkit plugin.
 *
 * Runs inside the server: it keeps the relay tunnel to the server's own port
 * open and sends heartbeats to the panel, running the commands the panel
 * hands back.
 */
public final class SelfHostdPlugin extends JavaPlugin {
  private volatile Tunnel tunnel;
  private volatile BukkitTask heartbeatTask;
  /** One heartbeat, kept so onDisable can send a last one. */
  private volatile Runnable beat;
  private ConsoleCapture consoleCapture;
  private volatile String state = "starting";
  private volatile String address = "";
  /** Consecutive beats whose token the panel refused; the third one drops the tunnel. */
  private volatile int rejectedBeats;
  /** Whether the "does not recognise this server" warning was already logged. */
  private volatile boolean unknownBeatLogged;
  /** True while a heartbeat is in flight, so beats never overlap. */
  private final AtomicBoolean beatBusy = new AtomicBoolean(false);
  /** Console output waiting to be sent. Thread-safe. */
  private final ConcurrentLinkedQueue<String> consoleOutbox = new ConcurrentLinkedQueue<>();

  /** Command ids to acknowledge on the next beat. */
  private final List<String> pendingAcks =
      Collections.synchronizedList(new ArrayList<String>());

  @Override
  public void onEnable() {
    // Resetting these fields means a reload never shows the previous tunnel's address or refusal
    // count.
    state = "starting"; // a reload starts over: the old tunnel is gone
    address = "";
    rejectedBeats = 0;
    unknownBeatLogged = false;

    saveDefaultConfig();
    FileConfiguration cfg = getConfig();

    String api = cfg.getString("api", "https://controlpanel.example");
    boolean insecure = cfg.getBoolean("insecure", false);
    String relay = cfg.getString("relay", "relay.controlpanel.example:7843");

    // The token authenticates this server to the panel and to the relay.
    // The SELFHOSTD_TOKEN environment variable takes precedence over config.yml.
    String token = System.getenv("SELFHOSTD_TOKEN");
    // A blank environment variable falls back to config.yml, and either value is trimmed.
    if (token == null || token.trim().isEmpty()) token = cfg.getString("token", "");
    token = token == null ? "" : token.trim();
    String code = cfg.getString("pairCode", "");
    // Only digits are kept, so "123-456" becomes "123456". Pairing runs only when exactly 6 digits
    // remain.
    code = code == null ? "" : code.replaceAll("[^0-9]", "");

    // No token yet: if a pairing code is waiting, redeem it and write the
    // token back to config.yml in place of the code.
    if (token.isEmpty() && code.length() == 6) {
      try {
        ControlPlane.PairResult res = new ControlPlane(api).pair(code);
        token = res.token;
        // A relay address returned by the panel overrides the configured one and is saved with the
        // token.
        if (res.relay != null && !res.relay.isEmpty()) relay = res.relay;
        cfg.set("token", token);
        cfg.set("relay", relay);
        cfg.set("pairCode", "");
        saveConfig();
        getLogger().info("Self Hostd: paired. Players can join at " + res.hostname);
      } catch (IOException e) {
        getLogger().warning("Self Hostd: pairing failed (" + e.getMessage()
            + "). Put a fresh code in config.yml and run /selfhostd reload.");
        // With pairing failed, neither heartbeat nor tunnel starts until the next reload.
        return;
      }
    }
    if (token.isEmpty()) {
      getLogger().warning("Self Hostd: not configured. Put your 6-digit pairing code"
          + " from the Hostd panel into plugins/SelfHostd/config.yml (pairCode), then"
          + " run /selfhostd reload.");
      return;
    }

    // The panel can refresh the token while the heartbeat thread reads it,
    // so keep it in an atomic cell.
    final AtomicReference<String> liveToken = new AtomicReference<String>(token);
    final ControlPlane cp = new ControlPlane(api);

    this.consoleCapture = ConsoleCapture.attach(consoleOutbox);
    beat = new Runnable() {
      @Override public void run() { doBeat(cp, liveToken); }
    };
    heartbeatTask = getServer().getScheduler().runTaskTimerAsynchronously(this, beat,
        40L, 200L); // first beat after 2 s, then every 10 s.

    // The tunnel forwards relayed connections to the server's own port.
    final int port = getServer().getPort();
    // setLogger is static, so this routes the log lines of every Tunnel in the JVM, and each
    // enable replaces it.
    Tunnel.setLogger(new Tunnel.Logger() {
      @Override public void log(String m) { getLogger().info(m); }
    });
    // Split host:port at the last colon.
    String relayHost = relay;
    int relayPort = 7843; // default when no port is given
    // Splitting at the last colon turns "relay.example:7843" into host and port. cut > 0 keeps a
    // value with a leading colon whole as the host. A bad port keeps the split host and uses 7843.
    int cut = relay.lastIndexOf(':');
    if (cut > 0) {
      relayHost = relay.substring(0, cut);
      try { relayPort = Integer.parseInt(relay.substring(cut + 1)); }
      catch (NumberFormatException bad) { getLogger().warning("Self Hostd: bad relay port in config, using 7843"); }
    }
    // The tunnel keeps its own copy of the token. Later refreshes reach it through retoken(), not
    // through liveToken.
    tunnel = new Tunnel(relayHost, relayPort, liveToken.get(), port, insecure, new Tunnel.Listener() {
      @Override public void status(String st, String addr) {
        // Called from the tunnel thread, and the state may be "down" as well as "up" or
        // "rejected".
        state = st;
        if (st.equals("up")) {
          address = addr;
          getLogger().info("Self Hostd: friends can join at " + addr);
        } else if (st.equals("rejected")) {
          getLogger().warning("Self Hostd: token rejected, get a fresh one from your Hostd panel");
        }
      }
    });
    Thread t = new Thread(tunnel, "selfhostd-tunnel");
    t.setDaemon(true); // must not hold the JVM open
    t.start();
    getLogger().info("Self Hostd: connecting to " + relayHost + ":" + relayPort
        + " for local port " + port);
  }

  @Override
  public void onDisable() {
    // Synchronized with the beat's shutdown path, so the two never tear down
    // the tunnel and timer at the same time.
    synchronized (this) {
      // Confirm what already ran (a panel stop above all) before the heartbeat
      // ends, or the panel would hand it over again on the next start.
      // What that reply asks for cannot be scheduled by a disabled plugin; it comes again on the next start.
      if (heartbeatTask != null && !pendingAcks.isEmpty()) {
        // This runs through doBeat, so it does nothing if a timer beat is still in flight. The
        // shutdown path inside it re-enters this monitor on the same thread.
        try { beat.run(); } catch (RuntimeException late) { }
      }
      // The timer is cancelled before the tunnel so no new beat starts against a tunnel being shut
      // down.
      if (heartbeatTask != null) { heartbeatTask.cancel(); heartbeatTask = null; }
      if (consoleCapture != null) { consoleCapture.detach(); consoleCapture = null; }
      if (tunnel != null) { tunnel.shutdown(); tunnel = null; }
    }
  }

  /**
   * Send one heartbeat: drain the console output, report, and act on the reply.
   */
  private void doBeat(ControlPlane cp, AtomicReference<String> tok) {
    // One beat at a time; a timer tick that finds a beat still running is skipped.
    if (!beatBusy.compareAndSet(false, true)) return;
    try {
      doBeatInner(cp, tok);
    } finally {
      beatBusy.set(false);
    }
  }

  private void doBeatInner(ControlPlane cp, AtomicReference<String> tok) {
    Tunnel t = tunnel;
    BukkitTask hb = heartbeatTask;
    // At most 200 console lines go per beat, and the rest wait for later beats.
    List<String> lines = new ArrayList<String>();
    String line;
    while (lines.size() < 200 && (line = consoleOutbox.poll()) != null) lines.add(line);
    // Snapshot and clear; the acks are put back if this beat does not go through.
    List<String> ackIds;
    // The synchronized list locks on itself, so copy and clear happen together with respect to
    // concurrent adds.
    synchronized (pendingAcks) {
      ackIds = new ArrayList<String>(pendingAcks);
      pendingAcks.clear();
    }
    String appInfo = PluginTelemetry.infoJson(getServer(), getDescription().getVersion());
    // Any state other than "up" ("down", "rejected", "removed") is reported as "starting".
    ControlPlane.Beat out = cp.beat(tok.get(),
        state.equals("up") ? "up" : "starting", lines, ackIds, appInfo);
    if (out == null) { // no reply from the panel
      pendingAcks.addAll(ackIds);
      // An unreachable panel breaks the refusal streak, so the three refusals must come back to
      // back.
      rejectedBeats = 0;
      return;
    }
    // The panel does not recognise this server right now. Keep the acks and retry.
    if (ControlPlane.Beat.UNKNOWN.equals(out.failure)) {
      pendingAcks.addAll(ackIds);
      rejectedBeats = 0;
      if (!unknownBeatLogged) {
        unknownBeatLogged = true;
        getLogger().warning("Self Hostd: the panel does not recognise this server right now, retrying.");
      }
      return;
    }
    // The server was removed in the panel or its token was refused.
    if (out.gone || out.failure != null) {
      synchronized (this) {
        // A reload may have replaced the tunnel and timer while this beat was
        // out; leave the new ones alone, and keep the acks for their beats.
        if (tunnel != t || heartbeatTask != hb) { pendingAcks.addAll(ackIds); return; }
        if (!out.gone) {
          // A refusal may be transient, so only give up after three in a row.
          rejectedBeats++;
          if (rejectedBeats < 3) {
            pendingAcks.addAll(ackIds);
            getLogger().warning("Self Hostd: the panel would not accept this"
                + " server's token (attempt " + rejectedBeats + " of 3), retrying.");
            return;
          }
        }
        rejectedBeats = 0;
        if (out.gone) {
          getLogger().warning("Self Hostd: this server was removed in your Hostd panel,"
              + " disconnecting its address.");
          getLogger().warning("Self Hostd: create a new server in the panel and put its"
              + " pairing details in config.yml, then /selfhostd reload.");
          state = "removed";
        } else {
          getLogger().warning("Self Hostd: the panel rejected this server's token, it may have expired.");
          getLogger().warning("Self Hostd: clear the token line in plugins/SelfHostd/config.yml,"
              + " add a fresh pairing code, then run /selfhostd reload.");
          state = "rejected";
        }
        // Cancelling only stops this job; it does not stop a beat already running.
        if (hb != null) hb.cancel();
        // Closing the tunnel drops the server's public address.
        if (t != null) t.shutdown();
        // Clearing the fields makes onDisable skip them and lets a later reload start afresh.
        heartbeatTask = null;
        tunnel = null;
      }
      return;
    }
    rejectedBeats = 0;
    unknownBeatLogged = false;
    if (out.refreshedToken != null && !out.refreshedToken.equals(tok.get())) {
      // liveToken is updated first so the next beat already sends the new token, even before
      // config.yml is saved on the main thread.
      tok.set(out.refreshedToken);
      final String fresh = out.refreshedToken;
      getServer().getScheduler().runTask(this, new Runnable() { public void run() {
        getConfig().set("token", fresh);
        saveConfig();
      }});
      Tunnel live = tunnel;
      if (live != null) live.retoken(fresh);
      getLogger().info("Self Hostd: the panel refreshed this server's token.");
    }

    for (ControlPlane.Command c : out.commands) {
      // An ack means the command was scheduled or handled, not that it finished. It goes out with
      // the next beat.
      if (executeCommand(c)) pendingAcks.add(c.id);
    }
  }

  private final Set<String> unsupportedLogged =
      Collections.synchronizedSet(new HashSet<String>());

  /**
   * Run one command from the panel and return whether to acknowledge it.
   *
   * CONSOLE and STOP run on the main thread. RESTART, BACKUP and RESTORE need
   * the launcher, so they are only logged and acknowledged. SYNC is not
   * acknowledged, so it stays queued until a launcher connects.
   */
  private boolean executeCommand(ControlPlane.Command c) {
    if (c.kind.equals("console")) {
      final String line = c.arg;
      if (line != null && !line.isEmpty()) {
        // Console commands run on the main thread. A blank line runs nothing but is still
        // acknowledged.
        getServer().getScheduler().runTask(this, new Runnable() { public void run() {
          getServer().dispatchCommand(getServer().getConsoleSender(), line);
        }});
      }
      return true;
    }
    if (c.kind.equals("stop")) {
      getServer().getScheduler().runTask(this, new Runnable() { public void run() {
        getServer().shutdown();
      }});
      return true;
    }
    if (c.kind.equals("restart")) {
      getLogger().info("Self Hostd: restart is only available with the launcher"
          + " (a plugin cannot restart its own server).");
      return true;
    }
    // A plugin cannot run these; acknowledge them so they do not stay queued.
    if (c.kind.equals("backup") || c.kind.equals("restore")) {
      getLogger().info("Self Hostd: backups and restores are only available with"
          + " the launcher for now.");
      return true;
    }
    if (c.kind.equals("sync")) {
      // Log each waiting sync once rather than on every beat.
      if (unsupportedLogged.size() > 100) unsupportedLogged.clear();
      if (unsupportedLogged.add(c.id)) {
        getLogger().info("Self Hostd: a world sync is waiting; it needs the launcher,"
            + " so it stays queued until one connects.");
      }
      return false;
    }
    // Unknown kinds are acked so they are not re-delivered forever.
    return true;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Only reload needs the permission. Any other arguments just show the status.
    if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
      if (!sender.hasPermission("selfhostd.admin")) {
        sender.sendMessage("You do not have permission to do that.");
        return true;
      }
      // The config is reread before teardown, so onEnable sees the new values.
      reloadConfig();
      onDisable();
      try {
        onEnable();
        sender.sendMessage("Self Hostd reloaded.");
      } catch (RuntimeException e) {
        // Report a failed reload to the sender as well as the log.
        sender.sendMessage("Self Hostd reload failed: " + e.getMessage());
        getLogger().log(Level.WARNING, "reload failed", e);
      }
      return true;
    }
    if (state.equals("up")) sender.sendMessage("Self Hostd: online. Friends can join at " + address);
    else if (state.equals("rejected")) sender.sendMessage("Self Hostd: token rejected. Update config.yml and run /selfhostd reload.");
    else if (state.equals("removed")) sender.sendMessage("Self Hostd: this server was removed in the panel. Add a new pairing code to config.yml and run /selfhostd reload.");
    else sender.sendMessage("Self Hostd: " + state + " (not yet connected).");
    return true;
  }
}
