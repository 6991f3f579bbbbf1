/*
 * Saves an activation first with a separate ProvisioningClient, so the new MainFrame takes its
 * saved-activation path and must show the display name delivered over the socket.
 */
package com.zenvera.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvera.provisioning.ProvisioningClient;
import com.zenvera.provisioning.ProvisioningStandIn;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainFrameTest {

    @Test
    void startWithSavedActivationShowsTheDisplayNameFromTheServer(@TempDir Path dir) throws Exception {
        try (ProvisioningStandIn standIn = new ProvisioningStandIn(dir)) {
            new ProvisioningClient().activate(standIn.url(), "DEMO202");
            MainFrame[] frame = new MainFrame[1];
            SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
            try {
                String[] shown = new String[1];
                // Reads the label on the Swing thread every 100 ms and gives up after 100 tries,
                // which is about ten seconds.
                for (int i = 0; i < 100 && !"Laura Bianchi (202)".equals(shown[0]); i++) {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(() -> shown[0] = frame[0].statusLabel.getText());
                }
                assertEquals("Laura Bianchi (202)", shown[0]);
            } finally {
                // Cleanup runs on the Swing thread and stops the frame's hook and connection
                // before disposing of it.
                SwingUtilities.invokeAndWait(() -> {
                    frame[0].shutdown();
                    frame[0].dispose();
                });
            }
        }
    }
}
