/*
 * Client-side research screen for a container menu: it draws a scrollable, draggable tree of
 * research nodes for one category plus a detail panel for the selected node, and sends the
 * player's choices to the server as action payloads. Server replies arrive through receiveState,
 * which replaces the cached state and clears the pending flag that send sets, so only one action
 * is in flight at a time. refreshButtons recomputes every button's label, visibility and enabled
 * flag from state, selected and pending, and runs each background render. drawTree rebuilds the
 * node hit-boxes each frame, and mouseClicked reads them, so clicks match what was last drawn.
 */
package net.zalvinex.render;

import java.util.ArrayList;
import java.util.List;

import net.zalvinex.universal.HeadquartersTerminalMenu;
import net.zalvinex.universal.KillstreakContent;
import net.zalvinex.universal.ResearchActionPayload;
import net.zalvinex.universal.ResearchCatalog;
import net.zalvinex.universal.ResearchMask;
import net.zalvinex.universal.ResearchStatePayload;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Subscribed on the mod bus for the client distribution only, so registerScreens runs when menu
 * screens are registered.
 */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HeadquartersTerminalScreen extends AbstractContainerScreen<HeadquartersTerminalMenu> {
    /**
     * Opaque ARGB colours (alpha byte 0xFF) shared by every drawing helper below.
     */
    private static final int PANEL = 0xFF0A141B;
    private static final int HEADER = 0xFF11212B;
    private static final int CANVAS = 0xFF091117;
    private static final int EDGE = 0xFF2B4655;
    private static final int GRID = 0xFF11232E;
    private static final int ACCENT = 0xFF62D4D1;
    private static final int WHITE = 0xFFE2EEEE;
    private static final int MUTED = 0xFF91A9B6;
    private static final int LOCKED = 0xFFDF997B;

    /**
     * Half-open rectangle: the left and top edges are inside, the right and bottom are not, so
     * Box(10, 10, 5, 5) contains x from 10 up to but not including 15.
     */
    private record Box(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }
    }

    /**
     * A node paired with the box it was drawn in on the last frame, used for click hit-testing.
     */
    private record Visual(ResearchCatalog.Node node, Box box) {
    }

    /**
     * Starts from the client's cached research state and may be null; every reader checks for null
     * before use.
     */
    private ResearchStatePayload state;
    private ResearchCatalog.Category category = ResearchCatalog.Category.RECON;
    /**
     * A null selection stands for the terminal itself, whose action is the tier upgrade.
     */
    private ResearchCatalog.Node selected = ResearchCatalog.node("uav");
    private final List<Visual> visuals = new ArrayList<>();
    private final List<Button> tabs = new ArrayList<>();
    private Box canvas;
    private Box details;
    private Button modeButton;
    private Button tierButton;
    private Button primaryButton;
    private Button callButton;
    private Button unlockAll;
    /**
     * Bottom status line; receiveState replaces only the loading or working text, so a server
     * message stays until another arrives.
     */
    private Component status = text("loading");
    /**
     * Tree scroll offsets in pixels, kept within the content size by clampScroll.
     */
    private double scrollX;
    private double scrollY;
    private double detailScroll;
    /**
     * Recomputed by drawTree on every frame from the current category's definitions.
     */
    private int contentWidth;
    private int contentHeight;
    private int detailHeight;
    /**
     * Set by a left press inside the canvas and cleared by any mouse release.
     */
    private boolean dragging;
    /**
     * True from send until the next state payload for this menu arrives; while set, send refuses
     * to send and the action buttons are disabled.
     */
    private boolean pending;

    public HeadquartersTerminalScreen(
            final HeadquartersTerminalMenu menu,
            final Inventory inventory,
            final Component title
    ) {
        super(menu, inventory, title);
        this.state = TacticalClient.research;
    }

    @SubscribeEvent
    public static void registerScreens(final RegisterMenuScreensEvent event) {
        event.register(KillstreakContent.HEADQUARTERS_TERMINAL_MENU.get(), HeadquartersTerminalScreen::new);
    }

    @Override
    protected void init() {
        // Panel is capped at 900 by 490 and otherwise leaves an 8 pixel margin on each side; the
        // size must be set before super.init, which centres the panel from it.
        imageWidth = Math.min(900, width - 16);
        imageHeight = Math.min(490, height - 16);
        super.init();
        // The detail column takes a third of the panel, clamped to 132..242; at full width 900 / 3
        // = 300 clamps to 242, leaving the canvas 900 - 242 - 30 = 628 wide.
        final int rightWidth = Math.clamp(imageWidth / 3, 132, 242);
        canvas = new Box(leftPos + 10, topPos + 80, imageWidth - rightWidth - 30, imageHeight - 116);
        details = new Box(canvas.x + canvas.width + 10, canvas.y, rightWidth, canvas.height);
        // Sends the mode opposite to the current one as the target string.
        modeButton = addRenderableWidget(Button.builder(text("loading"),
                        button -> send(ResearchActionPayload.MODE,
                                state.streakMode() ? "survival" : "killstreak"))
                .bounds(leftPos + imageWidth - 184, topPos + 8, 174, 18).build());
        modeButton.setTooltip(Tooltip.create(text("mode_hint")));
        // Clearing the selection switches the detail panel to the terminal and its upgrade.
        tierButton = addRenderableWidget(Button.builder(text("terminal_title"), button -> {
            selected = null;
            detailScroll = 0;
        }).bounds(leftPos + imageWidth - 184, topPos + 31, 174, 18).build());
        // Cleared first because init runs again when the window is resized and would otherwise
        // keep stale tab buttons.
        tabs.clear();
        // Tabs split the width evenly; with four categories and a 900 wide panel each slot is 220
        // pixels, drawn 3 pixels narrower to leave a gap.
        final int tabWidth = (imageWidth - 20) / ResearchCatalog.Category.values().length;
        for (final ResearchCatalog.Category entry : ResearchCatalog.Category.values()) {
            final Button tab = addRenderableWidget(Button.builder(entry.title(), button -> {
                category = entry;
                detailScroll = 0;
                scrollX = 0;
                scrollY = 0;
                // Selects the first research of the new category, or the terminal if the category
                // has no definitions.
                selected = ResearchCatalog.definitions(entry).stream()
                        .findFirst().map(ResearchCatalog.Definition::research).orElse(null);
            }).bounds(leftPos + 10 + entry.ordinal() * tabWidth, topPos + 56, tabWidth - 3, 18).build());
            tabs.add(tab);
        }
        // The primary and call buttons start with identical bounds; refreshButtons narrows the
        // primary button and moves the call button beside it when an owned base node is selected.
        primaryButton = addRenderableWidget(Button.builder(text("loading"), button -> perform())
                .bounds(details.x + 6, details.y + details.height - 25, details.width - 12, 19).build());
        callButton = addRenderableWidget(Button.builder(text("call"), button -> {
            // Checked again here because the click arrives after the selection or state may have
            // changed since the last refresh.
            if (selected != null && selected.base() && owned(selected)) {
                send(ResearchActionPayload.CALL, selected.id());
            }
        }).bounds(details.x + 6, details.y + details.height - 25, details.width - 12, 19).build());
        unlockAll = addRenderableWidget(Button.builder(text("unlock_all"),
                        button -> send(ResearchActionPayload.UNLOCK_ALL, ""))
                .bounds(leftPos + imageWidth - 172, topPos + imageHeight - 26, 90, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(leftPos + imageWidth - 74, topPos + imageHeight - 26, 64, 18).build());
        // Refreshes before the request so labels reflect the cached state until the server
        // answers.
        refreshButtons();
        // Ask the server for the current research state.
        PacketDistributor.sendToServer(
                new ResearchActionPayload(menu.containerId, ResearchActionPayload.REQUEST, ""));
    }

    /**
     * Payloads for another container id are ignored, so a reply meant for an earlier menu cannot
     * overwrite this one.
     */
    public void receiveState(final ResearchStatePayload payload) {
        if (payload.containerId() != menu.containerId) {
            return;
        }
        state = payload;
        pending = false;
        // A non-empty message is shown translated; otherwise only the transient loading or working
        // status is replaced, keeping any earlier server message.
        if (!payload.message().isEmpty()) {
            status = Component.translatable("research.zalvinex.message." + payload.message());
        } else if (status.equals(text("loading")) || status.equals(text("working"))) {
            status = text("navigation");
        }
        refreshButtons();
    }

    private static Component text(final String key, final Object... arguments) {
        return Component.translatable("research.zalvinex." + key, arguments);
    }

    private boolean owned(final ResearchCatalog.Node node) {
        return node != null && state != null && ResearchCatalog.has(state.unlocked(), node.id());
    }

    /**
     * An upgrade counts as equipped only if it is owned, upgrades are enabled and its id is in the
     * equipped mask.
     */
    private boolean equipped(final ResearchCatalog.Node node) {
        return owned(node) && !upgradeDisabled(node) && ResearchCatalog.has(state.equipped(), node.id());
    }

    /**
     * Only non-base nodes are affected by the server's upgrades-disabled flag.
     */
    private boolean upgradeDisabled(final ResearchCatalog.Node node) {
        return node != null && !node.base() && state != null && state.upgradesDisabled();
    }

    /**
     * Disabled upgrades fail even in creative; otherwise, because && binds tighter than ||,
     * creative passes outright and everyone else needs the node's tier reached and, for upgrades,
     * the reward's research unlocked.
     */
    private boolean prerequisites(final ResearchCatalog.Node node) {
        if (state == null || upgradeDisabled(node)) {
            return false;
        }
        return state.creative() || state.tier() >= node.tier()
                && (node.base() || ResearchCatalog.has(state.unlocked(), node.reward().id()));
    }

    /**
     * Picks what the primary action would cost: the terminal cost for the current tier when
     * nothing is selected, nothing for an owned upgrade, a repair or call cost for an owned base
     * node, and the research cost otherwise.
     */
    private ResearchCatalog.Cost selectedCost() {
        if (state == null) {
            return null;
        }
        if (selected == null) {
            return ResearchCatalog.terminalCost(state.tier());
        }
        if (!selected.base() && owned(selected)) {
            return null;
        }
        if (selected.base() && owned(selected)) {
            final ResearchCatalog.Definition definition = ResearchCatalog.definition(selected.id());
            // The repair cost applies only while upgrades are enabled and the node's index is
            // listed in the state's repairs.
            return !state.upgradesDisabled() && state.repairs().contains(selected.index())
                    ? definition.repair()
                    : definition.call();
        }
        return selected.cost();
    }

    private void refreshButtons() {
        // Returns early until init has created the buttons, since a state payload can arrive
        // before that.
        if (modeButton == null) {
            return;
        }
        final boolean ready = state != null && !pending;
        // Leaving killstreak mode is always allowed when idle; entering it needs the server's
        // canSwitch flag.
        modeButton.active = ready && !state.busy() && (state.streakMode() || state.canSwitch());
        modeButton.setMessage(state == null
                ? text("loading")
                : text("mode_button", text(state.streakMode() ? "mode.killstreak" : "mode.survival")));
        tierButton.setMessage(state == null
                ? text("terminal_title")
                : text("tier_button", text("tier." + state.tier())));
        unlockAll.visible = state != null && state.creative();
        unlockAll.active = ready;
        // The current category's tab is disabled, which also marks it as the open one.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).active = i != category.ordinal();
        }
        final boolean baseOwned = selected != null && selected.base() && owned(selected);
        // With a 242 wide detail panel, buttonWidth is 113: the primary button spans 113 from x +
        // 6 and the call button 113 from x + 123.
        final int buttonWidth = (details.width - 16) / 2;
        primaryButton.setWidth(baseOwned ? buttonWidth : details.width - 12);
        callButton.visible = baseOwned;
        callButton.setX(details.x + 10 + buttonWidth);
        callButton.setWidth(details.width - 16 - buttonWidth);
        final boolean earned = baseOwned && state.count(selected.id()) > 0;
        callButton.setMessage(text(earned ? "call" : "need_earned"));
        // In streak mode, calling is allowed only in creative.
        callButton.active = ready && earned
                && (!state.streakMode() || state.creative()) && !state.busy();
        if (upgradeDisabled(selected)) {
            primaryButton.active = false;
            primaryButton.setMessage(text("upgrades_disabled"));
        } else if (selected != null && !selected.base() && owned(selected)) {
            primaryButton.active = ready;
            primaryButton.setMessage(pending ? text("working")
                    : text(equipped(selected) ? "unequip" : "equip"));
        } else {
            final ResearchCatalog.Cost cost = selectedCost();
            final boolean affordable = cost != null && minecraft.player != null
                    && cost.affordable(minecraft.player);
            // Ready and affordable are always required; then, by operator precedence, one of three
            // cases must hold: the terminal is selected, an owned base node may be prepared (mode
            // allows it and its requisition count is below Integer.MAX_VALUE), or an unowned node
            // has its prerequisites.
            primaryButton.active = ready && affordable && (selected == null || baseOwned
                    && (!state.streakMode() || state.creative())
                    && state.requisitionCount(selected.id()) < Integer.MAX_VALUE
                    || !owned(selected) && prerequisites(selected));
            // The label follows the same case order perform uses to choose the action.
            primaryButton.setMessage(pending ? text("working")
                    : selected == null ? text("upgrade_terminal")
                    : baseOwned ? text("prepare")
                    : owned(selected) ? text("owned") : text("research"));
        }
    }

    /**
     * The branch order matters: an owned base node prepares a requisition, while any other owned
     * node toggles equipment.
     */
    private void perform() {
        if (selected == null) {
            send(ResearchActionPayload.UPGRADE, "");
        } else if (selected.base() && owned(selected)) {
            send(ResearchActionPayload.PREPARE, selected.id());
        } else if (owned(selected)) {
            send(equipped(selected)
                    ? ResearchActionPayload.UNEQUIP
                    : ResearchActionPayload.EQUIP, selected.id());
        } else {
            send(ResearchActionPayload.RESEARCH, selected.id());
        }
    }

    private void send(final int action, final String target) {
        // Dropped silently while another action is pending or before any state is known.
        if (pending || state == null) {
            return;
        }
        pending = true;
        status = text("working");
        refreshButtons();
        PacketDistributor.sendToServer(new ResearchActionPayload(menu.containerId, action, target));
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        // Refreshing on every frame keeps affordability current as the player's items and levels
        // change without a new payload.
        refreshButtons();
        frame(graphics, new Box(leftPos, topPos, imageWidth, imageHeight), PANEL);
        graphics.renderItem(KillstreakContent.HEADQUARTERS_TERMINAL_ITEM.get().getDefaultInstance(),
                leftPos + 12, topPos + 12);
        line(graphics, title, leftPos + 34, topPos + 13, imageWidth - 224, WHITE);
        // With upgrades disabled, progress counts only base research, so the total matches what
        // can still be learned.
        final ResearchMask required = state != null && state.upgradesDisabled()
                ? ResearchCatalog.baseMask()
                : ResearchCatalog.fullMask();
        final int learned = state == null ? 0 : state.unlocked().intersect(required).count();
        line(graphics, text("progress", learned, required.count()),
                leftPos + 12, topPos + 36, imageWidth - 208, MUTED);
        frame(graphics, canvas, CANVAS);
        frame(graphics, details, HEADER);
        drawTree(graphics, mouseX, mouseY);
        drawDetails(graphics);
        // The status line is narrower when the unlock-all button occupies the bottom row.
        line(graphics, status, leftPos + 12, topPos + imageHeight - 20,
                imageWidth - (unlockAll.visible ? 194 : 96), MUTED);
    }

    private void drawTree(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        final List<ResearchCatalog.Definition> definitions = ResearchCatalog.definitions(category);
        final int nodeWidth = Math.min(146, canvas.width - 16);
        // Each column holds one base research and its upgrades; a column with three upgrades needs
        // 86 + 3 * 48 = 230 pixels of height.
        contentWidth = definitions.size() * (nodeWidth + 20);
        contentHeight = definitions.stream()
                .mapToInt(entry -> 86 + entry.upgrades().size() * 48)
                .max().orElse(0);
        // Clamped before drawing because switching to a smaller category can leave the old scroll
        // beyond the new content.
        clampScroll();
        visuals.clear();
        // The scissor is inset by one pixel so scrolled nodes never cover the canvas border.
        graphics.enableScissor(canvas.x + 1, canvas.y + 1,
                canvas.x + canvas.width - 1, canvas.y + canvas.height - 1);
        for (int x = canvas.x + 20; x < canvas.x + canvas.width; x += 24) {
            graphics.vLine(x, canvas.y + 1, canvas.y + canvas.height - 2, GRID);
        }
        for (int y = canvas.y + 20; y < canvas.y + canvas.height; y += 24) {
            graphics.hLine(canvas.x + 1, canvas.x + canvas.width - 2, y, GRID);
        }
        if (definitions.isEmpty()) {
            wrapped(graphics, text("empty_category"),
                    canvas.x + 12, canvas.y + 24, canvas.width - 24, MUTED);
        }
        for (int column = 0; column < definitions.size(); column++) {
            final ResearchCatalog.Definition definition = definitions.get(column);
            final int x = canvas.x + 8 + column * (nodeWidth + 20) - (int) scrollX;
            final int y = canvas.y + 10 - (int) scrollY;
            if (!definition.upgrades().isEmpty()) {
                // A vertical connector runs from below the base box down to the last upgrade's
                // horizontal branch.
                graphics.vLine(x + 5, y + 43, y + 82 + (definition.upgrades().size() - 1) * 48, EDGE);
            }
            drawNode(graphics, definition.research(), new Box(x, y, nodeWidth, 44), mouseX, mouseY);
            for (int index = 0; index < definition.upgrades().size(); index++) {
                // Upgrade boxes are 36 tall on a 48 pixel pitch, indented 16 pixels from the base
                // box.
                final int childY = y + 66 + index * 48;
                graphics.hLine(x + 5, x + 17, childY + 17, EDGE);
                drawNode(graphics, definition.upgrades().get(index),
                        new Box(x + 16, childY, nodeWidth - 16, 36), mouseX, mouseY);
            }
        }
        graphics.disableScissor();
    }

    private void drawNode(
            final GuiGraphics graphics,
            final ResearchCatalog.Node node,
            final Box box,
            final int mouseX,
            final int mouseY
    ) {
        // A reference comparison, so a node is highlighted only when it is the same instance the
        // selection came from.
        final boolean chosen = selected == node;
        // Owned base nodes and equipped upgrades get the accent, researchable nodes white, and
        // everything else muted.
        int color = owned(node)
                ? node.base() || equipped(node) ? ACCENT : MUTED
                : prerequisites(node) ? WHITE : MUTED;
        if (upgradeDisabled(node)) {
            color = MUTED;
        }
        frame(graphics, box, chosen ? 0xFF203B47 : HEADER);
        // Hover only counts inside the canvas, because boxes scrolled out of view keep coordinates
        // outside it.
        if (chosen || (canvas.contains(mouseX, mouseY) && box.contains(mouseX, mouseY))) {
            graphics.fill(box.x, box.y, box.x + box.width, box.y + 2, ACCENT);
        }
        int labelX = box.x + 7;
        // Base nodes get a 29 pixel icon, and their text moves right by 34 to clear it.
        if (node.base()) {
            OriginalRewardUi.icon(graphics, node.id(), box.x + 21, box.y + 21, 29, color, 1);
            labelX += 34;
        }
        line(graphics, node.title(), labelX, box.y + 8, box.x + box.width - labelX - 5, color);
        final Component condition = upgradeDisabled(node)
                ? text("upgrades_disabled")
                : owned(node)
                ? text(node.base() ? "owned" : equipped(node) ? "equipped" : "unequipped")
                : text("requires_tier_levels", text("tier." + node.tier()), node.cost().levels());
        line(graphics, condition, labelX, box.y + 22,
                box.x + box.width - labelX - 5, MUTED);
        // Recorded in draw order; mouseClicked selects the first recorded box that contains the
        // click.
        visuals.add(new Visual(node, box));
    }

    private void drawDetails(final GuiGraphics graphics) {
        final int x = details.x + 8;
        final int width = details.width - 16;
        int y = details.y + 6;
        // The bottom 31 pixels are left for the action buttons and excluded from the scissor.
        final int bottom = details.y + details.height - 31;
        graphics.enableScissor(details.x + 1, y, details.x + details.width - 1, bottom);
        // Content is shifted up by the detail scroll; the scissor hides what moves outside the
        // panel.
        y -= (int) detailScroll;
        y = wrapped(graphics, selected == null ? text("terminal_title") : selected.title(), x, y, width, WHITE) + 8;
        if (state != null) {
            final Component condition = selected == null
                    ? text("terminal_description")
                    : text("requires_tier_levels", text("tier." + selected.tier()), selected.cost().levels());
            y = wrapped(graphics, condition, x, y, width,
                    selected == null || prerequisites(selected) ? MUTED : LOCKED) + 8;
            if (selected != null) {
                if (!selected.base() && !ResearchCatalog.has(state.unlocked(), selected.reward().id())) {
                    y = wrapped(graphics, text("requires_research",
                            selected.reward().displayName()), x, y, width, LOCKED) + 7;
                }
                y = wrapped(graphics, selected.description(), x, y, width, MUTED) + 10;
                if (upgradeDisabled(selected)) {
                    y = wrapped(graphics, text("upgrades_disabled_hint"), x, y, width, LOCKED) + 8;
                }
                if (!selected.base() && owned(selected) && !upgradeDisabled(selected)) {
                    y = wrapped(graphics, text(equipped(selected) ? "equipped" : "unequipped"),
                            x, y, width, equipped(selected) ? ACCENT : MUTED) + 7;
                    y = wrapped(graphics, text("upgrade_hint"), x, y, width, MUTED) + 8;
                }
            }
            final ResearchCatalog.Cost cost = selectedCost();
            if (cost != null) {
                final boolean calling = selected != null && selected.base() && owned(selected);
                if (calling) {
                    final int requisitions = state.requisitionCount(selected.id());
                    y = wrapped(graphics, text("requisition_count", requisitions), x, y, width,
                            requisitions > 0 ? ACCENT : LOCKED) + 7;
                    final int count = state.count(selected.id());
                    y = wrapped(graphics, text("earned_count", count), x, y, width,
                            count > 0 ? ACCENT : LOCKED) + 7;
                    // Score or kill requirements depend on the client's terminal setting; without
                    // a reward the kill figure falls back to 30.
                    final boolean score = selected.reward() != null
                            && TacticalClient.terminal != null
                            && TacticalClient.terminal.scoreMode();
                    y = wrapped(graphics, text(score ? "requires_score" : "requires_kills",
                            selected.reward() == null ? 30 : score
                                    ? selected.reward().score()
                                    : selected.reward().kills()), x, y, width, MUTED) + 7;
                    y = wrapped(graphics, text("earning_hint"), x, y, width, MUTED) + 8;
                }
                y = wrapped(graphics, calling
                        ? text(!state.upgradesDisabled() && state.repairs().contains(selected.index())
                        ? "repair_cost" : "call_cost")
                        : text("research_cost"), x, y, width, ACCENT) + 8;
                // Levels are shown as met in creative or when the player's experience level
                // reaches the cost.
                y = wrapped(graphics, text("levels", cost.levels()), x, y, width,
                        state.creative() || minecraft.player.experienceLevel >= cost.levels()
                                ? WHITE : LOCKED) + 6;
                // One 20 pixel row per material, showing held / required counts right-aligned in
                // the last 42 pixels.
                for (final ResearchCatalog.Ingredient ingredient : cost.materials()) {
                    final ItemStack stack = ingredient.item().getDefaultInstance();
                    graphics.renderItem(stack, x, y);
                    final int have = ResearchCatalog.quantity(minecraft.player, ingredient.item());
                    line(graphics, stack.getHoverName(), x + 20, y + 3, width - 66, WHITE);
                    final String amount = have + "/" + ingredient.count();
                    line(graphics, Component.literal(amount), x + width - 42, y + 3, 42,
                            have >= ingredient.count() || state.creative() ? ACCENT : LOCKED);
                    y += 20;
                }
            }
            if (state.creative()) {
                y = wrapped(graphics, text("creative_hint"), x, y + 7, width, ACCENT);
            }
            if (selected != null && selected.base() && owned(selected)
                    && state.streakMode() && !state.creative()) {
                y = wrapped(graphics, text("call_mode_hint"), x, y + 7, width, LOCKED);
            }
            if (selected == null && state.tier() == 4) {
                y = wrapped(graphics, text("terminal_maximum"), x, y + 7, width, ACCENT);
            }
        }
        // Adds the scroll back so detailHeight is the full unscrolled content height plus a 10
        // pixel margin.
        detailHeight = y + (int) detailScroll - (details.y + 6) + 10;
        graphics.disableScissor();
        // Caps the scroll at content height minus visible height; mouseScrolled only bounds it at
        // zero, so the upper bound is applied here on the next frame.
        detailScroll = Math.clamp(detailScroll, 0, Math.max(0, detailHeight - (bottom - details.y - 6)));
    }

    private void clampScroll() {
        // The horizontal range includes 12 extra pixels so the last column is not flush against
        // the canvas edge.
        scrollX = Math.clamp(scrollX, 0, Math.max(0, contentWidth - canvas.width + 12));
        scrollY = Math.clamp(scrollY, 0, Math.max(0, contentHeight - canvas.height));
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the custom layout.
     */
    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Any left press inside the canvas starts a drag, whether or not it hit a node, and is
        // consumed there.
        if (button == 0 && canvas.contains(mouseX, mouseY)) {
            for (final Visual visual : visuals) {
                if (visual.box.contains(mouseX, mouseY)) {
                    selected = visual.node;
                    detailScroll = 0;
                    break;
                }
            }
            dragging = true;
            refreshButtons();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(
            final double mouseX,
            final double mouseY,
            final int button,
            final double dragX,
            final double dragY
    ) {
        if (dragging && button == 0) {
            // Subtracting the drag delta makes the tree follow the cursor, like dragging a map.
            scrollX -= dragX;
            scrollY -= dragY;
            clampScroll();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double horizontal,
            final double vertical
    ) {
        if (details.contains(mouseX, mouseY)) {
            // Each wheel notch scrolls 22 pixels; only the lower bound is applied here.
            detailScroll = Math.max(0, detailScroll - vertical * 22);
            return true;
        }
        if (canvas.contains(mouseX, mouseY)) {
            // Holding shift turns the vertical wheel into horizontal scrolling, 24 pixels per
            // notch, and leaves vertical scroll alone.
            scrollX -= (horizontal + (hasShiftDown() ? vertical : 0)) * 24;
            if (!hasShiftDown()) {
                scrollY -= vertical * 24;
            }
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Fills the whole box with the edge colour, then the inset interior, leaving a one pixel
     * border.
     */
    private static void frame(final GuiGraphics graphics, final Box box, final int background) {
        graphics.fill(box.x, box.y, box.x + box.width, box.y + box.height, EDGE);
        graphics.fill(box.x + 1, box.y + 1, box.x + box.width - 1, box.y + box.height - 1, background);
    }

    private void line(
            final GuiGraphics graphics,
            final Component text,
            final int x,
            final int y,
            final int maxWidth,
            final int color
    ) {
        // Non-positive widths, which small panels can produce, draw nothing.
        if (maxWidth <= 0) {
            return;
        }
        // Shrinks text that is too wide rather than clipping it: 200 pixel text in a 100 pixel
        // space is drawn at scale 0.5; the max with 1 avoids dividing by zero for empty text.
        final float scale = Math.min(1, (float) maxWidth / Math.max(1, font.width(text)));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Draws text wrapped to the width at 11 pixels per line and returns the y below the last line,
     * which callers chain to lay out the panel; text that yields no lines returns y unchanged.
     */
    private int wrapped(
            final GuiGraphics graphics,
            final Component text,
            final int x,
            final int y,
            final int width,
            final int color
    ) {
        int next = y;
        for (final var line : font.split(text, width)) {
            graphics.drawString(font, line, x, next, color, false);
            next += 11;
        }
        return next;
    }
}
