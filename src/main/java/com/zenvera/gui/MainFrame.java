/*
 * Builds the main window and wires its parts together. At construction it opens the chat history,
 * gives the provisioning client an update checker, starts the headset hook for the current
 * platform, and then either connects with the saved activation or asks for one. Each provisioned
 * config replaces the WebRTC manager and sets the status label, while headset, update and
 * provisioning events only append lines to the log area. shutdown() stops the hook, the
 * provisioning connection, the media manager and the chat history, and the window's close handler
 * calls it before exiting.
 */
package com.zenvera.gui;

import com.zenvera.chat.ChatHistory;
import com.zenvera.config.SipConfig;
import com.zenvera.headset.HeadsetHook;
import com.zenvera.headset.HeadsetHookMac;
import com.zenvera.headset.HeadsetHookWindows;
import com.zenvera.headset.HeadsetListener;
import com.zenvera.provisioning.ProvisioningClient;
import com.zenvera.update.UpdateChecker;
import com.zenvera.webrtc.WebRtcManager;

import java.awt.BorderLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finestra principale: unisce chat history, provisioning, aggiornamenti, media WebRTC e cuffia.
 * Everything here runs on the Swing thread; socket and hook callbacks reach it through
 * SwingUtilities.invokeLater.
 */
public class MainFrame extends JFrame {

    private static final Logger logger = LoggerFactory.getLogger(MainFrame.class);

    /**
     * Package-private so MainFrameTest can read the display name that applyConfig sets.
     */
    final JLabel statusLabel = new JLabel("Client non attivato");
    private final JTextArea logArea = new JTextArea(14, 50);

    private final ChatHistory chatHistory = new ChatHistory();
    private final ProvisioningClient provisioningClient = new ProvisioningClient();
    private final HeadsetHook headsetHook;
    /**
     * Null until the first config arrives, and null again if building a manager from a config
     * fails.
     */
    private WebRtcManager webRtcManager;

    public MainFrame() {
        super("BeeVoIP");
        logArea.setEditable(false);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        add(statusLabel, BorderLayout.NORTH);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);

        // With DO_NOTHING_ON_CLOSE, closing the window only runs the listener below, so shutdown()
        // always comes before System.exit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                shutdown();
                System.exit(0);
            }
        });
        installTrayIcon();

        provisioningClient.setUpdateChecker(new UpdateChecker(
                text -> SwingUtilities.invokeLater(() -> log(text))));

        // Same platform rule as ProvisioningClient: anything but macOS takes the Windows hook.
        boolean mac = System.getProperty("os.name", "").toLowerCase().contains("mac");
        headsetHook = mac ? new HeadsetHookMac() : new HeadsetHookWindows();
        headsetHook.start(new HeadsetListener() {
            @Override public void onPlayPause() { SwingUtilities.invokeLater(() -> log("[Cuffia] Play/Pausa")); }
            @Override public void onNext() { SwingUtilities.invokeLater(() -> log("[Cuffia] Traccia successiva")); }
            @Override public void onLog(String msg) { SwingUtilities.invokeLater(() -> log(msg)); }
        });

        // A saved activation skips the dialog and connects at once; MainFrameTest relies on this
        // path.
        if (provisioningClient.isActivated()) {
            connectProvisioning();
        } else {
            // Queued so the prompt comes after VoipClientApp has shown the window.
            SwingUtilities.invokeLater(() -> promptActivation(""));
        }
    }

    /** Asks for server URL and code; activate() blocks, so it runs off the Swing thread. */
    private void promptActivation(String lastUrl) {
        JTextField urlField = new JTextField(lastUrl, 25);
        JTextField codeField = new JTextField(25);
        int choice = JOptionPane.showConfirmDialog(this,
                new Object[]{"URL del server:", urlField, "Codice di attivazione:", codeField},
                "Attivazione", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel leaves the client unactivated, and no new prompt appears until the next start.
        if (choice != JOptionPane.OK_OPTION) {
            log("Attivazione annullata: client non attivato");
            return;
        }
        // The field texts are read here on the Swing thread; the worker thread only gets the two
        // strings.
        String url = urlField.getText();
        String code = codeField.getText();
        new Thread(() -> {
            try {
                ProvisioningClient.ActivationResult result = provisioningClient.activate(url, code);
                SwingUtilities.invokeLater(() -> {
                    log("Attivazione riuscita");
                    // The config is applied before the socket is opened, so the label and media
                    // stack are ready before the socket delivers its own config.
                    applyConfig(result);
                    connectProvisioning();
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this, e.getMessage(),
                            "Attivazione fallita", JOptionPane.ERROR_MESSAGE);
                    // A failed activation shows the error and reopens the dialog with the same URL
                    // filled in, so the loop ends only on success or cancel.
                    promptActivation(url);
                });
            }
        }, "activation").start();
    }

    private void connectProvisioning() {
        // The first callback receives each full config from the socket. The second runs when the
        // server announces an update, which ProvisioningClientTest shows is followed by a fresh
        // config through the first callback.
        provisioningClient.connectWebSocket(
                result -> SwingUtilities.invokeLater(() -> {
                    log("Configurazione ricevuta dal server");
                    applyConfig(result);
                }),
                () -> SwingUtilities.invokeLater(() -> log("Configurazione aggiornata dal server")));
    }

    /** Shows the display name and rebuilds the media stack from the provisioned config. */
    private void applyConfig(ProvisioningClient.ActivationResult result) {
        statusLabel.setText(result.displayName);
        // The previous manager is closed before a new one is built, so at most one is open; if the
        // new one fails, none is left open.
        if (webRtcManager != null) {
            webRtcManager.close();
            webRtcManager = null;
        }
        try {
            webRtcManager = new WebRtcManager(new SipConfig(result.config));
            log("WebRTC pronto");
        } catch (RuntimeException e) {
            logger.error("WebRTC non disponibile", e);
            log("WebRTC non disponibile: " + e.getMessage());
        }
    }

    private void installTrayIcon() {
        // Without system tray support the window gets no tray icon, and nothing is logged.
        if (!SystemTray.isSupported()) return;
        // Blank placeholder image until the application has its own icon.
        TrayIcon trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "BeeVoIP");
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(e -> {
            setVisible(true);
            toFront();
        });
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            logger.warn("Icona tray non disponibile: {}", e.getMessage());
        }
    }

    /**
     * Appends without switching threads, so it must only be reached on the Swing thread; every
     * caller in this class is either already there or goes through invokeLater.
     */
    private void log(String line) {
        logArea.append(line + "\n");
    }

    /** Stops every part; the window's close handler exits after it. */
    void shutdown() {
        // webRtcManager may still be null when no config was ever applied, hence the null check.
        headsetHook.stop();
        provisioningClient.disconnect();
        if (webRtcManager != null) webRtcManager.close();
        chatHistory.close();
    }
}
