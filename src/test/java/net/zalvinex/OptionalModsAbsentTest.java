/*
 * Posts TaCZ gun events, damages a Superb Warfare vehicle and runs a bomb drone session, then
 * checks the mod stayed out of each. A gun kill and a vehicle kill must leave no kill count tag
 * above zero. A gun shot while the drone is controlled must not be cancelled, and no gd656killicon
 * sprite may be drawn.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import java.io.IOException;
import java.nio.file.Path;

import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.zalvinex.render.TacticalClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without TaCZ, Superb Warfare and GD656 Kill Icon their integrations stay dormant. */
class OptionalModsAbsentTest {
    @TempDir
    Path gameDir;

    @Test
    void integrationsStayDormantWithoutTheirMods() throws IOException {
        Launcher game = TestGame.startLegacyWorld(gameDir, "");
        ServerPlayer player = game.player();
        TestMobs.Hostile mob = TestMobs.spawn(player);
        // Kills the mob with a generic damage source, then posts the gun-kill event for it by
        // hand.
        mob.hurt(player.level().damageSources().generic(), 1000.0F);
        NeoForge.EVENT_BUS.post(new EntityKillByGunEvent(mob, player, LogicalSide.SERVER));
        VehicleEntity vehicle = TestMobs.spawn(player, TestMobs.VEHICLE);
        vehicle.hurt(player.damageSources().playerAttack(player), 1000.0F);
        game.tick(2);
        assertTrue(vehicle.isRemoved());
        // Any zalvinex.kills tag other than the zero count would mean one of those kills was
        // counted.
        assertFalse(player.getTags().stream().anyMatch(tag -> tag.startsWith("zalvinex.kills=")
                && !tag.equals("zalvinex.kills=0")), player.getTags().toString());

        TestGame.controlBombDrone(game);
        assertTrue(TacticalClient.remote());
        // post returns the event, which must stay uncancelled while the drone is controlled.
        assertFalse(NeoForge.EVENT_BUS.post(new GunShootEvent(player, LogicalSide.SERVER)).isCanceled());
        assertFalse(Minecraft.getInstance().lastFrame.drawnSprites.stream()
                .anyMatch(sprite -> sprite.getNamespace().equals("gd656killicon")));
        // Stops the game itself, since this class has no shared start helper.
        TestGame.stop(game, gameDir);
    }
}
