/*
 * Starts stubs/server/BackendServer.java as a separate java process from the working directory and
 * waits for its first output line to learn the URL. The URL is then published in the ds01.server
 * system property. A daemon thread keeps reading the rest of the combined output into output; stop
 * kills the process and clears the property.
 */
package com.drariro.ds01;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The backend stand-in of stubs/server, run as its README says, on a free port of this machine.
 */
public class Backend {
    public final String url;
    public final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    private final Process process;

    /**
     * Any arguments are passed to the server after the port argument "0", which asks for a free
     * port.
     */
    public Backend(String... releases) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/server/BackendServer.java", "0"));
        command.addAll(Arrays.asList(releases));
        // stderr is merged into stdout so that a startup error shows up as the first line and ends
        // up in the exception message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the server prints its first line; anything other than the "listening on "
        // announcement, or end of output, aborts construction.
        String first = reader.readLine();
        if (first == null || !first.startsWith("listening on ")) {
            throw new IllegalStateException("backend did not start: " + first);
        }
        url = first.substring("listening on ".length());
        // Keeps draining the output so that the server is not blocked on a full pipe, and records
        // each line for tests to inspect.
        Thread pump = new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = reader.readLine()) != null; ) output.add(line);
                } catch (Exception ignored) {
                }
            }
        };
        // As a daemon, the reader thread does not keep the test JVM running.
        pump.setDaemon(true);
        pump.start();
        // Points the app at this server.
        System.setProperty("ds01.server", url);
    }

    public void stop() {
        process.destroy();
        // Clearing the property means later code no longer sees this server's URL.
        System.clearProperty("ds01.server");
    }
}
