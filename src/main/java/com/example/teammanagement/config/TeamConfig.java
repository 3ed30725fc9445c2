/*
 * Builds the mod's common settings as a single Forge config spec. A static initializer creates one
 * builder and passes it to the Common constructor. That constructor registers every entry in order
 * and keeps each returned value handle in a public final field. Only after that is SPEC built from
 * the same builder, so COMMON and SPEC describe the same entries and both are fixed once class
 * initialization ends. Push and pop calls in the constructor nest entries into named sections. All
 * entries sit below a top-level general section, so each stored path is general, then any
 * subsections, then the key.
 */
package com.example.teammanagement.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Exposes its settings only through the two static fields below. It declares no instance members
 * of its own, and final prevents subclassing.
 */
public final class TeamConfig {
	/**
	 * The built specification. It holds every entry that Common's constructor defined on the
	 * shared builder, with each entry's default, validator and description.
	 */
	public static final ForgeConfigSpec SPEC;
	/**
	 * Value handles for every setting, one public final field per entry. Code reads a setting
	 * through the matching field of this object rather than by looking up a path in SPEC.
	 */
	public static final Common COMMON;

	static {
		// One builder serves both fields, and the order of the next two statements matters. The
		// spec is assembled from the entries defined on the builder up to the build call, so
		// Common must finish registering before build runs; an entry defined after build would not
		// belong to SPEC.
		ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
		COMMON = new Common(b);
		SPEC = b.build();
	}

	/**
	 * Groups the value handles. Every field is final and the constructor assigns each exactly
	 * once, which the compiler enforces, so a new field compiles only together with a matching
	 * define call. Field order here decides nothing about the stored file; the order and section
	 * of the define calls do.
	 */
	public static final class Common {
		/**
		 * Bound to general.config_version. The spec checks only that the value is a string, and
		 * nothing in this class reads or compares it.
		 */
		public final ForgeConfigSpec.ConfigValue<String> configVersion;
		/**
		 * These handles are registered directly in general, not in a subsection.
		 * max_teams_per_command accepts 1 to 1024, so it can never be configured to zero, while
		 * max_team_size and edge_cap both accept 0 as a stored value.
		 */
		public final ForgeConfigSpec.IntValue maxTeamsPerCommand;
		public final ForgeConfigSpec.IntValue maxTeamSize;
		public final ForgeConfigSpec.IntValue edgeCapPerTeam;
		public final ForgeConfigSpec.BooleanValue persistViaNbt;
		public final ForgeConfigSpec.BooleanValue debug;

		/**
		 * Handles for general.team_ping. Only the first three entries carry descriptions. The five
		 * ping_smart_switch entries are written with none, so their meaning has to be read from
		 * the code that consumes them.
		 */
		public final ForgeConfigSpec.BooleanValue enableTeamPingSystem;
		public final ForgeConfigSpec.BooleanValue pingOnlyFromLeadersAndEdges;
		public final ForgeConfigSpec.BooleanValue pingFocusRequiresVisibility;
		public final ForgeConfigSpec.BooleanValue pingSmartSwitchEnabled;
		/**
		 * The smart-switch tick counts have different ceilings: unseen ticks go up to 100000,
		 * while max age and cooldown go up to 1000000. Each has a floor of 0.
		 */
		public final ForgeConfigSpec.IntValue pingSmartSwitchUnseenTicks;
		public final ForgeConfigSpec.IntValue pingSmartSwitchMaxAgeTicks;
		public final ForgeConfigSpec.IntValue pingSmartSwitchCooldownTicks;
		public final ForgeConfigSpec.BooleanValue pingSmartSwitchAllowOverridePlayer;

		/**
		 * The only entry in general.ping_wheel.
		 */
		public final ForgeConfigSpec.BooleanValue enablePingWheelIntegration;

		/**
		 * Handles for general.triangulation. The stored keys are short, such as enabled, team_tags
		 * and move_speed, because the section name supplies the context. For example,
		 * triangulationEnabled is stored as general.triangulation.enabled, so a search of the
		 * config file for the field name will not find it.
		 */
		public final ForgeConfigSpec.BooleanValue triangulationEnabled;
		/**
		 * Both tag settings are single strings, not lists. The spec checks only the type, so the
		 * comma in the team_tags default has no meaning to the spec, and any splitting is left to
		 * whoever reads the value.
		 */
		public final ForgeConfigSpec.ConfigValue<String> triangulationTeamTags;
		public final ForgeConfigSpec.ConfigValue<String> triangulationGrantTag;
		public final ForgeConfigSpec.BooleanValue triangulationDetectDirective;
		public final ForgeConfigSpec.BooleanValue triangulationDetectVoiceChat;
		/**
		 * The range and ring settings are doubles limited to 0 through 2048 blocks. The ring
		 * minimum and maximum are each validated against their own bounds only.
		 */
		public final ForgeConfigSpec.DoubleValue triangulationDirectiveRange;
		public final ForgeConfigSpec.DoubleValue triangulationVoiceChatRange;
		public final ForgeConfigSpec.DoubleValue triangulationRingMinBlocks;
		public final ForgeConfigSpec.DoubleValue triangulationRingMaxBlocks;
		/**
		 * All three tick settings have a floor of 1, so none of them can be configured to 0.
		 */
		public final ForgeConfigSpec.IntValue triangulationSignalTtlTicks;
		public final ForgeConfigSpec.IntValue triangulationScanIntervalTicks;
		public final ForgeConfigSpec.IntValue triangulationRepathIntervalTicks;
		public final ForgeConfigSpec.DoubleValue triangulationMoveSpeed;

		/**
		 * Stored under general.performance, a section distinct from general.perf, where the perf
		 * handles live. The margin accepts 0 to 512 blocks.
		 */
		public final ForgeConfigSpec.BooleanValue offscreenOptimizationEnabled;
		public final ForgeConfigSpec.IntValue offscreenOptimizationMarginBlocks;

		/**
		 * Handles for general.downed. Both override entries use 0 as their default, and 0 lies
		 * inside their ranges. downed_revive_ticks has a floor of 1.
		 */
		public final ForgeConfigSpec.BooleanValue downedEnabled;
		public final ForgeConfigSpec.IntValue downedHpOverride;
		public final ForgeConfigSpec.IntValue downedBleedOutTicksOverride;
		public final ForgeConfigSpec.IntValue downedReviveTicks;
		public final ForgeConfigSpec.DoubleValue downedReviveRange;
		public final ForgeConfigSpec.DoubleValue downedAllyReviveSeekRange;
		public final ForgeConfigSpec.IntValue downedAllyReviveScanIntervalTicks;
		public final ForgeConfigSpec.DoubleValue downedFieldReviveAcquireRange;
		public final ForgeConfigSpec.IntValue downedFieldReviveTargetHurtCooldownTicks;
		/**
		 * Stored under the shorter key downed_deserters_die_instead, not a key matching the field
		 * name.
		 */
		public final ForgeConfigSpec.BooleanValue downedDesertersDieInsteadOfDowned;
		public final ForgeConfigSpec.DoubleValue downedCrawlSpeed;
		/**
		 * These three are registered outside the downed section. allow_friendly_fire and
		 * prevent_passive_targeting are defined directly in general before team_ping opens.
		 * enable_coverage_goal is defined directly in general after downed closes.
		 */
		public final ForgeConfigSpec.BooleanValue allowFriendlyFire;
		public final ForgeConfigSpec.BooleanValue preventPassiveTargeting;
		public final ForgeConfigSpec.BooleanValue enableCoverageGoal;

		/**
		 * Regroup settings have no section of their own. They are stored directly in general,
		 * right after enable_coverage_goal.
		 */
		public final ForgeConfigSpec.BooleanValue regroupEnabled;
		public final ForgeConfigSpec.DoubleValue regroupIsolationDistance;
		public final ForgeConfigSpec.IntValue regroupCombatCooldownTicks;
		public final ForgeConfigSpec.DoubleValue regroupScanRange;

		/**
		 * Both are direct general entries, registered just before debug. use_scoreboard_glow_color
		 * is defined with true as its default.
		 */
		public final ForgeConfigSpec.BooleanValue autoAssignLeaderAndEdge;
        public final ForgeConfigSpec.BooleanValue useScoreboardGlowColor;

		/**
		 * The leader, edge report, alliance and order settings are direct general entries. They
		 * are registered between the performance and pincer sections.
		 */
		public final ForgeConfigSpec.BooleanValue realLeaderMode;
		public final ForgeConfigSpec.BooleanValue edgeReportEnabled;
		public final ForgeConfigSpec.IntValue edgeReportCooldownTicks;
		public final ForgeConfigSpec.DoubleValue edgeReportMinDistance;
		public final ForgeConfigSpec.DoubleValue edgeReportArrivalRadius;
		public final ForgeConfigSpec.BooleanValue edgeScoutToSound;

		public final ForgeConfigSpec.BooleanValue allianceFriendlyFire;
		/**
		 * Both prestige thresholds accept 0 to 1000, with defaults of 70 to join and 50 to detect.
		 */
		public final ForgeConfigSpec.IntValue alliancePrestigeToJoin;
		public final ForgeConfigSpec.IntValue alliancePrestigeToDetect;

		public final ForgeConfigSpec.BooleanValue ordersEnabled;
		public final ForgeConfigSpec.BooleanValue ordersHudEnabled;
		public final ForgeConfigSpec.IntValue orderContactTtlTicks;

		/**
		 * Handles for general.pincer. None of its entries carries a description.
		 */
		public final ForgeConfigSpec.BooleanValue pincerEnabled;
		public final ForgeConfigSpec.IntValue pincerActivateAfterTicks;
		public final ForgeConfigSpec.IntValue pincerSampleIntervalTicks;
		public final ForgeConfigSpec.DoubleValue pincerHoldRadiusBlocks;
		public final ForgeConfigSpec.DoubleValue pincerAbortDriftRadiusBlocks;
		public final ForgeConfigSpec.DoubleValue pincerRingRadiusBlocks;
		public final ForgeConfigSpec.DoubleValue pincerFlankAngleDegrees;
		public final ForgeConfigSpec.DoubleValue pincerSpeed;
		public final ForgeConfigSpec.IntValue pincerTtlTicks;
		public final ForgeConfigSpec.IntValue pincerCooldownTicks;

		/**
		 * Read through handles stored at general.reaction_delay.enabled, min_ticks and max_ticks,
		 * although no push names that section.
		 */
		public final ForgeConfigSpec.BooleanValue enableReactionDelay;
		public final ForgeConfigSpec.IntValue reactionMinTicks;
		public final ForgeConfigSpec.IntValue reactionMaxTicks;

		/**
		 * Handles for general.flee_cover.
		 */
		public final ForgeConfigSpec.DoubleValue fleeCoverSearchRadius;
		public final ForgeConfigSpec.IntValue fleeCoverMinBlockingHeight;
		public final ForgeConfigSpec.IntValue fleeCoverMaxSamples;

		/**
		 * Ambush settings are split across two sibling sections. Search radius, minimum height,
		 * sample count and detection range are in general.ambush. The reevaluate interval, hold
		 * position, quality threshold, multi-angle and enclosed flags are in
		 * general.ambush_advanced.
		 */
		public final ForgeConfigSpec.DoubleValue ambushCoverSearchRadius;
		public final ForgeConfigSpec.IntValue ambushMinBlockingHeight;
		public final ForgeConfigSpec.IntValue ambushMaxSamples;
		public final ForgeConfigSpec.IntValue ambushReevaluateInterval;

		public final ForgeConfigSpec.BooleanValue ambushHoldPosition;
		public final ForgeConfigSpec.DoubleValue ambushDetectionRange;
		public final ForgeConfigSpec.IntValue ambushCoverQualityThreshold;
		public final ForgeConfigSpec.BooleanValue ambushMultiAngleCheck;
		public final ForgeConfigSpec.BooleanValue ambushPreferEnclosed;

		/**
		 * general.lookout holds only this scan duration. The lookout visual, particle interval and
		 * unreachable timeout handles are direct general entries.
		 */
		public final ForgeConfigSpec.IntValue lookoutScanDurationTicks;

		/**
		 * The only entry in general.retreat.
		 */
		public final ForgeConfigSpec.DoubleValue retreatMinimumPerimeter;

		/**
		 * Both handles live in general.flee_team.
		 */
		public final ForgeConfigSpec.DoubleValue fleeSeekTeammateRadius;
		public final ForgeConfigSpec.BooleanValue fleeSeekTeammatePriority;

		public final ForgeConfigSpec.BooleanValue lookoutVisualEnabled;
		public final ForgeConfigSpec.IntValue lookoutParticleInterval;
		public final ForgeConfigSpec.IntValue lookoutUnreachableTimeout;

		/**
		 * Handles for general.march. The march speeds are kept separately in ai_speeds.
		 */
		public final ForgeConfigSpec.BooleanValue marchEnabled;
		public final ForgeConfigSpec.DoubleValue marchFollowRadius;
		public final ForgeConfigSpec.DoubleValue marchEngageRadius;
		public final ForgeConfigSpec.IntValue marchUpdateInterval;

		/**
		 * The overlay mode is a free string. The spec checks only that it is a string, not that it
		 * matches one of the names listed in its description, so an unknown value is stored as
		 * written.
		 */
		public final ForgeConfigSpec.ConfigValue<String> teamInfoOverlayMode;
		public final ForgeConfigSpec.DoubleValue teamInfoOverlayRange;

		/**
		 * Handles for general.hud. Position and anchor are plain strings, with the same type-only
		 * check as the overlay mode.
		 */
		public final ForgeConfigSpec.ConfigValue<String> hudPosition;
		public final ForgeConfigSpec.ConfigValue<String> hudOverlayAnchor;

		/**
		 * These three live in general.hud.panel, and the next three in general.hud.metrics.
		 */
		public final ForgeConfigSpec.IntValue hudPanelWidth;
		public final ForgeConfigSpec.IntValue hudEntryHeight;
		public final ForgeConfigSpec.IntValue hudPadding;
		public final ForgeConfigSpec.IntValue hudHeadSize;
		public final ForgeConfigSpec.IntValue hudHealthBarWidth;
		public final ForgeConfigSpec.IntValue hudHealthBarHeight;

		/**
		 * Stored in general.hud.icons as plain strings, with no check on their length or content.
		 */
		public final ForgeConfigSpec.ConfigValue<String> hudCrownIcon;
		public final ForgeConfigSpec.ConfigValue<String> hudEyeIcon;
		public final ForgeConfigSpec.ConfigValue<String> hudMemberIcon;

		/**
		 * Handles for general.overlay.ally_marker. The deserter marker color, range, size and name
		 * scale also live in this section. allyMarkerHeightOffset and overlaySyncNameColor are
		 * declared further down but registered here, under height_offset and sync_name_color.
		 */
		public final ForgeConfigSpec.BooleanValue allyMarkerEnabled;
		public final ForgeConfigSpec.BooleanValue allyMarkerThroughWalls;
		public final ForgeConfigSpec.DoubleValue allyMarkerSize;
		/**
		 * Colors are stored as signed ints. An ARGB value whose alpha byte is 0xFF has its top bit
		 * set, so it is negative: 0xFF00FF00 is -16711936. The color ranges therefore span the
		 * whole int type.
		 */
		public final ForgeConfigSpec.IntValue allyMarkerColor;
		public final ForgeConfigSpec.ConfigValue<String> allyMarkerShape;
		public final ForgeConfigSpec.IntValue allyMarkerDeserterColor;
		public final ForgeConfigSpec.DoubleValue allyMarkerDeserterRange;
		public final ForgeConfigSpec.DoubleValue allyMarkerNameScale;
		public final ForgeConfigSpec.DoubleValue deserterMarkerSize;
		public final ForgeConfigSpec.DoubleValue deserterMarkerNameScale;
		/**
		 * Handles for general.overlay.info. Its enabled key does not clash with the other enabled
		 * keys in this spec because each one sits in a different section.
		 */
		public final ForgeConfigSpec.BooleanValue overlayInfoEnabled;
		public final ForgeConfigSpec.BooleanValue overlayInfoShowHealth;
		public final ForgeConfigSpec.BooleanValue overlayInfoShowRole;
		public final ForgeConfigSpec.BooleanValue overlayInfoShowTask;
		public final ForgeConfigSpec.BooleanValue overlayInfoShowDistance;
		public final ForgeConfigSpec.IntValue overlayInfoMaxDistance;
		public final ForgeConfigSpec.IntValue overlayInfoDistanceColor;
		public final ForgeConfigSpec.DoubleValue overlayInfoDistanceScale;
		public final ForgeConfigSpec.BooleanValue overlayInfoHideDeserterDistance;

		/**
		 * Handles for general.guerrilla. Its keys drop the guerrilla prefix, for example
		 * shoot_duration_min and cover_search_radius.
		 */
		public final ForgeConfigSpec.IntValue guerrillaShootDurationMin;
		public final ForgeConfigSpec.IntValue guerrillaShootDurationMax;
		public final ForgeConfigSpec.IntValue guerrillaHideDuration;
		public final ForgeConfigSpec.DoubleValue guerrillaCoverSearchRadius;
		public final ForgeConfigSpec.BooleanValue guerrillaShootWithoutLos;
		public final ForgeConfigSpec.IntValue guerrillaReevaluateInterval;
		public final ForgeConfigSpec.DoubleValue guerrillaMaxShootRangeMultiplier;
		public final ForgeConfigSpec.IntValue guerrillaEngageLostTargetGraceTicks;
		public final ForgeConfigSpec.DoubleValue guerrillaMeleeHoldDistance;

		/**
		 * Handles for general.suppression. Only the last entry carries a description.
		 */
		public final ForgeConfigSpec.DoubleValue suppressionMaxRange;
		public final ForgeConfigSpec.IntValue suppressionWaveInitialDelay;
		public final ForgeConfigSpec.IntValue suppressionWaveHold;
		public final ForgeConfigSpec.IntValue suppressionPeekStopMargin;
		public final ForgeConfigSpec.IntValue suppressionPeekLead;
		public final ForgeConfigSpec.IntValue suppressionFocusLostToSuppressionDelayTicks;

		/**
		 * Handles for general.hud.options. hudShowHeader, declared further down, is registered in
		 * this section too.
		 */
		public final ForgeConfigSpec.BooleanValue hudShowSelfInfo;
		public final ForgeConfigSpec.BooleanValue hudShowTeamInfo;
		public final ForgeConfigSpec.BooleanValue hudShowHealthPercentage;
		public final ForgeConfigSpec.BooleanValue hudShowShieldBar;
		public final ForgeConfigSpec.ConfigValue<String> hudShieldBarPlacement;
		public final ForgeConfigSpec.IntValue hudShieldBarOffsetX;
		public final ForgeConfigSpec.IntValue hudShieldBarOffsetY;
		public final ForgeConfigSpec.BooleanValue hudShowTaskDisplay;

		/**
		 * Handles for general.deserter, stored under distance_threshold, grace_ticks and
		 * disable_deserter_team_goals.
		 */
		public final ForgeConfigSpec.DoubleValue deserterDistanceThreshold;
		public final ForgeConfigSpec.IntValue deserterGraceTicks;
		public final ForgeConfigSpec.BooleanValue deserterDisableTeamGoals;

		/**
		 * Handles for general.ranged_ai. The gun, bhop and tacz_gun_tactics handles below are
		 * nested inside this section.
		 */
		public final ForgeConfigSpec.BooleanValue rangedMaintainEyeContact;
		public final ForgeConfigSpec.DoubleValue rangedLookYawSpeed;
		public final ForgeConfigSpec.DoubleValue rangedLookPitchSpeed;

		/**
		 * Stored at general.ranged_ai.gun. Its keys drop the gun prefix, for example
		 * strafe_tick_interval.
		 */
		public final ForgeConfigSpec.IntValue gunStrafeTickInterval;
		public final ForgeConfigSpec.IntValue gunStrafeToggleInterval;
		public final ForgeConfigSpec.DoubleValue gunStrafeForwardPush;
		public final ForgeConfigSpec.DoubleValue gunStrafeSidewaysPush;
		public final ForgeConfigSpec.IntValue gunNoLosThresholdTicks;
		public final ForgeConfigSpec.IntValue gunEnemySeesMeThresholdTicks;
		public final ForgeConfigSpec.BooleanValue gunUnderFireEnabled;
		public final ForgeConfigSpec.IntValue gunUnderFireWindowTicks;
		public final ForgeConfigSpec.IntValue gunSkirmishCoverDurationTicks;
		public final ForgeConfigSpec.IntValue gunSkirmishSideDurationTicks;
		public final ForgeConfigSpec.DoubleValue gunSkirmishNavSpeed;
		public final ForgeConfigSpec.BooleanValue gunFeintEnabled;
		/**
		 * Feint tick minimums accept 1 to 200 and maximums 1 to 400. Each bound is checked on its
		 * own.
		 */
		public final ForgeConfigSpec.IntValue gunFeintSoftTicksMin;
		public final ForgeConfigSpec.IntValue gunFeintSoftTicksMax;
		public final ForgeConfigSpec.IntValue gunFeintHardTicksMin;
		public final ForgeConfigSpec.IntValue gunFeintHardTicksMax;
		public final ForgeConfigSpec.DoubleValue gunFeintSoftSideScale;
		public final ForgeConfigSpec.DoubleValue gunFeintSoftForwardScale;
		public final ForgeConfigSpec.DoubleValue gunFeintHardSideScale;
		public final ForgeConfigSpec.DoubleValue gunFeintHardForwardScale;
		public final ForgeConfigSpec.DoubleValue gunFeintHardForwardCap;
		public final ForgeConfigSpec.DoubleValue gunFeintSideCap;

		/**
		 * Stored at general.ranged_ai.gun.bhop, with keys such as enabled and start_chance.
		 */
		public final ForgeConfigSpec.BooleanValue gunBhopEnabled;
		public final ForgeConfigSpec.DoubleValue gunBhopStartChance;
		public final ForgeConfigSpec.IntValue gunBhopWindowTicks;
		public final ForgeConfigSpec.IntValue gunBhopCooldownTicks;
		public final ForgeConfigSpec.IntValue gunBhopJumpCooldownTicks;
		public final ForgeConfigSpec.IntValue gunBhopCrouchTicksOnLand;
		public final ForgeConfigSpec.DoubleValue gunBhopAirStrafeScale;
		public final ForgeConfigSpec.DoubleValue gunBhopJumpY;
		public final ForgeConfigSpec.DoubleValue gunBhopMaxHorizontalSpeed;

		/**
		 * Stored at general.ranged_ai.gun.tacz_gun_tactics, a sibling of bhop inside gun.
		 */
		public final ForgeConfigSpec.BooleanValue taczGunTacticsEnabled;
		public final ForgeConfigSpec.IntValue taczGunTacticsRefreshIntervalTicks;
		public final ForgeConfigSpec.IntValue taczGunTacticsRpmMin;
		public final ForgeConfigSpec.IntValue taczGunTacticsRpmMax;
		public final ForgeConfigSpec.DoubleValue taczGunTacticsStrafeScaleMin;
		public final ForgeConfigSpec.DoubleValue taczGunTacticsStrafeScaleMax;
		public final ForgeConfigSpec.DoubleValue taczGunTacticsToggleIntervalScaleSlow;
		public final ForgeConfigSpec.DoubleValue taczGunTacticsToggleIntervalScaleFast;
		public final ForgeConfigSpec.DoubleValue taczGunTacticsSkirmishDurationScaleSlow;
		public final ForgeConfigSpec.DoubleValue taczGunTacticsSkirmishDurationScaleFast;
		public final ForgeConfigSpec.BooleanValue taczGunPreferredRangeEnabled;
		public final ForgeConfigSpec.BooleanValue taczGunPreferSkirmishWhenCantShoot;
		public final ForgeConfigSpec.BooleanValue taczGunPreferredRangeRequireDetectionRange;
		public final ForgeConfigSpec.DoubleValue taczGunPreferredRangeAbsMin;
		public final ForgeConfigSpec.DoubleValue taczGunPreferredRangeAbsMax;
		/**
		 * Each gun type has a min and a max fraction entry, and every one accepts 0.0 to 2.0.
		 */
		public final ForgeConfigSpec.DoubleValue taczGunRangeShotgunMinFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeShotgunMaxFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeSmgMinFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeSmgMaxFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangePistolMinFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangePistolMaxFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeRifleMinFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeRifleMaxFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeMgMinFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeMgMaxFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeSniperMinFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeSniperMaxFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeRpgMinFrac;
		public final ForgeConfigSpec.DoubleValue taczGunRangeRpgMaxFrac;
		public final ForgeConfigSpec.IntValue taczGunTacticsDebugLogIntervalTicks;

		/**
		 * Handles for general.look_at_sound.
		 */
		public final ForgeConfigSpec.BooleanValue lookAtSoundEnabled;
		public final ForgeConfigSpec.IntValue lookAtSoundScanInterval;
		public final ForgeConfigSpec.DoubleValue lookAtSoundYawSpeed;
		public final ForgeConfigSpec.DoubleValue lookAtSoundPitchSpeed;

		/**
		 * Declared together but registered across several sections. The relative HUD entries go in
		 * general.hud, show_header in general.hud.options, and height offset and name-color sync
		 * in general.overlay.ally_marker. The router through cover_samples_per_tick entries go in
		 * general.pathfinding, and the two long-distance entries directly in general.overlay.
		 */
		public final ForgeConfigSpec.BooleanValue hudUseRelativePosition;
		public final ForgeConfigSpec.DoubleValue hudRelativeX;
		public final ForgeConfigSpec.DoubleValue hudRelativeY;
		public final ForgeConfigSpec.BooleanValue hudShowHeader;
		public final ForgeConfigSpec.DoubleValue allyMarkerHeightOffset;
		public final ForgeConfigSpec.BooleanValue overlaySyncNameColor;
		public final ForgeConfigSpec.BooleanValue enableNodeRouter;
		public final ForgeConfigSpec.BooleanValue enableMalice;
		public final ForgeConfigSpec.DoubleValue longDistanceThreshold;
		public final ForgeConfigSpec.IntValue moveToCooldownTicks;
		public final ForgeConfigSpec.DoubleValue moveToMinDelta;
		public final ForgeConfigSpec.DoubleValue maliceEnemyWeight;
		public final ForgeConfigSpec.DoubleValue maliceEnemyRadius;
		public final ForgeConfigSpec.IntValue maxPathAttemptsPerTick;
		public final ForgeConfigSpec.IntValue coverSamplesPerTick;
		public final ForgeConfigSpec.BooleanValue longDistanceMarkersEnabled;
		public final ForgeConfigSpec.IntValue longDistanceSyncIntervalTicks;

		/**
		 * Handles for general.perf, which is a different section from general.performance.
		 */
		public final ForgeConfigSpec.BooleanValue perfEnabled;
		public final ForgeConfigSpec.BooleanValue perfUseQuantifiedProvider;
		public final ForgeConfigSpec.BooleanValue perfTickEntityCacheEnabled;
		public final ForgeConfigSpec.BooleanValue perfWaypointCacheEnabled;
		public final ForgeConfigSpec.IntValue perfWaypointCacheTtlTicks;
		public final ForgeConfigSpec.IntValue perfWaypointCacheMaxEntries;
		public final ForgeConfigSpec.BooleanValue perfWaypointCacheUseQuantified;
		public final ForgeConfigSpec.BooleanValue perfWaypointMemoEnabled;
		public final ForgeConfigSpec.IntValue perfWaypointMemoTtlTicks;
		public final ForgeConfigSpec.DoubleValue perfWaypointMemoMaxMoveSqr;
		public final ForgeConfigSpec.BooleanValue perfWaypointCacheSharedEnabled;
		public final ForgeConfigSpec.IntValue perfWaypointCacheSharedBucketBlocks;
		public final ForgeConfigSpec.BooleanValue perfUuidDimensionCacheEnabled;
		public final ForgeConfigSpec.IntValue perfUuidDimensionCacheTtlTicks;
		public final ForgeConfigSpec.IntValue perfUuidDimensionCacheMaxEntries;
		public final ForgeConfigSpec.BooleanValue perfCoverCacheEnabled;
		public final ForgeConfigSpec.IntValue perfCoverCacheTtlTicks;
		public final ForgeConfigSpec.IntValue perfCoverCacheMaxEntries;
		public final ForgeConfigSpec.IntValue perfCoverThreatBucketBlocks;

		/**
		 * Handles for general.ai_speeds. All are doubles; most are limited to 0.1 through 3.0, and
		 * the border multiplier goes up to 4.0.
		 */
		public final ForgeConfigSpec.DoubleValue fallbackFleeSpeed;
		public final ForgeConfigSpec.DoubleValue saFleeFromUnseenSpeed;
		public final ForgeConfigSpec.DoubleValue coverageLeaderApproachSpeed;
		public final ForgeConfigSpec.DoubleValue coverageSupportSpeed;
		public final ForgeConfigSpec.DoubleValue marchCatchupSpeed;
		public final ForgeConfigSpec.DoubleValue marchForwardSpeed;
		public final ForgeConfigSpec.DoubleValue marchBandSpeed;
		public final ForgeConfigSpec.DoubleValue marchFollowLeaderSpeed;
		public final ForgeConfigSpec.DoubleValue retreatMoveSpeed;
		public final ForgeConfigSpec.DoubleValue onslaughtMoveSpeed;
		public final ForgeConfigSpec.DoubleValue borderRunSpeedMultiplier;

		/**
		 * Handles for general.compat. The strategic climb handles live one level deeper, in
		 * general.compat.strategic_climb.
		 */
		public final ForgeConfigSpec.BooleanValue enableSprintifyIntegration;
		public final ForgeConfigSpec.BooleanValue sprintifyApplyStepHeight;

		public final ForgeConfigSpec.BooleanValue strategicClimbEnabled;
		public final ForgeConfigSpec.IntValue strategicClimbDurationTicks;
		public final ForgeConfigSpec.IntValue strategicClimbCooldownTicks;

		/**
		 * Package-private, so only code in this package, here the static initializer, can create
		 * it. Each define call adds an entry at the builder's current section path and returns its
		 * handle. push appends a section name and pop removes the last one. The pushes and pops
		 * here balance, so the final pop leaves the builder at its root before build runs.
		 */
		Common(ForgeConfigSpec.Builder b) {
			// Opens general. It stays open until the constructor's last pop, so every key below is
			// stored beneath it.
			b.push("general");
			// A comment chained before define is attached to that entry. Entries defined without
			// one are written with no description.
			this.configVersion = b
					.comment("Config version for migration tracking. Do not modify manually.")
					.define("config_version", "1.6.4");
			// The range bounds are inclusive. The overload follows the argument types: int
			// literals give an IntValue and double literals a DoubleValue. Here the default 16
			// lies within 1 to 1024.
			this.maxTeamsPerCommand = b
					.comment("Max sticks granted by /teamassign <num>.")
					.defineInRange("max_teams_per_command", 16, 1, 1024);
			this.maxTeamSize = b
					.comment("Maximum members allowed in a team (including leader and edges). 0 = unlimited")
					.defineInRange("max_team_size", 32, 0, 10000);
			this.edgeCapPerTeam = b
					.comment("Maximum EDGE role members per team.")
					.defineInRange("edge_cap", 8, 0, 10000);
			this.persistViaNbt = b
					.comment("Persist team membership and role via entity persistent NBT. If false, only kept in runtime maps.")
					.define("persist_via_nbt", true);
			// Registered directly in general, ahead of the team_ping section, even though the
			// field is declared among the downed handles.
			this.allowFriendlyFire = b
					.comment("Allow members of the same team to damage each other. If false, friendly fire is prevented.")
					.define("allow_friendly_fire", false);
			this.preventPassiveTargeting = b
					.comment("Prevent team mobs from targeting entities that aren't in any team. If true, only entities in other teams can be targeted (ignoring alliances and passive/hostile status).")
					.define("prevent_passive_targeting", true);
			// Opens general.team_ping. Its matching pop must run before the next push; otherwise
			// ping_wheel and every later section would nest inside team_ping.
			b.push("team_ping");
			this.enableTeamPingSystem = b
					.comment("Enable team-wide shared focus targeting driven by pings. Disabling turns off TeamPingManager and related goals.")
					.define("enable_team_ping_system", true);
			this.pingOnlyFromLeadersAndEdges = b
					.comment("If true, only LEADER/EDGE roles emit mob pings when acquiring a target.")
					.define("ping_only_from_leaders_and_edges", true);
			this.pingFocusRequiresVisibility = b
					.comment("If true, TeamFocusTargetGoal requires Sound Attract style visibility to use a pinged target.")
					.define("ping_focus_requires_visibility", true);
			// No comment is chained here, so ping_smart_switch_enabled and the four entries after
			// it carry no description.
			this.pingSmartSwitchEnabled = b
					.define("ping_smart_switch_enabled", true);
			this.pingSmartSwitchUnseenTicks = b
					.defineInRange("ping_smart_switch_unseen_ticks", 100, 0, 100000);
			this.pingSmartSwitchMaxAgeTicks = b
					.defineInRange("ping_smart_switch_max_age_ticks", 1000, 0, 1000000);
			this.pingSmartSwitchCooldownTicks = b
					.defineInRange("ping_smart_switch_cooldown_ticks", 60, 0, 1000000);
			this.pingSmartSwitchAllowOverridePlayer = b
					.define("ping_smart_switch_allow_override_player", false);
			b.pop();

			b.push("ping_wheel");
			this.enablePingWheelIntegration = b
					.comment("If true, Ping-Wheel player pings will set team focus targets when TeamManagement is present.")
					.define("enable_ping_wheel_integration", true);
			b.pop();

			b.push("triangulation");
			// define with a boolean default returns a BooleanValue. The triangulation entries are
			// one per line, and none has a description.
			this.triangulationEnabled = b.define("enabled", true);
			this.triangulationTeamTags = b.define("team_tags", "ArmyXXLQ,ArmyWDQ");
			this.triangulationGrantTag = b.define("grant_tag", "tm_triangulation");
			this.triangulationDetectDirective = b.define("detect_directive", true);
			this.triangulationDetectVoiceChat = b.define("detect_voice_chat", false);
			// The .0 literals select the double overload. Writing 256 would pick the int overload,
			// which returns an IntValue that this DoubleValue field cannot hold.
			this.triangulationDirectiveRange = b.defineInRange("directive_range", 256.0, 0.0, 2048.0);
			this.triangulationVoiceChatRange = b.defineInRange("voice_chat_range", 128.0, 0.0, 2048.0);
			this.triangulationRingMinBlocks = b.defineInRange("ring_min_blocks", 24.0, 0.0, 2048.0);
			this.triangulationRingMaxBlocks = b.defineInRange("ring_max_blocks", 48.0, 0.0, 2048.0);
			// 20 * 20 is 400 ticks, which is 20 seconds at Minecraft's 20 ticks per second. The
			// floor of 1 keeps the signal lifetime from being stored as 0.
			this.triangulationSignalTtlTicks = b.defineInRange("signal_ttl_ticks", 20 * 20, 1, 100000);
			this.triangulationScanIntervalTicks = b.defineInRange("scan_interval_ticks", 40, 1, 100000);
			this.triangulationRepathIntervalTicks = b.defineInRange("repath_interval_ticks", 20, 1, 100000);
			this.triangulationMoveSpeed = b.defineInRange("move_speed", 1.15, 0.05, 3.0);
			b.pop();

			b.push("downed");
			this.downedEnabled = b
					.comment("Enable downed system for #forge:pillager_gunner team members.")
					.define("downed_enabled", true);
			// The default 0 sits inside the 0 to 1000 range. Any value from 1 to 1000 is accepted
			// as well.
			this.downedHpOverride = b
					.comment("Override downed HP pool. 0 = use PlayerRevive bleeding.bleedingHealth (or 10 if absent).")
					.defineInRange("downed_hp_override", 0, 0, 1000);
			this.downedBleedOutTicksOverride = b
					.comment("Override bleed-out duration in ticks. 0 = use PlayerRevive bleeding.bleedTime (or 1200 if absent).")
					.defineInRange("downed_bleed_out_ticks_override", 0, 0, 100000);
			this.downedReviveTicks = b
					.comment("Ticks of holding revive to fully revive a downed gunner.")
					.defineInRange("downed_revive_ticks", 40, 1, 100000);
			// The revive range has a floor of 0.5, so it cannot be stored below half a block.
			this.downedReviveRange = b
					.comment("Max distance to revive a downed gunner.")
					.defineInRange("downed_revive_range", 3.5, 0.5, 16.0);
			this.downedAllyReviveSeekRange = b
					.comment("Radius for non-downed allies to search for downed teammates to revive.")
					.defineInRange("downed_ally_revive_seek_range", 64.0, 4.0, 256.0);
			this.downedAllyReviveScanIntervalTicks = b
					.comment("Ticks between revive-target scans for DownedReviveAllyGoal. Higher values reduce CPU usage.")
					.defineInRange("downed_ally_revive_scan_interval_ticks", 10, 1, 100000);
			this.downedFieldReviveAcquireRange = b
					.comment("Field-revive shortcut max distance (in blocks): if a downed gunner is within this range of an eligible teammate, allies can revive in-place (no cover marker/crawl).")
					.defineInRange("downed_field_revive_acquire_range", 10.0, 1.0, 256.0);
			this.downedFieldReviveTargetHurtCooldownTicks = b
					.comment("Field-revive shortcut safety window: require the downed target to not have been hurt in the last N ticks before in-place revive is allowed.")
					.defineInRange("downed_field_revive_target_hurt_cooldown_ticks", 40, 0, 100000);
			this.downedDesertersDieInsteadOfDowned = b
					.comment("If true, Deserter/Dumb team mobs will die normally instead of entering the downed state.")
					.define("downed_deserters_die_instead", true);
			this.downedCrawlSpeed = b
					.comment("Movement speed used while downed crawling to cover.")
					.defineInRange("downed_crawl_speed", 0.35, 0.05, 2.0);
			b.pop();

			// Defined after the downed pop, so it sits directly in general, together with the
			// regroup entries that follow.
			this.enableCoverageGoal = b
					.comment("Enable legacy Team Coverage AI goal (legacy toggle; superseded by regroup_enabled).")
					.define("enable_coverage_goal", true);

			this.regroupEnabled = b
					.comment("Enable per-mob regroup behavior for isolated team members (team cohesion).")
					.define("regroup_enabled", true);
			this.regroupIsolationDistance = b
					.comment("Distance from nearest teammate at which a mob is considered isolated and starts regrouping.")
					.defineInRange("regroup_isolation_distance", 24.0, 1.0, 512.0);
			this.regroupCombatCooldownTicks = b
					.comment("Ticks to wait after last combat interaction (hurt/target) before resuming regrouping.")
					.defineInRange("regroup_combat_cooldown_ticks", 80, 0, 100000);
			this.regroupScanRange = b
					.comment("Radius to search for nearest same-team mob or player used as regroup anchor.")
					.defineInRange("regroup_scan_range", 48.0, 4.0, 512.0);

			this.autoAssignLeaderAndEdge = b
					.comment("On first assignments to a team, automatically assign a Leader and one Edge (Edge prefers mobs). True by default.")
					.define("auto_assign_leader_and_edge", true);
			this.useScoreboardGlowColor = b
					.comment("Use scoreboard team colors for the glow highlighter when holding the Team Stick. If false, the mod will NOT create or modify any scoreboard teams and will only apply the glowing effect. Default: false.")
					.define("use_scoreboard_glow_color", true);
			// Defined on a single line and stored at general.debug. The TACZ debug log interval
			// entry further down names this key in its description.
			this.debug = b.comment("Enable extra debug logging.").define("debug", false);

			// general.performance is a different section from general.perf near the end. Only the
			// two offscreen entries live here.
			b.push("performance");
			this.offscreenOptimizationEnabled = b
					.define("offscreen_optimization_enabled", true);
			this.offscreenOptimizationMarginBlocks = b
					.defineInRange("offscreen_optimization_margin_blocks", 16, 0, 512);
			b.pop();
			// After the performance pop the builder is back in general. The leader, edge report,
			// alliance and order entries up to the pincer push are therefore direct general keys.
			this.realLeaderMode = b
					.comment("If true, a player assigned to a team becomes its designated leader. Edge mobs can report to the player.")
					.define("real_leader_mode", true);
			this.edgeReportEnabled = b
					.comment("If true and real_leader_mode is enabled, EDGE mobs can return to the player and report threat direction via action bar.")
					.define("edge_report_enabled", true);
			// 20 * 10 is 200 ticks, or 10 seconds at 20 ticks per second. The range floor of 0
			// also accepts zero.
			this.edgeReportCooldownTicks = b
					.comment("Cooldown between EDGE reports in ticks.")
					.defineInRange("edge_report_cooldown_ticks", 20 * 10, 0, 100000);
			this.edgeReportMinDistance = b
					.comment("Minimum distance from leader before an EDGE decides to return to report.")
					.defineInRange("edge_report_min_distance", 16.0, 0.0, 512.0);
			this.edgeReportArrivalRadius = b
					.comment("Radius around the leader within which an EDGE will deliver the report.")
					.defineInRange("edge_report_arrival_radius", 3.0, 0.0, 32.0);
			this.edgeScoutToSound = b
					.comment("If true and real_leader_mode is enabled, EDGE mobs will still scout toward sound (SA AttractionGoal) when no target, but will preempt to report when a target is found.")
					.define("edge_scout_to_sound", true);
			this.allianceFriendlyFire = b
					.comment("Allow allied mobs to damage each other.")
					.define("alliance_friendly_fire", false);
			this.alliancePrestigeToJoin = b
					.comment("Prestige required for a leader to join an alliance.")
					.defineInRange("alliance_prestige_to_join", 70, 0, 1000);
			this.alliancePrestigeToDetect = b
					.comment("Prestige required for a leader to use /betray_detected.")
					.defineInRange("alliance_prestige_to_detect", 50, 0, 1000);
			this.ordersEnabled = b
					.comment("Enable real leader order system (keybinds: Onslaught/Retreat/Ambush).")
					.define("orders_enabled", true);
			this.ordersHudEnabled = b
					.comment("Show HUD text for orders to player members.")
					.define("orders_hud_enabled", true);
			// 20 * 15 is 300 ticks, or 15 seconds. The range accepts 0 to 100000.
			this.orderContactTtlTicks = b
					.comment("How long a reported contact remains valid for Onslaught/Ambush.")
					.defineInRange("order_contact_ttl_ticks", 20 * 15, 0, 100000);

			b.push("pincer");
			this.pincerEnabled = b.define("pincer_enabled", true);
			// 20 * 10 gives a 200-tick default. The sample interval on the next line has a floor
			// of 1, so it can never be 0.
			this.pincerActivateAfterTicks = b.defineInRange("pincer_activate_after_ticks", 20 * 10, 0, 100000);
			this.pincerSampleIntervalTicks = b.defineInRange("pincer_sample_interval_ticks", 50, 1, 100000);
			this.pincerHoldRadiusBlocks = b.defineInRange("pincer_hold_radius_blocks", 20.0, 0.0, 2048.0);
			this.pincerAbortDriftRadiusBlocks = b.defineInRange("pincer_abort_drift_radius_blocks", 28.0, 0.0, 2048.0);
			this.pincerRingRadiusBlocks = b.defineInRange("pincer_ring_radius_blocks", 14.0, 0.0, 2048.0);
			// An angle in degrees, limited to 0 through 180.
			this.pincerFlankAngleDegrees = b.defineInRange("pincer_flank_angle_degrees", 75.0, 0.0, 180.0);
			this.pincerSpeed = b.defineInRange("pincer_speed", 1.10, 0.05, 4.0);
			// 30 * 20 is 600 ticks, or 30 seconds, for both the TTL and the cooldown. The TTL
			// floor is 1, while the cooldown floor is 0.
			this.pincerTtlTicks = b.defineInRange("pincer_ttl_ticks", 30 * 20, 1, 100000);
			this.pincerCooldownTicks = b.defineInRange("pincer_cooldown_ticks", 30 * 20, 0, 100000);
			b.pop();

			// The Forge builder splits key strings on dots. reaction_delay.enabled therefore
			// creates a reaction_delay subsection of general without a push, and the two tick
			// entries below join that same subsection.
			this.enableReactionDelay = b
					.comment("When true, mobs wait for a personalised reaction time before responding to new threats or directives.")
					.define("reaction_delay.enabled", true);
			this.reactionMinTicks = b
					.comment("Minimum reaction delay in ticks when reaction delay is enabled.")
					.defineInRange("reaction_delay.min_ticks", 10, 0, 200);
			// min_ticks is limited to 0 through 200 and max_ticks to 0 through 400. The spec
			// checks each against its own range only, so a pair such as 150 and 40 passes
			// validation.
			this.reactionMaxTicks = b
					.comment("Maximum reaction delay in ticks when reaction delay is enabled (inclusive).")
					.defineInRange("reaction_delay.max_ticks", 40, 0, 400);

			// Opens general.ambush for the first four ambush entries.
			b.push("ambush");
			this.ambushCoverSearchRadius = b
					.comment("Radius to search for ambush cover positions")
					.defineInRange("ambush_cover_search_radius", 16.0, 1.0, 512.0);
			// The ambush height is an integer block count from 0 to 5, while the flee_cover height
			// below allows 1 to 8.
			this.ambushMinBlockingHeight = b
					.comment("Minimum height of blocks that can block LOS for ambush cover")
					.defineInRange("ambush_min_blocking_height", 2, 0, 5);
			this.ambushMaxSamples = b
					.comment("Maximum number of cover samples to check for ambush positions")
					.defineInRange("ambush_max_samples", 20, 1, 100);
			// The detection range stays in general.ambush, apart from the other tuning entries in
			// ambush_advanced.
			this.ambushDetectionRange = b
					.comment("Range to detect enemies for ambush attacks")
					.defineInRange("ambush_detection_range", 32.0, 4.0, 512.0);
			b.pop();

			// Opens general.flee_cover. Its minimum height and sample count have higher floors
			// than the ambush counterparts.
			b.push("flee_cover");
			this.fleeCoverSearchRadius = b
					.comment("Radius to search for cover when fleeing unseen attackers.")
					.defineInRange("flee_cover_search_radius", 16.0, 4.0, 512.0);
			this.fleeCoverMinBlockingHeight = b
					.comment("Minimum solid height to count as cover for flee/ambush.")
					.defineInRange("flee_cover_min_blocking_height", 2, 1, 8);
			// flee_cover_max_samples has a floor of 8 and a ceiling of 128, while
			// ambush_max_samples allows 1 to 100.
			this.fleeCoverMaxSamples = b
					.comment("Max candidate samples to evaluate when searching cover.")
					.defineInRange("flee_cover_max_samples", 24, 8, 128);
			b.pop();

			b.push("lookout");
			this.lookoutScanDurationTicks = b
					.comment("How long an EDGE will scan at a Lookout point before reporting clear.")
					.defineInRange("lookout_scan_duration_ticks", 80, 20, 6000);
			b.pop();

			b.push("retreat");
			this.retreatMinimumPerimeter = b
					.comment("Minimum distance mobs maintain around leader during retreat to prevent crowding.")
					.defineInRange("retreat_minimum_perimeter", 4.0, 1.0, 512.0);
			b.pop();

			// Opens general.flee_team. It is a sibling of flee_cover, not nested in it.
			b.push("flee_team");
			this.fleeSeekTeammateRadius = b
					.comment("Radius to search for teammates when fleeing unseen attackers (priority over cover).")
					.defineInRange("flee_seek_teammate_radius", 12.0, 4.0, 512.0);
			this.fleeSeekTeammatePriority = b
					.comment("If true, fleeing mobs prioritize running to teammates before seeking cover.")
					.define("flee_seek_teammate_priority", true);
			b.pop();

			// ambush_advanced is a sibling of ambush under general, not nested in it.
			b.push("ambush_advanced");
			this.ambushCoverQualityThreshold = b
					.comment("Minimum quality score required to accept a cover position for ambush.")
					.defineInRange("ambush_cover_quality_threshold", 12, 0, 100);
			this.ambushMultiAngleCheck = b
					.comment("Check line-of-sight from multiple angles around threat for better cover evaluation.")
					.define("ambush_multi_angle_check", true);
			this.ambushPreferEnclosed = b
					.comment("Prefer cover positions with solid blocks on multiple sides (corners, alcoves).")
					.define("ambush_prefer_enclosed", true);
			this.ambushHoldPosition = b
					.comment("Mobs stay still when in good ambush cover (can still look around naturally).")
					.define("ambush_hold_position", true);
			// Limited to 20 through 1000 ticks. The default of 100 is 5 seconds.
			this.ambushReevaluateInterval = b
					.comment("Ticks between re-evaluating ambush cover position quality.")
					.defineInRange("ambush_reevaluate_interval", 100, 20, 1000);
			b.pop();

			// Defined after the ambush_advanced pop, so these three lookout entries are direct
			// general keys, not part of general.lookout.
			this.lookoutVisualEnabled = b
					.comment("Show particle beam at lookout positions for team members.")
					.define("lookout_visual_enabled", true);
			this.lookoutParticleInterval = b
					.comment("Ticks between particle spawns for lookout visual indicator.")
					.defineInRange("lookout_particle_interval", 10, 1, 100);
			this.lookoutUnreachableTimeout = b
					.comment("Ticks before an EDGE gives up trying to reach an unreachable lookout position.")
					.defineInRange("lookout_unreachable_timeout", 200, 40, 1000);

			// Opens general.march for the four march entries.
			b.push("march");
			this.marchEnabled = b
					.comment("Enable March order - mobs follow player direction while freely engaging enemies.")
					.define("march_enabled", true);
			// The follow radius has a floor of 8 blocks and the engage radius a floor of 4.
			this.marchFollowRadius = b
					.comment("Radius around player within which marching mobs stay.")
					.defineInRange("march_follow_radius", 16.0, 8.0, 512.0);
			this.marchEngageRadius = b
					.comment("Radius within which marching mobs can engage enemies.")
					.defineInRange("march_engage_radius", 12.0, 4.0, 512.0);
			this.marchUpdateInterval = b
					.comment("Ticks between march direction updates.")
					.defineInRange("march_update_interval", 10, 5, 100);
			b.pop();

			// general.overlay stays open across the ally_marker and info subsections. Its own
			// direct keys are the overlay mode, the overlay range and the two long-distance
			// entries.
			b.push("overlay");
			this.teamInfoOverlayMode = b
					.comment("Team info overlay display mode: TOGGLE (press O to toggle), ALWAYS_ON, DISABLED")
					.define("team_info_overlay_mode", "TOGGLE");
			this.teamInfoOverlayRange = b
					.comment("Maximum distance to show team info overlay above entities.")
					.defineInRange("team_info_overlay_range", 32.0, 8.0, 2048.0);
			this.longDistanceMarkersEnabled = b
					.comment("Enable long-distance ally markers using synced positions.")
					.define("long_distance_markers_enabled", true);
			// Defaults to 3 ticks, within a range of 1 to 6000.
			this.longDistanceSyncIntervalTicks = b
					.comment("Ticks between long-distance team state syncs (includes positions). Higher values reduce network load.")
					.defineInRange("long_distance_sync_interval_ticks", 3, 1, 6000);

			// Opens general.overlay.ally_marker. The first four entries in it carry no
			// description.
			b.push("ally_marker");
			this.allyMarkerEnabled = b
					.define("ally_marker_enabled", true);
			this.allyMarkerThroughWalls = b
					.define("ally_marker_through_walls", true);
			this.allyMarkerSize = b
					.defineInRange("ally_marker_size", 8.0, 2.0, 32.0);
			// The default 0xFF00FF00 is -16711936 as an int. Its negative sign is why the bounds
			// are Integer.MIN_VALUE and Integer.MAX_VALUE.
			this.allyMarkerColor = b
					.defineInRange("ally_marker_color_argb", 0xFF00FF00, Integer.MIN_VALUE, Integer.MAX_VALUE);
			this.allyMarkerShape = b
					.comment("Marker shape above teammate heads: REVERSE_TRIANGLE or CIRCLE")
					.define("ally_marker_shape", "REVERSE_TRIANGLE");
			// 0xFFFFC107 is -16121 as an int, again negative because of its 0xFF alpha byte.
			this.allyMarkerDeserterColor = b
					.comment("ARGB color for Deserter role marker (overrides ally_marker_color_argb for deserters)")
					.defineInRange("deserter_marker_color_argb", 0xFFFFC107, Integer.MIN_VALUE, Integer.MAX_VALUE);
			this.allyMarkerDeserterRange = b
					.comment("Maximum distance to show the marker for same-team Deserter role.")
					.defineInRange("deserter_marker_range", 48.0, 8.0, 2048.0);
			// Stored as name_scale. The deserter label uses deserter_name_scale in the same
			// section.
			this.allyMarkerNameScale = b
					.comment("Scale factor for the name label below ally marker (1.0 = default).")
					.defineInRange("name_scale", 1.0, 0.25, 4.0);
			// Registered under height_offset here, although its field is declared among the later
			// miscellaneous handles.
			this.allyMarkerHeightOffset = b
					.comment("Vertical offset added above entity bounding box height for ally marker.")
					.defineInRange("height_offset", 1.0, 0.0, 4.0);
			this.deserterMarkerSize = b
					.comment("Marker pixel size for Deserter role. If zero or negative, falls back to ally_marker_size.")
					.defineInRange("deserter_marker_size", 8.0, 2.0, 32.0);
			this.deserterMarkerNameScale = b
					.comment("Scale factor for the name label below Deserter marker (1.0 = default).")
					.defineInRange("deserter_name_scale", 1.0, 0.25, 4.0);
			this.overlaySyncNameColor = b
					.comment("If true, ally marker color follows the entity's name color (e.g. scoreboard/team color) instead of ally_marker_color_argb. Deserters still use deserter_marker_color_argb.")
					.define("sync_name_color", false);
			// Closes ally_marker only. The builder is back in general.overlay when info opens.
			b.pop();

			// Opens general.overlay.info. Its first four entries carry no description.
			b.push("info");
			this.overlayInfoEnabled = b
					.define("enabled", false);
			this.overlayInfoShowHealth = b
					.define("show_health", true);
			this.overlayInfoShowRole = b
					.define("show_role", true);
			this.overlayInfoShowTask = b
					.define("show_task", true);
			this.overlayInfoShowDistance = b
					.comment("Show distance to the entity on the overhead info panel.")
					.define("show_distance", false);
			// The cap accepts 1 to 100000, with a default of 200.
			this.overlayInfoMaxDistance = b
					.comment("Maximum distance value to display on the overhead info panel. Distances beyond this are shown as '<cap>+'.")
					.defineInRange("max_distance_cap", 200, 1, 100000);
			// Uses the same signed ARGB encoding and default as the deserter marker color, -16121
			// as an int.
			this.overlayInfoDistanceColor = b
					.comment("ARGB color for distance text in overhead overlays and long-distance markers.")
					.defineInRange("distance_color_argb", 0xFFFFC107, Integer.MIN_VALUE, Integer.MAX_VALUE);
			this.overlayInfoDistanceScale = b
					.comment("Scale factor for distance text in long-distance GUI markers (1.0 = normal).")
					.defineInRange("distance_scale", 1.0, 0.25, 4.0);
			this.overlayInfoHideDeserterDistance = b
					.comment("If true, hide distance text for deserter/dumb mobs in overhead overlays and long-distance markers.")
					.define("hide_deserter_distance", false);
			// The first pop closes info and the second closes overlay, returning to general before
			// hud opens.
			b.pop();
			b.pop();

			b.push("hud");
			this.hudPosition = b
					.comment("HUD panel position on screen: TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT")
					.define("hud_position", "TOP_LEFT");
			// The anchor is a plain string. The spec checks its type only, not whether it is one
			// of the listed options.
			this.hudOverlayAnchor = b
					.comment("HUD overlay anchor point for rendering. Change if HUD conflicts with other mods. Options: HOTBAR, CHAT, CROSSHAIR, EXPERIENCE_BAR, FOOD_LEVEL, HEALTH, AIR_LEVEL")
					.define("hud_overlay_anchor", "AIR_LEVEL");
			this.hudUseRelativePosition = b
					.comment("If true, use relative coordinates for HUD instead of preset corners.")
					.define("hud_use_relative_position", false);
			// Relative positions are fractions limited to 0.0 through 1.0. X defaults to 0.0 and Y
			// to 0.05.
			this.hudRelativeX = b
					.comment("HUD X position as a fraction of screen width (0.0 = left, 1.0 = right).")
					.defineInRange("hud_relative_x", 0.0, 0.0, 1.0);
			this.hudRelativeY = b
					.comment("HUD Y position as a fraction of screen height (0.0 = top, 1.0 = bottom).")
					.defineInRange("hud_relative_y", 0.05, 0.0, 1.0);

			// general.hud.panel holds three sizing integers, none with a description.
			b.push("panel");
			this.hudPanelWidth = b
					.defineInRange("hud_panel_width", 120, 60, 400);
			this.hudEntryHeight = b
					.defineInRange("hud_entry_height", 16, 8, 48);
			this.hudPadding = b
					.defineInRange("hud_padding", 3, 0, 16);
			b.pop();

			// general.hud.metrics holds the head size and health bar dimensions.
			b.push("metrics");
			this.hudHeadSize = b
					.defineInRange("hud_head_size", 8, 4, 32);
			this.hudHealthBarWidth = b
					.defineInRange("hud_health_bar_width", 35, 10, 200);
			this.hudHealthBarHeight = b
					.defineInRange("hud_health_bar_height", 6, 2, 20);
			b.pop();

			// general.hud.icons holds plain strings, with no length or content check.
			b.push("icons");
			this.hudCrownIcon = b
					.define("hud_crown_icon", "♛");
			this.hudEyeIcon = b
					.define("hud_eye_icon", "\uD80C\uDC80");
			this.hudMemberIcon = b
					.define("hud_member_icon", "\uD800\uDC2A");
			b.pop();

			// general.hud.options holds the visibility toggles and the shield bar settings.
			b.push("options");
			this.hudShowSelfInfo = b
					.define("show_self_info", true);
			this.hudShowTeamInfo = b
					.define("show_team_info", true);
			this.hudShowHealthPercentage = b
					.define("show_health_percentage", true);
			this.hudShowShieldBar = b
					.comment("If Battery Shield is present, show shield bar/value in team HUD entries.")
					.define("show_shield_bar", true);
			// Placement is a free string with the default BELOW, checked for type only.
			this.hudShieldBarPlacement = b
					.comment("Location of the shield bar/value relative to the entity's health bar.")
					.define("shield_bar_placement", "BELOW");
			// The shield offsets are the only HUD numbers allowed to be negative, from -200
			// through 200.
			this.hudShieldBarOffsetX = b
					.defineInRange("shield_bar_offset_x", 0, -200, 200);
			this.hudShieldBarOffsetY = b
					.defineInRange("shield_bar_offset_y", 0, -200, 200);
			this.hudShowTaskDisplay = b
					.define("show_task_display", true);
			this.hudShowHeader = b
					.define("show_header", true);
			b.pop();
			// The first pop closes options and the second closes hud.
			b.pop();

			b.push("guerrilla");
			// Shoot duration min and max share the range 10 to 1000, but each is validated on its
			// own.
			this.guerrillaShootDurationMin = b
					.comment("Minimum ticks to shoot at enemy before hiding (Guerrilla directive).")
					.defineInRange("shoot_duration_min", 40, 10, 1000);
			this.guerrillaShootDurationMax = b
					.comment("Maximum ticks to shoot at enemy before hiding (Guerrilla directive).")
					.defineInRange("shoot_duration_max", 60, 10, 1000);
			this.guerrillaHideDuration = b
					.comment("Ticks to hide in cover before resuming shooting (Guerrilla directive).")
					.defineInRange("hide_duration", 40, 10, 1000);
			this.guerrillaCoverSearchRadius = b
					.comment("Radius to search for cover positions during hit-and-run (Guerrilla directive).")
					.defineInRange("cover_search_radius", 16.0, 4.0, 512.0);
			this.guerrillaShootWithoutLos = b
					.comment("Allow shooting at last known enemy position even without line of sight (suppressive fire).")
					.define("shoot_without_los", true);
			this.guerrillaReevaluateInterval = b
					.comment("Ticks between re-evaluating cover position during Guerrilla directive.")
					.defineInRange("reevaluate_interval", 100, 20, 600);
			// The multiplier is limited to 0.5 through 3.0.
			this.guerrillaMaxShootRangeMultiplier = b
					.comment("Multiplier for Sound Attract detection range to determine max shooting range (1.0 = use SA range, 1.5 = 150% of SA range).")
					.defineInRange("max_shoot_range_multiplier", 1.5, 0.5, 3.0);
			this.guerrillaEngageLostTargetGraceTicks = b
					.comment("Ticks to keep engaging after losing target before returning to cover.")
					.defineInRange("engage_lost_target_grace_ticks", 20, 0, 200);
			// Accepts 0.0 through 16.0 blocks, so 0 is a valid stored value.
			this.guerrillaMeleeHoldDistance = b
					.comment("If melee-only, hold at cover until enemy within this distance before yielding.")
					.defineInRange("melee_hold_distance", 5.0, 0.0, 16.0);
			b.pop();

			// Opens general.suppression. The first five entries carry no description.
			b.push("suppression");
			this.suppressionMaxRange = b
					.defineInRange("max_suppression_range", 64.0, 8.0, 512.0);
			this.suppressionWaveInitialDelay = b
					.defineInRange("wave_initial_delay_ticks", 20, 0, 1000);
			this.suppressionWaveHold = b
					.defineInRange("wave_hold_ticks", 100, 10, 2000);
			this.suppressionPeekStopMargin = b
					.defineInRange("peek_stop_margin_ticks", 10, 0, 1000);
			this.suppressionPeekLead = b
					.defineInRange("peek_lead_ticks", 15, 0, 1000);
			// Accepts 0 through 2000 ticks. The default of 60 is 3 seconds.
			this.suppressionFocusLostToSuppressionDelayTicks = b
					.comment("If the mob leader has a focused enemy (team ping) but loses visibility for this many ticks, switch to SUPPRESSION at the enemy's current position.")
					.defineInRange("focus_lost_to_suppression_delay_ticks", 60, 0, 2000);
			b.pop();

			// Opens general.deserter. The first two entries carry no description.
			b.push("deserter");
			this.deserterDistanceThreshold = b
					.defineInRange("distance_threshold", 64.0, 8.0, 512.0);
			this.deserterGraceTicks = b
					.defineInRange("grace_ticks", 200, 0, 2000);
			this.deserterDisableTeamGoals = b
					.comment("If true, deserter-role mobs will not receive any Team Management AI goals or gun strafe tactics.")
					.define("disable_deserter_team_goals", false);
			b.pop();

			// ranged_ai opens here and stays open through gun, bhop and tacz_gun_tactics, until
			// the three consecutive pops close them.
			b.push("ranged_ai");
			this.rangedMaintainEyeContact = b
					.define("maintain_eye_contact", true);
			this.rangedLookYawSpeed = b
					.defineInRange("look_yaw_speed", 30.0, 1.0, 180.0);
			this.rangedLookPitchSpeed = b
					.defineInRange("look_pitch_speed", 30.0, 1.0, 180.0);
			// gun is nested in ranged_ai, so the strafe, skirmish and feint keys are stored at
			// general.ranged_ai.gun.
			b.push("gun");
			this.gunStrafeTickInterval = b
					.defineInRange("strafe_tick_interval", 2, 1, 200);
			this.gunStrafeToggleInterval = b
					.defineInRange("strafe_toggle_interval", 6, 1, 400);
			this.gunStrafeForwardPush = b
					.defineInRange("strafe_forward_push", 0.08, 0.0, 2.0);
			// Sideways push accepts up to 3.0, while forward push is capped at 2.0.
			this.gunStrafeSidewaysPush = b
					.defineInRange("strafe_sideways_push", 1.8, 0.0, 3.0);
			this.gunNoLosThresholdTicks = b
					.defineInRange("no_los_threshold_ticks", 60, 0, 6000);
			this.gunEnemySeesMeThresholdTicks = b
					.defineInRange("enemy_sees_me_threshold_ticks", 60, 0, 6000);
			this.gunUnderFireEnabled = b
					.define("under_fire_enabled", true);
			this.gunUnderFireWindowTicks = b
					.defineInRange("under_fire_window_ticks", 40, 0, 6000);
			this.gunSkirmishCoverDurationTicks = b
					.defineInRange("skirmish_cover_duration_ticks", 120, 0, 6000);
			this.gunSkirmishSideDurationTicks = b
					.defineInRange("skirmish_side_duration_ticks", 100, 0, 6000);
			this.gunSkirmishNavSpeed = b
					.defineInRange("skirmish_nav_speed", 1.25, 0.1, 3.0);
			this.gunFeintEnabled = b
					.define("feint_enabled", true);
			// Soft and hard feint durations come in min and max pairs. Minimums allow 1 to 200 and
			// maximums 1 to 400.
			this.gunFeintSoftTicksMin = b
					.defineInRange("feint_soft_ticks_min", 7, 1, 200);
			this.gunFeintSoftTicksMax = b
					.defineInRange("feint_soft_ticks_max", 9, 1, 400);
			this.gunFeintHardTicksMin = b
					.defineInRange("feint_hard_ticks_min", 4, 1, 200);
			this.gunFeintHardTicksMax = b
					.defineInRange("feint_hard_ticks_max", 5, 1, 400);
			this.gunFeintSoftSideScale = b
					.defineInRange("feint_soft_side_scale", 0.75, 0.0, 4.0);
			this.gunFeintSoftForwardScale = b
					.defineInRange("feint_soft_forward_scale", 0.30, 0.0, 4.0);
			this.gunFeintHardSideScale = b
					.defineInRange("feint_hard_side_scale", 2.5, 0.0, 4.0);
			this.gunFeintHardForwardScale = b
					.defineInRange("feint_hard_forward_scale", 1.10, 0.0, 4.0);
			// Both feint caps are limited to 0.0 through 3.0, while the scales above accept up to
			// 4.0.
			this.gunFeintHardForwardCap = b
					.defineInRange("feint_hard_forward_cap", 0.75, 0.0, 3.0);
			this.gunFeintSideCap = b
					.defineInRange("feint_side_cap", 1.8, 0.0, 3.0);
			// bhop is nested inside gun, at general.ranged_ai.gun.bhop.
			b.push("bhop");
			this.gunBhopEnabled = b
					.comment("If true, during strafe/skirmish/feint the AI may enter a short bunny-hop window.")
					.define("enabled", true);
			// Limited to 0.0 through 1.0, with a default of 0.08.
			this.gunBhopStartChance = b
					.comment("Chance per tick to start a bhop window while strafing/feinting/skirmishing.")
					.defineInRange("start_chance", 0.08, 0.0, 1.0);
			this.gunBhopWindowTicks = b
					.comment("Duration in ticks of a bhop window.")
					.defineInRange("window_ticks", 40, 1, 200);
			this.gunBhopCooldownTicks = b
					.comment("Cooldown after a bhop window ends before another can start.")
					.defineInRange("cooldown_ticks", 60, 0, 2000);
			this.gunBhopJumpCooldownTicks = b
					.comment("Minimum ticks between bhop jumps inside a window.")
					.defineInRange("jump_cooldown_ticks", 8, 0, 200);
			this.gunBhopCrouchTicksOnLand = b
					.comment("Ticks to force crouch pose when touching the ground during bhop.")
					.defineInRange("crouch_ticks_on_land", 4, 0, 40);
			this.gunBhopAirStrafeScale = b
					.comment("Multiplier for sideways strafe strength while airborne during bhop.")
					.defineInRange("air_strafe_scale", 1.10, 0.0, 5.0);
			// jump_y and max_horizontal_speed carry no description.
			this.gunBhopJumpY = b
					.defineInRange("jump_y", 0.15, 0.0, 2.0);
			this.gunBhopMaxHorizontalSpeed = b
					.defineInRange("max_horizontal_speed", 0.24, 0.0, 1.5);
			// Closes bhop only. tacz_gun_tactics is pushed while gun is still open, which makes it
			// a sibling of bhop.
			b.pop();

			b.push("tacz_gun_tactics");
			this.taczGunTacticsEnabled = b
					.comment("If true, pillager gun combat movement is tuned based on TACZ gun type and RPM. Falls back to default behavior if TACZ data cannot be read.")
					.define("enabled", true);
			this.taczGunTacticsRefreshIntervalTicks = b
					.comment("How often (in ticks) to refresh cached TACZ gun stats for a mob. Higher values reduce overhead.")
					.defineInRange("refresh_interval_ticks", 40, 1, 6000);
			// rpm_min and rpm_max share the range 1 to 5000 and are checked independently.
			this.taczGunTacticsRpmMin = b
					.comment("Minimum RPM used for normalizing gun cadence (slow weapons). Recommended: 150 (RPG/sniper).")
					.defineInRange("rpm_min", 150, 1, 5000);
			this.taczGunTacticsRpmMax = b
					.comment("Maximum RPM used for normalizing gun cadence (fast weapons). Recommended: 1200 (minigun).")
					.defineInRange("rpm_max", 1200, 1, 5000);
			this.taczGunTacticsStrafeScaleMin = b
					.comment("Strafe strength multiplier at rpm_min. 1.0 = current default strafe.")
					.defineInRange("strafe_scale_min", 0.55, 0.0, 3.0);
			this.taczGunTacticsStrafeScaleMax = b
					.comment("Strafe strength multiplier at rpm_max. 1.0 = current default strafe.")
					.defineInRange("strafe_scale_max", 1.15, 0.0, 3.0);
			this.taczGunTacticsToggleIntervalScaleSlow = b
					.comment("Multiplier applied to strafe_toggle_interval for slow weapons (near rpm_min). Higher = less frequent direction changes.")
					.defineInRange("toggle_interval_scale_slow", 1.35, 0.0, 5.0);
			this.taczGunTacticsToggleIntervalScaleFast = b
					.comment("Multiplier applied to strafe_toggle_interval for fast weapons (near rpm_max). Lower = more frequent direction changes.")
					.defineInRange("toggle_interval_scale_fast", 0.85, 0.0, 5.0);
			this.taczGunTacticsSkirmishDurationScaleSlow = b
					.comment("Multiplier applied to skirmish durations for slow weapons (near rpm_min). Higher = longer reposition windows.")
					.defineInRange("skirmish_duration_scale_slow", 1.25, 0.0, 5.0);
			this.taczGunTacticsSkirmishDurationScaleFast = b
					.comment("Multiplier applied to skirmish durations for fast weapons (near rpm_max). Lower = shorter reposition windows.")
					.defineInRange("skirmish_duration_scale_fast", 0.85, 0.0, 5.0);

			this.taczGunPreferredRangeEnabled = b
					.comment("If true, the AI will prefer a distance band based on TACZ gun category (shotgun close, sniper far).")
					.define("preferred_range_enabled", true);
			this.taczGunPreferSkirmishWhenCantShoot = b
					.comment("If true, when TACZ reports the gun is reloading or bolting, prefer skirmish repositioning (cover/side-step) over strafing. Falls back if skirmish move cannot be issued.")
					.define("prefer_skirmish_when_cant_shoot", true);
			this.taczGunPreferredRangeRequireDetectionRange = b
					.comment("If true, preferred range only applies when DetectionUtil provides a positive detectionRange.")
					.define("preferred_range_require_detection_range", true);
			// The absolute distances accept 0 through 2048 blocks, with defaults of 3 and 55.
			this.taczGunPreferredRangeAbsMin = b
					.comment("Minimum absolute preferred distance clamp (blocks).")
					.defineInRange("preferred_range_abs_min", 3.0, 0.0, 2048.0);
			this.taczGunPreferredRangeAbsMax = b
					.comment("Maximum absolute preferred distance clamp (blocks).")
					.defineInRange("preferred_range_abs_max", 55.0, 0.0, 2048.0);

			// Each per-type fraction accepts 0.0 through 2.0, so values above 1.0 can be stored.
			// The sniper maximum defaults to 1.05.
			this.taczGunRangeShotgunMinFrac = b
					.comment("Preferred minimum distance as a fraction of detectionRange for type=shotgun.")
					.defineInRange("range_shotgun_min_frac", 0.20, 0.0, 2.0);
			this.taczGunRangeShotgunMaxFrac = b
					.comment("Preferred maximum distance as a fraction of detectionRange for type=shotgun.")
					.defineInRange("range_shotgun_max_frac", 0.45, 0.0, 2.0);

			this.taczGunRangeSmgMinFrac = b
					.comment("Preferred minimum distance as a fraction of detectionRange for type=smg.")
					.defineInRange("range_smg_min_frac", 0.30, 0.0, 2.0);
			this.taczGunRangeSmgMaxFrac = b
					.comment("Preferred maximum distance as a fraction of detectionRange for type=smg.")
					.defineInRange("range_smg_max_frac", 0.60, 0.0, 2.0);

			this.taczGunRangePistolMinFrac = b
					.comment("Preferred minimum distance as a fraction of detectionRange for type=pistol.")
					.defineInRange("range_pistol_min_frac", 0.30, 0.0, 2.0);
			this.taczGunRangePistolMaxFrac = b
					.comment("Preferred maximum distance as a fraction of detectionRange for type=pistol.")
					.defineInRange("range_pistol_max_frac", 0.60, 0.0, 2.0);

			this.taczGunRangeRifleMinFrac = b
					.comment("Preferred minimum distance as a fraction of detectionRange for type=rifle.")
					.defineInRange("range_rifle_min_frac", 0.45, 0.0, 2.0);
			this.taczGunRangeRifleMaxFrac = b
					.comment("Preferred maximum distance as a fraction of detectionRange for type=rifle.")
					.defineInRange("range_rifle_max_frac", 0.85, 0.0, 2.0);

			this.taczGunRangeMgMinFrac = b
					.comment("Preferred minimum distance as a fraction of detectionRange for type=mg.")
					.defineInRange("range_mg_min_frac", 0.45, 0.0, 2.0);
			this.taczGunRangeMgMaxFrac = b
					.comment("Preferred maximum distance as a fraction of detectionRange for type=mg.")
					.defineInRange("range_mg_max_frac", 0.90, 0.0, 2.0);

			this.taczGunRangeSniperMinFrac = b
					.comment("Preferred minimum distance as a fraction of detectionRange for type=sniper.")
					.defineInRange("range_sniper_min_frac", 0.70, 0.0, 2.0);
			this.taczGunRangeSniperMaxFrac = b
					.comment("Preferred maximum distance as a fraction of detectionRange for type=sniper.")
					.defineInRange("range_sniper_max_frac", 1.05, 0.0, 2.0);

			this.taczGunRangeRpgMinFrac = b
					.comment("Preferred minimum distance as a fraction of detectionRange for type=rpg.")
					.defineInRange("range_rpg_min_frac", 0.60, 0.0, 2.0);
			this.taczGunRangeRpgMaxFrac = b
					.comment("Preferred maximum distance as a fraction of detectionRange for type=rpg.")
					.defineInRange("range_rpg_max_frac", 1.00, 0.0, 2.0);
			// The default is 80 ticks, and 0 lies inside the range of 0 to 6000.
			this.taczGunTacticsDebugLogIntervalTicks = b
					.comment("If debug=true, emit TACZ tuning logs at most once per this many ticks per mob. 0 disables these logs.")
					.defineInRange("debug_log_interval_ticks", 80, 0, 6000);
			// Three pops close tacz_gun_tactics, gun and ranged_ai in that order, returning to
			// general before look_at_sound.
			b.pop();
			b.pop();
			b.pop();

			// Opens general.look_at_sound. None of its four entries carries a description.
			b.push("look_at_sound");
			this.lookAtSoundEnabled = b
					.define("enabled", true);
			this.lookAtSoundScanInterval = b
					.defineInRange("scan_interval_ticks", 5, 1, 200);
			this.lookAtSoundYawSpeed = b
					.defineInRange("yaw_speed", 25.0, 1.0, 180.0);
			this.lookAtSoundPitchSpeed = b
					.defineInRange("pitch_speed", 25.0, 1.0, 180.0);
			b.pop();

			// Opens general.ai_speeds. Every entry here carries a description.
			b.push("ai_speeds");
			this.fallbackFleeSpeed = b
					.comment("Speed for FallbackFleeUnseenAttackerGoal (team-management fallback flee when Sound Attract is unavailable).")
					.defineInRange("fallback_flee_speed", 1.25, 0.1, 3.0);
			this.saFleeFromUnseenSpeed = b
					.comment("Speed passed into Sound Attract's FleeFromUnseenAttackerGoal constructor.")
					.defineInRange("sa_flee_from_unseen_speed", 1.25, 0.1, 3.0);
			this.coverageLeaderApproachSpeed = b
					.comment("Movement speed when regrouping toward leader or retreat anchor.")
					.defineInRange("coverage_leader_approach_speed", 0.75, 0.1, 3.0);
			this.coverageSupportSpeed = b
					.comment("Movement speed when per-mob regroup moves toward teammates/anchors.")
					.defineInRange("coverage_support_speed", 1.15, 0.1, 3.0);
			this.marchCatchupSpeed = b
					.comment("Speed when marching mobs are too far behind the leader and need to catch up.")
					.defineInRange("march_catchup_speed", 1.10, 0.1, 3.0);
			this.marchForwardSpeed = b
					.comment("Speed when marching mobs are too close to the leader and move forward to create space.")
					.defineInRange("march_forward_speed", 1.0, 0.1, 3.0);
			this.marchBandSpeed = b
					.comment("Speed for milling/band movement while maintaining march formation.")
					.defineInRange("march_band_speed", 0.9, 0.1, 3.0);
			this.marchFollowLeaderSpeed = b
					.comment("Speed when marching mobs temporarily follow the leader directly (e.g. stuck recovery).")
					.defineInRange("march_follow_leader_speed", 1.2, 0.1, 3.0);
			this.retreatMoveSpeed = b
					.comment("Base movement speed for TeamRetreatGoal when moving toward retreat positions or the leader.")
					.defineInRange("retreat_move_speed", 1.3, 0.1, 3.0);
			this.onslaughtMoveSpeed = b
					.comment("Movement speed for TeamOnslaughtGoal when advancing toward reported threats.")
					.defineInRange("onslaught_move_speed", 1.25, 0.1, 3.0);
			// This multiplier's ceiling is 4.0, above the 3.0 ceiling of the speeds before it.
			this.borderRunSpeedMultiplier = b
					.comment("Multiplier applied to speeds used by the worldborder helper when nudging mobs back inside the border.")
					.defineInRange("border_run_speed_multiplier", 1.0, 0.1, 4.0);
			b.pop();

			// Opens general.pathfinding. None of its entries carries a description.
			b.push("pathfinding");
			this.enableNodeRouter = b
					.define("enable_node_router", true);
			this.enableMalice = b
					.define("enable_malice", true);
			this.longDistanceThreshold = b
					.defineInRange("long_distance_threshold", 32.0, 4.0, 1024.0);
			this.moveToCooldownTicks = b
					.defineInRange("move_to_cooldown_ticks", 10, 0, 200);
			this.moveToMinDelta = b
					.defineInRange("move_to_min_delta", 0.75, 0.0, 8.0);
			this.maliceEnemyWeight = b
					.defineInRange("malice_enemy_weight", 1.5, 0.0, 10.0);
			this.maliceEnemyRadius = b
					.defineInRange("malice_enemy_radius", 6.0, 0.0, 64.0);
			// Max path attempts accept 0 through 10000, while cover samples per tick have a floor
			// of 1.
			this.maxPathAttemptsPerTick = b
					.defineInRange("max_path_attempts_per_tick", 32, 0, 10000);
			this.coverSamplesPerTick = b
					.defineInRange("cover_samples_per_tick", 4, 1, 128);
			b.pop();

			// Opens general.perf. None of its entries carries a description.
			b.push("perf");
			this.perfEnabled = b
					.define("enabled", true);
			this.perfUseQuantifiedProvider = b
					.define("use_quantified_provider", true);
			this.perfTickEntityCacheEnabled = b
					.define("tick_entity_cache_enabled", true);
			this.perfWaypointCacheEnabled = b
					.define("waypoint_cache_enabled", true);
			this.perfWaypointCacheTtlTicks = b
					.defineInRange("waypoint_cache_ttl_ticks", 15, 0, 200);
			// The underscores in 1_000_000 are only digit separators in Java, so the ceiling is
			// one million. The range also accepts 0.
			this.perfWaypointCacheMaxEntries = b
					.defineInRange("waypoint_cache_max_entries", 8192, 0, 1_000_000);
			this.perfWaypointCacheUseQuantified = b
					.define("waypoint_cache_use_quantified", false);
			this.perfWaypointMemoEnabled = b
					.define("waypoint_memo_enabled", true);
			this.perfWaypointMemoTtlTicks = b
					.defineInRange("waypoint_memo_ttl_ticks", 20, 0, 200);
			// A double from 0.0 through 256.0, with a default of 9.0.
			this.perfWaypointMemoMaxMoveSqr = b
					.defineInRange("waypoint_memo_max_move_sqr", 9.0, 0.0, 256.0);
			this.perfWaypointCacheSharedEnabled = b
					.define("waypoint_cache_shared_enabled", true);
			// The shared bucket size is an integer from 1 through 64, so it can never be 0.
			this.perfWaypointCacheSharedBucketBlocks = b
					.defineInRange("waypoint_cache_shared_bucket_blocks", 6, 1, 64);
			this.perfUuidDimensionCacheEnabled = b
					.define("uuid_dimension_cache_enabled", true);
			this.perfUuidDimensionCacheTtlTicks = b
					.defineInRange("uuid_dimension_cache_ttl_ticks", 20, 0, 2000);
			this.perfUuidDimensionCacheMaxEntries = b
					.defineInRange("uuid_dimension_cache_max_entries", 16384, 0, 1_000_000);
			this.perfCoverCacheEnabled = b
					.define("cover_cache_enabled", true);
			this.perfCoverCacheTtlTicks = b
					.defineInRange("cover_cache_ttl_ticks", 40, 0, 4000);
			this.perfCoverCacheMaxEntries = b
					.defineInRange("cover_cache_max_entries", 4096, 0, 1_000_000);
			// The threat bucket size is an integer from 1 through 16, with a default of 3.
			this.perfCoverThreatBucketBlocks = b
					.defineInRange("cover_threat_bucket_blocks", 3, 1, 16);
			b.pop();

			// Opens general.compat. strategic_climb is nested inside it.
			b.push("compat");
			this.enableSprintifyIntegration = b
					.comment("If true and Sprintify is present, apply a Sprintify-like speed ramp to team mobs during active movement.")
					.define("enable_sprintify_integration", true);
			this.sprintifyApplyStepHeight = b
					.comment("If true, also apply Sprintify step-height bonus to team mobs when integration is enabled.")
					.define("sprintify_apply_step_height", false);
			// Opens general.compat.strategic_climb. Its keys enabled, duration_ticks and
			// cooldown_ticks are unique only because of this nesting.
			b.push("strategic_climb");
			this.strategicClimbEnabled = b
					.define("enabled", true);
			this.strategicClimbDurationTicks = b
					.defineInRange("duration_ticks", 35, 1, 100000);
			this.strategicClimbCooldownTicks = b
					.defineInRange("cooldown_ticks", 20, 0, 100000);
			// Three pops close strategic_climb, compat and general. After the last one the builder
			// is at its root, and the static initializer then calls build.
			b.pop();
			b.pop();
			b.pop();
		}
	}
}
