package com.zenvera.headset;

/**
 * Callback invocati dal headset hook sulla pressione dei tasti media.
 */
public interface HeadsetListener {
    /**
     * Callbacks arrive on the hook thread (the log reader on macOS, the native hook thread on
     * Windows), not on a UI thread.
     */
    void onPlayPause();
    void onNext();

    /**
     * Log di debug del servizio cuffia.
     */
    default void onLog(String msg) {}
}
