/*
 * Team roles, each carrying a text tag.
 */
package com.example.teammanagement.team;

public enum TeamRole {
    LEADER("leader"),
    EDGE("edge"),
    MEMBER("member"),
    DESERTER("deserter");

    public final String tag;
    TeamRole(String tag) { this.tag = tag; }

    /**
     * Matching ignores case, and null or unknown text yields MEMBER: "Leader" gives LEADER,
     * "captain" gives MEMBER.
     */
    public static TeamRole fromString(String s) {
        if (s == null) return MEMBER;
        for (TeamRole r : values()) if (r.tag.equalsIgnoreCase(s)) return r;
        return MEMBER;
    }
}
