/*
 * Starts a game through the launcher in a temporary folder and checks that the mod has registered
 * its controller item, its unit entity type, a client channel for the terminal state payload and
 * exactly a client and a server config. It then checks the first login: exactly one controller in
 * the inventory, a first chat line naming it, and a terminal state payload sent to the client.
 * After a restart in the same folder, the test expects the controller count and the number of
 * notice lines to still be one, not two.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import host.Chat;
import host.Launcher;
import host.ModLoader;
import host.Network;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.config.ModConfig;
import net.zalvinex.universal.TerminalStatePayload;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher: the mod loads, and the first login hands out the controller once. */
class StartTest {
    /**
     * This is an instance field, so each test gets its own folder, and game.restart() reuses this
     * same folder.
     */
    @TempDir
    Path gameDir;

    @Test
    void modLoadsAndFirstLoginGivesTheControllerOnce() {
        Launcher game = Launcher.start(gameDir);
        assertEquals(ZalvinexMod.CONTROLLER.get(), BuiltInRegistries.ITEM.get(id("killstreak_controller")));
        assertEquals(ZalvinexMod.TACTICAL_UNIT.get(), BuiltInRegistries.ENTITY_TYPE.get(id("tactical_unit")));
        assertTrue(Network.hasClientChannel(TerminalStatePayload.TYPE.id()));
        // The config types are compared as a set, so their order is ignored.
        assertEquals(Set.of(ModConfig.Type.CLIENT, ModConfig.Type.SERVER),
                ModLoader.container().getConfigs().stream().map(ModConfig::getType).collect(Collectors.toSet()));

        ServerPlayer player = game.player();
        assertEquals(1, controllers(player));
        // The whole chat list is passed as the failure message so a mismatch shows what was
        // actually said.
        assertTrue(said(player).getFirst().contains("Killstreak Controller"), said(player).toString());
        assertTrue(Network.sentToClient.stream().anyMatch(sent -> sent.payload() instanceof TerminalStatePayload));

        game.command("/killstreak");
        assertTrue(said(player).contains("Kills: 0, score: 0 (killstreaks)"), said(player).toString());

        game.restart();
        assertEquals(1, controllers(game.player()));
        // The test counts every chat line that names the controller, not just the first line, so a
        // second notice anywhere fails it.
        assertEquals(1, said(game.player()).stream().filter(line -> line.contains("Killstreak Controller")).count());
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ZalvinexMod.MODID, path);
    }

    private static int controllers(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // The loop adds up stack sizes over all slots, so one stack of two or two stacks of
            // one both give 2 and fail the checks for 1.
            if (stack.is(ZalvinexMod.CONTROLLER.get())) count += stack.getCount();
        }
        return count;
    }

    private static List<String> said(ServerPlayer player) {
        return Chat.messages(player).stream().map(Chat.Message::string).toList();
    }
}
