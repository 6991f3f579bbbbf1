/*
 * Turns headset button presses into listener callbacks by reading the output of two macOS
 * command-line tools. start() first runs a one-time Bluetooth profile scan on the caller's thread,
 * which collects the lower-cased names of devices whose services line mentions AVRCP. It then
 * starts a daemon thread that streams debug-level Bluetooth log lines and passes each one to
 * handleLine. Explicit AVRCP lines trigger a callback directly, while two other log patterns fire
 * play/pause only when the line also names a collected device. stop() sets a volatile flag and
 * destroys the log process, which ends the reader loop.
 */
package com.zenvera.headset;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HeadsetHookMac implements HeadsetHook {

    /**
     * Filled before readerThread.start(), so the reader thread sees the full list without locking;
     * handleLine only reads it.
     */
    private final List<String> btDeviceNames = new ArrayList<>();
    /**
     * Volatile because the reader thread writes it and stop() reads it on the caller's thread.
     */
    private volatile Process logProcess;
    /**
     * Shared with the reader thread: it hides the failure log during shutdown and lets the reader
     * destroy a process that was started after stop().
     */
    private volatile boolean stopped;
    private Thread readerThread;

    @Override
    public void start(HeadsetListener listener) {
        // Blocks until system_profiler exits, so the device list is complete before any log line
        // is handled.
        detectBluetoothDevices(listener);
        // Cleared before the thread is created, so a hook started again after stop() does not
        // destroy its new process at once.
        stopped = false;

        readerThread = new Thread(() -> {
            try {
                ProcessBuilder pb = new ProcessBuilder(
                    "log", "stream",
                    "--predicate", "subsystem == \"com.apple.bluetooth\"",
                    "--level", "debug"
                );
                pb.redirectErrorStream(false);
                // Assigned on the reader thread: a stop() that came first and saw null is caught
                // by the flag, so the process does not outlive the hook.
                logProcess = pb.start();
                if (stopped) logProcess.destroy();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(logProcess.getInputStream()))) {
                    String line;
                    // readLine returns null when the process ends, which ends the thread normally;
                    // an IOException from a destroyed stream goes to the catch instead.
                    while ((line = reader.readLine()) != null) {
                        handleLine(line, listener);
                    }
                }
            } catch (Exception e) {
                // stream terminato — normale in fase di shutdown
                // Outside a stop() the buttons would stop working unseen, so the listener is told.
                if (!stopped) listener.onLog("[Cuffia] Log stream fallito: " + e.getMessage());
            }
        }, "headset-hook-mac");
        // Daemon, so a reader blocked in readLine does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    @Override
    public void stop() {
        stopped = true;
        if (logProcess != null) logProcess.destroy();
    }

    /**
     * Scans the output line by line and keeps currentDevice as the header still waiting for its
     * services line. A header is accepted only when no device is pending. For example, 'My Buds:'
     * followed by 'Services: AVRCPTarget HFP' adds 'my buds'.
     */
    private void detectBluetoothDevices(HeadsetListener listener) {
        try {
            Process p = new ProcessBuilder("system_profiler", "SPBluetoothDataType")
                .redirectErrorStream(true).start();
            // Reads all output before waitFor(), so the child cannot stall on a full pipe; stderr
            // is merged into the same text.
            String output = new String(p.getInputStream().readAllBytes());
            p.waitFor();

            String[] lines = output.split("\n");
            String currentDevice = null;

            for (String line : lines) {
                String trimmed = line.trim();

                // Intestazione dispositivo: finisce con ":" e non è una sottosezione nota
                if (trimmed.endsWith(":")
                        && !trimmed.contains("Services")
                        && !trimmed.equals("Bluetooth:")
                        && !trimmed.equals("Apple Bluetooth Software Version:")
                        && !trimmed.startsWith("State:")
                        && !trimmed.startsWith("Connectable:")
                        && !trimmed.startsWith("Connected:")
                        && currentDevice == null) {
                    currentDevice = trimmed.substring(0, trimmed.length() - 1).trim();

                } else if (currentDevice != null && trimmed.toLowerCase().startsWith("services:")) {
                    // Controlla se il dispositivo supporta AVRCP (AVRCPTarget incluso)
                    if (trimmed.toLowerCase().contains("avrcp")) {
                        btDeviceNames.add(currentDevice.toLowerCase());
                        listener.onLog("[Cuffia] Rilevato dispositivo BT: " + currentDevice);
                    }
                    // Cleared whether or not AVRCP was found, so a later services line is never
                    // credited to this header.
                    currentDevice = null;

                } else if (trimmed.isEmpty()) {
                    currentDevice = null;
                }
            }

            // This only logs; the first branch of handleLine needs no device names, so button
            // handling still works with an empty list.
            if (btDeviceNames.isEmpty()) {
                listener.onLog("[Cuffia] Nessun dispositivo BT con AVRCP trovato — fallback su AVRCP log");
            }
        } catch (Exception e) {
            listener.onLog("[Cuffia] Rilevamento BT fallito: " + e.getMessage());
        }
    }

    /**
     * Each branch that fires a callback then returns, so one line produces at most one callback.
     */
    private void handleLine(String line, HeadsetListener listener) {
        String lower = line.toLowerCase();

        // Debug: logga sempre le righe AVRCP ricevute dal Mac
        if (lower.contains("received avrcp")) {
            listener.onLog("[Cuffia AVRCP] " + line.trim());
            // 'pause' or 'play' is checked before 'forward'; a line with neither word is only
            // logged.
            if (lower.contains("pause") || lower.contains("play")) {
                listener.onPlayPause();
            } else if (lower.contains("forward")) {
                listener.onNext();
            }
            return;
        }

        // Metodo di fallback, legato al dispositivo BT specifico
        if (lower.contains("getcontrollerinfo")) {
            // This is a substring match against the lower-cased line; the first name found, in
            // insertion order, fires the callback.
            for (String deviceName : btDeviceNames) {
                if (lower.contains(deviceName)) {
                    listener.onLog("[Cuffia] tasto rilevato (" + deviceName + ")");
                    listener.onPlayPause();
                    return;
                }
            }
        }

        // serviceEvent 104 — identificazione per nome dispositivo
        if (lower.contains("serviceevent") && lower.contains("btservicespecificevent 104")) {
            for (String deviceName : btDeviceNames) {
                if (lower.contains(deviceName)) {
                    listener.onLog("[Cuffia] tasto rilevato serviceEvent (" + deviceName + ")");
                    listener.onPlayPause();
                    return;
                }
            }
        }
    }
}
