package com.torrivio.cartridge.config;

import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.emu.N64Pad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One console's controls: the keys that press its buttons, and the gamepad's inputs
 * that press the same ones.
 *
 * A set names every button the console has, with the button's default key and input
 * alongside. A {@link ControlProfile} is what a player has made of it, and its defaults
 * come from here.
 */
public final class ControlSet {

    /**
     * Declared above the sets, since each set registers itself while the class initialises;
     * declared below, these would still be null then. ALL is also the lock for both.
     */
    private static final List<ControlSet> ALL = new ArrayList<>();
    private static final Map<ConsoleKind, ControlSet> BY_KIND = new IdentityHashMap<>();

    /**
     * A button: its name, its default key as Minecraft names keys, its default gamepad input
     * and the bits it sets in the console's input.
     */
    public record Button(String name, String key, GamepadInput pad, int bits) {
    }

    /**
     * Registration order gives each set its index(): this one is 0, and of() and byIndex fall back
     * to it. The trigger sets no bits. FIRE can be used here before its declaration because it's a
     * compile-time constant.
     */
    public static final ControlSet PIXELON = register(new ControlSet("pixelon", true,
            buttons(dpad(), List.of(
                    joy("a", "space", GamepadInput.EAST, 8),
                    joy("b", "left.shift", GamepadInput.SOUTH, 0),
                    joy("select", "right.shift", GamepadInput.BACK, 2),
                    joy("start", "enter", GamepadInput.START, 3),
                    // The light gun's trigger rides the profile like a button.
                    new Button(ControlSet.FIRE, "key.mouse.left", GamepadInput.RIGHT_TRIGGER, 0)
            ))), ConsoleKind.PIXELON);

    /**
     * One set serves both kinds, so they share one profile.
     */
    public static final ControlSet SUPER_PIXELON = register(new ControlSet("super_pixelon", true,
            buttons(dpad(), List.of(
                    joy("a", "space", GamepadInput.EAST, 8),
                    joy("b", "left.shift", GamepadInput.SOUTH, 0),
                    joy("x", "left.alt", GamepadInput.NORTH, 9),
                    joy("y", "left.control", GamepadInput.WEST, 1),
                    joy("l", "q", GamepadInput.LEFT_BUMPER, 10),
                    joy("r", "e", GamepadInput.RIGHT_BUMPER, 11),
                    joy("select", "right.shift", GamepadInput.BACK, 2),
                    joy("start", "enter", GamepadInput.START, 3)
            ))), ConsoleKind.SUPER_PIXELON, ConsoleKind.POCKETRON_ADAPTER);

    public static final ControlSet VORTEX_DRIVE = register(new ControlSet("vortex_drive", true,
            buttons(dpad(), List.of(
                    joy("a", "left.control", GamepadInput.WEST, 1),
                    joy("b", "left.shift", GamepadInput.SOUTH, 0),
                    joy("c", "space", GamepadInput.EAST, 8),
                    joy("x", "q", GamepadInput.LEFT_BUMPER, 10),
                    joy("y", "left.alt", GamepadInput.NORTH, 9),
                    joy("z", "e", GamepadInput.RIGHT_BUMPER, 11),
                    joy("mode", "right.shift", GamepadInput.BACK, 2),
                    joy("start", "enter", GamepadInput.START, 3)
            ))), ConsoleKind.VORTEX_DRIVE);

    /**
     * The N64's C buttons are the right stick on a gamepad; its analog stick has keys but no
     * gamepad input, since a gamepad's left stick drives it directly.
     */
    public static final ControlSet PIXELON_64 = register(new ControlSet("pixelon_64", false, List.of(
            new Button(ControlSet.STICK_UP, key("w"), null, 0),
            new Button(ControlSet.STICK_DOWN, key("s"), null, 0),
            new Button(ControlSet.STICK_LEFT, key("a"), null, 0),
            new Button(ControlSet.STICK_RIGHT, key("d"), null, 0),
            n64("a", "space", GamepadInput.SOUTH, N64Pad.A),
            n64("b", "left.shift", GamepadInput.WEST, N64Pad.B),
            n64("z", "left.control", GamepadInput.LEFT_TRIGGER, N64Pad.Z),
            n64("l", "q", GamepadInput.LEFT_BUMPER, N64Pad.L),
            n64("r", "e", GamepadInput.RIGHT_BUMPER, N64Pad.R),
            n64("start", "enter", GamepadInput.START, N64Pad.START),
            n64("c_up", "up", GamepadInput.RIGHT_STICK_UP, N64Pad.C_UP),
            n64("c_down", "down", GamepadInput.RIGHT_STICK_DOWN, N64Pad.C_DOWN),
            n64("c_left", "left", GamepadInput.RIGHT_STICK_LEFT, N64Pad.C_LEFT),
            n64("c_right", "right", GamepadInput.RIGHT_STICK_RIGHT, N64Pad.C_RIGHT),
            n64("dpad_up", "i", GamepadInput.DPAD_UP, N64Pad.UP),
            n64("dpad_down", "k", GamepadInput.DPAD_DOWN, N64Pad.DOWN),
            n64("dpad_left", "j", GamepadInput.DPAD_LEFT, N64Pad.LEFT),
            n64("dpad_right", "l", GamepadInput.DPAD_RIGHT, N64Pad.RIGHT)
    )), ConsoleKind.PIXELON_64);

    // The Pocketron, the Pocketron Color and the link share one set of buttons.
    public static final ControlSet POCKETRON = register(new ControlSet("pocketron", true,
            buttons(dpad(), List.of(
                    joy("a", "space", GamepadInput.EAST, 8),
                    joy("b", "left.shift", GamepadInput.SOUTH, 0),
                    joy("select", "right.shift", GamepadInput.BACK, 2),
                    joy("start", "enter", GamepadInput.START, 3)
            ))), ConsoleKind.POCKETRON, ConsoleKind.POCKETRON_COLOR, ConsoleKind.POCKETRON_LINK);

    public static final ControlSet POCKETRON_ADVANCE = register(new ControlSet("pocketron_advance", true,
            buttons(dpad(), List.of(
                    joy("a", "space", GamepadInput.EAST, 8),
                    joy("b", "left.shift", GamepadInput.SOUTH, 0),
                    joy("l", "q", GamepadInput.LEFT_BUMPER, 10),
                    joy("r", "e", GamepadInput.RIGHT_BUMPER, 11),
                    joy("select", "right.shift", GamepadInput.BACK, 2),
                    joy("start", "enter", GamepadInput.START, 3)
            ))), ConsoleKind.POCKETRON_ADVANCE);

    public static ControlSet of(ConsoleKind kind) {
        synchronized (ALL) {
            // A kind with no registered set plays with the PIXELON controls.
            return BY_KIND.getOrDefault(kind, PIXELON);
        }
    }

    // Button names that other code looks up.
    public static final String FIRE = "fire";
    /**
     * These must stay compile-time constants: the sets above read them during class
     * initialisation, before a non-constant initialiser here would have run.
     */
    public static final String STICK_UP = "stick_up";
    public static final String STICK_DOWN = "stick_down";
    public static final String STICK_LEFT = "stick_left";
    public static final String STICK_RIGHT = "stick_right";

    /**
     * Also the name ClientSettings gives a missing or blank big-view key.
     */
    public static final String NO_KEY = "key.keyboard.unknown";

    public final String id;
    public final boolean stickAsDpad;
    private final List<Button> buttons;

    /**
     * -1 until register() places the set in ALL.
     */
    private int index = -1;

    public ControlSet(String id, boolean stickAsDpad, List<Button> buttons) {
        this.id = Objects.requireNonNull(id);
        this.stickAsDpad = stickAsDpad;
        // The list is copied, so later changes to the caller's list don't reach the set; a null
        // list or button throws.
        this.buttons = List.copyOf(buttons);
    }

    /**
     * Registers a control set under its id, with the console kinds that play with it.
     * A second set with the same id, or a kind that already has controls, throws.
     */
    public static ControlSet register(ControlSet controls, ConsoleKind... kinds) {
        synchronized (ALL) {
            for (ControlSet existing : ALL) {
                // Ids are checked before any kind is mapped, so a duplicate id leaves BY_KIND
                // unchanged.
                if (existing.id.equals(controls.id)) {
                    throw new IllegalStateException("control set " + controls.id + " is already registered");
                }
            }
            for (ConsoleKind kind : kinds) {
                if (BY_KIND.putIfAbsent(kind, controls) != null) {
                    throw new IllegalStateException(kind + " already has controls");
                }
            }
            // The index is the set's position in ALL, so byIndex(controls.index()) returns this
            // set.
            controls.index = ALL.size();
            ALL.add(controls);
        }
        return controls;
    }

    public static List<ControlSet> values() {
        // A read-only view of the live list, not a copy, and it isn't taken under the lock.
        return Collections.unmodifiableList(ALL);
    }

    public int index() {
        return index;
    }

    public static ControlSet byIndex(int index) {
        // An index out of range, including -1, gives PIXELON.
        return index >= 0 && index < ALL.size() ? ALL.get(index) : PIXELON;
    }

    public String id() {
        return id;
    }

    public List<Button> buttons() {
        return buttons;
    }

    public ControlProfile defaults() {
        // A new profile each call; filling empty maps gives every button its default key and
        // input.
        ControlProfile profile = new ControlProfile();
        profile.fill(this);
        return profile;
    }

    // The four a d-pad is made of.
    public static List<Button> dpad() {
        // Bits 4 to 7 through joy: up is 1 << 4 = 16, right is 1 << 7 = 128.
        return List.of(
                joy("up", "w", GamepadInput.DPAD_UP, 4),
                joy("down", "s", GamepadInput.DPAD_DOWN, 5),
                joy("left", "a", GamepadInput.DPAD_LEFT, 6),
                joy("right", "d", GamepadInput.DPAD_RIGHT, 7));
    }

    public static List<Button> buttons(List<Button> first, List<Button> rest) {
        List<Button> all = new ArrayList<>(first);
        all.addAll(rest);
        return List.copyOf(all);
    }

    public static Button joy(String name, String key, GamepadInput pad, int id) {
        // The last argument is a bit position, not a mask: 3 gives 1 << 3 = 8. Positions over 31
        // wrap, since int shifts use only the low five bits.
        return new Button(name, key(key), pad, 1 << id);
    }

    private static Button n64(String name, String key, GamepadInput pad, int bit) {
        // Unlike joy, the value is taken as the bits unchanged.
        return new Button(name, key(key), pad, bit);
    }

    public static String key(String name) {
        // key("left.shift") gives "key.keyboard.left.shift".
        return "key.keyboard." + name;
    }
}
