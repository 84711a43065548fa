// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options (plain, working).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;

/** The client's options: key mappings (with their vanilla keys), perspective, volumes and view settings. */
public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    private static final String MISC = "key.categories.misc";

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.KEY_F, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.KEY_Q, INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", InputConstants.KEY_F2, MISC);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.KEY_F5,
            MISC);
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", InputConstants.KEY_F11, MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key mapping, vanilla and registered by mods (RegisterKeyMappingsEvent adds to it). */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("screenEffectScale", 1.0);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>("mainHand", HumanoidArm.RIGHT);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("mouseSensitivity", 0.5);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("invertYMouse", false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    /**
     * Never set in this stub, so it stays 0 and getEffectiveRenderDistance gives the plain option,
     * unlike Minecraft, where setServerRenderDistance stores the server's view distance.
     */
    private int serverRenderDistance;

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, INVENTORY);
        }
        // Only these mappings and the hotbar slots are made, fewer than in Minecraft, which also
        // has chat, command, player list and more.
        keyMappings.addAll(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
                keyDrop, keyInventory, keySwapOffhand, keyScreenshot, keyTogglePerspective, keyFullscreen));
        keyMappings.addAll(List.of(keyHotbarSlots));
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * No volume is ever stored, so every source gives 1.0, unlike Minecraft, where each source has
     * its own volume option.
     */
    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<HumanoidArm> mainHand() {
        return mainHand;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }

    /** The chunk radius drawn: the option, capped by the server's view distance once the server sent one. */
    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }
}
