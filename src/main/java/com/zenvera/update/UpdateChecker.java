package com.zenvera.update;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scarica l'installer annunciato da update_available in ~/.beevoip/updates e avvisa l'utente.
 * Nothing is installed or run: the user starts the saved installer.
 */
public class UpdateChecker {

    private static final Logger logger = LoggerFactory.getLogger(UpdateChecker.class);

    private final Consumer<String> onEvent;

    /** @param onEvent riceve una riga per ogni evento di aggiornamento (mostrata nella finestra) */
    public UpdateChecker(Consumer<String> onEvent) {
        this.onEvent = onEvent;
    }

    /**
     * Called on the provisioning socket thread with the update_available message, into which
     * ProvisioningClient has put downloadUrl; the download runs on its own thread.
     */
    public void handle(Map<String, Object> msg) {
        Object url = msg.get("downloadUrl");
        if (url == null) {
            report("Aggiornamento disponibile senza URL di download", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The download runs off the socket thread so a long transfer does not hold up later
        // messages. As a daemon thread it never keeps the JVM alive.
        Thread t = new Thread(() -> download(url.toString()), "update-download");
        t.setDaemon(true);
        t.start();
    }

    private void download(String url) {
        try {
            logger.info("Download aggiornamento: {}", url);
            Path dir = Path.of(System.getProperty("user.home"), ".beevoip", "updates");
            Files.createDirectories(dir);
            URI uri = URI.create(url);
            // Only the last path segment names the file, so ".../BeeVoIP-2.0.exe" is saved as
            // updates/BeeVoIP-2.0.exe. A query string is not part of the name.
            Path target = dir.resolve(Path.of(uri.getPath()).getFileName().toString());
            try (InputStream in = uri.toURL().openStream()) {
                // The same announcement received twice overwrites the earlier download.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            report("Aggiornamento scaricato in: " + target, JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // Any failure, including a bad URL or a file missing on the server, becomes a single
            // error report.
            report("Download aggiornamento fallito: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void report(String text, int messageType) {
        if (messageType == JOptionPane.INFORMATION_MESSAGE) logger.info(text); else logger.warn(text);
        // onEvent runs on the calling thread, so a consumer that touches Swing must move to the
        // Swing thread itself.
        onEvent.accept(text);
        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(null, text, "Aggiornamento", messageType));
    }
}
