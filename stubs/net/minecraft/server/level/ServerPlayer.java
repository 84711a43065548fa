// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer (plain, working).
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A player on the server; everything it is told goes to {@link host.Chat}. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    /** A player standing at the flat world's spawn, with the profile's UUID. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, Level.GROUND_HEIGHT, 0), 0.0F, profile);
        this.server = server;
        setUUID(profile.getId());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void sendSystemMessage(Component message) {
        host.Chat.received(this, message, false);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        host.Chat.received(this, message, actionBar);
    }

    /** Takes over what a respawned player keeps from the one it replaces (all of it when not after a death). */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        setGameMode(that.gameMode);
        if (keepEverything) {
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
    }

    /** Closes the open menu, then opens the provider's under the next window id (1-100). */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName()));
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu and tells the client to close its screen. */
    @Override
    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }

    /** Switches the game mode; creative lets the player build instantly and makes it invulnerable. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** The operator level the server grants this player's profile. */
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }
}
