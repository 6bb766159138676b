package com.torrivio.cartridge.config;

import org.lwjgl.glfw.GLFW;

/**
 * A gamepad's input: a button by its position, or a direction of a stick or a trigger.
 *
 * The codes are GLFW's gamepad button and axis indices.
 */
public enum GamepadInput {

    /**
     * Both codes are -1, so NONE matches no button or axis; it is what unbound entries hold.
     */
    NONE(-1, -1, 0),
    SOUTH(GLFW.GLFW_GAMEPAD_BUTTON_A, -1, 0),
    EAST(GLFW.GLFW_GAMEPAD_BUTTON_B, -1, 0),
    WEST(GLFW.GLFW_GAMEPAD_BUTTON_X, -1, 0),
    NORTH(GLFW.GLFW_GAMEPAD_BUTTON_Y, -1, 0),
    LEFT_BUMPER(GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER, -1, 0),
    RIGHT_BUMPER(GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER, -1, 0),
    BACK(GLFW.GLFW_GAMEPAD_BUTTON_BACK, -1, 0),
    START(GLFW.GLFW_GAMEPAD_BUTTON_START, -1, 0),
    GUIDE(GLFW.GLFW_GAMEPAD_BUTTON_GUIDE, -1, 0),
    LEFT_STICK(GLFW.GLFW_GAMEPAD_BUTTON_LEFT_THUMB, -1, 0),
    RIGHT_STICK(GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_THUMB, -1, 0),
    DPAD_UP(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP, -1, 0),
    DPAD_RIGHT(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT, -1, 0),
    DPAD_DOWN(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN, -1, 0),
    DPAD_LEFT(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT, -1, 0),

    /**
     * Triggers are axes, not buttons, yet carry direction 0 like buttons.
     */
    LEFT_TRIGGER(-1, GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER, 0),
    RIGHT_TRIGGER(-1, GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER, 0),

    /**
     * Up is the negative end of the Y axis, down the positive one.
     */
    LEFT_STICK_UP(-1, GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y, -1),
    LEFT_STICK_DOWN(-1, GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y, 1),
    LEFT_STICK_LEFT(-1, GLFW.GLFW_GAMEPAD_AXIS_LEFT_X, -1),
    LEFT_STICK_RIGHT(-1, GLFW.GLFW_GAMEPAD_AXIS_LEFT_X, 1),

    RIGHT_STICK_UP(-1, GLFW.GLFW_GAMEPAD_AXIS_RIGHT_Y, -1),
    RIGHT_STICK_DOWN(-1, GLFW.GLFW_GAMEPAD_AXIS_RIGHT_Y, 1),
    RIGHT_STICK_LEFT(-1, GLFW.GLFW_GAMEPAD_AXIS_RIGHT_X, -1),
    RIGHT_STICK_RIGHT(-1, GLFW.GLFW_GAMEPAD_AXIS_RIGHT_X, 1);

    // At most one of button and axis is set, the other is -1: the gamepad's buttons and
    // axes sit in two different arrays of its state.
    public final int button;
    public final int axis;
    // The sign the axis moves towards to press; 0 for buttons and triggers.
    public final int direction;

    /**
     * One of button and axis is a code and the other -1, except for NONE, where both are -1.
     */
    GamepadInput(int button, int axis, int direction) {
        this.button = button;
        this.axis = axis;
        this.direction = direction;
    }
}
