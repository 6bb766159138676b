/*
 * Declares the mod's item data components as typed handles. Each handle registers its
 * DataComponentType through the platform registry when this class initialises, with a persistent
 * codec for saved data and a stream codec for network sync. Callers then read and write components
 * through get, set, has and remove. The container helpers work on the vanilla CONTAINER component
 * instead.
 */
package com.torrivio.cartridge.item;

import com.mojang.serialization.Codec;
import com.torrivio.cartridge.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jetbrains.annotations.Nullable;

/** The data components carried by the mod's items. */
public final class CartridgeComponents {
    public static final Type<CartridgeContents> CARTRIDGE =
            new Type<>("cartridge", CartridgeContents.CODEC, CartridgeContents.STREAM_CODEC);
    public static final Type<MemoryCardContents> MEMORY_CARD =
            new Type<>("memory_card", MemoryCardContents.CODEC, MemoryCardContents.STREAM_CODEC);
    public static final Type<GlobalPos> CABLE_START =
            new Type<>("cable_start", GlobalPos.CODEC, GlobalPos.STREAM_CODEC);
    /** A handheld device's state. */
    public static final Type<HandheldState> HANDHELD =
            new Type<>("handheld", HandheldState.CODEC, HandheldState.STREAM_CODEC);
    public static final Type<HandheldLink> HANDHELD_LINK =
            new Type<>("handheld_link", HandheldLink.CODEC, HandheldLink.STREAM_CODEC);

    private CartridgeComponents() {
    }

    /**
     * Calling this loads the class, which runs the static field initialisers and so queues every
     * component registration. It has to be called before any handle's get or set is used.
     */
    public static void init() {
    }

    /** Slot contents of a container-backed item, padded or truncated to {@code size}. */
    public static List<ItemStack> contents(ItemStack holder, int size) {
        // The list starts as size empty stacks, and the stored contents are copied in from slot 0;
        // a stack with no container component yields all empty slots.
        NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
        holder.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        // Copying into an ArrayList gives callers a resizable list, separate from the fixed-size
        // NonNullList.
        return new ArrayList<>(items);
    }

    /** Writes the container component. */
    public static void setContents(ItemStack holder, List<ItemStack> items) {
        // The whole component is replaced from items, so a list of a different length changes the
        // stored slot count.
        holder.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    /** Opaque container contents for change detection. */
    @Nullable
    public static Object contentsState(ItemStack holder) {
        // The component value itself is returned, or null when absent. Callers compare two results
        // with equals to detect a change.
        return holder.get(DataComponents.CONTAINER);
    }

    /** A typed component handle, so call sites never repeat the component and its codecs. */
    public static final class Type<T> {
        /**
         * The registered type is held behind a supplier and resolved on each access, so a handle
         * can be created before the registry has built the type.
         */
        private final Supplier<DataComponentType<T>> type;

        Type(String name, Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.type = Services.REGISTRY.register(
                    BuiltInRegistries.DATA_COMPONENT_TYPE,
                    name,
                    () -> DataComponentType.<T>builder().persistent(codec).networkSynchronized(streamCodec).build());
        }

        @Nullable
        public T get(ItemStack stack) {
            // Returns null when the stack lacks this component.
            return stack.get(type.get());
        }

        public void set(ItemStack stack, T value) {
            stack.set(type.get(), value);
        }

        public boolean has(ItemStack stack) {
            return stack.has(type.get());
        }

        public void remove(ItemStack stack) {
            stack.remove(type.get());
        }
    }
}
