/*
 * Draws team information over nearby same-team and allied mobs and players on the client, projects
 * far members and downed positions to screen points, and keeps nearby allies out of the Entity
 * Culling mod's culling. Forge calls the static handlers; they share the toggle state
 * overlayCycle, the server snapshot from ClientState, and several per-entity caches.
 * onRenderLiving draws the near panel and marker and records each drawn UUID in renderedThisFrame.
 * onRenderLevelStage, at AFTER_TRANSLUCENT_BLOCKS, skips those UUIDs and fills the screen-position
 * maps, which onRenderGuiOverlay then reads and draws just before the vignette overlay.
 * onClientTick handles the keybind, sync requests, culling keep-alive and forcing downed
 * non-player entities into the swimming pose.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.client.gui.TeamManagementScreen;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "teammanagement", value = { Dist.CLIENT })
public final class TeamInfoOverlay {
	
	// Private constructor: the class holds only static handlers and state and is never
	// instantiated.
	private TeamInfoOverlay() {
	}
	
	// サイクル状態: 0=情報, 1=マーカー, 2=両方オフ
    private static int overlayCycle = 0;
	
	// 近距離の味方エンティティを最後にカーリングから除外したゲーム時刻
	private static long lastCullKeepAlive = 0L;

	// --- Entity Culling 連携（リフレクションでAPI呼び出し）---
	private static boolean EC_INIT = false;
	// Stays null after initEntityCullingIntegration when the Cullable interface could not be
	// loaded. Every caller treats null as "integration unavailable" and returns before touching
	// the three Method fields.
	private static Class<?> CULLABLE_CLS = null;
	// Reflected methods that initEntityCullingIntegration resolves from CULLABLE_CLS. A failed
	// lookup leaves them null.
	private static java.lang.reflect.Method EC_isCulled;
	private static java.lang.reflect.Method EC_setCulled;
	private static java.lang.reflect.Method EC_setTimeout;
	// 動的ホワイトリスト登録（インストールされている場合のみ）
	private static boolean EC_DYNAMIC_INIT = false;

	// --- 近距離で描画済みの対象に遠距離マーカーを重ねないためのフレーム内キャッシュ ---
	private static long renderedFrameStamp = -1L;
	// Cleared whenever the world's game-time value differs from renderedFrameStamp. Entries added
	// by onRenderLiving therefore survive for every frame of the same tick, and onRenderLevelStage
	// in that tick reads them to skip far markers for entities already drawn up close.
	private static final java.util.HashSet<UUID> renderedThisFrame = new java.util.HashSet<>();
	// スケール補正のスムージング用キャッシュ（UUID -> 前フレームのスケール）
	private static final java.util.WeakHashMap<UUID, Float> markerScaleCache = new java.util.WeakHashMap<>();

	// 高さ補正のスムージング用キャッシュ（UUID -> 前フレームのベース高さ）
	private static final java.util.WeakHashMap<UUID, Float> markerHeightCache = new java.util.WeakHashMap<>();

	// 遠距離マーカー用スケールキャッシュ
	private static final java.util.WeakHashMap<UUID, Float> longMarkerScaleCache = new java.util.WeakHashMap<>();

	// ロングレンジ描画用マーカーの画面座標（AFTER_TRANSLUCENT_BLOCKS で投影して後段でHUD描画）
	private static final java.util.WeakHashMap<UUID, ScreenPos> longMarkerScreenPos = new java.util.WeakHashMap<>();

	// 要救助(cover)マーカー画面座標（AFTER_TRANSLUCENT_BLOCKS で投影して後段でHUD描画）
	private static final java.util.HashMap<Integer, ScreenPos> coverMarkerScreenPos = new java.util.HashMap<>();
	// 要救助(cover)マーカーの距離（m）
	private static final java.util.HashMap<Integer, Integer> coverMarkerDistanceBlocks = new java.util.HashMap<>();

	// debug: downed pose がどこで崩れているかを追うためのスロットル用
	private static final java.util.HashMap<Integer, Long> downedPoseDebugLastTick = new java.util.HashMap<>();

	/**
	 * 色付き円を描画するヘルパー（三角形の扇形で構成）
	 */
	private static void drawCircle(Matrix4f matrix,
			MultiBufferSource bufferSource,
			float cx, float cy, float radius,
			int argb, int segments) {
		// Emits `segments` separate triangles, each made of the centre and two neighbouring rim
		// points. With segments=4 and radius 10 the rim points are at angles 0, 90, 180 and 270
		// degrees, giving 12 vertices. The packed ARGB int is split into four 0..1 floats, e.g.
		// 0x80FF0000 gives a=128/255≈0.5, r=1, g=b=0.
		com.mojang.blaze3d.vertex.VertexConsumer buf = bufferSource.m_6299_(RenderType.m_285907_());
		float a = ((argb >> 24) & 0xFF) / 255.0F;
		float r = ((argb >> 16) & 0xFF) / 255.0F;
		float g = ((argb >> 8) & 0xFF) / 255.0F;
		float b = ((argb & 0xFF)) / 255.0F;
		// Angle step per segment in radians. segments must be positive: with 0 the loop body never
		// runs.
		float step = (float) (Math.PI * 2.0 / segments);
		for (int i = 0; i < segments; i++) {
			float a0 = i * step;
			float a1 = (i + 1) * step;
		// 3頂点の三角扇形
			float x0 = cx + (float) Math.cos(a0) * radius;
			float y0 = cy + (float) Math.sin(a0) * radius;
			float x1 = cx + (float) Math.cos(a1) * radius;
			float y1 = cy + (float) Math.sin(a1) * radius;
			buf.m_252986_(matrix, cx, cy, 0F).m_85950_(r, g, b, a).m_5752_();
			buf.m_252986_(matrix, x0, y0, 0F).m_85950_(r, g, b, a).m_5752_();
			buf.m_252986_(matrix, x1, y1, 0F).m_85950_(r, g, b, a).m_5752_();
		}
	}

	/**
	 * 逆三角形（下向き）を描画
	 */
	private static void drawReverseTriangle(Matrix4f matrix,
			MultiBufferSource bufferSource,
			float cx, float cy, float size, int argb) {
		com.mojang.blaze3d.vertex.VertexConsumer buf = bufferSource.m_6299_(RenderType.m_285907_());
		float a = ((argb >> 24) & 0xFF) / 255.0F;
		float r = ((argb >> 16) & 0xFF) / 255.0F;
		float g = ((argb >> 8) & 0xFF) / 255.0F;
		float b = ((argb & 0xFF)) / 255.0F;
		// 逆三角形（下向き）の頂点
		float half = size;
		// `half` equals size, so the shape spans 2*size both wide and tall. The tip sits at
		// cy+size, which points down on a screen whose Y grows downward.
		float x0 = cx, y0 = cy + half;       // 先端
		float x1 = cx - half, y1 = cy - half; // 左
		float x2 = cx + half, y2 = cy - half; // 右
		buf.m_252986_(matrix, x0, y0, 0F).m_85950_(r, g, b, a).m_5752_();
		buf.m_252986_(matrix, x1, y1, 0F).m_85950_(r, g, b, a).m_5752_();
		buf.m_252986_(matrix, x2, y2, 0F).m_85950_(r, g, b, a).m_5752_();
	}

	// 表示モードONならtrue（TOGGLE時はcycle!=2）
    public static boolean isOverlayEnabled() {
		// TOGGLE counts as enabled for cycles 0 (info) and 1 (marker) and disabled only at 2. Any
		// mode string other than the three checked falls through to the same cycle test.
		String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
		if ("ALWAYS_ON".equals(mode))
			return true;
		if ("DISABLED".equals(mode))
			return false;
		// TOGGLE: サイクル2以外は表示
		return overlayCycle != 2;
	}

	// 動的ホワイトリスト登録（Entity Culling 導入時のみ有効）
	private static void initEntityCullingDynamicWhitelistIfNeeded() {
		// Retried on every client tick until registration succeeds. EC_DYNAMIC_INIT is set only
		// after the invoke returns, so a null instance or any reflection failure leaves it false
		// and the next tick tries again.
		if (EC_DYNAMIC_INIT) return;
		try {
			Class<?> base = Class.forName("dev.tr7zw.entityculling.EntityCullingModBase");
			java.lang.reflect.Field instField = base.getField("instance");
			Object inst = instField.get(null);
			if (inst == null) return; // 未初期化（まだ登録できない）
			java.lang.reflect.Method addDyn = base.getMethod("addDynamicEntityWhitelist", java.util.function.Function.class);
			// Predicate handed to Entity Culling: it returns true only for a living entity whose
			// team, and the viewer's team, are both positive ids. The entity must be on the same
			// team or allied, not secret-hostile, and within getNearOverlayRange. The current mode
			// must also show the info panel or the marker. Any exception yields false.
			java.util.function.Function<Object, Boolean> fn = obj -> {
				try {
					if (!(obj instanceof Entity)) return false;
					Entity ent = (Entity) obj;
					Minecraft mc = Minecraft.m_91087_();
					if (mc == null || mc.f_91074_ == null) return false;
					if (!(ent instanceof LivingEntity) || !((LivingEntity) ent).m_6084_()) return false;
					int playerTeamId = getClientTeamId(mc.f_91074_.m_20148_());
					if (playerTeamId <= 0) return false;
					int entityTeamId = getClientTeamId(ent.m_20148_());
					if (entityTeamId <= 0) return false;
					boolean sameTeam = (playerTeamId == entityTeamId);
					boolean allied = AllianceManager.isAllied(playerTeamId, entityTeamId);
					// 極秘敵は対象外
					if (allied && AllianceManager.isSecretHostile(playerTeamId, entityTeamId)) return false;
					if (!sameTeam && !allied) return false;
					// 近距離のみ
					double range = getNearOverlayRange(mc);
					if (mc.f_91074_.m_20280_(ent) > range * range) return false;
					// モード判定
					String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
					boolean infoEnabled = TeamConfig.COMMON.overlayInfoEnabled.get();
					boolean markerEnabled = TeamConfig.COMMON.allyMarkerEnabled.get();
					// Same channel split as onRenderLiving: TOGGLE cycle 0 shows only the info
					// panel and cycle 1 only the marker, while ALWAYS_ON shows both when their
					// config flags are on.
					boolean infoShow = infoEnabled && ("ALWAYS_ON".equals(mode) || ("TOGGLE".equals(mode) && overlayCycle == 0));
					boolean markerShow = markerEnabled && ("ALWAYS_ON".equals(mode) || ("TOGGLE".equals(mode) && overlayCycle == 1));
					if (!infoShow && !markerShow) return false;
					return true;
				} catch (Throwable t) {
					return false;
				}
			};
			addDyn.invoke(inst, fn);
			EC_DYNAMIC_INIT = true;
		} catch (Throwable ignored) {
			// 未導入やAPI差異などは無視
		}
	}

	// Entity Culling 連携の初期化
	private static void initEntityCullingIntegration() {
		// Runs the reflective lookup at most once: the finally block sets EC_INIT even when
		// loading fails. A missing mod therefore costs a single Class.forName, and later callers
		// see null fields.
		if (EC_INIT) return;
		try {
			CULLABLE_CLS = Class.forName("dev.tr7zw.entityculling.access.Cullable");
			EC_isCulled = CULLABLE_CLS.getMethod("isCulled");
			EC_setCulled = CULLABLE_CLS.getMethod("setCulled", boolean.class);
			EC_setTimeout = CULLABLE_CLS.getMethod("setTimeout");
		} catch (Throwable ignored) {
			// On any failure all four fields are reset together, so a partly resolved set is never
			// left behind.
			CULLABLE_CLS = null;
			EC_isCulled = null;
			EC_setCulled = null;
			EC_setTimeout = null;
		} finally {
			EC_INIT = true;
		}
	}

	// 安全なカーリング判定（未導入時や失敗時は true）
	private static boolean isEntityCulled(LivingEntity e) {
		// Returns the mod's culled flag for entities that implement Cullable. A non-Boolean result
		// reads as false (not culled).
		try {
			initEntityCullingIntegration();
			if (CULLABLE_CLS == null || !CULLABLE_CLS.isInstance(e))
				return true;
			Object r = EC_isCulled.invoke(e);
			return (r instanceof Boolean) ? (Boolean) r : false;
		} catch (Throwable ignored) {
			return true;
		}
	}

	// カーリング無効化（未導入時は何もしない）
	private static void keepAliveCull(LivingEntity e) {
		// setCulled(false) and setTimeout are invoked in separate try blocks, so a failure in the
		// first still lets the second run. The outer catch covers the init and instance checks.
		try {
			initEntityCullingIntegration();
			if (CULLABLE_CLS == null || !CULLABLE_CLS.isInstance(e))
				return;
			try {
				EC_setCulled.invoke(e, false);
			} catch (Throwable ignore) {
			}
			try {
				EC_setTimeout.invoke(e);
			} catch (Throwable ignore) {
			}
		} catch (Throwable ignored) {
		}
	}

	// Cycles 0 → 1 → 2 → 0, i.e. info panel, marker, both off. Outside TOGGLE mode it does
	// nothing, so switching modes keeps whatever cycle was last set.
	public static void toggleOverlay() {
		String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
		// TOGGLEのみサイクル
		if ("TOGGLE".equals(mode)) {
			overlayCycle = (overlayCycle + 1) % 3;
		}
	}

	// Acts only at the END phase of the client tick, so each tick's work runs once rather than at
	// both phases.
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// END フェーズのみ処理
		if (event.phase != TickEvent.Phase.END)
			return;
		// Check keybind to toggle overlay modes
		if (Keybinds.TOGGLE_OVERHEAD_INFO != null) {
			// Each true result from the keybind advances the cycle one step and asks the server
			// for fresh team state. Several results in one tick therefore advance several steps
			// and send several requests.
			while (Keybinds.TOGGLE_OVERHEAD_INFO.m_90859_()) {
				toggleOverlay();
				NetworkHandler.sendToServer(new C2SRequestTeamState());
			}
		}
		// Registration is attempted only while isOverlayEnabled is true. With DISABLED mode or
		// TOGGLE cycle 2 no whitelist is registered yet.
		Minecraft mc = Minecraft.m_91087_();
		// 表示設定がONのときのみ動的ホワイトリストを確保
		if (isOverlayEnabled()) initEntityCullingDynamicWhitelistIfNeeded();
		// 蘇生中でも描画/同期が継続するよう、近距離対象のカーリングを定期キープアライブ
		if (mc.f_91073_ != null) {
			// Game time of the client world. It drives both the sync-request throttle and the
			// culling keep-alive interval below.
			long now = mc.f_91073_.m_46467_();
			// サーバーのスナップショット要求（必要に応じて低頻度で）
			maybeRequestSync(now);

			// クライアント側でも downed エンティティを swimming ポーズに寄せる
			// NOTE: RenderLivingEvent だけに依存させず、TickEvent でも近傍の倒れたエンティティを毎tick補正する（設定に依存しない）。
			try {
				// Reapplies the downed pose every tick to non-player living entities within the
				// near range whose synced member entry says downed. This holds whatever the
				// overlay settings are, so the pose holds even when no render event corrects it.
				if (mc.f_91074_ != null) {
					double range = getNearOverlayRange(mc);
					AABB box = mc.f_91074_.m_20191_().m_82400_(range);
					List<LivingEntity> list = mc.f_91073_.m_142425_(
							EntityTypeTest.m_156916_(LivingEntity.class),
							box,
							e -> e != null && e.m_6084_());
					for (LivingEntity le : list) {
						if (le == null || !le.m_6084_()) continue;
						if (le instanceof Player) continue;
						DownedData dd = null;
						// getClientDownedData returns null for entities absent from the snapshot,
						// and those are left untouched.
						try { dd = getClientDownedData(le.m_20148_()); } catch (Throwable ignored) { dd = null; }
						if (dd != null && dd.downed) {
							try {
								le.m_20282_(true);
								le.m_20124_(Pose.SWIMMING);
							} catch (Throwable ignored) {}
						}
					}
				}
			} catch (Throwable ignored) {}

			// どの表示も有効になっていない場合は対象化しない
			boolean infoEnabled = TeamConfig.COMMON.overlayInfoEnabled.get();
			boolean markerEnabled = TeamConfig.COMMON.allyMarkerEnabled.get();
			String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
			boolean infoShow = infoEnabled && ("ALWAYS_ON".equals(mode) || ("TOGGLE".equals(mode) && overlayCycle == 0));
			boolean markerShow = markerEnabled && ("ALWAYS_ON".equals(mode) || ("TOGGLE".equals(mode) && overlayCycle == 1));
			// Culling keep-alive is needed only when at least one of the two near channels would
			// actually draw.
			boolean needsKeepAlive = infoShow || markerShow;

			// Throttled to once per more than 10 game ticks. The absolute difference also lets a
			// backwards jump in game time trigger a refresh. With lastCullKeepAlive=100 the next
			// run happens at now=111.
			if (needsKeepAlive && mc.f_91074_ != null && Math.abs(now - lastCullKeepAlive) > 10) {
				double range = getNearOverlayRange(mc);
				AABB box = mc.f_91074_.m_20191_().m_82400_(range);
				List<LivingEntity> list = mc.f_91073_.m_142425_(
						EntityTypeTest.m_156916_(LivingEntity.class),
						box,
						e -> e != null && e.m_6084_());
				// The viewer's team id is looked up once per pass, rather than once per entity.
				int playerTeamId = getClientTeamId(mc.f_91074_.m_20148_());
				for (LivingEntity e : list) {
					int entityTeamId = getClientTeamId(e.m_20148_());
					// Entities without a positive team id are skipped before the alliance lookups.
					if (entityTeamId <= 0) continue;
					boolean sameTeam = (entityTeamId == playerTeamId);
					boolean allied = AllianceManager.isAllied(playerTeamId, entityTeamId);
					// 極秘敵はカーリングを解除しない
					if (allied && AllianceManager.isSecretHostile(playerTeamId, entityTeamId)) continue;
					if (!sameTeam && !allied) continue;
					keepAliveCull(e);
				}
				// The stamp is updated only when the pass actually ran, so a disabled overlay does
				// not push the next run back.
				lastCullKeepAlive = now;
			}
		}
	}

	// 描画距離をブロック換算で返す（取得できない場合は0）
	private static double getRenderDistanceBlocks(Minecraft mc) {
		// Converts render distance in chunks to blocks at 16 per chunk: 12 chunks gives 192.0. A
		// null options object, a non-positive value or an exception all give 0.0, which
		// onRenderLevelStage treats as unknown.
		int chunks;
		try {
			if (mc == null || mc.f_91066_ == null) return 0.0;
			chunks = mc.f_91066_.m_231984_().m_231551_();
			if (chunks <= 0) return 0.0;
		} catch (Throwable ignored) {
			return 0.0;
		}
		return chunks * 16.0;
	}

	// 近距離（情報パネル向け）の最大レンジを、描画距離と設定値の小さい方に制限
	private static double getNearOverlayRange(Minecraft mc) {
		// Caps the configured range by the render distance. With a config value of 64 and 12
		// chunks (192 blocks) the result is 64. With 4 chunks (64) and a config value of 100 the
		// result is 64. When chunks cannot be read the config value is returned unchanged.
		double horizon = TeamConfig.COMMON.teamInfoOverlayRange.get();
		double near = horizon;
		try {
			if (mc != null && mc.f_91066_ != null) {
				int chunks = mc.f_91066_.m_231984_().m_231551_();
				if (chunks > 0) {
					double rd = chunks * 16.0; // ブロック換算
					near = Math.min(horizon, rd);
				}
			}
		} catch (Throwable ignored) {
		}
		return near;
	}

	// Runs before each living entity is drawn. It is the second place, after onClientTick, that
	// forces downed non-player entities into the swimming pose, this time right before they
	// render.
	@SubscribeEvent
	public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
		LivingEntity entity = event.getEntity();
		if (entity == null || !entity.m_6084_()) return;
		// プレイヤーは対象外
		if (entity instanceof Player) return;

		// downed データが届いている対象だけを swimming ポーズに寄せる
		try {
			DownedData dd = getClientDownedData(entity.m_20148_());
			if (dd != null && dd.downed) {
				try { entity.m_20282_(true); } catch (Throwable ignored) {}
				try { entity.m_20124_(Pose.SWIMMING); } catch (Throwable ignored) {}

				// Debug logging is throttled per entity id to once per 20 or more game ticks. An
				// entity seen at tick 100 logs again at tick 120 at the earliest.
				if (TeamConfig.COMMON.debug.get()) {
					long gt = 0;
					try {
						Minecraft mc = Minecraft.m_91087_();
						if (mc.f_91073_ != null) gt = mc.f_91073_.m_46467_();
					} catch (Throwable ignored) {}

					// Defaults to -1 if the id call throws. Such entities then share one throttle
					// slot in downedPoseDebugLastTick.
					int id = -1;
					try { id = entity.m_19879_(); } catch (Throwable ignored) {}

					Long last = downedPoseDebugLastTick.get(id);
					if (last == null || Math.abs(gt - last) >= 20L) {
						downedPoseDebugLastTick.put(id, gt);

						boolean swim = false;
						boolean vSwim = false;
						boolean inWater = false;
						try { swim = entity.m_6069_(); } catch (Throwable ignored) {}
						try { vSwim = entity.m_6067_(); } catch (Throwable ignored) {}
						try { inWater = entity.m_20072_(); } catch (Throwable ignored) {}

						try {
							TeamManagementMod.LOGGER.info(
									"[DownedPoseDebug] id={} type={} pose={} isSwimming={} isVisuallySwimming={} inWaterOrBubble={} downedHp={}/{}",
									id,
									String.valueOf(entity.m_6095_()),
									String.valueOf(entity.m_20089_()),
									swim,
									vSwim,
									inWater,
									dd.downedHp,
									dd.downedMaxHp
							);
						} catch (Throwable ignored) {}
					}
				}
			}
		} catch (Throwable ignored) {}
	}

	// Runs after each living entity is drawn and renders, in world space on the entity's pose
	// stack, the info panel (health, downed/reviving, role, task) and the ally or deserter marker
	// above same-team or allied entities.
	@SubscribeEvent
	public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
		LivingEntity entity = event.getEntity();
		if (entity == null || !entity.m_6084_())
			return;
		// GUI操作中は描画しない（チーム管理画面）
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91080_ instanceof TeamManagementScreen)
			return;
		if (mc.f_91074_ == null || mc.f_91073_ == null)
			return;

		// Calculate squared distance to entity (used for range limits)
		double distSq = mc.f_91074_.m_20280_(entity);

		int entityTeamId = getClientTeamId(entity.m_20148_());
		// Entities that are not in any positive-id team are ignored.
		if (entityTeamId <= 0)
			return; // degrade gracefully
		long currentTime = mc.f_91073_.m_46467_();
		// The viewer's own team id is re-read at most once per PLAYER_TEAM_CHECK_INTERVAL ticks. A
		// team change can therefore take up to 20 ticks to appear here. After resetCache the
		// cached -1 makes every entity return early until the interval first elapses.
		if (currentTime - lastPlayerTeamCheck >= PLAYER_TEAM_CHECK_INTERVAL) {
			cachedPlayerTeamId = getClientTeamId(mc.f_91074_.m_20148_());
			lastPlayerTeamCheck = currentTime;
		}
		int playerTeamId = cachedPlayerTeamId;
		if (playerTeamId <= 0)
			return;
		boolean isSameTeam = (entityTeamId == playerTeamId);
		// Secret hostility is checked in both directions: an alliance that either side marks as
		// secret-hostile hides the overlay.
		boolean isAllied = AllianceManager.isAllied(playerTeamId, entityTeamId);
		// 自分から見て極秘敵の場合は表示しない
		if (isAllied && AllianceManager.isSecretHostile(playerTeamId, entityTeamId)) return;

		// 相手側から見て極秘敵の場合も表示しない
		if (isAllied && AllianceManager.isSecretHostile(entityTeamId, playerTeamId)) return;
		if (!isSameTeam && !isAllied)
			return;
		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource bufferSource = event.getMultiBufferSource();

		// フレーム単位で描画済みの対象を記録（遠距離マーカーの重複回避）
		long gt = mc.f_91073_.m_46467_();
		// Shares renderedFrameStamp with onRenderLevelStage. Whichever runs first in a new tick
		// clears the set, and this entity's UUID is then added so that the long-range pass skips
		// it.
		if (gt != renderedFrameStamp) {
			renderedThisFrame.clear();
			renderedFrameStamp = gt;
		}
		renderedThisFrame.add(entity.m_20148_());

		boolean drewSomething = false;

		// --- Distance/range based gating ---
		// 脱走者の場合、マーカー表示距離を別設定にする
		double markerRange;
		// Falls back to MEMBER if the role lookup throws, so only an actual DESERTER role switches
		// to the deserter marker range.
		TeamRole roleForRange;
		try {
			roleForRange = getClientRole(entity.m_20148_());
		} catch (Throwable t) {
			roleForRange = TeamRole.MEMBER;
		}
		// Short-range gates
		double infoRange = getNearOverlayRange(mc);
		double deserterMarkerRange = TeamConfig.COMMON.allyMarkerDeserterRange.get();
		// Deserters use their own configured marker range. Everyone else uses the info range, so
		// the marker and the panel share a radius unless the role is DESERTER.
		markerRange = (isSameTeam || isAllied) && roleForRange == TeamRole.DESERTER 
			? deserterMarkerRange 
			: infoRange;
		boolean inInfoRange = (distSq <= infoRange * infoRange);
		boolean inMarkerRange = (distSq <= markerRange * markerRange);

		// 短距離も「情報パネル」と「マーカー」を独立に制御する
		// NOTE: TOGGLE モード時は overlayCycle が 0/1 に応じてそれぞれ表示チャンネルを分離する
		boolean renderInfoPanel = TeamConfig.COMMON.overlayInfoEnabled.get();
		// A mode string matching none of the three names leaves renderInfoPanel at the config
		// value.
		if (renderInfoPanel) {
			String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
			if ("DISABLED".equals(mode)) {
				renderInfoPanel = false;
			} else if ("TOGGLE".equals(mode)) {
				renderInfoPanel = (overlayCycle == 0);
			} else if ("ALWAYS_ON".equals(mode)) {
				renderInfoPanel = true;
			}
		}
		renderInfoPanel = renderInfoPanel && inInfoRange;

		if (renderInfoPanel) {
			// --- 情報パネル描画（行分割）---
			TeamRole role = getClientRole(entity.m_20148_());
			String roleText = (role != null ? role.name() : "NONE");

			String taskText = getCurrentTask(entity, entityTeamId);

			// Anchors the panel 0.8 above the entity's height, then floors it to 0.05 steps. A
			// height of 1.83 becomes 2.63, then 52.6 → 52 → 2.6.
			float entityHeight = entity.m_20206_() + 0.8f;
			// 高さをクオンタイズ（0.05刻み）して細かなガタつきを抑制
			entityHeight = ((int) (entityHeight * 20.0f)) / 20.0f;
			// 距離に比例したスケーリング（1m未満は1m扱い）
			double dist = Math.sqrt(distSq);
			// Scale grows linearly with distance so the panel stays roughly the same size on
			// screen. At 40 m the value is 0.0025*40 = 0.1, and below 1 m it stays at 0.0025.
			float infoScale = (float) (0.0025 * Math.max(1.0, dist)); // 1mあたり0.0025倍、上限なし
			{
				// 位置跳びによるスケールの凹凸を抑えるためのスムージング
				UUID uuid = entity.m_20148_();
				// Exponential smoothing with alpha 0.1: with a previous value of 0.08 and a target
				// of 0.1, the stored value becomes 0.08+0.02*0.1 = 0.082. The cache is shared with
				// the marker block below, so when both draw the marker smooths from the value
				// stored here.
				Float prevScale = markerScaleCache.get(uuid);
				if (prevScale != null) {
					// 指数平滑化の係数
					float alpha = 0.1f;
					infoScale = prevScale + (infoScale - prevScale) * alpha;
				}
				// The unrounded smoothed value is stored, and only the local copy is floored to
				// 0.001 steps. Rounding therefore never feeds back into the smoothing.
				markerScaleCache.put(uuid, infoScale);
				// 出力時にも0.001刻みで微小変化をグリッド化
				infoScale = ((int) (infoScale * 1000.0f)) / 1000.0f;
			}
		// Moves to the anchor height, turns the plane by the rotation from
		// mc.m_91290_().m_253208_(), and scales by ±infoScale. The negative X and Y factors mirror
		// the font's axes into world space, with Z keeping a positive factor.
		Matrix4f matrix = new Matrix4f(poseStack.m_85850_().m_252922_())
			.translate(0, entityHeight, 0)
			.rotate(Minecraft.m_91087_().m_91290_().m_253208_())
			.scale(-infoScale, -infoScale, infoScale);

			Font font = mc.f_91062_;
			// ヘルス（downed時は downed HP）
			float health = entity.m_21223_();
			float maxHealth = entity.m_21233_();
			boolean isDowned = false;
			try {
				DownedData dd = getClientDownedData(entity.m_20148_());
				// Downed HP replaces normal health only when downedMaxHp is positive. The max is
				// clamped to at least 1 so the later division cannot divide by zero.
				if (dd != null && dd.downed && dd.downedMaxHp > 0) {
					isDowned = true;
					health = Math.max(0, dd.downedHp);
					maxHealth = Math.max(1, dd.downedMaxHp);
				}
			} catch (Throwable ignored) {
			}

			// 蘇生進捗がある場合は REVIVING を表示
			boolean isReviving = false;
			try {
				long now = 0L;
				try { now = mc.f_91073_.m_46467_(); } catch (Throwable ignored) {}
				// A revive is shown when ClientState returns at least two values and the first is
				// positive. Any failure leaves isReviving false.
				int[] rp = ClientState.getReviveProgressFor(entity.m_19879_(), now);
				isReviving = (rp != null && rp.length >= 2 && rp[0] > 0);
			} catch (Throwable ignored) {}
			// Capped at 1.0 so health above max cannot overfill the bar.
			float healthPercent = Math.min(1.0f, health / maxHealth);

			// 行のオフセット（最上段を0）
			int yOffset = 0;

			// Depth testing is off while the panel's text is queued and is turned back on after
			// the last row.
			RenderSystem.disableDepthTest();
			// 1行目: ヘルスバー（設定で非表示可）
			if (TeamConfig.COMMON.overlayInfoShowHealth.get()) {
				int segments = 10;
				// Ten-slot bar: 55% health gives round(5.5) = 6 filled and 4 empty slots. The
				// clamp keeps filled within 0..10.
				int filled = Math.max(0, Math.min(segments, Math.round(healthPercent * segments)));
				String leftB = "[";
				String rightB = "]";
				String filledStr = "\u25a0".repeat(filled);
				String emptyStr = "\u25a1".repeat(segments - filled);
				// Downed entities use a fixed colour instead of the green/yellow/red health scale.
				int healthColor = isDowned ? 0xFFFFA000 : getHealthColor(healthPercent);
				int grey = 0xFF808080;
				int wTotal = font.m_92895_(leftB) + font.m_92895_(filledStr) + font.m_92895_(emptyStr) + font.m_92895_(rightB);
				// The total width of all four parts is measured first, so the bar is centred on
				// x=0 before its pieces are drawn left to right, with x advanced by each piece's
				// width.
				float sx = -wTotal / 2.0f;
				float y = (float) yOffset;
				float x = sx;
				// 左括弧 [
				font.m_271703_(leftB, x, y, grey, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
						15728880);
				x += font.m_92895_(leftB);
				// 塗りセグメントをヘルスカラーで描画
				if (!filledStr.isEmpty()) {
					font.m_271703_(filledStr, x, y, healthColor, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
							15728880);
					x += font.m_92895_(filledStr);
				}
				// 空セグメントをグレーで描画
				if (!emptyStr.isEmpty()) {
					font.m_271703_(emptyStr, x, y, grey, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
							15728880);
					x += font.m_92895_(emptyStr);
				}
				// 右括弧 ]
				font.m_271703_(rightB, x, y, grey, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
						15728880);
				// downed 時はバーの下に DOWN を表示
				if (isDowned) {
					// DOWN is drawn one 10-unit row below the bar, and yOffset advances for it
					// here and again for the bar itself, 20 units in total.
					String down = "DOWN";
					int downW = font.m_92895_(down);
					font.m_271703_(down, -downW / 2, yOffset + 10, 0xFFFFA000, false, matrix, bufferSource,
							Font.DisplayMode.SEE_THROUGH, 0, 15728880);
					yOffset += 10;
				}
				yOffset += 10; // 設定に応じて次段へ
			}
			// 蘇生中表示
			if (isReviving) {
				// Each text row takes 10 units of vertical offset, and the rows below shift down
				// whenever an earlier optional row is shown.
				String rev = "REVIVING";
				int rw = font.m_92895_(rev);
				font.m_271703_(rev, -rw / 2, yOffset, 0xFF66FF66, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
						15728880);
				yOffset += 10;
			}

			// ロール表示（設定で非表示可）
			if (TeamConfig.COMMON.overlayInfoShowRole.get()) {
				// Outlineではなく、明示的に文字色を白にしておく
				String roleDisplay = "\u00A7e" + roleText; // 黄色テキスト
				// The role text carries a formatting prefix inside the string, so the 0xFFFFFF
				// colour argument is overridden by that prefix and the width is measured on the
				// full prefixed string.
				int roleWidth = font.m_92895_(roleDisplay);
				font.m_271703_(roleDisplay, -roleWidth / 2.0f, yOffset, 0xFFFFFF, false, matrix, bufferSource,
						Font.DisplayMode.SEE_THROUGH, 0, 15728880);
				yOffset += 10;
			}
		// タスク表示（設定に応じて一行）
			if (TeamConfig.COMMON.overlayInfoShowTask.get() && taskText != null && !taskText.isEmpty()) {
				// The task row is skipped when getCurrentTask returns empty, which happens for a
				// non-positive team id.
				String taskDisplay = "\u00A77" + taskText; // グレー
				int taskWidth = font.m_92895_(taskDisplay);
				font.m_271703_(taskDisplay, -taskWidth / 2.0f, yOffset, 0xFFFFFF, false, matrix, bufferSource,
						Font.DisplayMode.SEE_THROUGH, 0, 15728880);
			}

			RenderSystem.enableDepthTest();
			drewSomething = true;
		}

		// ------------------------------------
		// 近距離の味方・脱走者マーカー（頭上に描画）
		// ------------------------------------
		if (TeamConfig.COMMON.allyMarkerEnabled.get()) {
			// 同一モードでref判断: ALWAYS_ON または TOGGLE且つcycle==1
			boolean allowMarker = false;
			String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
			if ("DISABLED".equals(mode))
				allowMarker = false;
			else if ("ALWAYS_ON".equals(mode))
				allowMarker = true;
			else if ("TOGGLE".equals(mode))
				allowMarker = (overlayCycle == 1);
			// Uses the same mode rules as the panel, except that an unrecognised mode string
			// yields no marker.
			boolean showMarker = allowMarker && (isSameTeam || isAllied) && inMarkerRange;
			if (showMarker) {
				float heightOffset = (float) Math.max(0.0, TeamConfig.COMMON.allyMarkerHeightOffset.get());
				// Straight-line distance. The 8.0 fallback applies only if mc.f_91074_ were null,
				// which the earlier return excludes.
				double dist = mc.f_91074_ != null ? mc.f_91074_.m_20270_(entity) : 8.0;
				float desiredPx = (float) Math.max(2.0, TeamConfig.COMMON.allyMarkerSize.get());
				// Same distance scaling and 0.1 smoothing as the info panel, sharing
				// markerScaleCache under the same UUID.
				float dScale = 0.0025f * (float) Math.max(1.0, dist);
				UUID uuid = entity.m_20148_();
				// スケールのスムージング
				Float prevScale = markerScaleCache.get(uuid);
				if (prevScale != null) {
					dScale = prevScale + (dScale - prevScale) * 0.1f;
				}
				markerScaleCache.put(uuid, dScale);
				dScale = ((int) (dScale * 1000.0f)) / 1000.0f;
				// 高さのスムージング
				float baseTarget = entity.m_20206_() + heightOffset;
				Float prevH = markerHeightCache.get(uuid);
				if (prevH != null) {
					baseTarget = prevH + (baseTarget - prevH) * 0.2f;
				}
				markerHeightCache.put(uuid, baseTarget);
				float baseY = (float) (Math.round(baseTarget * 100.0) / 100.0);

				int baseColor = TeamConfig.COMMON.allyMarkerColor.get();
				int deserterColor = TeamConfig.COMMON.allyMarkerDeserterColor.get();
				int argb = baseColor;
				boolean deserter = false;
				// Deserter status may swap the marker size, and colour is picked in order: synced
				// name colour, then deserter colour, then the base colour. Any exception keeps the
				// base colour and default size.
				try {
					TeamRole r = getClientRole(entity.m_20148_());
					deserter = (isSameTeam || isAllied) && r == TeamRole.DESERTER;
					if (deserter) {
						double ds = TeamConfig.COMMON.deserterMarkerSize.get();
						if (ds > 0.0) {
							desiredPx = (float) Math.max(2.0, ds);
						}
					}
					int nameColor = 0;
					if (TeamConfig.COMMON.overlaySyncNameColor.get()) {
						nameColor = getNameColor(entity);
					}
					if (nameColor != 0) {
						argb = 0xFF000000 | nameColor;
					} else if (deserter && ((deserterColor >>> 24) != 0)) {
						argb = deserterColor;
					}
				} catch (Throwable ignored) {
				}
				// Forces full opacity whatever colour source won. For example 0x00112233 becomes
				// 0xFF112233.
				argb = (argb & 0x00FFFFFF) | 0xFF000000;

				String shape = TeamConfig.COMMON.allyMarkerShape.get();
				Matrix4f markerMtx = new Matrix4f(poseStack.m_85850_().m_252922_())
					.translate(0, baseY, 0)
					.rotate(mc.m_91290_().m_253208_())
					.scale(-dScale, -dScale, dScale);

				RenderSystem.disableDepthTest();
				Font font = mc.f_91062_;
				// A reverse-triangle shape name (case-insensitive) picks one glyph; any other
				// value picks the other. If the font reports zero width for the chosen glyph, "v"
				// is drawn instead.
				String glyph = "REVERSE_TRIANGLE".equalsIgnoreCase(shape) ? "\u25bc" : "\u25cf";
				int glyphWidth = font.m_92895_(glyph);
				if (glyphWidth <= 0) {
					glyph = "v";
					glyphWidth = font.m_92895_(glyph);
				}

				boolean showDist = TeamConfig.COMMON.overlayInfoShowDistance.get();
				// Deserters can have their distance hidden by config even when distance display is
				// on.
				if (showDist && deserter && TeamConfig.COMMON.overlayInfoHideDeserterDistance.get()) {
					showDist = false;
				}
				String distDisplay = null;
				int distColor = 0;
				if (showDist) {
					int cap = TeamConfig.COMMON.overlayInfoMaxDistance.get();
					int distBlocks = (int) Math.round(dist);
					// Distances above the configured cap are shown as the cap with a plus sign.
					// With a cap of 100, 137 m renders as "100+m".
					String distStr = distBlocks > cap ? (cap + "+") : Integer.toString(distBlocks);
					distDisplay = distStr + "m";
					distColor = TeamConfig.COMMON.overlayInfoDistanceColor.get();
					distColor = (distColor & 0x00FFFFFF) | 0xFF000000;
				}

				// Scales the glyph so its width spans 2*desiredPx units in markerMtx space. With
				// desiredPx 8 and a glyph 6 wide, the factor is 16/6 ≈ 2.67. gy = -desiredPx
				// raises it by that amount.
				float glyphScale = (2.0f * desiredPx) / Math.max(1, glyphWidth);
				Matrix4f glyphMtx = new Matrix4f(markerMtx).scale(glyphScale, glyphScale, 1.0f);
				float gx = -glyphWidth / 2.0f;
				float gy = -desiredPx;
				font.m_271703_(glyph, gx, gy, argb, false, glyphMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
						15728880);

				// distance (right)
				if (distDisplay != null) {
					int gap = 3;
					// Places the distance label 3 glyph-units right of the glyph centre. A
					// distance scale other than 1 builds a separate matrix from markerMtx with
					// glyphScale*distScale, so the label grows with the glyph.
					float dx = (glyphWidth / 2.0f) + gap;
					float distScale = (float) Math.max(0.25, TeamConfig.COMMON.overlayInfoDistanceScale.get());
					Matrix4f distMtx = glyphMtx;
					if (distScale != 1.0f) {
						distMtx = new Matrix4f(markerMtx).scale(glyphScale * distScale, glyphScale * distScale, 1.0f);
					}
					font.m_271703_(distDisplay, dx, gy, distColor, false, distMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
							15728880);
				}

				// name
				try {
					String label;
					// Players use one name getter. Other entities use their custom name when they
					// have one, otherwise their type's name.
					if (entity instanceof Player p) {
						label = p.m_7755_().getString();
					} else {
						label = entity.m_8077_() ? entity.m_5446_().getString()
								: entity.m_6095_().m_20676_().getString();
					}
					if (label != null && !label.isEmpty()) {
						float nameScale = (float) Math.max(0.25, TeamConfig.COMMON.allyMarkerNameScale.get());
						try {
							if (deserter) {
								double ds = TeamConfig.COMMON.deserterMarkerNameScale.get();
								if (ds > 0.0) {
									nameScale = (float) Math.max(0.25, ds);
								}
							}
						} catch (Throwable ignored) {
						}
						Matrix4f nameMtx = new Matrix4f(markerMtx).scale(nameScale, nameScale, 1.0f);
						int lw = font.m_92895_(label);
						float lx = -lw / 2.0f;
						// ly works out to -0.35*desiredPx, and it lies in the name matrix, which
						// is scaled by nameScale, not glyphScale. With desiredPx 8 that is -2.8
						// units.
						float ly = -desiredPx + desiredPx * 0.65f;
						font.m_271703_(label, lx, ly, argb, false, nameMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
								15728880);
					}
				} catch (Throwable ignored) {
				}

				RenderSystem.enableDepthTest();
				drewSomething = true;
			}
		}
	}

	/**
	 * 遠距離マーカーと要救助マーカーの画面座標を投影して保持する（描画は onRenderGuiOverlay で行う）
	 */
	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		// Long-distance markers need both their own flag and the ally-marker flag, while cover
		// markers need only the downed feature flag. With neither on there is nothing to project.
		boolean allowLongDistanceMarkers = TeamConfig.COMMON.longDistanceMarkersEnabled.get() && TeamConfig.COMMON.allyMarkerEnabled.get();
		boolean allowCoverMarkers = TeamConfig.COMMON.downedEnabled.get();
		if (!allowLongDistanceMarkers && !allowCoverMarkers)
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null)
			return;
		if (mc.f_91080_ instanceof TeamManagementScreen)
			return;

		// 同一モードでref判断: ALWAYS_ON または TOGGLE且つcycle==1
		String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
		boolean allowMarker = false;
		if ("DISABLED".equals(mode))
			allowMarker = false;
		else if ("ALWAYS_ON".equals(mode))
			allowMarker = true;
		else if ("TOGGLE".equals(mode))
			allowMarker = (overlayCycle == 1);
		// Cover markers follow isOverlayEnabled, so they show in TOGGLE cycles 0 and 1. Long
		// markers follow allowMarker, so they show only in cycle 1.
		boolean allowCoverMarker = isOverlayEnabled();
		if (!(allowMarker && allowLongDistanceMarkers) && !(allowCoverMarker && allowCoverMarkers))
			return;
		// Every check above runs for each stage this event fires. Projection happens only at
		// AFTER_TRANSLUCENT_BLOCKS, so the maps are refilled once per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
			return;

		S2CSyncTeamState sync = allowLongDistanceMarkers ? ClientState.get() : null;
		// Without a snapshot no long markers can be built. The method returns even if cover
		// markers could still have been projected.
		if (allowMarker && allowLongDistanceMarkers && sync == null)
			return;

		long gt = mc.f_91073_.m_46467_();
		if (gt != renderedFrameStamp) {
			renderedThisFrame.clear();
			renderedFrameStamp = gt;
		}
		// All three maps are emptied before refilling, so a member or downed entry missing from
		// this frame's data stops being drawn.
		longMarkerScreenPos.clear();
		coverMarkerScreenPos.clear();
		coverMarkerDistanceBlocks.clear();

		// Dimension id string, compared to each member's synced dimension so that members in other
		// dimensions are skipped.
		String curDim = mc.f_91073_.m_46472_().m_135782_().toString();
		int playerTeamId = getClientTeamId(mc.f_91074_.m_20148_());
		if (playerTeamId <= 0)
			return;

		double longRange = TeamConfig.COMMON.teamInfoOverlayRange.get();
		double deserterMarkerRange = TeamConfig.COMMON.allyMarkerDeserterRange.get();
		double nearRange = getNearOverlayRange(mc);
		double renderDistanceBlocks = getRenderDistanceBlocks(mc);
		// 遠距離マーカーは描画距離の外側だけを対象にする
		double farStart;
		// Long markers start just past the render-distance edge. 12 chunks gives farStart = 192.5,
		// so a member at 150 m is skipped here and left to onRenderLiving. If render distance is
		// unknown, the near range is the threshold instead.
		if (renderDistanceBlocks > 0.0) {
			farStart = renderDistanceBlocks + 0.5;
		} else {
			farStart = nearRange;
		}

		Matrix4f modelView = event.getPoseStack().m_85850_().m_252922_();
		Matrix4f projection = event.getProjectionMatrix();
		Camera camera = event.getCamera();

		// ----------------------------
		// Long-distance markers
		// ----------------------------
		if (allowMarker && allowLongDistanceMarkers && sync != null) {
			for (S2CSyncTeamState.Team t : sync.teams) {
				int teamId = t.id;
				if (teamId <= 0) continue;
				boolean isSameTeam = (teamId == playerTeamId);
				boolean isAllied = AllianceManager.isAllied(playerTeamId, teamId);
				if (isAllied && AllianceManager.isSecretHostile(playerTeamId, teamId)) continue;
				if (!isSameTeam && !isAllied) continue;
				for (S2CSyncTeamState.Member m : t.members) {
					// 別ディメンションと近距離で描画済みの対象は除外
					if (!curDim.equals(m.dimension) || renderedThisFrame.contains(m.uuid)) continue;
					double dx = m.x - mc.f_91074_.m_20185_();
					double dy = m.y - mc.f_91074_.m_20186_();
					double dz = m.z - mc.f_91074_.m_20189_();
					double distSq = dx * dx + dy * dy + dz * dz;
					if (distSq <= farStart * farStart) continue;
					TeamRole role = parseRoleString(m.role);
					double markerRange;
					// A deserter's range is the smaller of the deserter range and the overall
					// range. With 300 and 500 the marker vanishes past 300 m. A non-positive range
					// hides the member entirely.
					if ((isSameTeam || isAllied) && role == TeamRole.DESERTER) {
						markerRange = Math.min(deserterMarkerRange, longRange);
					} else {
						markerRange = longRange;
					}
					if (markerRange <= 0.0 || distSq > markerRange * markerRange) continue;
					float heightOffset = (float) Math.max(0.0, TeamConfig.COMMON.allyMarkerHeightOffset.get());
					// The member's synced feet y plus 2 and the configured offset marks the world
					// point projected for the marker.
					double baseY = m.y + 2.0 + heightOffset;
					Vec3 worldPos = new Vec3(m.x, baseY, m.z);
					ScreenPos sp = projectToScreen(worldPos, modelView, projection, camera);
					if (sp != null) {
						longMarkerScreenPos.put(m.uuid, sp);
					}
				}
			}
		}

		// ----------------------------
		// Cover (downed) markers
		// ----------------------------
		if (allowCoverMarker && allowCoverMarkers) {
			// Each entry maps an int id to a position array, and entries with fewer than three
			// coordinates are skipped. The point is lifted 0.25 before projection.
			Map<Integer, double[]> cover = ClientState.getDownedCoverPosSnapshot(gt);
			if (cover != null && !cover.isEmpty()) {
				for (Map.Entry<Integer, double[]> e : cover.entrySet()) {
					Integer id = e.getKey();
					double[] p = e.getValue();
					if (id == null || p == null || p.length < 3) continue;
					Vec3 worldPos = new Vec3(p[0], p[1] + 0.25, p[2]);
					ScreenPos sp = projectToScreen(worldPos, modelView, projection, camera);
					if (sp == null) continue;
					coverMarkerScreenPos.put(id, sp);
					try {
						// Distance is measured from mc.f_91074_ to the lifted point and rounded to
						// whole blocks. A failure leaves no distance entry, and onRenderGuiOverlay
						// then draws the glyph without a label.
						int dist = (int) Math.round(mc.f_91074_.m_20182_().m_82554_(worldPos));
						coverMarkerDistanceBlocks.put(id, dist);
					} catch (Throwable ignored) {
					}
				}
			}
		}
	}

	/**
	 * ワールド座標から投影した画面座標（screen, depth, dist）を保持する
	 */
	private static final class ScreenPos {
		/**
		 * x and y are screen coordinates, depth holds the clip-space w before division, and dist
		 * is the distance from the camera in blocks.
		 */
		final float x, y, depth, dist;
		ScreenPos(float x, float y, float depth, float dist) {
			this.x = x;
			this.y = y;
			this.depth = depth;
			this.dist = dist;
		}
	/**
	 * A non-positive clip w means the point lies behind the camera. Screen x/y are then mirrored
	 * and must not be drawn, so both draw loops skip such positions.
	 */
	boolean isBehindCamera() { return depth <= 0.0f; }
	}

	/**
	 * ワールド座標をスクリーン座標に投影する
	 * @param worldPos ワールド座標
	 * @param modelView RenderLevelStageEvent から渡された modelView 行列
	 * @param projection RenderLevelStageEvent から渡された projection 行列
	 * @param camera Minecraft のカメラ
	 * @return 投影されたスクリーン座標（背面は depth<=0、投影できない場合 null）
	 */
	private static ScreenPos projectToScreen(Vec3 worldPos, Matrix4f modelView, Matrix4f projection, Camera camera) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc != null && mc.m_91268_() == null || camera == null) return null;
		Vec3 camPos = camera.m_90583_();
		// カメラ相対座標に変換
		Vec3 relPos = camPos.m_82548_().m_82549_(worldPos);
		double dist = camPos.m_82554_(worldPos);
		// MVP行列を適用して NDC座標に
		Vector4f v = new Vector4f((float) relPos.m_7096_(), (float) relPos.m_7098_(), (float) relPos.m_7094_(), 1.0f);
		// Model-view is applied first, then projection, giving clip coordinates. A zero w would
		// make the divide undefined, so null is returned.
		v.mul(modelView);
		v.mul(projection);
		// 背面クリップの判定は W（クリップW）を基準にする
		float w = v.w;
		if (w == 0.0f) return null;
		v.div(w);
		// Maps NDC [-1,1] to window units with Y flipped. For example, x = 0.5 on a width of 480
		// gives 480*0.75 = 360, and y = 0.5 on a height of 270 gives 270*0.25 = 67.5, i.e. above
		// centre.
		float sx = mc.m_91268_().m_85445_() * (0.5f + 0.5f * v.x);
		float sy = mc.m_91268_().m_85446_() * (0.5f - 0.5f * v.y);
		return new ScreenPos(sx, sy, w, (float) dist);
	}

	/**
	 * RenderLevelStageEvent で投影されたマーカーを、VignetteOverlay より前に描画する
	 */
	@SubscribeEvent
	public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Pre event) {
		// Vignetteオーバーレイ前にマーカーを描画（常に最前面）
		if (event.getOverlay() != VanillaGuiOverlay.VIGNETTE.type())
			return;
		// Draws the positions projected by onRenderLevelStage in the HUD pass just before the
		// vignette overlay, so the markers stay visible. It re-checks the config flags because the
		// maps may still hold positions from an earlier frame.
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null)
			return;
		if (mc.f_91080_ instanceof TeamManagementScreen)
			return;

		boolean allowLongDistanceMarkers = TeamConfig.COMMON.longDistanceMarkersEnabled.get() && TeamConfig.COMMON.allyMarkerEnabled.get();
		boolean allowCoverMarkers = TeamConfig.COMMON.downedEnabled.get();
		// Cover markers need the downed flag, at least one projected position, and an enabled
		// overlay.
		boolean anyCover = allowCoverMarkers && !coverMarkerScreenPos.isEmpty() && isOverlayEnabled();
		boolean anyLong = allowLongDistanceMarkers && !longMarkerScreenPos.isEmpty();
		if (!anyCover && !anyLong)
			return;

		// 同一モードでref判断: ALWAYS_ON または TOGGLE且つcycle==1
		String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
		boolean allowMarker = false;
		if ("DISABLED".equals(mode))
			allowMarker = false;
		else if ("ALWAYS_ON".equals(mode))
			allowMarker = true;
		else if ("TOGGLE".equals(mode))
			allowMarker = (overlayCycle == 1);
		// The long-marker loop further down also requires allowMarker, so only TOGGLE cycle 1 or
		// ALWAYS_ON reach it.
		if (!allowMarker && !anyCover)
			return;

		var gg = event.getGuiGraphics();
		PoseStack poseStack = gg.m_280168_();
		MultiBufferSource.BufferSource bufferSource = gg.m_280091_();
		Font font = mc.f_91062_;

		// HUD markers use a fifth of the configured world marker size, with a floor of 2. A size
		// of 20 gives 4 px.
		float desiredPx = (float) Math.max(2.0, TeamConfig.COMMON.allyMarkerSize.get() * 0.2);
		float nameScaleCfg = (float) Math.max(0.25, TeamConfig.COMMON.allyMarkerNameScale.get());
		String shape = TeamConfig.COMMON.allyMarkerShape.get();

		RenderSystem.disableDepthTest();
		// Outer push, popped before the buffer call at the end. Each marker below also pushes and
		// pops its own level, so the stack stays balanced.
		poseStack.m_85836_();

		// ----------------------------
		// Long-distance markers (RenderLevelStageEvent projection)
		// ----------------------------
		if (allowMarker && anyLong) {
			// longMarkerScreenPos はすでに「対象だけ」投影済み
			for (var e : longMarkerScreenPos.entrySet()) {
				UUID uuid = e.getKey();
				ScreenPos sp = e.getValue();
				if (sp == null || sp.isBehindCamera()) continue;

				float px = desiredPx;
				float nameScale = nameScaleCfg;
				// The role comes from the synced snapshot, falling back to TeamManager. The
				// deserter size override is scaled by 0.2 just like the base size.
				TeamRole role = getClientRole(uuid);
				boolean deserter = (role == TeamRole.DESERTER);
				// 脱走者のサイズ上書き
				double ds = TeamConfig.COMMON.deserterMarkerSize.get();
				if (deserter && ds > 0.0) {
					px = (float) Math.max(2.0, ds * 0.2);
				}
				double dns = TeamConfig.COMMON.deserterMarkerNameScale.get();
				if (deserter && dns > 0.0) nameScale = (float) Math.max(0.25, dns);

				int baseColor = TeamConfig.COMMON.allyMarkerColor.get();
				int deserterColor = TeamConfig.COMMON.allyMarkerDeserterColor.get();
				int argb = baseColor;
				int nameColor = 0;
				if (TeamConfig.COMMON.overlaySyncNameColor.get()) {
					// The HUD path uses the snapshot's nameColor, not the entity's own colour
					// lookup, because far members may not be loaded as entities.
					nameColor = getClientNameColor(uuid);
				}
				if (nameColor != 0) {
					argb = 0xFF000000 | nameColor;
				} else if (deserter && ((deserterColor >>> 24) != 0)) {
					argb = deserterColor;
				}
				argb = (argb & 0x00FFFFFF) | 0xFF000000;

				// 見た目を short-range と同一にする（中心グリフは常に ● or ▼）
				String glyph = "REVERSE_TRIANGLE".equalsIgnoreCase(shape) ? "\u25bc" : "\u25cf";
				int glyphWidth = font.m_92895_(glyph);
				if (glyphWidth <= 0) {
					glyph = "v";
					glyphWidth = font.m_92895_(glyph);
				}

				poseStack.m_85836_();
				// Translates to the projected point, then scales the glyph to span 2*px units,
				// mirroring the world-space marker layout. The distance label shares the glyph
				// matrix.
				poseStack.m_252880_(sp.x, sp.y, 0.0f);

				boolean showDistance = TeamConfig.COMMON.overlayInfoShowDistance.get();
				if (showDistance && deserter && TeamConfig.COMMON.overlayInfoHideDeserterDistance.get()) {
					showDistance = false;
				}
				String distDisplay = null;
				int distColor = 0;
				if (showDistance) {
					int cap = TeamConfig.COMMON.overlayInfoMaxDistance.get();
					// sp.dist is the camera distance, rounded and capped just as the near marker
					// caps it.
					int distBlocks = Math.round(sp.dist);
					String distStr = distBlocks > cap ? (cap + "+") : Integer.toString(distBlocks);
					distDisplay = distStr + "m";
					distColor = TeamConfig.COMMON.overlayInfoDistanceColor.get();
					distColor = (distColor & 0x00FFFFFF) | 0xFF000000;
				}

				float glyphScale = (2.0f * px) / Math.max(1, glyphWidth);
				poseStack.m_85841_(glyphScale, glyphScale, 1.0f);

				Matrix4f topMtx = poseStack.m_85850_().m_252922_();
				float gx = -glyphWidth / 2.0f;
				float gy = -px;
				font.m_271703_(glyph, gx, gy, argb, false, topMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 15728880);

				// distance (right)
				if (distDisplay != null) {
					int gap = 3;
					float dx = (glyphWidth / 2.0f) + gap;
					font.m_271703_(distDisplay, dx, gy, distColor, false, topMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
							15728880);
				}

				// name (below)
				String label = getClientMemberName(uuid);
				if (label != null && !label.isEmpty()) {
					// The name gets its own push so that its scale composes with the glyph scale
					// and is undone before the marker's outer pop.
					poseStack.m_85836_();
					poseStack.m_85841_(nameScale, nameScale, 1.0f);
					Matrix4f nameMtx = poseStack.m_85850_().m_252922_();
					int lw = font.m_92895_(label);
					float lx = -lw / 2.0f;
					// The name sits px*0.4 below the anchor, under the glyph rather than
					// overlapping it as in the world-space marker.
					float ly = px * 0.4f;
					font.m_271703_(label, lx, ly, argb, false, nameMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
							15728880);
					poseStack.m_85849_();
				}

				poseStack.m_85849_();
			}
		}

		// ----------------------------
		// Cover (downed) markers (RenderLevelStageEvent projection)
		// ----------------------------
		if (anyCover) {
			// Cover markers use a fixed colour, glyph and 6 px size, with "X" as the fallback
			// glyph when the font gives zero width.
			int argb = 0xFFFFD000; // オレンジ
			String glyph = "\u25c7";
			int glyphWidth = font.m_92895_(glyph);
			if (glyphWidth <= 0) {
				glyph = "X";
				glyphWidth = font.m_92895_(glyph);
			}
			float px = 6.0f;
			float glyphScale = (2.0f * px) / Math.max(1, glyphWidth);

			for (var e : coverMarkerScreenPos.entrySet()) {
				Integer id = e.getKey();
				ScreenPos sp = e.getValue();
				if (sp == null || sp.isBehindCamera()) continue;
				poseStack.m_85836_();
				poseStack.m_252880_(sp.x, sp.y, 0.0f);

				// glyph
				poseStack.m_85836_();
				poseStack.m_85841_(glyphScale, glyphScale, 1.0f);
				Matrix4f mtx = poseStack.m_85850_().m_252922_();
				float gx = -glyphWidth / 2.0f;
				float gy = -px;
				font.m_271703_(glyph, gx, gy, argb, false, mtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
						15728880);
				poseStack.m_85849_();

				// distance label (top-right)
				if (id != null) {
					Integer dist = coverMarkerDistanceBlocks.get(id);
					// The outer push must still be popped before continuing. Without it, every
					// cover entry lacking a distance would leave one extra level on the stack.
					if (dist == null || dist < 0) {
						poseStack.m_85849_();
						continue;
					}
					String distDisplay = dist + "m";
					int distColor = 0xFFD0D0D0;
					float dx = px + 2.0f;
					// The label is placed up and right of the glyph: px+2 to the right and px+9
					// above the anchor.
					float dy = (-px) - 9.0f;
					Matrix4f dm = poseStack.m_85850_().m_252922_();
					font.m_271703_(distDisplay, dx, dy, distColor, false, dm, bufferSource, Font.DisplayMode.SEE_THROUGH, 0,
							15728880);
				}

				poseStack.m_85849_();
			}
		}

		poseStack.m_85849_();
		// Called with the same render type the world-space drawing helpers use, after the outer
		// pose level is popped and before depth testing is re-enabled.
		bufferSource.m_109912_(RenderType.m_285907_());
		RenderSystem.enableDepthTest();
	}

	// 汎用矩形描画ヘルパー（GUI座標）
	private static void fillRect(Matrix4f matrix,
			MultiBufferSource bufferSource,
			int x, int y, int width, int height, int color) {
		// Emits one quad as four vertices, bottom-left, bottom-right, top-right, top-left, in the
		// coordinates given. The ARGB split is the same as in drawCircle.
		com.mojang.blaze3d.vertex.VertexConsumer buffer = bufferSource
				.m_6299_(RenderType.m_285907_());
		float a = ((color >> 24) & 0xFF) / 255.0F;
		float r = ((color >> 16) & 0xFF) / 255.0F;
		float g = ((color >> 8) & 0xFF) / 255.0F;
		float b = (color & 0xFF) / 255.0F;
		buffer.m_252986_(matrix, x, y + height, 0).m_85950_(r, g, b, a).m_5752_();
		buffer.m_252986_(matrix, x + width, y + height, 0).m_85950_(r, g, b, a).m_5752_();
		buffer.m_252986_(matrix, x + width, y, 0).m_85950_(r, g, b, a).m_5752_();
		buffer.m_252986_(matrix, x, y, 0).m_85950_(r, g, b, a).m_5752_();
	}

	// The thresholds are exclusive: exactly 0.6 is yellow and exactly 0.3 is red.
	private static int getHealthColor(float healthPercent) {
		if (healthPercent > 0.6f)
			return 0xFF00FF00; // 緑
		if (healthPercent > 0.3f)
			return 0xFFFFFF00; // 黄
		return 0xFFFF0000; // 赤
	}

	// エンティティの名前色を取得（取得できなければ0）
	private static int getNameColor(LivingEntity entity) {
		// スコアボードチームに色が設定されていれば使用する
		try {
			// Tries three sources in order: the scoreboard team's formatting colour, then the
			// custom name's style colour, then the display name's style colour. 0 means none was
			// found, and any exception also yields 0.
			if (entity == null)
				return 0;
			Team team = entity.m_5647_();
			if (team != null) {
				ChatFormatting fmt = team.m_7414_();
				if (fmt != null && fmt.m_126665_() != null)
					return fmt.m_126665_();
			}
			// カスタム名の色
			Component custom = entity.m_7770_();
			if (custom != null && custom.m_7383_() != null && custom.m_7383_().m_131135_() != null) {
				return custom.m_7383_().m_131135_().m_131265_();
			}
			// 表示名の色を試す
			Component name = entity.m_5446_();
			if (name != null && name.m_7383_() != null && name.m_7383_().m_131135_() != null) {
				return name.m_7383_().m_131135_().m_131265_();
			}
		} catch (Throwable ignored) {
		}
		return 0;
	}

	// A team order wins over the last command from ClientInputHandler. Order.NONE reads as "Hold",
	// any other order as its enum name, and "Idle" appears only when neither an order nor a
	// command exists.
	private static String getCurrentTask(LivingEntity entity, int teamId) {
		// チームオーダーを優先し、次に直近のコマンド、未設定なら"Idle"
		if (teamId <= 0)
			return "";
		com.example.teammanagement.orders.TeamOrders.Order order = com.example.teammanagement.orders.TeamOrders
				.getOrder(teamId);
		if (order != null) {
			// 'NONE' は「保持」を意味するため、人間向けな表示に変換
			if (order == com.example.teammanagement.orders.TeamOrders.Order.NONE)
				return "Hold";
			return order.name();
		}
		String lastCommand = ClientInputHandler.getLastCommand(teamId);
		if (lastCommand != null)
			return lastCommand;
		return "Idle";
	}

	// --- Client-side team data helpers (avoid calling server-only APIs) ---
	private static TeamRole parseRoleString(String s) {
		// A null role string means MEMBER. An exact enum-name match is tried first, and any
		// failure falls back to TeamRole.fromString.
		if (s == null) return TeamRole.MEMBER;
		try { return TeamRole.valueOf(s); } catch (Throwable t) {
			return TeamRole.fromString(s);
		}
	}

	// Linear search over every team and member in the snapshot. A matching member with an empty
	// name returns "" at once, without trying the world lookup below.
	private static String getClientMemberName(UUID uuid) {
		// クライアント同期データを優先
		S2CSyncTeamState sync = ClientState.get();
		if (sync != null) {
			for (S2CSyncTeamState.Team t : sync.teams) {
				for (S2CSyncTeamState.Member m : t.members) {
					if (uuid.equals(m.uuid)) {
						if (m.name != null && !m.name.isEmpty()) {
							return m.name;
						}
						return "";
					}
				}
			}
		}
		// クライアント側のワールドから名前を取得
		try {
			Minecraft mc = Minecraft.m_91087_();
			if (mc == null || mc.f_91073_ == null) return "";
			// Looks up a player by UUID in the client world. Non-player members with no synced
			// name end up with an empty label.
			Player p = mc.f_91073_.m_46003_(uuid);
			if (p == null) return "";
			return p.m_7755_().getString();
		} catch (Throwable ignored) {
			return "";
		}
	}

	// Same linear search as the other helpers. A UUID absent from the snapshot, or no snapshot at
	// all, falls back to TeamManager.getRole.
	private static TeamRole getClientRole(UUID uuid) {
		S2CSyncTeamState sync = ClientState.get();
		if (sync != null) {
			for (S2CSyncTeamState.Team t : sync.teams)
				for (S2CSyncTeamState.Member m : t.members)
					if (uuid.equals(m.uuid))
						return parseRoleString(m.role);
		}
		// 同期データに無ければ TeamManager にフォールバック
		return TeamManager.getRole(uuid);
	}

	// Returns the member's synced nameColor. 0 is the "no colour" value that callers test, and it
	// is also returned when the member or snapshot is absent.
	private static int getClientNameColor(UUID uuid) {
		S2CSyncTeamState sync = ClientState.get();
		if (sync != null) {
			for (S2CSyncTeamState.Team t : sync.teams)
				for (S2CSyncTeamState.Member m : t.members)
					if (uuid.equals(m.uuid))
						return m.nameColor;
		}
		return 0;
	}

	// Immutable copy of one member's downed flag and downed HP values, taken from the snapshot at
	// lookup time.
	private static final class DownedData {
		final boolean downed;
		final int downedHp;
		final int downedMaxHp;
		private DownedData(boolean downed, int downedHp, int downedMaxHp) {
			this.downed = downed;
			this.downedHp = downedHp;
			this.downedMaxHp = downedMaxHp;
		}
	}

	// Downed状態をサーバー同期データから取得（無ければ null）
	private static DownedData getClientDownedData(UUID uuid) {
		// null means the UUID is not in the snapshot, which callers read as "not downed". A member
		// that is present always yields an object, even when it is not downed.
		S2CSyncTeamState sync = ClientState.get();
		if (sync != null) {
			for (S2CSyncTeamState.Team t : sync.teams) {
				for (S2CSyncTeamState.Member m : t.members) {
					if (uuid.equals(m.uuid)) {
						return new DownedData(m.downed, m.downedHp, m.downedMaxHp);
					}
				}
			}
		}
		return null;
	}

	// The team id is that of the first snapshot team listing this UUID. Without a match the lookup
	// falls back to TeamManager.getTeamId, and callers treat values <= 0 as no team.
	private static int getClientTeamId(UUID uuid) {
		S2CSyncTeamState sync = ClientState.get();
		if (sync != null) {
			for (S2CSyncTeamState.Team t : sync.teams)
				for (S2CSyncTeamState.Member m : t.members)
					if (uuid.equals(m.uuid))
						return t.id;
		}
		return TeamManager.getTeamId(uuid);
	}

	// スナップショットが無い場合に低頻度で同期を要求する
	private static long lastSyncRequestTick = 0L;
	// Sends nothing while a snapshot exists. Otherwise it requests one only after more than 40
	// ticks have passed: with the last request at tick 100, the next goes out at tick 141.
	private static void maybeRequestSync(long currentTime) {
		if (ClientState.get() != null) return;
		if (Math.abs(currentTime - lastSyncRequestTick) > 40L) { // 約2秒間隔で低頻度リクエスト
			NetworkHandler.sendToServer(new C2SRequestTeamState());
			lastSyncRequestTick = currentTime;
		}
	}

	// --- プレイヤー自身のチームIDキャッシュ ---
	// onRenderLiving() で毎回チームを引くオーバーヘッドを減らすため、1秒単位でキャッシュ
	private static int cachedPlayerTeamId = -1;
	// Game time of the last refresh of cachedPlayerTeamId. 0 together with -1 forces a refresh
	// once the game time reaches 20.
	private static long lastPlayerTeamCheck = 0L;
	// Minimum number of game ticks between re-reads of the viewer's team id in onRenderLiving.
	private static final int PLAYER_TEAM_CHECK_INTERVAL = 20; // ゲームtick単位で1秒
	
	/**
	 * チームキャッシュをリセット
	 */
	public static void resetCache() {
		// Restores the initial state. Until the game time is at least 20 past 0, onRenderLiving
		// keeps -1 and draws nothing.
		cachedPlayerTeamId = -1;
		lastPlayerTeamCheck = 0L;
	}
}
