package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.torrivio.cartridge.config.GamepadInput;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.gui.AbstractWidget;
import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.gui.controllers.ControllerWidget;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** A YACL controller row with two capture boxes side by side, for binding a keyboard key and a
 *  gamepad button in one row. Clicking a box captures the next key/button, and Backspace or
 *  Delete clears it. Either box can be `fixed`, showing a read-only label instead of a capture
 *  box. */
final class BindingController implements Controller<BindingController.KeyAndPad> {

    /** The pair of bindings a row edits. "No bind" is itself a value (the `UNKNOWN` key / `NONE`
     *  button). */
    record KeyAndPad(String key, GamepadInput pad) {}

    /** How wide one box may grow, and the narrowest it may shrink. */
    private static final int BOX_MAX = 86;
    private static final int BOX_MIN = 60;
    /** Room the row leaves for the option name on its left. */
    private static final int NAME_ROOM = 100;
    private static final int BOX_GAP = 4;

    private static final int COLOR_HELD = 0x55FF55;

    private final Option<KeyAndPad> option;
    /** Non-null when this side is a fixed label instead of a capture box. */
    private final @Nullable Component fixedKey;
    private final @Nullable Component fixedPad;

    BindingController(Option<KeyAndPad> option, @Nullable Component fixedKey,
                      @Nullable Component fixedPad) {
        this.option = option;
        this.fixedKey = fixedKey;
        this.fixedPad = fixedPad;
    }

    @Override
    public Option<KeyAndPad> option() {
        return this.option;
    }

    @Override
    public Component formatValue() {
        final KeyAndPad binding = this.option.pendingValue();
        // Shows both sides of the binding in one line, key first, then the button.
        return keyName(binding.key()).copy().append(" · ").append(padName(binding.pad()));
    }

    @Override
    public AbstractWidget provideWidget(YACLScreen screen, Dimension<Integer> widgetDimension) {
        return new Widget(this, screen, widgetDimension);
    }

    /** Reads a bound key name back to what MC shows, an unbound slot shows as "None". */
    static Component keyName(String name) {
        // A name that resolves to UNKNOWN is shown as "None" instead of the key's own display
        // name.
        final InputConstants.Key key = CartridgeKeys.key(name);
        return key == InputConstants.UNKNOWN
                ? Component.translatable("cartridge_mod.controls.none")
                : key.getDisplayName();
    }

    /** A gamepad button's translated name. */
    static Component padName(GamepadInput input) {
        // Uses Locale.ROOT so the translation key does not depend on the system locale.
        return Component.translatable("cartridge_mod.gamepad." + input.name().toLowerCase(Locale.ROOT));
    }

    /** Every box on the row needs the same read of the held buttons, so the scan is cached for a
     *  few ms instead of polled per widget per frame. */
    private static final class HeldInputs {
        /**
         * Static and shared by every widget, so all boxes see the same snapshot.
         */
        private static EnumSet<GamepadInput> held = EnumSet.noneOf(GamepadInput.class);
        private static long readAt;

        static EnumSet<GamepadInput> now() {
            final long now = System.nanoTime();
            // 5_000_000 ns is 5 ms, so at most one scan per 5 ms whatever the number of boxes.
            if (now - readAt > 5_000_000L) {
                held = Gamepads.heldInputs();
                readAt = now;
            }
            return held;
        }
    }

    private static final class Widget extends ControllerWidget<BindingController> {

        private enum Listening { NONE, KEY, PAD }

        private Listening listening = Listening.NONE;
        /** Buttons already held when the pad box began listening. Only a fresh press counts, a
         *  button carried over does not get written straight back in. */
        private EnumSet<GamepadInput> ignored = EnumSet.noneOf(GamepadInput.class);

        Widget(BindingController control, YACLScreen screen, Dimension<Integer> dimension) {
            super(control, screen, dimension);
        }

        private int boxWidth() {
            // Example: a 300 px row gives (300 - 100) / 2 - 4 = 96, capped at 86; a 200 px row
            // gives 46, raised to 60.
            final int room = (this.getDimension().width() - NAME_ROOM) / 2 - BOX_GAP;
            return Math.clamp(room, BOX_MIN, BOX_MAX);
        }

        private int padBoxX() {
            // The pad box is right-aligned inside the padding, and the key box sits one gap to its
            // left.
            return this.getDimension().xLimit() - this.getXPadding() - boxWidth();
        }

        private int keyBoxX() {
            return padBoxX() - BOX_GAP - boxWidth();
        }

        private boolean inBox(double mouseX, double mouseY, int boxX) {
            return mouseX >= boxX && mouseX < boxX + boxWidth()
                    && mouseY >= this.getDimension().y() && mouseY < this.getDimension().yLimit();
        }

        @Override
        protected int getHoveredControlWidth() {
            // Hovered and unhovered widths are equal, so the boxes do not shift when the mouse
            // enters the row.
            return boxWidth() * 2 + BOX_GAP;
        }

        @Override
        protected int getUnhoveredControlWidth() {
            return boxWidth() * 2 + BOX_GAP;
        }

        @Override
        protected void drawValueText(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            drawBoxes(graphics, mouseX, mouseY);
        }

        private void drawBoxes(GuiGraphics graphics, int mouseX, int mouseY) {
            KeyAndPad binding = this.control.option().pendingValue();
            final EnumSet<GamepadInput> held = HeldInputs.now();

            // Capture a fresh button; one already held when listening began is ignored until
            // it is released.
            if (this.listening == Listening.PAD) {
                // A button drops out of the ignore set once released, so pressing it again counts
                // as fresh.
                this.ignored.retainAll(held);
                // EnumSet iterates in declaration order, so if several fresh buttons are down, the
                // first declared one is taken.
                for (GamepadInput input : held) {
                    if (this.ignored.contains(input)) {
                        continue;
                    }
                    set(new KeyAndPad(binding.key(), input));
                    // Re-read after set, which also ends listening, so the box shows the new
                    // button this frame.
                    binding = this.control.option().pendingValue();
                    break;
                }
            }

            // The fixed label wins, then the prompt while listening, then the bound name, greyed
            // when unbound.
            final Component keyText = this.control.fixedKey != null
                    ? this.control.fixedKey.copy().withStyle(ChatFormatting.GRAY)
                    : this.listening == Listening.KEY
                            ? press()
                            : CartridgeKeys.key(binding.key()) == InputConstants.UNKNOWN
                                    ? keyName(binding.key()).copy().withStyle(ChatFormatting.GRAY)
                                    : keyName(binding.key());
            final Component padText = this.control.fixedPad != null
                    ? this.control.fixedPad.copy().withStyle(ChatFormatting.GRAY)
                    : this.listening == Listening.PAD
                            ? press()
                            : binding.pad() == GamepadInput.NONE
                                    ? padName(binding.pad()).copy().withStyle(ChatFormatting.GRAY)
                                    : held.contains(binding.pad())
                                            ? padName(binding.pad()).copy()
                                                    .withStyle(style -> style.withColor(COLOR_HELD))
                                            : padName(binding.pad());

            box(graphics, keyBoxX(), keyText, this.control.fixedKey == null
                    && inBox(mouseX, mouseY, keyBoxX()));
            box(graphics, padBoxX(), padText, this.control.fixedPad == null
                    && inBox(mouseX, mouseY, padBoxX()));
        }

        private static Component press() {
            return Component.translatable("cartridge_mod.controls.press").withStyle(ChatFormatting.YELLOW);
        }

        private void box(GuiGraphics graphics, int x, Component text, boolean hovered) {
            final int top = this.getDimension().y() + 2;
            final int bottom = this.getDimension().yLimit() - 2;
            graphics.fill(x, top, x + boxWidth(), bottom, hovered ? 0xFFA0A0A0 : 0xFF606060);
            graphics.fill(x + 1, top + 1, x + boxWidth() - 1, bottom - 1, 0xFF101010);
            // Clip the text to the box, keeping its style.
            final String plain = this.textRenderer.plainSubstrByWidth(text.getString(), boxWidth() - 6);
            // Only the outer style carries over to the clipped literal.
            final Component shown = plain.length() < text.getString().length()
                    ? Component.literal(plain).withStyle(text.getStyle())
                    : text;
            GuiDraw.centered(graphics, this.textRenderer, shown, x + boxWidth() / 2, this.getTextY(),
                    0xFFFFFFFF);
        }

        @Override
        public boolean onMouseClicked(double mouseX, double mouseY, int button) {
            return onClick(mouseX, mouseY, button);
        }

        @Override
        public boolean onKeyPressed(int keyCode, int scanCode, int modifiers) {
            return onKey(keyCode, scanCode);
        }

        private boolean onClick(double mouseX, double mouseY, int button) {
            if (!this.isAvailable()) {
                return false;
            }
            // This comes before the hover check, so while listening for a key, a click anywhere
            // binds that mouse button.
            if (this.listening == Listening.KEY) {
                // While listening for a key, a click captures a mouse-button binding.
                set(new KeyAndPad(InputConstants.Type.MOUSE.getOrCreate(button).getName(),
                        this.control.option().pendingValue().pad()));
                return true;
            }
            if (!isMouseOver(mouseX, mouseY)) {
                return false;
            }
            if (this.control.fixedKey == null && inBox(mouseX, mouseY, keyBoxX())) {
                this.listening = Listening.KEY;
            }
            else if (this.control.fixedPad == null && inBox(mouseX, mouseY, padBoxX())) {
                this.listening = Listening.PAD;
                // Buttons already held don't count, only the next press does.
                this.ignored = HeldInputs.now().clone();
            }
            else {
                return false;
            }
            playDownSound();
            return true;
        }

        private boolean onKey(int keyCode, int scanCode) {
            if (this.listening == Listening.NONE) {
                return false;
            }
            final KeyAndPad binding = this.control.option().pendingValue();
            // Delete and Backspace clear the binding, so neither can be bound from this row.
            final boolean clear = keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE;
            if (this.listening == Listening.KEY) {
                set(new KeyAndPad(clear ? "key.keyboard.unknown" : ClientCompat.key(keyCode, scanCode).getName(),
                        binding.pad()));
            }
            else if (clear) {
                set(new KeyAndPad(binding.key(), GamepadInput.NONE));
            }
            else {
                // Any other key just stops listening for a button.
                this.listening = Listening.NONE;
            }
            // Every key is consumed while listening, so none reaches the screen.
            return true;
        }

        private void set(KeyAndPad value) {
            this.control.option().requestSet(value);
            // Any write ends listening.
            this.listening = Listening.NONE;
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            // Losing focus cancels a pending capture, so a later key press is not bound here.
            if (!focused) {
                // Stop listening when focus moves elsewhere.
                this.listening = Listening.NONE;
            }
        }

        @Override
        public void unfocus() {
            super.unfocus();
            this.listening = Listening.NONE;
        }
    }
}
