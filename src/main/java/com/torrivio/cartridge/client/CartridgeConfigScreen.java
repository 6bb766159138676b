/*
 * Builds the mod's settings screen with YetAnotherConfigLib as three tabs (client, controls,
 * server), each option bound straight to fields of the live settings objects from CartridgeConfig,
 * with the matching defaults object supplying reset values. The create method assembles the tabs,
 * optionally opens the controls tab once with one control set expanded, and on save persists
 * client settings and, when the server tab is editable, server settings too, then pushes them to
 * players of a hosted world. The private helpers build options and groups so that every label and
 * tooltip is a translation key derived from the same option key. Server options stay visible when
 * the game is connected to a remote server, but they are made unavailable and the tab tooltip
 * switches to a red warning.
 */
package com.torrivio.cartridge.client;

import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ClientSettings;
import com.torrivio.cartridge.config.ControlProfile;
import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.config.PocketronPalette;
import com.torrivio.cartridge.config.ServerSettings;
import com.torrivio.cartridge.net.CartridgeNetwork;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Builds the configuration screen from settings and keybinds. */
public final class CartridgeConfigScreen {
    /**
     * Prefix for translation keys of the client and server tabs; for example the title resolves to
     * "cartridge_mod.configuration.title" and each option's tooltip to the prefix plus its key
     * plus ".tooltip".
     */
    private static final String KEY = "cartridge_mod.configuration.";
    /**
     * Prefix for translation keys of the controls tab, its groups, its buttons and its gamepad
     * status line.
     */
    private static final String CONTROLS = "cartridge_mod.controls.";

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private CartridgeConfigScreen() {
    }

    public static Screen create(Screen parent) {
        // A null focus means the screen opens on its first tab, and every control set group starts
        // collapsed.
        return create(parent, null);
    }

    /** {@code focusControls} jumps straight to the controls tab when non-null. */
    public static Screen create(Screen parent, @Nullable ControlSet focusControls) {
        Minecraft mc = Minecraft.getInstance();
        // Server settings are only editable with no connection or while hosting
        // a single-player world.
        boolean readOnly = mc.getConnection() != null && !mc.hasSingleplayerServer();
        // A one-element array so the screenInit lambda can change it; it starts true when there is
        // no focus, so the tab switch below never runs in that case.
        boolean[] opened = {focusControls == null};
        return YetAnotherConfigLib.createBuilder()
                .title(Component.translatable(KEY + "title"))
                .category(clientCategory())
                .category(controlsCategory(focusControls))
                .category(serverCategory(!readOnly))
                .screenInit(s -> {
                    // The flag makes the jump happen on the first init only, so later re-inits
                    // (such as a resize) keep whichever tab the user picked.
                    if (!opened[0]) {
                        opened[0] = true;
                        // Tab 0 is client, 1 is controls, 2 is server.
                        s.tabNavigationBar.selectTab(1, false);
                    }
                })
                .save(() -> {
                    // Client settings are always written, even when the server tab is read-only.
                    CartridgeConfig.saveClient();
                    // When connected to a remote server, the server values shown come from
                    // CartridgeConfig but are never saved or broadcast from here.
                    if (!readOnly) {
                        CartridgeConfig.saveServer();
                        // Send the saved values to the connected players as well.
                        MinecraftServer server = mc.getSingleplayerServer();
                        if (server != null) {
                            // The broadcast is queued onto the integrated server's own thread with
                            // execute instead of running on the client thread that handles save.
                            server.execute(() -> CartridgeNetwork.broadcastSettings(server));
                        }
                    }
                })
                .build()
                .generateScreen(parent);
    }

    private static ConfigCategory clientCategory() {
        // The live settings object: option setters write into it, and CartridgeConfig.saveClient
        // persists it when the screen saves.
        ClientSettings c = CartridgeConfig.client();
        // Defaults supply each option's reset value; they are never written by these options.
        ClientSettings d = CartridgeConfig.clientDefaults();
        return ConfigCategory.createBuilder()
                .name(Component.translatable(KEY + "client"))
                .tooltip(Component.translatable(KEY + "client.tooltip"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "audio"))
                        .description(describe("audio"))
                        .option(bool("playModeUnattenuatedAudio", d.playModeUnattenuatedAudio,
                                () -> c.playModeUnattenuatedAudio,
                                v -> c.playModeUnattenuatedAudio = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "handhelds"))
                        .description(describe("handhelds"))
                        .option(Option.createBuilder(PocketronPalette.class)
                                .name(Component.translatable(KEY + "pocketronPalette"))
                                .description(describe("pocketronPalette"))
                                .binding(d.pocketronPalette, () -> c.pocketronPalette,
                                        v -> c.pocketronPalette = v)
                                .controller(o -> EnumControllerBuilder.create(o)
                                        .enumClass(PocketronPalette.class)
                                        .formatValue(v -> Component.translatable(
                                                KEY + "pocketronPalette." + v.coreValue)))
                                .build())
                        .build())
                .build();
    }

    private static ConfigCategory controlsCategory(@Nullable ControlSet focus) {
        ClientSettings c = CartridgeConfig.client();
        ClientSettings d = CartridgeConfig.clientDefaults();

        // Read once when the tab is built, so the status line does not update if a gamepad is
        // plugged in while the screen is open.
        String name = Gamepads.name();
        // Shows the connected gamepad, if any.
        Component line = (name != null
                ? Component.translatable(CONTROLS + "connected", name).withStyle(ChatFormatting.GREEN)
                : Component.translatable(CONTROLS + "no_gamepad").withStyle(ChatFormatting.GRAY));

        OptionGroup.Builder general = OptionGroup.createBuilder()
                .name(Component.translatable(CONTROLS + "general"))
                .description(OptionDescription.of(Component.translatable(CONTROLS + "general.tooltip")))
                .option(LabelOption.create(line))
                .option(bool("enabled", d.gamepadEnabled, () -> c.gamepadEnabled,
                        v -> c.gamepadEnabled = v))
                .option(binding(Component.translatable(CONTROLS + "big_view"),
                        new BindingController.KeyAndPad(d.bigViewKey, d.padBigView),
                        () -> new BindingController.KeyAndPad(c.bigViewKey, c.padBigView),
                        v -> {
                            // Both halves of the edited binding are stored, unlike the
                            // stop-playing option below.
                            c.bigViewKey = v.key();
                            c.padBigView = v.pad();
                        }, null, null))
                // On the keyboard this is fixed to Escape; only the pad button can be rebound.
                .option(binding(Component.translatable(CONTROLS + "stop_playing"),
                        new BindingController.KeyAndPad("key.keyboard.unknown", d.padStopPlaying),
                        () -> new BindingController.KeyAndPad("key.keyboard.unknown", c.padStopPlaying),
                        v -> c.padStopPlaying = v.pad(),
                        Component.translatable(CONTROLS + "esc"), null));

        // The general group comes first, followed by one group per control set in enum order.
        ConfigCategory.Builder category = ConfigCategory.createBuilder()
                .name(Component.translatable(CONTROLS + "title"))
                .tooltip(Component.translatable(CONTROLS + "title.tooltip"))
                .group(general.build());

        // Only the focused set is left expanded; with a null focus every set group is collapsed.
        for (ControlSet set : ControlSet.values()) {
            category.group(controlsGroup(set, set != focus));
        }
        return category.build();
    }

    private static OptionGroup controlsGroup(ControlSet set, boolean collapsed) {
        // Live profile for this set; the per-button setters below put entries into its keys and
        // pad maps.
        ControlProfile profile = CartridgeConfig.client().controls(set);
        ControlProfile defaults = CartridgeConfig.clientDefaults().controls(set);
        OptionGroup.Builder group = OptionGroup.createBuilder()
                .name(Component.translatable(CONTROLS + set.id()))
                .description(OptionDescription.of(Component.translatable(CONTROLS + set.id() + ".tooltip")))
                .collapsed(collapsed);
        // One binding option per button, shown in the order set.buttons() returns them.
        for (ControlSet.Button button : set.buttons()) {
            // Captured by the lambdas so each option reads and writes the entries for its own
            // button name.
            String name = button.name();
            // A button without a pad binding can only have its keyboard key rebound; its pad half
            // is shown with the fixed left-stick label.
            boolean hasPad = button.pad() != null;
            group.option(binding(Component.translatable(CONTROLS + "button." + name),
                    new BindingController.KeyAndPad(defaults.key(name), defaults.pad(name)),
                    () -> new BindingController.KeyAndPad(profile.key(name), profile.pad(name)),
                    v -> {
                        // The key is stored for every button, while the pad entry is only written
                        // when the button has one, so the pad map never gains entries for
                        // stick-driven buttons.
                        profile.keys.put(name, v.key());
                        if (hasPad) {
                            profile.pad.put(name, v.pad());
                        }
                    },
                    null,
                    // Buttons without a pad binding are driven by the left stick.
                    hasPad ? null : Component.translatable(CONTROLS + "left_stick")));
        }
        // The stick-as-dpad toggle appears only for sets that enable stickAsDpad, and it is always
        // editable because bool passes true.
        if (set.stickAsDpad) {
            group.option(bool("leftStickAsDpad", defaults.leftStickAsDpad,
                    () -> profile.leftStickAsDpad, v -> profile.leftStickAsDpad = v));
        }
        return group.build();
    }

    /**
     * Wraps a key-and-pad pair in an option driven by BindingController; a non-null fixedKey or
     * fixedPad is handed to the controller as the label for that half of the binding.
     */
    private static Option<BindingController.KeyAndPad> binding(
            Component name, BindingController.KeyAndPad fallback,
            Supplier<BindingController.KeyAndPad> get, Consumer<BindingController.KeyAndPad> set,
            @Nullable Component fixedKey, @Nullable Component fixedPad) {
        return Option.createBuilder(BindingController.KeyAndPad.class)
                .name(name)
                .description(OptionDescription.of(Component.translatable(CONTROLS + "binding.tooltip")))
                .binding(fallback, get, set)
                .customController(o -> new BindingController(o, fixedKey, fixedPad))
                .build();
    }

    /**
     * Each server option is built with the same editable flag, so on a remote connection all of
     * them are greyed out together.
     */
    private static ConfigCategory serverCategory(boolean editable) {
        // These are the live server settings that saveServer writes and broadcastSettings sends on
        // save.
        ServerSettings s = CartridgeConfig.server();
        ServerSettings d = CartridgeConfig.serverDefaults();
        // The red remote tooltip replaces the normal one, so the tab itself shows why its options
        // cannot be changed.
        Component tooltip = editable ? Component.translatable(KEY + "server.tooltip")
                : Component.translatable(KEY + "server.remote").withStyle(ChatFormatting.RED);

        return ConfigCategory.createBuilder()
                .name(Component.translatable(KEY + "server"))
                .tooltip(tooltip)
                .group(group("general", editable,
                        slider("spectatorRadius", editable, d.spectatorRadius, ServerSettings.SPECTATOR_MIN, ServerSettings.SPECTATOR_MAX,
                                () -> s.spectatorRadius, v -> s.spectatorRadius = v, "blocks")))
                .group(group("roms", editable,
                        slider("maxRomSizeMegabytes", editable, d.maxRomSizeMegabytes, ServerSettings.ROM_SIZE_MIN, ServerSettings.ROM_SIZE_MAX,
                                () -> s.maxRomSizeMegabytes, v -> s.maxRomSizeMegabytes = v, "megabytes"),
                        field("romStorageQuotaMegabytes", editable, d.romStorageQuotaMegabytes, ServerSettings.QUOTA_MIN, ServerSettings.QUOTA_MAX,
                                () -> s.romStorageQuotaMegabytes, v -> s.romStorageQuotaMegabytes = v),
                        slider("uploadPermissionLevel", editable, d.uploadPermissionLevel, ServerSettings.PERMISSION_MIN, ServerSettings.PERMISSION_MAX,
                                () -> s.uploadPermissionLevel, v -> s.uploadPermissionLevel = v, null),
                        boolOption("validateRomHeaders", editable, d.validateRomHeaders,
                                () -> s.validateRomHeaders, v -> s.validateRomHeaders = v)))
                .group(group("cables", editable,
                        slider("cableRange", editable, d.cableRange, ServerSettings.CABLE_MIN, ServerSettings.CABLE_MAX,
                                () -> s.cableRange, v -> s.cableRange = v, "blocks"),
                        slider("maxTvsPerConsole", editable, d.maxTvsPerConsole, ServerSettings.TVS_MIN, ServerSettings.TVS_MAX,
                                () -> s.maxTvsPerConsole, v -> s.maxTvsPerConsole = v, null)))
                .group(group("netplay", editable,
                        slider("rollbackFrames", editable, d.rollbackFrames, ServerSettings.ROLLBACK_MIN, ServerSettings.ROLLBACK_MAX,
                                () -> s.rollbackFrames, v -> s.rollbackFrames = v, "frames"),
                        slider("maxInputDelayFrames", editable, d.maxInputDelayFrames, ServerSettings.DELAY_MIN, ServerSettings.DELAY_MAX,
                                () -> s.maxInputDelayFrames, v -> s.maxInputDelayFrames = v, "frames"),
                        field("resumeSnapshotSeconds", editable, d.resumeSnapshotSeconds, ServerSettings.SNAPSHOT_MIN, ServerSettings.SNAPSHOT_MAX,
                                () -> s.resumeSnapshotSeconds, v -> s.resumeSnapshotSeconds = v)))
                .group(group("peripherals", editable,
                        slider("lightGunRange", editable, d.lightGunRange, ServerSettings.GUN_MIN, ServerSettings.GUN_MAX,
                                () -> s.lightGunRange, v -> s.lightGunRange = v, "blocks"),
                        slider("handheldRange", editable, d.handheldRange, ServerSettings.HANDHELD_MIN, ServerSettings.HANDHELD_MAX,
                                () -> s.handheldRange, v -> s.handheldRange = v, "blocks"),
                        slider("linkCableRange", editable, d.linkCableRange, ServerSettings.LINK_MIN, ServerSettings.LINK_MAX,
                                () -> s.linkCableRange, v -> s.linkCableRange = v, "blocks")))
                .build();
    }

    /** A labelled group of the given options. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static OptionGroup group(String key, boolean editable, Option<?>... options) {
        // Group name and tooltip share the key, for example "roms" gives
        // "cartridge_mod.configuration.roms" and "cartridge_mod.configuration.roms.tooltip".
        OptionGroup.Builder group = OptionGroup.createBuilder()
                .name(Component.translatable(KEY + key))
                .description(describe(key));
        // Options are added in argument order, so the call order in serverCategory is the order
        // shown on screen.
        for (Option<?> option : options) {
            group.option((Option) option);
        }
        return group.build();
    }

    /**
     * For example, describe("audio") gives a description from
     * "cartridge_mod.configuration.audio.tooltip".
     */
    private static OptionDescription describe(String key) {
        return OptionDescription.of(Component.translatable(KEY + key + ".tooltip"));
    }

    /**
     * Shorthand for a tickbox that is always available, used for client and controls options that
     * need no read-only state.
     */
    private static Option<Boolean> bool(
            String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        return boolOption(key, true, def, get, set);
    }

    /**
     * With editable false the tickbox is shown with its current value but cannot be changed.
     */
    private static Option<Boolean> boolOption(String key, boolean editable, boolean def,
            Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.createBuilder(Boolean.class)
                .name(Component.translatable(KEY + key))
                .description(describe(key))
                .binding(def, get, set)
                .controller(TickBoxControllerBuilder::create)
                .available(editable)
                .build();
    }

    /**
     * A whole-number slider from min to max in steps of 1; with no unit the value is shown as a
     * bare number, otherwise as the translation of the prefix plus "unit." plus the unit, with the
     * value as its argument, so 8 with "blocks" uses "cartridge_mod.configuration.unit.blocks" and
     * 8.
     */
    private static Option<Integer> slider(String key, boolean editable, int def,
            int min, int max, Supplier<Integer> get, Consumer<Integer> set, @Nullable String unit) {
        Function<Integer, Component> format = unit == null
                ? v -> Component.literal(String.valueOf(v))
                : v -> Component.translatable(KEY + "unit." + unit, v);
        return Option.createBuilder(Integer.class)
                .name(Component.translatable(KEY + key))
                .description(describe(key))
                .binding(def, get, set)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(min, max).step(1).formatValue(format::apply))
                .available(editable)
                .build();
    }

    /**
     * A typed integer box limited to min through max, used for values whose range is better
     * entered than dragged.
     */
    private static Option<Integer> field(String key, boolean editable, int def,
            int min, int max, Supplier<Integer> get, Consumer<Integer> set) {
        return Option.createBuilder(Integer.class)
                .name(Component.translatable(KEY + key))
                .description(describe(key))
                .binding(def, get, set)
                .controller(o -> IntegerFieldControllerBuilder.create(o).range(min, max))
                .available(editable)
                .build();
    }
}
