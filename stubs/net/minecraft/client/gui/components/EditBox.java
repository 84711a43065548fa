// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox (plain, working).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A one-line text field: typed characters go in at the cursor, backspace/delete take them out. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, maxLength);
            changed();
        }
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /** Inserts text at the cursor, within the maximum length. */
    public void insertText(String text) {
        if (!editable) {
            return;
        }
        // Text beyond the room left is cut off; unlike the real box, there is no selection to
        // replace and no filter predicate.
        String inserted = text.substring(0, Math.min(text.length(), maxLength - value.length()));
        if (inserted.isEmpty()) {
            return;
        }
        value = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        cursorPos += inserted.length();
        changed();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Only control characters are refused here; the real box also refuses the section sign,
        // which Minecraft uses for formatting codes.
        if (!isFocused() || !editable || Character.isISOControl(codePoint)) {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !editable) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && cursorPos > 0) {
            value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
            cursorPos--;
            changed();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE && cursorPos < value.length()) {
            value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
            changed();
            return true;
        }
        // Arrow keys, Home, End, and copy, cut, paste and select-all are not handled, unlike the
        // real box.
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = visible && isMouseOver(mouseX, mouseY);
        setFocused(inside);
        return inside;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070);
        } else {
            graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0);
        }
    }
}
