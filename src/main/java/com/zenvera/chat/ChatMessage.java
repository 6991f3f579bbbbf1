/*
 * Holds one chat message. The constructor fixes the remote number, direction, type, content and
 * timestamp, while the row id, file path and size, delivery status, group id and sender extension
 * can still be set after construction. ChatHistory fills the id when it stores the message and
 * reads all of these fields back, as ChatHistoryTest checks field by field.
 */
package com.zenvera.chat;

/**
 * Messaggio di chat (testo o file) salvato in ChatHistory.
 */
public class ChatMessage {

    public enum Direction { INCOMING, OUTGOING }

    public enum Type { TEXT, FILE }

    /**
     * There are only two states, and ChatHistoryTest expects any other stored status text to read
     * back as DELIVERED.
     */
    public enum Status { PENDING, DELIVERED }

    /** Row id, set by ChatHistory.addMessage once the row is stored. */
    private long id;
    private final String remoteNumber;
    private final Direction direction;
    private final Type type;
    private final String content;
    private final long timestamp;
    private String filePath;
    private long fileSize;
    /** Null until set; ChatHistory stores a null status as PENDING. */
    private Status status;
    private String groupId;
    private String senderExt;

    /**
     * Status, id and the optional fields start unset, so a new message reads as status null, id 0
     * and file size 0.
     */
    public ChatMessage(String remoteNumber, Direction direction, Type type, String content, long timestamp) {
        this.remoteNumber = remoteNumber;
        this.direction = direction;
        this.type = type;
        this.content = content;
        this.timestamp = timestamp;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getRemoteNumber() { return remoteNumber; }
    public Direction getDirection() { return direction; }
    public Type getType() { return type; }
    public String getContent() { return content; }
    public long getTimestamp() { return timestamp; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }

    public String getSenderExt() { return senderExt; }
    public void setSenderExt(String senderExt) { this.senderExt = senderExt; }
}
