package com.zenvera.headset;

import static org.junit.jupiter.api.Assertions.*;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Under Xvfb. JNativeHook's X11 build reports media keys as code 0, so the media key codes are
 * handed to the registered listeners through JNativeHook's own dispatch.
 */
class HeadsetHookWindowsTest {

    /** Subclasses reach the hook thread's protected dispatch, the one the native side calls. */
    private static class Screen extends GlobalScreen {
        /**
         * NativeHookThread is a protected nested class of GlobalScreen, so its static
         * dispatchEvent is reachable only through subclasses.
         */
        static class Dispatch extends NativeHookThread {
            static void keyPressed(int keyCode) {
                // A key press with no modifiers and raw code 0, carrying only the virtual key
                // code.
                dispatchEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 0, keyCode,
                        NativeKeyEvent.CHAR_UNDEFINED, NativeKeyEvent.KEY_LOCATION_STANDARD));
            }
        }
    }

    @Test
    void mediaKeysReachTheListenerWhileTheHookIsRegistered() throws Exception {
        BlockingQueue<String> presses = new LinkedBlockingQueue<>();
        HeadsetHookWindows hook = new HeadsetHookWindows();
        hook.start(new HeadsetListener() {
            @Override public void onPlayPause() { presses.add("play/pause"); }
            @Override public void onNext() { presses.add("next"); }
        });
        try {
            // start() must register the native hook. The end of the test checks that stop()
            // unregisters it.
            assertTrue(GlobalScreen.isNativeHookRegistered());

            Screen.Dispatch.keyPressed(NativeKeyEvent.VC_MEDIA_PLAY);
            assertEquals("play/pause", presses.poll(5, TimeUnit.SECONDS));
            // VC_MEDIA_STOP maps to play/pause too.
            Screen.Dispatch.keyPressed(NativeKeyEvent.VC_MEDIA_STOP);
            assertEquals("play/pause", presses.poll(5, TimeUnit.SECONDS));
            // Another key gives nothing: the next press seen is the one of VC_MEDIA_NEXT.
            Screen.Dispatch.keyPressed(NativeKeyEvent.VC_A);
            Screen.Dispatch.keyPressed(NativeKeyEvent.VC_MEDIA_NEXT);
            assertEquals("next", presses.poll(5, TimeUnit.SECONDS));
        } finally {
            // In finally so a failed assertion still unregisters the global hook.
            hook.stop();
        }
        assertFalse(GlobalScreen.isNativeHookRegistered());
    }
}
