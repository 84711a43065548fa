/*
 * Exercises the headquarters terminal end to end: placing and opening it, clicking the research
 * button on its screen, and sending research actions as payloads. It checks the state the server
 * answers with, covering refusals, creative unlock, requisitions filled by kills, upgrades that
 * change rewards, and saving across a restart. Each test starts its own game, then openTerminal
 * places the block at TERMINAL if absent and opens its menu. That menu is needed because act sends
 * its containerId. act waits five ticks, clears the outgoing list, sends one action, ticks once
 * and picks the matching answer, while lastState scans backwards for the newest state tied to a
 * window.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;
import host.Network;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.killstreaks.TacticalEquipmentItem;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.HeadquartersTerminalScreen;
import net.zalvinex.universal.HeadquartersTerminalMenu;
import net.zalvinex.universal.KillstreakContent;
import net.zalvinex.universal.ResearchActionPayload;
import net.zalvinex.universal.ResearchCatalog;
import net.zalvinex.universal.ResearchStatePayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher: the headquarters terminal, its research actions and the research mode. */
class ResearchTest {
    /**
     * The terminal is placed by clicking the top face of the block below this position, and its
     * menu is opened from the block above it.
     */
    private static final BlockPos TERMINAL = new BlockPos(0, 64, 2);

    /** One game folder a JVM (the mod loads once); each test opens a fresh world in it. */
    @TempDir
    static Path gameDir;

    private Launcher game;
    /**
     * Set in openTerminal and read again after game.restart(), where a fresh player is taken from
     * the game.
     */
    private ServerPlayer player;

    @AfterEach
    void closeWorld() throws IOException {
        TestGame.stop(game, gameDir);
    }

    /** Places the terminal from the player's hand in front of it (unless it stands there) and uses its upper half. */
    private void openTerminal() {
        player = game.player();
        // Placing is skipped when the terminal already stands there. This lets a test call
        // openTerminal again to reopen the menu after a call-in closes the screen.
        if (!player.level().getBlockState(TERMINAL).is(KillstreakContent.HEADQUARTERS_TERMINAL.get())) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(KillstreakContent.HEADQUARTERS_TERMINAL_ITEM.get()));
            player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(TERMINAL.below(), Direction.UP)));
        }
        BlockPos upper = TERMINAL.above();
        player.level().getBlockState(upper).useWithoutItem(player.level(), player, hit(upper, Direction.SOUTH));
        // One tick lets the opened menu reach the client before any action uses its containerId.
        game.tick(1);
    }

    private static BlockHitResult hit(BlockPos pos, Direction face) {
        // Aims at the centre of the block on the given face, with false marking the hit as not
        // inside the block.
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), face, pos, false);
    }

    /** Sends an action as the screen's buttons do; returns the state the server answers with (null: none). */
    private ResearchStatePayload act(int action, String target) {
        // The five idle ticks keep actions five ticks apart, because a second action inside that
        // spacing gets no answer (see the rate check in
        // actionsRefuseWithoutMaterialsTierModeOrMenu).
        game.tick(5);
        Network.sentToClient.clear();
        Network.toServer(player, new ResearchActionPayload(player.containerMenu.containerId, action, target));
        game.tick(1);
        // REQUEST is answered with an empty message and every other action with a non-empty one,
        // so the filter skips state pushes that do not belong to this action. A RESEARCH therefore
        // yields the first state reading, for example, "materials" or "researched". Null means no
        // such answer came.
        return Network.sentToClient.stream().map(Network.Sent::payload)
                .filter(ResearchStatePayload.class::isInstance).map(ResearchStatePayload.class::cast)
                .filter(state -> state.message().isEmpty() == (action == ResearchActionPayload.REQUEST))
                .findFirst().orElse(null);
    }

    private void give(Item item, int count) {
        player.getInventory().add(new ItemStack(item, count));
    }

    private static boolean has(ResearchStatePayload state, String node) {
        return ResearchCatalog.has(state.unlocked(), node);
    }

    @Test
    void placedTerminalOpensItsScreenAndTheResearchButtonResearches() {
        game = Launcher.start(gameDir);
        // Cleared before opening, so lastState sees the state the new screen asks for.
        Network.sentToClient.clear();
        openTerminal();
        assertTrue(player.level().getBlockState(TERMINAL).is(KillstreakContent.HEADQUARTERS_TERMINAL.get()));
        assertTrue(player.containerMenu instanceof HeadquartersTerminalMenu, String.valueOf(player.containerMenu));
        game.tick(1);
        Screen screen = game.minecraft().screen;
        assertInstanceOf(HeadquartersTerminalScreen.class, screen);
        // Opened, the screen asked for the state.
        ResearchStatePayload state = lastState();
        assertEquals(player.containerMenu.containerId, state.containerId());
        assertFalse(state.streakMode());
        assertFalse(has(state, "uav"));

        // After research, 2 iron and 0 redstone are left, so the UAV costs five redstone and ten
        // iron.
        give(Items.REDSTONE, 5);
        give(Items.IRON_INGOT, 12);
        game.tick(5);
        // The details panel's button researches the selected UAV.
        int imageWidth = Math.min(900, screen.width - 16);
        int imageHeight = Math.min(490, screen.height - 16);
        int rightWidth = Math.clamp(imageWidth / 3, 132, 242);
        int left = (screen.width - imageWidth) / 2 + imageWidth - rightWidth - 4;
        int top = (screen.height - imageHeight) / 2 + imageHeight - 61;
        click(left + (rightWidth - 12) / 2, top + 9);
        // The screen's text is read from the client's last frame after the click, and the failure
        // message prints everything that frame drew.
        assertTrue(game.minecraft().lastFrame.drawnText.contains("Research complete."),
                game.minecraft().lastFrame.drawnText.toString());
        assertTrue(has(lastState(), "uav"));
        assertEquals(2, ResearchCatalog.quantity(player, Items.IRON_INGOT));
        assertEquals(0, ResearchCatalog.quantity(player, Items.REDSTONE));
    }

    /** Clicks at a GUI point (the window's GUI scale is 2). */
    private void click(double x, double y) {
        TestGame.click(game, x, y, 3);
    }

    private static ResearchStatePayload lastState() {
        // reversed() walks from the newest packet, and states with a negative containerId are
        // skipped. orElseThrow fails the test if no state for a window was sent.
        return Network.sentToClient.reversed().stream().map(Network.Sent::payload)
                .filter(ResearchStatePayload.class::isInstance).map(ResearchStatePayload.class::cast)
                .filter(state -> state.containerId() >= 0).findFirst().orElseThrow();
    }

    @Test
    void actionsRefuseWithoutMaterialsTierModeOrMenu() {
        game = Launcher.start(gameDir);
        openTerminal();
        // act ticks five between these calls, so each one gets its own answer. The last call uses
        // a code outside the named actions and must be answered invalid.
        assertEquals("materials", act(ResearchActionPayload.RESEARCH, "uav").message());
        assertEquals("requirements", act(ResearchActionPayload.RESEARCH, "advanced_uav").message());
        assertEquals("requirements", act(ResearchActionPayload.RESEARCH, "uav.endurance").message());
        assertEquals("upgrade_locked", act(ResearchActionPayload.EQUIP, "uav.xray").message());
        assertEquals("invalid", act(ResearchActionPayload.EQUIP, "uav").message());
        assertEquals("mode_locked", act(ResearchActionPayload.MODE, "killstreak").message());
        assertEquals("creative", act(ResearchActionPayload.UNLOCK_ALL, "").message());
        assertEquals("locked", act(ResearchActionPayload.PREPARE, "uav").message());
        assertEquals("materials", act(ResearchActionPayload.UPGRADE, "").message());
        assertEquals("invalid", act(9, "").message());

        // One action every five ticks: the second in the same tick gets no answer.
        game.tick(5);
        Network.sentToClient.clear();
        int id = player.containerMenu.containerId;
        Network.toServer(player, new ResearchActionPayload(id, ResearchActionPayload.RESEARCH, "uav"));
        Network.toServer(player, new ResearchActionPayload(id, ResearchActionPayload.RESEARCH, "uav"));
        game.tick(1);
        // Two identical actions are sent in one tick, and exactly one "materials" answer may
        // result.
        assertEquals(1, Network.sentToClient.stream().filter(sent -> sent.payload() instanceof ResearchStatePayload s
                && s.message().equals("materials")).count());

        // A wrong window, a terminal out of reach or a closed one is not answered.
        game.tick(5);
        Network.sentToClient.clear();
        // id + 1 is a container id the player does not have open.
        Network.toServer(player, new ResearchActionPayload(id + 1, ResearchActionPayload.RESEARCH, "uav"));
        game.tick(1);
        // Only non-empty messages count as answers here, so plain state pushes cannot fail the
        // check.
        assertFalse(Network.sentToClient.stream().anyMatch(sent -> sent.payload() instanceof ResearchStatePayload s
                && !s.message().isEmpty()));
        // Both calls must get no answer: the first from a spot eighteen blocks or more from the
        // terminal at 0,64,2, the second after moving back and closing the menu.
        player.setPos(20, 64, 20);
        assertNull(act(ResearchActionPayload.RESEARCH, "uav"));
        player.setPos(0.5, 64, 0.5);
        player.closeContainer();
        assertNull(act(ResearchActionPayload.RESEARCH, "uav"));

        // Creative: everything unlocks, and the killstreak mode may be chosen.
        player.setGameMode(GameType.CREATIVE);
        openTerminal();
        ResearchStatePayload state = act(ResearchActionPayload.UNLOCK_ALL, "");
        assertEquals("complete", state.message());
        // Unlocking everything reaches tier 4, while a single UPGRADE in the later test reaches
        // tier 1.
        assertEquals(4, state.tier());
        assertEquals("mode_changed", act(ResearchActionPayload.MODE, "killstreak").message());
        assertTrue(act(ResearchActionPayload.REQUEST, "").streakMode());
    }

    @Test
    void killsFillOnlyPreparedRequisitionsUpgradesChangeRewardsAndResearchIsSaved() {
        game = Launcher.start(gameDir);
        openTerminal();
        // The loadout command sets uav, cluster_mine and sentry_gun, and the assertions below read
        // index 0 of stocks and requisitions as the UAV's.
        game.command("/killstreak loadout uav cluster_mine sentry_gun");
        give(Items.REDSTONE, 8);
        give(Items.IRON_INGOT, 10);
        // Eight redstone and ten iron cover the UAV's cost of five redstone and ten iron, leaving
        // three redstone.
        assertEquals("researched", act(ResearchActionPayload.RESEARCH, "uav").message());

        // No requisition: four kills earn no UAV; one prepared requisition lets the next four earn one.
        kill(4);
        assertEquals(0, act(ResearchActionPayload.REQUEST, "").stocks()[0]);
        ResearchStatePayload state = act(ResearchActionPayload.PREPARE, "uav");
        assertEquals("prepared", state.message());
        assertEquals(1, state.requisitions()[0]);
        // Eight kills after preparing one requisition end with one UAV in stock and no requisition
        // left. The first four fill it, and the rest earn nothing.
        kill(8);
        state = act(ResearchActionPayload.REQUEST, "");
        assertEquals(1, state.stocks()[0]);
        assertEquals(0, state.requisitions()[0]);

        // Tier 1 and the extra cluster mine upgrade: a called cluster mine hands out two, one when unequipped.
        give(Items.REDSTONE, 42);
        give(Items.REPEATER, 2);
        give(Items.IRON_INGOT, 57);
        give(Items.GUNPOWDER, 30);
        give(Items.COAL, 64);
        give(Items.COPPER_INGOT, 64);
        give(Items.GOLD_INGOT, 32);
        give(Items.LAPIS_LAZULI, 16);
        give(Items.DIAMOND, 8);
        // The ten levels are all spent by the end of the research below, as the check on
        // experienceLevel shows.
        player.giveExperienceLevels(10);
        assertEquals("researched", act(ResearchActionPayload.RESEARCH, "cluster_mine").message());
        // The extra cluster mine is refused before UPGRADE and accepted after it, so it depends on
        // the tier that UPGRADE raises.
        assertEquals("requirements", act(ResearchActionPayload.RESEARCH, "cluster_mine.extra").message());
        assertEquals("upgraded", act(ResearchActionPayload.UPGRADE, "").message());
        assertEquals("researched", act(ResearchActionPayload.RESEARCH, "cluster_mine.extra").message());
        assertEquals("researched", act(ResearchActionPayload.RESEARCH, "uav.endurance").message());
        assertEquals(0, player.experienceLevel);
        game.command("/killstreak give cluster_mine 2");
        assertEquals("called", act(ResearchActionPayload.CALL, "cluster_mine").message());
        // CALL closes the terminal screen, which is why openTerminal is called again before each
        // later action.
        assertNull(game.minecraft().screen);
        // The call with the extra upgrade equipped hands out two. Unequipping and calling again
        // adds one, for a running total of three.
        assertEquals(2, clusterMines());
        openTerminal();
        assertEquals("unequipped", act(ResearchActionPayload.UNEQUIP, "cluster_mine.extra").message());
        assertEquals("called", act(ResearchActionPayload.CALL, "cluster_mine").message());
        assertEquals(3, clusterMines());

        // The UAV endurance upgrade keeps the called UAV up 600 ticks longer.
        openTerminal();
        assertEquals("called", act(ResearchActionPayload.CALL, "uav").message());
        TacticalUnitEntity upgraded = uav();
        // The first UAV is discarded so that uav() then finds only the second one. Its lifetime
        // field is still read afterwards for the comparison.
        upgraded.discard();
        openTerminal();
        assertEquals("unequipped", act(ResearchActionPayload.UNEQUIP, "uav.endurance").message());
        // A second UAV use is given because the single one earned by kills was spent on the first
        // call.
        game.command("/killstreak give uav");
        assertEquals("called", act(ResearchActionPayload.CALL, "uav").message());
        assertEquals(600, upgraded.lifetime - uav().lifetime);

        game.restart();
        // After the restart, the research must exist as a file in the world's data folder.
        assertTrue(Files.isRegularFile(gameDir.resolve("world/data/zalvinex_research.dat")));
        player = game.player();
        openTerminal();
        state = act(ResearchActionPayload.REQUEST, "");
        // The restored state keeps tier 1, the researched nodes, the extra mine left unequipped,
        // and research mode rather than killstreak mode.
        assertEquals(1, state.tier());
        assertTrue(has(state, "uav") && has(state, "cluster_mine") && has(state, "cluster_mine.extra"));
        assertFalse(ResearchCatalog.has(state.equipped(), "cluster_mine.extra"));
        assertFalse(state.streakMode());
    }

    private void kill(int count) {
        for (int i = 0; i < count; i++) {
            // A player-attack hit of 1000 damage kills each spawned mob at once, with the player
            // as the damage source.
            TestMobs.spawn(player).hurt(player.damageSources().playerAttack(player), 1000.0F);
        }
        game.tick(1);
    }

    /** The UAV flying once the call-in is over. */
    private TacticalUnitEntity uav() {
        // 200 ticks cover the call-in, after which the first UAV in the server level that is not
        // removed is returned.
        game.tick(200);
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof TacticalUnitEntity unit && unit.kind() == TacticalUnitEntity.Kind.UAV && !unit.isRemoved()) {
                return unit;
            }
        }
        throw new AssertionError("No UAV flies");
    }

    private int clusterMines() {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Sums the counts over every inventory slot whose item is a TacticalEquipmentItem, so
            // the result is a running total and not the number from one call.
            if (stack.getItem() instanceof TacticalEquipmentItem) count += stack.getCount();
        }
        return count;
    }
}
