/*
 * Runs HeadsetHookMac, whose Bluetooth report should yield exactly one detected device, and
 * appends lines to the file named by LOG_STREAM_FILE for the hook to read as the system log. The
 * test checks which lines become play/pause or next presses and that lines naming a device without
 * AVRCP are ignored. It also checks that stop() ends the streaming child process.
 */
package com.zenvera.headset;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs against stubs/macos (first on PATH for the test JVM) and its sample Bluetooth report. */
class HeadsetHookMacTest {

    private final Path logFile = Path.of(System.getenv("LOG_STREAM_FILE"));
    private final BlockingQueue<String> presses = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> logs = new LinkedBlockingQueue<>();

    private final HeadsetListener listener = new HeadsetListener() {
        @Override public void onPlayPause() { presses.add("play/pause"); }
        @Override public void onNext() { presses.add("next"); }
        @Override public void onLog(String msg) { logs.add(msg); }
    };

    /**
     * The stream counts as running while any live descendant of this JVM has a command ending in
     * tail.
     */
    private static boolean streaming() {
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().command().orElse("").endsWith("tail"));
    }

    private void append(String line) throws Exception {
        Files.writeString(logFile, line + "\n", StandardOpenOption.APPEND);
    }

    @Test
    void avrcpDeviceIsFoundAndItsButtonsAreReportedUntilStop() throws Exception {
        // The file is emptied first, so no earlier lines are in it when the stream starts.
        Files.writeString(logFile, "");
        HeadsetHookMac hook = new HeadsetHookMac();
        hook.start(listener);
        // poll() here does not wait, so the device line must already be logged when start()
        // returns, and the second poll must find nothing.
        assertEquals("[Cuffia] Rilevato dispositivo BT: Cuffie Zenvera", logs.poll());
        assertNull(logs.poll(), "solo il dispositivo con AVRCP");
        // Waits up to 100 × 50 ms for the stream process before appending.
        for (int i = 0; i < 100 && !streaming(); i++) Thread.sleep(50);
        assertTrue(streaming(), "log stream non avviato");
        Thread.sleep(300);

        append("bluetoothd: Received AVRCP play command");
        assertEquals("play/pause", presses.poll(5, TimeUnit.SECONDS));
        append("bluetoothd: Received AVRCP pause command");
        assertEquals("play/pause", presses.poll(5, TimeUnit.SECONDS));
        append("bluetoothd: Received AVRCP fast forward command");
        assertEquals("next", presses.poll(5, TimeUnit.SECONDS));

        // Each of the two bluetoothd lines that name the AVRCP device counts as a play/pause
        // press.
        append("bluetoothd: getControllerInfo from Cuffie Zenvera");
        assertEquals("play/pause", presses.poll(5, TimeUnit.SECONDS));
        append("bluetoothd: serviceEvent BTServiceSpecificEvent 104 device Cuffie Zenvera");
        assertEquals("play/pause", presses.poll(5, TimeUnit.SECONDS));

        // The same lines for a device without AVRCP give nothing: the next press is the forward.
        append("bluetoothd: getControllerInfo from Tastiera BT");
        append("bluetoothd: serviceEvent BTServiceSpecificEvent 104 device Tastiera BT");
        append("bluetoothd: Received AVRCP forward command");
        assertEquals("next", presses.poll(5, TimeUnit.SECONDS));

        hook.stop();
        // stop() must end the tail process within about five seconds.
        for (int i = 0; i < 100 && streaming(); i++) Thread.sleep(50);
        assertFalse(streaming(), "log stream ancora attivo dopo stop()");
    }
}
