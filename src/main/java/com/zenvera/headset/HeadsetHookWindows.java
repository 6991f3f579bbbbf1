/*
 * Maps global media-key presses to listener callbacks through the JNativeHook library. start()
 * silences the library's logger, points its native library path at a directory in the user's home,
 * registers the global hook and then adds a key listener. stop() removes that listener and
 * unregisters the hook.
 */
package com.zenvera.headset;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeadsetHookWindows implements HeadsetHook {

    /**
     * Kept so stop() can remove the same listener that start() added; it stays null if
     * registration failed.
     */
    private NativeKeyListener keyListener;

    @Override
    public void start(HeadsetListener listener) {
        try {
            // Riduce i log di JNativeHook a WARNING
            Logger logger = Logger.getLogger(GlobalScreen.class.getPackage().getName());
            logger.setLevel(Level.WARNING);
            // With parent handlers off and no handler added here, this logger's records, warnings
            // included, are printed nowhere.
            logger.setUseParentHandlers(false);

            // Configura directory nativa subito — prima di registerNativeHook()
            Path libDir = Path.of(System.getProperty("user.home"), ".beevoip", "lib");
            // A failure to create the directory is ignored, and the property is set anyway.
            try { Files.createDirectories(libDir); } catch (Exception ignore) {}
            System.setProperty("jnativehook.lib.path", libDir.toString());

            // On a NativeHookException the listener setup below is skipped and keyListener stays
            // null.
            GlobalScreen.registerNativeHook();
            keyListener = new NativeKeyListener() {
                @Override
                public void nativeKeyPressed(NativeKeyEvent e) {
                    int code = e.getKeyCode();
                    // Codici tasti media: play, stop, traccia successiva
                    switch (code) {
                        // Play and stop both map to play/pause.
                        case NativeKeyEvent.VC_MEDIA_PLAY:
                        case NativeKeyEvent.VC_MEDIA_STOP:
                            listener.onPlayPause();
                            break;
                        // Only next-track is mapped besides play and stop; every other key leaves
                        // the switch without a callback.
                        case NativeKeyEvent.VC_MEDIA_NEXT:
                            listener.onNext();
                            break;
                    }
                }

                // The interface requires these methods; release and typed events trigger nothing.
                @Override public void nativeKeyReleased(NativeKeyEvent e) {}
                @Override public void nativeKeyTyped(NativeKeyEvent e) {}
            };
            GlobalScreen.addNativeKeyListener(keyListener);
        } catch (NativeHookException ignored) {
            // JNativeHook non riuscito — nessun hook globale
        }
    }

    @Override
    public void stop() {
        if (keyListener != null) {
            GlobalScreen.removeNativeKeyListener(keyListener);
        }
        try {
            // Runs even when start() never registered the hook; any exception this raises is
            // ignored.
            GlobalScreen.unregisterNativeHook();
        } catch (NativeHookException ignored) {}
    }
}
