/*
 * Draws the client's killstreak HUD. During normal play it shows a right-hand column of streak
 * slots and, while a radar payload is active or jammed, a rotating minimap in the top-left; while
 * a remote unit is controlled it shows an overlay chosen by the unit's mode. All game state is
 * read from static fields on TacticalClient; this class itself keeps only the radar terrain
 * texture and the block position that texture was sampled around. tick resamples the 64x64 terrain
 * image, radar rotates it around the player, and remote lets NativeRemoteHud draw first and falls
 * back to the hand-drawn overlays only when that returns false. reset releases the texture so the
 * next tick rebuilds it.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.math.Axis;

import java.util.Locale;

import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.RadarPayload;
import net.zalvinex.universal.StreakEarnedPayload;
import net.zalvinex.universal.TacticalViewPayload;
import net.zalvinex.universal.TacticalVisibility;
import net.zalvinex.universal.TerminalStatePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;

public final class TacticalHud {
    /**
     * Colours are packed ARGB with full alpha, as GuiGraphics fill and drawString take them.
     */
    private static final int GREEN = 0xFFB9E29A;
    private static final int WHITE = 0xFFECF0E9;
    private static final int CYAN = 0xFFB2E2E4;
    private static final int RED = 0xFFF07363;
    /**
     * Ticks since the last terrain resample; it only advances while tick's radar condition holds,
     * because the increment sits after the short-circuiting checks.
     */
    private static int terrainTicks;
    /**
     * Handle returned when radarTexture is registered; both are null before the first
     * updateTerrain and again after reset, and radar skips the map while this is null.
     */
    private static net.minecraft.resources.ResourceLocation radarMap;
    private static DynamicTexture radarTexture;
    /**
     * Block X and Z the current terrain image is centred on; radar uses the gap between these and
     * the player's position to slide the map between resamples.
     */
    private static int terrainX;
    private static int terrainZ;

    private TacticalHud() {
    }

    /**
     * Forwards the earned-streak notice to StreakNoticeRenderer.
     */
    public static void earned(StreakEarnedPayload streak) {
        StreakNoticeRenderer.earned(streak);
    }

    /**
     * Releases the registered radar texture and nulls both fields, so tick sees radarTexture ==
     * null and updateTerrain builds and registers a fresh one.
     */
    public static void reset() {
        StreakNoticeRenderer.reset();
        NativeRemoteHud.reset();
        if (radarMap != null) Minecraft.getInstance().getTextureManager().release(radarMap);
        radarMap = null;
        radarTexture = null;
    }

    /**
     * Advances the notice animation even with no world, then resamples terrain only while a radar
     * payload is live and no remote view is open.
     */
    public static void tick() {
        StreakNoticeRenderer.tick();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        // Resample on any of: 40 counted ticks, no texture yet, or the player more than 8 blocks
        // from the sample centre on either axis; for example a sample at X 100 and a player at X
        // 109 gives 9 > 8 and triggers it.
        if ((TacticalClient.radar.active() || TacticalClient.radar.jammed()) && !TacticalClient.remote()
            && (++terrainTicks >= 40 || radarTexture == null
            || Math.abs(minecraft.player.getBlockX() - terrainX) > 8
            || Math.abs(minecraft.player.getBlockZ() - terrainZ) > 8)) {
            // The counter and centre are set before updateTerrain because it reads terrainX and
            // terrainZ to place every pixel.
            terrainTicks = 0;
            terrainX = minecraft.player.getBlockX();
            terrainZ = minecraft.player.getBlockZ();
            updateTerrain();
        }
    }

    /**
     * Fills the 64x64 image with map colours so that each pixel covers every fourth block, a
     * 256-block square centred on terrainX/terrainZ; pixel (0,0) samples terrainX - 128, terrainZ
     * - 128. The texture is created and registered on first use with blur and mipmaps off, so the
     * blocks stay sharp when scaled.
     */
    private static void updateTerrain() {
        Minecraft minecraft = Minecraft.getInstance();
        if (radarTexture == null) {
            radarTexture = new DynamicTexture(new NativeImage(64, 64, false));
            radarTexture.setFilter(false, false);
            radarMap = minecraft.getTextureManager().register("killstreak_radar", radarTexture);
        }
        NativeImage image = radarTexture.getPixels();
        // With no pixel buffer there is nothing to write or upload.
        if (image == null) return;
        for (int z = 0; z < 64; z++) for (int x = 0; x < 64; x++) {
            int worldX = terrainX + (x - 32) * 4;
            int worldZ = terrainZ + (z - 32) * 4;
            BlockPos position = new BlockPos(worldX, 0, worldZ);
            // Default colour for columns whose chunk is not loaded; like block map colours it is
            // 0xRRGGBB and goes through rgba.
            int color = 0x23302B;
            if (minecraft.level.hasChunkAt(position)) {
                // The heightmap value is the first free Y above the column, so subtracting 1 lands
                // on the top block; the no-leaves heightmap lets ground show through tree
                // canopies.
                int height = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, worldX, worldZ) - 1;
                position = new BlockPos(worldX, height, worldZ);
                color = minecraft.level.getBlockState(position).getMapColor(minecraft.level, position).col;
            }
            image.setPixelRGBA(x, z, rgba(color));
        }
        // Pushes the edited pixels to the GPU; without it the map keeps showing the previous
        // sample.
        radarTexture.upload();
    }

    /**
     * Swaps the low and high colour bytes and forces full alpha, converting 0xRRGGBB into the byte
     * order setPixelRGBA takes; for example 0x123456 becomes 0xFF563412.
     */
    static int rgba(int argb) {
        return 0xFF000000 | ((argb & 0xFF) << 16) | (argb & 0xFF00)
            | ((argb >> 16) & 0xFF);
    }

    /**
     * Forwards banner drawing to StreakNoticeRenderer.
     */
    public static void banner(GuiGraphics graphics) {
        StreakNoticeRenderer.render(graphics);
    }

    /**
     * Lays out the right-hand column: up to two 29-pixel extra slots on top (MGB, then bonus
     * package), then three streak rows, all 124 pixels wide at width - 130, vertically centred,
     * then draws the radar.
     */
    public static void normal(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        TerminalStatePayload terminal = TacticalClient.terminal;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // An empty queue string is special-cased because splitting "" yields one empty element,
        // which would count as a queued package.
        String[] queued = TacticalClient.bonus.queue().isEmpty()
            ? new String[0] : TacticalClient.bonus.queue().split(",");
        // The terminal's MGB count wins; without a terminal the bonus flag counts as one.
        int mgb = terminal != null ? terminal.mgbCount() : TacticalClient.bonus.mgb() ? 1 : 0;
        int packages = (queued.length > 0 ? 1 : 0) + (mgb > 0 ? 1 : 0);
        // Prepaid rows are 39 pixels tall instead of 29 to fit a third line with the requisition
        // count.
        boolean prepaid = TacticalClient.research != null && !TacticalClient.research.streakMode();
        int rowHeight = prepaid ? 39 : 29;
        // Total column height is three rows plus 29 per extra slot, less the 2-pixel trailing gap;
        // with height 240, no extras and 29-pixel rows this is 85, so y = (240 - 85) / 2 = 77, and
        // never less than 8.
        int y = Math.max(8, (height - (3 * rowHeight + packages * 29 - 2)) / 2);
        // Streak rows need terminal data, but the extra slots and radar below are drawn either
        // way.
        if (terminal != null) {
            String[] ids = {terminal.slot1(), terminal.slot2(), terminal.slot3()};
            for (int i = 0; i < 3; i++) {
                int slotX = width - 130;
                // Streak rows start below any extra slots.
                int slotY = y + packages * 29 + i * rowHeight;
                int count = terminal.counts()[i];
                // Rows with no charges are drawn grey instead of green.
                int color = count > 0 ? GREEN : 0xFFA9B1A6;
                graphics.fill(slotX, slotY, width - 6, slotY + rowHeight - 2, 0xD00E1513);
                TacticalClient.icon(graphics, ids[i], slotX + 3, slotY + 2, 23);
                graphics.drawString(minecraft.font, minecraft.font
                    .plainSubstrByWidth(Component.translatable("streak.zalvinex." + ids[i]).getString(), 90),
                    slotX + 30, slotY + 3, color, false);
                // An unrecognised id falls back to UAV's thresholds; the terminal's score mode
                // chooses between score and kill thresholds.
                StreakReward reward = StreakReward.byId(ids[i]).orElse(StreakReward.UAV);
                int threshold = terminal.scoreMode() ? reward.score() : reward.kills();
                KeyMapping binding = i == 0 ? KillstreakKeyMappings.USE_SLOT_1
                    : i == 1 ? KillstreakKeyMappings.USE_SLOT_2 : KillstreakKeyMappings.USE_SLOT_3;
                // Second line reads "[key]  xcount  progress/threshold", cut to 90 pixels.
                graphics.drawString(minecraft.font, minecraft.font
                    .plainSubstrByWidth("[" + key(binding) + "]  x" + count
                    + "  " + terminal.progress()[i] + "/" + threshold, 90),
                    slotX + 30, slotY + 14, color, false);
                if (prepaid) {
                    // Shown red when no requisitions are left for this reward.
                    int paid = TacticalClient.research.requisitionCount(ids[i]);
                    graphics.drawString(minecraft.font, minecraft.font
                        .plainSubstrByWidth(Component.translatable(
                        "hud.zalvinex.requisition_count", paid).getString(), 90),
                        slotX + 30, slotY + 24, paid > 0 ? 0xFFA9B1A6 : RED, false);
                }
                // The 87-pixel progress bar sits 4 pixels above the row's bottom edge, whatever
                // the row height.
                bar(graphics, slotX + 30, slotY + rowHeight - 4, 87, 1,
                    terminal.progress()[i], threshold, color);
            }
        }
        // The MGB slot sits on top; the package slot goes below it when both are shown.
        int packageY = y + (mgb > 0 ? 29 : 0);
        // Only the first queued id gets an icon; duplicate counts its copies in the queue, so
        // "a,b,a" shows a with count 2 of 3 total. An unrecognised first id is shown as UAV and
        // counts only entries equal to UAV's id.
        if (queued.length > 0) {
            String id = StreakReward.byId(queued[0]).orElse(StreakReward.UAV).id();
            int duplicate = 0;
            for (String queuedId : queued) if (queuedId.equals(id)) duplicate++;
            extraSlot(graphics, width - 130, packageY, id,
                Component.translatable("hud.zalvinex.package_slot",
                Component.translatable("streak.zalvinex." + id)).getString(),
                Component.translatable("hud.zalvinex.package_slot_count",
                key(KillstreakKeyMappings.BONUS), duplicate,
                queued.length).getString(),
                0xFFDFC989);
        }
        // MGB always takes the top position y, matching the packageY shift above.
        if (mgb > 0) extraSlot(graphics, width - 130, y, "mgb",
            Component.translatable("streak.zalvinex.mgb").getString(),
            "[" + key(KillstreakKeyMappings.MGB) + "]  x" + mgb, RED);
        // Drawn last so the minimap sits over the top-left of the screen on every normal frame
        // while a radar payload is active or jammed.
        radar(graphics);
    }

    /**
     * Draws a 124x27 panel with a 23-pixel icon centred in its left part, two text lines cut to 90
     * pixels, and a 1-pixel underline spanning 87 pixels, the same width as the streak progress
     * bars.
     */
    private static void extraSlot(GuiGraphics graphics, int x, int y, String id, String name,
                                  String prompt, int color) {
        Font font = Minecraft.getInstance().font;
        graphics.fill(x, y, x + 124, y + 27, 0xD00E1513);
        OriginalRewardUi.icon(graphics, id, x + 14.5f, y + 13.5f, 23f, WHITE, 1f);
        graphics.drawString(font, font.plainSubstrByWidth(name, 90), x + 30, y + 3, color, false);
        graphics.drawString(font, font.plainSubstrByWidth(prompt, 90), x + 30, y + 14, color, false);
        graphics.fill(x + 30, y + 25, x + 117, y + 26, color);
    }

    /**
     * Draws the 94-pixel minimap at (9,12) heading-up: the terrain image and contacts are rotated
     * so the player's facing points up, and the view spans 160 blocks across.
     */
    private static void radar(GuiGraphics graphics) {
        RadarPayload radar = TacticalClient.radar;
        if (!radar.active() && !radar.jammed()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        int x = 9;
        int y = 12;
        int size = 94;
        int centerX = x + size / 2;
        int centerY = y + size / 2;
        float yaw = minecraft.player.getYRot();
        double radians = Math.toRadians(yaw);
        // 94 / 160 = 0.5875 pixels per block.
        double metersToPixels = size / 160.0;

        graphics.fill(x, y, x + size, y + size, 0xFF122019);
        // Scissoring keeps the rotated map, scan lines and contact markers inside the square.
        graphics.enableScissor(x, y, x + size, y + size);
        if (radarMap != null && !radar.jammed()) {
            // The 256-block image becomes (int) (256 * 0.5875) = 150 pixels, so its 75-pixel
            // half-width exceeds the square's 66.5-pixel half-diagonal and the rotated map still
            // covers the corners while the player is near the sample centre.
            int mapPixels = (int) (256 * metersToPixels);
            graphics.pose().pushPose();
            graphics.pose().translate(centerX, centerY, 0);
            // Rotating by 180 - yaw puts the facing direction at the top, the same angle used for
            // the N marker below.
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(180f - yaw));
            // The offset is the sample centre minus the player's position, in pixels; it is
            // applied in the map's own frame so the terrain slides under the player between
            // resamples.
            int offsetX = (int) ((terrainX - minecraft.player.getX()) * metersToPixels);
            int offsetZ = (int) ((terrainZ - minecraft.player.getZ()) * metersToPixels);
            graphics.blit(radarMap, -mapPixels / 2 + offsetX, -mapPixels / 2 + offsetZ,
                mapPixels, mapPixels, 0f, 0f, 64, 64, 64, 64);
            graphics.pose().popPose();
        }
        if (radar.jammed()) {
            for (int i = 0; i < 18; i++) {
                int scan = (int) ((System.currentTimeMillis() / 35L + i * 13L) % size);
                graphics.hLine(x, x + size, y + scan, 0x886F7A6C);
            }
            graphics.drawCenteredString(minecraft.font, net.minecraft.client.resources.language.I18n
                    .get("hud.zalvinex.no_signal"), centerX, centerY, WHITE);
        } else {
            // Three grid lines each way split the square into quarters.
            for (int i = 1; i < 4; i++) {
                graphics.hLine(x, x + size, y + i * size / 4, 0x66596B56);
                graphics.vLine(x + i * size / 4, y, y + size, 0x66596B56);
            }
            // Contacts arrive four ints at a time: X, Y and Z in tenths of a block, then a heading
            // in degrees; the i + 3 bound drops a trailing incomplete group.
            for (int i = 0; i + 3 < radar.contacts().length; i += 4) {
                net.minecraft.world.phys.Vec3 contactPosition = new net.minecraft.world.phys.Vec3(radar.contacts()[i]
                        / 10d, radar.contacts()[i + 1] / 10d, radar.contacts()[i + 2] / 10d);
                if (!TacticalVisibility.surfacePointVisible(contactPosition)) continue;
                double worldX = radar.contacts()[i] / 10d - minecraft.player.getX();
                double worldZ = radar.contacts()[i + 2] / 10d - minecraft.player.getZ();
                // Minecraft's yaw measures clockwise from south: south=0, west=90,
                // north=180, east=-90. Negate both X and Z for a conventional
                // radar projection so east is displayed on the right.
                int pixelX = (int) (centerX + (-worldX * Math.cos(radians) - worldZ * Math.sin(radians))
                        * metersToPixels);
                int pixelY = (int) (centerY + (worldX * Math.sin(radians) - worldZ * Math.cos(radians))
                        * metersToPixels);
                // Markers within 3 pixels of the edge are skipped so they are not cut off by the
                // scissor.
                if (pixelX < x + 3 || pixelX > x + size - 3
                        || pixelY < y + 3 || pixelY > y + size - 3) continue;
                if (radar.advanced()) {
                    // Advanced radar draws a heading arrow turned relative to the player's yaw;
                    // basic radar draws a 4x4 square.
                    arrow(graphics, pixelX, pixelY, radar.contacts()[i + 3] - yaw, RED, 4);
                } else {
                    graphics.fill(pixelX - 2, pixelY - 2, pixelX + 2, pixelY + 2, RED);
                }
            }
            // The player marker always points straight up, since the map itself is rotated.
            arrow(graphics, centerX, centerY, 0f, GREEN, 6);
        }
        graphics.disableScissor();
        graphics.renderOutline(x, y, size, size, 0xFFB9CE9D);
        // Adding 180 to yaw makes north read 0 and east 90; yaw is truncated to an int before the
        // modulo.
        int heading = Math.floorMod((int) yaw + 180, 360);
        graphics.drawString(minecraft.font, (radar.advanced()
                ? net.zalvinex.killstreaks.StreakReward.ADVANCED_UAV
                : net.zalvinex.killstreaks.StreakReward.UAV).displayName().getString()
                + " / " + heading + "\u00b0", x, y + size + 3, GREEN, false);
        // The N marker orbits at radius 94 / 2 - 8 = 39; at yaw 180 northRadians is 0, so it sits
        // 39 pixels straight above centre.
        double northRadians = Math.toRadians(180.0f - yaw);
        int northX = (int) (centerX + Math.sin(northRadians) * (size / 2 - 8));
        int northY = (int) (centerY - Math.cos(northRadians) * (size / 2 - 8));
        graphics.drawCenteredString(minecraft.font, "N", northX, northY - 4, WHITE);
    }

    /**
     * Remote-view overlay: NativeRemoteHud draws first and returns whether it handled the frame;
     * only when it did not are OriginalHud and the mode-specific overlay drawn. Contact boxes and
     * research weapon status are drawn in both cases.
     */
    public static void remote(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        TacticalViewPayload state = TacticalClient.state;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        boolean nativeHud = NativeRemoteHud.render(graphics);
        if (!nativeHud) OriginalHud.remote(graphics);
        // Both "wheelson" and "precision" share the ground overlay; any other mode string shows a
        // connecting message.
        if (!nativeHud) switch (state.mode()) {
            case "gunship" -> gunship(graphics);
            case "chopper" -> chopper(graphics);
            case "wheelson", "precision" -> wheelson(graphics);
            case "cruise" -> cruise(graphics);
            case "bomb_drone" -> drone(graphics);
            default -> graphics.drawCenteredString(mc.font, net.minecraft.client
                .resources.language.I18n.get("hud.zalvinex.connecting"),
                width / 2, height / 2, WHITE);
        }
        contacts(graphics);
        ResearchWeaponHud.status(graphics);
        // Precision mode warns below 20 fuel, every other mode below 200.
        int criticalFuel = state.mode().equals("precision") ? 20 : 200;
        // The low-fuel warning is shown for 400 ms of every 800 ms.
        if (!nativeHud && TacticalClient.fuel() < criticalFuel
                && System.currentTimeMillis() % 800L < 400L) {
            graphics.drawCenteredString(mc.font, net.minecraft.client.resources.language.I18n
                .get("hud.zalvinex.native_remote_low_fuel"),
                width / 2, height - 70, RED);
        }
    }

    /**
     * Bomb drone overlay: white frame, compass and centre brackets, recording label switching
     * IR/EO with thermal, a battery bar of fuel out of 600, and an armed-time readout of fuel / 20
     * using integer division, so 39 reads 1.
     */
    private static void drone(GuiGraphics graphics) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int x = width / 2;
        int y = height / 2;
        frame(graphics, WHITE, 13, 35);
        compass(graphics, WHITE, 15);
        text(graphics, StreakReward.BOMB_DRONE.displayName().getString(), 18, 39, WHITE);
        text(graphics, "\u25cf REC / " + (TacticalClient.state.thermal() ? "IR" : "EO"), width - 91, 39, WHITE);
        brackets(graphics, x, y, 38, 26, WHITE);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, WHITE);
        telemetry(graphics, WHITE, 19, 62);
        // The battery bar runs from Y 65 and is at least 8 pixels tall on short screens.
        verticalBar(graphics, width - 35, 65, 6, Math.max(8, height - 145),
                TacticalClient.fuel(), 600, WHITE);
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.battery_label"), width - 41, 53, WHITE);
        TacticalClient.icon(graphics, "bomb_drone", 18, height - 75, 27);
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.c4_armed_time", TacticalClient.fuel() / 20),
                51, height - 64, WHITE);
        hint(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.native_drone_controls",
                key(Minecraft.getInstance().options.keyAttack), movement(),
                key(Minecraft.getInstance().options.keyJump),
                key(Minecraft.getInstance().options.keyShift),
                key(KillstreakKeyMappings.THERMAL), key(KillstreakKeyMappings.ZOOM),
                key(KillstreakKeyMappings.EXIT)), WHITE);
    }

    /**
     * Cruise missile overlay: green frame and compass, a ringed crosshair, pitch readout, a
     * projected impact coordinate and a fuel bar out of 300 across the screen width.
     */
    private static void cruise(GuiGraphics graphics) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int x = width / 2;
        int y = height / 2;
        frame(graphics, GREEN, 8, 25);
        compass(graphics, GREEN, 10);
        text(graphics, net.zalvinex.killstreaks.StreakReward.CRUISE_MISSILE
                .displayName().getString() + " / " + net.minecraft.client
                .resources.language.I18n.get("hud.zalvinex.guidance"), 16, 31, GREEN);
        brackets(graphics, x, y, 48, 31, GREEN);
        circle(graphics, x, y, 12, GREEN);
        graphics.hLine(x - 28, x - 8, y, GREEN);
        graphics.hLine(x + 8, x + 28, y, GREEN);
        graphics.vLine(x, y - 28, y - 8, GREEN);
        graphics.vLine(x, y + 8, y + 28, GREEN);
        telemetry(graphics, GREEN, 16, 55);
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.pitch", (int) TacticalClient.pitch()), width - 90, 55, GREEN);
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera != null) {
            // The impact point comes from a ray up to 256 blocks from the camera eye along the
            // controlled pitch and yaw, stopping on block colliders and on any fluid.
            net.minecraft.world.phys.Vec3 start = camera.getEyePosition();
            net.minecraft.world.phys.Vec3 direction = net.minecraft.world.phys.Vec3
                    .directionFromRotation(TacticalClient.pitch(), TacticalClient.yaw());
            BlockHitResult hit = Minecraft.getInstance().level.clip(new net.minecraft.world.level
                    .ClipContext(start, start.add(direction.scale(256)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.ANY, camera));
            // Coordinates are cast to int, so they truncate toward zero rather than flooring.
            text(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.impact_coordinates", (int) hit.getLocation().x,
                    (int) hit.getLocation().z), 16, height - 67, GREEN);
        }
        bar(graphics, 16, height - 54, width - 32, 3, TacticalClient.fuel(), 300, GREEN);
        hint(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.cruise_controls", key(Minecraft
                .getInstance().options.keyAttack), key(KillstreakKeyMappings.EXIT)), GREEN);
    }

    /**
     * Ground overlay for both wheelson and precision airstrike; precision swaps the title, status
     * word, icon and control hint, and drops the auto-sentry line.
     */
    private static void wheelson(GuiGraphics graphics) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int x = width / 2;
        int y = height / 2;
        boolean precision = TacticalClient.state.mode().equals("precision");
        frame(graphics, CYAN, 18, 31);
        compass(graphics, CYAN, 14);
        text(graphics, (precision ? net.zalvinex.killstreaks.StreakReward.PRECISION_AIRSTRIKE
                : net.zalvinex.killstreaks.StreakReward.WHEELSON).displayName().getString()
                + " / " + net.minecraft.client.resources.language.I18n.get(
                precision ? "hud.zalvinex.fire_control" : "hud.zalvinex.ground_link"),
                24, 37, CYAN);
        graphics.hLine(x - 24, x - 6, y, CYAN);
        graphics.hLine(x + 6, x + 24, y, CYAN);
        graphics.vLine(x, y - 19, y - 6, CYAN);
        graphics.vLine(x, y + 6, y + 19, CYAN);
        text(graphics, String.format(Locale.ROOT, "%.1f M/S", TacticalClient.state.speed()),
                width - 90, 58, CYAN);
        // Turret heading uses the same yaw + 180 convention as the compass, so north reads 0.
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.turret", Math.floorMod(
                (int) TacticalClient.yaw() + 180, 360)), 24, 58, CYAN);
        TacticalClient.icon(graphics, precision ? "precision_airstrike" : "wheelson_hs", 24,
                height - 79, 32);
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.hull", TacticalClient.state.health()), 64, height - 69, CYAN);
        // Hull health is shown against a maximum of 100.
        bar(graphics, 64, height - 56, 100, 4, TacticalClient.state.health(), 100, CYAN);
        if (precision) hint(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.precision_controls",
                key(Minecraft.getInstance().options.keyAttack), key(KillstreakKeyMappings.THERMAL),
                key(KillstreakKeyMappings.ZOOM),
                key(KillstreakKeyMappings.EXIT)), CYAN);
        else {
            text(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.auto_sentry_key",
                    key(KillstreakKeyMappings.AUTO)),
                    width - 140, height - 65, CYAN);
            hint(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.wheelson_controls",
                    key(Minecraft.getInstance().options.keyUp) + "/"
                    + key(Minecraft.getInstance().options.keyDown),
                    key(Minecraft.getInstance().options.keyLeft) + "/"
                    + key(Minecraft.getInstance().options.keyRight),
                    key(Minecraft.getInstance().options.keyAttack),
                    key(KillstreakKeyMappings.AUTO),
                    key(KillstreakKeyMappings.EXIT)), CYAN);
        }
    }

    /**
     * Chopper gunner overlay: heading tape, optical/thermal title, hull readout, crosshair, a
     * five-rung pitch ladder, rocket pips, flare count and weapon state.
     */
    private static void chopper(GuiGraphics graphics) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int x = width / 2;
        int y = height / 2;
        compass(graphics, GREEN, 15);
        text(graphics, net.zalvinex.killstreaks.StreakReward.CHOPPER_GUNNER
                .displayName().getString() + " / " + (TacticalClient.state.thermal()
                ? net.minecraft.client.resources.language.I18n.get("hud.zalvinex.native_action_thermal")
                : net.minecraft.client.resources.language.I18n.get("hud.zalvinex.optical")), 15, 37, GREEN);
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.hull", TacticalClient.state.health()),
                width - 98, 37, GREEN);
        graphics.hLine(x - 35, x - 9, y, GREEN);
        graphics.hLine(x + 9, x + 35, y, GREEN);
        graphics.vLine(x, y - 22, y - 7, GREEN);
        graphics.vLine(x, y + 7, y + 22, GREEN);
        circle(graphics, x, y, 5, GREEN);
        // Rungs are fixed 21 pixels apart and labelled pitch - 20 to pitch + 20 in steps of 10, so
        // the labels change with pitch rather than the rungs moving.
        for (int i = -2; i <= 2; i++) {
            int lineY = y + i * 21;
            graphics.hLine(x - 68, x - 43, lineY, 0xFF7FAB69);
            graphics.hLine(x + 43, x + 68, lineY, 0xFF7FAB69);
            text(graphics, Integer.toString((int) TacticalClient.pitch() + i * 10), x + 74, lineY - 4, GREEN);
        }
        telemetry(graphics, GREEN, 15, 57);
            int rockets = TacticalClient.state.rockets();
            int flares = TacticalClient.state.flares();
            text(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.native_action_rockets"), 15, height - 78, GREEN);
            // Eight 6-pixel pips 9 pixels apart are lit for the remaining rockets; counts above 8
            // still light only eight.
            for (int i = 0; i < 8; i++) graphics.fill(15 + i * 9, height - 65, 21 + i * 9, height - 57,
                i < rockets ? GREEN : 0xFF364333);
            text(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.flares_key", flares, key(KillstreakKeyMappings.FLARES)),
                    width - 130, height - 74, GREEN);
            // Shows reload while the rocket cooldown is above zero, otherwise ready.
            text(graphics, TacticalClient.rocketCooldown() > 0 ? net.minecraft.client
                .resources.language.I18n.get("hud.zalvinex.rocket_reload")
                : net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.weapon_ready"), 15, height - 53, GREEN);
            hint(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.chopper_controls",
                    movement(), altitude(), key(Minecraft.getInstance().options.keyAttack),
                    key(Minecraft.getInstance().options.keyUse),
                    key(KillstreakKeyMappings.THERMAL), key(KillstreakKeyMappings.ZOOM),
                    key(KillstreakKeyMappings.EXIT)), GREEN);
    }

    /**
     * Gunship overlay: the reticle follows the selected weapon clamped to 0..2 (cross with
     * brackets, ringed dot, or diamond), while the unclamped selection highlights the slot rows
     * and picks the ammo line.
     */
    private static void gunship(GuiGraphics graphics) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int x = width / 2;
        int y = height / 2;
        int selected = TacticalClient.state.weapon();
        int weapon = Mth.clamp(selected, 0, 2);
        int color = WHITE;
        frame(graphics, color, 10, 25);
        compass(graphics, color, 10);
        text(graphics, net.zalvinex.killstreaks.StreakReward.GUNSHIP.displayName().getString()
                + " / " + net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.fire_control"), 16, 31, color);
        text(graphics, TacticalClient.state.thermal()
                ? net.minecraft.client.resources.language.I18n.get("hud.zalvinex.camera_thermal")
                : net.minecraft.client.resources.language.I18n.get("hud.zalvinex.camera_optical"),
                width - 84, 31, color);
        if (weapon == 0) {
            graphics.hLine(x - 19, x + 19, y, color);
            graphics.vLine(x, y - 19, y + 19, color);
            brackets(graphics, x, y, 30, 24, color);
        } else if (weapon == 1) {
            circle(graphics, x, y, 23, color);
            graphics.hLine(x - 38, x - 26, y, color);
            graphics.hLine(x + 26, x + 38, y, color);
            graphics.vLine(x, y - 38, y - 26, color);
            graphics.vLine(x, y + 26, y + 38, color);
            graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
        } else {
            line(graphics, x, y - 30, x + 30, y, color);
            line(graphics, x + 30, y, x, y + 30, color);
            line(graphics, x, y + 30, x - 30, y, color);
            line(graphics, x - 30, y, x, y - 30, color);
            brackets(graphics, x, y, 45, 35, color);
            graphics.hLine(x - 8, x + 8, y, color);
            graphics.vLine(x, y - 8, y + 8, color);
        }
        int[] slots = ResearchWeaponHud.gunshipSlots();
        for (int row = 0; row < slots.length; row++) {
            int slot = slots[row];
            // Rows are 18 pixels apart and the block moves up 18 for each slot past three, so the
            // last row always lands at height - 74.
            int slotY = height - 110 - (slots.length - 3) * 18 + row * 18;
            int slotColor = slot == selected ? color : 0xFF829084;
            graphics.fill(15, slotY - 2, 168, slotY + 14,
                    slot == selected ? 0xA83B4841 : 0x50131C18);
            text(graphics, "[" + key(ResearchWeaponHud.key(slot)) + "] "
                    + ResearchWeaponHud.name(slot), 20, slotY, slotColor);
            text(graphics, ResearchWeaponHud.ammo(slot), 113, slotY, slotColor);
        }
                Entity gunshipCamera = Minecraft.getInstance().getCameraEntity();
                // Arc is how far the camera yaw sits from the gunship's mount yaw at this frame's
                // partial tick, wrapped to ±180 and made absolute; it is 0 when the camera is not
                // a TacticalUnitEntity.
                float arc = gunshipCamera instanceof TacticalUnitEntity ship
                        ? Math.abs(Mth.wrapDegrees(TacticalClient.yaw()
                                - GunshipFlight.mountYaw(ship.renderFlightYaw(
                                Minecraft.getInstance().getTimer()
                                        .getGameTimeDeltaPartialTick(true)))))
                        : 0f;
                // The warning triggers at 88 degrees of arc or 74 of pitch, just inside the 90 and
                // 75 shown in the normal limits text.
                boolean pitchLimited = Math.abs(TacticalClient.pitch()) > 74f;
                boolean limited = arc > 88f || pitchLimited;
                text(graphics, limited ? net.minecraft.client.resources.language.I18n
                                .get("hud.zalvinex.gimbal_limit")
                                : net.minecraft.client.resources.language.I18n.get(
                                        "hud.zalvinex.gimbal_limits", 90, 75),
                                width - 156, height - 112,
                                limited ? 0xFFDFB778 : 0xFF829084);
                text(graphics, net.minecraft.client.resources.language.I18n.get(
                                "hud.zalvinex.orbit_altitude", altitudeValue()),
                                width - 156, height - 93, color);
        // Reload is read for the clamped weapon and shown with one decimal after dividing by 20,
        // so 30 becomes "1.5"; otherwise a positive cooldown shows the firing cycle and zero shows
        // ready.
        int reloadTicks = TacticalClient.reload(weapon);
        text(graphics, reloadTicks > 0 ? net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.reload_time", String.format(Locale.ROOT,
                "%.1f", reloadTicks / 20f))
                : TacticalClient.cooldown() > 0 ? net.minecraft.client.resources.language.I18n
                .get("hud.zalvinex.firing_cycle")
                : net.minecraft.client.resources.language.I18n.get("hud.zalvinex.weapon_ready"),
                width - 156, height - 77, reloadTicks > 0 ? 0xFFDFB778 : color);
        text(graphics, ResearchWeaponHud.ammo(selected), width - 156, height - 64, color);
            text(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.exit_key", key(KillstreakKeyMappings.EXIT)),
                    width - 156, height - 51, color);
            hint(graphics, net.minecraft.client.resources.language.I18n.get(
                    "hud.zalvinex.gunship_controls",
                    key(ResearchWeaponHud.fireKey()), key(KillstreakKeyMappings.CYCLE),
                    key(KillstreakKeyMappings.THERMAL),
                    key(KillstreakKeyMappings.ZOOM)), color);
    }

    /**
     * Projects radar contacts onto the remote view with a pinhole camera built from the controlled
     * pitch, yaw and field of view, and boxes those that land on screen; jammed radar or no camera
     * entity draws nothing.
     */
    private static void contacts(GuiGraphics graphics) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null || TacticalClient.radar.jammed()) return;
        net.minecraft.world.phys.Vec3 eye = camera.getEyePosition();
        net.minecraft.world.phys.Vec3 forward = net.minecraft.world.phys.Vec3
                .directionFromRotation(TacticalClient.pitch(), TacticalClient.yaw());
        // Right is the horizontal direction 90 degrees round from yaw, and right × forward gives
        // up, so the three axes stay perpendicular at any pitch.
        net.minecraft.world.phys.Vec3 right = net.minecraft.world.phys.Vec3
                .directionFromRotation(0f, TacticalClient.yaw() + 90f);
        net.minecraft.world.phys.Vec3 up = right.cross(forward);
        // The focal length in GUI pixels makes a point at the edge of the vertical field of view
        // land on the top or bottom edge; at fov 70 and height 240 it is 240 / (2 * 0.7002), about
        // 171.
        double focal = graphics.guiHeight() / (2.0 * Math.tan(
                Math.toRadians(TacticalClient.fov()) / 2.0));
        int[] contacts = TacticalClient.radar.contacts();
        for (int i = 0; i + 3 < contacts.length; i += 4) {
            net.minecraft.world.phys.Vec3 contact = new net.minecraft.world.phys.Vec3(contacts[i]
                    / 10d, contacts[i + 1] / 10d, contacts[i + 2] / 10d);
            if (!TacticalVisibility.pointVisible(contact)) continue;
            net.minecraft.world.phys.Vec3 offset = contact.subtract(eye);
            double depth = offset.dot(forward);
            // Contacts behind the camera or less than one block in front are skipped, which also
            // keeps the division by depth away from zero.
            if (depth < 1d) continue;
            // With focal 171, a contact 10 blocks ahead and 2 to the right lands 2 * 171 / 10,
            // about 34 pixels right of centre.
            int screenX = (int) (graphics.guiWidth() / 2 + offset.dot(right) * focal / depth);
            int screenY = (int) (graphics.guiHeight() / 2 - offset.dot(up) * focal / depth);
            // Margins keep boxes clear of the top header and the bottom hint strip.
            if (screenX < 12 || screenY < 48 || screenX > graphics.guiWidth() - 12
                    || screenY > graphics.guiHeight() - 80) continue;
            int boxColor = TacticalClient.state.thermal() ? WHITE : RED;
            // NativeRemoteHud.contact returns whether it drew the marker; otherwise plain 8x10
            // brackets are used.
            if (!NativeRemoteHud.contact(graphics, screenX, screenY, boxColor)) brackets(graphics,
                    screenX, screenY, 8, 10, boxColor);
        }
    }

    /**
     * Plots one pixel per step along the longer axis with integer interpolation; Math.max(1,
     * steps) prevents division by zero when both ends match, which draws a single pixel.
     */
    static void line(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / Math.max(1, steps);
            int y = y1 + (y2 - y1) * i / Math.max(1, steps);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Plots 72 single-pixel dots 5 degrees apart, with offsets truncated toward zero.
     */
    private static void circle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int i = 0; i < 72; i++) {
            double angle = i * Math.PI / 36.0;
            int x = centerX + (int) (Math.cos(angle) * radius);
            int y = centerY + (int) (Math.sin(angle) * radius);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Draws a filled triangle pointing up with a 3-pixel stem, rotated by yaw degrees about (x,y);
     * at size 6 the rows from -6 to -1 have half-widths 0, 0, 1, 1, 2, 2.
     */
    static void arrow(GuiGraphics graphics, int x, int y, float yaw, int color, int size) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(yaw));
        for (int i = 0; i < size; i++) graphics.hLine(-i / 2, i / 2, -size + i, color);
        graphics.fill(-1, 0, 2, size / 2, color);
        graphics.pose().popPose();
    }

    /**
     * Draws four corner L-shapes with 8-pixel legs around a box of the given half extents.
     */
    private static void brackets(GuiGraphics graphics, int centerX, int centerY, int halfWidth, int halfHeight, int color) {
        int length = 8;
        for (int side : new int[]{-1, 1}) {
            graphics.hLine(centerX - halfWidth, centerX - halfWidth + length, centerY + side * halfHeight, color);
            graphics.hLine(centerX + halfWidth - length, centerX + halfWidth, centerY + side * halfHeight, color);
            graphics.vLine(centerX + side * halfWidth, centerY - halfHeight, centerY - halfHeight + length, color);
            graphics.vLine(centerX + side * halfWidth, centerY + halfHeight - length, centerY + halfHeight, color);
        }
    }

    /**
     * Outlines a rectangle inset by side, from top down to height - 50, just above the 44-pixel
     * hint strip.
     */
    private static void frame(GuiGraphics graphics, int color, int side, int top) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        graphics.hLine(side, width - side, top, color);
        graphics.vLine(side, top, height - 50, color);
        graphics.vLine(width - side, top, height - 50, color);
        graphics.hLine(side, width - side, height - 50, color);
    }

    /**
     * Heading tape covering ±60 degrees with a tick every 15 and a label every 30; spacing
     * stretches 120 degrees over width - 32 but at most 2 pixels per degree, so at width 320 the
     * outer ticks sit 120 pixels from centre.
     */
    private static void compass(GuiGraphics graphics, int color, int y) {
        int centerX = graphics.guiWidth() / 2;
        float yaw = TacticalClient.yaw();
        for (int offset = -60; offset <= 60; offset += 15) {
            int x = centerX + (int) (offset * Math.min(2f, (graphics.guiWidth() - 32) / 120f));
            int heading = Math.floorMod((int) yaw + 180 + offset, 360);
            graphics.vLine(x, y + 10, y + 14, color);
            if (offset % 30 == 0) graphics.drawCenteredString(Minecraft.getInstance().font,
                    Integer.toString(heading), x, y, color);
        }
    }

    /**
     * Two lines at the given origin: camera altitude, then speed with one decimal 13 pixels below.
     */
    private static void telemetry(GuiGraphics graphics, int color, int x, int y) {
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.altitude", altitudeValue()), x, y, color);
        text(graphics, net.minecraft.client.resources.language.I18n.get(
                "hud.zalvinex.velocity",
                String.format(Locale.ROOT, "%.1f", TacticalClient.state.speed())),
                x, y + 13, color);
    }

    /**
     * Camera Y truncated to an int, or 0 when there is no camera entity.
     */
    private static int altitudeValue() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        return camera == null ? 0 : (int) camera.getY();
    }

    /**
     * Joins the four movement key labels with no separator, in up, left, down, right order.
     */
    private static String movement() {
        Options options = Minecraft.getInstance().options;
        return key(options.keyUp) + key(options.keyLeft) + key(options.keyDown) + key(options.keyRight);
    }

    private static String altitude() {
        Options options = Minecraft.getInstance().options;
        return key(options.keyJump) + "/" + key(options.keyShift);
    }

    /**
     * Localized label of the key currently bound, so hints follow rebinding.
     */
    private static String key(KeyMapping mapping) {
        return mapping.getTranslatedKeyMessage().getString();
    }

    private static void text(GuiGraphics graphics, String value, int x, int y, int color) {
        graphics.drawString(Minecraft.getInstance().font, value, x, y, color, false);
    }

    /**
     * Fills a 44-pixel strip across the bottom and word-wraps the hint inside 12-pixel side
     * margins.
     */
    private static void hint(GuiGraphics graphics, String value, int color) {
        int height = graphics.guiHeight();
        graphics.fill(0, height - 44, graphics.guiWidth(), height, 0xB80C1512);
        graphics.drawWordWrap(Minecraft.getInstance().font, Component.literal(value),
                12, height - 35, graphics.guiWidth() - 24, color);
    }

    /**
     * Fills a fraction clamped to 0..1 of the track from the left; a maximum of 0 is treated as 1,
     * and 150 of 300 on a 100-pixel bar fills 50 pixels.
     */
    private static void bar(GuiGraphics graphics, int x, int y, int width, int height, int value, int maximum, int color) {
        graphics.fill(x, y, x + width, y + height, 0xFF354336);
        graphics.fill(x, y, x + (int) (width * Mth.clamp((float) value / Math.max(1, maximum), 0f, 1f)), y + height, color);
    }

    /**
     * Same clamped fraction as bar, but filled upward from the bottom edge.
     */
    private static void verticalBar(GuiGraphics graphics, int x, int y, int width, int height, int value, int maximum, int color) {
        graphics.fill(x, y, x + width, y + height, 0xFF354336);
        graphics.fill(x, y + height - (int) (height * Mth.clamp((float) value / Math.max(1, maximum), 0f, 1f)),
                x + width, y + height, color);
    }
}
