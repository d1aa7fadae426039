/*
 * Runs the desktop launcher: it pairs this computer with the web panel, lets the player pick a
 * launch target found in the working folder, and runs that Minecraft server as a child process.
 * The child's merged output feeds the log, telemetry, bound-port following and a queue for the
 * panel. While a server runs, a relay tunnel forwards to its local port, and a Swing timer spawns
 * heartbeats that report state, drain that queue, acknowledge commands and run panel commands such
 * as stop, restart, backup, restore and burst sync. Volatile fields are shared between the event
 * thread and background threads, and every widget change goes through the event thread.
 */
package com.valsabex.selfhostd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Desktop window for Self Hostd.
 *
 * The player enters a pairing code from their Hostd panel; the launcher token and
 * relay address are saved locally, so the code is only needed once. The server runs
 * on this computer, and friends connect to it by a stable hostname through the
 * Hostd relay. Opened when the launcher is started with no arguments.
 */
public final class Gui {

    /**
     * Resolved against the working directory, as are all other relative paths here
     * (server.properties, eula.txt, the lock file and the jars), so the launcher must be started
     * inside the server folder.
     */
    private static final String PROPS_FILE = "selfhostd.properties";
    /**
     * Cap on the log area's document length. appendLog drops the oldest characters beyond it, and
     * explainDetectedIssue and explainJavaMismatch read this same text, so output older than the
     * cap is no longer visible to them.
     */
    private static final int MAX_LOG_CHARS = 400_000;

    // Palette: near-black surfaces, one acid-green accent, hairline dividers,
    // restrained status colour.
    private static final Color BG = new Color(0x0A0D11);
    private static final Color PANEL = new Color(0x11161C);
    private static final Color FIELD = new Color(0x151B22);
    private static final Color HAIRLINE = new Color(0x1A1F26);
    private static final Color FG1 = new Color(0xEBEFF3);
    private static final Color FG2 = new Color(0x97989D);
    private static final Color ACCENT = new Color(0xA9FF3F);
    private static final Color ON_ACCENT = new Color(0x050709);
    /**
     * Status colours passed to setStatus: OK for online or paired, WARN for transitional states,
     * ERR for rejection and disconnection.
     */
    private static final Color OK = new Color(0x0AD7A0);
    private static final Color WARN = new Color(0xFEBF0C);
    private static final Color ERR = new Color(0xF0524F);
    // Console text: cool gray-blue so the accent reads as the only green on screen.
    private static final Color CONSOLE_FG = new Color(0xB9C2CC);

    /**
     * Settings shared by the event thread and background threads (heartbeat, restore, sync).
     * Filled once by loadProps and written back through saveProps. Keys in use are token, relay,
     * api, serverJar, ramGb, autoRestart, aikarFlags, javaPath, localPort, insecure,
     * burstHandoffAt and previousServerJar.
     */
    private final Properties props = new Properties();

    private JFrame frame;
    private JTextField pairCodeField;
    private JComboBox<String> jarBox; // editable: typed name or a detected launch target
    private JSpinner ramSpinner;
    private AccentButton startButton;
    private AccentButton pairButton;
    private JLabel statusLabel;
    private JTextField addressField;
    private AccentButton copyButton;
    private JTextArea logArea;
    private JTextField commandField;

    /**
     * Non-null from a successful builder.start() in start() until onChildExit clears it. The Start
     * button and the heartbeat state both branch on it, and the shutdown hook reads it at exit
     * time.
     */
    private volatile Process child;
    /**
     * Assigned in offerInstall once the process has spawned and cleared in onInstallerExit, so
     * onClose can ask before killing a running install.
     */
    private volatile Process installer; // a one-shot --installServer run, distinct from `child`
    /**
     * Created in start() or adoptPairing; shut down and set to null by disconnectPanel and
     * onChildExit.
     */
    private volatile Tunnel tunnel;
    /**
     * The write side of the child's stdin. sendRaw copies it into a local before writing, so a
     * concurrent reset to null cannot land between the check and the write.
     */
    private volatile OutputStream childStdin;
    /**
     * At most one timer exists, because startHeartbeat stops any previous one before creating the
     * next.
     */
    private volatile Timer heartbeatTimer;
    /**
     * Null means no heartbeat is sent on a tick. It is replaced by a refreshed token from a beat
     * or by a new pairing, and cleared by disconnectPanel.
     */
    private volatile String activeToken;
    /**
     * Last state reported by the tunnel listener ("up", "down" or "rejected"). The heartbeat sends
     * it as the state while a server is running and no lifecycle phase is set.
     */
    private volatile String tunnelState = "down";
    // "installing", "stopping" or "restarting" while one of those is in progress, so the
    // heartbeat reports it and the process exit knows why it died. Null at all other times.
    private volatile String lifecycle;
    /**
     * Set only by restartFromPanel. onChildExit reads and clears it, then calls start() instead of
     * reporting idle.
     */
    private volatile boolean restartAfterExit;
    // Set when a panel burst is moving this world onto Hostd hardware, so the local
    // server shutting down for it is the handoff, not something to repair.
    private volatile boolean burstHandoff;
    // Set while a restore replaces the world, so no server is started on it meanwhile.
    private volatile boolean restoring;
    /**
     * Read at start time: autoRestartBox again in onChildExit to decide on a crash restart,
     * aikarBox to add the tuned GC flags.
     */
    private JCheckBox autoRestartBox;
    private JCheckBox aikarBox;
    private JLabel playersLabel;
    private JLabel noticeLabel;
    // RAM handed to the server in GB, kept for the telemetry status line.
    private volatile int allocRamGb;
    /**
     * Snapshot of the optimised-flags box taken when the server starts, so the telemetry reports
     * what the running JVM actually got, even if the box is toggled later.
     */
    private volatile boolean aikarActive;
    // The port the world is actually listening on, used by the tunnel.
    private volatile int currentLocalPort = 25565;
    /**
     * Latest sample from startLoadSampling, negative when the platform cannot report CPU load. It
     * is passed through to the telemetry JSON.
     */
    private volatile double lastCpuLoad = -1;
    /**
     * Once true, the busy notice is never shown again in this session; nothing resets it.
     */
    private volatile boolean busyNoticeShown;
    // Machine, Java, world: everything the panel shows in the server status line.
    private final Telemetry telemetry = new Telemetry();
    /**
     * Times of crash restarts still inside the last ten minutes. Only touched on the event thread,
     * in onChildExit.
     */
    private final List<Long> crashTimes = new ArrayList<>();
    // CPU samples for the sustained-load burst nudge, one per 5s tick.
    private final ArrayDeque<Double> cpuSamples = new ArrayDeque<>();
    // Keeps a second launcher out of this folder: two would double-report to the panel
    // and fight over the server. The OS drops the lock when the process dies.
    private FileChannel lockChannel;
    /**
     * Both the channel and its lock are kept so releaseFolderLock can release the lock and close
     * the channel. Closing the channel alone would also free the lock.
     */
    private FileLock folderLock;

    /**
     * Port Minecraft will actually bind: server.properties' server-port, freshly read
     * every time. 25565 (the default) when the file is absent or unreadable.
     */
    static int readConfiguredPort() {
        // Uses the first server-port line whose value is from 1 to 65535. The key must have no
        // space before '=', while the value is trimmed: "server-port=25570 " gives 25570. A value
        // of 0 or 70000 is skipped and the scan goes on, but a non-numeric value throws, which
        // ends the scan and yields the default.
        try {
            for (String line : Files.readAllLines(
                    Paths.get("server.properties"), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.startsWith("server-port=")) {
                    int port = Integer.parseInt(trimmed.substring("server-port=".length()).trim());
                    if (port > 0 && port <= 65535) return port;
                }
            }
        } catch (Exception ignored) {}
        return 25565;
    }

    /** True if a port can be bound on the wildcard address right now. */
    static boolean isPortFree(int port) {
        ServerSocket socket = null;
        try {
            // An unbound socket is created first so reuse can be turned off before binding.
            socket = new ServerSocket();
            socket.setReuseAddress(false);
            // The address built from only a port is the wildcard address. A bind failure of any
            // kind counts as busy.
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException occupied) {
            return false;
        } finally {
            try {
                // The probe socket is closed whatever happens, so a free port is released again
                // before the server tries to bind it.
                if (socket != null) socket.close();
            } catch (IOException ignored) {}
        }
    }

    /** A port the OS would hand out, or 0 if it refuses. */
    static int findFreePort() {
        // Port 0 asks the OS for an ephemeral port. The socket closes on return, so the number is
        // only a free port at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * Claim this server folder for this launcher, or refuse when another launcher
     * already holds it. The OS releases the lock if this process dies.
     */
    private boolean acquireFolderLock() {
        try {
            // Holding a valid lock already counts as success, so auto-restarts and restarts within
            // one session reuse it instead of locking twice.
            if (folderLock != null && folderLock.isValid()) return true;
            // The lock file is created if missing and its content is never written; only the OS
            // lock on it matters.
            lockChannel = FileChannel.open(Paths.get("selfhostd.launcher.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock does not block: it returns null when another process holds the lock, and
            // that case alone refuses the start.
            folderLock = lockChannel.tryLock();
            if (folderLock != null) return true;
            // The channel is closed on refusal so a later attempt opens a fresh one.
            try { lockChannel.close(); } catch (IOException ignored) {}
            lockChannel = null;
            return false;
        } catch (Exception filesystemTroubles) {
            return true; // no lock available (network share and the like): don't forbid starting
        }
    }

    /**
     * Called when the child exits, when the spawn fails and when the RAM warning is declined. With
     * nothing held, it only resets both fields to null.
     */
    private void releaseFolderLock() {
        try { if (folderLock != null) folderLock.release(); } catch (Exception ignored) {}
        try { if (lockChannel != null) lockChannel.close(); } catch (Exception ignored) {}
        folderLock = null;
        lockChannel = null;
    }

    /**
     * Ensures the hook below is registered once per JVM, however many times the server is started.
     */
    private volatile boolean shutdownHookAdded;

    /**
     * Stop the child server even when the launcher exits without going through
     * onClose() (killed, logged out, terminal closed). The JVM runs this on
     * SIGTERM/SIGINT/normal exit; a hard SIGKILL of the launcher is uncatchable.
     */
    private void ensureShutdownHook() {
        // Plain check-then-set; it is only called from start(), which runs on the event thread.
        if (shutdownHookAdded) return;
        shutdownHookAdded = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook reads child when the JVM shuts down, so it acts on whichever server is
            // running at that moment, not the one from when it was registered.
            Process p = child;
            if (p != null && p.isAlive()) {
                p.destroy();
                try {
                    // destroy() asks for normal termination; the server gets 20 seconds to save
                    // and exit before it is killed.
                    if (!p.waitFor(20, TimeUnit.SECONDS)) p.destroyForcibly();
                } catch (InterruptedException e) {
                    p.destroyForcibly();
                }
            }
        }, "selfhostd-shutdown"));
    }
    // Live tail queue: console lines are queued here and drained by each heartbeat.
    private final ConcurrentLinkedQueue<String> consoleOutbox =
            new ConcurrentLinkedQueue<>();
    // Command ids received from the panel but not yet acknowledged. Re-sent on
    // every beat until one request confirms them (see doHeartbeat).
    private final List<String> pendingAcks =
            Collections.synchronizedList(new ArrayList<>());
    // Backups and restores share one slot: two in flight would work on the same
    // world at once.
    private final AtomicBoolean backupBusy =
            new AtomicBoolean(false);
    // One beat in flight at a time. A missed tick is harmless; the next carries
    // everything the skipped one would have.
    private final AtomicBoolean beatBusy =
            new AtomicBoolean(false);
    // Consecutive heartbeats the panel rejected; after three the token is dropped.
    private int rejectedBeats;
    /**
     * Keeps the "does not recognise this launcher" message to one log line per run of UNKNOWN
     * replies; a successful beat clears it.
     */
    private boolean unknownBeatLogged;
    // Set when the properties file exists but cannot be read. Saving then would
    // overwrite every saved setting with nothing but in-memory defaults.
    private volatile boolean propsLoadFailed;
    // One java-mismatch prompt per launcher session, not one per start attempt.
    private boolean javaPromptShown;

    /**
     * Compact accent button: a filled rounded pill with no border, sized to its
     * padding. Painted by hand so it looks the same on every platform.
     */
    private static final class AccentButton extends JButton {
        private Color fill;
        private Color textColour;

        /**
         * Content fill, border and focus painting are all turned off so only the pill drawn in
         * paintComponent shows behind the text.
         */
        AccentButton(String text, Color fill, Color textColour) {
            super(text);
            this.fill = fill;
            this.textColour = textColour;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setForeground(textColour);
            setFont(getFont().deriveFont(Font.BOLD, 13f));
            // The empty border is the padding, so the preferred size is the text plus 10px above
            // and below and 18px on each side.
            setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /**
         * Used to swap between the accent Start look and the panel-coloured Stop look on the same
         * button.
         */
        void setColours(Color fill, Color textColour) {
            this.fill = fill;
            this.textColour = textColour;
            setForeground(textColour);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawn on a copy of the graphics context so the antialiasing hint does not stay on
            // the context the superclass uses for the text.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color painted = fill;
            // Pressed wins over rollover: a held button is drawn darker, a hovered one brighter.
            if (getModel().isPressed()) {
                painted = fill.darker();
            } else if (getModel().isRollover()) {
                painted = fill.brighter();
            }
            if (!isEnabled()) {
                // Disabled buttons keep their hue at alpha 110 of 255, so a disabled accent button
                // shows as a dimmed accent.
                painted = new Color(painted.getRed(), painted.getGreen(), painted.getBlue(), 110);
            }
            g2.setColor(painted);
            // Corner arcs of 12px in both directions give the rounded pill.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
            g2.dispose();
            // The foreground is set again before the text is drawn, so the text always matches
            // textColour.
            setForeground(textColour);
            // With content fill off, the superclass draws only the label text over the pill.
            super.paintComponent(graphics); // text only
        }
    }

    /** Entry point when launched with no arguments. */
    public static void launch() {
        // These properties are read when AWT starts, so they are set here before any window is
        // created.
        System.setProperty("apple.awt.application.name", "Self Hostd");
        // Force a dark title bar on macOS.
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua");
        try {
            // The cross-platform look and feel makes the UIManager colours below and the
            // hand-painted buttons look the same on every OS. If it cannot be set, the default
            // look stays.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        // Dark palette for panels, dialogs and tooltips.
        UIManager.put("Panel.background", BG);
        UIManager.put("OptionPane.background", PANEL);
        UIManager.put("OptionPane.messageForeground", FG1);
        UIManager.put("ToolTip.background", PANEL);
        UIManager.put("ToolTip.foreground", FG1);
        // The window is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new Gui().show());
    }

    /**
     * Right-click cut/copy/paste/select-all for a text component. Swing has no
     * context menu by default, so wire one up, and bind Cmd (Meta) shortcuts on
     * macOS.
     */
    private static void enableClipboard(final JTextComponent field) {
        // The menu is built from the field's editability at call time: read-only fields such as
        // the log and the address get only Copy and Select all.
        JPopupMenu menu = new JPopupMenu();
        JMenuItem cut = new JMenuItem("Cut");
        JMenuItem copy = new JMenuItem("Copy");
        JMenuItem paste = new JMenuItem("Paste");
        JMenuItem all = new JMenuItem("Select all");
        cut.addActionListener(e -> field.cut());
        copy.addActionListener(e -> field.copy());
        paste.addActionListener(e -> field.paste());
        all.addActionListener(e -> field.selectAll());
        if (field.isEditable()) menu.add(cut);
        menu.add(copy);
        if (field.isEditable()) menu.add(paste);
        menu.add(all);
        field.setComponentPopupMenu(menu);

        // Other platforms keep Swing's default Ctrl bindings. On macOS the Meta keystrokes are
        // mapped onto the standard editor action names, so Cmd+C and friends reach the existing
        // actions.
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            int cmd = InputEvent.META_DOWN_MASK; // Cmd on macOS
            InputMap map = field.getInputMap();
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, cmd), "copy-to-clipboard");
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, cmd), "paste-from-clipboard");
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, cmd), "cut-to-clipboard");
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, cmd), "select-all");
        }
    }

    /** Apply the dark text-input look (flat field, accent caret/selection, clipboard). */
    private void styleText(JTextComponent component) {
        component.setBackground(FIELD);
        component.setForeground(FG1);
        component.setCaretColor(ACCENT);
        // Dark green-tinted selection so selected text stays readable on the dark field.
        component.setSelectionColor(new Color(0x2E3A22));
        component.setSelectedTextColor(FG1);
        component
                .setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(HAIRLINE, 1),
                        BorderFactory.createEmptyBorder(7, 10, 7, 10)));
        // Every styled input therefore also gets the right-click menu and the macOS Cmd shortcuts.
        enableClipboard(component);
    }

    private JLabel fieldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(FG2);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 13f));
        return label;
    }

    /** This launcher's version, compared against the published one to offer updates. */
    static String launcherVersion() {
        // "dev" here makes startUpdateCheck skip both the first check and the hourly timer.
        return Telemetry.launcherVersion();
    }

    /** Total physical RAM on this machine in MB, or a non-positive value if unknown. */
    static long totalSystemRamMb() {
        // Used twice: for the RAM hint under the spinner and for the over-allocation warning in
        // start().
        return Telemetry.totalSystemRamMb();
    }

    /** Whole-machine CPU load in 0..1, or a negative value where it cannot be read. */
    static double systemCpuLoad() {
        // Polled every five seconds by startLoadSampling on the event thread.
        return Telemetry.systemCpuLoad();
    }

    /** Aikar's community-standard G1 flags, sized for the given heap. */
    static List<String> aikarFlags(int ramGb) {
        // Always returns the same 18 flags; only five values depend on heap size.
        List<String> f = new ArrayList<>();
        // From 12GB the larger-heap values are used: ramGb 8 gives G1NewSizePercent=30, region 8M,
        // reserve 20 and initiating occupancy 15, while ramGb 16 gives 40, 16M, 15 and 20.
        boolean large = ramGb >= 12;
        f.add("-XX:+UseG1GC");
        f.add("-XX:+ParallelRefProcEnabled");
        f.add("-XX:MaxGCPauseMillis=200");
        f.add("-XX:+UnlockExperimentalVMOptions");
        f.add("-XX:+DisableExplicitGC");
        f.add("-XX:+AlwaysPreTouch");
        f.add("-XX:G1NewSizePercent=" + (large ? 40 : 30));
        f.add("-XX:G1MaxNewSizePercent=" + (large ? 50 : 40));
        f.add("-XX:G1HeapRegionSize=" + (large ? "16M" : "8M"));
        f.add("-XX:G1ReservePercent=" + (large ? 15 : 20));
        f.add("-XX:G1HeapWastePercent=5");
        f.add("-XX:G1MixedGCCountTarget=4");
        f.add("-XX:InitiatingHeapOccupancyPercent=" + (large ? 20 : 15));
        f.add("-XX:G1MixedGCLiveThresholdPercent=90");
        f.add("-XX:G1RSetUpdatingPauseTimePercent=5");
        f.add("-XX:SurvivorRatio=32");
        f.add("-XX:+PerfDisableSharedMem");
        f.add("-XX:MaxTenuringThreshold=1");
        return f;
    }

    private void show() {
        // Settings must be loaded before any widget is built, since the pairing state, jar choice,
        // RAM and both checkboxes take their initial values from them.
        loadProps();

        frame = new JFrame("Self Hostd");
        // The window does not close by itself; windowClosing hands over to onClose, which can
        // refuse.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.getContentPane().setBackground(BG);
        // Closing goes through onClose so a running server is stopped first.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClose();
            }
        });

        // Wordmark: light name, accent period.
        JLabel wordmark = new JLabel("<html><span style='color:#EBEFF3'>Self&nbsp;Hostd</span>"
                + "<span style='color:#A9FF3F'>.</span></html>");
        wordmark.setFont(wordmark.getFont().deriveFont(Font.BOLD, 26f));
        JLabel tagline = new JLabel("Your server. Your hardware. Our rails.");
        tagline.setForeground(FG2);
        tagline.setFont(tagline.getFont().deriveFont(Font.PLAIN, 12f));

        JPanel header = new JPanel(new GridBagLayout());
        header.setBackground(BG);
        header.setBorder(BorderFactory.createEmptyBorder(18, 20, 4, 20));
        GridBagConstraints h = new GridBagConstraints();
        h.gridx = 0;
        h.gridy = 0;
        h.anchor = GridBagConstraints.WEST;
        h.weightx = 1.0;
        header.add(wordmark, h);
        h.gridy = 1;
        header.add(tagline, h);

        JPanel top = new JPanel(new GridBagLayout());
        top.setBackground(BG);
        top.setBorder(BorderFactory.createEmptyBorder(12, 20, 10, 20));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 0, 5, 10);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Only the presence of a saved token decides this; the token is not checked against the
        // panel here.
        boolean paired = !props.getProperty("token", "").isEmpty();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        top.add(fieldLabel("Pairing code"), c);
        pairCodeField = new JTextField("", 28);
        styleText(pairCodeField);
        if (paired) {
            pairCodeField.setText(""); // never re-show a saved secret; blank means "already paired"
            pairCodeField.setToolTipText("This computer is already paired. Leave blank and press Start, or enter a new code to re-pair.");
        }
        pairButton = new AccentButton(paired ? "Paired" : "Pair", ACCENT, ON_ACCENT);
        // A paired launcher starts with Pair disabled; the document listener below enables it
        // again once a fresh six-digit code is typed.
        pairButton.setEnabled(!paired);
        pairButton.addActionListener(e -> {
            // Non-digits are stripped first, so "123 456" and "123-456" both count as the six
            // digits 123456.
            String code = pairCodeField.getText().trim().replaceAll("[^0-9]", "");
            if (code.length() != 6) {
                JOptionPane.showMessageDialog(frame,
                        "Enter the 6-digit pairing code from your Hostd panel.",
                        "Self Hostd", JOptionPane.WARNING_MESSAGE);
                return;
            }
            pairAsync(code);
        });
        pairCodeField.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() {
                // The listener only ever enables the button. Deleting digits after reaching six
                // leaves Pair clickable, which is why the click handler checks the length again.
                if (pairCodeField.getText().trim().replaceAll("[^0-9]", "").length() == 6) {
                    pairButton.setText("Pair");
                    pairButton.setEnabled(true);
                }
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
        JPanel pairWrap = new JPanel(new BorderLayout(8, 0));
        pairWrap.setBackground(BG);
        pairWrap.add(pairCodeField, BorderLayout.CENTER);
        pairWrap.add(pairButton, BorderLayout.EAST);
        c.gridx = 1;
        c.weightx = 1;
        c.insets = new Insets(5, 0, 5, 0);
        top.add(pairWrap, c);

        c.insets = new Insets(5, 0, 5, 10);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        top.add(fieldLabel("Server jar"), c);
        // Editable combo of detected launch targets; the saved choice is preselected.
        jarBox = new JComboBox<>(launchTargets(Paths.get(".")));
        // Editable, so a jar name that was not detected can still be typed and is then used as the
        // -jar argument.
        jarBox.setEditable(true);
        jarBox.setBackground(FIELD);
        jarBox.setForeground(FG1);
        Component jarEditor = jarBox.getEditor().getEditorComponent();
        if (jarEditor instanceof JTextComponent) styleText((JTextComponent) jarEditor);
        String savedJar = props.getProperty("serverJar", "");
        // On an editable combo the saved value is shown even when it is no longer among the
        // detected targets.
        if (!savedJar.isEmpty()) jarBox.setSelectedItem(savedJar);
        c.gridx = 1;
        c.weightx = 1;
        c.insets = new Insets(5, 0, 5, 0);
        top.add(jarBox, c);

        c.insets = new Insets(5, 0, 5, 10);
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0;
        top.add(fieldLabel("RAM (GB)"), c);
        // The spinner is limited to 1 to 64GB in 1GB steps, with 4 as the default when nothing is
        // saved.
        int savedRam = Integer.parseInt(props.getProperty("ramGb", "4"));
        ramSpinner = new JSpinner(new SpinnerNumberModel(savedRam, 1, 64, 1));
        styleText(((JSpinner.DefaultEditor) ramSpinner.getEditor()).getTextField());
        // The inner text field carries the styled border, so the spinner's own border is removed
        // to avoid a double outline.
        ramSpinner.setBorder(BorderFactory.createEmptyBorder());
        c.gridx = 1;
        c.weightx = 1;
        c.insets = new Insets(5, 0, 5, 0);
        top.add(ramSpinner, c);

        // Say what the machine actually has, so the player sizes the heap against it.
        long totalMb = totalSystemRamMb();
        // Integer division rounds down: 16,200MB shows as "15GB". With an unknown total the hint
        // row is left out.
        if (totalMb > 0) {
            JLabel ramHint = fieldLabel("This machine has " + (totalMb / 1024) + "GB. Leave at least a quarter for the rest of your computer.");
            ramHint.setFont(ramHint.getFont().deriveFont(Font.PLAIN, 11f));
            c.gridx = 1;
            c.gridy = 3;
            c.insets = new Insets(0, 0, 2, 0);
            top.add(ramHint, c);
        }

        // Optional guardrails, both on by default and both can be unticked.
        autoRestartBox = new JCheckBox("Restart if it crashes", Boolean.parseBoolean(props.getProperty(
                "autoRestart", "true")));
        // Both boxes default to ticked when the property is missing, and start() saves their
        // states so the choice persists.
        aikarBox = new JCheckBox("Optimised Java flags", Boolean.parseBoolean(props.getProperty("aikarFlags",
                "true")));
        autoRestartBox.setToolTipText("Starts the server again automatically after a crash. Gives up if it keeps crashing.");
        aikarBox.setToolTipText("Aikar's tuned garbage collector flags, the community standard for smoother Minecraft servers.");
        JPanel opts = new JPanel(new FlowLayout(FlowLayout.LEFT, 18, 0));
        opts.setBackground(BG);
        for (JCheckBox box : new JCheckBox[]{autoRestartBox, aikarBox}) {
            box.setBackground(BG);
            box.setForeground(FG2);
            box.setFont(box.getFont().deriveFont(Font.PLAIN, 12f));
            box.setFocusPainted(false);
            opts.add(box);
        }
        c.gridx = 0;
        c.gridy = 4;
        // The checkbox row spans both columns; gridwidth is set back to 1 right after so later
        // single-column rows are unaffected.
        c.gridwidth = 2;
        c.insets = new Insets(2, 0, 2, 0);
        top.add(opts, c);
        c.gridwidth = 1;

        startButton = new AccentButton("Start server", ACCENT, ON_ACCENT);
        startButton.addActionListener(e -> {
            // One button toggles on whether a child exists. During installs, stops and restarts it
            // is disabled instead, so neither branch runs then.
            if (child == null) start();
            else stop();
        });
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 2;
        c.insets = new Insets(12, 0, 4, 0);
        top.add(startButton, c);

        statusLabel = new JLabel("Offline", SwingConstants.CENTER);
        statusLabel.setForeground(FG2);
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD, 13f));

        addressField = new JTextField(" ");
        addressField.setEditable(false);
        addressField.setHorizontalAlignment(SwingConstants.CENTER);
        addressField.setFont(new Font("Monospaced", Font.BOLD, 15));
        styleText(addressField); // keep it selectable so friends can copy it by hand too
        addressField.setForeground(ACCENT);
        addressField.setVisible(false);

        copyButton = new AccentButton("Copy", PANEL, FG1);
        copyButton.setVisible(false);
        copyButton.addActionListener(e -> {
            // Trimmed because the field holds a single space while no address is shown.
            StringSelection sel = new StringSelection(addressField.getText().trim());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            copyButton.setText("Copied!");
            // A one-shot 1.5-second timer restores the label, so repeated clicks each restart the
            // "Copied!" feedback.
            new Timer(1500, ignore -> copyButton.setText("Copy")) {
                {
                    setRepeats(false);
                }
            }.start();
        });

        // Live player count from the console, e.g. "3 players online".
        playersLabel = new JLabel(" ", SwingConstants.CENTER);
        // Hidden until a server is running; updatePlayersLabel shows it only while child is set.
        playersLabel.setForeground(FG2);
        playersLabel.setFont(playersLabel.getFont().deriveFont(Font.PLAIN, 12f));
        playersLabel.setVisible(false);

        JPanel status = new JPanel(new BorderLayout(8, 6));
        status.setBackground(BG);
        status.add(statusLabel, BorderLayout.NORTH);
        status.add(addressField, BorderLayout.CENTER);
        status.add(copyButton, BorderLayout.EAST);
        status.add(playersLabel, BorderLayout.SOUTH);
        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 2;
        c.insets = new Insets(8, 0, 0, 0);
        top.add(status, c);

        // Non-blocking notice. Hidden until there is something to show; a click
        // opens its link in the browser.
        noticeLabel = new JLabel(" ", SwingConstants.CENTER);
        // The label text uses the accent colour so the notice reads as clickable.
        noticeLabel.setForeground(ACCENT);
        noticeLabel.setFont(noticeLabel.getFont().deriveFont(Font.PLAIN, 12f));
        noticeLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        noticeLabel.setVisible(false);
        noticeLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Both client properties are set by showNotice. closeOnOpen is true only for the
                // update notice, which quits through onClose once the browser has opened.
                String url = (String) noticeLabel.getClientProperty("url");
                if (url == null) return;
                boolean opened = openInBrowser(url);
                if (opened && Boolean.TRUE.equals(noticeLabel.getClientProperty("closeOnOpen"))) {
                    quitForUpdate();
                }
            }
        });
        c.gridy = 7;
        c.insets = new Insets(6, 0, 0, 0);
        top.add(noticeLabel, c);

        // 18 rows by 84 columns sets the window's preferred size before pack().
        logArea = new JTextArea(18, 84);
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        logArea.setBackground(BG);
        logArea.setForeground(CONSOLE_FG);
        logArea.setCaretColor(ACCENT);
        logArea.setSelectionColor(new Color(0x2E3A22));
        logArea.setSelectedTextColor(FG1);
        logArea.setMargin(new Insets(10, 12, 10, 12));
        enableClipboard(logArea);
        JScrollPane scroll = new JScrollPane(logArea);
        scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, HAIRLINE));
        scroll.getViewport().setBackground(BG);

        commandField = new JTextField();
        styleText(commandField);
        // Enter in the field and the Send button share sendCommand.
        commandField.addActionListener(e -> sendCommand());
        AccentButton sendButton = new AccentButton("Send", PANEL, FG1);
        sendButton.addActionListener(e -> sendCommand());
        JPanel bottom = new JPanel(new BorderLayout(8, 0));
        bottom.setBackground(BG);
        bottom.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
        bottom.add(fieldLabel("Command"), BorderLayout.WEST);
        bottom.add(commandField, BorderLayout.CENTER);
        bottom.add(sendButton, BorderLayout.EAST);

        JPanel headerBar = new JPanel(new BorderLayout());
        headerBar.setBackground(BG);
        headerBar.add(header, BorderLayout.NORTH);
        headerBar.add(top, BorderLayout.CENTER);
        frame.getContentPane().add(headerBar, BorderLayout.NORTH);
        frame.getContentPane().add(scroll, BorderLayout.CENTER);
        frame.getContentPane().add(bottom, BorderLayout.SOUTH);

        // The minimum keeps the form usable when pack() shrinks the window after the address or
        // notice is hidden.
        frame.setMinimumSize(new Dimension(680, 560));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // The welcome message depends on whether a token was saved, matching the Pair button's
        // initial state.
        appendLog(paired
                ? "Welcome back. Pick your server jar and press Start (this computer is already paired)."
                : "Welcome to Self Hostd. Enter the pairing code from your Hostd panel, pick your server jar and press Start.");

        // A server pack that has never been installed has no jars yet: offer to
        // install it for the player instead of leaving them to read a terminal.
        if (jarBox.getItemCount() == 0) {
            // Only checked when no launch target was found, so an already installed pack never
            // triggers the install offer.
            String[] pack = serverPackInfo(Paths.get("."));
            if (pack != null) {
                offerServerPackInstall(pack);
            } else {
                appendLog("No server jar found in this folder. Put selfhostd-launcher.jar in the"
                        + " same folder as your server, or type the jar name above.");
            }
        }

        // Quiet update check + sustained-load burst nudge.
        startUpdateCheck();
        // Both timers run for the whole session; the sampler works whether or not the computer is
        // paired.
        startLoadSampling();

        // Already paired: resume the presence heartbeat (and address) automatically.
        String saved = props.getProperty("token", "");
        // With a saved token the heartbeat resumes at once, reporting "idle" until a server
        // starts.
        if (!saved.isEmpty()) {
            activeToken = saved;
            startHeartbeat();
        }
    }

    /** Open a URL in the default browser; returns false (with a log line) on failure. */
    private boolean openInBrowser(String url) {
        try {
            // Any failure, including a desktop without browse support, falls back to logging the
            // URL so the player can copy it.
            Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (Exception e) {
            appendLog("Open this in your browser: " + url);
            return false;
        }
    }

    /** Hand off to the browser download and quit so the player can install the new launcher. */
    private void quitForUpdate() {
        // Goes through onClose, so a running installer or server still triggers its confirmation;
        // if the player declines, the launcher stays open.
        appendLog("Opening the download in your browser. This launcher will now close so you can install the new version.");
        onClose();
    }

    /** Show the non-blocking notice bar with a message and a clickable target. */
    private void showNotice(final String text, final String url) {
        // Plain notices keep the launcher open after the link is opened.
        showNotice(text, url, false);
    }

    private void showNotice(final String text, final String url, final boolean closeOnOpen) {
        // May be called from background threads (update check), so all widget changes are queued
        // onto the event thread.
        SwingUtilities.invokeLater(() -> {
            noticeLabel.setText(text);
            noticeLabel.putClientProperty("url", url);
            noticeLabel.putClientProperty("closeOnOpen", closeOnOpen);
            noticeLabel.setVisible(true);
            // pack() resizes the window to fit the newly visible notice row.
            frame.pack();
        });
    }

    /**
     * Quiet background update check: fetch the published launcher version and, if it
     * differs from this build, show a one-line notice. Silent on any failure, and
     * re-checks hourly.
     */
    private void startUpdateCheck() {
        final String mine = launcherVersion();
        // A source build reports "dev" and never checks, neither now nor hourly.
        if ("dev".equals(mine)) return; // a source build has no version to compare
        runUpdateCheck(mine);
        // The first check runs immediately; the repeating Swing timer then schedules another every
        // hour for the rest of the session.
        new Timer(3_600_000, e -> runUpdateCheck(mine)).start(); // then hourly
    }

    private void runUpdateCheck(final String mine) {
        // The api setting is read on each run, so a changed panel address applies to the next
        // hourly check.
        final String api = props.getProperty("api", "https://panel.example");
        Thread t = new Thread(() -> {
            String version = ControlPlane.fetchText(api + "/downloads/selfhostd-launcher.version");
            if (version == null) return; // offline or no published version: stay silent
            version = version.trim();
            // Any published value 1 to 32 characters long that differs from this build's version
            // shows the notice; the comparison is plain string equality, not an ordering of
            // versions.
            if (version.length() > 0 && version.length() <= 32 && !version.equals(mine)) {
                showNotice("A newer launcher (" + version + ") is available. Click to download it; this window closes so you can install it.",
                        api + "/downloads/selfhostd-launcher.jar", true);
            }
        }, "selfhostd-update-check");
        // Daemon so a slow or hanging request never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /** Sample system CPU each 5s to drive the sustained-load burst nudge. */
    private void startLoadSampling() {
        new Timer(5_000, e -> {
            // Runs on the event thread every 5 seconds; a negative sample still updates
            // lastCpuLoad for telemetry but is not added to the window.
            double sample = systemCpuLoad();
            lastCpuLoad = sample;
            if (sample < 0) return;
            synchronized (cpuSamples) {
                // The window is capped at 24 samples (two minutes at 5 seconds each), dropping the
                // oldest.
                cpuSamples.addLast(sample);
                while (cpuSamples.size() > 24) cpuSamples.removeFirst(); // ~2 minutes @5s
                // The average is taken only while a server runs, the notice has not been shown yet
                // and the window is full, so a short spike right after start cannot trigger it.
                if (child == null || busyNoticeShown || cpuSamples.size() < 24) return; // sustained only
                double sum = 0;
                for (double v : cpuSamples) sum += v;
                double avg = sum / cpuSamples.size();
                // Strictly above 0.85: 24 samples averaging 0.90 show the notice, an average of
                // exactly 0.85 does not.
                if (avg > 0.85) {
                    busyNoticeShown = true; // once per session
                    appendLog("Your machine has been flat out for a while. Burst to cloud can " +
                            "run this world on Hostd hardware while it catches up.");
                    showNotice("Your machine looks busy. Click here to run this world on Hostd hardware instead.",
                            props.getProperty("api", "https://panel.example") + "/dashboard/self-hostd");
                }
            }
        }).start();
    }

    /** Library folders where each loader installs its per-version launch files, with its display name. */
    private static final String[][] MODPACK_LOADERS = {
            {"libraries/net/minecraftforge/forge", "Forge"},
            {"libraries/net/neoforged/neoforge", "NeoForge"},
            {"libraries/net/neoforged/forge", "NeoForge"},
    };

    /** Jar names that are installers to run, not servers (cannot be launched with -jar). */
    static boolean isInstallerJar(String name) {
        // Case-insensitive: "forge-1.20.1-47.2.0-installer.jar" and "Installer.JAR" both count,
        // while a name without ".jar" never does.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jar") && lower.contains("installer");
    }

    /** The loader's JVM argument file for this OS: unix_args.txt or win_args.txt. */
    static String modpackArgsFileName() {
        // Any os.name containing "win" picks the Windows argument file; every other OS uses the
        // unix one.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "win_args.txt" : "unix_args.txt";
    }

    /**
     * Reads a ServerPackCreator output folder: variables.txt names the loader, versions and
     * recommended Java, and a start.sh/start.bat/start.ps1 must be present. Returns
     * [loader, mcVersion, loaderVersion, fabricInstallerVersion, recommendedJava] or null if
     * the folder is not a server pack. All but the loader may be "".
     */
    static String[] serverPackInfo(Path dir) {
        Path vars = dir.resolve("variables.txt");
        // Both checks come first: a folder without variables.txt, or without any of the three
        // start scripts, is not treated as a pack and the file is never parsed.
        if (!Files.isRegularFile(vars)) return null;
        boolean hasStart = Files.isRegularFile(dir.resolve("start.sh"))
                || Files.isRegularFile(dir.resolve("start.bat"))
                || Files.isRegularFile(dir.resolve("start.ps1"));
        if (!hasStart) return null;
        String loader = null, mc = null, loaderVer = null, fabricInst = null, javaVer = null;
        try {
            for (String raw : Files.readAllLines(vars, StandardCharsets.UTF_8)) {
                int eq = raw.indexOf('=');
                // Skips lines without '=' and lines beginning with it, since both have no key.
                if (eq <= 0) continue;
                String key = raw.substring(0, eq).trim();
                String val = raw.substring(eq + 1).trim();
                // Quotes are removed only when both ends are quoted: MODLOADER="Forge" gives
                // Forge, while a value with only a leading quote keeps it.
                if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length() - 1);
                }
                // A key that repeats keeps its last value; unknown keys are ignored.
                if (key.equals("MODLOADER")) loader = val;
                else if (key.equals("MINECRAFT_VERSION")) mc = val;
                else if (key.equals("MODLOADER_VERSION")) loaderVer = val;
                else if (key.equals("FABRIC_INSTALLER_VERSION")) fabricInst = val;
                else if (key.equals("RECOMMENDED_JAVA_VERSION")) javaVer = val;
            }
        } catch (Exception ignored) {
            // Any read error treats the folder as not a pack rather than failing the caller.
            return null;
        }
        // The loader is the one required field; the other four come back as "" when absent, so
        // callers can index the array without null checks.
        if (loader == null || loader.isEmpty()) return null;
        return new String[]{loader, mc == null ? "" : mc, loaderVer == null ? "" : loaderVer,
                fabricInst == null ? "" : fabricInst, javaVer == null ? "" : javaVer};
    }

    private static boolean safePackToken(String s) {
        // Only letters, digits and . _ + - pass, so a version string can never add path segments,
        // query parts or spaces to the URLs built from it.
        return s != null && !s.isEmpty() && s.matches("[A-Za-z0-9._+-]+");
    }

    /**
     * The direct installer-jar URL for a loader, or null if it cannot be built safely
     * from the given versions.
     */
    static String serverPackInstallerUrl(String loader, String mc, String loaderVer, String fabricInst) {
        if ("Forge".equalsIgnoreCase(loader)) {
            // Example: mc 1.20.1 and loaderVer 47.2.0 give
            // .../forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar.
            if (!safePackToken(mc) || !safePackToken(loaderVer)) return null;
            return "https://files.minecraftforge.net/maven/net/minecraftforge/forge/" + mc + "-" + loaderVer
                    + "/forge-" + mc + "-" + loaderVer + "-installer.jar";
        }
        if ("NeoForge".equalsIgnoreCase(loader)) {
            // For NeoForge the Minecraft version is only compared against the two literals below
            // and never inserted into the URL, so only the loader version needs checking.
            if (!safePackToken(loaderVer)) return null;
            // 1.20 and 1.20.1 builds are published under the net.neoforged "forge" artifact.
            if ("1.20".equals(mc) || "1.20.1".equals(mc)) {
                return "https://maven.neoforged.net/releases/net/neoforged/forge/"
                        + mc + "-" + loaderVer + "/forge-" + mc + "-" + loaderVer + "-installer.jar";
            }
            // Example: loaderVer 21.1.77 gives
            // .../neoforge/21.1.77/neoforge-21.1.77-installer.jar.
            return "https://maven.neoforged.net/releases/net/neoforged/neoforge/" + loaderVer
                    + "/neoforge-" + loaderVer + "-installer.jar";
        }
        if ("Fabric".equalsIgnoreCase(loader)) {
            // Fabric's URL needs only the installer version; the Minecraft and loader versions are
            // passed on the installer's command line instead.
            if (!safePackToken(fabricInst)) return null;
            return "https://maven.fabricmc.net/net/fabricmc/fabric-installer/" + fabricInst
                    + "/fabric-installer-" + fabricInst + ".jar";
        }
        // Any other loader has no known installer URL, and the caller falls back to the manual
        // setup guide.
        return null;
    }

    /**
     * The installer command: Fabric runs `<installer.jar> server -mcversion X -loader Y
     * -downloadMinecraft`; Forge and NeoForge run `<installer.jar> --installServer`.
     */
    static List<String> serverPackInstallCommand(String loader, String mc, String loaderVer,
                                                 String installerJarName, String java) {
        // Each argument is its own list element and ProcessBuilder runs no shell, so the version
        // strings cannot be split or interpreted.
        List<String> cmd = new ArrayList<>();
        cmd.add(java);
        cmd.add("-jar");
        cmd.add(installerJarName);
        // Example for Fabric with mc 1.20.1 and loader 0.15.11: java -jar <jar> server -mcversion
        // 1.20.1 -loader 0.15.11 -downloadMinecraft.
        if ("Fabric".equalsIgnoreCase(loader)) {
            cmd.add("server");
            cmd.add("-mcversion");
            cmd.add(mc);
            cmd.add("-loader");
            cmd.add(loaderVer);
            cmd.add("-downloadMinecraft");
        } else {
            cmd.add("--installServer");
        }
        return cmd;
    }

    /**
     * The -Xmx its variables.txt JAVA_ARGS asks for, in GB, or -1 if it cannot be read.
     * Used to raise the RAM field to the pack's recommendation.
     */
    static int serverPackRamGb(Path dir) {
        try {
            Path vars = dir.resolve("variables.txt");
            for (String raw : Files.readAllLines(vars, StandardCharsets.UTF_8)) {
                // Only the first line starting with JAVA_ARGS that holds an -Xmx is used.
                if (!raw.trim().startsWith("JAVA_ARGS")) continue;
                Matcher m = Pattern.compile("-Xmx(\\d+)([GgMm])").matcher(raw);
                if (m.find()) {
                    int v = Integer.parseInt(m.group(1));
                    // Megabytes are rounded up to whole gigabytes with a floor of 1: -Xmx6G gives
                    // 6, -Xmx6144M gives 6, -Xmx1500m gives 2 and -Xmx512M gives 1.
                    return m.group(2).equalsIgnoreCase("g") ? v : Math.max(1, (v + 1023) / 1024);
                }
            }
        } catch (Exception ignored) {
        }
        // -1 (file missing, no JAVA_ARGS or no -Xmx) never raises the RAM field, since the caller
        // only raises it when this value is larger.
        return -1;
    }

    /**
     * Agree to the Minecraft EULA before first start: a missing eula.txt is written as
     * eula=true, an existing eula=false is flipped.
     */
    static void writeEulaAgreed(Path dir) throws IOException {
        Path eula = dir.resolve("eula.txt");
        // An existing file goes through acceptEula, which rewrites only the eula=false setting and
        // keeps the rest of the file.
        if (Files.exists(eula)) {
            acceptEula(dir);
            return;
        }
        Files.write(eula,
                ("#By changing the setting below to TRUE you are indicating your agreement to our EULA"
                        + " (https://aka.ms/MinecraftEULA).\neula=true\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Stream a URL to a file (the installer jar). Throws IOException with the HTTP status. */
    static void downloadFile(String url, Path dest) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect and 2 minutes per read, so a stalled download fails instead of
        // hanging the install thread.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(120_000);
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        // Only exactly 200 is accepted, checked before any bytes are read.
        if (code != 200) throw new IOException("download failed with HTTP " + code);
        try (InputStream in = conn.getInputStream();
             OutputStream out = Files.newOutputStream(dest)) {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) >= 0) out.write(buf, 0, read);
        }
    }

    /**
     * Labels of the installed modpacks in `dir`: loader version folders holding this
     * OS's argument file, as "<Loader> <version> (modpack)". Sorted.
     */
    static List<String> modpackTargets(Path dir) {
        // Example: libraries/net/minecraftforge/forge/1.20.1-47.2.0/unix_args.txt becomes "Forge
        // 1.20.1-47.2.0 (modpack)"; a version folder without this OS's args file is not listed.
        List<String> targets = new ArrayList<>();
        String args = modpackArgsFileName();
        for (String[] loader : MODPACK_LOADERS) {
            Path base = dir.resolve(loader[0]);
            // A loader whose library folder is absent contributes nothing; a folder that cannot be
            // listed is skipped too.
            if (!Files.isDirectory(base)) continue;
            try (DirectoryStream<Path> packs = Files.newDirectoryStream(base)) {
                for (Path pack : packs) {
                    if (Files.isRegularFile(pack.resolve(args))) {
                        targets.add(loader[1] + " " + pack.getFileName() + " (modpack)");
                    }
                }
            } catch (IOException ignored) {
            }
        }
        // Plain string order, so every "Forge ..." label comes before every "NeoForge ...".
        Collections.sort(targets);
        return targets;
    }

    /**
     * Path, relative to the server folder, of the argument file behind a modpack
     * label from modpackTargets, or null if the label is not one of them. The pack
     * name must be a bare directory name before it is used as a path segment, so a
     * typed label can never point the launch anywhere else.
     */
    static String modpackArgsFile(Path dir, String target) {
        for (String[] loader : MODPACK_LOADERS) {
            // Example: "Forge 1.20.1-47.2.0 (modpack)" maps to
            // libraries/net/minecraftforge/forge/1.20.1-47.2.0/unix_args.txt on non-Windows
            // systems.
            String prefix = loader[1] + " ";
            String suffix = " (modpack)";
            if (!target.startsWith(prefix) || !target.endsWith(suffix)) continue;
            String name = target.substring(prefix.length(), target.length() - suffix.length());
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) continue;
            // A NeoForge label is tried under both neoforged folders in table order, and the first
            // folder holding the args file wins.
            if (Files.isRegularFile(dir.resolve(loader[0]).resolve(name).resolve(modpackArgsFileName()))) {
                // Built with '/' separators; the result is used as an "@file" argument and
                // resolved by the JVM against the working directory.
                return loader[0] + "/" + name + "/" + modpackArgsFileName();
            }
        }
        return null;
    }

    /**
     * Launch targets detected in `dir`: modpacks first, then loader jars, then known
     * server jars, then any other jar, and installers last. The launcher's own jar is
     * left out.
     */
    static String[] launchTargets(Path dir) {
        // Modpacks come first so that, after an install, the first entry picked by onInstallerExit
        // or runServerPackInstall is the installed pack.
        List<String> out = new ArrayList<>(modpackTargets(dir));
        List<String> loaderJars = new ArrayList<>();
        List<String> serverJars = new ArrayList<>();
        List<String> otherJars = new ArrayList<>();
        List<String> installerJars = new ArrayList<>();
        // Only the top level of the folder is scanned, and only names matching *.jar.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "*.jar")) {
            for (Path jarPath : jars) {
                String name = jarPath.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                // The "selfhostd" prefix leaves out this launcher's own jar and also the temporary
                // selfhostd-pack-installer.jar.
                if (lower.startsWith("selfhostd")) continue;
                // Installers are tested first, so "forge-1.20.1-47.2.0-installer.jar" goes to the
                // installer group, not the loader group.
                if (isInstallerJar(name)) {
                    installerJars.add(name);
                } else if (lower.startsWith("forge") || lower.startsWith("neoforge")
                        || lower.startsWith("fabric-server")) {
                    loaderJars.add(name);
                } else if (lower.equals("server.jar") || lower.startsWith("paper") || lower.startsWith("purpur")
                        || lower.startsWith("spigot") || lower.startsWith("minecraft_server")) {
                    serverJars.add(name);
                } else {
                    otherJars.add(name);
                }
            }
        } catch (IOException ignored) {
        }
        out.addAll(loaderJars);
        out.addAll(serverJars);
        out.addAll(otherJars);
        out.addAll(installerJars);
        // Within each group the order is whatever the directory stream returns.
        return out.toArray(new String[0]);
    }

    private void start() {
        // Runs on the event thread and returns early at each check below: restore, target,
        // installer, modpack files, pairing, Java, folder lock and RAM. Only after all of them are
        // settings saved and the process spawned.
        if (restoring) {
            appendLog("[restore] the world is being replaced; start the server once the restore is done.");
            return;
        }
        // A typed code is read here as well as by the Pair button, so pressing Start with six
        // digits entered pairs first.
        String code = pairCodeField.getText().trim().replaceAll("[^0-9]", "");
        String token = props.getProperty("token", "");
        Object selected = jarBox.getSelectedItem();
        String target = selected == null ? "" : selected.toString().trim();
        // The spinner model holds Integers, so this cast always succeeds.
        int ramGb = (Integer) ramSpinner.getValue();
        if (target.isEmpty()) {
            JOptionPane.showMessageDialog(frame, "Choose the server jar to run.", "Self Hostd",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (isInstallerJar(target)) {
            // Picking an installer never launches a server; offerInstall runs it and starts the
            // result when it finishes.
            offerInstall(target);
            return;
        }
        String argsFile = modpackArgsFile(Paths.get("."), target);
        // A label that looks like a modpack but has no args file is refused here; without this
        // check it would be launched with -jar and the label as the jar name.
        if (target.endsWith("(modpack)") && argsFile == null) {
            JOptionPane.showMessageDialog(frame,
                    "The files for " + target
                            + " are no longer in this folder.\nPick another server entry, or run the pack's installer again.",
                    "Self Hostd", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A code is only required when no token is saved; six digits always re-pair, even on an
        // already paired computer.
        if (code.length() != 6 && token.isEmpty()) {
            JOptionPane.showMessageDialog(frame, "Enter the 6-digit pairing code from your Hostd panel.",
                    "Self Hostd", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (code.length() == 6) {
            // Pairing runs synchronously on the calling thread. On failure it has already shown
            // its dialog, so start simply stops.
            if (!pairWithCode(code)) return;
            token = props.getProperty("token", "");
        }

        // Check the configured Java against what this server needs, once per session.
        int packJava = packRecommendedJava(Paths.get("."));
        // The pack's own recommendation wins over the guess from the name: "Forge 1.20.1-47.2.0
        // (modpack)" alone maps to 17.
        int wantedJava = packJava > 0 ? packJava : requiredJavaForMc(target);
        if (wantedJava > 0 && !javaPromptShown) {
            String javaPath = props.getProperty("javaPath", "java");
            // 0 means the configured Java could not be run or its version not parsed.
            int currentJava = javaMajorOf(javaPath);
            // The default "java" is never reset, so only a stale custom path is dropped and saved.
            if (currentJava == 0 && !"java".equals(javaPath)) {
                appendLog("The saved Java at " + javaPath + " is gone, so this server is back on the system Java.");
                props.setProperty("javaPath", "java");
                saveProps();
                currentJava = javaMajorOf("java");
            }
            // Modpacks also break on a newer Java than they were built for.
            boolean exactJava = target.endsWith("(modpack)") || packJava > 0;
            // Example with wanted 17: current 8 always prompts; current 21 prompts only for a
            // modpack or a pack recommendation; current 0 skips the check entirely.
            if (currentJava > 0 && (currentJava < wantedJava || currentJava > wantedJava && exactJava)) {
                // Set before asking, so declining does not ask again on the next Start;
                // offerJavaDownload clears it when the player goes to download Java.
                javaPromptShown = true;
                String found = findJavaBinary(wantedJava);
                if (found != null) {
                    if (JOptionPane.showConfirmDialog(frame,
                            "This server wants Java " + wantedJava + ", but it is set to run with Java " + currentJava
                                    + ".\nThe right Java is already on this computer:\n" + found
                                    + "\n\nUse it for this server?",
                            "Java version", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        props.setProperty("javaPath", found);
                        saveProps();
                        appendLog("This server will use " + found + " from now on.");
                    }
                } else if (offerJavaDownload(wantedJava, currentJava,
                        "This server wants Java " + wantedJava + ", but it is set to run with Java " + currentJava + ".")) {
                    return;
                }
            }
        }

        // Taken only after every check that can return early, so none of them needs to release it;
        // the two later failure paths do release it.
        if (!acquireFolderLock()) {
            JOptionPane.showMessageDialog(frame,
                    "Another Self Hostd launcher is already running this folder.\nClose the other window first, then start again.",
                    "Self Hostd", JOptionPane.WARNING_MESSAGE);
            return;
        }
        long totalMb = totalSystemRamMb();
        // Warns above three quarters of physical RAM: with 16,384MB the limit is 12,288MB, so 12GB
        // starts quietly and 13GB asks. ramGb * 1024L is done in long arithmetic.
        if (totalMb > 0 && ramGb * 1024L > totalMb * 3 / 4
                && JOptionPane.showConfirmDialog(frame,
                "Your machine has " + (totalMb / 1024) + "GB in total. Giving " + ramGb
                        + "GB to Minecraft leaves too little for the rest of your computer,\nwhich usually causes lag rather than fixing it. Start anyway?",
                "Self Hostd", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            releaseFolderLock();
            return;
        }

        // Snapshots of the values that heartbeat telemetry reports for this run.
        activeToken = token;
        allocRamGb = ramGb;
        aikarActive = aikarBox.isSelected();
        telemetry.reset();
        // The flavour comes from the label or jar name, e.g. "Paper-1.21.jar" reports "paper".
        telemetry.setFlavor(flavorForTarget(target));
        // Saved before spawning, so onChildExit, restarts and burst conversion read the target
        // that was actually launched.
        props.setProperty("serverJar", target);
        props.setProperty("ramGb", String.valueOf(ramGb));
        props.setProperty("autoRestart", String.valueOf(autoRestartBox.isSelected()));
        props.setProperty("aikarFlags", String.valueOf(aikarActive));
        saveProps();
        updatePlayersLabel();

        // Move to a free port when the configured one is taken; the relay hides the change.
        int configuredPort = readConfiguredPort();
        // Example: 25565 in use makes the server take a free port such as 54321 through --port,
        // and the tunnel points there; the saved server.properties is left as it is.
        int port = configuredPort;
        if (!isPortFree(configuredPort)) {
            int freePort = findFreePort();
            if (freePort > 0) {
                port = freePort;
                appendLog("Port " + configuredPort + " is busy on this machine, so this server will use "
                        + freePort + " instead. Friends still join by your address, nothing changes for them.");
            } else {
                appendLog("Port " + configuredPort
                        + " is busy and no free port could be found; the server may fail to start.");
            }
        }
        currentLocalPort = port;

        List<String> cmd = new ArrayList<>();
        cmd.add(props.getProperty("javaPath", "java"));
        // user_jvm_args.txt is only passed for modpack launches, placed ahead of -Xmx; HotSpot
        // uses the last -Xmx it sees, so the RAM field takes precedence over a heap size in that
        // file.
        if (argsFile != null && Files.isRegularFile(Paths.get("user_jvm_args.txt"))) {
            cmd.add("@user_jvm_args.txt");
        }
        cmd.add("-Xmx" + ramGb + "G");
        if (aikarActive) {
            // A minimum heap equal to the maximum is added only together with the tuned flags,
            // whose AlwaysPreTouch commits the whole heap at start.
            cmd.add("-Xms" + ramGb + "G");
            cmd.addAll(aikarFlags(ramGb));
        }
        if (argsFile != null) {
            // Example: "@libraries/net/minecraftforge/forge/1.20.1-47.2.0/unix_args.txt" makes the
            // JVM read its remaining arguments, main class included, from that file.
            cmd.add("@" + argsFile);
        } else {
            cmd.add("-jar");
            cmd.add(target);
        }
        // Placed after the jar or args file so it reaches the server as a program argument, not
        // the JVM.
        cmd.add("nogui");
        // --port is added only when the port moved, so normally server.properties decides the
        // port.
        if (port != configuredPort) {
            cmd.add("--port");
            cmd.add(String.valueOf(port));
        }
        // The "Starting: " prefix is the marker explainJavaMismatch searches for to isolate the
        // latest run's output.
        appendLog("Starting: " + String.join(" ", cmd));
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // Merging stderr into stdout lets a single pump thread read both, so JVM errors such
            // as a class file version failure reach the log and the crash explainers.
            builder.redirectErrorStream(true);
            child = builder.start();
        } catch (IOException e) {
            // A spawn failure, such as a Java path that does not exist, undoes the folder lock and
            // restores the Start button before returning.
            appendLog("Could not start the server: " + e.getMessage());
            child = null;
            lifecycle = null;
            releaseFolderLock();
            startButton.setText("Start server");
            startButton.setColours(ACCENT, ON_ACCENT);
            startButton.setEnabled(true);
            return;
        }
        // Registered only once a child exists, and at most once per JVM.
        ensureShutdownHook();
        childStdin = child.getOutputStream();
        // The pump thread is handed to the exit watcher so the final lines are read before
        // onChildExit explains the exit.
        watchChildExit(child, pumpChildOutput(child.getInputStream()));

        String relay = props.getProperty("relay", "relay.example:7843");
        String relayHost = relay;
        int relayPort = 7843;
        // Split at the last colon: a value without one uses the whole string as host and port
        // 7843; a non-numeric port throws here.
        int colon = relay.lastIndexOf(':');
        if (colon > 0) {
            relayHost = relay.substring(0, colon);
            relayPort = Integer.parseInt(relay.substring(colon + 1));
        }
        String localPortOverride = props.getProperty("localPort", "");
        // A pinned localPort overrides the detected port, and followBoundPort then ignores the
        // server's reported port.
        int tunnelPort = localPortOverride.isEmpty() ? currentLocalPort : Integer.parseInt(localPortOverride);
        boolean insecure = Boolean.parseBoolean(props.getProperty("insecure", "false"));
        tunnel = new Tunnel(relayHost, relayPort, token, tunnelPort, insecure, new Tunnel.Listener() {
            @Override
            public void status(String state, String detail) {
                // The listener is called from the tunnel thread, so the status change is moved
                // onto the event thread.
                SwingUtilities.invokeLater(() -> onTunnelStatus(state, detail));
            }
        });
        Thread t = new Thread(tunnel, "selfhostd-tunnel");
        t.setDaemon(true);
        t.start();
        // Restarting the heartbeat creates a fresh ControlPlane from the current api setting and
        // fires the first beat after one second, reporting the new server's state.
        startHeartbeat();

        // Clears any phase so the heartbeat reports the tunnel state instead of "installing" or
        // "restarting".
        lifecycle = null;
        restartAfterExit = false;
        startButton.setText("Stop server");
        startButton.setColours(PANEL, ERR);
        startButton.setEnabled(true);
        setStatus("Starting...", WARN);
        // The old address is hidden until the tunnel reports "up" with the new one.
        setAddress(null);
    }

    /** Offer to run an installer jar with --installServer, then start the server it installs. */
    private void offerInstall(String jarName) {
        // Does nothing, without telling the player, while a server, an installer or any lifecycle
        // phase is active.
        if (child != null || installer != null || lifecycle != null) return;
        if (JOptionPane.showConfirmDialog(frame,
                jarName
                        + " is the installer that downloads the server files;\nit is not the server itself, so it cannot be run directly.\n\nRun the install now? It can take a few minutes, and the server\nwill start on its own once it finishes.",
                "This is an installer, not a server", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // While "installing", the heartbeat reports that state and the panel's stop and restart
        // commands are ignored.
        lifecycle = "installing";
        startButton.setText("Installing...");
        startButton.setEnabled(false);
        setStatus("Installing server files...", WARN);
        List<String> cmd = new ArrayList<>();
        cmd.add(props.getProperty("javaPath", "java"));
        cmd.add("-jar");
        cmd.add(jarName);
        // The same --installServer command is used whatever the installer jar is.
        cmd.add("--installServer");
        appendLog("Running the installer: " + String.join(" ", cmd));
        Process p;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            p = builder.start();
        } catch (IOException e) {
            appendLog("Could not run the installer: " + e.getMessage());
            lifecycle = null;
            startButton.setText("Start server");
            startButton.setColours(ACCENT, ON_ACCENT);
            startButton.setEnabled(true);
            setStatus("Offline", FG2);
            return;
        }
        // Published only after a successful spawn, so onClose can find it and destroy it.
        installer = p;
        Thread t = new Thread(() -> {
            try {
                // Output is read to end of stream before waitFor, so the installer never blocks on
                // a full pipe.
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(),
                        StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) appendLog(line);
            } catch (IOException ignored) {
            }
            int exitCode;
            try {
                exitCode = p.waitFor();
            } catch (InterruptedException e) {
                // An interrupted wait returns without onInstallerExit, leaving installer and
                // lifecycle set.
                return;
            }
            // The exit handling touches widgets and may call start(), so it is queued onto the
            // event thread.
            SwingUtilities.invokeLater(() -> onInstallerExit(exitCode));
        }, "selfhostd-install");
        t.setDaemon(true);
        t.start();
    }

    private void onInstallerExit(int exitCode) {
        // The UI is reset before the exit code is checked, so a failed install still leaves a
        // usable Start button.
        installer = null;
        lifecycle = null;
        startButton.setText("Start server");
        startButton.setColours(ACCENT, ON_ACCENT);
        startButton.setEnabled(true);
        setStatus("Offline", FG2);
        if (exitCode != 0) {
            appendLog("The installer failed with exit code " + exitCode + ". The lines above say why.");
            return;
        }
        String[] targets = launchTargets(Paths.get("."));
        // A fresh scan replaces the list, since the install created new jars or modpack folders.
        jarBox.setModel(new DefaultComboBoxModel<>(targets));
        String server = null;
        // The first non-installer entry is taken; modpacks are listed first, so an installed pack
        // wins over loose jars.
        for (String target : targets) {
            if (!isInstallerJar(target)) {
                server = target;
                break;
            }
        }
        if (server == null) {
            appendLog("The install finished but no server entry appeared. Pick the server above and press Start.");
            return;
        }
        jarBox.setSelectedItem(server);
        appendLog("Install finished. Starting " + server + "...");
        // start() still runs every check, so a Java or RAM prompt can stop it here too.
        start();
    }

    private void startHeartbeat() {
        // Stopping first keeps at most one timer alive, so repeated pairings or starts never
        // double the beat rate.
        stopHeartbeat();
        ControlPlane plane = new ControlPlane(props.getProperty("api", "https://panel.example"));
        // The timer fires on the event thread, and each tick hands the network work to a new
        // thread; doHeartbeat's busy flag drops a tick while the previous beat is still in flight.
        heartbeatTimer = new Timer(8_000, e -> {
            String token = activeToken;
            if (token == null) return;
            String phase = lifecycle;
            // Priority is phase first, then the tunnel state while a server runs, then "idle": a
            // running server with the tunnel up reports "up", while stopping reports "stopping".
            String state = phase != null ? phase : child != null ? tunnelState : "idle";
            new Thread(() -> doHeartbeat(plane, token, state), "selfhostd-heartbeat").start();
        });
        // The first beat goes out one second after start or pairing instead of waiting a full
        // period.
        heartbeatTimer.setInitialDelay(1_000);
        heartbeatTimer.start();
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.stop();
            heartbeatTimer = null;
        }
    }

    /** Report a state change right away, retrying briefly while another beat is in flight. */
    private void sendImmediateBeat(String token, String state) {
        // Up to five attempts 500ms apart, about 2.5 seconds, to get past a beat already in
        // flight; if all five are busy the next timer tick reports the state instead.
        String api = props.getProperty("api", "https://panel.example");
        Thread t = new Thread(() -> {
            ControlPlane plane = new ControlPlane(api);
            for (int attempt = 0; attempt < 5; attempt++) {
                if (doHeartbeat(plane, token, state)) return;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "selfhostd-beat-now");
        t.setDaemon(true);
        t.start();
    }

    /** One heartbeat; false only when another beat is already in flight. */
    private boolean doHeartbeat(ControlPlane plane, String token, String state) {
        // Only one beat runs at a time; a busy flag makes this return false immediately instead of
        // waiting.
        if (!beatBusy.compareAndSet(false, true)) return false;
        try {
            List<String> lines = new ArrayList<>();
            // At most 200 console lines per beat; the rest stay queued for the next beat, and the
            // pump caps the queue at 1000.
            while (lines.size() < 200) {
                String line = consoleOutbox.poll();
                if (line == null) break;
                lines.add(line);
            }
            List<String> acks;
            // Snapshot-and-clear under the list's lock, so acks added by another thread during the
            // copy are not lost.
            synchronized (pendingAcks) {
                acks = new ArrayList<>(pendingAcks);
                pendingAcks.clear();
            }
            ControlPlane.Beat beat = plane.beat(token, state, lines, acks, buildInfoJson());
            // A null beat puts the acks back for the next try and resets the rejection count.
            if (beat == null) {
                pendingAcks.addAll(acks);
                rejectedBeats = 0;
                return true;
            }
            // A deleted server ends the link at once, with no retries.
            if (beat.gone) {
                onServerDeleted();
                return true;
            }
            // An UNKNOWN failure never counts towards rejection: acks are kept and the beat is
            // retried on the next tick.
            if (ControlPlane.Beat.UNKNOWN.equals(beat.failure)) {
                pendingAcks.addAll(acks);
                rejectedBeats = 0;
                if (!unknownBeatLogged) {
                    unknownBeatLogged = true;
                    appendLog("The panel does not recognise this launcher right now; retrying.");
                }
                return true;
            }
            // Other failures count: fail, fail, success starts again from zero, while three in a
            // row drop the token. On that third failure the acks are not put back, since the link
            // is gone.
            if (beat.failure != null) {
                rejectedBeats++;
                if (rejectedBeats >= 3) {
                    rejectedBeats = 0;
                    onTokenRejected();
                    return true;
                }
                pendingAcks.addAll(acks);
                return true;
            }
            rejectedBeats = 0;
            unknownBeatLogged = false;
            // A changed token is adopted at once and saved, and passed to the tunnel so it keeps
            // working without a reconnect.
            if (beat.refreshedToken != null && !beat.refreshedToken.equals(activeToken)) {
                activeToken = beat.refreshedToken;
                props.setProperty("token", beat.refreshedToken);
                saveProps();
                appendLog("Your Hostd panel refreshed this launcher's token.");
                Tunnel current = tunnel;
                if (current != null) current.retoken(beat.refreshedToken);
            }
            // Commands run on this heartbeat thread, in order, and each id is acked on the next
            // beat. Commands that touch widgets hop to the event thread themselves.
            for (ControlPlane.Command command : beat.commands) {
                executeCommand(command);
                pendingAcks.add(command.id);
            }
            // The panel sets the beat interval with a floor of 3 seconds: intervalSeconds 0 gives
            // 3000ms, 15 gives 15000ms. The timer is changed on the event thread, and only when
            // the value differs.
            int interval = Math.max(3, beat.intervalSeconds) * 1000;
            SwingUtilities.invokeLater(() -> {
                if (heartbeatTimer != null && heartbeatTimer.getDelay() != interval) {
                    heartbeatTimer.setDelay(interval);
                }
            });
            return true;
        } finally {
            // Released in every path, including exceptions from the network call.
            beatBusy.set(false);
        }
    }

    private String buildInfoJson() {
        // RAM is reported in megabytes: an 8GB allocation is sent as 8192.
        return telemetry.infoJson(allocRamGb * 1024, lastCpuLoad, aikarActive);
    }

    private void onServerDeleted() {
        disconnectPanel("This server was removed in your Hostd panel, so its address has been disconnected.",
                "Your local server is still running. To get a new address, create a server in the panel and enter its pairing code here.",
                "Removed in your panel: enter a new pairing code");
    }

    private void onTokenRejected() {
        disconnectPanel("The panel rejected this launcher's token (it may have expired), so its address has been disconnected.",
                "Your local server is still running. Generate a new pairing code in the panel and enter it here to reconnect.",
                "Token rejected: enter a new pairing code");
    }

    /** Forget the token and drop the relay; the local server keeps running. */
    private void disconnectPanel(String reason, String advice, String status) {
        // The local server is left running; only the token, heartbeat and relay are dropped.
        // Pairing again through adoptPairing restores all three.
        activeToken = null;
        props.remove("token");
        // The token is removed from the saved settings, so a relaunch also starts unpaired.
        saveProps();
        stopHeartbeat();
        if (tunnel != null) {
            tunnel.shutdown();
            tunnel = null;
        }
        tunnelState = "down";
        appendLog(reason);
        appendLog(advice);
        // Called from the heartbeat thread, so widget updates are queued onto the event thread.
        SwingUtilities.invokeLater(() -> {
            setStatus(status, ERR);
            setAddress(null);
        });
    }

    private void executeCommand(ControlPlane.Command command) {
        // Command kinds not handled below are ignored, yet their ids are still acknowledged by
        // doHeartbeat.
        if (command.kind.equals("console")) {
            if (command.arg != null && !command.arg.isEmpty()) {
                // Sent only when non-empty; with no server running the write is skipped, yet the
                // line is still logged.
                sendRaw(command.arg);
                appendLog("[panel] > " + command.arg);
            }
        } else if (command.kind.equals("stop")) {
            // A stop during install, stop or restart is ignored so two phases never overlap.
            if (lifecycle != null) {
                appendLog("[panel] stop ignored, already " + lifecycle);
            } else if ("burst".equals(command.arg)) {
                appendLog("[burst] handing this world over to Hostd hardware, stopping the local server...");
                SwingUtilities.invokeLater(() -> {
                    if (child == null) {
                        props.setProperty("burstHandoffAt", String.valueOf(System.currentTimeMillis()));
                        saveProps();
                    } else {
                        burstHandoff = true;
                        stop();
                    }
                });
            } else {
                appendLog("[panel] stop requested");
                // Queued onto the event thread because stop() touches widgets.
                SwingUtilities.invokeLater(this::stop);
            }
        } else if (command.kind.equals("sync")) {
            // Sync, backup and restore each start their own threads, so the heartbeat thread is
            // not held up by transfers.
            runSync(command);
        } else if (command.kind.equals("restart")) {
            if (lifecycle != null) {
                appendLog("[panel] restart ignored, already " + lifecycle);
            } else {
                appendLog("[panel] restart requested");
                SwingUtilities.invokeLater(this::restartFromPanel);
            }
        } else if (command.kind.equals("backup")) {
            runBackup(command.arg);
        } else if (command.kind.equals("restore")) {
            runRestore(command.arg);
        }
    }

    /** Zip the world and upload it off-site through the panel. */
    private void runBackup(String kind) {
        // Backups need a token; without one the command is dropped silently.
        String token = activeToken;
        if (token == null) return;
        // Shares one busy flag with restores, so a backup never zips a world that is being
        // replaced.
        if (!backupBusy.compareAndSet(false, true)) {
            appendLog("[backup] a backup or restore is already running, skipping this one.");
            return;
        }
        String api = props.getProperty("api", "https://panel.example");
        new Thread(() -> {
            try {
                // The early return still passes through the outer finally, which frees the busy
                // flag.
                if (Backups.worldDirs(new File(".")).isEmpty()) {
                    appendLog("[backup] skipped: this server has not created a world yet, so there is nothing to back up.");
                    return;
                }
                appendLog("[backup] starting a world backup...");
                Backups backups = new Backups(new Backups.Log() {
                    @Override
                    public void line(String line) {
                        appendLog(line);
                    }
                });
                File zip = backups.zipWorld(new File("."));
                try {
                    ControlPlane plane = new ControlPlane(api);
                    // The second element is where the zip is uploaded, and the first identifies
                    // the backup when it is reported complete. "scheduled" is used when the
                    // command carries no kind.
                    String[] upload = plane.backupStart(token, kind != null ? kind : "scheduled");
                    long size = backups.upload(upload[1], zip);
                    plane.backupComplete(token, upload[0], size);
                } finally {
                    // The temporary zip is deleted whether the upload succeeded or failed.
                    zip.delete();
                }
                appendLog("[backup] uploaded and saved off-site.");
            } catch (Exception e) {
                appendLog("[backup] failed: " + e.getMessage());
            } finally {
                backupBusy.set(false);
            }
        }, "selfhostd-backup").start();
    }

    /** A switch to Paper that comes with a burst world bursted as Paper. */
    private static final class PaperConvert {
        /**
         * The Minecraft version is used only in log text; the URL and file name decide what is
         * downloaded and launched.
         */
        final String mcVersion;
        final String jarUrl;
        final String jarName;

        PaperConvert(String mcVersion, String jarUrl, String jarName) {
            this.mcVersion = mcVersion;
            this.jarUrl = jarUrl;
            this.jarName = jarName;
        }
    }

    private void runRestore(String backupId) {
        runRestore(backupId, false, null);
    }

    private void runRestore(String backupId, boolean startAfterward) {
        runRestore(backupId, startAfterward, null);
    }

    /** Replace the world with a panel backup, stopping the server first if it runs. */
    private void runRestore(String backupId, boolean startAfterward, PaperConvert convert) {
        // Requires both a token and a backup id; otherwise it returns before taking the busy flag.
        String token = activeToken;
        if (token == null || backupId == null) return;
        if (!backupBusy.compareAndSet(false, true)) {
            appendLog("[restore] a backup or restore is already running, skipping this one.");
            return;
        }
        // While set, start() refuses, so no auto-restart or Start press runs a server on a
        // half-replaced world.
        restoring = true;
        String api = props.getProperty("api", "https://panel.example");
        appendLog("[restore] preparing to restore a backup...");
        // Captured before the server is stopped, so it is started again after the restore.
        boolean wasRunning = child != null;
        Runnable doRestore = () -> {
            try {
                ControlPlane plane = new ControlPlane(api);
                Backups backups = new Backups(new Backups.Log() {
                    @Override
                    public void line(String line) {
                        appendLog(line);
                    }
                });
                // The download URL is requested from the panel for this backup id; the downloaded
                // zip is deleted after restoring, whether or not that succeeded.
                File zip = backups.download(plane.backupRestoreUrl(token, backupId));
                try {
                    backups.restore(new File("."), zip);
                } finally {
                    zip.delete();
                }
                appendLog("[restore] done. Your world has been replaced with the backup.");
                // The Paper switch runs only after a successful restore, and its own failure is
                // logged without undoing the restore.
                if (convert != null) applyPaperConversion(convert);
                restoring = false; // here, not only below: the start queued next must not be refused
                // Starts when the server was running before or the caller asked for it; the child
                // check avoids a second start if something else already started one.
                if (wasRunning || startAfterward) {
                    SwingUtilities.invokeLater(() -> {
                        if (child == null) start();
                    });
                }
            } catch (Exception e) {
                appendLog("[restore] failed: " + e.getMessage() + " (your current world was left untouched)");
            } finally {
                restoring = false;
                backupBusy.set(false);
            }
        };
        // A running server is stopped with a console "stop" and no lifecycle phase; its exit is
        // then handled by onChildExit like any exit, while restoring keeps any start from there
        // refused.
        if (wasRunning) {
            appendLog("[restore] stopping the server first...");
            sendRaw("stop");
            new Thread(() -> {
                Process p = child;
                // If the server exited before this thread read child, the restore simply goes
                // ahead.
                if (p != null) {
                    // The world is replaced only once the server is gone, as a slow stop is ended by force.
                    escalateStop(p);
                    try {
                        p.waitFor();
                    } catch (InterruptedException ignored) {
                    }
                }
                // The restore then runs on this same thread, after the old server has ended.
                doRestore.run();
            }, "selfhostd-restore").start();
        } else {
            new Thread(doRestore, "selfhostd-restore").start();
        }
    }

    /** Bring a finished burst's world back, asking first if the local world changed since. */
    private void runSync(ControlPlane.Command command) {
        String backupId = command.arg;
        // The command's argument is the backup id of the burst world; without one nothing happens.
        if (backupId == null || backupId.isEmpty()) return;
        PaperConvert convert = paperConvertFor(command);
        appendLog("[burst] your burst has finished; bringing its world back to this computer...");
        if (convert != null) {
            appendLog("[burst] this world was bursted as Paper, so this computer will switch to Paper "
                    + convert.mcVersion + " to match.");
        }
        // Only with no server running and no world changed since the handoff is the burst world
        // applied without asking; otherwise the player decides in a dialog on the event thread.
        if (child == null && localWorldUntouchedSinceHandoff()) {
            applyBurstWorld(backupId, convert);
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (JOptionPane.showConfirmDialog(frame,
                    "Your burst has finished and its world is ready to come back to this computer.\nThe world here has changed since the burst started, so applying it will\nreplace those local changes.\n\nApply the burst world now?",
                    "Burst finished", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                applyBurstWorld(backupId, convert);
            } else {
                appendLog("[burst] kept the world on this computer. The burst world is saved in your panel backups.");
            }
        });
    }

    /** The Paper switch a sync asks for, or null when none is needed or it is unusable. */
    private PaperConvert paperConvertFor(ControlPlane.Command command) {
        // A switch is made only for a burst that ran as Paper, with a download URL given.
        if (command.flavor == null || !command.flavor.equals("paper")) return null;
        if (command.jarUrl == null || command.jarUrl.isEmpty()) return null;
        String current = flavorForTarget(props.getProperty("serverJar", ""));
        // A local server that already runs Paper or a Paper-compatible flavour keeps its jar.
        if (current.equals("paper") || current.equals("purpur") || current.equals("spigot")) return null;
        // Slashes and backslashes are removed so the jar lands in the server folder:
        // "dir/paper-1.21.jar" becomes "dirpaper-1.21.jar". The fallback name uses the command's
        // Minecraft version, e.g. "paper-1.21.jar".
        String jarName = (command.jarName != null && !command.jarName.isEmpty() ? command.jarName
                : "paper-" + command.mcVersion + ".jar").replaceAll("[\\\\/]", "").trim();
        if (jarName.isEmpty() || !jarName.toLowerCase(Locale.ROOT).endsWith(".jar")) return null;
        return new PaperConvert(command.mcVersion, command.jarUrl, jarName);
    }

    private void applyPaperConversion(PaperConvert convert) {
        try {
            File jar = new File(convert.jarName);
            // A jar already present under that name is reused without downloading.
            if (!jar.exists()) {
                appendLog("[burst] downloading Paper " + convert.mcVersion + " (" + convert.jarName + ")...");
                downloadTo(convert.jarUrl, jar);
            }
            String previous = props.getProperty("serverJar", "");
            props.setProperty("serverJar", convert.jarName);
            // The old choice is remembered only when there was one and it differs, so switching
            // twice does not overwrite it with the Paper jar.
            if (!previous.isEmpty() && !previous.equals(convert.jarName)) {
                props.setProperty("previousServerJar", previous);
            }
            saveProps();
            // The combo is rebuilt on the event thread so the new jar is listed and selected
            // before the restore queues start().
            SwingUtilities.invokeLater(() -> {
                jarBox.setModel(new DefaultComboBoxModel<>(launchTargets(Paths.get("."))));
                jarBox.setSelectedItem(convert.jarName);
            });
            appendLog("[burst] this computer now runs Paper " + convert.mcVersion
                    + ". Your previous server is still here" + (previous.isEmpty() ? "" : " (" + previous + ")")
                    + " if you want to switch back.");
        } catch (Exception e) {
            appendLog("[burst] could not switch to Paper (" + e.getMessage()
                    + "); keeping your current server. The world was still restored.");
        }
    }

    /** Download to a .part file beside the target, then move it into place. */
    private static void downloadTo(String url, File dest) throws IOException {
        // For a bare file name the parent is null, and the .part file is then resolved against the
        // working directory, next to the target.
        File part = new File(dest.getParentFile(), dest.getName() + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        // Up to 10 minutes per read, for a server jar on a slow link.
        conn.setReadTimeout(600_000);
        conn.setRequestProperty("User-Agent", "hostd-selfhostd");
        int code = conn.getResponseCode();
        // Any 2xx status is accepted here, unlike downloadFile, which needs exactly 200.
        if (code < 200 || code >= 300) throw new IOException("download failed: HTTP " + code);
        try (InputStream in = conn.getInputStream();
             OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) >= 0) out.write(buf, 0, read);
        }
        if (dest.exists()) dest.delete();
        // The .part file only replaces the jar once the download is complete, so a cut download
        // never leaves a partial jar under the real name.
        if (!part.renameTo(dest)) throw new IOException("could not save the downloaded server jar");
    }

    /** Restore the burst world once no backup is running, waiting up to ten minutes. */
    private void applyBurstWorld(String backupId, PaperConvert convert) {
        Thread t = new Thread(() -> {
            // Polls every 10 seconds, 60 times, about ten minutes, waiting for a running backup to
            // finish.
            for (int attempt = 0; attempt < 60; attempt++) {
                if (!backupBusy.get()) {
                    // runRestore checks the busy flag again on the event thread; a backup starting
                    // in between makes it log a skip instead.
                    SwingUtilities.invokeLater(() -> runRestore(backupId, true, convert));
                    return;
                }
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            appendLog("[burst] could not apply the burst world (a backup kept it busy). Restore it from your panel backups.");
        }, "selfhostd-sync");
        t.setDaemon(true);
        t.start();
    }

    /** True when no world's level.dat changed more than 10s after the burst handoff. */
    private boolean localWorldUntouchedSinceHandoff() {
        long handoffAt;
        try {
            // A missing, zero or unparseable handoff time returns false, so the player is asked.
            handoffAt = Long.parseLong(props.getProperty("burstHandoffAt", "0"));
        } catch (NumberFormatException e) {
            return false;
        }
        if (handoffAt <= 0) return false;
        List<File> worlds = Backups.worldDirs(new File("."));
        // With no world folders, nothing local could have changed.
        if (worlds.isEmpty()) return true;
        long newest = 0;
        for (File world : worlds) {
            File level = new File(world, "level.dat");
            if (level.exists()) newest = Math.max(newest, level.lastModified());
        }
        // A 10-second margin allows for the final save during the handoff: with the handoff at T,
        // a level.dat written at T+8s counts as untouched, one written at T+30s as changed.
        return newest <= handoffAt + 10_000;
    }

    private void restartFromPanel() {
        // Runs on the event thread. With no server it just starts one, unless a phase is in
        // progress.
        Process running = child;
        if (running == null) {
            if (lifecycle == null) {
                appendLog("[panel] the server is not running, starting it...");
                start();
            }
            return;
        }
        if (lifecycle != null) {
            appendLog("[panel] restart ignored, already " + lifecycle);
            return;
        }
        // The phase blocks further stop or restart commands, and restartAfterExit makes
        // onChildExit start the server again.
        lifecycle = "restarting";
        restartAfterExit = true;
        startButton.setText("Restarting...");
        startButton.setEnabled(false);
        setStatus("Restarting...", WARN);
        appendLog("Restarting server...");
        sendRaw("stop");
        // The same escalation as a normal stop: 55 seconds after "stop", then a polite kill, then
        // a forced one.
        escalateStop(running);
    }

    private void setStatus(String text, Color color) {
        // Must run on the event thread; background callers go through invokeLater.
        statusLabel.setText(text);
        statusLabel.setForeground(color);
    }

    private void setAddress(String address) {
        // Null or blank hides both the field and the Copy button; pack() then resizes the window.
        boolean shown = address != null && !address.trim().isEmpty();
        addressField.setText(shown ? address : " ");
        addressField.setVisible(shown);
        copyButton.setVisible(shown);
        frame.pack();
    }

    private void onTunnelStatus(String state, String detail) {
        // Every state is recorded for the heartbeat; states other than the three below change no
        // widgets.
        tunnelState = state;
        if (state.equals("up")) {
            setStatus("Online. Friends can join at:", OK);
            setAddress(detail);
        } else if (state.equals("down")) {
            setStatus("Reconnecting to Hostd...", WARN);
        } else if (state.equals("rejected")) {
            setStatus("Token rejected: get a fresh one from your panel", ERR);
            setAddress(null);
        }
    }

    /**
     * Greedy ".*:" takes the last colon: "Starting Minecraft server on *:25570" gives 25570, and
     * "[::]:25565" gives 25565.
     */
    private static final Pattern BOUND_PORT_LINE = Pattern.compile("Starting Minecraft server on .*:(\\d{1,5})\\s*$");

    /** Point the tunnel at the port the server reports binding, unless a localPort is pinned. */
    private void followBoundPort(String line) {
        // A pinned localPort keeps the tunnel where it is set, whatever the server reports.
        if (!props.getProperty("localPort", "").isEmpty()) return;
        Matcher m = BOUND_PORT_LINE.matcher(line);
        if (!m.find()) return;
        int port;
        try {
            port = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return;
        }
        // Only an in-range port that differs from the current one moves the tunnel; repeated lines
        // for the same port do nothing.
        if (port > 0 && port <= 65535 && port != currentLocalPort) {
            currentLocalPort = port;
            Tunnel current = tunnel;
            if (current != null) {
                current.setLocalPort(port);
                appendLog("Following the server onto port " + port + ".");
            }
        }
    }

    private void updatePlayersLabel() {
        // The count is read on the calling thread; the label update and its visibility, tied to a
        // running server, happen on the event thread.
        int players = telemetry.playerCount();
        SwingUtilities.invokeLater(() -> {
            playersLabel.setText(players == 1 ? "1 player online" : players + " players online");
            playersLabel.setVisible(child != null);
        });
    }

    /** Copy server output to the log, telemetry, port follower and the panel's console queue. */
    private Thread pumpChildOutput(InputStream in) {
        Thread t = new Thread(() -> {
            // Each line is logged, fed to telemetry, checked for a bound port and queued for the
            // panel; lines past 1000 queued ones still reach the log but not the panel.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLog(line);
                    if (telemetry.observe(line)) updatePlayersLabel();
                    followBoundPort(line);
                    if (consoleOutbox.size() < 1000) consoleOutbox.add(line);
                }
            } catch (IOException ignored) {
            }
        }, "selfhostd-console");
        // Daemon so an unfinished read never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void watchChildExit(Process p, Thread pump) {
        Thread t = new Thread(() -> {
            // Measured when the watcher thread starts, right after the spawn; the resulting run
            // time decides the crash restart policy.
            long startedAt = System.currentTimeMillis();
            int exitCode;
            try {
                exitCode = p.waitFor();
                // Let the pump hand over the last lines first: the exit explains itself from them.
                pump.join(2000);
            } catch (InterruptedException e) {
                return;
            }
            // Exit handling changes widgets and may start a new server, so it runs on the event
            // thread.
            SwingUtilities.invokeLater(() -> onChildExit(exitCode, System.currentTimeMillis() - startedAt));
        }, "selfhostd-exitwatch");
        t.setDaemon(true);
        t.start();
    }

    private void onChildExit(int exitCode, long ranForMs) {
        // Only the first exit report is handled; once child is null a further report is ignored.
        if (child == null) return;
        child = null;
        childStdin = null;
        // Released before any restart below, so start() can take the lock again.
        releaseFolderLock();
        // The phase and the restart flag are read before they are cleared below.
        boolean wasStopping = "stopping".equals(lifecycle);
        boolean restart = restartAfterExit;
        restartAfterExit = false;
        tunnelState = "down";
        String token = activeToken;
        if (tunnel != null) {
            tunnel.shutdown();
            tunnel = null;
        }
        appendLog("Server exited with code " + exitCode);
        lifecycle = null;
        telemetry.clearPlayers();
        updatePlayersLabel();
        // Set by the panel's burst stop: the exit time is saved as the handoff time that
        // localWorldUntouchedSinceHandoff compares against.
        if (burstHandoff) {
            burstHandoff = false;
            props.setProperty("burstHandoffAt", String.valueOf(System.currentTimeMillis()));
            saveProps();
            appendLog("Your world is now running on Hostd hardware. It will come back here automatically when the burst ends.");
        }
        // A panel restart skips every explanation and auto-restart rule and starts straight away
        // with the saved target.
        if (restart) {
            appendLog("Starting the server again...");
            String savedJar = props.getProperty("serverJar", "");
            if (!savedJar.isEmpty()) jarBox.setSelectedItem(savedJar);
            // The start may stop short (a declined RAM warning); the Start button must work then.
            startButton.setText("Start server");
            // The button is reset first so it still works if start() stops at one of its checks.
            startButton.setColours(ACCENT, ON_ACCENT);
            startButton.setEnabled(true);
            setStatus("Offline", FG2);
            start();
            return;
        }
        // Reports "idle" at once instead of waiting for the next tick, so the panel sees the stop
        // quickly.
        if (token != null) sendImmediateBeat(token, "idle");
        startButton.setText("Start server");
        startButton.setColours(ACCENT, ON_ACCENT);
        startButton.setEnabled(true);
        setStatus("Offline", FG2);
        setAddress(null);
        // A Java mismatch is checked first on a failed exit, and once explained nothing else is.
        if (exitCode != 0 && explainJavaMismatch()) return;
        // The EULA prompt is skipped for exits the player asked for, where the stop itself
        // explains the exit.
        if (!wasStopping && eulaNeedsAccepting(Paths.get("."))) {
            if (JOptionPane.showConfirmDialog(frame,
                    "The server stopped because the Minecraft EULA has not been accepted.\nAccept the EULA (minecraft.net/eula) and start again?",
                    "Minecraft EULA", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    acceptEula(Paths.get("."));
                    appendLog("EULA accepted, starting again.");
                    start();
                } catch (IOException e) {
                    appendLog("Could not update eula.txt: " + e.getMessage());
                }
            }
            return;
        }
        // Auto-restart only servers that got going; three crashes in ten minutes ends it.
        if (exitCode != 0 && ranForMs >= 60_000 && autoRestartBox.isSelected()) {
            // Only a failed exit after at least a minute of running, with the box ticked, counts
            // as a crash to restart; an earlier failure is explained instead.
            long now = System.currentTimeMillis();
            // Crashes older than ten minutes are pruned before counting: crashes at minutes 0, 4
            // and 9 make three and stop the restarts, while a crash at minute 12 after ones at 0
            // and 4 counts only the last two.
            crashTimes.add(now);
            while (!crashTimes.isEmpty() && now - crashTimes.get(0) > 600_000) crashTimes.remove(0);
            if (crashTimes.size() >= 3) {
                appendLog("The server keeps crashing, so it will not be restarted again automatically.");
                explainDetectedIssue();
                return;
            }
            appendLog("The server crashed. Restarting it in 5 seconds...");
            setStatus("Crashed, restarting...", WARN);
            Timer timer = new Timer(5_000, e -> {
                // If a server was started in the meantime, the delayed restart does nothing.
                if (child != null) return;
                String savedJar = props.getProperty("serverJar", "");
                if (!savedJar.isEmpty()) jarBox.setSelectedItem(savedJar);
                start();
            });
            timer.setRepeats(false);
            timer.start();
            return;
        }
        // Explains any failed exit, and also a zero exit the player did not ask for that came
        // within the first minute.
        if (exitCode != 0 || !wasStopping && ranForMs < 60_000) explainDetectedIssue();
    }

    private void explainDetectedIssue() {
        // Scans the whole log text, back to the length cap, and shows only the first issue found.
        List<ErrorDetector.Issue> issues = ErrorDetector.detect(logArea.getText());
        if (issues.isEmpty()) return;
        ErrorDetector.Issue issue = issues.get(0);
        appendLog("[why it stopped] " + issue.title + " - " + issue.fix);
        JOptionPane.showMessageDialog(frame, issue.cause + "\n\nWhat to do: " + issue.fix, issue.title,
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Class file major minus 44 is the Java major: "class file version 65.0 ... up to 61.0" means
     * the code needs Java 21 and ran on Java 17. The lazy [\s\S]*? lets the two numbers sit on
     * different lines.
     */
    private static final Pattern JAVA_TOO_OLD = Pattern.compile("class file version (\\d+)\\.0[\\s\\S]*?up to (\\d+)\\.0");
    /**
     * Read as the version of the Java that ran: major 65 gives 21.
     */
    private static final Pattern JAVA_TOO_NEW = Pattern.compile("Unsupported class file major version (\\d+)");
    private static final Pattern JVM_NATIVE_CRASH = Pattern.compile("A fatal error has been detected by the Java Runtime Environment");
    /**
     * The optional "1." covers old version strings: "(build 1.8.0_382" gives 8 and "(build
     * 17.0.8+7" gives 17.
     */
    private static final Pattern JVM_CRASH_JRE_MAJOR = Pattern.compile("JRE version:[^\\n]*\\(build (?:1\\.)?(\\d+)");

    /** Server flavour reported to the panel, from the launch target's name. */
    static String flavorForTarget(String target) {
        // Modpack labels are lowercased too, so "NeoForge ... (modpack)" gives neoforge and "Forge
        // ... (modpack)" gives forge. Null or unrecognised names report "unknown".
        String lower = target == null ? "" : target.toLowerCase(Locale.ROOT);
        if (lower.contains("(modpack)")) return lower.startsWith("neoforge") ? "neoforge" : "forge";
        if (lower.startsWith("purpur")) return "purpur";
        if (lower.startsWith("paper")) return "paper";
        if (lower.startsWith("spigot")) return "spigot";
        if (lower.startsWith("fabric")) return "fabric";
        if (lower.startsWith("neoforge")) return "neoforge";
        if (lower.startsWith("forge")) return "forge";
        if (lower.startsWith("minecraft_server") || lower.equals("server.jar")) return "vanilla";
        return "unknown";
    }

    /** Java major version a target's Minecraft version needs, or 0 if the name has none. */
    static int requiredJavaForMc(String target) {
        String name = target == null ? "" : target;
        // NeoForge versions track Minecraft: "NeoForge 20.4.237" gives 17, "NeoForge 20.6.119"
        // gives 21 and "NeoForge 21.1.77" gives 21. Other majors fall through to the Minecraft
        // version check.
        Matcher neo = Pattern.compile("NeoForge (\\d+)\\.(\\d+)").matcher(name);
        if (neo.find()) {
            int major = Integer.parseInt(neo.group(1));
            int minor = Integer.parseInt(neo.group(2));
            if (major >= 21) return 21;
            if (major == 20) return minor >= 5 ? 21 : 17;
        }
        // The first "1.x" or "1.x.y" after a word boundary wins: "paper-1.20.4-499.jar" gives 17,
        // "1.20.6" gives 21, "1.16.5" gives 8, "1.18.2" gives 17 and "1.21" gives 21.
        Matcher mc = Pattern.compile("\\b1\\.(\\d+)(?:\\.(\\d+))?").matcher(name);
        if (!mc.find()) return 0;
        int minor = Integer.parseInt(mc.group(1));
        int patch = mc.group(2) != null ? Integer.parseInt(mc.group(2)) : 0;
        if (minor <= 16) return 8;
        if (minor <= 19) return 17;
        if (minor == 20) return patch >= 5 ? 21 : 17;
        return 21;
    }

    /**
     * [required, actual] Java majors when the log shows a Java version mismatch, or
     * null. Required is 0 when only "too new" is known.
     */
    static int[] javaMismatch(String log, String target, int packJava) {
        // Checked in a fixed order: "too old" gives both numbers straight from the log, then "too
        // new", then a native crash report.
        Matcher tooOld = JAVA_TOO_OLD.matcher(log);
        if (tooOld.find()) {
            return new int[]{Integer.parseInt(tooOld.group(1)) - 44, Integer.parseInt(tooOld.group(2)) - 44};
        }
        int required = packJava > 0 ? packJava : requiredJavaForMc(target);
        Matcher tooNew = JAVA_TOO_NEW.matcher(log);
        if (tooNew.find()) {
            int actual = Integer.parseInt(tooNew.group(1)) - 44;
            // "Too new" counts only when the requirement is unknown (reported as 0) or lower than
            // the Java that ran.
            if (required == 0 || actual > required) return new int[]{required, actual};
        }
        // A native crash counts only when the requirement is known and the crash report shows a
        // different Java.
        if (required > 0 && JVM_NATIVE_CRASH.matcher(log).find()) {
            Matcher jre = JVM_CRASH_JRE_MAJOR.matcher(log);
            if (jre.find()) {
                int actual = Integer.parseInt(jre.group(1));
                if (actual != required) return new int[]{required, actual};
            }
        }
        return null;
    }

    /** Adoptium download page preselected for the Java version, OS and chip. */
    static String adoptiumUrl(int version, String osName, String osArch) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        String arch = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT);
        // Anything that is neither Windows nor macOS maps to linux, and any arm-named architecture
        // to aarch64: Java 21 on "Mac OS X"/"aarch64" gives
        // version=21&os=mac&arch=aarch64&package=jdk.
        String osParam = os.contains("win") ? "windows" : os.contains("mac") ? "mac" : "linux";
        String archParam = arch.contains("aarch64") || arch.contains("arm") ? "aarch64" : "x64";
        return "https://adoptium.net/temurin/releases/?version=" + version + "&os=" + osParam + "&arch=" + archParam
                + "&package=jdk";
    }

    private void openBrowser(String url) {
        // Unlike openInBrowser this also logs success and reports nothing back to the caller.
        try {
            Desktop.getDesktop().browse(new URI(url));
            appendLog("Opened " + url + " in your browser.");
        } catch (Exception e) {
            appendLog("Open this page to download it: " + url);
        }
    }

    /** Offer the Java download page; true when the player chose to go and get it. */
    private boolean offerJavaDownload(int required, int actual, String reason) {
        String url = adoptiumUrl(required, System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
        if (JOptionPane.showConfirmDialog(frame,
                reason + "\n\nJava " + required
                        + " is not on this computer yet.\nOpen the download page for your system, with the right version and chip already selected?\nInstall it, then press Start server again.",
                "Java " + required + " needed", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Going to download clears the prompt flag, so the next Start checks Java again;
            // returning true makes start() stop.
            openBrowser(url);
            javaPromptShown = false;
            return true;
        }
        appendLog("You can get Java " + required + " later from " + url);
        // Declining keeps the flag set, so the check does not ask again this session.
        javaPromptShown = true;
        return false;
    }

    /** The server pack's recommended Java major, or 0. */
    static int packRecommendedJava(Path dir) {
        String[] pack = serverPackInfo(dir);
        // 0 when the folder is not a pack or names no Java version.
        if (pack == null || pack[4].isEmpty()) return 0;
        try {
            // Only a whole number parses: "17" gives 17, "17.0" gives 0.
            return Integer.parseInt(pack[4]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Major version from `java -version` output ("1.8" reads as 8), or 0. */
    static int parseJavaMajor(String output) {
        // "openjdk version \"17.0.8\"" gives 17, "java version \"1.8.0_382\"" gives 8 and "openjdk
        // version \"21\"" gives 21.
        Matcher m = Pattern.compile("version \"(\\d+)(?:\\.(\\d+))?").matcher(output == null ? "" : output);
        if (!m.find()) return 0;
        int major = Integer.parseInt(m.group(1));
        if (major == 1 && m.group(2) != null) return Integer.parseInt(m.group(2));
        return major;
    }

    /** Output of a short command, or null if it fails, times out or exits non-zero. */
    private static String execForOutput(String[] command) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            Process p = builder.start();
            // All output is read before waiting, so a chatty process cannot block on a full pipe.
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(),
                    StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only about the first 4000 characters are kept, whole lines at a time; later
                // lines are read and discarded.
                if (out.length() < 4000) out.append(line).append('\n');
            }
            // The 10-second limit starts after the output has ended.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            return p.exitValue() == 0 ? out.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    static int javaMajorOf(String javaPath) {
        // "java -version" prints to stderr, which execForOutput merges into the output. A path
        // that cannot be run gives 0.
        return parseJavaMajor(execForOutput(new String[]{javaPath, "-version"}));
    }

    /** An installed Java binary of exactly this major version, or null. */
    static String findJavaBinary(int version) {
        List<String> candidates = new ArrayList<>();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            // On macOS the system tool is asked for this exact version first; only the first line
            // of its answer is used.
            String home = execForOutput(new String[]{"/usr/libexec/java_home", "-v", String.valueOf(version), "-F"});
            if (home != null) {
                String first = home.trim();
                int newline = first.indexOf('\n');
                if (newline > 0) first = first.substring(0, newline).trim();
                if (!first.isEmpty()) candidates.add(first + "/bin/java");
            }
        }
        String userHome = System.getProperty("user.home", "");
        // Common install roots on macOS, Linux and Windows; roots that do not exist are skipped
        // because listFiles returns null for them.
        for (String root : new String[]{"/Library/Java/JavaVirtualMachines",
                userHome + "/Library/Java/JavaVirtualMachines", "/usr/lib/jvm", userHome + "/.jdks",
                userHome + "/.sdkman/candidates/java", "C:\\Program Files\\Java", "C:\\Program Files\\Eclipse Adoptium",
                "C:\\Program Files\\Microsoft", "C:\\Program Files\\Zulu", "C:\\Program Files\\Amazon Corretto"}) {
            File[] installs = new File(root).listFiles();
            if (installs == null) continue;
            for (File install : installs) {
                // Three layouts per install (a macOS bundle, a Windows exe, a plain bin) are all
                // queued; paths that do not exist fail the canExecute check later.
                candidates.add(new File(install, "Contents/Home/bin/java").getPath());
                candidates.add(new File(install, "bin/java.exe").getPath());
                candidates.add(new File(install, "bin/java").getPath());
            }
        }
        // Paths naming the version are tried first.
        String wanted = String.valueOf(version);
        // Paths containing the version number are tried first: for 17,
        // "/usr/lib/jvm/java-17-openjdk/bin/java" is checked before a java-21 folder.
        List<String> ordered = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.contains(wanted)) ordered.add(candidate);
        }
        for (String candidate : candidates) {
            if (!candidate.contains(wanted)) ordered.add(candidate);
        }
        for (String candidate : ordered) {
            // Each candidate is run to confirm its version, with up to 10 seconds per run, so only
            // a binary of exactly this major version is returned.
            if (new File(candidate).canExecute() && javaMajorOf(candidate) == version) return candidate;
        }
        return null;
    }

    /** Explain a Java version mismatch in the last run's log; true if one was found. */
    private boolean explainJavaMismatch() {
        String log = logArea.getText();
        // Only the output after the last "Starting: " marker is checked, so an earlier run's
        // errors are not blamed on this one; if the marker is missing, the whole log is used.
        int lastStart = log.lastIndexOf("Starting: ");
        if (lastStart > 0) log = log.substring(lastStart);
        int[] mismatch = javaMismatch(log, props.getProperty("serverJar", ""), packRecommendedJava(Paths.get(".")));
        if (mismatch == null) return false;
        int required = mismatch[0];
        int actual = mismatch[1];
        // A requirement of 0 only tells that the Java was too new, so the message suggests an
        // older one.
        String needed = required > 0 ? "Java " + required : "an older Java (most modpacks of this era need Java 17)";
        appendLog("This server needs " + needed + "; it was run with Java " + actual + ".");
        // An installed Java is only looked for when the required version is known.
        String found = required > 0 ? findJavaBinary(required) : null;
        if (found != null) {
            if (JOptionPane.showConfirmDialog(frame,
                    "This server needs Java " + required + ", but it was run with Java " + actual
                            + ".\nThe right Java is already on this computer:\n" + found
                            + "\n\nUse it for this server and start again?", "Wrong Java version",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                props.setProperty("javaPath", found);
                saveProps();
                appendLog("This server will use " + found + " from now on.");
                // Accepting the switch starts the server again straight away.
                start();
            }
        } else if (required > 0) {
            offerJavaDownload(required, actual,
                    "This server needs Java " + required + ", but it was run with Java " + actual + ", which is why it crashed.");
        } else {
            JOptionPane.showMessageDialog(frame,
                    "This server needs " + needed + ", but it was run with Java " + actual + ".\n\nInstall "
                            + (required > 0 ? "Java " + required : "that Java") + " from adoptium.net, then press Start again.",
                    "Wrong Java version", JOptionPane.WARNING_MESSAGE);
        }
        // True in every case where a mismatch was found, telling onChildExit to skip its other
        // explanations.
        return true;
    }

    private void adoptPairing(ControlPlane.PairResult result) {
        // Saved before updating the UI; the relay is replaced only when the pairing reply includes
        // one.
        props.setProperty("token", result.token);
        if (result.relay != null && !result.relay.isEmpty()) props.setProperty("relay", result.relay);
        saveProps();
        // Both heartbeat counters are reset, so an old run of rejections does not count against
        // the new token.
        rejectedBeats = 0;
        unknownBeatLogged = false;
        pairCodeField.setText("");
        pairButton.setText("Paired");
        pairButton.setEnabled(false);
        appendLog("Paired. This computer will remember it, no code needed next time.");
        appendLog("Players can join at " + result.hostname + " once your server is running.");
        activeToken = result.token;
        // With no server running the heartbeat is not started here; start() starts it later.
        if (child == null) return;
        // Paired again while the server runs (its token was refused): back onto the relay and the panel.
        if (tunnel != null) {
            // An existing tunnel keeps its connection and only changes token; otherwise a new one
            // is built from the saved relay and port settings, as in start().
            tunnel.retoken(result.token);
        } else {
            String relay = props.getProperty("relay", "relay.example:7843");
            int colon = relay.lastIndexOf(':');
            String localPortOverride = props.getProperty("localPort", "");
            tunnel = new Tunnel(colon > 0 ? relay.substring(0, colon) : relay,
                    colon > 0 ? Integer.parseInt(relay.substring(colon + 1)) : 7843, result.token,
                    localPortOverride.isEmpty() ? currentLocalPort : Integer.parseInt(localPortOverride),
                    Boolean.parseBoolean(props.getProperty("insecure", "false")),
                    (state, detail) -> SwingUtilities.invokeLater(() -> onTunnelStatus(state, detail)));
            Thread t = new Thread(tunnel, "selfhostd-tunnel");
            t.setDaemon(true);
            t.start();
        }
        // Restarting the heartbeat makes the panel see this launcher again on the new token.
        startHeartbeat();
    }

    /** Pair synchronously, as part of pressing Start with a code entered. */
    private boolean pairWithCode(String code) {
        String api = props.getProperty("api", "https://panel.example");
        appendLog("Pairing with your Hostd account...");
        try {
            // Blocks the calling thread until the panel replies; start() relies on this to have
            // the token before it goes on.
            adoptPairing(new ControlPlane(api).pair(code));
            return true;
        } catch (IOException e) {
            appendLog("Pairing failed: " + e.getMessage());
            JOptionPane.showMessageDialog(frame,
                    "Pairing failed: " + e.getMessage() + "\n\nGet a fresh code from your Hostd panel and try again.",
                    "Self Hostd", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    private void pairAsync(String entered) {
        // The button is disabled while pairing so a second click cannot send the code twice.
        pairButton.setEnabled(false);
        pairButton.setText("Pairing...");
        String api = props.getProperty("api", "https://panel.example");
        appendLog("Pairing with your Hostd account...");
        Thread t = new Thread(() -> {
            try {
                // The network call runs on a daemon thread; success and failure are both handled
                // on the event thread.
                ControlPlane.PairResult result = new ControlPlane(api).pair(entered);
                SwingUtilities.invokeLater(() -> {
                    adoptPairing(result);
                    setStatus("Paired: press Start server when ready", OK);
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> {
                    appendLog("Pairing failed: " + ex.getMessage());
                    JOptionPane.showMessageDialog(frame,
                            "Pairing failed: " + ex.getMessage()
                                    + "\n\nGet a fresh code from your Hostd panel and try again.", "Self Hostd",
                            JOptionPane.WARNING_MESSAGE);
                    // On failure the button is re-enabled so a fresh code can be tried.
                    pairButton.setText("Pair");
                    pairButton.setEnabled(true);
                });
            }
        }, "selfhostd-pair");
        t.setDaemon(true);
        t.start();
    }

    /** Steps for setting a server pack up by hand with its own start script. */
    private void logServerPackGuide(String[] pack) {
        // Trimmed, so a pack with no Minecraft version reads as just the loader name.
        String name = (pack[0] + " " + pack[1]).trim();
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        appendLog("This folder is a " + name
                + " server pack made with ServerPackCreator. It installs its server on its first run, which is why there is no server jar here yet.");
        appendLog("1. Run the pack's start script once: "
                + (windows ? "double-click start.bat." : "open a terminal in this folder and run: bash start.sh"));
        appendLog("2. Answer its questions (it will ask you to agree to Mojang's EULA) and let it install and start the server.");
        appendLog("3. Once the server is up, stop it (Ctrl+C or the 'stop' command), then reopen this launcher. The pack will appear in the server list above, ready to Start.");
    }

    /** Offer to install an uninstalled server pack; the EULA box must be ticked to go ahead. */
    private void offerServerPackInstall(String[] pack) {
        // A loader or version string that fails the token check gives no URL, and the player gets
        // the manual guide instead.
        String url = serverPackInstallerUrl(pack[0], pack[1], pack[2], pack[3]);
        if (url == null) {
            logServerPackGuide(pack);
            return;
        }
        SwingUtilities.invokeLater(() -> {
            String name = (pack[0] + " " + pack[1]).trim();
            JCheckBox eulaBox = new JCheckBox("I agree to Mojang's EULA (aka.ms/MinecraftEULA)");
            // The checkbox is part of the dialog's message array, so it keeps its state each time
            // the loop shows the dialog again.
            Object[] message = {"This folder is a " + name + " server pack that has not been installed yet.",
                    "Self Hostd can download and install the " + pack[0] + " server files into this folder now.",
                    eulaBox};
            // Repeats until the player cancels or ticks the box; OK with the box unticked logs a
            // reminder and shows the dialog again.
            while (true) {
                if (JOptionPane.showConfirmDialog(frame, message, "Install this server pack?",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                    appendLog("Install skipped. You can set the pack up by hand instead:");
                    logServerPackGuide(pack);
                    return;
                }
                if (eulaBox.isSelected()) {
                    runServerPackInstall(pack, url);
                    return;
                }
                appendLog("Running a Minecraft server needs Mojang's EULA agreed; tick the box to continue.");
            }
        });
    }

    private void runServerPackInstall(String[] pack, String url) {
        // The Start button is disabled for the whole install and re-enabled in the finally block.
        startButton.setEnabled(false);
        startButton.setText("Installing pack...");
        Thread t = new Thread(() -> {
            Path dir = Paths.get(".");
            Path installerJar = dir.resolve("selfhostd-pack-installer.jar");
            try {
                if (!pack[4].isEmpty()) {
                    // Compared against the Java running this launcher, not the configured
                    // javaPath: "1.8" becomes "8", and a recommended "17" on a "21" launcher only
                    // logs a warning.
                    String running = System.getProperty("java.specification.version", "");
                    if (running.startsWith("1.")) running = running.substring(2);
                    if (!running.equals(pack[4])) {
                        appendLog("Heads up: this pack recommends Java " + pack[4]
                                + " and this launcher is running Java " + running
                                + ". If the install or the server fails, install Java " + pack[4]
                                + " and try again.");
                    }
                }
                appendLog("Downloading the " + pack[0] + " installer...");
                // The EULA is written after the download succeeds, because the dialog required the
                // box to be ticked.
                downloadFile(url, installerJar);
                writeEulaAgreed(dir);
                List<String> cmd = serverPackInstallCommand(pack[0], pack[1], pack[2],
                        installerJar.getFileName().toString(), props.getProperty("javaPath", "java"));
                appendLog("Installing: " + String.join(" ", cmd));
                ProcessBuilder builder = new ProcessBuilder(cmd);
                builder.redirectErrorStream(true);
                Process p = builder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(),
                        StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) appendLog("[install] " + line);
                // The installer's output has been read to the end, so waitFor returns promptly.
                int exitCode = p.waitFor();
                if (exitCode != 0) {
                    appendLog("The installer exited with code " + exitCode
                            + ". Fix the error above, then reopen this launcher to try again.");
                    logServerPackGuide(pack);
                    return;
                }
                // Removes the log the installer leaves beside its jar name, only after a
                // successful install.
                Files.deleteIfExists(dir.resolve("selfhostd-pack-installer.jar.log"));
                String[] targets = launchTargets(dir);
                int packRam = serverPackRamGb(dir);
                SwingUtilities.invokeLater(() -> {
                    jarBox.setModel(new DefaultComboBoxModel<>(targets));
                    // The first target is selected; modpacks come first in the list.
                    if (targets.length > 0) jarBox.setSelectedIndex(0);
                    // The RAM field is only raised to the pack's recommendation, never lowered.
                    if (packRam > (Integer) ramSpinner.getValue()) ramSpinner.setValue(packRam);
                });
                appendLog("Install complete."
                        + (packRam > 0 ? " RAM set to the pack's recommended " + packRam + "GB." : "")
                        + " Press Start server when you are ready.");
            } catch (Exception e) {
                appendLog("Pack install failed: " + e.getMessage());
                logServerPackGuide(pack);
            } finally {
                try {
                    // The downloaded installer is removed whatever the outcome.
                    Files.deleteIfExists(installerJar);
                } catch (IOException ignored) {
                }
                SwingUtilities.invokeLater(() -> {
                    startButton.setText("Start server");
                    // The colours are not reset because this install never changed them.
                    startButton.setEnabled(true);
                });
            }
        }, "selfhostd-pack-install");
        t.setDaemon(true);
        t.start();
    }

    /** True when eula.txt exists and says eula=false. */
    static boolean eulaNeedsAccepting(Path dir) {
        try {
            Path eula = dir.resolve("eula.txt");
            // A missing file does not count, since first runs create it themselves.
            if (!Files.exists(eula)) return false;
            // Spaces are removed and case ignored, so "eula = FALSE" counts; an unreadable file
            // gives false.
            return new String(Files.readAllBytes(eula), StandardCharsets.UTF_8).replace(" ", "")
                    .toLowerCase(Locale.ROOT).contains("eula=false");
        } catch (IOException e) {
            return false;
        }
    }

    static void acceptEula(Path dir) throws IOException {
        Path eula = dir.resolve("eula.txt");
        // Case-insensitive and tolerant of spaces around '='; the file must already exist,
        // otherwise reading it throws.
        Files.write(eula, new String(Files.readAllBytes(eula), StandardCharsets.UTF_8)
                .replaceAll("(?i)eula\\s*=\\s*false", "eula=true").getBytes(StandardCharsets.UTF_8));
    }

    private void stop() {
        // Runs on the event thread; a running phase blocks a second stop or restart.
        Process running = child;
        if (running == null) return;
        if (lifecycle != null) {
            appendLog("Already " + lifecycle + ", hold on...");
            return;
        }
        // Marks the exit as asked for, so onChildExit skips the EULA prompt and the short-run
        // explanation for it.
        lifecycle = "stopping";
        startButton.setText("Stopping...");
        startButton.setEnabled(false);
        setStatus("Stopping...", WARN);
        appendLog("Stopping server...");
        sendRaw("stop");
        escalateStop(running);
    }

    /** After "stop": wait 55s, then ask the process to end, then force it after 20s more. */
    private void escalateStop(Process toKill) {
        Thread t = new Thread(() -> {
            try {
                // Timeline after "stop": a clean exit within 55 seconds ends here; otherwise a
                // polite kill, then a forced one 20 seconds later, about 75 seconds in all.
                if (toKill.waitFor(55, TimeUnit.SECONDS)) return;
                appendLog("Server is taking a while to stop, asking it to shut down...");
                toKill.destroy();
                if (toKill.waitFor(20, TimeUnit.SECONDS)) return;
                appendLog("Server did not stop in time, forcing it off.");
                toKill.destroyForcibly();
            } catch (InterruptedException e) {
                // An interrupt skips the waits and forces the process off.
                toKill.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }, "selfhostd-stop");
        t.setDaemon(true);
        t.start();
    }

    private void sendCommand() {
        String command = commandField.getText().trim();
        if (command.isEmpty()) return;
        // The field is cleared whether or not the server receives the line.
        commandField.setText("");
        if (sendRaw(command)) {
            appendLog("> " + command);
        } else {
            appendLog("Server is not running.");
        }
    }

    /** Write a line to the server's console; false if it is not running. */
    private boolean sendRaw(String command) {
        OutputStream stdin = childStdin;
        if (stdin == null) return false;
        try {
            // The platform line separator ends the line so the server's console reads it as a
            // complete command.
            stdin.write((command + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            return true;
        } catch (IOException e) {
            // A closed pipe, as during exit, gives false instead of an exception.
            return false;
        }
    }

    /** Append to the log on the EDT, trimming the oldest text past MAX_LOG_CHARS. */
    private void appendLog(String line) {
        // Callable from any thread, since the change itself is queued onto the event thread.
        SwingUtilities.invokeLater(() -> {
            logArea.append(line + "\n");
            int excess = logArea.getDocument().getLength() - MAX_LOG_CHARS;
            // The oldest text is cut by characters, not lines: at 400,050 characters the first 50
            // are removed, which can split a line.
            if (excess > 0) logArea.replaceRange("", 0, excess);
            // Moving the caret to the end keeps the view scrolled to the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    private void onClose() {
        // Order matters: the installer prompt comes first, then the server prompt; declining
        // either keeps the window open.
        Process runningInstaller = installer;
        if (runningInstaller != null && runningInstaller.isAlive()) {
            if (JOptionPane.showConfirmDialog(frame, "The installer is still running. Cancel it and quit?",
                    "Self Hostd", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            runningInstaller.destroyForcibly();
        }
        if (child != null) {
            if (JOptionPane.showConfirmDialog(frame, "The server is still running. Stop it and quit?", "Self Hostd",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            sendRaw("stop");
            try {
                // Waits up to 25 seconds on the event thread for a clean stop before forcing it
                // off.
                child.waitFor(25, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            if (child != null && child.isAlive()) child.destroyForcibly();
        }
        // Saving is skipped when the settings file could not be read at startup.
        saveProps();
        frame.dispose();
        // System.exit runs the shutdown hook, which finds a still-living child only if the stop
        // above did not end it.
        System.exit(0);
    }

    private void loadProps() {
        Path path = Paths.get(PROPS_FILE);
        // A missing file is normal on first run and leaves every default in place.
        if (!Files.exists(path)) return;
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
        } catch (Exception e) {
            // Once set, saveProps refuses every save for the rest of the session, so the
            // unreadable file is not replaced by defaults.
            propsLoadFailed = true;
            // Called from show() before the log area exists, which works because appendLog queues
            // the append until show() has finished on the event thread.
            appendLog("Could not read your saved settings (" + e.getMessage() + ").");
            appendLog("Fix the selfhostd.properties file's permissions, or delete it, then restart the launcher.");
        }
    }

    private void saveProps() {
        if (propsLoadFailed) {
            appendLog("Not saving settings: the existing selfhostd.properties could not be read, so it will not be overwritten.");
            return;
        }
        try {
            // Every settings change goes through here, from the event thread and background
            // threads alike.
            CliConfig.store(Paths.get(PROPS_FILE), props);
        } catch (IOException e) {
            appendLog("Could not save settings: " + e.getMessage());
        }
    }
}
