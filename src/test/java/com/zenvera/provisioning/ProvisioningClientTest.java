/*
 * Runs ProvisioningClient against a ProvisioningStandIn on a temporary directory. The tests cover
 * activation with good and bad codes and what gets saved, config delivery and refresh over the
 * socket, installer download on an update notice, and reconnection after a server restart. The
 * saved activation lives in the real ~/.beevoip, so each test deletes activation.json first and
 * starts unactivated.
 */
package com.zenvera.provisioning;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvera.update.UpdateChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProvisioningClientTest {

    /**
     * Unlike in ChatHistoryTest, user.home is not redirected here, so activation.json and
     * downloaded updates are checked in the real home directory.
     */
    private static final Path BEEVOIP = Path.of(System.getProperty("user.home"), ".beevoip");

    @TempDir Path dir;
    private ProvisioningStandIn standIn;

    @BeforeEach
    void startStandIn() throws Exception {
        Files.deleteIfExists(BEEVOIP.resolve("activation.json"));
        standIn = new ProvisioningStandIn(dir);
    }

    @AfterEach
    void stopStandIn() throws Exception {
        standIn.close();
    }

    private ProvisioningClient activated() throws Exception {
        ProvisioningClient client = new ProvisioningClient();
        client.activate(standIn.url(), "DEMO201");
        return client;
    }

    @Test
    void goodCodeActivatesAndIsSavedWrongCodeIsRefused() throws Exception {
        ProvisioningClient client = new ProvisioningClient();
        // A refused code must throw with this message and leave no activation.json behind, so a
        // fresh client reads as unactivated.
        Exception refused = assertThrows(Exception.class, () -> client.activate(standIn.url(), "SBAGLIATO"));
        assertEquals("Codice di attivazione non valido", refused.getMessage());
        assertFalse(Files.exists(BEEVOIP.resolve("activation.json")));
        assertFalse(new ProvisioningClient().isActivated());

        // The stand-in closes each connection right after its reply; the reply must win every time.
        for (int i = 0; i < 20; i++) {
            // A trailing slash on the URL and a lower-case, space-padded code still activate, and
            // the server URL saved below comes back without the slash.
            ProvisioningClient.ActivationResult result = client.activate(standIn.url() + "/", " demo201 ");
            assertEquals("Mario Rossi (201)", result.displayName);
            assertEquals("127.0.0.1:3478", result.config.get("stunServer"));
        }
        // A new client reads the saved file and gets the same URL and client token.
        ProvisioningClient restarted = new ProvisioningClient();
        assertTrue(restarted.isActivated());
        assertEquals(standIn.url(), restarted.getServerUrl());
        assertEquals(client.getClientToken(), restarted.getClientToken());
    }

    @Test
    void configArrivesAndConfigUpdateFetchesItAgain() throws Exception {
        ProvisioningClient client = activated();
        BlockingQueue<ProvisioningClient.ActivationResult> configs = new LinkedBlockingQueue<>();
        CountDownLatch updated = new CountDownLatch(1);
        client.connectWebSocket(configs::add, updated::countDown);
        assertEquals("Mario Rossi (201)", configs.poll(10, TimeUnit.SECONDS).displayName);

        // The display name is edited in the data file; the "config" notice must then run the
        // update callback and deliver the edited name.
        Files.writeString(standIn.dataFile, Files.readString(standIn.dataFile).replace("Mario Rossi", "Mario Verdi"));
        standIn.send("config");
        assertTrue(updated.await(10, TimeUnit.SECONDS));
        assertEquals("Mario Verdi (201)", configs.poll(10, TimeUnit.SECONDS).displayName);
        client.disconnect();
    }

    @Test
    void updateAvailableSavesTheServedInstaller() throws Exception {
        // 300000 bytes from a fixed seed are served from the downloads folder, and any copy left
        // in updates is removed so the check sees a fresh download.
        byte[] installer = new byte[300_000];
        new Random(7).nextBytes(installer);
        Files.write(standIn.downloads.resolve("BeeVoIP-2.0.exe"), installer);
        Files.deleteIfExists(BEEVOIP.resolve("updates/BeeVoIP-2.0.exe"));

        ProvisioningClient client = activated();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        client.setUpdateChecker(new UpdateChecker(events::add));
        BlockingQueue<ProvisioningClient.ActivationResult> configs = new LinkedBlockingQueue<>();
        // A null update callback is accepted here; only the config is awaited.
        client.connectWebSocket(configs::add, null);
        assertNotNull(configs.poll(10, TimeUnit.SECONDS));

        standIn.send("update BeeVoIP-2.0.exe");
        assertEquals("Aggiornamento scaricato in: " + BEEVOIP.resolve("updates/BeeVoIP-2.0.exe"),
                events.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(installer, Files.readAllBytes(BEEVOIP.resolve("updates/BeeVoIP-2.0.exe")));

        // A file that the server does not have must produce a failure event.
        standIn.send("update mancante.exe");
        assertTrue(events.poll(10, TimeUnit.SECONDS).startsWith("Download aggiornamento fallito"));
        client.disconnect();
    }

    @Test
    void reconnectsAfterARestartButNotOnceDisconnected() throws Exception {
        activated();
        // Both clients use the activation saved by activated() just above.
        ProvisioningClient kept = new ProvisioningClient();
        ProvisioningClient dropped = new ProvisioningClient();
        BlockingQueue<ProvisioningClient.ActivationResult> keptConfigs = new LinkedBlockingQueue<>();
        BlockingQueue<ProvisioningClient.ActivationResult> droppedConfigs = new LinkedBlockingQueue<>();
        assertTrue(kept.isActivated() && dropped.isActivated());
        kept.connectWebSocket(keptConfigs::add, null);
        dropped.connectWebSocket(droppedConfigs::add, null);
        assertNotNull(keptConfigs.poll(10, TimeUnit.SECONDS));
        assertNotNull(droppedConfigs.poll(10, TimeUnit.SECONDS));

        // The server stops and both clients lose the socket; only dropped is disconnected before
        // the server restarts on the same port.
        standIn.stop();
        Thread.sleep(1000);
        dropped.disconnect();
        standIn.start(standIn.port());

        // kept must reconnect and receive a config within 25 seconds, while dropped must receive
        // nothing for 3 seconds.
        assertNotNull(keptConfigs.poll(25, TimeUnit.SECONDS), "nessuna riconnessione");
        assertNull(droppedConfigs.poll(3, TimeUnit.SECONDS), "riconnesso dopo disconnect()");
        kept.disconnect();
    }
}
