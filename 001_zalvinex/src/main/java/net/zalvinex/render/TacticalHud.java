/*
 * Draws the client's killstreak HUD. In normal play that is a stacked slot panel at the right edge
 * and a mini radar at the top left; while a remote unit is being controlled it is a full-screen
 * overlay chosen by view mode, plus projected radar contacts. Every frame reads state held in
 * TacticalClient (terminal, bonus, radar, view state and control angles). The class itself keeps
 * only the radar terrain texture and its sample centre. tick resamples a 64x64 terrain image
 * around the player, radar rotates it and slides it by the player's drift from that centre, and
 * reset releases it. Shared helpers draw the bars, brackets, lines, circles, compass tape and hint
 * band that every overlay uses.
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
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class TacticalHud {
    /**
     * Shared ARGB colours for text, reticles and markers; each overlay picks one as its theme
     * colour.
     */
    private static final int GREEN = 0xFFB9E29A;
    private static final int WHITE = 0xFFECF0E9;
    private static final int CYAN = 0xFFB2E2E4;
    private static final int RED = 0xFFF07363;
    /**
     * Ticks since the last terrain sample; tick only advances it while the radar conditions hold,
     * and a value of 40 forces a resample.
     */
    private static int terrainTicks;
    /**
     * Texture id for the terrain image; it is non-null exactly while radarTexture is registered,
     * and radar skips terrain while it is null.
     */
    private static ResourceLocation radarMap;
    /**
     * Built lazily by updateTerrain; a null value here is also the signal for tick to sample
     * immediately.
     */
    private static DynamicTexture radarTexture;
    /**
     * Block x of the last sample centre. radar compares the live position against it to shift the
     * image between resamples.
     */
    private static int terrainX;
    private static int terrainZ;

    private TacticalHud() {}

    /**
     * Forwards a newly earned streak to the notice renderer, which owns the banner state.
     */
    public static void earned(StreakEarnedPayload payload) {
        StreakNoticeRenderer.earned(payload);
    }

    /**
     * Clears notice and remote-overlay state and frees the terrain texture. Both fields are nulled
     * so the next qualifying tick sees radarTexture == null, then creates and registers a fresh
     * texture.
     */
    public static void reset() {
        StreakNoticeRenderer.reset();
        NativeRemoteHud.reset();
        if (radarMap != null)
            Minecraft.getInstance().getTextureManager().release(radarMap);
        radarMap = null;
        radarTexture = null;
    }

    /**
     * Runs every client tick. Terrain sampling only happens while a player and level exist, the
     * radar is active or jammed, and no remote view is open. Because of short-circuiting,
     * terrainTicks only counts up while those hold. Example: a player 9 blocks east of terrainX
     * gives |9| > 8 and triggers an immediate resample, even if fewer than 40 ticks have passed.
     */
    public static void tick() {
        StreakNoticeRenderer.tick();
        Minecraft mc = Minecraft.getInstance();
        // Refresh the radar terrain periodically or once the player has moved far enough from the last sample centre
        if (mc.player != null && mc.level != null
                && (TacticalClient.radar.active() || TacticalClient.radar.jammed())
                && !TacticalClient.remote()
                && (++terrainTicks >= 40 || radarTexture == null
                || Math.abs(mc.player.getBlockX() - terrainX) > 8
                || Math.abs(mc.player.getBlockZ() - terrainZ) > 8)) {
            // The counter and centre are reset before sampling because updateTerrain reads
            // terrainX and terrainZ as its centre.
            terrainTicks = 0;
            terrainX = mc.player.getBlockX();
            terrainZ = mc.player.getBlockZ();
            updateTerrain();
        }
    }

    private static void updateTerrain() {
        Minecraft mc = Minecraft.getInstance();
        // On first use this builds a 64x64 image with filtering off, so each pixel stays a sharp
        // 4-block cell when scaled up, and registers it under a dynamic id.
        if (radarTexture == null) {
            radarTexture = new DynamicTexture(new NativeImage(64, 64, false));
            radarTexture.setFilter(false, false);
            radarMap = mc.getTextureManager().register("killstreak_radar", radarTexture);
        }
        NativeImage image = radarTexture.getPixels();
        // Without a pixel buffer there is nothing to write, so the existing texture is kept as is.
        if (image == null)
            return;
        // One pixel per 4 blocks, centred on the last sampled player position
        for (int z = 0; z < 64; z++)
            for (int x = 0; x < 64; x++) {
                // Each pixel covers 4 blocks, so the image spans 256 blocks. Example: x = 0 gives
                // terrainX - 128 and x = 63 gives terrainX + 124.
                int bx = terrainX + (x - 32) * 4;
                int bz = terrainZ + (z - 32) * 4;
                BlockPos at = new BlockPos(bx, 0, bz);
                // Columns in unloaded chunks keep this dark fallback colour instead of querying
                // missing terrain.
                int color = 0x23302B;
                if (mc.level.hasChunkAt(at)) {
                    // The heightmap gives the first free y above the column, so subtracting 1
                    // lands on the topmost non-leaf motion-blocking block, whose map colour is
                    // used.
                    int y = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
                    at = new BlockPos(bx, y, bz);
                    color = mc.level.getBlockState(at).getMapColor(mc.level, at).col;
                }
                // Rows go down the image with z, so image y matches world +Z before radar rotates
                // it.
                image.setPixelRGBA(x, z, rgba(color));
            }
        // Pixel writes only reach the drawn texture after upload; without this the radar keeps
        // showing the previous sample.
        radarTexture.upload();
    }

    // Converts an RGB map colour into the opaque ABGR layout NativeImage expects
    static int rgba(int color) {
        // Example: 0x112233 becomes 0xFF332211. The low and high colour bytes swap, the middle
        // byte stays and alpha is forced to 0xFF.
        return 0xFF000000 | (color & 0xFF) << 16 | color & 0xFF00 | color >> 16 & 0xFF;
    }

    /**
     * Delegates the earned-streak banner to StreakNoticeRenderer.
     */
    public static void banner(GuiGraphics graphics) {
        StreakNoticeRenderer.render(graphics);
    }

    /**
     * Lays out 27-px rows on a 29-px pitch at x = w - 130, vertically centred as one stack. The
     * optional MGB and bonus-package rows sit above the three streak slots, and the radar is drawn
     * afterwards.
     */
    public static void normal(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        TerminalStatePayload t = TacticalClient.terminal;
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        // The bonus queue arrives as a comma-separated id string. The empty case is handled apart
        // because splitting "" yields one empty element, which would count as a package.
        String[] bonus = TacticalClient.bonus.queue().isEmpty()
                ? new String[0]
                : TacticalClient.bonus.queue().split(",");
        // The MGB count comes from the terminal payload when one has arrived; otherwise the bonus
        // flag stands in as a count of 0 or 1.
        int mgb = t != null ? t.mgbCount() : TacticalClient.bonus.mgb() ? 1 : 0;
        // Total rows are 3 plus one for each extra. Example: h = 240 with both extras gives 5 rows
        // and (240 - 145 - 2) / 2 = 46. The floor of 8 keeps the stack's top on screen when h is
        // small.
        int base = Math.max(8, (h - ((3 + (bonus.length > 0 ? 1 : 0) + (mgb > 0 ? 1 : 0)) * 29 - 2)) / 2);
        int extras = (bonus.length > 0 ? 1 : 0) + (mgb > 0 ? 1 : 0);
        if (t != null) {
            // Streak slots are drawn only after a terminal payload exists; before that only the
            // extra rows and the radar show.
            String[] ids = { t.slot1(), t.slot2(), t.slot3() };
            for (int i = 0; i < 3; i++) {
                // Slot i sits below the extra rows. Example: with both extras, slot 0 lands at
                // base + 2 * 29.
                int x = w - 130, y = base + (extras + i) * 29, n = t.counts()[i];
                graphics.fill(x, y, w - 6, y + 27, 0xD00E1513);
                TacticalClient.icon(graphics, ids[i], x + 3, y + 2, 23);
                // A slot with no stored uses is drawn grey, and its name, counter and bar all
                // share that colour.
                int c = n > 0 ? GREEN : 0xFFA9B1A6;
                String name = Component.translatable("streak.zalvinex." + ids[i]).getString();
                graphics.drawString(mc.font, mc.font.plainSubstrByWidth(name, 90), x + 30, y + 3, c, false);
                // An id with no matching reward falls back to UAV, so the threshold shown is
                // UAV's.
                StreakReward reward = StreakReward.byId(ids[i]).orElse(StreakReward.UAV);
                // Score mode measures progress against the reward's score cost, otherwise against
                // its kill count.
                int threshold = t.scoreMode() ? reward.score() : reward.kills();
                String button = key(i == 0 ? KillstreakKeyMappings.USE_SLOT_1
                        : i == 1 ? KillstreakKeyMappings.USE_SLOT_2 : KillstreakKeyMappings.USE_SLOT_3);
                graphics.drawString(mc.font, "[" + button + "]  x" + n + "  "
                        + t.progress()[i] + "/" + threshold, x + 30, y + 14, c, false);
                // bar clamps the fill, so progress above the threshold shows a full bar and a zero
                // threshold does not divide by zero.
                bar(graphics, x + 30, y + 25, 87, 1, t.progress()[i], threshold, c);
            }
        }
        // The MGB row always takes base, so when it exists the bonus row is pushed down by one
        // row.
        int extra = mgb > 0 ? 1 : 0;
        if (bonus.length > 0) {
                        // The bonus row names the first queued package and counts how many queued
                        // ids equal it out of the total. Example: queue "a,a,b" shows 2 of 3. If
                        // the first id is unknown, UAV's id is matched, which may count 0.
                        String reward = StreakReward.byId(bonus[0]).orElse(StreakReward.UAV).id();
            int same = 0;
            for (String id : bonus)
                if (id.equals(reward))
                    same++;
            String name = Component.translatable("hud.zalvinex.package_slot",
                            Component.translatable("streak.zalvinex." + reward)).getString();
            extraSlot(graphics, w - 130, base + extra++ * 29, reward, name,
                                    Component.translatable("hud.zalvinex.package_slot_count",
                                            key(KillstreakKeyMappings.BONUS), same, bonus.length).getString(),
                            0xFFDFC989);
        }
        // Drawn at base regardless of whether a bonus row exists, so it is always the top row of
        // the stack.
        if (mgb > 0)
            extraSlot(graphics, w - 130, base, "mgb",
                            Component.translatable("streak.zalvinex.mgb").getString(),
                            "[" + key(KillstreakKeyMappings.MGB) + "]  x" + mgb, RED);
        radar(graphics);
    }

    /**
     * Draws a single extra row using the same 124-px box as the streak slots, with the icon
     * centred at (x + 14.5, y + 13.5). The bottom line is a solid underline in the row colour
     * instead of a progress bar.
     */
    private static void extraSlot(
            GuiGraphics graphics, int x, int y, String id, String name,
                                                                    String status, int color) {
        Font font = Minecraft.getInstance().font;
        graphics.fill(x, y, x + 124, y + 27, 0xD00E1513);
        OriginalRewardUi.icon(graphics, id, x + 14.5f, y + 13.5f, 23, WHITE, 1f);
        graphics.drawString(font, font.plainSubstrByWidth(name, 90), x + 30, y + 3,
                color, false);
        graphics.drawString(font, font.plainSubstrByWidth(status, 90), x + 30, y + 14,
                color, false);
        graphics.fill(x + 30, y + 25, x + 117, y + 26, color);
    }

    /**
     * Draws a 94-px square at (9, 12), centred on the player and turned so the facing direction
     * points up.
     */
    private static void radar(GuiGraphics graphics) {
        RadarPayload radarState = TacticalClient.radar;
        if (!radarState.active() && !radarState.jammed())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return;
        // cx and cy are the square's centre, which is where the player sits on the radar.
        int x = 9, y = 12, size = 94, cx = x + size / 2, cy = y + size / 2;
        float yaw = mc.player.getYRot();
        // The scale is 94 / 160 pixels per block, so the square spans 160 blocks, 80 each way from
        // the player.
        double angle = Math.toRadians(yaw), scale = size / 160.0;
        graphics.fill(x, y, x + size, y + size, 0xFF122019);
        // The scissor clips the rotated terrain, scan lines and markers to the square.
        graphics.enableScissor(x, y, x + size, y + size);
        // Terrain is hidden while jammed or before the first sample has registered a texture.
        if (radarMap != null && !radarState.jammed()) {
            // The texture covers 256 blocks, so it is drawn at (int) (256 * 0.5875) = 150 px,
            // wider than the square so the corners stay filled when rotated.
            int draw = (int) (256 * scale);
            graphics.pose().pushPose();
            graphics.pose().translate(cx, cy, 0);
            // Rotating by 180 - yaw turns the map so the player's facing is up. At yaw 0, which
            // faces +Z, this is 180 degrees, flipping +Z rows to the top.
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(180 - yaw));
            // The offset is the sample centre minus the live position, applied after the rotation,
            // so the map slides with the player between resamples. Example: 4 blocks of drift
            // moves it (int) (4 * 0.5875) = 2 px.
            int ox = (int) ((terrainX - mc.player.getX()) * scale);
            int oz = (int) ((terrainZ - mc.player.getZ()) * scale);
            graphics.blit(radarMap, -draw / 2 + ox, -draw / 2 + oz,
                    draw, draw, 0f, 0f, 64, 64, 64, 64);
            graphics.pose().popPose();
        }
        // Jamming replaces the grid, contacts and player arrow with scrolling scan lines and a
        // no-signal label.
        if (radarState.jammed()) {
            for (int i = 0; i < 18; i++) {
                // Each of the 18 lines is offset by 13 px and moves down 1 px every 35 ms,
                // wrapping within the square's height.
                int dy = (int) ((System.currentTimeMillis() / 35 + i * 13) % size);
                graphics.hLine(x, x + size, y + dy, 0x886F7A6C);
            }
            graphics.drawCenteredString(mc.font, I18n.get("hud.zalvinex.no_signal"), cx, cy, WHITE);
        } else {
            // Three inner lines each way split the square into a 4x4 grid.
            for (int i = 1; i < 4; i++) {
                graphics.hLine(x, x + size, y + i * size / 4, 0x66596B56);
                graphics.vLine(x + i * size / 4, y, y + size, 0x66596B56);
            }
                        // Contacts are packed four ints at a time: x, y and z in tenths of a
                        // block, then an angle. The i + 3 bound skips a trailing incomplete group.
                        // Example: 1234 becomes 123.4 blocks.
                        for (int i = 0; i + 3 < radarState.contacts().length; i += 4) {
                                Vec3 position = new Vec3(radarState.contacts()[i] / 10.0,
                                                radarState.contacts()[i + 1] / 10.0, radarState.contacts()[i + 2] / 10.0);
                                // Contacts for which TacticalVisibility.surfacePointVisible
                                // returns false are left off the radar.
                                if (!TacticalVisibility.surfacePointVisible(position))
                                        continue;
                                double dx = radarState.contacts()[i] / 10.0 - mc.player.getX();
                                double dz = radarState.contacts()[i + 2] / 10.0 - mc.player.getZ();
                // Rotate the world offset into the player-facing radar frame
                double right = (-dx * Math.cos(angle)) - dz * Math.sin(angle);
                double down = dx * Math.sin(angle) - dz * Math.cos(angle);
                        // Example at yaw 0: a contact 10 blocks toward +Z has dz = 10, so down =
                        // -10 and it plots above centre, ahead of the player. One 10 blocks toward
                        // +X has right = -10 and plots left, matching a south-facing view.
                        int px = (int) (cx + right * scale), py = (int) (cy + down * scale);
                // The 3-px inset keeps 4-px markers from overlapping the outline; contacts outside
                // it are dropped, not pinned to the edge.
                if (px < x + 3 || px > x + size - 3 || py < y + 3 || py > y + size - 3)
                                            continue;
                                        // On an advanced radar each contact's stored angle, minus
                                        // the player's yaw, orients an arrow; otherwise a plain
                                        // 4x4 square is drawn.
                                        if (radarState.advanced())
                                                arrow(graphics, px, py, radarState.contacts()[i + 3] - yaw, RED, 4);
                                        else
                                                graphics.fill(px - 2, py - 2, px + 2, py + 2, RED);
                                }
            // The player marker is a larger arrow at the centre with angle 0, pointing up like the
            // map's facing.
            arrow(graphics, cx, cy, 0, GREEN, 6);
        }
        graphics.disableScissor();
        graphics.renderOutline(x, y, size, size, 0xFFB9CE9D);
        // floorMod(yaw + 180, 360) turns yaw into a compass bearing. Example: yaw 0 shows 180 and
        // yaw -90 shows 90.
        graphics.drawString(mc.font, (radarState.advanced()
                ? StreakReward.ADVANCED_UAV : StreakReward.UAV).displayName().getString()
                + " / " + Math.floorMod((int) yaw + 180, 360) + "°", x, y + size + 3, GREEN, false);
        // The N label rides a circle of radius 39 px using the same 180 - yaw rotation. Example:
        // at yaw 0, sin is 0 and cos is -1, so N sits 39 px below centre, behind a player facing
        // +Z.
        double north = Math.toRadians(180 - yaw);
        int nx = (int) (cx + Math.sin(north) * (size / 2 - 8));
        int ny = (int) (cy - Math.cos(north) * (size / 2 - 8));
        graphics.drawCenteredString(mc.font, "N", nx, ny - 4, WHITE);
    }

    /**
     * Draws the remote-control view. NativeRemoteHud.render reports whether it drew; only when it
     * did not are the base remote overlay, the per-mode overlay and the blinking low-fuel warning
     * drawn. Projected contacts are drawn in either case.
     */
    public static void remote(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        TacticalViewPayload view = TacticalClient.state;
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        boolean original = NativeRemoteHud.render(graphics);
        if (!original)
            OriginalHud.remote(graphics);
        // Each recognised mode string has its own overlay; any other string, such as before the
        // unit reports its mode, shows a connecting message.
        if (!original)
        switch (view.mode()) {
            case "bomb_drone" -> drone(graphics);
            case "cruise" -> cruise(graphics);
            case "wheelson" -> wheelson(graphics);
            case "chopper" -> chopper(graphics);
            case "gunship" -> gunship(graphics);
            default -> graphics.drawCenteredString(mc.font, I18n.get("hud.zalvinex.connecting"), w / 2, h / 2, WHITE);
        }
        // Contacts are outside the flag check, so they appear over either overlay path.
        contacts(graphics);
        // Below 200 fuel the warning shows for the first 400 ms of every 800 ms of wall-clock
        // time, a 50% blink.
        if (!original && TacticalClient.fuel() < 200 && System.currentTimeMillis() % 800 < 400)
            graphics.drawCenteredString(mc.font,
                    I18n.get("hud.zalvinex.native_remote_low_fuel"),
                    w / 2, h - 70, 0xFFF07363);
    }

    /**
     * Bomb-drone overlay: white frame, compass, a recording label showing IR or EO from the
     * thermal flag, a centre reticle, telemetry, battery and C4 timer, and a control hint.
     */
    private static void drone(GuiGraphics graphics) {
        int w = graphics.guiWidth(), h = graphics.guiHeight(), x = w / 2, y = h / 2;
        frame(graphics, WHITE, 13, 35);
        compass(graphics, WHITE, 15);
        text(graphics, StreakReward.BOMB_DRONE.displayName().getString(), 18, 39, WHITE);
        text(graphics, "● REC / " + (TacticalClient.state.thermal() ? "IR" : "EO"), w - 91, 39, WHITE);
        brackets(graphics, x, y, 38, 26, WHITE);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, WHITE);
        telemetry(graphics, WHITE, 19, 62);
        // Fuel is shown as battery against a maximum of 600, filling from the bottom, with a
        // minimum bar height of 8 px on short screens.
        verticalBar(graphics, w - 35, 65, 6, Math.max(8, h - 145), TacticalClient.fuel(), 600, WHITE);
        text(graphics, I18n.get("hud.zalvinex.battery_label"), w - 41, 53, WHITE);
        TacticalClient.icon(graphics, "bomb_drone", 18, h - 75, 27);
        // Fuel is divided by 20 ticks per second. Example: 300 fuel reads as 15.
        text(graphics, I18n.get("hud.zalvinex.c4_armed_time",
                TacticalClient.fuel() / 20), 51, h - 64, WHITE);
        hint(graphics,
                I18n.get("hud.zalvinex.native_drone_controls",
                key(Minecraft.getInstance().options.keyAttack), movement(),
                key(Minecraft.getInstance().options.keyJump), key(Minecraft.getInstance().options.keyShift),
                key(KillstreakKeyMappings.THERMAL), key(KillstreakKeyMappings.ZOOM),
                key(KillstreakKeyMappings.EXIT)), WHITE);
    }

    /**
     * Cruise-missile overlay: green frame, compass, a gapped crosshair in brackets, pitch readout,
     * predicted impact point and fuel bar.
     */
    private static void cruise(GuiGraphics graphics) {
        int w = graphics.guiWidth(), h = graphics.guiHeight(), x = w / 2, y = h / 2;
        frame(graphics, GREEN, 8, 25);
        compass(graphics, GREEN, 10);
        text(graphics, StreakReward.CRUISE_MISSILE.displayName().getString() + " / "
                + I18n.get("hud.zalvinex.guidance"), 16, 31, GREEN);
        brackets(graphics, x, y, 48, 31, GREEN);
        circle(graphics, x, y, 12, GREEN);
        graphics.hLine(x - 28, x - 8, y, GREEN);
        graphics.hLine(x + 8, x + 28, y, GREEN);
        graphics.vLine(x, y - 28, y - 8, GREEN);
        graphics.vLine(x, y + 8, y + 28, GREEN);
        telemetry(graphics, GREEN, 16, 55);
        text(graphics, I18n.get("hud.zalvinex.pitch", (int) TacticalClient.pitch()), w - 90, 55, GREEN);
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera != null) {
            Vec3 from = camera.getEyePosition();
            // A 256-block ray from the camera eye along the control angles gives the impact point.
            // Colliders and any fluid stop it; a miss reports the ray's end, so the shown x and z
            // then lie 256 blocks out.
            Vec3 to = from.add(Vec3.directionFromRotation(TacticalClient.pitch(), TacticalClient.yaw()).scale(256));
            BlockHitResult hit = Minecraft.getInstance().level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, camera));
            text(graphics, I18n.get("hud.zalvinex.impact_coordinates",
                    (int) hit.getLocation().x, (int) hit.getLocation().z), 16, h - 67, GREEN);
        }
        // A full-width fuel bar measured against 300.
        bar(graphics, 16, h - 54, w - 32, 3, TacticalClient.fuel(), 300, GREEN);
        hint(graphics,
                I18n.get("hud.zalvinex.cruise_controls",
                key(Minecraft.getInstance().options.keyAttack) + "/" + key(KillstreakKeyMappings.BOOST),
                key(KillstreakKeyMappings.ZOOM), key(KillstreakKeyMappings.EXIT)), GREEN);
    }

    /**
     * Wheelson overlay: cyan frame and compass, a gapped crosshair, speed, turret bearing, hull
     * health and key hints.
     */
    private static void wheelson(GuiGraphics graphics) {
        int w = graphics.guiWidth(), h = graphics.guiHeight(), x = w / 2, y = h / 2;
        frame(graphics, CYAN, 18, 31);
        compass(graphics, CYAN, 14);
        text(graphics, StreakReward.WHEELSON.displayName().getString() + " / "
                + I18n.get("hud.zalvinex.ground_link"), 24, 37, CYAN);
        graphics.hLine(x - 24, x - 6, y, CYAN);
        graphics.hLine(x + 6, x + 24, y, CYAN);
        graphics.vLine(x, y - 19, y - 6, CYAN);
        graphics.vLine(x, y + 6, y + 19, CYAN);
        text(graphics, String.format(Locale.ROOT, "%.1f M/S", TacticalClient.state.speed()), w - 90, 58, CYAN);
        // The turret bearing uses the same yaw + 180 mapping as the radar label, so both agree on
        // direction.
        text(graphics, I18n.get("hud.zalvinex.turret", Math.floorMod((int) TacticalClient.yaw() + 180, 360)), 24, 58, CYAN);
        TacticalClient.icon(graphics, "wheelson_hs", 24, h - 79, 32);
        text(graphics, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()), 64, h - 69, CYAN);
        // Health fills a 100-px bar against a maximum of 100.
        bar(graphics, 64, h - 56, 100, 4, TacticalClient.state.health(), 100, CYAN);
        text(graphics, I18n.get("hud.zalvinex.auto_sentry_key",
                key(KillstreakKeyMappings.AUTO)), w - 140, h - 65, CYAN);
        hint(graphics,
                I18n.get("hud.zalvinex.wheelson_controls",
                key(Minecraft.getInstance().options.keyUp) + "/" + key(Minecraft.getInstance().options.keyDown),
                key(Minecraft.getInstance().options.keyLeft) + "/" + key(Minecraft.getInstance().options.keyRight),
                key(Minecraft.getInstance().options.keyAttack), key(KillstreakKeyMappings.AUTO),
                key(KillstreakKeyMappings.EXIT)), CYAN);
    }

    /**
     * Chopper-gunner overlay: no frame, an optical or thermal label, hull, a crosshair, a pitch
     * ladder, rocket pips, flare count and weapon state.
     */
    private static void chopper(GuiGraphics graphics) {
        int w = graphics.guiWidth(), h = graphics.guiHeight(), x = w / 2, y = h / 2;
        compass(graphics, GREEN, 15);
        text(graphics,
                StreakReward.CHOPPER_GUNNER.displayName().getString() + " / "
                                        + (TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.native_action_thermal")
                                                        : I18n.get("hud.zalvinex.optical")),
                                15, 37, GREEN);
        text(graphics, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()), w - 98, 37, GREEN);
        graphics.hLine(x - 35, x - 9, y, GREEN);
        graphics.hLine(x + 9, x + 35, y, GREEN);
        graphics.vLine(x, y - 22, y - 7, GREEN);
        graphics.vLine(x, y + 7, y + 22, GREEN);
        circle(graphics, x, y, 5, GREEN);
        // Five rungs 21 px apart are labelled pitch + i * 10. Example: pitch 15 gives -5 at the
        // top rung and 35 at the bottom.
        for (int i = -2; i <= 2; i++) {
            int yy = y + i * 21;
            graphics.hLine(x - 68, x - 43, yy, 0xFF7FAB69);
            graphics.hLine(x + 43, x + 68, yy, 0xFF7FAB69);
            text(graphics, Integer.toString((int) TacticalClient.pitch() + i * 10), x + 74, yy - 4, GREEN);
        }
        telemetry(graphics, GREEN, 15, 57);
        int rockets = TacticalClient.state.rockets(), flares = TacticalClient.state.flares();
        text(graphics, I18n.get("hud.zalvinex.native_action_rockets"), 15, h - 78, GREEN);
        // Eight pips, filled for each index below the rocket count, so counts above 8 still show
        // eight.
        for (int i = 0; i < 8; i++)
            graphics.fill(15 + i * 9, h - 65, 21 + i * 9, h - 57, i < rockets ? GREEN : 0xFF364333);
        text(graphics, I18n.get("hud.zalvinex.flares_key", flares,
                key(KillstreakKeyMappings.FLARES)), w - 130, h - 74, GREEN);
        text(graphics, TacticalClient.rocketCooldown() > 0
                                        ? I18n.get("hud.zalvinex.rocket_reload")
                                        : I18n.get("hud.zalvinex.weapon_ready"), 15, h - 53, GREEN);
        hint(graphics,
                I18n.get("hud.zalvinex.chopper_controls",
                movement(), altitude(), key(Minecraft.getInstance().options.keyAttack),
                key(Minecraft.getInstance().options.keyUse), key(KillstreakKeyMappings.THERMAL),
                key(KillstreakKeyMappings.ZOOM), key(KillstreakKeyMappings.EXIT)), GREEN);
    }

    /**
     * Gunship overlay. The weapon index picks a reticle, and a three-row table lists each cannon's
     * key, ammo or reload. A side panel shows the gimbal state, altitude, firing state and ammo.
     */
    private static void gunship(GuiGraphics graphics) {
        int w = graphics.guiWidth(), h = graphics.guiHeight(), x = w / 2, y = h / 2;
        int weapon = TacticalClient.state.weapon(), c = WHITE;
        frame(graphics, c, 10, 25);
        compass(graphics, c, 10);
        text(graphics, StreakReward.GUNSHIP.displayName().getString()
                + " / " + I18n.get("hud.zalvinex.fire_control"), 16, 31, c);
        text(graphics, TacticalClient.state.thermal()
                ? I18n.get("hud.zalvinex.camera_thermal")
                : I18n.get("hud.zalvinex.camera_optical"), w - 84, 31, c);
        // Weapon 0 and 1 get their own reticles; every other value gets the diamond.
        if (weapon == 0) {
            graphics.hLine(x - 19, x + 19, y, c);
            graphics.vLine(x, y - 19, y + 19, c);
            brackets(graphics, x, y, 30, 24, c);
        } else if (weapon == 1) {
            circle(graphics, x, y, 23, c);
            graphics.hLine(x - 38, x - 26, y, c);
            graphics.hLine(x + 26, x + 38, y, c);
            graphics.vLine(x, y - 38, y - 26, c);
            graphics.vLine(x, y + 26, y + 38, c);
            graphics.fill(x - 1, y - 1, x + 2, y + 2, c);
        } else {
            line(graphics, x, y - 30, x + 30, y, c);
            line(graphics, x + 30, y, x, y + 30, c);
            line(graphics, x, y + 30, x - 30, y, c);
            line(graphics, x - 30, y, x, y - 30, c);
            brackets(graphics, x, y, 45, 35, c);
            graphics.hLine(x - 8, x + 8, y, c);
            graphics.vLine(x, y - 8, y + 8, c);
        }
        String[] labels = { "25 MM", "40 MM", "105 MM" };
        KeyMapping[] keys = {
                KillstreakKeyMappings.WEAPON_1,
                KillstreakKeyMappings.WEAPON_2,
                KillstreakKeyMappings.WEAPON_3
        };
        // Per-weapon magazine sizes and reload lengths in ticks, in the same order as labels and
        // keys.
        int[] capacities = { 25, 5, 1 }, reloadTime = { 60, 80, 120 };
        for (int i = 0; i < 3; i++) {
            int yy = h - 110 + i * 18, cc = i == weapon ? c : 0xFF829084;
            // Ammo is clamped for the table so the "%02d/%02d" cell never exceeds capacity or goes
            // negative.
            int remaining = Mth.clamp(TacticalClient.state.ammo()[i], 0, capacities[i]);
            int reload = TacticalClient.reload(i);
            graphics.fill(15, yy - 2, 157, yy + 14, i == weapon ? 0xA83B4841 : 0x50131C18);
            text(graphics, "[" + key(keys[i]) + "] " + labels[i], 20, yy, cc);
            text(graphics, reload > 0 ? I18n.get("hud.zalvinex.load")
                    : "%02d/%02d".formatted(remaining, capacities[i]), 113,
                    yy, reload > 0 ? 0xFFDFB778 : cc);
            // While reloading, the bar fills as the remaining time counts down. Example: weapon 2
            // with 30 of 120 ticks left shows 90 / 120, or 75%.
            bar(graphics, 20, yy + 11, 131, 2, reload > 0 ? reloadTime[i] - reload : remaining,
                    reload > 0 ? reloadTime[i] : capacities[i], reload > 0 ? 0xFFDFB778 : cc);
        }
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // arc is the absolute wrapped angle between control yaw and the mount yaw derived from the
        // unit's interpolated flight yaw. It is 0 when the camera is not a TacticalUnitEntity.
        float arc = camera instanceof TacticalUnitEntity unit
                ? Math.abs(Mth.wrapDegrees(TacticalClient.yaw() -
                        GunshipFlight.mountYaw(unit.renderFlightYaw(
                                Minecraft.getInstance().getTimer()
                                        .getGameTimeDeltaPartialTick(true)))))
                : 0;
        // Past 88 degrees of arc or 74 degrees of pitch the panel shows the limit warning in
        // amber; otherwise it shows the 90 / 75 limits in grey.
        boolean limited = arc > 88 || Math.abs(TacticalClient.pitch()) > 74;
        text(graphics, limited ? I18n.get("hud.zalvinex.gimbal_limit")
                : I18n.get("hud.zalvinex.gimbal_limits", 90, 75),
                                        w - 156, h - 112, limited ? 0xFFDFB778 : 0xFF829084);
        text(graphics, I18n.get("hud.zalvinex.orbit_altitude", altitudeValue()), w - 156, h - 93, c);
        int reload = TacticalClient.reload(weapon);
        // Reload ticks are shown as seconds with one decimal (example: 30 becomes "1.5"). Reload
        // takes precedence over the firing-cycle cooldown.
        text(graphics, reload > 0
                ? I18n.get("hud.zalvinex.reload_time", String.format(Locale.ROOT, "%.1f", reload / 20f))
                : TacticalClient.cooldown() > 0 ? I18n.get("hud.zalvinex.firing_cycle")
                : I18n.get("hud.zalvinex.weapon_ready"), w - 156, h - 77, reload > 0 ? 0xFFDFB778 : c);
        text(graphics, I18n.get("hud.zalvinex.ammo_count",
                TacticalClient.state.ammo()[weapon], capacities[weapon]), w - 156, h - 64, c);
        text(graphics, I18n.get("hud.zalvinex.exit_key",
                key(KillstreakKeyMappings.EXIT)), w - 156, h - 51, c);
        hint(graphics, I18n.get("hud.zalvinex.gunship_controls",
                key(Minecraft.getInstance().options.keyAttack), key(KillstreakKeyMappings.CYCLE),
                key(KillstreakKeyMappings.THERMAL), key(KillstreakKeyMappings.ZOOM)), c);
    }

    /**
     * Projects each radar contact into the remote camera view as a marker. Nothing is drawn while
     * there is no camera or the radar is jammed.
     */
    private static void contacts(GuiGraphics graphics) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null || TacticalClient.radar.jammed())
            return;
        Vec3 origin = camera.getEyePosition();
        Vec3 forward = Vec3.directionFromRotation(TacticalClient.pitch(), TacticalClient.yaw());
        Vec3 right = Vec3.directionFromRotation(0, TacticalClient.yaw() + 90);
        Vec3 up = right.cross(forward);
        // Perspective projection of radar contacts onto the screen using the camera's field of view
        double focal = graphics.guiHeight() / (2 * Math.tan(Math.toRadians(TacticalClient.fov()) / 2));
        int[] data = TacticalClient.radar.contacts();
        // Contacts use the same four-int packing as the radar, and visibility here uses
        // TacticalVisibility.pointVisible.
        for (int i = 0; i + 3 < data.length; i += 4) {
                        Vec3 position = new Vec3(data[i] / 10.0, data[i + 1] / 10.0,
                                        data[i + 2] / 10.0);
                        if (!TacticalVisibility.pointVisible(position))
                                continue;
                        Vec3 offset = position.subtract(origin);
            double depth = offset.dot(forward);
            // Points less than one block along the view axis are skipped, which drops contacts
            // behind the camera and avoids huge values from dividing by a tiny depth.
            if (depth < 1)
                continue;
            int x = (int) (graphics.guiWidth() / 2 + offset.dot(right) * focal / depth);
            int y = (int) (graphics.guiHeight() / 2 - offset.dot(up) * focal / depth);
            // Markers are kept out of the top 48 px and the bottom 80 px, where the overlays' text
            // and hint bands sit.
            if (x < 12 || y < 48 || x > graphics.guiWidth() - 12 || y > graphics.guiHeight() - 80)
                continue;
                        // White in thermal mode, red otherwise, with brackets used when
                        // NativeRemoteHud.contact does not draw the marker.
                        int color = TacticalClient.state.thermal() ? WHITE : RED;
                        if (!NativeRemoteHud.contact(graphics, x, y, color))
                                brackets(graphics, x, y, 8, 10, color);
                }
        }

        /**
         * Draws a filled triangle whose tip is at -size and whose rows widen to the base at -1,
         * plus a 3-px stem from 0 to size / 2, all turned by angle degrees around (x, y). At angle
         * 0 it points up.
         */
        static void arrow(
                        GuiGraphics g, int x, int y, float angle, int c, int size) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(angle));
        // Row i spans -i/2 to i/2 with integer division. Example: size 6 gives rows 0, 0, 2, 2, 4
        // and 4 px wide.
        for (int i = 0; i < size; i++)
            g.hLine(-i / 2, i / 2, -size + i, c);
        g.fill(-1, 0, 2, size / 2, c);
        g.pose().popPose();
        }

        /**
         * Plots a 1-px line by stepping n times along the longer axis and interpolating the other
         * with integer division.
         */
        static void line(
                        GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= n; i++) {
            // Math.max(1, n) avoids dividing by zero when both endpoints match; n is then 0 and
            // one pixel is drawn.
            int x = x1 + (x2 - x1) * i / Math.max(1, n);
            int y = y1 + (y2 - y1) * i / Math.max(1, n);
            g.fill(x, y, x + 1, y + 1, c);
        }
        }

    /**
     * Plots 72 single pixels 5 degrees apart at radius r, so larger circles show gaps between
     * points.
     */
    private static void circle(
            GuiGraphics graphics, int x, int y, int r, int c) {
        for (int i = 0; i < 72; i++) {
            double angle = i * Math.PI / 36;
            int xx = x + (int) (Math.cos(angle) * r), yy = y + (int) (Math.sin(angle) * r);
            graphics.fill(xx, yy, xx + 1, yy + 1, c);
        }
    }

    /**
     * Draws four L-shaped corners with 8-px arms at (x +/- w, y +/- h).
     */
    private static void brackets(
            GuiGraphics graphics, int x, int y, int w, int h, int c) {
        for (int sign : new int[] { -1, 1 }) {
            graphics.hLine(x - w, x - w + 8, y + sign * h, c);
            graphics.hLine(x + w - 8, x + w, y + sign * h, c);
            graphics.vLine(x + sign * w, y - h, y - h + 8, c);
            graphics.vLine(x + sign * w, y + h - 8, y + h, c);
        }
    }

    /**
     * Draws a rectangle from margin to w - margin, from top down to h - 50, which ends just above
     * the 44-px hint band.
     */
    private static void frame(GuiGraphics graphics, int c, int margin, int top) {
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        graphics.hLine(margin, w - margin, top, c);
        graphics.vLine(margin, top, h - 50, c);
        graphics.vLine(w - margin, top, h - 50, c);
        graphics.hLine(margin, w - margin, h - 50, c);
    }

    /**
     * Draws a heading tape with ticks every 15 degrees across +/-60 of yaw and bearings at
     * multiples of 30, including -30 and -60.
     */
    private static void compass(GuiGraphics graphics, int c, int y) {
        int cx = graphics.guiWidth() / 2;
        float heading = TacticalClient.yaw();
        for (int d = -60; d <= 60; d += 15) {
            // Spacing is capped at 2 px per degree and shrinks on narrow screens. Example: width
            // 200 gives 168 / 120 = 1.4 px per degree.
            int x = cx + (int) (d * Math.min(2, (graphics.guiWidth() - 32) / 120f));
            // The same yaw + 180 bearing mapping as the radar, offset by d, so the centre number
            // is the current heading.
            int n = Math.floorMod((int) heading + 180 + d, 360);
            graphics.vLine(x, y + 10, y + 14, c);
            if (d % 30 == 0)
                graphics.drawCenteredString(
                        Minecraft.getInstance().font, Integer.toString(n), x, y, c);
        }
    }

    private static void telemetry(GuiGraphics graphics, int c, int x, int y) {
        text(graphics, I18n.get("hud.zalvinex.altitude", altitudeValue()), x, y, c);
        text(graphics, I18n.get("hud.zalvinex.velocity",
                String.format(Locale.ROOT, "%.1f", TacticalClient.state.speed())), x, y + 13, c);
    }

    /**
     * Returns the camera entity's y truncated to an int, or 0 without a camera.
     */
    private static int altitudeValue() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        return camera == null ? 0 : (int) camera.getY();
    }

    /**
     * Joins the forward, left, back and right key labels with no separator.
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
     * Returns the key's current binding label, so hints follow the player's rebinds.
     */
    private static String key(KeyMapping key) {
        return key.getTranslatedKeyMessage().getString();
    }

    private static void text(
            GuiGraphics graphics, String message, int x, int y, int c) {
        graphics.drawString(Minecraft.getInstance().font, message, x, y, c, false);
    }

    private static void hint(GuiGraphics graphics, String message, int c) {
        int h = graphics.guiHeight();
        // A 44-px band across the bottom; text wraps at the screen width minus 24 px and starts 9
        // px into the band.
        graphics.fill(0, h - 44, graphics.guiWidth(), h, 0xB80C1512);
        graphics.drawWordWrap(Minecraft.getInstance().font, Component.literal(message),
                12, h - 35, graphics.guiWidth() - 24, c);
    }

    private static void bar(
            GuiGraphics graphics, int x, int y, int w, int h, int value, int max, int c) {
        graphics.fill(x, y, x + w, y + h, 0xFF354336);
        // The fill fraction is clamped to 0..1, and a max of 0 or less is treated as 1. Example:
        // value 5 with max 0 gives a full bar.
        graphics.fill(x, y, x + (int) (w * Mth.clamp((float) value / Math.max(1, max), 0, 1)), y + h, c);
    }

    private static void verticalBar(
            GuiGraphics graphics, int x, int y, int w, int h, int value, int max, int color) {
        graphics.fill(x, y, x + w, y + h, 0xFF354336);
        // Same clamping as bar, but the fill grows upward from the bottom edge.
        graphics.fill(x, y + h - (int) (h * Mth.clamp(
                (float) value / Math.max(1, max), 0, 1)), x + w, y + h, color);
    }
}
