/*
 * Starts the desktop client: it reads the command-line flag for hidden start, logs the
 * environment, and takes an exclusive file lock under the user's .beevoip folder so only one copy
 * runs at a time. A second launch finds the lock held, shows a warning and exits. Once the lock is
 * held and the dark theme is set, the main window is built on the Swing event thread, either shown
 * or kept hidden in the tray. The lock is released by a shutdown hook when the JVM exits.
 */
package com.zenvera;

import com.formdev.flatlaf.FlatDarkLaf;
import com.zenvera.gui.MainFrame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Application Class
 * Entry point of the application
 */
public class VoipClientApp {
    
    private static final Logger logger = LoggerFactory.getLogger(VoipClientApp.class);
    
    public static void main(String[] args) {
        // Only the exact argument "--minimized" turns on hidden start; other arguments are
        // ignored, and the scan stops at the first match.
        boolean startMinimized = false;
        for (String arg : args) {
            if ("--minimized".equals(arg)) {
                startMinimized = true;
                break;
            }
        }

        logger.info("Avvio WebRTC VoIP Client... minimized={}", startMinimized);
        logger.info("Sistema operativo: {}", System.getProperty("os.name"));
        logger.info("Versione Java: {}", System.getProperty("java.version"));
        
        // Impedisci istanze multiple
        try {
            java.nio.file.Path lockPath = java.nio.file.Path.of(
                    System.getProperty("user.home"), ".beevoip", "app.lock");
            java.nio.file.Files.createDirectories(lockPath.getParent());
            // The channel must stay open after this block because closing it would release the
            // lock; the shutdown hook below closes it at exit.
            @SuppressWarnings("resource")
            java.nio.channels.FileChannel lockChannel = new java.io.RandomAccessFile(
                    lockPath.toFile(), "rw").getChannel();
            // tryLock returns null without blocking when another process already holds the lock on
            // this file.
            java.nio.channels.FileLock fileLock = lockChannel.tryLock();

            if (fileLock == null) {
                lockChannel.close();
                logger.warn("BeeVoIP è già in esecuzione (lock file occupato)");
                try {
                    // The theme is set first so the warning dialog looks like the normal
                    // application; any failure is ignored because the process exits right after.
                    UIManager.setLookAndFeel(new FlatDarkLaf());
                } catch (Exception ignored) {}
                JOptionPane.showMessageDialog(null,
                        "BeeVoIP è già in esecuzione.",
                        "Applicazione già aperta",
                        JOptionPane.WARNING_MESSAGE);
                // Status 0 is used because finding a running instance is not treated as an error.
                System.exit(0);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try { fileLock.release(); lockChannel.close(); } catch (Exception ignored) {}
            }));
        } catch (Exception e) {
            // Any I/O failure here is only logged and startup goes on, so in that case the
            // single-instance check is skipped.
            logger.warn("Impossibile verificare istanza singola: {}", e.getMessage());
        }

        // Imposta FlatLaf dark theme
        try {
            UIManager.setLookAndFeel(new FlatDarkLaf());
        } catch (UnsupportedLookAndFeelException e) {
            logger.warn("Impossibile impostare FlatLaf, uso default", e);
        }

        // An effectively final copy is needed because the lambda below cannot capture the
        // reassigned loop variable.
        final boolean minimized = startMinimized;
        // Avvia GUI
        SwingUtilities.invokeLater(() -> {
            try {
                MainFrame mainFrame = new MainFrame();
                if (minimized) {
                    // The frame is still constructed, so its components exist, but it stays
                    // hidden.
                    mainFrame.setVisible(false);
                    logger.info("GUI avviata in background (tray only)");
                } else {
                    mainFrame.setVisible(true);
                    logger.info("GUI avviata correttamente");
                }
            } catch (Exception e) {
                logger.error("Errore durante l'avvio della GUI", e);
                JOptionPane.showMessageDialog(null,
                    "Errore durante l'avvio: " + e.getMessage(),
                    "Errore",
                    JOptionPane.ERROR_MESSAGE);
                // Status 1 marks a failed start, after the user has seen the error dialog.
                System.exit(1);
            }
        });
    }
}
