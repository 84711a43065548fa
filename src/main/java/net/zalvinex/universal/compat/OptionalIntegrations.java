/*
 * Bridges kill and weapon events from the optional "superbwarfare" and "tacz" mods into
 * KillstreakService and TacticalRuntime, using reflection so that neither mod is needed at compile
 * time. register() first sets up the superbwarfare hooks and then, only if tacz is loaded, looks
 * up event classes and getters by name and adds listeners on the NeoForge bus. Kill listeners run
 * at LOWEST priority and queue kills for server players. Guard listeners run at HIGHEST priority
 * and cancel weapon actions while the player is busy, dead, or the level is mid-detonation. Setup
 * failures are logged and leave that bridge off, while failures inside a listener are logged for
 * each event.
 */
package net.zalvinex.universal.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.KillstreakService;
import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public final class OptionalIntegrations {
    private OptionalIntegrations() {}

    /**
     * The superbwarfare hooks are registered before the tacz check, so they do not depend on tacz
     * being present.
     */
    public static void register() {
        registerSuperbWarfare();
        if (!ModList.get().isLoaded("tacz")) return;
        try {
            // All three getters are resolved before the kill listener is added, so a missing
            // method means no kill listener. A failure later in the guard loop leaves the earlier
            // listeners registered.
            Class<? extends Event> kill = eventClass("EntityKillByGunEvent");
            Method attacker = kill.getMethod("getAttacker");
            Method victim = kill.getMethod("getKilledEntity");
            Method side = kill.getMethod("getLogicalSide");
            listen(kill, EventPriority.LOWEST, event -> {
                try {
                    // Client-side copies of the event are ignored, so only the server queues a
                    // kill.
                    if (side.invoke(event) != LogicalSide.SERVER) return;
                    if (!(attacker.invoke(event) instanceof ServerPlayer player)) return;
                    // The final argument is false here. The superbwarfare bridge sets that flag
                    // only when the direct damager is a TacticalUnitEntity.
                    if (victim.invoke(event) instanceof LivingEntity dead)
                        KillstreakService.queueKill(player, dead, false);
                } catch (ReflectiveOperationException failure) {
                    LogUtils.getLogger().error("TaCZ kill event bridge failed", failure);
                }
            });
            // GunReloadEvent exposes its player through getEntity instead of getShooter;
            // registerControlGuard picks the right getter.
            for (String name : new String[] {"GunShootEvent", "GunFireEvent", "GunReloadEvent", "GunMeleeEvent"})
                registerControlGuard(name);
            LogUtils.getLogger().info("Killstreaks: TaCZ {} kill accounting and controller guards enabled",
                    ModList.get().getModContainerById("tacz").orElseThrow().getModInfo().getVersion());
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().error("Could not initialize optional TaCZ compatibility", failure);
        }
    }

    private static void registerSuperbWarfare() {
        if (!ModList.get().isLoaded("superbwarfare")) return;
        // A destroyed vehicle is credited to the player behind its last damage when it leaves the level.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, EntityLeaveLevelEvent.class,
                event -> {
                    // The vehicle counts as destroyed only when its reflected health is 0 or
                    // lower.
                    if (event.getLevel().isClientSide || !SuperbWarfareCompat.destroyed(event.getEntity())) return;
                    DamageSource source = SuperbWarfareCompat.lastDamage(event.getEntity());
                    // A vehicle with no recorded damage source is not credited to anyone.
                    if (source == null) return;
                    if (!(source.getEntity() instanceof ServerPlayer player)) return;
                    // The flag is true when the direct damager was a TacticalUnitEntity, rather
                    // than the player's own weapon.
                    KillstreakService.queueVehicleKill(player, event.getEntity(),
                            source.getDirectEntity() instanceof TacticalUnitEntity);
                });
        try {
            // The "$" names a nested event class inside PreKillEvent.
            Class<? extends Event> type = Class.forName("com.atsuishio.superbwarfare.api.event.PreKillEvent$SendKillMessage")
                    .asSubclass(Event.class);
            Method source = type.getMethod("getSource");
            Method victim = type.getMethod("getTarget");
            Method killer = type.getMethod("getEntity");
            // The damage source's player is credited first, falling back to the event's killer.
            listen(type, EventPriority.LOWEST, event -> {
                try {
                    Object sourceValue = source.invoke(event);
                    if (!(sourceValue instanceof DamageSource damage)) return;
                    Object victimValue = victim.invoke(event);
                    if (!(victimValue instanceof LivingEntity dead) || dead.level().isClientSide) return;
                    // If a player caused the damage, that player is credited. Otherwise
                    // getEntity() is tried, so a non-player source with a player killer still
                    // counts.
                    Object actor = damage.getEntity() instanceof ServerPlayer
                            ? damage.getEntity() : killer.invoke(event);
                    if (actor instanceof ServerPlayer player) KillstreakService.queueKill(player,
                            dead, damage.getDirectEntity() instanceof TacticalUnitEntity);
                } catch (ReflectiveOperationException failure) {
                    LogUtils.getLogger().error("Superb Warfare kill bridge failed", failure);
                }
            });
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn("Superb Warfare kill message bridge unavailable; normal death accounting remains active", failure);
        }
    }

    private static Class<? extends Event> eventClass(String name) throws ClassNotFoundException {
        return Class.forName("com.tacz.guns.api.event.common." + name).asSubclass(Event.class);
    }

    /**
     * Passing false means a listener skips events that a higher-priority listener has already
     * cancelled.
     */
    private static void listen(Class<? extends Event> type, EventPriority priority, Consumer<Event> consumer) {
        NeoForge.EVENT_BUS.addListener(priority, false, type, consumer::accept);
    }

    /**
     * Adds a HIGHEST-priority listener that runs before other handlers of the named tacz event.
     */
    private static void registerControlGuard(String name) throws ReflectiveOperationException {
        Class<? extends Event> type = eventClass(name);
        Method shooter = type.getMethod(name.equals("GunReloadEvent") ? "getEntity" : "getShooter");
        Method side = type.getMethod("getLogicalSide");
        listen(type, EventPriority.HIGHEST, event -> {
            try {
                if (side.invoke(event) != LogicalSide.SERVER) return;
                // Cancellation happens only if the event implements ICancellableEvent; otherwise a
                // blocked action goes ahead.
                if (shooter.invoke(event) instanceof ServerPlayer player && (TacticalRuntime.busy(player)
                        || !player.isAlive() || TacticalRuntime.mgbDetonating(player.serverLevel()))
                        && event instanceof ICancellableEvent cancelable)
                    cancelable.setCanceled(true);
            } catch (ReflectiveOperationException failure) {
                LogUtils.getLogger().error("TaCZ controller guard failed", failure);
            }
        });
    }
}
