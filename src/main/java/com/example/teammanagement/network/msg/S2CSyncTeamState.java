/*
 * Syncs the full team roster to the client. The server-side constructor flattens TeamManager
 * snapshots into plain Team and Member records. encode writes a team count, then each team's id,
 * name and member list, and decode rebuilds the same nesting in the same field order. handle
 * queues the decoded message onto the client main thread and hands it to ClientState.updateSync.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.team.TeamManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CSyncTeamState {
  /**
   * A wire-friendly copy of one player's status; every field is final and set once in the
   * constructor.
   */
  public static class Member {
    public final UUID uuid;
    public final String name;
    public final int nameColor;
    public final float hp;
    public final float maxHp;
    public final boolean downed;
    public final int downedHp;
    public final int downedMaxHp;
    public final float speed;
    public final int armor;
    public final String heldItem;
    public final String role;
    public final double x, y, z;
    public final String dimension;


    public Member(UUID uuid, String name, int color, float hp, float maxHp, boolean downed, int downedHp, int downedMaxHp, float speed, int armor,
                  String heldItem, String role, double x, double y, double z, String dimension) {
      this.uuid = uuid; this.name=name; this.nameColor=color; this.hp=hp; this.maxHp=maxHp; this.downed=downed; this.downedHp=downedHp; this.downedMaxHp=downedMaxHp;
      this.speed=speed; this.armor=armor; this.heldItem=heldItem; this.role=role; this.x=x; this.y=y; this.z=z; this.dimension=dimension;
    }
  }

  public static class Team {
    public final int id;
    public final String name;
    public final List<Member> members;

    public Team(int id, String name, List<Member> members) {
      this.id=id; this.name=name; this.members=members;
    }
  }

  public final List<Team> teams;

  /**
   * Server-side constructor: hp, maxHp and speed are cast to float, so any extra precision is lost
   * on the wire, and the role enum travels as its name() string.
   */
  public S2CSyncTeamState(TeamManager.TeamState state) {
    this.teams = new ArrayList<>();
    for (TeamManager.TeamSnapshot s : state.teams) {
      List<Member> ms = new ArrayList<>();
      for (TeamManager.MemberInfo mi : s.members) {
        ms.add(new Member(mi.uuid, mi.name, mi.nameColor, (float) mi.hp, (float) mi.maxHp, mi.downed, mi.downedHp, mi.downedMaxHp, (float) mi.speed, mi.armor,
          mi.heldItem, mi.role.name(), mi.x, mi.y, mi.z, mi.dimensionId));
      }
      teams.add(new Team(s.id, s.name, ms));
    }
  }

  /**
   * Used by decode; the given list is stored as is, not copied.
   */
  public S2CSyncTeamState(List<Team> teams) { this.teams = teams; }

  public static void encode(S2CSyncTeamState msg, FriendlyByteBuf buf) {
    // Each count precedes its list so decode knows how many entries to read; a team with zero
    // members writes just 0, and decode produces an empty list.
    buf.m_130130_(msg.teams.size());
    for (Team t : msg.teams) {
      buf.m_130130_(t.id);
      buf.m_130070_(t.name);
      buf.m_130130_(t.members.size());
      for (Member m : t.members) {
        // Member fields go out in a fixed order that decode reads back one for one; adding a field
        // means changing encode, decode and both constructors together.
        buf.m_130077_(m.uuid);
        buf.m_130070_(m.name);
        buf.writeInt(m.nameColor);
        buf.writeFloat(m.hp);
        buf.writeFloat(m.maxHp);
        buf.writeBoolean(m.downed);
        buf.m_130130_(m.downedHp);
        buf.m_130130_(m.downedMaxHp);
        buf.writeFloat(m.speed);
        buf.m_130130_(m.armor);
        buf.m_130070_(m.heldItem);
        buf.m_130070_(m.role);
        buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z);
        buf.m_130070_(m.dimension);
      }
    }
  }

  public static S2CSyncTeamState decode(FriendlyByteBuf buf) {
    int tcount = buf.m_130242_();
    // Counts come straight from the buffer and size the lists up front; with tcount 2 and mcount 3
    // per team, the loops read 2 team headers and 6 member records.
    List<Team> teams = new ArrayList<>(tcount);
    for (int i = 0; i < tcount; i++) {
      int id = buf.m_130242_();
      String name = buf.m_130277_();
      int mcount = buf.m_130242_();
      List<Member> members = new ArrayList<>(mcount);
      for (int j = 0; j < mcount; j++) {
        UUID uuid = buf.m_130259_();
        String mname = buf.m_130277_();
        int nameColor = buf.readInt();
        float hp = buf.readFloat();
        float maxHp = buf.readFloat();
        boolean downed = buf.readBoolean();
        int downedHp = buf.m_130242_();
        int downedMaxHp = buf.m_130242_();
        float speed = buf.readFloat();
        int armor = buf.m_130242_();
        String held = buf.m_130277_();
        String role = buf.m_130277_();
        double x = buf.readDouble(); double y = buf.readDouble(); double z = buf.readDouble();
        String dimension = buf.m_130277_();
        members.add(new Member(uuid, mname, nameColor, hp, maxHp, downed, downedHp, downedMaxHp, speed, armor, held, role, x, y, z, dimension));
      }
      teams.add(new Team(id, name, members));
    }
    return new S2CSyncTeamState(teams);
  }

  public static void handle(S2CSyncTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> handleOnClient(msg));
    ctx.setPacketHandled(true);
  }

  @OnlyIn(Dist.CLIENT)
  private static void handleOnClient(S2CSyncTeamState msg) {
    ClientState.updateSync(msg);
  }
}
