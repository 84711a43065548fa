/*
 * Client screen for editing a three-slot killstreak loadout and a voice faction. Server payloads
 * fill it through applyState. Edits change only the local selectedIds and faction and set dirty,
 * and Save sends them back and sets saving until the next receiveState settles the outcome. init
 * lays out a fixed 820×450 panel in its own units, which render draws under a scale and offset.
 * mouseClicked maps the mouse through the same transform, so every hit box must match the matching
 * drawing coordinates.
 */
package net.zalvinex.render;

import java.util.Arrays;

import net.zalvinex.audio.VoiceFaction;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.universal.ResearchCatalog;
import net.zalvinex.universal.SaveKillstreakLoadoutPayload;
import net.zalvinex.universal.TerminalStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KillstreakTerminalScreen extends Screen {
    /**
     * Colours are ARGB ints as used by GuiGraphics.fill; PANEL's alpha byte is below FF, so the
     * backdrop shows through slightly.
     */
    private static final int PANEL = 0xF00A1012;
    private static final int PANEL_INNER = 0xFF10191B;
    private static final int EDGE = 0xFF40514A;
    private static final int GREEN = 0xFF9BBB62;
    private static final int MUTED = 0xFF9BA9A0;
    private static final int WHITE = 0xFFE7ECE5;
    private static final int AMBER = 0xFFE0B35D;

    /**
     * Local, possibly unsaved loadout indexed by slot 0–2; it is what Save sends and may differ
     * from serverIds.
     */
    private final String[] selectedIds = new String[3];
    private int kills;
    private int score;
    private int readyMask;
    /**
     * Slot that a click in the reward grid assigns to; it starts at slot 0.
     */
    private int selectedSlot;
    private boolean scoreMode;
    private boolean editable;
    private boolean juggernautEnabled;
    /**
     * counts, progress and serverIds share the server's slot indexing; drawSlot finds a reward's
     * entry by id, not by local slot.
     */
    private int[] counts = new int[3];
    private int[] progress = new int[3];
    private String[] serverIds = new String[3];
    private boolean serverScoreMode;
    /**
     * True from sending a save until the next receiveState; while set, mayEdit is false and the
     * Save, skins and whitelist buttons do nothing.
     */
    private boolean saving;
    /**
     * Set by any local edit so that an unsolicited server update does not overwrite the pending
     * selection.
     */
    private boolean dirty;
    private String faction = "specgru";
    private Component status = Component.translatable("screen.zalvinex.ready");

    /**
     * Layout values in unscaled panel units, filled in by init; panelX and panelY stay 0 because
     * the pose translation supplies the on-screen offset.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int slotX;
    private int slotY;
    private int slotWidth;
    private int slotHeight;
    private int slotStep;
    private int rewardsX;
    private int rewardsY;
    private int rewardWidth;
    private int rewardHeight;
    private int rewardStep;
    private int modeY;
    private int footerY;
    /**
     * uiScale, uiX and uiY map panel units to screen pixels and are reused by render and
     * mouseClicked.
     */
    private float uiScale = 1f;
    private int uiX;
    private int uiY;

    public KillstreakTerminalScreen(TerminalStatePayload initialState) {
        super(Component.translatable("screen.zalvinex.title"));
        // Not preserving the selection here, so the loadout starts as the server's.
        applyState(initialState, false);
    }

    /**
     * A reply to a pending save reports saved or rejected and then overwrites the local choice
     * with the server's. Any other update refreshes counters but keeps unsaved edits. Example: the
     * client saves A,B,C with faction kortac; a reply of A,B,C/kortac shows saved, while any other
     * ids or faction show rejected.
     */
    public void receiveState(TerminalStatePayload state) {
        boolean wasSaving = saving;
        // Computed before applyState, which would overwrite selectedIds; the faction is compared
        // with the raw payload value, not the normalized one.
        boolean matches = Arrays.equals(
                selectedIds,
                new String[] {state.slot1(), state.slot2(), state.slot3()})
                && faction.equals(state.faction());
        if (wasSaving) {
            status = Component.translatable(
                    matches ? "screen.zalvinex.saved" : "screen.zalvinex.rejected");
            saving = false;
            dirty = false;
            applyState(state, false);
        } else {
            applyState(state, true);
        }
    }

    private void applyState(TerminalStatePayload state, boolean preserveSelection) {
        // Selection and faction are replaced unless the caller asks to preserve them and a save or
        // local edit is pending; every other field is always replaced.
        if (!preserveSelection || (!saving && !dirty)) {
            selectedIds[0] = state.slot1();
            selectedIds[1] = state.slot2();
            selectedIds[2] = state.slot3();
            faction = VoiceFaction.normalize(state.faction());
        }
        scoreMode = state.scoreMode();
        kills = state.kills();
        score = state.score();
        readyMask = state.readyMask();
        editable = state.editable();
        juggernautEnabled = state.juggernautEnabled();
        counts = state.counts();
        progress = state.progress();
        // A separate copy of the server's slots lets drawSlot find stock for a reward even after
        // local swaps have moved it.
        serverIds = new String[] {state.slot1(), state.slot2(), state.slot3()};
        serverScoreMode = state.scoreMode();
    }

    @Override
    protected void init() {
        panelWidth = 820;
        panelHeight = 450;
        // Fits the design panel inside the window with 6 px of margin per side. Example for a
        // 420×240 window: min(408/820, 228/450) ≈ 0.4976, giving uiX = 6 and uiY = (240 − 223.9) /
        // 2 → 8.
        uiScale = Math.min(
                (width - 12f) / panelWidth,
                (height - 12f) / panelHeight);
        uiX = (int) ((width - panelWidth * uiScale) / 2f);
        uiY = (int) ((height - panelHeight * uiScale) / 2f);
        panelX = 0;
        panelY = 0;
        slotX = panelX + 16;
        slotY = panelY + 112;
        // With the 820-unit panel this is min(210, 273) = 210.
        slotWidth = Math.min(210, panelWidth / 3);
        slotHeight = 48;
        slotStep = 56;
        rewardsX = panelX + 246;
        rewardsY = panelY + 106;
        // 820 − 246 − 16 = 558 units; subtracting 12 leaves room for the two 6-unit column gaps
        // used in the grid, so rewardWidth = 546 / 3 = 182.
        int rewardsAreaWidth = Math.max(90, panelWidth - (rewardsX - panelX) - 16);
        rewardWidth = (rewardsAreaWidth - 12) / 3;
        int availableRewardHeight = Math.max(154, panelHeight - 157);
        // Fits seven reward rows: (293 − 24) / 7 = 38, clamped to 20–38, so rows step 42 units
        // apart.
        rewardHeight = Math.max(20, Math.min(38, (availableRewardHeight - 24) / 7));
        rewardStep = rewardHeight + 4;
        // The mode row sits just below the third slot: 112 + 56 × 3 − 3 = 277; the footer sits 33
        // units above the panel bottom at 417.
        modeY = slotY + slotStep * 3 - 3;
        footerY = panelY + panelHeight - 33;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn before pushPose, so the background covers the whole unscaled screen.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(uiX, uiY, 0);
        graphics.pose().scale(uiScale, uiScale, 1f);
        // Map the mouse into the scaled panel's coordinate space.
        mouseX = (int) ((mouseX - uiX) / uiScale);
        mouseY = (int) ((mouseY - uiY) / uiScale);
        graphics.fill(panelX - 1, panelY - 1,
                panelX + panelWidth + 1, panelY + panelHeight + 1, EDGE);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL);
        graphics.fill(panelX + 8, panelY + 8, panelX + panelWidth - 8,
                panelY + panelHeight - 8, PANEL_INNER);
        graphics.fill(panelX + 14, panelY + 38, panelX + panelWidth - 14, panelY + 39, EDGE);

        graphics.drawString(font, Component.translatable("screen.zalvinex.title"),
                panelX + 18, panelY + 17, GREEN, false);
        // Both header buttons must keep the coordinates tested at the top of mouseClicked.
        drawActionButton(graphics, panelWidth - 170, 12, 154, 23,
                Component.translatable("screen.zalvinex.whitelist_open"), mouseX, mouseY,
                saving ? MUTED : GREEN);
        drawActionButton(graphics, panelWidth - 330, 12, 148, 23,
                Component.translatable("screen.zalvinex.skins_title"), mouseX, mouseY,
                saving ? MUTED : GREEN);
        graphics.drawString(font, Component.translatable(
                        "screen.zalvinex.progress", kills, score),
                panelX + 18, panelY + 49, WHITE, false);
        graphics.drawWordWrap(font, Component.translatable("screen.zalvinex.instructions"),
                panelX + 18, panelY + 67, panelWidth - 36, MUTED);

        graphics.drawString(font, Component.translatable("screen.zalvinex.loadout_header"),
                slotX, panelY + 91, GREEN, false);
        graphics.drawString(font, Component.translatable("screen.zalvinex.available_header"),
                rewardsX, panelY + 91, GREEN, false);

        for (int slot = 0; slot < 3; slot++) {
            drawSlot(graphics, slot, mouseX, mouseY);
        }
        drawRewardGrid(graphics, mouseX, mouseY);

        graphics.drawString(font, Component.translatable(
                        "screen.zalvinex.world_mode",
                        Component.translatable(scoreMode
                                ? "mode.zalvinex.score"
                                : "mode.zalvinex.kills")),
                slotX, modeY + 6, GREEN, false);
        // The help text is drawn only when its area ends above the footer row.
        if (modeY + 38 <= footerY) {
            graphics.drawWordWrap(font, Component.translatable(survival()
                            ? "research.zalvinex.survival_call_help"
                            : "screen.zalvinex.world_mode_help"),
                    slotX, modeY + 29, slotWidth, mayEdit() ? MUTED : AMBER);
        }
        graphics.drawString(font, Component.translatable("screen.zalvinex.faction_header"),
                slotX, modeY + 65, GREEN, false);
        // Order matters: mouseClicked maps button index 0 to kortac and 1 to specgru.
        String[] factions = {"kortac", "specgru"};
        for (int i = 0; i < factions.length; i++) {
            drawActionButton(graphics, slotX + i * 108, modeY + 80, 102, 22,
                    Component.translatable("faction.zalvinex." + factions[i]),
                    mouseX, mouseY,
                    faction.equals(factions[i]) ? GREEN : MUTED);
        }
        graphics.drawWordWrap(font, Component.translatable("screen.zalvinex.faction_help"),
                slotX, modeY + 110, slotWidth, MUTED);

        // Cancel and Save rectangles are repeated in mouseClicked's footer checks.
        drawActionButton(graphics, panelX + panelWidth - 150, footerY, 76, 22,
                Component.translatable("gui.cancel"), mouseX, mouseY, MUTED);
        drawActionButton(graphics, panelX + panelWidth - 66, footerY, 50, 22,
                Component.translatable("screen.zalvinex.save"), mouseX, mouseY,
                saving ? MUTED : GREEN);
        graphics.drawString(font, status, panelX + 16, footerY + 7,
                saving ? AMBER : GREEN, false);
        graphics.drawString(font,
                Component.translatable("screen.zalvinex.call_keys"),
                panelX + 18, panelY + panelHeight - 18, MUTED, false);
        // Balances the pushPose above so later rendering is unscaled.
        graphics.pose().popPose();
    }

    private void drawSlot(GuiGraphics graphics, int slot, int mouseX, int mouseY) {
        int y = slotY + slot * slotStep;
        boolean hovered = inside(mouseX, mouseY, slotX, y, slotWidth, slotHeight);
        boolean active = selectedSlot == slot;
        int border = active ? GREEN : hovered ? AMBER : EDGE;
        graphics.fill(slotX, y, slotX + slotWidth, y + slotHeight, border);
        graphics.fill(slotX + 1, y + 1, slotX + slotWidth - 1, y + slotHeight - 1,
                hovered ? 0xFF1D2926 : 0xFF121A1B);
        // An id with no matching reward is displayed as UAV.
        StreakReward reward = StreakReward.byId(selectedIds[slot]).orElse(StreakReward.UAV);
        TacticalClient.icon(graphics, reward.id(), slotX + slotWidth - 48, y + 9, 32);
        int stock = 0;
        int advance = 0;
        // Stock and progress come from the server slot holding the same reward, so a reward not in
        // the server loadout shows 0; if several server slots hold it, the last one wins.
        for (int i = 0; i < 3; i++) {
            if (reward.id().equals(serverIds[i])) {
                stock = counts[i];
                // Progress is shown only while the server-side mode matches the current mode;
                // otherwise it reads 0.
                advance = serverScoreMode == scoreMode ? progress[i] : 0;
            }
        }
        boolean ready = stock > 0;
        graphics.drawString(font, Component.translatable(
                        "screen.zalvinex.slot_stock", slot + 1, stock),
                slotX + 8, y + 6, active ? GREEN : MUTED, false);
        graphics.drawString(font, trim(reward.displayName().getString(), slotWidth - 54),
                slotX + 8, y + 19, WHITE, false);
        // The third line shows the first matching case: a disabled juggernaut, then an
        // unresearched reward in survival, then progress against the score or kill cost for the
        // world mode.
        Component cycle = reward == StreakReward.JUGGERNAUT && !juggernautEnabled
                ? Component.translatable("screen.zalvinex.reward_disabled")
                : survival() && !ResearchCatalog.has(TacticalClient.research.unlocked(), reward.id())
                ? Component.translatable("research.zalvinex.not_researched")
                : Component.translatable("screen.zalvinex.slot_cycle",
                        advance, scoreMode ? reward.score() : reward.kills());
        graphics.drawString(font,
                trim(cycle.getString(), slotWidth - 54),
                slotX + 8, y + 33, ready ? GREEN : MUTED, false);
        // A small green marker flags a slot with at least one use in stock.
        if (ready) {
            graphics.fill(slotX + slotWidth - 8, y + 5, slotX + slotWidth - 4, y + 9, GREEN);
        }
    }

    private void drawRewardGrid(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int index = 0; index < StreakReward.SELECTABLE.size(); index++) {
            StreakReward reward = StreakReward.SELECTABLE.get(index);
            // Row-major grid of three columns; index 4 lands in column 1, row 1, at rewardsX + 188
            // and rewardsY + 42 under the default layout.
            int column = index % 3;
            int row = index / 3;
            int x = rewardsX + column * (rewardWidth + 6);
            int y = rewardsY + row * rewardStep;
            boolean hovered = inside(mouseX, mouseY, x, y, rewardWidth, rewardHeight);
            boolean equipped = Arrays.asList(selectedIds).contains(reward.id());
            boolean assignedHere = reward.id().equals(selectedIds[selectedSlot]);
            boolean disabled = reward == StreakReward.JUGGERNAUT && !juggernautEnabled;
            // Border priority: the reward in the selected slot, then one equipped elsewhere, then
            // hover.
            int border = assignedHere ? GREEN : equipped ? 0xFF728557 : hovered ? AMBER : EDGE;
            graphics.fill(x, y, x + rewardWidth, y + rewardHeight, border);
            graphics.fill(x + 1, y + 1, x + rewardWidth - 1, y + rewardHeight - 1,
                    hovered ? 0xFF25302A : equipped ? 0xFF19221F : 0xFF111819);
            // The icon is 28 units in the default 38-unit row, shrinking with shorter rows.
            TacticalClient.icon(graphics, reward.id(), x + 4, y + 4, Math.min(28, rewardHeight - 8));
            int textWidth = Math.max(36, rewardWidth - 42);
            graphics.drawString(font, trim(reward.displayName().getString(), textWidth),
                    x + 37, y + 4, disabled ? MUTED : WHITE, false);
            Component threshold = disabled
                    ? Component.translatable("screen.zalvinex.reward_disabled")
                    : survival() && !ResearchCatalog.has(TacticalClient.research.unlocked(), reward.id())
                    ? Component.translatable("research.zalvinex.not_researched")
                    : Component.translatable("screen.zalvinex.threshold",
                    reward.kills(), reward.score());
            graphics.drawString(font, trim(threshold.getString(), textWidth),
                    x + 37, y + rewardHeight - 11, MUTED, false);
        }
    }

    private void drawActionButton(GuiGraphics graphics, int x, int y, int width, int height,
                                  Component label, int mouseX, int mouseY, int accent) {
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        graphics.fill(x, y, x + width, y + height, hovered ? accent : EDGE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                hovered ? 0xFF26302B : 0xFF12191A);
        // Shrinks the label to leave 4 units of padding per side and never enlarges it; max(1, …)
        // avoids dividing by zero for an empty label. Example: a 120-unit label in a 102-wide
        // button scales to 94/120 ≈ 0.78.
        float scale = Math.min(1f, (width - 8f) / Math.max(1, font.width(label)));
        graphics.pose().pushPose();
        // Centres the scaled label, taking the line height as 9 units.
        graphics.pose().translate(x + width / 2f, y + (height - 9f * scale) / 2f, 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawCenteredString(font, label, 0, 0, hovered ? WHITE : accent);
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; others go to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        int mx = (int) ((mouseX - uiX) / uiScale);
        int my = (int) ((mouseY - uiY) / uiScale);
        // The skins and whitelist screens get this screen as their parent; while saving, the click
        // is consumed without opening anything.
        if (inside(mx, my, panelWidth - 330, 12, 148, 23)) {
            if (!saving) Minecraft.getInstance().setScreen(new OperatorSkinScreen(this));
            return true;
        }
        if (inside(mx, my, panelWidth - 170, 12, 154, 23)) {
            if (!saving) Minecraft.getInstance().setScreen(new KillstreakWhitelistScreen(this));
            return true;
        }
        for (int slot = 0; slot < 3; slot++) {
            int y = slotY + slot * slotStep;
            if (inside(mx, my, slotX, y, slotWidth, slotHeight)) {
                selectedSlot = slot;
                return true;
            }
        }
        // The world-mode row is informational: clicking it only shows the help text as the status.
        if (inside(mx, my, panelX + 16, modeY, slotWidth, 23)) {
            status = Component.translatable("screen.zalvinex.world_mode_help");
            return true;
        }
        for (int i = 0; i < 2; i++) {
            if (inside(mx, my, slotX + i * 108, modeY + 80, 102, 22)) {
                if (!mayEdit()) status = Component.translatable("screen.zalvinex.locked_message");
                else {
                    faction = i == 0 ? "kortac" : "specgru";
                    dirty = true;
                    status = Component.translatable("screen.zalvinex.unsaved");
                }
                return true;
            }
        }
        // Reward hit boxes use the same column, row and step as drawRewardGrid.
        for (int index = 0; index < StreakReward.SELECTABLE.size(); index++) {
            int x = rewardsX + (index % 3) * (rewardWidth + 6);
            int y = rewardsY + (index / 3) * rewardStep;
            if (inside(mx, my, x, y, rewardWidth, rewardHeight)) {
                selectReward(StreakReward.SELECTABLE.get(index));
                return true;
            }
        }
        if (inside(mx, my, panelX + panelWidth - 150, footerY, 76, 22)) {
            // Closes without sending anything, discarding unsaved edits.
            Minecraft.getInstance().setScreen(null);
            return true;
        }
        if (inside(mx, my, panelX + panelWidth - 66, footerY, 50, 22)) {
            if (!saving) saveSelection();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The juggernaut check runs before the edit lock, so its message wins when both apply.
     */
    private void selectReward(StreakReward reward) {
        // A disabled juggernaut can't be assigned to a slot.
        if (reward == StreakReward.JUGGERNAUT && !juggernautEnabled) {
            status = Component.translatable(
                    "message.zalvinex.reward_disabled", reward.displayName());
            return;
        }
        if (!mayEdit()) {
            status = Component.translatable("screen.zalvinex.locked_message");
            return;
        }
        // If another slot holds a reward with the same kill cost, the chosen reward goes into the
        // selected slot and that slot's previous reward moves to the other slot. Example: slots
        // A,B,C with slot 0 selected and B clicked gives B,A,C, so re-picking an equipped reward
        // swaps rather than duplicates.
        for (int slot = 0; slot < 3; slot++) {
            if (slot != selectedSlot && StreakReward.byId(selectedIds[slot])
                    .orElse(StreakReward.UAV).kills() == reward.kills()) {
                String oldSelection = selectedIds[selectedSlot];
                selectedIds[selectedSlot] = reward.id();
                selectedIds[slot] = oldSelection;
                dirty = true;
                status = Component.translatable("screen.zalvinex.swapped");
                return;
            }
        }
        // No conflicting slot, so the selected slot is simply overwritten.
        selectedIds[selectedSlot] = reward.id();
        dirty = true;
        status = Component.translatable("screen.zalvinex.unsaved");
    }

    private void saveSelection() {
        if (!mayEdit()) {
            status = Component.translatable("screen.zalvinex.locked_message");
            return;
        }
        // A loadout with a reward in two slots is refused locally and never sent.
        if (selectedIds[0].equals(selectedIds[1]) || selectedIds[0].equals(selectedIds[2])
                || selectedIds[1].equals(selectedIds[2])) {
            status = Component.translatable("screen.zalvinex.duplicate");
            return;
        }
        // saving stays set until receiveState handles the server's reply.
        saving = true;
        status = Component.translatable("screen.zalvinex.saving");
        PacketDistributor.sendToServer(new SaveKillstreakLoadoutPayload(
                selectedIds[0], selectedIds[1], selectedIds[2], faction));
    }

    /**
     * Survival applies only when research data exists and is not in streak mode; with no research
     * data, research checks are skipped.
     */
    private static boolean survival() {
        return TacticalClient.research != null && !TacticalClient.research.streakMode();
    }

    /**
     * Edits need server permission and no save in flight.
     */
    private boolean mayEdit() {
        return editable && !saving;
    }

    private String trim(String value, int maxWidth) {
        // Cuts the text to the pixel width, adding no ellipsis.
        return font.plainSubstrByWidth(value, maxWidth);
    }

    /**
     * Half-open rectangle: the right and bottom edges are outside.
     */
    private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while this screen is open.
        return false;
    }
}
