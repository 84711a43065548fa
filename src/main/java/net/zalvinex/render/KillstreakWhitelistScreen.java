/*
 * Shows two paged lists sent by the server, whitelisted teammates and online players, and lets the
 * player add names or remove entries. Each page change, refresh or edit starts a request tagged
 * with a fresh random id, and receiveState accepts only the reply carrying that id. Controls stay
 * disabled while a request is pending and for four ticks after a reply. tick gives up on a request
 * after 200 ticks and, when idle, sends a quiet re-fetch every 60 ticks. init computes the layout,
 * the widget set is rebuilt whenever the received lists change, and closing returns to the
 * terminal screen.
 */
package net.zalvinex.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.zalvinex.universal.RequestTerminalStatePayload;
import net.zalvinex.universal.RequestWhitelistPayload;
import net.zalvinex.universal.WhitelistActionPayload;
import net.zalvinex.universal.WhitelistStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KillstreakWhitelistScreen extends Screen {
    private static final int GREEN = 0xFF9BBB62, WHITE = 0xFFE7ECE5, MUTED = 0xFF9BA9A0, AMBER = 0xFFE0B35D;
    private final KillstreakTerminalScreen terminal;
    private final List<Button> actions = new ArrayList<>();
    private WhitelistStatePayload state;
    private EditBox name;
    /**
     * Id of the newest request; any reply carrying another id is dropped as stale.
     */
    private UUID request;
    private Component status = Component.translatable("screen.zalvinex.whitelist_loading");
    private int panelX, panelY, panelWidth, panelHeight;
    private int columnWidth, leftX, rightX, listY, pageY, inputY, statusY, rows;
    private int teammatePage, onlinePage, cooldown, requestTicks, refreshTicks;
    private Button addName, previousTeam, nextTeam, previousOnline, nextOnline, refresh;
    /**
     * quietRequest marks a background re-fetch, which must not overwrite the status text unless
     * the server sends a message.
     */
    private boolean pending, singleColumn, onlineTab, quietRequest;
    /**
     * Holds the edit box text across rebuilds, since clearWidgets discards the old box.
     */
    private String input = "";

    public KillstreakWhitelistScreen(KillstreakTerminalScreen terminal) {
        super(Component.translatable("screen.zalvinex.whitelist_title"));
        this.terminal = terminal;
    }

    @Override
    protected void init() {
        // init runs again on resize, so the typed text is saved before the box is replaced.
        if (name != null) input = name.getValue();
        // Example: an 800x500 window gives a 720x450 panel centred with 40 px left and right and
        // 25 px top and bottom; a window narrower than 552 gives a panel under 540 and switches to
        // single-column mode.
        panelWidth = Math.min(720, width - 12);
        panelHeight = Math.min(450, height - 12);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        // Two columns share the panel minus 14 px margins on each side and a 16 px gap: (720 - 44)
        // / 2 = 338.
        columnWidth = (panelWidth - 44) / 2;
        singleColumn = panelWidth < 540;
        leftX = panelX + 14;
        rightX = leftX + columnWidth + 16;
        listY = panelY + (singleColumn ? 84 : 75);
        pageY = panelY + panelHeight - 103;
        // In single-column mode both lists use the same x and full width, and the tabs decide
        // which one is drawn.
        if (singleColumn) {
            columnWidth = panelWidth - 28;
            rightX = leftX;
        }
        inputY = panelY + panelHeight - 77;
        statusY = panelY + panelHeight - 52;
        // Example: with a 450 px panel, pageY - listY = 347 - 75 = 272, so 272 / 24 = 11 rows,
        // then capped by MAX_PAGE_SIZE and kept at least 1. This count is sent to the server as
        // the page size.
        rows = Math.max(1, Math.min(WhitelistStatePayload.MAX_PAGE_SIZE, (pageY - listY) / 24));
        rebuildControls();
        requestState();
    }

    private void rebuildControls() {
        // On the first build there is no box yet, so it counts as focused and the cursor goes to
        // the end of the saved input.
        boolean focused = name == null || name.isFocused();
        int cursor = name == null ? input.length() : name.getCursorPosition();
        if (name != null) input = name.getValue();
        clearWidgets();
        clearFocus();
        actions.clear();

        name = addRenderableWidget(new EditBox(font, leftX, inputY, panelWidth - 118, 20, Component.translatable("screen.zalvinex.whitelist_name")));
        name.setMaxLength(64);
        name.setHint(Component.translatable("screen.zalvinex.whitelist_name"));
        name.setValue(input);
        // Keeps input in sync and rechecks whether the add button may be enabled as the text
        // changes.
        name.setResponder(value -> {
            input = value;
            updateEnabled();
        });
        // Action 0 adds a player, action 1 removes one.
        addName = action(leftX + panelWidth - 110, inputY, 82, 20, "screen.zalvinex.whitelist_add", () -> change(WhitelistActionPayload.ADD, name.getValue().trim()));

        // Pager buttons only change the local page number and re-request. receiveState then adopts
        // the page the server actually returned, so a page past the end is corrected there.
        previousTeam = action(leftX, pageY, 25, 18, "screen.zalvinex.whitelist_previous", () -> {
            teammatePage = Math.max(0, teammatePage - 1);
            requestState();
        });
        nextTeam = action(leftX + columnWidth - 25, pageY, 25, 18, "screen.zalvinex.whitelist_next", () -> {
            teammatePage++;
            requestState();
        });
        previousOnline = action(rightX, pageY, 25, 18, "screen.zalvinex.whitelist_previous", () -> {
            onlinePage = Math.max(0, onlinePage - 1);
            requestState();
        });
        nextOnline = action(rightX + columnWidth - 25, pageY, 25, 18, "screen.zalvinex.whitelist_next", () -> {
            onlinePage++;
            requestState();
        });
        // Only the visible list's pager is shown. The tab for the current view is inactive, and
        // pressing the other tab flips onlineTab and rebuilds. Tab labels show the totals from the
        // last state.
        if (singleColumn) {
            previousTeam.visible = nextTeam.visible = !onlineTab;
            previousOnline.visible = nextOnline.visible = onlineTab;
            int tabWidth = (columnWidth - 6) / 2;
            Button teammates = addRenderableWidget(Button.builder(Component.translatable("screen.zalvinex.whitelist_team_tab", state == null ? 0 : state.teammateTotal()), b -> {
                onlineTab = false;
                rebuildControls();
            }).bounds(leftX, panelY + 57, tabWidth, 20).build());
            teammates.active = onlineTab;
            Button online = addRenderableWidget(Button.builder(Component.translatable("screen.zalvinex.whitelist_online_tab", state == null ? 0 : state.onlineTotal()), b -> {
                onlineTab = true;
                rebuildControls();
            }).bounds(leftX + tabWidth + 6, panelY + 57, tabWidth, 20).build());
            online.active = !onlineTab;
        }
        refresh = action(panelX + panelWidth - 108, panelY + 12, 94, 20, "screen.zalvinex.whitelist_refresh", this::requestState);
        // The back button is not registered through action, so updateEnabled never disables it.
        addRenderableWidget(Button.builder(Component.translatable("screen.zalvinex.whitelist_back"), button -> onClose()).bounds(panelX + panelWidth - 130, panelY + panelHeight - 27, 116, 20).build());

        // Row buttons are made only for rows that fit. Each lambda captures its member, so that
        // member's UUID string is the target: teammate rows remove, online rows add.
        if (state != null) {
            for (int i = 0; (!singleColumn || !onlineTab) && i < Math.min(rows, state.teammates().size()); i++) {
                WhitelistStatePayload.Member member = state.teammates().get(i);
                action(leftX + columnWidth - 50, listY + i * 24 + 2, 50, 20, "screen.zalvinex.whitelist_remove", () -> change(WhitelistActionPayload.REMOVE, member.uuid().toString()));
            }
            for (int i = 0; (!singleColumn || onlineTab) && i < Math.min(rows, state.online().size()); i++) {
                WhitelistStatePayload.Member member = state.online().get(i);
                action(rightX + columnWidth - 50, listY + i * 24 + 2, 50, 20, "screen.zalvinex.whitelist_add", () -> change(WhitelistActionPayload.ADD, member.uuid().toString()));
            }
        }
        updateEnabled();
        // The cursor is clamped because the restored text may be shorter than where the cursor
        // was.
        name.setCursorPosition(Math.min(cursor, input.length()));
        if (focused) setInitialFocus(name);
    }

    /**
     * Adds the button to actions so updateEnabled can gate them all together.
     */
    private Button action(int x, int y, int width, int height, String key, Runnable callback) {
        Button button = addRenderableWidget(Button.builder(Component.translatable(key), ignored -> callback.run()).bounds(x, y, width, height).build());
        actions.add(button);
        return button;
    }

    /**
     * Returns early before the first build. Every action is first gated on writable, then the
     * pager and refresh buttons are overridden, because browsing does not need write access.
     */
    private void updateEnabled() {
        if (name == null || addName == null) return;
        boolean editable = state != null && state.writable();
        boolean interactive = !pending && cooldown == 0;
        for (Button action : actions) action.active = interactive && editable;
        name.setEditable(interactive && editable);
        // Adding by name also needs non-blank text, since change ignores blank targets.
        addName.active = interactive && editable && !name.getValue().trim().isEmpty();
        previousTeam.active = interactive && state != null && teammatePage > 0;
        nextTeam.active = interactive && state != null && teammatePage + 1 < state.teammatePages();
        previousOnline.active = interactive && state != null && onlinePage > 0;
        nextOnline.active = interactive && state != null && onlinePage + 1 < state.onlinePages();
        refresh.active = interactive;
    }

    /**
     * The new UUID supersedes any earlier request, so a late reply to it is ignored. The timeout
     * and auto-refresh counters restart.
     */
    private void beginRequest() {
        request = UUID.randomUUID();
        pending = true;
        requestTicks = 0;
        refreshTicks = 0;
        if (!quietRequest) status = Component.translatable("screen.zalvinex.whitelist_loading");
        updateEnabled();
    }

    /**
     * User-triggered fetches are never quiet, so they show the loading text.
     */
    private void requestState() {
        quietRequest = false;
        requestStatePacket();
    }

    private void requestStatePacket() {
        beginRequest();
        PacketDistributor.sendToServer(new RequestWhitelistPayload(request, teammatePage, onlinePage, rows));
    }

    /**
     * Ignored while a request is pending, before any state has arrived, when the state is
     * read-only, or for a blank target. The current pages and row count go along so the reply
     * reflects the updated lists.
     */
    private void change(int action, String target) {
        if (pending || state == null || !state.writable() || target.isBlank()) return;
        quietRequest = false;
        beginRequest();
        PacketDistributor.sendToServer(new WhitelistActionPayload(request, action, target, teammatePage, onlinePage, rows));
    }

    public void receiveState(WhitelistStatePayload received) {
        if (!received.request().equals(request)) return;
        // message and detail are left out of the comparison, so a reply that only changes the
        // status updates enablement without rebuilding widgets.
        boolean changed = state == null
                || !state.teammates().equals(received.teammates())
                || !state.online().equals(received.online())
                || state.writable() != received.writable()
                || state.teammatePage() != received.teammatePage()
                || state.onlinePage() != received.onlinePage()
                || state.teammateTotal() != received.teammateTotal()
                || state.onlineTotal() != received.onlineTotal();
        state = received;
        teammatePage = received.teammatePage();
        onlinePage = received.onlinePage();
        // If the server reports the change as still pending, the screen keeps waiting.
        // requestTicks is not reset, so the 200-tick timeout still counts from the original
        // request.
        pending = received.message().equals("screen.zalvinex.whitelist_pending");
        cooldown = 4;
        // A quiet refresh with an empty message leaves the status alone. Otherwise an empty
        // message shows the saved help, and a non-empty one is used as a translation key with
        // detail as its argument.
        if (!quietRequest || !received.message().isEmpty()) {
            status = received.message().isEmpty() ? Component.translatable("screen.zalvinex.whitelist_saved_help") : Component.translatable(received.message(), received.detail());
        }
        if (changed) rebuildControls(); else updateEnabled();
    }

    @Override
    public void tick() {
        super.tick();
        // Controls are re-enabled exactly on the tick the four-tick cooldown reaches zero.
        if (cooldown > 0 && --cooldown == 0) updateEnabled();
        // At the standard 20 ticks per second, 200 ticks is ten seconds without a matching reply.
        if (pending && ++requestTicks >= 200) {
            pending = false;
            status = Component.translatable("screen.zalvinex.whitelist_timeout");
            updateEnabled();
        }
        // refreshTicks advances only while idle, so a background re-fetch happens 60 idle ticks
        // after the last request.
        if (!pending && cooldown == 0 && ++refreshTicks >= 60) {
            quietRequest = true;
            requestStatePacket();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // A one-pixel border is drawn as a slightly larger rectangle under the panel fill.
        graphics.fill(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, 0xFF40514A);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF00A1012);
        graphics.drawString(font, font.plainSubstrByWidth(title.getString(), panelWidth - 130), leftX, panelY + 18, GREEN, false);
        graphics.drawString(font, font.plainSubstrByWidth(Component.translatable("screen.zalvinex.whitelist_help").getString(), panelWidth - 28), leftX, panelY + 39, MUTED, false);
        if (!singleColumn) {
            graphics.drawString(font, font.plainSubstrByWidth(Component.translatable("screen.zalvinex.whitelist_teammates", state == null ? 0 : state.teammateTotal()).getString(), columnWidth), leftX, panelY + 60, GREEN, false);
            graphics.drawString(font, font.plainSubstrByWidth(Component.translatable("screen.zalvinex.whitelist_online", state == null ? 0 : state.onlineTotal()).getString(), columnWidth), rightX, panelY + 60, GREEN, false);
        }
        if (state != null) {
            if (!singleColumn || !onlineTab) {
                drawMembers(graphics, state.teammates(), leftX, mouseX, mouseY);
                drawEmpty(graphics, state.teammates(), leftX, "screen.zalvinex.whitelist_no_teammates");
                graphics.drawCenteredString(font, Component.translatable("screen.zalvinex.whitelist_page", teammatePage + 1, state.teammatePages()), leftX + columnWidth / 2, pageY + 5, MUTED);
            }
            if (!singleColumn || onlineTab) {
                drawMembers(graphics, state.online(), rightX, mouseX, mouseY);
                drawEmpty(graphics, state.online(), rightX, "screen.zalvinex.whitelist_no_online");
                graphics.drawCenteredString(font, Component.translatable("screen.zalvinex.whitelist_page", onlinePage + 1, state.onlinePages()), rightX + columnWidth / 2, pageY + 5, MUTED);
            }
        }
        var lines = font.split(status, panelWidth - 28);
        // The status wraps to at most two lines and turns amber while waiting or when the
        // whitelist is read-only.
        for (int i = 0; i < Math.min(2, lines.size()); i++) graphics.drawString(font, lines.get(i), leftX, statusY + i * font.lineHeight, pending || (state != null && !state.writable()) ? AMBER : GREEN, false);
        // Widgets are drawn after the row backgrounds so the buttons sit on top, and tooltips come
        // last so they overlay everything.
        for (Renderable widget : renderables) widget.render(graphics, mouseX, mouseY, partialTick);
        if (state != null) {
            if (!singleColumn || !onlineTab) tooltip(graphics, state.teammates(), leftX, mouseX, mouseY);
            if (!singleColumn || onlineTab) tooltip(graphics, state.online(), rightX, mouseX, mouseY);
        }
    }

    private void drawEmpty(GuiGraphics graphics, List<WhitelistStatePayload.Member> members, int x, String key) {
        if (members.isEmpty()) graphics.drawString(font, font.plainSubstrByWidth(Component.translatable(key).getString(), columnWidth - 8), x + 4, listY + 8, MUTED, false);
    }

    private void drawMembers(GuiGraphics graphics, List<WhitelistStatePayload.Member> members, int x, int mouseX, int mouseY) {
        for (int i = 0; i < Math.min(rows, members.size()); i++) {
            WhitelistStatePayload.Member member = members.get(i);
            // Rows are 24 px apart and 23 px tall, leaving a one-pixel gap. The dot is green for
            // online members, and the name is cut to leave room for the 50 px button.
            int y = listY + i * 24;
            graphics.fill(x, y, x + columnWidth, y + 23, 0xFF162220);
            graphics.fill(x + 4, y + 8, x + 8, y + 12, member.online() ? GREEN : MUTED);
            graphics.drawString(font, font.plainSubstrByWidth(member.name(), columnWidth - 66), x + 12, y + 7, WHITE, false);
        }
    }

    private void tooltip(GuiGraphics graphics, List<WhitelistStatePayload.Member> members, int x, int mouseX, int mouseY) {
        // The right 50 px strip holds the row button, so hovering it shows no tooltip.
        if (mouseX < x || mouseX >= x + columnWidth - 50) return;
        int index = (mouseY - listY) / 24;
        // The mouseY < listY test is needed because integer division truncates toward zero. With
        // listY 100, mouseY 90 gives -10 / 24 = 0, which would wrongly pick row 0; mouseY 130
        // gives row 1.
        if (mouseY < listY || index < 0 || index >= Math.min(rows, members.size())) return;
        WhitelistStatePayload.Member member = members.get(index);
        graphics.renderTooltip(font, List.of(
                Component.literal(member.name()),
                Component.translatable(member.online() ? "screen.zalvinex.whitelist_player_online" : "screen.zalvinex.whitelist_player_offline"),
                Component.literal(member.uuid().toString())
        ), Optional.empty(), mouseX, mouseY);
    }

    @Override
    public void onClose() {
        // The terminal screen is restored first, then the server is asked to resend the terminal
        // state.
        Minecraft.getInstance().setScreen(terminal);
        PacketDistributor.sendToServer(new RequestTerminalStatePayload(false));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
