/*
 * Stores the chat history, shared groups and the call log in one SQLite file, chat_history.db, and
 * writes received file bytes into a chat_files folder, both under the user's .beevoip directory.
 * The constructor resolves the paths and calls init, which connects and creates or migrates the
 * three tables on every start. All other methods share that single connection until close is
 * called. Every SQL failure is caught and logged: writes then do nothing, reads return whatever
 * rows were gathered (often an empty list), and saveReceivedFile returns null.
 */
package com.zenvera.chat;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistenza cronologia chat con file condivisi in SQLite.
 */
public class ChatHistory {

    private static final Logger logger = LoggerFactory.getLogger(ChatHistory.class);

    /**
     * Opened once in init and used by every method; it stays null if init fails before
     * DriverManager connects.
     */
    private Connection connection;
    private final Path dbPath;
    private final Path filesDir;

    public ChatHistory() {
        String homeDir = System.getProperty("user.home");
        Path appDir = Path.of(homeDir, ".beevoip");
        // Both the database and the files folder sit in the same .beevoip folder that holds the
        // application's lock file.
        this.dbPath = appDir.resolve("chat_history.db");
        this.filesDir = appDir.resolve("chat_files");
        init();
    }

    /**
     * Creates the files folder, connects and makes the schema current; every exception is caught
     * and logged here, so the constructor itself does not throw.
     */
    private void init() {
        try {
            // Crea directory file
            java.nio.file.Files.createDirectories(filesDir);

            // Connetti a SQLite
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            try (Statement stmt = connection.createStatement()) {
                // IF NOT EXISTS lets this run on every start: a new database gets the full table,
                // while an existing one keeps its rows and is brought up to date by the ALTER
                // statements below.
                stmt.execute("CREATE TABLE IF NOT EXISTS messages (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "remote_number TEXT NOT NULL, " +
                        "direction TEXT NOT NULL, " +
                        "type TEXT NOT NULL, " +
                        "content TEXT, " +
                        "file_path TEXT, " +
                        "file_size INTEGER DEFAULT 0, " +
                        "timestamp INTEGER NOT NULL, " +
                        "status TEXT NOT NULL DEFAULT 'DELIVERED'" +
                        ")");
                // The remote_number index serves the filter in getMessages, and the timestamp
                // index serves its ordering and the subquery in getConversations.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_remote ON messages(remote_number)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_timestamp ON messages(timestamp)");

                // Migrazione: aggiungi colonna status se non esiste (DB esistenti)
                try {
                    // On a fresh database status already exists from the CREATE above, so this
                    // ALTER fails with SQLException and is ignored; it only changes older files
                    // that lack the column. group_id and sender_ext are not in the CREATE, so
                    // their ALTERs add them on the first start of any database.
                    stmt.execute("ALTER TABLE messages ADD COLUMN status TEXT NOT NULL DEFAULT 'DELIVERED'");
                } catch (SQLException ignored) {
                    // Colonna già esistente — va bene
                }

                // Migrazione: aggiungi colonna group_id se non esiste
                try { stmt.execute("ALTER TABLE messages ADD COLUMN group_id TEXT"); } catch (SQLException ignored) {}
                // Migrazione: aggiungi colonna sender_ext se non esiste
                try { stmt.execute("ALTER TABLE messages ADD COLUMN sender_ext TEXT"); } catch (SQLException ignored) {}

                // Tabella gruppi
                stmt.execute("CREATE TABLE IF NOT EXISTS groups (" +
                        "id TEXT PRIMARY KEY, " +
                        "name TEXT NOT NULL, " +
                        "members TEXT NOT NULL, " +
                        "created_at INTEGER NOT NULL DEFAULT 0, " +
                        "created_by TEXT, " +
                        "aes_group_key TEXT" +
                        ")");
                // Migrazione: aggiungi colonne created_by e aes_group_key se non esistono
                try { stmt.execute("ALTER TABLE groups ADD COLUMN created_by TEXT"); } catch (SQLException ignored) {}
                // Same pattern for groups: each ALTER either adds a missing column or fails on an
                // existing one and is ignored.
                try { stmt.execute("ALTER TABLE groups ADD COLUMN aes_group_key TEXT"); } catch (SQLException ignored) {}

                // Tabella registro chiamate
                stmt.execute("CREATE TABLE IF NOT EXISTS calls (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "timestamp INTEGER NOT NULL, " +
                        "direction TEXT NOT NULL, " +
                        "number TEXT NOT NULL, " +
                        "name TEXT, " +
                        "duration INTEGER NOT NULL, " +
                        "stato TEXT NOT NULL" +
                        ")");
                // This index serves the ORDER BY timestamp DESC in getCalls.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_calls_ts ON calls(timestamp)");
            }
            logger.info("Chat history inizializzata: {}", dbPath);
        } catch (Exception e) {
            logger.error("Errore inizializzazione chat history: {}", e.getMessage());
        }
    }

    /**
     * Salva un messaggio nella cronologia.
     */
    public void addMessage(ChatMessage msg) {
        // The ten placeholders follow the column order here and must match the setter indexes
        // below.
        String sql = "INSERT INTO messages (remote_number, direction, type, content, file_path, file_size, timestamp, status, group_id, sender_ext) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Generated keys are requested so the AUTOINCREMENT id can be written back into the
        // message, which updateMessageStatus needs later.
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, msg.getRemoteNumber());
            ps.setString(2, msg.getDirection().name());
            ps.setString(3, msg.getType().name());
            ps.setString(4, msg.getContent());
            ps.setString(5, msg.getFilePath());
            ps.setLong(6, msg.getFileSize());
            ps.setLong(7, msg.getTimestamp());
            // A message with no status is stored as PENDING; the column default DELIVERED only
            // applies when the column is left out of an INSERT.
            ps.setString(8, msg.getStatus() != null ? msg.getStatus().name() : ChatMessage.Status.PENDING.name());
            ps.setString(9, msg.getGroupId());
            ps.setString(10, msg.getSenderExt());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    // If no key comes back, the message keeps whatever id it already had.
                    msg.setId(rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            logger.error("Errore salvataggio messaggio: {}", e.getMessage());
        }
    }

    /**
     * Aggiorna lo stato di un messaggio esistente.
     */
    public void updateMessageStatus(long id, ChatMessage.Status status) {
        // An id that matches no row updates nothing and raises no error.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE messages SET status = ? WHERE id = ?")) {
            ps.setString(1, status.name());
            ps.setLong(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("Errore aggiornamento status messaggio {}: {}", id, e.getMessage());
        }
    }

    /**
     * Carica la cronologia di una conversazione.
     */
    public List<ChatMessage> getMessages(String remoteNumber, int limit) {
        List<ChatMessage> messages = new ArrayList<>();
        // DESC with LIMIT keeps the newest messages; for timestamps 1 to 5 and limit 3 the query
        // returns 5, 4, 3.
        String sql = "SELECT * FROM messages WHERE remote_number = ? ORDER BY timestamp DESC LIMIT ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, remoteNumber);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ChatMessage msg = new ChatMessage(
                            rs.getString("remote_number"),
                            ChatMessage.Direction.valueOf(rs.getString("direction")),
                            ChatMessage.Type.valueOf(rs.getString("type")),
                            rs.getString("content"),
                            rs.getLong("timestamp")
                    );
                    msg.setId(rs.getLong("id"));
                    msg.setFilePath(rs.getString("file_path"));
                    msg.setFileSize(rs.getLong("file_size"));
                    // Ripristina status (default DELIVERED per messaggi vecchi senza colonna)
                    String statusStr = rs.getString("status");
                    // A null or unrecognised status, for example from older rows, is read as
                    // DELIVERED, so loading never fails on that column.
                    if (statusStr != null) {
                        try {
                            msg.setStatus(ChatMessage.Status.valueOf(statusStr));
                        } catch (IllegalArgumentException ignored) {
                            msg.setStatus(ChatMessage.Status.DELIVERED);
                        }
                    } else {
                        msg.setStatus(ChatMessage.Status.DELIVERED);
                    }
                    msg.setGroupId(rs.getString("group_id"));
                    msg.setSenderExt(rs.getString("sender_ext"));
                    messages.add(msg);
                }
            }
        } catch (SQLException e) {
            logger.error("Errore lettura messaggi: {}", e.getMessage());
        }
        // Reversing turns the newest-first query result into oldest-first; the example 5, 4, 3
        // becomes 3, 4, 5, ready for display.
        Collections.reverse(messages); // ordine cronologico
        return messages;
    }

    /**
     * Restituisce i numeri con cui si e' chattato, ordinati per ultimo messaggio.
     */
    public List<String> getConversations() {
        List<String> numbers = new ArrayList<>();
        // The correlated subquery finds each number's latest message time and sorts numbers by it.
        // For example, A with messages at 10 and 50 and B with one at 30 gives A, then B.
        String sql = "SELECT DISTINCT remote_number FROM messages " +
                "ORDER BY (SELECT MAX(timestamp) FROM messages m2 WHERE m2.remote_number = messages.remote_number) DESC";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                numbers.add(rs.getString("remote_number"));
            }
        } catch (SQLException e) {
            logger.error("Errore lettura conversazioni: {}", e.getMessage());
        }
        return numbers;
    }

    /**
     * Salva una chiamata nel registro.
     * @param timestamp epoch millis
     * @param direction direzione della chiamata
     * @param number numero remoto (null salvato come "-")
     * @param name nome contatto (null salvato come stringa vuota)
     * @param durationSec durata in secondi
     * @param stato esito della chiamata
     */
    public void addCall(long timestamp, String direction, String number, String name,
                        long durationSec, String stato) {
        String sql = "INSERT INTO calls (timestamp, direction, number, name, duration, stato) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, timestamp);
            ps.setString(2, direction);
            // number is NOT NULL in the schema, so null is stored as "-"; name allows NULL, but
            // null is still stored as an empty string, so readers see "" rather than null.
            ps.setString(3, number != null ? number : "-");
            ps.setString(4, name != null ? name : "");
            ps.setLong(5, durationSec);
            ps.setString(6, stato);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("Errore salvataggio chiamata: {}", e.getMessage());
        }
    }

    /**
     * Carica il registro chiamate (più recente prima).
     * @return lista di Object[]{timestamp(Long), direction, number, name, durationSec(Long), stato}
     */
    public List<Object[]> getCalls(int limit) {
        List<Object[]> rows = new ArrayList<>();
        String sql = "SELECT timestamp, direction, number, name, duration, stato FROM calls ORDER BY timestamp DESC LIMIT ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Array positions follow the column order in the SELECT, and the two numeric
                    // columns are boxed as Long, matching the documented return layout.
                    rows.add(new Object[]{
                        rs.getLong("timestamp"),
                        rs.getString("direction"),
                        rs.getString("number"),
                        rs.getString("name"),
                        rs.getLong("duration"),
                        rs.getString("stato")
                    });
                }
            }
        } catch (SQLException e) {
            logger.error("Errore lettura chiamate: {}", e.getMessage());
        }
        return rows;
    }

    /** Cancella tutti i registri chiamate. */
    public void clearCalls() {
        try (Statement stmt = connection.createStatement()) {
            // With no WHERE clause every call row is removed; the messages and groups tables are
            // not touched.
            stmt.execute("DELETE FROM calls");
        } catch (SQLException e) {
            logger.error("Errore cancellazione chiamate: {}", e.getMessage());
        }
    }

    /**
     * Salva un file ricevuto e restituisce il percorso locale.
     */
    public String saveReceivedFile(String fileName, byte[] data) {
        try {
            // Usa solo il nome del file, senza componenti di percorso
            fileName = Path.of(fileName).getFileName().toString();
            Path filePath = filesDir.resolve(fileName);
            // Evita sovrascritture: aggiungi timestamp se il file esiste
            if (java.nio.file.Files.exists(filePath)) {
                String name = fileName;
                String ext = "";
                // dot > 0 treats a leading dot as part of the name, so ".profile" becomes
                // ".profile_<millis>" while "report.pdf" becomes "report_<millis>.pdf".
                int dot = fileName.lastIndexOf('.');
                if (dot > 0) {
                    name = fileName.substring(0, dot);
                    ext = fileName.substring(dot);
                }
                filePath = filesDir.resolve(name + "_" + System.currentTimeMillis() + ext);
            }
            // Files.write with default options creates the file, or truncates and overwrites it if
            // it exists.
            java.nio.file.Files.write(filePath, data);
            logger.info("File salvato: {}", filePath);
            return filePath.toString();
        } catch (Exception e) {
            logger.error("Errore salvataggio file: {}", e.getMessage());
            // null tells the caller that nothing was saved, whether from an invalid name or an I/O
            // error.
            return null;
        }
    }

    // ===== GRUPPI =====

    /** Salva o aggiorna un gruppo. */
    public void saveGroup(ChatGroup g) {
        // INSERT OR REPLACE uses the id primary key: an existing row with that id is replaced
        // whole, so this single call both creates and updates a group.
        String sql = "INSERT OR REPLACE INTO groups (id, name, members, created_at, created_by, aes_group_key) VALUES (?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, g.getId());
            ps.setString(2, g.getName());
            // Members are flattened by getMembersAsString and restored in getGroups by
            // parseMembersString, so the two formats must stay in step.
            ps.setString(3, g.getMembersAsString());
            ps.setLong(4, g.getCreatedAt());
            ps.setString(5, g.getCreatedBy());
            ps.setString(6, g.getAesGroupKey());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("saveGroup: {}", e.getMessage());
        }
    }

    /** Cancella un gruppo per id. */
    public void deleteGroup(String groupId) {
        // Only the group row is removed; messages tagged with its group_id stay in the messages
        // table.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM groups WHERE id=?")) {
            ps.setString(1, groupId);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("deleteGroup: {}", e.getMessage());
        }
    }

    /** Restituisce tutti i gruppi ordinati per data creazione. */
    public List<ChatGroup> getGroups() {
        List<ChatGroup> list = new ArrayList<>();
        // Oldest groups come first; groups with equal created_at, such as older rows left at the
        // default 0, have no defined order among themselves.
        String sql = "SELECT id, name, members, created_at, created_by, aes_group_key FROM groups ORDER BY created_at ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ChatGroup g = new ChatGroup();
                g.setId(rs.getString("id"));
                g.setName(rs.getString("name"));
                g.setMembers(ChatGroup.parseMembersString(rs.getString("members")));
                g.setCreatedAt(rs.getLong("created_at"));
                g.setCreatedBy(rs.getString("created_by"));
                g.setAesGroupKey(rs.getString("aes_group_key"));
                list.add(g);
            }
        } catch (SQLException e) {
            logger.error("getGroups: {}", e.getMessage());
        }
        return list;
    }

    /**
     * The null and isClosed checks let close run twice or after a failed init without error; later
     * calls on a closed connection fail with SQLException, which each method logs.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Errore chiusura chat history: {}", e.getMessage());
        }
    }
}
