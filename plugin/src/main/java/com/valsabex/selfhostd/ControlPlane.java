package com.valsabex.selfhostd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client for the control-plane HTTP API. Stdlib-only: HttpURLConnection plus a tiny
 * targeted JSON field scan, so no extra dependency is needed.
 */
public final class ControlPlane {
    private final String base;

    /**
     * Trailing slashes go so that base plus a path starting with "/" has exactly one slash between
     * them.
     */
    public ControlPlane(String base) { this.base = base.replaceAll("/+$", ""); }

    /**
     * Only token is checked; relay, hostname and name are null when the reply lacks them.
     */
    public static final class PairResult { public final String token, relay, hostname, name;
      PairResult(String t, String r, String h, String n) { token = t; relay = r; hostname = h; name = n; } }

    /** One ordered command pulled down in a beat, with optional server flavor/version/jar details. */
    public static final class Command {
        /**
         * Only id and kind are always set; parseBeat drops a command missing either.
         */
        public final String id, kind, arg, flavor, mcVersion, jarUrl, jarName;
        Command(String id, String kind, String arg) { this(id, kind, arg, null, null, null, null); }
        Command(String id, String kind, String arg, String flavor, String mcVersion, String jarUrl, String jarName) {
            this.id = id; this.kind = kind; this.arg = arg;
            this.flavor = flavor; this.mcVersion = mcVersion; this.jarUrl = jarUrl; this.jarName = jarName;
        }
    }

    /** A heartbeat reply: the pulled command queue plus the interval the control plane wants next. */
    public static final class Beat {
        public final List<Command> commands; public final int intervalSeconds;
        /** Set when the control plane is terminal for this server: {@code "gone"} (410 / server_deleted),
         *  {@code "rejected"} (401), or {@code "unknown"} (404). null otherwise. */
        public final String failure;
        /** True only for {@link #GONE}. */
        public final boolean gone;
        /** Token returned in the beat reply, if any. null otherwise. */
        public final String refreshedToken;
        public static final String GONE = "gone", REJECTED = "rejected", UNKNOWN = "unknown";
        Beat(List<Command> c, int i) { this(c, i, null, null); }
        Beat(List<Command> c, int i, String failure) { this(c, i, failure, null); }
        Beat(List<Command> c, int i, String failure, String refreshedToken) {
            commands = c; intervalSeconds = i; this.failure = failure;
            gone = GONE.equals(failure); this.refreshedToken = refreshedToken;
        }
    }

    /** POST /api/self-hostd/pair {code} -> {token, relay, hostname, name}. Throws when no token is returned. */
    public PairResult pair(String code) throws IOException {
        // Only digits are kept, so "123-456" and "123 456" both send "123456", and nothing left
        // needs escaping in the body.
        String c = code.replaceAll("[^0-9]", "");
        // The status is not checked: an error reply is read from the error stream, and a missing
        // token decides the failure, with the reply's message as its text.
        String body = post("/api/self-hostd/pair", "{\"code\":\"" + c + "\"}").body;
        String token = field(body, "token");
        if (token == null) throw new IOException(firstNonNull(field(body, "message"), "pairing failed"));
        return new PairResult(token, field(body, "relay"), field(body, "hostname"), field(body, "name"));
    }

    /** POST /api/self-hostd/backup/start {token, kind} -> {backupId, uploadUrl}. Throws on error. */
    public String[] backupStart(String token, String kind) throws IOException {
        String body = post("/api/self-hostd/backup/start", "{\"token\":\"" + token + "\",\"kind\":\"" + escape(kind) + "\"}").body;
        String backupId = field(body, "backupId"), uploadUrl = field(body, "uploadUrl");
        if (backupId == null || uploadUrl == null) throw new IOException(firstNonNull(field(body, "message"), "backup start failed"));
        return new String[] { backupId, uploadUrl };
    }

    /** POST /api/self-hostd/backup/complete {token, backupId, sizeBytes}; throws only on a network error. */
    public void backupComplete(String token, String backupId, long sizeBytes) throws IOException {
        // The reply and its status are ignored.
        post("/api/self-hostd/backup/complete",
             "{\"token\":\"" + token + "\",\"backupId\":\"" + escape(backupId) + "\",\"sizeBytes\":" + sizeBytes + "}");
    }

    /** POST /api/self-hostd/backup/restore-url {token, backupId} -> {downloadUrl}. Throws on error. */
    public String backupRestoreUrl(String token, String backupId) throws IOException {
        String body = post("/api/self-hostd/backup/restore-url", "{\"token\":\"" + token + "\",\"backupId\":\"" + escape(backupId) + "\"}").body;
        String url = field(body, "downloadUrl");
        if (url == null) throw new IOException(firstNonNull(field(body, "message"), "restore url failed"));
        return url;
    }

    /** POST /api/self-hostd/heartbeat {token, state, log?, ack?} -> the pulled command queue + the server-chosen interval.
     *  A 410, 401 or 404 from the control plane marks the server terminal ({@link Beat#GONE} / {@link Beat#REJECTED} /
     *  {@link Beat#UNKNOWN}); other failures (network, other 4xx/5xx) return null. */
    public Beat beat(String token, String state, List<String> log, List<String> ack) {
        return beat(token, state, log, ack, null);
    }

    /**
     * As {@link #beat(String, String, List, List)}, plus the optional {@code info} JSON object
     * (pre-built via {@link Telemetry#infoJson(int, double, Boolean)}). {@code info} is
     * spliced in verbatim and omitted when null or empty.
     */
    public Beat beat(String token, String state, List<String> log, List<String> ack, String info) {
        StringBuilder b = new StringBuilder()
                .append("{\"token\":\"").append(token).append("\",\"state\":\"").append(escape(state)).append("\"");
        if (info != null && !info.isEmpty()) b.append(",\"info\":").append(info);
        if (log != null && !log.isEmpty()) {
            b.append(",\"log\":[");
            for (int i = 0; i < log.size(); i++) { if (i > 0) b.append(','); b.append('"').append(escape(log.get(i))).append('"'); }
            b.append(']');
        }
        if (ack != null && !ack.isEmpty()) {
            b.append(",\"ack\":[");
            for (int i = 0; i < ack.size(); i++) { if (i > 0) b.append(','); b.append('"').append(escape(ack.get(i))).append('"'); }
            b.append(']');
        }
        b.append('}');

        final Http res;
        // Only a network error is caught; an error status comes back in res.
        try { res = post("/api/self-hostd/heartbeat", b.toString()); }
        catch (IOException e) { return null; } // network error
        // Server deleted on the control-plane side.
        if (res.status == 410 || (res.body != null && res.body.contains("\"code\":\"server_deleted\"")))
            return new Beat(new ArrayList<>(), 30, Beat.GONE);
        // Token no longer authenticates.
        if (res.status == 401) return new Beat(new ArrayList<>(), 30, Beat.REJECTED);
        // Heartbeat endpoint not found.
        if (res.status == 404) return new Beat(new ArrayList<>(), 30, Beat.UNKNOWN);
        // Other error statuses return null, the same as a network error.
        if (res.status >= 400) return null; // other error status
        return parseBeat(res.body);
    }

    /** Targeted minimal scan of the beat reply. */
    private static Beat parseBeat(String json) {
        // 30 seconds when the reply has no intervalSeconds; a value too large for an int makes
        // parseInt throw.
        int interval = 30;
        Matcher im = Pattern.compile("\"intervalSeconds\"\\s*:\\s*(\\d+)").matcher(json);
        if (im.find()) interval = Integer.parseInt(im.group(1));
        // A refreshed token, if the reply carries one.
        String refreshed = field(json, "token");
        List<Command> commands = new ArrayList<>();
        // Only the first "commands" key counts, and its list starts at the first '[' after it.
        int cmdKey = json.indexOf("\"commands\"");
        int lb = cmdKey >= 0 ? json.indexOf('[', cmdKey) : -1;
        // A bracket or brace inside a quoted value ends neither the list nor a command.
        Matcher am = Pattern.compile("\\[(?:" + STRING + "|[^\\]\"])*\\]").matcher(json);
        // rb is the index of the closing ']'; for "commands":[{"id":"a","kind":"stop"}] it is the
        // last character.
        int rb = lb >= 0 && am.find(lb) ? am.end() - 1 : -1;
        if (lb >= 0 && rb > lb) {
            // Objects are matched within the list alone, so no command reads fields from text
            // after the list.
            Matcher om = Pattern.compile("\\{(?:" + STRING + "|[^}\"])*\\}").matcher(json.substring(lb, rb));
            while (om.find()) {
                String obj = om.group();
                String cid = field(obj, "id"), kind = field(obj, "kind"), arg = field(obj, "arg");
                String flavor = field(obj, "flavor"), mcVersion = field(obj, "mcVersion");
                String jarUrl = field(obj, "jarUrl"), jarName = field(obj, "jarName");
                if (cid != null && kind != null) commands.add(new Command(cid, kind, arg, flavor, mcVersion, jarUrl, jarName));
            }
        }
        // A parsed reply never carries a failure.
        return new Beat(commands, interval, null, refreshed);
    }

    /** Escape a string for the outgoing JSON body. */
    private static String escape(String s) {
        // A null value is sent as an empty string.
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // Other control characters are written as a backslash, u and four hex digits,
                    // 0001 for character 1.
                    if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
            }
        }
        return out.toString();
    }

    /** Fetch a raw text resource with short timeouts; returns the trimmed body, or null on any
     *  non-200 status or error. */
    public static String fetchText(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Any other status, other 2xx included, gives null.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            String s = in == null ? "" : readAll(in);
            return s.trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Http { final int status; final String body; Http(int s, String b) { status = s; body = b; } }

    private Http post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        // The body must be written before getResponseCode, which sends the request and waits for
        // the reply.
        try (OutputStream os = c.getOutputStream()) { os.write(out); }
        int status = c.getResponseCode();
        // Status 400 and up carry their body on the error stream, which may be null; that reads as
        // "".
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = in == null ? "" : readAll(in);
        return new Http(status, body);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) >= 0) baos.write(buf, 0, n);
        // Decoded only after the whole body is read, so a multi-byte character split across two
        // reads stays whole.
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A quoted JSON string, escapes and all. */
    private static final String STRING = "\"(?:\\\\.|[^\"\\\\])*\"";

    /** Extract a string field from a flat JSON object (tolerant of the small fixed shapes only). */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        // A missing key, or a value that is not a string such as a number or null, gives null. The
        // key goes into the pattern as is. A value written as a\"b\t decodes to a"b and a tab;
        // quoteReplacement keeps a decoded dollar sign or backslash literal.
        if (!m.find()) return null;
        // Undo the JSON escapes: a backslash with u and four hex digits, with b f n r t, or with any other character as itself.
        return Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))").matcher(m.group(1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1) != null ? String.valueOf((char) Integer.parseInt(e.group(1), 16))
                : "bfnrt".contains(e.group(2)) ? String.valueOf("\b\f\n\r\t".charAt("bfnrt".indexOf(e.group(2)))) : e.group(2)));
    }

    private static String firstNonNull(String a, String b) { return a != null ? a : b; }
}
