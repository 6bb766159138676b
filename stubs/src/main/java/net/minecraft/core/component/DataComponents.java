// Stand-in for Minecraft's DataComponents: the game's own components the mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    /** A name saved as the bytes of its network form. */
    private static final Codec<Component> TEXT = Codec.BYTE_BUFFER.xmap(bytes -> {
        byte[] data = new byte[bytes.remaining()];
        bytes.duplicate().get(data);
        return ComponentSerialization.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(data));
    }, text -> {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ComponentSerialization.STREAM_CODEC.encode(buf, text);
        return ByteBuffer.wrap(buf.readableArray());
    });

    public static final DataComponentType<Component> CUSTOM_NAME =
            register("custom_name", TEXT, ComponentSerialization.STREAM_CODEC);
    public static final DataComponentType<Component> ITEM_NAME =
            register("item_name", TEXT, ComponentSerialization.STREAM_CODEC);
    public static final DataComponentType<DyedItemColor> DYED_COLOR =
            register("dyed_color", DyedItemColor.CODEC, DyedItemColor.STREAM_CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER =
            register("container", ItemContainerContents.CODEC, ItemContainerContents.STREAM_CODEC);

    public static void bootstrap() {}

    private static <T> DataComponentType<T> register(String name, Codec<T> codec,
                                                     StreamCodec<? super RegistryFriendlyByteBuf, T> stream) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name),
                DataComponentType.<T>builder().persistent(codec).networkSynchronized(stream).build());
    }
}
