/*
 * Copies the sample codes data into a given directory, creates a downloads folder there, and runs
 * the Node server script as a child process with port, data file and downloads path as arguments.
 * start reads the child's merged output on a daemon thread and echoes each line with a prefix. It
 * takes the port from the text after the last colon of the readiness line, and the constructor
 * blocks until that port is known. send types lines on the child's stdin. stop and close destroy
 * the process, and start can then relaunch it on the same files.
 */
package com.zenvera.provisioning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs stubs/provisioning/server.js as a child process, on a copy of its sample data in dir. */
public class ProvisioningStandIn implements AutoCloseable {

    public final Path dataFile;
    public final Path downloads;
    private int port;
    private Process process;
    private Writer input;

    public ProvisioningStandIn(Path dir) throws Exception {
        // Files.copy without options throws if codes.json already exists, so each instance needs
        // its own directory.
        dataFile = Files.copy(Path.of("stubs/provisioning/codes.json"), dir.resolve("codes.json"));
        downloads = Files.createDirectories(dir.resolve("downloads"));
        start(0);
    }

    /** Starts the stand-in on the given port (0: a free one) and waits until it listens. */
    public void start(int onPort) throws Exception {
        // Merging stderr into stdout lets the single reader thread see error output too, and keeps
        // that pipe from filling up unread.
        process = new ProcessBuilder("node", "stubs/provisioning/server.js", String.valueOf(onPort),
                dataFile.toString(), downloads.toString()).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        CompletableFuture<Integer> listening = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[stand-in] " + line);
                    if (line.contains("in ascolto su")) {
                        // A readiness line ending in ":43127" gives port 43127, which is how a
                        // requested port of 0 learns the port the server actually chose.
                        listening.complete(Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
                    }
                }
            } catch (IOException ignored) {}
            // Reached once the stream ends; if the port was already reported this does nothing,
            // otherwise the waiting start fails at once instead of timing out.
            listening.completeExceptionally(new IllegalStateException("stand-in terminato"));
        });
        reader.setDaemon(true);
        reader.start();
        // Throws ExecutionException if the child exited before reporting, or TimeoutException
        // after 20 seconds.
        port = listening.get(20, TimeUnit.SECONDS);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    /** Types one line on the stand-in's standard input. */
    public void send(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // The wait is bounded and its result is ignored, so stop returns even if the process is
        // still alive after 10 seconds.
        process.waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
