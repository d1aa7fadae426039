package com.valsabex.selfhostd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * World backups: zip the server's worlds, move the zip to and from the panel's
 * storage, and put a backup back in place of the current world.
 */
final class Backups {

    /** Receives progress lines ("[backup] ..." / "[restore] ..."). */
    interface Log { void line(String line); }

    private final Log log;

    Backups(Log log) { this.log = log; }

    /** The server's world folders: those holding a level.dat. */
    static List<File> worldDirs(File serverDir) {
        // Stays empty when the folder cannot be listed. Callers read that as "no world".
        List<File> worlds = new ArrayList<>();
        File[] dirs = serverDir.listFiles(File::isDirectory);
        // listFiles gives null for a path that is not a readable directory.
        if (dirs == null) return worlds;
        for (File dir : dirs) {
            if (new File(dir, "level.dat").isFile()) worlds.add(dir);
        }
        // Sorted by name so the zip and the restore log list worlds in the same order on every
        // run.
        worlds.sort(Comparator.comparing(File::getName));
        return worlds;
    }

    /** A temporary zip of every world folder, paths relative to the server folder. */
    File zipWorld(File serverDir) throws IOException {
        List<File> worlds = worldDirs(serverDir);
        // Made in the system temp folder. The caller owns the file and deletes it.
        File zip = File.createTempFile("selfhostd-backup", ".zip");
        // Absolute and normalised like the walked paths, since relativize needs both sides in the
        // same form.
        Path base = serverDir.toPath().toAbsolutePath().normalize();
        int files = 0;
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (File world : worlds) {
                log.line("[backup] zipping " + world.getName() + "...");
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(world.toPath().toAbsolutePath().normalize())) {
                    // Collected first so the walk closes before copying starts. Sorting gives a
                    // repeatable entry order.
                    paths = walk.filter(Files::isRegularFile).sorted().toList();
                }
                for (Path p : paths) {
                    // session.lock is held open by a running server and means nothing in a backup.
                    if (p.getFileName().toString().equals("session.lock")) continue;
                    // Zip entry names use '/': world\region\r.0.0.mca on Windows is stored as
                    // world/region/r.0.0.mca.
                    out.putNextEntry(new ZipEntry(base.relativize(p).toString().replace(File.separatorChar, '/')));
                    Files.copy(p, out);
                    out.closeEntry();
                    files++;
                }
            }
        } catch (IOException e) {
            // The stream is already closed when this catch runs, so the partial zip can be
            // deleted.
            zip.delete();
            throw e;
        }
        log.line("[backup] zipped " + files + " files (" + megabytes(zip.length()) + ")");
        return zip;
    }

    /** PUT the zip to the panel's upload URL; returns the bytes sent. */
    long upload(String url, File zip) throws IOException {
        // Read once: fixed-length mode must then receive exactly this many bytes, or the request
        // fails.
        long size = zip.length();
        log.line("[backup] uploading " + megabytes(size) + "...");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(120_000);
        // Streams the body instead of buffering the whole zip in memory.
        c.setFixedLengthStreamingMode(size);
        c.setRequestProperty("Content-Type", "application/zip");
        try (OutputStream out = c.getOutputStream()) {
            Files.copy(zip.toPath(), out);
        }
        int status = c.getResponseCode();
        // Any non-2xx status is a failure. The zip is left for the caller to delete.
        if (status < 200 || status >= 300) throw new IOException("upload failed: HTTP " + status);
        return size;
    }

    /** Download a backup to a temporary file. */
    File download(String url) throws IOException {
        log.line("[restore] downloading the backup...");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(120_000);
        // Checked before the temp file exists, so a refused download leaves nothing behind.
        int status = c.getResponseCode();
        if (status < 200 || status >= 300) throw new IOException("download failed: HTTP " + status);
        File zip = File.createTempFile("selfhostd-restore", ".zip");
        try (InputStream in = c.getInputStream()) {
            // REPLACE_EXISTING because createTempFile has already made an empty file here.
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            zip.delete();
            throw e;
        }
        log.line("[restore] downloaded " + megabytes(zip.length()));
        return zip;
    }

    /**
     * Put the worlds in the zip in place of the current ones. The whole zip is
     * extracted aside first; only once that worked are the world folders swapped,
     * so a broken backup leaves the current world as it was.
     */
    void restore(File serverDir, File zip) throws IOException {
        Path base = serverDir.toPath().toAbsolutePath().normalize();
        // Staging inside the server folder keeps the world moves below on one file system. A
        // non-empty folder cannot be moved across file systems.
        Path staging = Files.createTempDirectory(base, ".selfhostd-restore");
        try {
            log.line("[restore] unpacking the backup...");
            try (ZipFile zf = new ZipFile(zip)) {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    // normalize collapses "..", so an entry like ../x resolves outside staging and
                    // is refused. An empty or "." name resolves to staging itself.
                    Path dest = staging.resolve(e.getName()).normalize();
                    // An entry must stay inside the staging folder.
                    if (!dest.startsWith(staging) || dest.equals(staging)) throw new IOException("bad entry in backup: " + e.getName());
                    if (e.isDirectory()) {
                        Files.createDirectories(dest);
                        continue;
                    }
                    // Zips may lack directory entries, so parents are made here.
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zf.getInputStream(e)) {
                        // No replace option: a name repeated in the zip throws before any world is
                        // moved.
                        Files.copy(in, dest);
                    }
                }
            }
            // Only top-level folders count, matching zipWorld's world/level.dat layout.
            List<File> worlds = worldDirs(staging.toFile());
            if (worlds.isEmpty()) throw new IOException("the backup holds no world");
            for (File world : worlds) {
                Path target = base.resolve(world.getName());
                // The old world stays inside staging, so the finally below deletes it once the
                // swap is done.
                Path old = staging.resolve(".old-" + world.getName());
                // Moved aside first, since a plain move refuses an existing target.
                if (Files.exists(target)) Files.move(target, old);
                try {
                    Files.move(world.toPath(), target);
                } catch (IOException e) {
                    // Put the current world back: the staging folder is deleted below.
                    if (Files.exists(old) && !Files.exists(target)) Files.move(old, target);
                    throw e;
                }
                log.line("[restore] replaced " + world.getName());
            }
        } finally {
            // Also runs on success, removing the leftovers and the .old- copies of the replaced
            // worlds.
            deleteTree(staging);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order reaches children before their folder, so each folder is empty when it
            // is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    private static String megabytes(long bytes) {
        // Locale.ROOT keeps '.' as the decimal mark: 1572864 bytes prints as 1.5 MB.
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
