package com.zenvera.headset;

/**
 * Hook dei tasti della cuffia, una implementazione per sistema operativo.
 */
public interface HeadsetHook {
    void start(HeadsetListener listener);
    /**
     * After stop() the hook must be gone: both platform tests check that the log stream or native
     * hook has ended.
     */
    void stop();
}
