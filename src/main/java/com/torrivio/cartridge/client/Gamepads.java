package com.torrivio.cartridge.client;

import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ClientSettings;
import com.torrivio.cartridge.config.ControlProfile;
import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.config.GamepadInput;

import java.util.EnumSet;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Reads the first connected gamepad through GLFW's gamepad mapping. The player's
 * <i>gamepad</i> profile says what each button does inside a cartridge.
 */
final class Gamepads {

    /**
     * An axis bound with a direction counts as held once it is pushed more than half way that way.
     */
    private static final float TRIGGER_THRESHOLD = 0.5f;
    /** How far the stick has to move before it is read as a D-pad direction. */
    private static final float STICK_DEADZONE = 0.5f;
    /** A plain analog stick, reported raw with only this much of a dead zone. */
    private static final float ANALOG_DEADZONE = 0.12f;

    /**
     * These are OR'd into the same mask as the set's button bits, so they mean the D-pad only
     * where the set keeps its directions on bits 4 to 7.
     */
    private static final int UP = 1 << 4;
    private static final int DOWN = 1 << 5;
    private static final int LEFT = 1 << 6;
    private static final int RIGHT = 1 << 7;

    /**
     * Sized to GLFW's gamepad state of 15 buttons and 6 axes. Every successful read overwrites
     * them.
     */
    private static final boolean[] BUTTONS = new boolean[15];
    private static final float[] AXES = new float[6];

    /** Whether the player has turned the gamepad on. */
    private static boolean enabled() {
        return CartridgeConfig.client().gamepadEnabled;
    }

    /** Whether a pad is plugged in and the player wants it to do something. */
    private static boolean connected;
    /** The last poll's state and its rising edges, so a press counts exactly once. */
    private static boolean bigViewHeld, leaveHeld, bigViewPressed, leavePressed;

    private Gamepads() {}

    /** Read the pad and work out the presses. */
    static void poll() {
        if (!read()) {
            // Held is cleared too, so a button still down when the pad comes back counts as a new
            // press.
            leavePressed = bigViewPressed = false;
            bigViewHeld = leaveHeld = false;
            return;
        }
        ClientSettings client = CartridgeConfig.client();
        boolean bigView = held(client.padBigView);
        boolean leave = held(client.padStopPlaying);
        // A press is a rising edge. It is true only on the poll where the button goes from up to
        // down.
        bigViewPressed = bigView && !bigViewHeld;
        leavePressed = leave && !leaveHeld;
        bigViewHeld = bigView;
        leaveHeld = leave;
    }

    /** Read the pad again without touching the presses, so the sticks are current between polls. */
    static void refresh() {
        // This updates the arrays and the connected flag, but the held and pressed flags stay as
        // the last poll left them.
        read();
    }

    /** Reads the pad if it is enabled and records whether one is connected. */
    private static boolean read() {
        // The enabled check comes first. When the pad is off, the arrays are not read, but
        // connected is false, so nothing reads them.
        connected = enabled() && readPad();
        return connected;
    }

    /** The bits of the buttons held that the given control set maps. */
    static int buttons(ControlSet set, ControlProfile profile) {
        if (!connected) {
            return 0;
        }
        int out = 0;
        for (ControlSet.Button button : set.buttons()) {
            // A button with no pad binding never contributes a bit.
            if (button.pad() != null && held(profile.pad(button.name()))) out |= button.bits();
        }
        // The left stick also drives the D-pad when both the set and the profile allow it
        if (set.stickAsDpad && profile.leftStickAsDpad) {
            float x = AXES[GLFW.GLFW_GAMEPAD_AXIS_LEFT_X];
            float y = AXES[GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y];
            // GLFW reports stick up as negative Y. A diagonal past the dead zone on both axes sets
            // two bits.
            if (y < -STICK_DEADZONE) {
                out |= UP;
            }
            if (y > STICK_DEADZONE) {
                out |= DOWN;
            }
            if (x < -STICK_DEADZONE) {
                out |= LEFT;
            }
            if (x > STICK_DEADZONE) {
                out |= RIGHT;
            }
        }
        return out;
    }

    /** The left stick reported for real, or [0, 0] if it is wandering inside its deadzone */
    static float[] leftStick() {
        if (!connected) {
            return new float[2];
        }
        float x = AXES[GLFW.GLFW_GAMEPAD_AXIS_LEFT_X];
        float y = AXES[GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y];
        // The dead zone is radial, on the stick's distance from centre, not on each axis alone.
        float r = (float) Math.sqrt(x * x + y * y);
        if (r <= ANALOG_DEADZONE) {
            return new float[2];
        }
        // Rescale so the stick starts from zero at the edge of the dead zone
        float scale = Math.min(1f, (r - ANALOG_DEADZONE) / (1f - ANALOG_DEADZONE)) / r;
        return new float[] { x * scale, y * scale };
    }

    static boolean connected() {
        return connected;
    }

    /** Fire, as the player has bound it. */
    static boolean fire() {
        // This reads the pixelon profile's binding, whatever set is in use.
        return connected && held(CartridgeConfig.client().pixelon.pad("fire"));
    }

    static boolean bigViewPressed() {
        return bigViewPressed;
    }

    static boolean leavePressed() {
        return leavePressed;
    }

    /** Forget any press, so there is one to wait for. */
    static void reset() {
        // Polling first brings the held flags up to date. A button held through the reset
        // therefore fires only after it is released and pressed again.
        poll();
        leavePressed = bigViewPressed = false;
    }

    /** Whatever is held right now, regardless of what it is bound to. */
    static EnumSet<GamepadInput> heldInputs() {
        EnumSet<GamepadInput> held = EnumSet.noneOf(GamepadInput.class);
        // This reads the pad directly, so it works even with the gamepad turned off, and it leaves
        // connected untouched.
        if (!readPad()) {
            return held;
        }
        for (GamepadInput input : GamepadInput.values()) {
            if (held(input)) {
                held.add(input);
            }
        }
        return held;
    }

    private static boolean held(@Nullable GamepadInput input) {
        if (input == null || input == GamepadInput.NONE) {
            return false;
        }
        // The checks go in this order: a button index, then a signed axis past the threshold, then
        // any other axis past 0. A GLFW trigger rests at -1, so past 0 is half pulled.
        if (input.button >= 0) {
            return BUTTONS[input.button];
        }
        if (input.direction != 0) {
            return AXES[input.axis] * input.direction > TRIGGER_THRESHOLD;
        }
        return AXES[input.axis] > 0f;
    }

    /**
     * The state buffer is allocated once and overwritten by every read.
     */
    private static final GLFWGamepadState STATE = GLFWGamepadState.create();

    /** Fills the arrays and returns false when there is no pad. */
    private static boolean readPad() {
        int jid = firstGamepad();
        // GLFW returns false when the joystick is gone or has no gamepad mapping.
        if (jid < 0 || !GLFW.glfwGetGamepadState(jid, STATE)) {
            return false;
        }
        for (int i = 0; i < BUTTONS.length; i++) {
            BUTTONS[i] = STATE.buttons(i) == GLFW.GLFW_PRESS;
        }
        for (int i = 0; i < AXES.length; i++) {
            AXES[i] = STATE.axes(i);
        }
        return true;
    }

    /** The name of the first connected gamepad, or null when there is none. */
    @Nullable
    static String name() {
        int jid = firstGamepad();
        // GLFW can also return null for the name.
        return jid < 0 ? null : GLFW.glfwGetGamepadName(jid);
    }

    /**
     * The lowest joystick id with a gamepad mapping wins, so with two pads the second is never
     * read.
     */
    private static int firstGamepad() {
        for (int jid = GLFW.GLFW_JOYSTICK_1; jid <= GLFW.GLFW_JOYSTICK_LAST; jid++) {
            if (GLFW.glfwJoystickIsGamepad(jid)) {
                return jid;
            }
        }
        return -1;
    }
}
