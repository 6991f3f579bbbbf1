package com.zenvera.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gruppo di chat salvato in ChatHistory; i membri sono salvati come testo separato da virgole.
 */
public class ChatGroup {

    private String id;
    private String name;
    /**
     * Starts empty, so getMembersAsString works on a group whose members were never set.
     */
    private List<String> members = new ArrayList<>();
    private long createdAt;
    private String createdBy;
    private String aesGroupKey;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<String> getMembers() { return members; }
    public void setMembers(List<String> members) { this.members = members; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    public String getAesGroupKey() { return aesGroupKey; }
    public void setAesGroupKey(String aesGroupKey) { this.aesGroupKey = aesGroupKey; }

    /** Membri separati da virgola, come salvati nella colonna members. */
    public String getMembersAsString() {
        // An empty list joins to "", which parseMembersString reads back as an empty list. A
        // member containing a comma would come back as two members.
        return String.join(",", members);
    }

    /** Inverse of getMembersAsString; null or "" gives an empty list. */
    public static List<String> parseMembersString(String s) {
        if (s == null || s.isEmpty()) return new ArrayList<>();
        // split drops trailing empty strings, so "201," reads as ["201"]. The new ArrayList keeps
        // the result growable, unlike the fixed-size Arrays.asList view.
        return new ArrayList<>(Arrays.asList(s.split(",")));
    }
}
