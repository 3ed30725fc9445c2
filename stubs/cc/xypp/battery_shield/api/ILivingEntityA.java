// Stand-in for Battery Shield's ILivingEntityA (the mod cannot be had here): the shield that mod gives every living entity.
package cc.xypp.battery_shield.api;

public interface ILivingEntityA {
    float battery_shield$getShield();

    float battery_shield$getMaxShield();
}
