/*
 * Plays the client's part against the server end to end: payloads go in through Network.toServer,
 * time passes through game.tick, and replies are read with last or from chat with said. start
 * opens a fresh world with an optional teammate list and clears Network.sentToClient. ready runs
 * /killstreak and parses a slot's ready count, units lists tactical units near the player, and
 * hold and click drive keys on the client window. The tests cover map targeting gated on the radio
 * voice, refunds on cancel, expiry or blocked sky, ally handling, drone flight and gunship weapon
 * cycling and timeout.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.Chat;
import host.Launcher;
import host.Network;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.audio.NativeVoiceFinishedPayload;
import net.zalvinex.audio.NativeVoicePayload;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.KillstreakKeyMappings;
import net.zalvinex.universal.TacticalMapContactsPayload;
import net.zalvinex.universal.TacticalMapPayload;
import net.zalvinex.universal.TacticalRuntime;
import net.zalvinex.universal.TacticalTargetPayload;
import net.zalvinex.universal.TacticalTargetResultPayload;
import net.zalvinex.universal.TacticalViewPayload;
import net.zalvinex.universal.UseKillstreakPayload;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Through the launcher: remote sessions, map targeting, the voice gate and the rules they rest on. */
class RemoteSessionTest {
    /** The mod loads once a JVM, from one game folder; each test opens a new world in it. */
    @TempDir
    static Path gameDir;
    /** Teammate lists in which Dev lists Ally. */
    private static final String ALLIED = "\"" + offline(Launcher.PLAYER_NAME) + "\":{\"" + offline("Ally") + "\":\"Ally\"}";
    /**
     * The game of the current test, replaced by each start call.
     */
    private static Launcher game;

    @Test
    void mapTargetingWaitsForTheVoiceThenSendsTheSquadron() throws IOException {
        start("");
        ServerPlayer player = game.player();
        game.command("/killstreak loadout bomb_drone sae stealth_bomber");
        game.command("/killstreak give sae");
        Network.toServer(player, new UseKillstreakPayload(1));
        // Slot 1 is sae; after these ticks the map must carry heights for a square of 133 by 133,
        // and a contacts payload must have been sent.
        game.tick(30);
        TacticalMapPayload map = last(TacticalMapPayload.class);
        assertEquals("sae", map.reward());
        assertEquals(133 * 133, map.heights().length);
        assertNotNull(last(TacticalMapContactsPayload.class));

        // Six ints, read here as three x,z pairs, with the final flag false unlike the true used
        // to cancel; three SAE units are expected once the voice ends.
        Network.toServer(player, new TacticalTargetPayload(new int[]{10, 0, 0, 10, -10, 0}, 90f, false));
        game.tick(60);
        assertTrue(last(TacticalTargetResultPayload.class).accepted());
        assertTrue(TacticalRuntime.busy(player) && units(player).isEmpty(), "the call waits for the radio voice");
        // Echoes back the gate of the last voice payload, as a client would when playback ends;
        // only then do the units appear and the player is free again.
        Network.toServer(player, new NativeVoiceFinishedPayload(last(NativeVoicePayload.class).gate()));
        game.tick(1);
        assertFalse(TacticalRuntime.busy(player));
        assertEquals(3, units(player).stream().filter(unit -> unit.kind() == TacticalUnitEntity.Kind.SAE).count());
    }

    @Test
    void mapTargetingRefundsOnCancelAndExpiryAndRefusesAPointOffTheMap() throws IOException {
        start("");
        ServerPlayer player = game.player();
        game.command("/killstreak loadout bomb_drone vtol_jet stealth_bomber");
        game.command("/killstreak give vtol_jet");
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(30);
        // Calling the reward spends it, so ready drops to 0 while targeting is open.
        assertEquals(0, ready("VTOL"));
        // A point at x 200 lies off the map, so the result is refused.
        Network.toServer(player, new TacticalTargetPayload(new int[]{200, 0}, 0f, false));
        game.tick(1);
        assertFalse(last(TacticalTargetResultPayload.class).accepted());
        // Cancels with empty arrays and true: the charge comes back and the contacts payload is
        // emptied.
        Network.toServer(player, new TacticalTargetPayload(new int[0], new float[0], true));
        game.tick(1);
        assertEquals(1, ready("VTOL"));
        assertEquals(0, last(TacticalMapContactsPayload.class).contacts().length);

        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(30);
        assertEquals(0, ready("VTOL"));
        // Left alone for 1201 ticks, the second call expires, refunding the charge and freeing the
        // player.
        game.tick(1201);
        assertEquals(1, ready("VTOL"));
        assertFalse(TacticalRuntime.busy(player));
    }

    @Test
    void mapMarksAlliesAndAClosedSkyRefundsTheCall() throws IOException {
        start(ALLIED);
        ServerPlayer player = game.player();
        // Ally is on the main player's list from ALLIED, Rival is not; both stand 5 blocks away on
        // opposite sides.
        ServerPlayer mate = game.server().logIn("Ally"), rival = game.server().logIn("Rival");
        mate.setPos(player.getX() + 5, player.getY(), player.getZ());
        rival.setPos(player.getX() - 5, player.getY(), player.getZ());
        game.command("/killstreak loadout bomb_drone sae chopper_gunner");
        game.command("/killstreak give sae");
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(30);
        int[] contacts = last(TacticalMapContactsPayload.class).contacts();
        // Ten ints are two contacts of five each, here the ally and the rival; flag 0 marks the
        // ally and 1 the rival.
        assertEquals(10, contacts.length);
        assertEquals(List.of(0, 1), List.of(flag(contacts, mate), flag(contacts, rival)));
        // Cancels the sae call before the chopper gunner is tried.
        Network.toServer(player, new TacticalTargetPayload(new int[0], new float[0], true));

        game.command("/killstreak give chopper_gunner");
        Network.toServer(player, new UseKillstreakPayload(2));
        game.tick(2);
        assertEquals(0, ready("Chopper Gunner"));
        // At y 0 the chopper gunner finds no free airspace, so the charge comes back with a chat
        // message and no unit is spawned.
        player.setPos(player.getX(), 0, player.getZ());
        game.tick(200);
        assertEquals(1, ready("Chopper Gunner"));
        assertTrue(said(player).contains("No free airspace here."), said(player).toString());
        assertTrue(units(player).isEmpty());
    }

    @Test
    void bombDroneFliesWhereTheControlsSayAndBlowsUpOnFireSparingAllies() throws IOException {
        start(ALLIED);
        ServerPlayer player = game.player();
        ServerPlayer mate = game.server().logIn("Ally"), rival = game.server().logIn("Rival");
        game.command("/killstreak loadout bomb_drone cruise_missile gunship");
        game.command("/killstreak give bomb_drone");
        TestMobs.Hostile mob = TestMobs.spawn(player);
        // Mob, ally and rival are grouped 8 blocks along z from the player, one block apart on x,
        // so one blast tests all three.
        mob.setPos(player.getX(), player.getY(), player.getZ() + 8);
        mate.setPos(player.getX() + 1, player.getY(), player.getZ() + 8);
        rival.setPos(player.getX() - 1, player.getY(), player.getZ() + 8);
        Network.toServer(player, new UseKillstreakPayload(0));
        game.tick(90);
        TacticalViewPayload view = last(TacticalViewPayload.class);
        assertEquals("bomb_drone", view.mode());
        TacticalUnitEntity drone = (TacticalUnitEntity) player.serverLevel().getEntity(view.entityId());
        Vec3 start = drone.position();
        // Presses whatever key the forward mapping is bound to, as raw key input, for 8 ticks.
        hold(Minecraft.getInstance().options.keyUp.getKey().getValue(), false, 8);
        assertTrue(drone.position().distanceTo(start) > 3, "the forward key flies the drone: " + drone.position());
        // Left mouse fires: the drone is removed and hurts the mob and rival but not the ally.
        hold(GLFW.GLFW_MOUSE_BUTTON_LEFT, true, 3);
        assertTrue(drone.isRemoved());
        assertTrue(mob.getHealth() < mob.getMaxHealth() && rival.getHealth() < rival.getMaxHealth());
        assertEquals(mate.getMaxHealth(), mate.getHealth(), "allies are exempt");
        // An entity id of -1 in the view payload marks the session as ended.
        assertEquals(-1, last(TacticalViewPayload.class).entityId());
        assertFalse(TacticalRuntime.busy(player));
    }

    @Test
    void gunshipCyclesItsWeaponsAndEndsOnExitOrWhenTheClientFallsSilent() throws IOException {
        start("");
        ServerPlayer player = game.player();
        game.command("/killstreak loadout bomb_drone cruise_missile gunship");
        // Two charges, so the gunship can be called twice: once for the EXIT session and once for
        // the timeout.
        game.command("/killstreak give gunship 2");
        Network.toServer(player, new UseKillstreakPayload(2));
        game.tick(36 + 141);
        assertEquals("gunship", last(TacticalViewPayload.class).mode());
        List<Integer> weapons = new ArrayList<>();
        // Three CYCLE presses step the weapon from 0 to 1, 2 and back to 0.
        for (int i = 0; i < 3; i++) {
            click(KillstreakKeyMappings.CYCLE);
            weapons.add(last(TacticalViewPayload.class).weapon());
        }
        assertEquals(List.of(1, 2, 0), weapons);
        click(KillstreakKeyMappings.EXIT);
        assertEquals(-1, last(TacticalViewPayload.class).entityId());
        assertFalse(TacticalRuntime.busy(player));

        game.tick(40);
        Network.toServer(player, new UseKillstreakPayload(2));
        game.tick(36);
        assertTrue(last(TacticalViewPayload.class).entityId() >= 0);
        // Leaving the world stops all client input, so after 62 ticks the server must have closed
        // the session on its own.
        Minecraft.getInstance().leaveWorld();
        game.tick(62);
        assertEquals(-1, last(TacticalViewPayload.class).entityId(), "three seconds without input end the session");
        assertFalse(TacticalRuntime.busy(player));
    }

    /** Holds a key (or mouse button) of the client's window down for some ticks. */
    private static void hold(int key, boolean mouse, int ticks) {
        long window = Minecraft.getInstance().getWindow().getWindow();
        // Sets the raw pressed state on the window; the release after the ticks keeps it from
        // staying down into later steps.
        if (mouse) GLFW.hostSetMouseButton(window, key, true); else GLFW.hostSetKey(window, key, true);
        game.tick(ticks);
        if (mouse) GLFW.hostSetMouseButton(window, key, false); else GLFW.hostSetKey(window, key, false);
    }

    private static void click(KeyMapping key) {
        TestGame.click(game, key, 1);
    }

    /** A new world from before research mode (its teammate file exists): its players call killstreaks in directly. */
    private static void start(String teams) throws IOException {
        // Stops the previous game before starting a new world in the same folder with the given
        // teammate list.
        TestGame.stop(game, gameDir);
        game = TestGame.startLegacyWorld(gameDir, teams);
        game.tick(1);
        // Clears the recorded client-bound payloads so later reads start from this world.
        Network.sentToClient.clear();
    }

    private static UUID offline(String name) {
        // The name-based MD5 UUID that offline-mode players get from "OfflinePlayer:" plus the
        // name, matching the ids in the teammate file.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The enemy flag of the map contact at the entity's position. */
    private static int flag(int[] contacts, ServerPlayer entity) {
        // Contacts are packed five ints each, with x and z at offsets 0 and 2 as ten times the
        // coordinate truncated and the flag at offset 4; a player at x 12.37 is stored as 123, and
        // no match gives -1.
        for (int i = 0; i < contacts.length; i += 5) {
            if (contacts[i] == (int) (entity.getX() * 10) && contacts[i + 2] == (int) (entity.getZ() * 10)) {
                return contacts[i + 4];
            }
        }
        return -1;
    }

    /** The "ready" count that /killstreak reports for the slot of that reward. */
    private static int ready(String name) {
        // Searches the chat from the newest line back, so the report of this call wins over older
        // ones.
        game.command("/killstreak");
        List<String> lines = said(game.player());
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(": " + name) && lines.get(i).contains(" - ready ")) {
                // For a line ending in " - ready 3", the regex keeps 3.
                return Integer.parseInt(lines.get(i).replaceAll(".* - ready (\\d+).*", "$1"));
            }
        }
        // No matching line fails the test, showing the chat.
        throw new AssertionError("no slot " + name + " in " + lines);
    }

    private static List<String> said(ServerPlayer player) {
        return Chat.messages(player).stream().map(Chat.Message::string).toList();
    }

    private static List<TacticalUnitEntity> units(ServerPlayer player) {
        // Every tactical unit within 1000 blocks of the player's box, whoever owns it.
        return player.serverLevel().getEntitiesOfClass(TacticalUnitEntity.class,
                player.getBoundingBox().inflate(1000), unit -> true);
    }

    private static <T extends CustomPacketPayload> T last(Class<T> type) {
        return TestGame.last(type);
    }
}
