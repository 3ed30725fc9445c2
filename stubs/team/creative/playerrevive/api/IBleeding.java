// Stand-in for PlayerRevive's IBleeding (the mod cannot be had here): whether a player is bleeding out.
package team.creative.playerrevive.api;

public interface IBleeding {
    boolean isBleeding();
}
