// Stand-in for Minecraft's SoundEvents: the game sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * Only this one sound is defined, unlike Minecraft's full list.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(register("block.note_block.bit"));

    public static void bootstrap() {}

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }
}
