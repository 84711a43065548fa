/*
 * Spawns research-upgraded killstreak strikes and steers the missiles they release. precision,
 * mortar and squadron first swap the research mask for ResearchMask.EMPTY when the server config
 * disables upgrades. They then read single upgrade ids to choose unit counts, delays and spread,
 * spawn each unit through TacticalRuntime, attach the mask with ResearchEffects.select and
 * register the unit with StrikeRadioReports under the caller's report id. The per-entity hooks
 * (penetrates, coordinate, departed, autonomousCruise) check research already stored on a spawned
 * unit rather than a mask.
 */
package net.zalvinex.universal;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.zalvinex.audio.StrikeRadioReports;
import net.zalvinex.killstreaks.MortarStrikeFlight;
import net.zalvinex.killstreaks.NativeCruiseFlight;
import net.zalvinex.killstreaks.PrecisionFlight;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Strike behaviour driven by research upgrades. */
public final class ResearchOrdnance {
	private ResearchOrdnance() {}

	/**
	 * The "smart" upgrade, when allowRemote is set, delays the whole strike by 34 and hands the
	 * first plane to the player. "crossfire" adds a second two-plane salvo 470 later. For example,
	 * with crossfire and without smart, the delays are 0, PLANE_INTERVAL, 470 and 470 +
	 * PLANE_INTERVAL.
	 */
	public static void precision(ServerPlayer player, Vec3 target, float yaw,
	                             UUID reportId, ResearchMask research, boolean allowRemote) {
		boolean disabled = StreakServerConfig.upgradesDisabled(player.serverLevel().getServer());
		research = disabled ? ResearchMask.EMPTY : research;
		boolean remote = allowRemote && ResearchCatalog.has(research, "precision_airstrike.smart");
		int initialDelay = remote ? 34 : 0;
		int salvos = ResearchCatalog.has(research, "precision_airstrike.crossfire") ? 2 : 1;
		for (int salvo = 0; salvo < salvos; salvo++) {
			for (int plane = 0; plane < 2; plane++) {
				int delay = initialDelay + plane * PrecisionFlight.PLANE_INTERVAL + salvo * 470;
				// The second salvo flies the reverse heading, so a yaw of 90 becomes -90 after
				// wrapping.
				float planeYaw = Mth.wrapDegrees(yaw + salvo * 180);
				TacticalUnitEntity unit = TacticalRuntime.spawnConfigured(
						player, TacticalUnitEntity.Kind.PRECISION, target.add(0.0, 36.0, 0.0),
						target, PrecisionFlight.LIFETIME, planeYaw, delay, "", Vec3.ZERO);
				ResearchEffects.select(unit, research);
				StrikeRadioReports.track(unit, reportId);
				// Control is given only to a unit that is still in the world after spawning.
				if (remote && salvo == 0 && plane == 0 && !unit.isRemoved()) {
					unit.remotePrecision(true);
					TacticalRuntime.startPrecisionControl(player, unit);
				}
			}
		}
	}

	/**
	 * "extra" gives five shells per volley, and "second_sun" repeats every volley as a second ray
	 * 140 later. With both upgrades, 2 × VOLLEYS × 5 shells are spawned.
	 */
	public static void mortar(ServerPlayer player, Vec3 target, float yaw,
	                          UUID reportId, ResearchMask research) {
		boolean disabled = StreakServerConfig.upgradesDisabled(player.serverLevel().getServer());
		research = disabled ? ResearchMask.EMPTY : research;
		int shells = ResearchCatalog.has(research, "mortar_strike.extra") ? 5 : MortarStrikeFlight.SHELLS_PER_VOLLEY;
		int rays = ResearchCatalog.has(research, "mortar_strike.second_sun") ? 2 : 1;
		int volleys = MortarStrikeFlight.VOLLEYS;
		// A volley of five shells uses a 5.0 spread radius.
		double spread = shells == 5 ? 5.0 : MortarStrikeFlight.SPREAD_RADIUS;
		int rayDelay = 140;
		for (int ray = 0; ray < rays; ray++) {
			for (int volley = 0; volley < volleys; volley++) {
				for (int shell = 0; shell < shells; shell++) {
					Vec3 impact = MortarStrikeFlight.target(
							player, target, yaw, volley, shell, shells, spread);
					if (ResearchCatalog.has(research, "mortar_strike.bunker")) {
						impact = bunker(player.serverLevel(), impact);
					}
					// The launch point is computed after any bunker shift, so the trajectory aims
					// at the buried point.
					Vec3 launch = MortarStrikeFlight.start(player, impact, yaw);
					TacticalUnitEntity shellEntity = TacticalRuntime.spawnConfigured(
							player, TacticalUnitEntity.Kind.BOMB, launch, impact, 220,
							yaw, ray * rayDelay + volley * MortarStrikeFlight.VOLLEY_INTERVAL, "mortar",
							MortarStrikeFlight.velocity(launch, impact));
					ResearchEffects.select(shellEntity, research);
					// This must run after spawning, because penetrates reads the shell's stored
					// cargo, research and center.
					shellEntity.noPhysics = penetrates(shellEntity);
					StrikeRadioReports.track(shellEntity, reportId);
				}
			}
		}
	}

	/**
	 * Scans from 1 to 10 blocks below the impact block for the first block that is above the
	 * minimum build height and has air in both it and the block above. It returns a point 0.2
	 * above that block's base and keeps x and z. For example, an impact at y 64.5 checks y 63 down
	 * to 54; if 60 and 61 are air, the result is y 60.2. If no gap is found, the surface point is
	 * returned.
	 */
	private static Vec3 bunker(ServerLevel level, Vec3 surface) {
		BlockPos center = BlockPos.containing(surface);
		for (int down = 1; down <= 10; down++) {
			BlockPos floor = center.below(down);
			if (floor.getY() > level.getMinBuildHeight()
					&& level.isEmptyBlock(floor) && level.isEmptyBlock(floor.above())) {
				return new Vec3(surface.x, floor.getY() + 0.2, surface.z);
			}
		}
		return surface;
	}

	/**
	 * This is true only for bunker-researched mortar shells whose target lies more than one block
	 * below the ground height at that column, so shells aimed at the surface keep block collision.
	 */
	public static boolean penetrates(TacticalUnitEntity entity) {
		return entity.cargo.equals("mortar") && ResearchEffects.has(entity, "mortar_strike.bunker")
				&& entity.center.y < TacticalRuntime.ground(
						(ServerLevel) entity.level(), entity.center).y - 1.0;
	}

	/**
	 * One unit is spawned per center, 40 above the ground-snapped point and staggered by 20 per
	 * index. The upgrade adds two units that wrap back to the first centers. With 3 centers, i = 3
	 * and 4 reuse centers 0 and 1 at delays 60 and 80. yaws needs one entry per center, and
	 * centers must be non-empty when the upgrade applies, because the modulo would divide by zero.
	 */
	public static void squadron(ServerPlayer player, TacticalUnitEntity.Kind kind,
	                            List<Vec3> centers, float[] yaws, UUID reportId, ResearchMask research) {
		boolean disabled = StreakServerConfig.upgradesDisabled(player.serverLevel().getServer());
		research = disabled ? ResearchMask.EMPTY : research;
		boolean extra = ResearchCatalog.has(research,
				kind == TacticalUnitEntity.Kind.SAE ? "sae.squadron" : "stealth_bomber.special_ops");
		int count = centers.size() + (extra ? 2 : 0);
		for (int i = 0; i < count; i++) {
			int target = i % centers.size();
			Vec3 center = TacticalRuntime.ground(player.serverLevel(), centers.get(target));
			TacticalUnitEntity unit = TacticalRuntime.spawnConfigured(
					player, kind, center.add(0.0, 40.0, 0.0), center, 110,
					Mth.wrapDegrees(yaws[target]), i * 20, "", Vec3.ZERO);
			ResearchEffects.select(unit, research);
			StrikeRadioReports.track(unit, reportId);
		}
	}

	/**
	 * A gunship with coordination research calls in a plain precision airstrike when it has an
	 * owner and StreakAirspace.target accepts the point. The strike gets an empty mask and no
	 * remote control. A false result leaves the call unhandled for the caller.
	 */
	public static boolean coordinate(TacticalUnitEntity gunship, Vec3 target, float yaw) {
		ServerPlayer owner = gunship.owner();
		if (owner == null || gunship.kind() != TacticalUnitEntity.Kind.GUNSHIP
				|| !ResearchEffects.has(gunship, "gunship.coordination")
				|| !StreakAirspace.target(owner, StreakReward.PRECISION_AIRSTRIKE, target, yaw)) {
			return false;
		}
		UUID reportId = StrikeRadioReports.begin(owner, "precision_airstrike");
		precision(owner, TacticalRuntime.ground(owner.serverLevel(), target),
				yaw, reportId, ResearchMask.EMPTY, false);
		return true;
	}

	/**
	 * A chopper fires from its rocket mount and other kinds fire from the eye. The rocket starts
	 * 0.6 ahead along the aim, moves at 4.5 times the unit direction and is aimed at the owner's
	 * center.
	 */
	public static void rocket(TacticalUnitEntity owner, float yaw, float pitch) {
		Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
		Vec3 start = owner.kind() == TacticalUnitEntity.Kind.CHOPPER
				? AircraftFireEffects.rocketMount(owner) : owner.getEyePosition();
		TacticalUnitEntity rocket = TacticalRuntime.spawnChild(
				owner, TacticalUnitEntity.Kind.ROCKET, start.add(direction.scale(0.6)),
				owner.center, 100, yaw, 0, "helo_rocket", direction.scale(4.5));
		owner.noteShot();
		AircraftFireEffects.rocketLaunch(rocket);
	}

	/**
	 * On departure, an iron_maiden gunship releases three autonomous cruise missiles spread at
	 * offsets of -4, 0 and 4 across its heading. They target the nearest surface enemies within
	 * 192, cycling through them when there are fewer than three and falling back to the gunship's
	 * center when there are none.
	 */
	public static void departed(TacticalUnitEntity gunship) {
		if (gunship.kind() != TacticalUnitEntity.Kind.GUNSHIP
				|| !ResearchEffects.has(gunship, "gunship.iron_maiden") || gunship.owner() == null) {
			return;
		}
		List<LivingEntity> firstTargets = ResearchEffects.enemies(gunship.owner(), gunship.center, 192.0).stream()
				.filter(target -> surface(target, (ServerLevel) gunship.level()))
				.sorted(Comparator.comparingDouble(target ->
						target.position().distanceToSqr(gunship.center))).toList();
		for (int i = 0; i < 3; i++) {
			Vec3 target = firstTargets.isEmpty() ? gunship.center
					: firstTargets.get(i % firstTargets.size()).position();
			TacticalUnitEntity missile = TacticalRuntime.spawnConfigured(
					gunship.owner(), TacticalUnitEntity.Kind.CRUISE,
					gunship.position().add(Vec3.directionFromRotation(0, gunship.heading + 90)
							.scale((i - 1) * 4)), target, 300, gunship.flightYaw(), 0,
					"research_autonomous", Vec3.ZERO, gunship.flightLift);
			// The missiles carry no research of their own.
			ResearchEffects.withoutUpgrades(missile);
			missile.cruiseClock(NativeCruiseFlight.DURATION);
		}
	}

	/**
	 * An entity counts as on the surface when it is no more than 3 blocks below the ground height
	 * at its position.
	 */
	private static boolean surface(LivingEntity target, ServerLevel level) {
		return target.getY() >= TacticalRuntime.ground(level, target.position()).y - 3.0;
	}

	/**
	 * A step hook for cruise missiles with "research_autonomous" cargo; other missiles return
	 * false so they keep their normal flight. On each call it retargets the nearest visible
	 * surface enemy within 128, moves at most 4 blocks toward 0.4 above the ground and detonates
	 * on a block hit or within 1 block of impact.
	 */
	public static boolean autonomousCruise(TacticalUnitEntity missile) {
		if (missile.kind() != TacticalUnitEntity.Kind.CRUISE
				|| !missile.cargo.equals("research_autonomous")) {
			return false;
		}
		ServerLevel level = (ServerLevel) missile.level();
		LivingEntity target = missile.owner() == null ? null : ResearchEffects.enemies(
						missile.owner(), missile.center, 128.0).stream()
				.filter(enemy -> surface(enemy, level) && TacticalRuntime.clear(level,
						missile.getEyePosition(), enemy.getEyePosition(), missile))
				.min(Comparator.comparingDouble(enemy ->
						enemy.position().distanceToSqr(missile.center))).orElse(null);
		if (target != null) {
			missile.center = target.position();
		}
		Vec3 impact = TacticalRuntime.ground(level, missile.center).add(0.0, 0.4, 0.0);
		Vec3 direction = impact.subtract(missile.position()).normalize();
		Vec3 next = missile.position().add(direction.scale(
				Math.min(4.0, missile.position().distanceTo(impact))));
		BlockHitResult hit = level.clip(new ClipContext(missile.position(), next,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, missile));
		// Comparing the squared distance with 1.0 means the missile detonates within one block; on
		// a block hit, the blast is placed at the hit point instead.
		if (hit.getType() != HitResult.Type.MISS || next.distanceToSqr(impact) < 1.0) {
			TacticalRuntime.blast(missile, hit.getType() == HitResult.Type.MISS
					? impact : TacticalRuntime.impactPosition(hit), 22.0F, 180.0F);
			missile.discard();
			return true;
		}
		missile.flight(next);
		// Yaw comes from atan2(-x, z) and pitch is the negated elevation angle, so the model faces
		// along the step it just took.
		missile.flightOrientation((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
				(float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
		level.sendParticles(ParticleTypes.FLAME,
				missile.getX(), missile.getY(), missile.getZ(), 2, 0.1, 0.1, 0.1, 0.02);
		return true;
	}
}
