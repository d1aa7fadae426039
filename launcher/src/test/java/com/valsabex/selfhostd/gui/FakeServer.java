package com.valsabex.selfhostd.gui;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * A server jar for the window's tests, doing what the server stand-in does not. With
 * --installServer it is a loader installer: it installs libraries/server.jar (the server
 * stand-in) as forge-1.20.1-47.2.0-server.jar. Otherwise it crashes as script.txt says:
 * its first line is the seconds to run, the other lines are printed before exiting with 1.
 */
public final class FakeServer {
    public static void main(String[] args) throws Exception {
        if (Arrays.asList(args).contains("--installServer")) {
            System.out.println("Installing the Forge server files...");
            // Without a replace option the copy throws if the target jar already exists, so a
            // second install in the same folder fails.
            Files.copy(Paths.get("libraries", "server.jar"), Paths.get("forge-1.20.1-47.2.0-server.jar"));
            System.out.println("The server installed successfully");
            return;
        }
        List<String> script = Files.readAllLines(Paths.get("script.txt"));
        System.out.println("Starting minecraft server version 1.20.1");
        // An empty script.txt throws here; a first line of "2" sleeps 2000 ms.
        Thread.sleep(Long.parseLong(script.get(0).trim()) * 1000);
        for (String line : script.subList(1, script.size())) System.out.println(line);
        System.exit(1);
    }
}
