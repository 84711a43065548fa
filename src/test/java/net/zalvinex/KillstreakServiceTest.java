/*
 * Checks the server's killstreak bookkeeping through the launcher: kill credit and earned rewards,
 * the /killstreak command with its operator subcommands, the terminal's request and save payloads,
 * config edits and reloads, and what lasts across deaths and restarts. The ledger is read from the
 * player's zalvinex.* tags (kills, score, stock, progress, loadout), from payloads in the packet
 * log, and from chat. Each test gets a fresh launcher. heard records each player's chat length
 * when first seen, so said() returns only messages received during the test. Tests that need
 * earned progress first run killstreakMode(), which also clears the packet log.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import host.Chat;
import host.Launcher;
import host.ModLoader;
import host.Network;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.zalvinex.universal.BonusStatePayload;
import net.zalvinex.universal.KillstreakContent;
import net.zalvinex.universal.NativePresentationConfig;
import net.zalvinex.universal.RequestTerminalStatePayload;
import net.zalvinex.universal.ResearchActionPayload;
import net.zalvinex.universal.SaveKillstreakLoadoutPayload;
import net.zalvinex.universal.StreakEarnedPayload;
import net.zalvinex.universal.StreakPresentationPayload;
import net.zalvinex.universal.TerminalStatePayload;
import net.zalvinex.universal.UseKillstreakPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher: kill credit, /killstreak, the terminal payloads, config, saves. */
class KillstreakServiceTest {
    /** One game folder a JVM (the mod loads once); every test opens a new world in it. */
    @TempDir
    static Path gameDir;

    private Launcher game;
    private ServerPlayer player;
    /**
     * Keyed by UUID, so a player's entry still applies to the new ServerPlayer after a respawn or
     * restart.
     */
    private final Map<UUID, Integer> heard = new HashMap<>();

    @BeforeEach
    void start() {
        game = Launcher.start(gameDir);
        player = game.player();
        // The player's chat before the test is skipped by said().
        heard.put(player.getUUID(), Chat.messages(player).size());
        Network.sentToClient.clear();
    }

    @AfterEach
    void stop() throws IOException {
        TestGame.stop(game, gameDir);
    }

    @Test
    void killsEarnAndAnnounceRewardsByTier() {
        killstreakMode();
        // Six kills pass the default loadout's thresholds of 4, 5 and 6 once each, so the UAV,
        // care package and cruise missile are earned in that order.
        for (int i = 0; i < 6; i++) kill(TestMobs.spawn(player));
        assertEquals(List.of("uav", "care_package", "cruise_missile"),
                sent(StreakEarnedPayload.class).stream().map(StreakEarnedPayload::reward).toList());
        TerminalStatePayload state = sent(TerminalStatePayload.class).getLast();
        assertEquals(6, state.kills());
        assertArrayEquals(new int[] {1, 1, 1}, state.counts());
        // One of each is ready, and progress restarts after each earn: 6 − 4 = 2, 6 − 5 = 1, 6 − 6
        // = 0.
        assertArrayEquals(new int[] {2, 1, 0}, state.progress());
        assertTrue(player.getTags().containsAll(List.of("zalvinex.kills=6", "zalvinex.stock.uav=1")), player.getTags().toString());

        // Neither a passive mob, nor a death the player did not cause, nor a helicopter of the mod counts.
        kill(ZalvinexMod.WHEELSON.get().create(player.level()));
        TestMobs.Hostile mob = TestMobs.spawn(player);
        // The mob dies of generic damage, a death the player did not cause; the tick after the
        // helicopter lets any credit settle before the count is read.
        mob.hurt(player.level().damageSources().generic(), 1000.0F);
        kill(ZalvinexMod.SUPPORT_HELICOPTER.get().create(player.level()));
        game.tick(1);
        assertTrue(player.getTags().contains("zalvinex.kills=6"), player.getTags().toString());
        // Another player does.
        kill(game.server().logIn("Alex"));
        assertTrue(player.getTags().contains("zalvinex.kills=7"), player.getTags().toString());
    }

    @Test
    void statusListLoadoutAndReset() {
        // One kill scores 125, and with killstreakMode not run here the slot progress is still 0.
        kill(TestMobs.spawn(player));
        game.command("/killstreak");
        assertEquals(List.of("Kills: 1, score: 125 (killstreaks)", "Slot 1: UAV - ready 0, progress 0/4",
                "Slot 2: Care Package - ready 0, progress 0/5", "Slot 3: Cruise Missile - ready 0, progress 0/6",
                "/killstreak list | loadout <a> <b> <c> | reset"), said(player));
        game.command("/killstreak list");
        // The five status lines are subtracted, leaving 18 list lines.
        assertEquals(18, said(player).size() - 5, "juggernaut is off by default");
        assertTrue(said(player).contains("uav - UAV (4 kills, 500 score)"), said(player).toString());

        // Ids match without case: SAE is stored as sae, in a tag built from the slot number and
        // the id.
        game.command("/killstreak loadout bomb_drone SAE gunship");
        assertEquals("Loadout: Bomb Drone, Shock Airstrike (SAE), Gunship", said(player).getLast());
        assertTrue(player.getTags().containsAll(List.of("zalvinex.loadout.1bomb_drone", "zalvinex.loadout.2sae")));
        // Each refused loadout leaves the saved one in place, as the bomb_drone tag shows after
        // three refusals.
        game.command("/killstreak loadout uav bomb_drone gunship");
        assertEquals("Choose three killstreaks of different tiers.", said(player).getLast());
        game.command("/killstreak loadout uav nuke gunship");
        assertEquals("Unknown killstreak: nuke", said(player).getLast());
        game.command("/killstreak loadout uav sae juggernaut");
        assertEquals("Juggernaut is disabled on this server.", said(player).getLast());
        assertTrue(player.getTags().contains("zalvinex.loadout.1bomb_drone"), player.getTags().toString());

        game.command("/killstreak reset");
        assertEquals("Your killstreak progress was reset.", said(player).getLast());
        assertTrue(player.getTags().containsAll(List.of("zalvinex.kills=0", "zalvinex.score=0")), player.getTags().toString());
    }

    @Test
    void operatorGivesAndResetsRewards() {
        ServerPlayer alex = logIn("Alex");
        // With no target, give goes to the sender; the earned payload is compared whole, count 2
        // and slot 0 included.
        game.command("/killstreak give uav 2");
        assertEquals("Gave 2 x UAV to 1 player(s).", said(player).getLast());
        assertEquals(new StreakEarnedPayload("uav", 2, 0, false, "specgru"), sent(StreakEarnedPayload.class).getLast());
        // A reward outside the loadout goes to the bonus queue (16 places); the rest become reward cards.
        game.command("/killstreak give Alex sae 20");
        // Of 20 SAE, 16 fill the bonus queue and 20 − 16 = 4 become cards; cards() counts slots,
        // so each card sits in its own slot.
        assertEquals(4, cards(alex));
        assertTrue(alex.getTags().contains("zalvinex.bonus=" + String.join(",", Collections.nCopies(16, "sae"))));
        game.command("/killstreak give @a mgb");
        assertEquals("M.G.B. is disabled on this server.", said(player).getLast());
        game.command("/killstreak give @a nuke");
        assertEquals("Unknown killstreak: nuke", said(player).getLast());

        // Alex is no operator: giving and resetting others are not his.
        as(alex, "/killstreak give uav");
        as(alex, "/killstreak resetall Dev");
        // Neither of Alex's commands took effect: he got no UAV and the player still has 2.
        assertFalse(alex.getTags().contains("zalvinex.stock.uav=1"), alex.getTags().toString());
        assertTrue(player.getTags().contains("zalvinex.stock.uav=2"), player.getTags().toString());

        // resetall @a reaches both players: cards gone, stock 0, bonus queue empty, and one
        // reset_rewards presentation each.
        game.command("/killstreak resetall @a");
        assertEquals("Reset the killstreaks of 2 player(s).", said(player).getLast());
        assertEquals(0, cards(alex));
        assertTrue(player.getTags().contains("zalvinex.stock.uav=0") && alex.getTags().contains("zalvinex.bonus="));
        assertEquals(2, sent(StreakPresentationPayload.class).stream().filter(p -> p.stage().equals("reset_rewards")).count());
    }

    @Test
    void terminalRequestAndSave() {
        // true asks the client to open the screen; a new player gets the UAV, care package and
        // cruise missile, and an empty bonus state.
        Network.toServer(player, new RequestTerminalStatePayload(true));
        game.tick(1);
        TerminalStatePayload state = sent(TerminalStatePayload.class).getLast();
        assertTrue(state.openScreen());
        assertEquals(List.of("uav", "care_package", "cruise_missile"), List.of(state.slot1(), state.slot2(), state.slot3()));
        assertEquals(new BonusStatePayload("", false), sent(BonusStatePayload.class).getLast());

        // A valid save with faction kortac is confirmed and echoed in the next state.
        Network.toServer(player, new SaveKillstreakLoadoutPayload("bomb_drone", "sae", "gunship", "kortac"));
        game.tick(1);
        assertEquals("Loadout saved.", said(player).getLast());
        state = sent(TerminalStatePayload.class).getLast();
        assertEquals(List.of("bomb_drone", "sae", "gunship", "kortac"), List.of(state.slot1(), state.slot2(), state.slot3(), state.faction()));

        // Two bad saves in one tick, same-tier uav and bomb_drone, then faction nobody. Neither
        // changes the saved loadout, and the last chat line is the tier refusal.
        Network.toServer(player, new SaveKillstreakLoadoutPayload("uav", "bomb_drone", "gunship", "specgru"));
        Network.toServer(player, new SaveKillstreakLoadoutPayload("uav", "sae", "gunship", "nobody"));
        game.tick(1);
        assertEquals("Choose three killstreaks of different tiers.", said(player).getLast());
        state = sent(TerminalStatePayload.class).getLast();
        assertEquals(List.of("bomb_drone", "kortac"), List.of(state.slot1(), state.faction()));

        // While a killstreak runs, the loadout is locked.
        killstreakMode();
        game.command("/killstreak give bomb_drone");
        // Calling slot 0 starts the bomb drone, which makes the loadout read-only in the following
        // state.
        Network.toServer(player, new UseKillstreakPayload(0));
        game.tick(1);
        Network.toServer(player, new SaveKillstreakLoadoutPayload("uav", "sae", "gunship", "kortac"));
        game.tick(1);
        assertEquals("The loadout cannot change while a killstreak is active.", said(player).getLast());
        assertFalse(sent(TerminalStatePayload.class).getLast().editable());
    }

    @Test
    void serverConfigChangesAreSavedAndTold() throws IOException {
        ServerPlayer alex = logIn("Alex");
        // Alex lacks the permission, so nothing changes and the player hears nothing.
        as(alex, "/killstreak mode score");
        assertTrue(said(player).isEmpty());
        // The operator's change is announced to the other player and saved in the server config as
        // scorestreaks = true.
        game.command("/killstreak mode score");
        assertEquals("Killstreak mode: scorestreaks", said(alex).getLast());
        assertTrue(sent(TerminalStatePayload.class).getLast().scoreMode());
        Path file = gameDir.resolve("world/serverconfig/zalvinex-server.toml");
        assertTrue(Files.readString(file).contains("scorestreaks = true"), Files.readString(file));

        // An edit of the file, read again by the host, is told to everyone.
        repeatableRewards(false);
        assertEquals("Each reward is earned once a life.", said(player).getLast());

        // After the restart the mode is still scorestreaks, read from the saved file, while the
        // counters start at 0.
        game.restart();
        player = game.player();
        game.command("/killstreak");
        assertTrue(said(player).contains("Kills: 0, score: 0 (scorestreaks)"), said(player).toString());

        // The client config is read from its own file the same way.
        Path client = gameDir.resolve("config/zalvinex-client.toml");
        // Depends on the file holding the default text radioVolume = 0.75; the reload then makes
        // the config value 0.5.
        Files.writeString(client, Files.readString(client).replace("radioVolume = 0.75", "radioVolume = 0.5"));
        ModLoader.reloadConfig(config(ModConfig.Type.CLIENT));
        assertEquals(0.5, NativePresentationConfig.RADIO_VOLUME.get());
    }

    @Test
    void modeSwitchOnceALifeAndRestartRules() throws IOException {
        killstreakMode();
        kill(TestMobs.spawn(player));
        kill(TestMobs.spawn(player));
        // A mode switch keeps the counters and clears the progress; in score mode a support kill (M134) scores 25.
        game.command("/killstreak mode score");
        // The switch keeps the 2 kills but clears the UAV's progress to 0.
        assertTrue(player.getTags().containsAll(List.of("zalvinex.kills=2", "zalvinex.progress.uav=0")), player.getTags().toString());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZalvinexMod.M134_MINIGUN.get()));
        // The minigun is put in use directly on the server, so the next kill is made while it is
        // active.
        player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        kill(TestMobs.spawn(player));
        player.stopUsingItem();
        // Score is 2 × 125 = 250 from the first kills plus 25 for the support kill, 275; the kill
        // count stays 2, and the UAV's score-mode progress is that 25.
        assertTrue(player.getTags().containsAll(List.of("zalvinex.kills=2", "zalvinex.score=275", "zalvinex.progress.uav=25")),
                player.getTags().toString());

        // Once a life: the UAV comes once however many kills follow; its progress stays full.
        game.command("/killstreak mode kills");
        repeatableRewards(false);
        // Nine kills with once-a-life rewards: the UAV is stocked once and its progress stays at
        // the full 4, while kills reach 2 + 9 = 11.
        for (int i = 0; i < 9; i++) kill(TestMobs.spawn(player));
        assertTrue(player.getTags().containsAll(List.of("zalvinex.stock.uav=1", "zalvinex.progress.uav=4")), player.getTags().toString());

        // Logging out and a restart keep the ledger.
        game.restart();
        assertTrue(game.player().getTags().containsAll(List.of("zalvinex.kills=11", "zalvinex.stock.uav=1", "zalvinex.progress.uav=4")));
    }

    @Test
    void deathKeepsOrClearsProgressAsConfigured() throws IOException {
        killstreakMode();
        // Five kills earn the UAV at 4 and the care package at 5, leaving UAV progress at 5 − 4 =
        // 1.
        for (int i = 0; i < 5; i++) kill(TestMobs.spawn(player));
        player = dieAndRespawn();
        // Repeatable rewards (the default): progress and stock stay, only the life's record goes.
        assertTrue(player.getTags().containsAll(List.of("zalvinex.kills=5", "zalvinex.stock.uav=1",
                "zalvinex.stock.care_package=1", "zalvinex.progress.uav=1")), player.getTags().toString());
        assertFalse(player.getTags().stream().anyMatch(tag -> tag.startsWith("zalvinex.life_earned=")));

        // Once a life: a death clears kills and progress, keeps the stock, and the UAV can come again.
        repeatableRewards(false);
        // With once-a-life rewards, the death clears kills and progress to 0; four new kills then
        // reach the UAV's threshold again.
        player = dieAndRespawn();
        assertTrue(player.getTags().containsAll(List.of("zalvinex.kills=0", "zalvinex.progress.uav=0", "zalvinex.stock.uav=1")));
        for (int i = 0; i < 4; i++) kill(TestMobs.spawn(player));
        assertTrue(player.getTags().contains("zalvinex.stock.uav=2"), player.getTags().toString());
    }

    /** The player makes their way to killstreak mode: creative, a headquarters terminal, unlock all, mode. */
    private void killstreakMode() {
        // Creative mode for the terminal steps; survival is restored at the end.
        player.setGameMode(GameType.CREATIVE);
        BlockPos ground = player.blockPosition().offset(2, -1, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(KillstreakContent.HEADQUARTERS_TERMINAL_ITEM.get()));
        // Places the terminal on top of the ground block, so it stands at ground.above().
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(ground, Direction.UP)));
        BlockPos terminal = ground.above();
        // Using the block from the west opens its menu; the menu's container id addresses both
        // research payloads.
        player.level().getBlockState(terminal).useWithoutItem(player.level(), player, hit(terminal, Direction.WEST));
        int menu = player.containerMenu.containerId;
        Network.toServer(player, new ResearchActionPayload(menu, ResearchActionPayload.UNLOCK_ALL, ""));
        // Five ticks let the unlock be handled before the mode is chosen.
        game.tick(5);
        Network.toServer(player, new ResearchActionPayload(menu, ResearchActionPayload.MODE, "killstreak"));
        game.tick(1);
        player.closeContainer();
        player.setGameMode(GameType.SURVIVAL);
        // Cleared so sent() sees only payloads that come after the switch.
        Network.sentToClient.clear();
    }

    private static BlockHitResult hit(BlockPos pos, Direction face) {
        // Hits the centre of the block on the given face.
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), face, pos, false);
    }

    /** The player kills the victim (placed next to it), then the tick ends. */
    private void kill(LivingEntity victim) {
        // Players are already in the world; other victims are placed 2 east of the player and
        // added.
        if (!(victim instanceof ServerPlayer)) {
            victim.setPos(player.getX() + 2, player.getY(), player.getZ());
            player.level().addFreshEntity(victim);
        }
        // A player attack of 1000 gives the player the kill credit; the tick lets the server
        // handle the death.
        victim.hurt(player.level().damageSources().playerAttack(player), 1000.0F);
        game.tick(1);
    }

    /** The player dies and presses "Respawn". */
    private ServerPlayer dieAndRespawn() {
        // Dies of generic kill damage, which the player did not cause; respawn returns a new
        // ServerPlayer, which callers must use from then on.
        player.hurt(player.level().damageSources().genericKill(), 1000.0F);
        game.tick(1);
        return game.server().getPlayerList().respawn(player, false);
    }

    private ServerPlayer logIn(String name) {
        ServerPlayer other = game.server().logIn(name);
        // Records the new player's chat length, so said() for him starts from his login.
        heard.put(other.getUUID(), Chat.messages(other).size());
        return other;
    }

    /** A chat command typed by that player. */
    private void as(ServerPlayer who, String line) {
        // Runs with that player's own permission level, so operator-only subcommands are checked
        // as for him.
        game.server().getCommands().performPrefixedCommand(
                new CommandSourceStack(game.server(), who, who.getPermissionLevel()), line);
    }

    /** The server owner edits zalvinex-server.toml; the host reads it again. */
    private void repeatableRewards(boolean repeatable) throws IOException {
        Path file = gameDir.resolve("world/serverconfig/zalvinex-server.toml");
        // Replaces whatever word follows repeatableRewards =, then reloads the server config and
        // ticks so the change is announced.
        Files.writeString(file, Files.readString(file).replaceAll("repeatableRewards = \\w+", "repeatableRewards = " + repeatable));
        ModLoader.reloadConfig(config(ModConfig.Type.SERVER));
        game.tick(1);
    }

    private static ModConfig config(ModConfig.Type type) {
        // The first loaded config of that type; orElseThrow fails when the mod has none.
        return ModLoader.container().getConfigs().stream().filter(config -> config.getType() == type).findFirst().orElseThrow();
    }

    private static int cards(ServerPlayer who) {
        int count = 0;
        // Counts slots holding a reward card, not the items in them.
        for (int slot = 0; slot < who.getInventory().getContainerSize(); slot++) {
            if (who.getInventory().getItem(slot).is(ZalvinexMod.CARE_PACKAGE_REWARD.get())) count++;
        }
        return count;
    }

    private <T extends CustomPacketPayload> List<T> sent(Class<T> type) {
        // Payloads of the type from the log, in the order sent.
        return Network.sentToClient.stream().map(Network.Sent::payload).filter(type::isInstance).map(type::cast).toList();
    }

    /** What the player was told since the test began. */
    private List<String> said(ServerPlayer who) {
        List<Chat.Message> all = Chat.messages(who);
        // Skips the messages the player had when first seen; a player never recorded starts from
        // 0.
        return all.subList(heard.getOrDefault(who.getUUID(), 0), all.size()).stream().map(Chat.Message::string).toList();
    }
}
