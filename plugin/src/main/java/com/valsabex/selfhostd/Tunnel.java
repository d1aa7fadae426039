package com.valsabex.selfhostd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The outbound TLS control + data connections to the relay, with auth,
 * silence-based half-open detection, fresh-token pickup and bounded
 * reconnection. Data connections are spliced to a local TCP server.
 *
 * <p>Messages are newline-delimited JSON, scanned with hand-rolled regexes
 * rather than a JSON library. Lines without a recognised type are ignored.
 */
public final class Tunnel implements Runnable {

    /** Receives the tunnel's log lines. Where they go is the host's business. */
    public interface Logger { void log(String message); }

    /** Receives tunnel state changes the host may want to render. State is one
     *  of: up, down, rejected. */
    public interface Listener { void status(String state, String detail); }

    // Default sink: stdout, prefixed so the line is identifiable in a host log.
    // A host can swap in its own logger via setLogger().
    private static volatile Logger logger = new Logger() {
        @Override public void log(String m) { System.out.println("[selfhostd] " + m); }
    };

    public static void setLogger(Logger l) { if (l != null) logger = l; }

    static void log(String msg) { logger.log(msg); }

    // Poll tight so fresh-token pickup and ping answering stay prompt.
    private static final int POLL_MS = 5_000;
    /** Silence this long means the relay is gone; reconnect rather than hang. */
    private static final int SILENCE_MS = 75_000;

    /**
     * Only lowercase ASCII type names match, and find() takes the first "type" key in the line. A
     * line with "type":"Ping" is skipped like any unrecognised line.
     */
    private static final Pattern TYPE   = Pattern.compile("\"type\"\\s*:\\s*\"([a-z]+)\"");
    /**
     * The nonce must be exactly 32 lowercase hex characters. An open message with any other nonce
     * starts no data connection.
     */
    private static final Pattern NONCE  = Pattern.compile("\"nonce\"\\s*:\\s*\"([0-9a-f]{32})\"");
    /**
     * Auth counts as accepted only if "ok":true appears somewhere in the reply. A missing or false
     * value is a rejection.
     */
    private static final Pattern OK     = Pattern.compile("\"ok\"\\s*:\\s*true");
    /**
     * The value ends at the first quote character, so a hostname holding an escaped quote is cut
     * short there.
     */
    private static final Pattern HOSTNAME = Pattern.compile("\"hostname\"\\s*:\\s*\"([^\"]+)\"");

    private final String relayHost;
    private final int relayPort;
    private final AtomicReference<String> token = new AtomicReference<String>();
    /** Live-updatable via setLocalPort() so a retargeted client needs no restart. */
    private volatile int localPort;
    private volatile String localHost = "127.0.0.1";
    private final boolean insecure;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Listener listener;
    private volatile Socket control;
    private volatile boolean rejected;
    /** Consecutive auth rejections; reset on a successful auth. */
    private final AtomicInteger rejections = new AtomicInteger(0);
    /**
     * Backoff starts at 1 s, doubles after each failed round up to 30 s, and goes back to 1 s on a
     * successful auth or a retoken. It is volatile because retoken() writes it from another
     * thread.
     */
    private volatile long backoffMs = 1_000;

    public Tunnel(String relayHost, int relayPort, String token, int localPort, boolean insecure) {
        this(relayHost, relayPort, token, localPort, insecure, null);
    }

    public Tunnel(String relayHost, int relayPort, String token, int localPort, boolean insecure, Listener listener) {
        this.relayHost = relayHost;
        this.relayPort = relayPort;
        this.token.set(token);
        this.localPort = localPort;
        this.insecure = insecure;
        this.listener = listener;
    }

    /** Retarget the local server without restarting the tunnel (next data conn). */
    public void setLocalPort(int port) { this.localPort = port; }

    /** Where data connections land. Defaults to 127.0.0.1. */
    public void setLocalHost(String host) { if (host != null && !host.trim().isEmpty()) this.localHost = host.trim(); }

    private void notify(String state, String detail) {
        if (listener != null) listener.status(state, detail);
    }

    /** Whether the last auth attempt was rejected, as opposed to a transport drop. */
    public boolean wasRejected() { return rejected; }

    /** How many consecutive auth rejections back to back. */
    public int rejectionStreak() { return rejections.get(); }

    /** Swap in a freshly minted token and reconnect immediately so it takes
     *  effect, by closing the control socket so the serve loop drops out. */
    public void retoken(String newToken) {
        // Blank tokens are ignored, and re-sending the current token does not force a reconnect.
        if (newToken == null || newToken.trim().isEmpty()) return;
        String old = token.getAndSet(newToken);
        if (newToken.equals(old)) return;
        backoffMs = 1_000;                    // fresh attempt, not the long ladder
        log("the panel issued a fresh token; reconnecting so it takes effect");
        Socket s = control;
        // Closing the socket makes the blocked readLine in connectAndServe throw, so run()
        // reconnects with the new token after the 1 s wait instead of at the next poll timeout.
        if (s != null) { try { s.close(); } catch (IOException ignored) {} }
    }

    public void shutdown() {
        // running is cleared before the close so that run() returns quietly instead of logging the
        // drop the close causes.
        running.set(false);
        Socket c = control;
        if (c != null) { try { c.close(); } catch (IOException ignored) {} }
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                connectAndServe();
            } catch (Exception e) {
                // A drop caused by shutdown() is not reported to the listener as "down".
                if (!running.get()) return;
                log("tunnel disconnected: " + e.getMessage());
                notify("down", String.valueOf(e.getMessage()));
            } finally {
                // However the connection ended, its socket is done with.
                Socket c = control;
                if (c != null) { try { c.close(); } catch (IOException ignored) {} }
            }
            if (!running.get()) return;
            // The waits between failed rounds are 1, 2, 4, 8, 16, 30, 30 s. A connection that
            // authenticated and later dropped waits 1 s, because auth reset the ladder.
            long wait = backoffMs;
            log("reconnecting in " + wait / 1000 + "s");
            // An interrupt ends the loop for good without clearing running.
            try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
            backoffMs = Math.min(backoffMs * 2, 30_000);
        }
    }

    private void connectAndServe() throws Exception {
        SSLSocket ctl = open();
        // Published before auth so retoken() and shutdown() can close a connection still waiting
        // for the auth reply.
        this.control = ctl;
        OutputStream out = ctl.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(ctl.getInputStream(), StandardCharsets.US_ASCII));

        writeLine(out, "{\"type\":\"auth\",\"token\":\"" + token.get() + "\"}");
        // A timeout here reaches run() as a plain disconnect, not as a rejection.
        ctl.setSoTimeout(10_000);
        String reply = in.readLine();
        if (reply == null) throw new IOException("connection closed during auth");
        if (!OK.matcher(reply).find()) {
            // After a rejection the listener gets "rejected" and then, from run(), "down".
            rejected = true;
            int streak = rejections.incrementAndGet();
            notify("rejected", "the relay rejected your token");
            throw new IOException("relay rejected the token (attempt " + streak
                    + "); it may be a fresh one is on its way");
        }
        rejected = false;
        rejections.set(0);
        backoffMs = 1_000;

        // The token in force once this connection is up. A changed value in the
        // poll loop below means the panel just re-tokened us, so we drop this
        // connection to come back up under the new one.
        String attemptToken = token.get();

        Matcher m = HOSTNAME.matcher(reply);
        // If the reply names no hostname, a generic phrase stands in for it.
        String hostname = m.find() ? m.group(1) : "your address";
        log("tunnel up: players can join at " + hostname);
        notify("up", hostname);

        // The 5 s read timeout turns readLine into a poll, so the token and silence checks run at
        // least every 5 s.
        ctl.setSoTimeout(POLL_MS);
        long lastFrame = System.currentTimeMillis();
        while (running.get()) {
            String line;
            try {
                line = in.readLine();
            } catch (SocketTimeoutException idle) {
                // Nothing this poll. Check the two reasons to leave during an
                // idle spell: a fresh token arrived, or the relay went silent.
                if (!attemptToken.equals(token.get()))
                    throw new IOException("a fresh token arrived, reconnecting to use it");
                // Silence is measured from the last line of any kind, including ones ignored
                // below. With 5 s polls, a dead relay is noticed between 75 and about 80 s.
                if (System.currentTimeMillis() - lastFrame > SILENCE_MS)
                    throw new IOException("the relay went quiet for " + SILENCE_MS / 1000 + "s");
                continue;
            }
            // A clean close by the relay falls through to the exception below, so run() still
            // reconnects.
            if (line == null) break;
            lastFrame = System.currentTimeMillis();
            Matcher t = TYPE.matcher(line);
            if (!t.find()) continue;
            String type = t.group(1);
            if (type.equals("ping")) {
                writeLine(out, "{\"type\":\"pong\"}");
            } else if (type.equals("open")) {
                Matcher n = NONCE.matcher(line);
                if (n.find()) {
                    final String nonce = n.group(1);
                    // One daemon thread per open request, so player connections never hold the JVM
                    // open.
                    Thread th = new Thread(new Runnable() {
                        @Override public void run() { serveData(nonce); }
                    }, "selfhostd-data");
                    th.setDaemon(true);
                    th.start();
                }
            }
        }
        throw new IOException("control connection closed");
    }

    /** Open a fresh TLS connection, claim it with the nonce, and splice it to the
     *  local server until either side closes. */
    private void serveData(String nonce) {
        // Each player gets its own TLS connection. Try-with-resources closes both sockets when the
        // splice returns or the local connect fails.
        try (SSLSocket data = open(); Socket local = new Socket()) {
            writeLine(data.getOutputStream(), "{\"type\":\"data\",\"nonce\":\"" + nonce + "\"}");
            // localHost and localPort are read now, so setLocalPort() applies from the next data
            // connection on.
            local.connect(new InetSocketAddress(localHost, localPort), 5_000);
            splice(data, local);
        } catch (Exception e) {
            if (running.get()) log("player connection failed: " + e.getMessage());
        }
    }

    /** Bidirectional pump; each direction closes its destination's socket when it ends. */
    private static void splice(final Socket a, final Socket b) throws Exception {
        // The local-to-relay pump runs on its own thread while this thread runs the relay-to-local
        // pump and waits for it to end.
        Thread up = pump(b.getInputStream(), a.getOutputStream(), a);
        pump(a.getInputStream(), b.getOutputStream(), b).join();
        up.interrupt();
    }

    private static Thread pump(final InputStream in, final OutputStream out, final Socket closeOnEnd) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // 16 KiB per read, flushed at once so small game packets are not held back.
                byte[] buf = new byte[16_384];
                int read;
                try {
                    while ((read = in.read(buf)) >= 0) {
                        out.write(buf, 0, read);
                        out.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    // Closing the whole destination socket, not just its output, also ends the
                    // opposite pump that reads from it.
                    try { closeOnEnd.close(); } catch (IOException ignored) {}
                }
            }
        }, "selfhostd-pump");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Open a TLS connection to the relay and send SNI for virtual-host routing. */
    private SSLSocket open() throws Exception {
        SSLSocketFactory factory;
        if (insecure) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{ new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] c, String a) {}
                @Override public void checkServerTrusted(X509Certificate[] c, String a) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, new SecureRandom());
            factory = ctx.getSocketFactory();
        } else {
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        SSLSocket socket = (SSLSocket) factory.createSocket();
        socket.connect(new InetSocketAddress(relayHost, relayPort), 10_000);
        SSLParameters params = socket.getSSLParameters();
        // Hostname verification is turned on only when not insecure.
        if (!insecure) params.setEndpointIdentificationAlgorithm("HTTPS");
        if (!relayHost.matches("[0-9.]+") && !relayHost.contains(":"))
            params.setServerNames(Collections.singletonList(new SNIHostName(relayHost)));
        socket.setSSLParameters(params);
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // The explicit handshake makes TLS failures surface inside open() rather than on the first
        // write.
        socket.startHandshake();
        return socket;
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        // One message per line, so the caller must keep newlines out of it. Non-ASCII characters
        // are encoded as '?'.
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
