/*
 * Checks ChatHistory against a real database file under a temporary home. The tests cover message
 * storage and status updates, newest-first limits, conversation order, the call log, saving
 * received files and group records. Each test points user.home at the temporary directory before
 * opening a fresh ChatHistory, and restores it after closing.
 */
package com.zenvera.chat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatHistoryTest {

    @TempDir Path home;
    private String savedHome;
    private ChatHistory history;

    @BeforeEach
    void open() {
        // user.home is switched before the constructor runs because ChatHistory places its files
        // under it; the third test opens home/.beevoip/chat_history.db directly.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        history = new ChatHistory();
    }

    @AfterEach
    void close() {
        history.close();
        System.setProperty("user.home", savedHome);
    }

    private ChatMessage text(String number, String content, long ts) {
        return new ChatMessage(number, ChatMessage.Direction.OUTGOING, ChatMessage.Type.TEXT, content, ts);
    }

    @Test
    void messageIsStoredPendingAndItsStatusUpdated() {
        ChatMessage sent = text("201", "ciao", 1000);
        sent.setGroupId("g1");
        sent.setSenderExt("105");
        history.addMessage(sent);
        // addMessage writes the row id back into the object passed in, so sent.getId() can be used
        // for the status update below.
        assertTrue(sent.getId() > 0);

        ChatMessage stored = history.getMessages("201", 10).get(0);
        // The status was never set, so the stored row is expected to read back as PENDING.
        assertEquals(ChatMessage.Status.PENDING, stored.getStatus());
        assertEquals("ciao", stored.getContent());
        assertEquals("g1", stored.getGroupId());
        assertEquals("105", stored.getSenderExt());

        history.updateMessageStatus(sent.getId(), ChatMessage.Status.DELIVERED);
        assertEquals(ChatMessage.Status.DELIVERED, history.getMessages("201", 10).get(0).getStatus());
    }

    @Test
    void getMessagesGivesTheNewestLimitOldestFirst() {
        // Number 201 gets timestamps 1000 to 5000. The 202 message at 9000 is the newest overall
        // but belongs to another number, so a limit of 3 must give m3, m4, m5 in ascending time.
        for (int i = 1; i <= 5; i++) history.addMessage(text("201", "m" + i, i * 1000L));
        history.addMessage(text("202", "altro", 9000));

        List<ChatMessage> last = history.getMessages("201", 3);
        assertEquals(List.of("m3", "m4", "m5"), last.stream().map(ChatMessage::getContent).toList());
    }

    @Test
    void unknownStoredStatusReadsBackAsDelivered() throws Exception {
        ChatMessage msg = text("201", "x", 1000);
        history.addMessage(msg);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + home.resolve(".beevoip/chat_history.db"));
             PreparedStatement ps = c.prepareStatement("UPDATE messages SET status = ? WHERE id = ?")) {
            // Writes a status outside the Status enum directly through JDBC, without going through
            // ChatHistory.
            ps.setString(1, "READ_BY_ALL");
            ps.setLong(2, msg.getId());
            ps.executeUpdate();
        }
        assertEquals(ChatMessage.Status.DELIVERED, history.getMessages("201", 1).get(0).getStatus());
    }

    @Test
    void conversationsAreOrderedByTheirNewestMessage() {
        history.addMessage(text("201", "a", 1000));
        history.addMessage(text("202", "b", 2000));
        history.addMessage(text("203", "c", 3000));
        // The newest message per number is 201 at 4000, 203 at 3000 and 202 at 2000, which gives
        // the expected order even though 201 also has the oldest message.
        history.addMessage(text("201", "d", 4000));

        assertEquals(List.of("201", "203", "202"), history.getConversations());
    }

    @Test
    void callLogNewestFirstNullNumberAsDashAndClear() {
        history.addCall(1000, "IN", "201", "Mario", 30, "RISPOSTA");
        history.addCall(2000, "OUT", null, null, 0, "PERSA");

        List<Object[]> calls = history.getCalls(10);
        assertEquals(2, calls.size());
        // Each call row is timestamp, direction, number, name, duration and result. A null number
        // reads back as "-" and a null name as "", and the timestamp and duration come back as
        // Long.
        assertArrayEquals(new Object[]{2000L, "OUT", "-", "", 0L, "PERSA"}, calls.get(0));
        assertEquals("Mario", calls.get(1)[3]);

        history.clearCalls();
        assertTrue(history.getCalls(10).isEmpty());
    }

    @Test
    void receivedFileDropsPathPartsAndIsRenamedOnAClash() throws Exception {
        // Only the file name is kept, so despite the leading ../../segreto/ the file lands
        // directly in chat_files.
        Path first = Path.of(history.saveReceivedFile("../../segreto/nota.txt", new byte[]{1, 2}));
        assertEquals(home.resolve(".beevoip/chat_files/nota.txt"), first);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(first));

        // Saving the same name again is expected to give nota_<digits>.txt next to the first file,
        // and to leave the first file's bytes untouched.
        Path second = Path.of(history.saveReceivedFile("nota.txt", new byte[]{3}));
        assertNotEquals(first, second);
        assertEquals(first.getParent(), second.getParent());
        assertTrue(second.getFileName().toString().matches("nota_\\d+\\.txt"));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(first));
    }

    @Test
    void groupsAreSavedReplacedByIdAndDeleted() {
        ChatGroup group = new ChatGroup();
        group.setId("g1");
        group.setName("Ufficio");
        group.setMembers(List.of("201", "202"));
        group.setCreatedAt(1000);
        group.setCreatedBy("201");
        group.setAesGroupKey("chiave");
        history.saveGroup(group);

        ChatGroup empty = new ChatGroup();
        empty.setId("g2");
        empty.setName("Vuoto");
        empty.setCreatedAt(2000);
        history.saveGroup(empty);

        group.setName("Ufficio 2");
        group.setMembers(List.of("203"));
        group.setAesGroupKey(null);
        // Saving with an existing id replaces that group with the new name, one member and a null
        // key, while g2 stays as it was.
        history.saveGroup(group);

        List<ChatGroup> groups = history.getGroups();
        assertEquals(List.of("g1", "g2"), groups.stream().map(ChatGroup::getId).toList());
        assertEquals("Ufficio 2", groups.get(0).getName());
        assertEquals(List.of("203"), groups.get(0).getMembers());
        assertNull(groups.get(0).getAesGroupKey());
        // g2 never got members, so its empty joined string reads back as an empty list, not as a
        // list holding one empty string.
        assertEquals(List.of(), groups.get(1).getMembers());

        history.deleteGroup("g1");
        assertEquals(List.of("g2"), history.getGroups().stream().map(ChatGroup::getId).toList());
    }
}
