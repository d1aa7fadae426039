package com.valsabex.selfhostd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.valsabex.selfhostd.gui.FakeServer;
import com.valsabex.selfhostd.gui.GuiDriver;

/**
 * The window's tests: each runs the launcher's window (through GuiDriver) in a server
 * folder of its own, against the panel and relay stand-in, as a player would.
 */
abstract class WindowTest extends PanelTest {
    /**
     * A server folder: the server stand-in as server.jar on a free port, its EULA
     * accepted, and settings pointing at the stand-ins, paired when a token is given.
     * Returns the server's port.
     */
    static int serverFolder(Path dir, String token) throws Exception {
        Files.copy(Paths.get(Proc.SERVER_JAR), dir.resolve("server.jar"));
        Files.write(dir.resolve("eula.txt"), "eula=true\n".getBytes(StandardCharsets.UTF_8));
        int port = Proc.freePort();
        Files.write(dir.resolve("server.properties"), ("server-port=" + port + "\n").getBytes(StandardCharsets.UTF_8));
        // The relay is only written along with a token; ramGb=1 keeps the server's heap small.
        String props = "api=" + api + "\ninsecure=true\nramGb=1\n" + (token == null ? "" : "token=" + token + "\nrelay=" + relay + "\n");
        Files.write(dir.resolve("selfhostd.properties"), props.getBytes(StandardCharsets.UTF_8));
        return port;
    }

    /** Writes gui.FakeServer as the runnable jar `jar`. */
    static void fakeServerJar(Path jar) throws Exception {
        java.util.jar.Manifest manifest = new java.util.jar.Manifest();
        manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MAIN_CLASS, FakeServer.class.getName());
        // Only FakeServer's own class file goes into the jar, so FakeServer must not use any other
        // class of the tests.
        String entry = FakeServer.class.getName().replace('.', '/') + ".class";
        // The Main-Class entry in the manifest is what lets `java -jar` run this jar.
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new java.util.jar.JarEntry(entry));
            out.write(FakeServer.class.getResourceAsStream("/" + entry).readAllBytes());
        }
    }

    /** Opens the launcher's window in `dir`. */
    static Proc window(Path dir) throws Exception {
        // The driver runs from its compiled class location, put on the classpath next to the
        // launcher jar.
        String driverClasses = Paths.get(GuiDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Proc window = new Proc(dir.toFile(), null, Proc.JAVA, "-cp",
                Proc.LAUNCHER_JAR + File.pathSeparator + driverClasses, GuiDriver.class.getName());
        // Returns only once the window has listed its start targets, so callers can send commands
        // at once.
        window.await("targets: ", 30);
        return window;
    }
}
