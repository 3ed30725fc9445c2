/*
 * Defines a goal that holds the MOVE and LOOK flags for a mob whose team id is above 0 while one
 * of its active goals has a class name matching the fear_of_sound FearGoal. Its remaining
 * overrides only set wasActive or do nothing.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.team.TeamManager;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

public class TeamFearSuppressionGoal extends Goal {
    private final Mob mob;
    private boolean wasActive = false;

    public TeamFearSuppressionGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // チームに所属しているか確認
        if (TeamManager.getTeamId(mob.m_20148_()) <= 0) return false;

        // 実行中の goal に fear_of_sound の FearGoal があるか確認
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (!wrapped.m_7620_()) continue;

            Goal g = wrapped.m_26015_();
            String name = g.getClass().getName();

            // fear_of_sound の FearGoal を判定（完全名寄せ + 部分一致で保険）
            if (name.equals("com.example.fear_of_sound.ai.FearGoal")
                    || (name.contains("fear_of_sound")
                    && name.toLowerCase().contains("fear") && name.endsWith("Goal"))) {
                return true; // FearGoal がいる → 発動
            }
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // 発動条件と同じ判定で維持チェック
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (!wrapped.m_7620_()) continue;

            Goal g = wrapped.m_26015_();
            String name = g.getClass().getName();

            if (name.equals("com.example.fear_of_sound.ai.FearGoal")
                    || (name.contains("fear_of_sound")
                    && name.toLowerCase().contains("fear") && name.endsWith("Goal"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        wasActive = true;
        // マーカーのみ
    }

    @Override
    public void m_8037_() {
        // 何もしない
    }

    @Override
    public void m_8041_() {
        wasActive = false;
    }

    /** teammanagement.ai パッケージの Goal か判定（自分自身は除く） */
    private boolean isTeamManagementGoal(Goal goal) {
        if (goal instanceof TeamFearSuppressionGoal) return false;    // 自分
        String packageName = goal.getClass().getPackage().getName();
        // This is a prefix match, so classes in subpackages of com.example.teammanagement.ai also
        // count.
        return packageName.startsWith("com.example.teammanagement.ai");
    }
}
