// Stand-in for Battery Shield's Config (the mod cannot be had here): the shield points of one shield level, which sets the tier colours.
package cc.xypp.battery_shield;

public class Config {
    public static int shield_pre_level = 10;
}
