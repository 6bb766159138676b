/*
 * Registers the mod's console and TV sound events through the platform registry at class load, and
 * plays them from the server side.
 */
package com.torrivio.cartridge;

import com.torrivio.cartridge.platform.Services;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public final class CartridgeSounds {

    /**
     * Each name becomes the id path, e.g. console.cart_insert registers
     * cartridge_mod:console.cart_insert.
     */
    public static final Supplier<SoundEvent> CART_INSERT = register("console.cart_insert");
    public static final Supplier<SoundEvent> CART_EJECT = register("console.cart_eject");
    public static final Supplier<SoundEvent> POWER_ON = register("console.power_on");
    public static final Supplier<SoundEvent> POWER_OFF = register("console.power_off");
    public static final Supplier<SoundEvent> RESET = register("console.reset");
    public static final Supplier<SoundEvent> PLUG = register("console.plug");
    public static final Supplier<SoundEvent> UNPLUG = register("console.unplug");
    public static final Supplier<SoundEvent> PAD_TAKE = register("console.pad_take");
    public static final Supplier<SoundEvent> PAD_PUT_DOWN = register("console.pad_put_down");
    public static final Supplier<SoundEvent> TV_ON = register("tv.power_on");
    public static final Supplier<SoundEvent> TV_OFF = register("tv.power_off");
    public static final Supplier<SoundEvent> CABLE_LINK = register("tv.cable_link");

    private CartridgeSounds() {
    }

    /**
     * Empty: calling it loads the class, which is what runs the register calls above.
     */
    public static void init() {
    }

    /** Plays a one-shot console sound at {@code pos}, server-side only. */
    public static void play(Level level, BlockPos pos, Supplier<SoundEvent> sound, float volume) {
        // Client calls do nothing, so only the server's call produces the sound.
        if (!level.isClientSide) {
            // A null player excludes no one, so every nearby player, including the one acting,
            // hears it; pitch is fixed at 1.0 and the BLOCKS category applies the blocks volume
            // setting.
            level.playSound(null, pos, sound.get(), SoundSource.BLOCKS, volume, 1.0f);
        }
    }

    private static Supplier<SoundEvent> register(String name) {
        // The lambda defers creating the event until the registry asks for it; a variable-range
        // event's hearing distance grows with the volume passed to play.
        return Services.REGISTRY.register(BuiltInRegistries.SOUND_EVENT, name,
                () -> SoundEvent.createVariableRangeEvent(Cartridge.id(name)));
    }
}
