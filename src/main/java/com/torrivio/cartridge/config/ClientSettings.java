/*
 * Holds a player's own settings and gives each console's control set the profile it reads its
 * bindings from. controls picks one of six fixed fields by identity, and for any other set it uses
 * the addOns map, keyed by control set id. clean repairs what a loaded file leaves null or out of
 * step: plain settings get a fallback, each profile is rebuilt against its set's buttons through
 * ControlProfile.fill, and add-on entries are copied, stripped of nulls and refilled where their
 * set is registered. CartridgeConfig runs clean after each load and before each save.
 */
package com.torrivio.cartridge.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A player's own settings, kept in {@code cartridge_mod-client.json5}.
 */
public final class ClientSettings {

    @SerialEntry(comment = "While playing, hear the game at full volume wherever you stand instead of from the TV.")
    public boolean playModeUnattenuatedAudio = false;

    @SerialEntry(comment = "The Pocketron's screen colours for Game Boy games: LIME, GREYSCALE, OLIVE or TEAL.")
    public PocketronPalette pocketronPalette = PocketronPalette.LIME;

    @SerialEntry(comment = "Play with a gamepad: the first one connected, read directly.")
    public boolean gamepadEnabled = true;

    @SerialEntry(comment = "Every console's: the key that toggles the big view, as Minecraft names keys.")
    public String bigViewKey = "key.keyboard.f";

    @SerialEntry(comment = "Every console's: the gamepad input that toggles the big view.")
    public GamepadInput padBigView = GamepadInput.LEFT_STICK;

    @SerialEntry(comment = "Every console's: the gamepad input that stops playing; on the keyboard it's Esc.")
    public GamepadInput padStopPlaying = GamepadInput.RIGHT_STICK;

    @SerialEntry(comment = "The Pixelon Entertainment System and the Pixelon Blaster's trigger (fire).")
    public ControlProfile pixelon = ControlSet.PIXELON.defaults();

    @SerialEntry(comment = "The Super Pixelon, and the Pocketron Adapter in it.")
    public ControlProfile superPixelon = ControlSet.SUPER_PIXELON.defaults();

    @SerialEntry(comment = "The Vortex Drive.")
    public ControlProfile vortexDrive = ControlSet.VORTEX_DRIVE.defaults();

    @SerialEntry(comment = "The Pixelon 64. A gamepad's left stick is always its analog stick.")
    public ControlProfile pixelon64 = ControlSet.PIXELON_64.defaults();

    @SerialEntry(comment = "The Pocketron and the Pocketron Color.")
    public ControlProfile pocketron = ControlSet.POCKETRON.defaults();

    @SerialEntry(comment = "The Pocketron Advance and the Pocketron Advance SP.")
    public ControlProfile pocketronAdvance = ControlSet.POCKETRON_ADVANCE.defaults();

    @SerialEntry(comment = "Add-ons' consoles, by their control set's id. Kept while an add-on is away.")
    public Map<String, ControlProfile> addOns = new LinkedHashMap<>();

    /** The profile a control set's buttons look up in; add-on profiles are created on the spot. */
    public ControlProfile controls(ControlSet controls) {
        if (controls == ControlSet.PIXELON) return pixelon;
        if (controls == ControlSet.SUPER_PIXELON) return superPixelon;
        if (controls == ControlSet.VORTEX_DRIVE) return vortexDrive;
        if (controls == ControlSet.PIXELON_64) return pixelon64;
        if (controls == ControlSet.POCKETRON) return pocketron;
        if (controls == ControlSet.POCKETRON_ADVANCE) return pocketronAdvance;
        // Any set other than the six built-in ones lands here. The first lookup stores the set's
        // defaults under its id, so later lookups return that same object and the next save writes
        // it out.
        return addOns.computeIfAbsent(controls.id(), id -> controls.defaults());
    }

    /**
     * Fills in missing values and brings every profile in step with its control set. Add-on
     * profiles whose set isn't registered are kept as they are.
     */
    public ClientSettings clean() {
        if (pocketronPalette == null) pocketronPalette = PocketronPalette.LIME;
        // Missing or blank values fall back to the unbound key and NONE here, not to the field
        // defaults such as key.keyboard.f or LEFT_STICK.
        if (bigViewKey == null || bigViewKey.isBlank()) bigViewKey = "key.keyboard.unknown";
        if (padBigView == null) padBigView = GamepadInput.NONE;
        if (padStopPlaying == null) padStopPlaying = GamepadInput.NONE;
        pixelon = clean(pixelon, ControlSet.PIXELON);
        superPixelon = clean(superPixelon, ControlSet.SUPER_PIXELON);
        vortexDrive = clean(vortexDrive, ControlSet.VORTEX_DRIVE);
        pixelon64 = clean(pixelon64, ControlSet.PIXELON_64);
        pocketron = clean(pocketron, ControlSet.POCKETRON);
        pocketronAdvance = clean(pocketronAdvance, ControlSet.POCKETRON_ADVANCE);
        // A fresh LinkedHashMap keeps the loaded order and can be changed by removeIf and put
        // below, whatever map was assigned before.
        addOns = addOns == null ? new LinkedHashMap<>() : new LinkedHashMap<>(addOns);
        addOns.values().removeIf(Objects::isNull);
        // values() also lists the six built-in sets, so an entry under, say, the id pixelon is
        // filled against that set too. Ids with no registered set are skipped.
        for (ControlSet controls : ControlSet.values()) {
            if (addOns.containsKey(controls.id())) addOns.put(controls.id(), addOns.get(controls.id()).fill(controls));
        }
        return this;
    }

    /**
     * A null profile is replaced by the set's defaults. Otherwise fill edits the profile in place
     * and returns the same object.
     */
    private static ControlProfile clean(ControlProfile profile, ControlSet controls) {
        return profile == null ? controls.defaults() : profile.fill(controls);
    }
}
