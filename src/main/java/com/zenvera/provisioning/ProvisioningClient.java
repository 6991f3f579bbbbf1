/*
 * Activates a client against a server with a one-time code, then keeps a WebSocket open to receive
 * configuration pushes. activate() opens a short-lived socket, sends the upper-cased code and
 * waits up to 15 s for the first reply. On 'activate_ok' it stores the server URL and token in a
 * JSON file under the user's home. isActivated() loads those two values back into fields that
 * connectWebSocket() requires. The long-lived socket passes 'config', 'config_update' and
 * 'update_available' messages to callbacks, and any close not caused by disconnect() leads to a
 * reconnect after 15 s.
 */
package com.zenvera.provisioning;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvera.update.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Gestisce attivazione e ricezione config OTA tramite WebSocket.
 *
 * File attivazione: ~/.beevoip/activation.json
 * Persiste: { "serverUrl": "https://...", "token": "client-token-hex" }
 *
 * Flusso avvio:
 *   1. Legge activation.json → se presente ha serverUrl + token → apre WS
 *   2. WS riceve { type:"config", config:{...}, displayName } → onConfig callback
 *   3. WS riceve { type:"config_update" } → richiede config via WS → onConfigUpdate
 *   4. WS disconnesso → riconnessione automatica dopo 15 secondi
 */
public class ProvisioningClient {

    /**
     * Fixed when the class loads, from user.home; every file read and write below uses this one
     * path.
     */
    private static final String ACTIVATION_FILE =
        System.getProperty("user.home") + File.separator + ".beevoip" + File.separator + "activation.json";

    private final Gson gson = new Gson();
    /**
     * Set by isActivated() or activate(); connectWebSocket() does nothing while this or
     * clientToken is null.
     */
    private String serverUrl;
    private String clientToken;
    private WebSocketClient wsClient;

    /** ActivationResult contiene config + displayName. */
    public static class ActivationResult {
        public final Map<String, String> config;
        public final String displayName;
        public ActivationResult(Map<String, String> config, String displayName) {
            // Nulls are replaced with empty values, so callers can use both fields without null
            // checks.
            this.config = config != null ? config : new HashMap<>();
            this.displayName = displayName != null ? displayName : "";
        }
    }

    private UpdateChecker updateChecker;
    /**
     * Volatile because disconnect() writes it on the caller's thread, while the socket's close
     * callback and the reconnect thread read it.
     */
    private volatile boolean disconnecting = false;

    public void setUpdateChecker(UpdateChecker checker) {
        this.updateChecker = checker;
    }

    // ── Stato ────────────────────────────────────────────────────────────────

    /** Restituisce true se activation.json contiene serverUrl e token. */
    public boolean isActivated() {
        File f = new File(ACTIVATION_FILE);
        System.out.println("[Provisioning] isActivated() file=" + ACTIVATION_FILE + " esiste=" + f.exists());
        if (!f.exists()) return false;
        try {
            Map<String, String> data = readActivationFile();
            // Both fields are assigned even when only one key is present; in that case the method
            // returns false.
            serverUrl = data.get("serverUrl");
            clientToken = data.get("token");
            boolean ok = serverUrl != null && clientToken != null;
            System.out.println("[Provisioning] isActivated()=" + ok + " serverUrl=" + serverUrl);
            return ok;
        } catch (Exception e) {
            System.err.println("[Provisioning] isActivated() errore: " + e.getMessage());
            // An unreadable or malformed file counts as not activated rather than failing.
            return false;
        }
    }

    public String getClientToken() { return clientToken; }
    public String getServerUrl()   { return serverUrl; }

    // ── Attivazione ──────────────────────────────────────────────────────────

    /**
     * Attiva il client con il codice fornito usando WebSocket.
     * Blocca fino a risposta o timeout (15s).
     * @throws Exception con messaggio leggibile in caso di errore.
     */
    public ActivationResult activate(String url, String code) throws Exception {
        // Assigned before the attempt, so it stays set even when activation then fails.
        this.serverUrl = normalizeServerUrl(url);
        String wsUrl = toWsUrl(serverUrl) + "/ws";

        System.out.println("[Provisioning] activate() WS=" + wsUrl + " code=" + code.trim().toUpperCase());

        // Count of one: whichever of message, close or error comes first releases the wait, and
        // later countDowns have no effect.
        CountDownLatch latch = new CountDownLatch(1);
        // One-element arrays let the callbacks on the socket thread hand results back; the latch's
        // countDown/await ordering makes those writes visible here.
        String[] resultHolder = {null};
        String[] errorHolder  = {null};

        WebSocketClient ws =
            new WebSocketClient(new URI(wsUrl)) {
                @Override public void onOpen(ServerHandshake h) {
                    System.out.println("[Provisioning] WS aperto, invio activate");
                    Map<String, String> msg = new HashMap<>();
                    msg.put("type", "activate");
                    msg.put("code", code.trim().toUpperCase());
                    send(gson.toJson(msg));
                }
                @Override public void onMessage(String message) {
                    System.out.println("[Provisioning] WS msg=" + message);
                    resultHolder[0] = message;
                    latch.countDown();
                }
                @Override public void onClose(int code, String reason, boolean remote) {
                    System.out.println("[Provisioning] WS chiuso durante attivazione: " + reason);
                    // A close after a received message also sets the error; the reply that
                    // arrived first still wins below.
                    errorHolder[0] = "Connessione chiusa: " + reason;
                    latch.countDown();
                }
                @Override public void onError(Exception ex) {
                    System.err.println("[Provisioning] WS errore: " + ex.getMessage());
                    errorHolder[0] = ex.getMessage();
                    latch.countDown();
                }
            };
        ws.connect();

        // False means timeout; the socket is closed either way before the result is judged.
        boolean ok = latch.await(15, TimeUnit.SECONDS);
        try { ws.close(); } catch (Exception ignore) {}

        if (!ok) throw new Exception("Timeout: nessuna risposta dal server");
        // The error counts only when no message arrived; if neither is set, fromJson(null) returns
        // null and the empty-response exception follows.
        if (resultHolder[0] == null && errorHolder[0] != null) throw new Exception(errorHolder[0]);

        Map<String, Object> resp = gson.fromJson(resultHolder[0], Map.class);
        if (resp == null) throw new Exception("Risposta vuota dal server");

        // An 'error' reply passes its message on as the exception text; any other type but
        // 'activate_ok', including a missing one, is rejected.
        String type = (String) resp.get("type");
        if ("error".equals(type)) throw new Exception((String) resp.get("message"));
        if (!"activate_ok".equals(type)) throw new Exception("Risposta inattesa: " + type);

        clientToken = (String) resp.get("token");
        String displayName = (String) resp.get("displayName");
        System.out.println("[Provisioning] activate OK displayName=" + displayName);

        @SuppressWarnings("unchecked")
        Map<String, String> config = (Map<String, String>) resp.get("config");
        System.out.println("[Provisioning] Config keys=" + (config != null ? config.keySet() : "null"));

        // Saved only after a good reply, so a failed attempt leaves any earlier file as it was.
        saveActivationFile(serverUrl, clientToken);
        System.out.println("[Provisioning] Salvato: " + ACTIVATION_FILE);
        return new ActivationResult(config, displayName);
    }

    // ── WebSocket ─────────────────────────────────────────────────────────────

    /**
     * Apre la connessione WebSocket verso il server.
     *
     * @param onConfig       chiamato quando arriva un messaggio config
     * @param onConfigUpdate chiamato su config_update, dopo aver richiesto la config
     */
    public void connectWebSocket(Consumer<ActivationResult> onConfig, Runnable onConfigUpdate) {
        // isActivated() or activate() must have filled both fields first; otherwise nothing
        // connects and no reconnect is scheduled.
        if (serverUrl == null || clientToken == null) return;

        // Reset so that, after an earlier disconnect(), closes on this connection reconnect again.
        disconnecting = false;
        String osName = System.getProperty("os.name", "").toLowerCase();
        // Any OS name without 'mac' is reported as 'windows'.
        String platform = osName.contains("mac") ? "macos" : "windows";
        // The token travels in the query string; the log line below prints the URL without it.
        String wsUrl = toWsUrl(serverUrl) + "/ws?token=" + clientToken + "&platform=" + platform;
        System.out.println("[Provisioning] connectWebSocket() " + toWsUrl(serverUrl) + "/ws?platform=" + platform);
        try {
            wsClient = new WebSocketClient(new URI(wsUrl)) {
                @Override public void onOpen(ServerHandshake h) {
                    System.out.println("[Provisioning] WS connesso");
                }

                @Override public void onMessage(String message) {
                    System.out.println("[Provisioning] WS msg=" + message);
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> msg = gson.fromJson(message, Map.class);
                        if (msg == null) return;
                        String type = (String) msg.get("type");
                        if ("config".equals(type)) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> config = (Map<String, String>) msg.get("config");
                            String displayName = (String) msg.get("displayName");
                            System.out.println("[Provisioning] config ricevuta keys=" +
                                (config != null ? config.keySet() : "null"));
                            if (onConfig != null)
                                onConfig.accept(new ActivationResult(config, displayName));
                        } else if ("config_update".equals(type)) {
                            System.out.println("[Provisioning] config_update → richiedo config");
                            // Il server segnala un aggiornamento: richiede la config nuova via WS
                            Map<String, String> req = new HashMap<>();
                            req.put("type", "get_config");
                            // The reply comes back later as a 'config' message handled by the
                            // branch above, so onConfigUpdate runs before the new config is
                            // delivered.
                            send(gson.toJson(req));
                            if (onConfigUpdate != null)
                                onConfigUpdate.run();
                        } else if ("update_available".equals(type)) {
                            System.out.println("[Provisioning] update_available ricevuto");
                            String downloadPath = (String) msg.get("downloadPath");
                            if (downloadPath != null && serverUrl != null) {
                                msg.put("downloadUrl", serverUrl + downloadPath);
                                System.out.println("[Provisioning] downloadUrl: " + serverUrl + downloadPath);
                            }
                            if (updateChecker != null)
                                updateChecker.handle(msg);
                        }
                    } catch (Exception e) {
                        // A bad message is logged and dropped; the connection stays open.
                        System.err.println("[Provisioning] Parse msg errore: " + e.getMessage());
                    }
                }

                @Override public void onClose(int code, String reason, boolean remote) {
                    System.out.println("[Provisioning] WS chiuso: " + reason + " remote=" + remote);
                    // Any close, remote or local, that disconnect() did not cause schedules a
                    // reconnect.
                    if (!disconnecting)
                        scheduleReconnect(onConfig, onConfigUpdate);
                }

                @Override public void onError(Exception ex) {
                    System.err.println("[Provisioning] WS errore: " + ex.getMessage());
                }
            };
            // Controllo connessione persa ogni 60s
            wsClient.setConnectionLostTimeout(60);
            // connect() returns at once; open, messages and close arrive later on the library's
            // own thread.
            wsClient.connect();
        } catch (Exception e) {
            System.err.println("[Provisioning] Impossibile aprire WS: " + e.getMessage());
            // Setup errors such as a bad URI also fall back to the 15 s retry.
            scheduleReconnect(onConfig, onConfigUpdate);
        }
    }

    /**
     * Runs on a plain, non-daemon thread, so a pending reconnect can keep the JVM alive for up to
     * 15 s; after a disconnect() during the wait it ends without reconnecting.
     */
    private void scheduleReconnect(Consumer<ActivationResult> onConfig, Runnable onConfigUpdate) {
        new Thread(() -> {
            try {
                Thread.sleep(15000);
                if (!disconnecting) connectWebSocket(onConfig, onConfigUpdate);
            } catch (InterruptedException ignore) {}
        }, "prov-ws-reconnect").start();
    }

    /** Chiude la WS senza avviare la reconnessione. */
    public void disconnect() {
        disconnecting = true;
        if (wsClient != null) {
            // The flag was set before close(), so the onClose this triggers skips the reconnect.
            try { wsClient.close(); } catch (Exception ignore) {}
            // Set to null after close; a reconnect thread already sleeping sees the flag and
            // does not assign a new client.
            wsClient = null;
        }
    }

    // ── Helper ───────────────────────────────────────────────────────────────

    private static String normalizeServerUrl(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (!s.startsWith("http://") && !s.startsWith("https://") &&
            !s.startsWith("ws://")  && !s.startsWith("wss://")) {
            if (!s.contains(":")) return "https://" + s;
            return "http://" + s;
        }
        return s;
    }

    private static String toWsUrl(String url) {
        return url.replaceFirst("^http://", "ws://").replaceFirst("^https://", "wss://");
    }

    // ── Persistenza token ─────────────────────────────────────────────────────

    private void saveActivationFile(String url, String token) throws IOException {
        File dir = new File(ACTIVATION_FILE).getParentFile();
        // The result of mkdirs is not checked; writeString below throws if the directory is still
        // missing.
        if (!dir.exists()) dir.mkdirs();
        Map<String, String> data = new HashMap<>();
        data.put("serverUrl", url);
        data.put("token",     token);
        // Replaces any earlier file with only these two keys.
        Files.writeString(Path.of(ACTIVATION_FILE), gson.toJson(data));
    }

    private Map<String, String> readActivationFile() throws IOException {
        String json = Files.readString(Path.of(ACTIVATION_FILE));
        // The TypeToken gives Gson the full generic type, so values come back typed as strings.
        return gson.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }
}
