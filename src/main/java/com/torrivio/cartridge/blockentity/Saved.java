package com.torrivio.cartridge.blockentity;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Thin keyed wrappers over a compound tag, used by the block entities' save and load.
 */
public final class Saved {
    private Saved() {}

    /** Builds a fresh compound by handing the writer an {@link Out} over it. */
    public static CompoundTag tag(HolderLookup.Provider registries, Consumer<Out> write) {
        CompoundTag tag = new CompoundTag();
        write.accept(new Out(tag, registries));
        return tag;
    }

    /** The block entity's custom data only, as sent to clients. */
    public static CompoundTag customOnly(BlockEntity be, HolderLookup.Provider registries) {
        // Runs this entity's saveAdditional without the id and position keys. Callers strip out
        // anything clients must not see.
        return be.saveCustomOnly(registries);
    }

    /** A BE's save, write side. */
    public static final class Out {
        private final CompoundTag tag;
        private final HolderLookup.Provider registries;

        public Out(CompoundTag tag, HolderLookup.Provider registries) {
            this.tag = tag;
            this.registries = registries;
        }

        public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
        public void putInt(String key, int value) { tag.putInt(key, value); }
        public void putLong(String key, long value) { tag.putLong(key, value); }
        public void putUUID(String key, UUID value) { tag.putUUID(key, value); }
        public void putLongArray(String key, long[] values) { tag.putLongArray(key, values); }

        /** An empty stack writes nothing, and a missing key reads back as empty. */
        public void putStack(String key, ItemStack stack) {
            // Empty stacks are skipped rather than encoded; getStack maps the missing key back to
            // EMPTY.
            if (stack.isEmpty()) return;
            tag.put(key, stack.save(registries));
        }

        /** Writes the list the way vanilla containers do. */
        public void putItems(NonNullList<ItemStack> items, boolean withEmpty) {
            // With withEmpty false, empty slots are left out of the list.
            ContainerHelper.saveAllItems(tag, items, withEmpty, registries);
        }
    }

    /** Its read side. Missing keys read as empty, the given default, or null. */
    public static final class In {
        private final CompoundTag tag;
        private final HolderLookup.Provider registries;

        public In(CompoundTag tag, HolderLookup.Provider registries) {
            this.tag = tag;
            this.registries = registries;
        }

        public boolean getBoolean(String key) { return tag.getBoolean(key); }
        /**
         * The contains check is type-checked, so a key stored as another type also reads as unset.
         */
        public int getInt(String key, int unset) { return tag.contains(key, Tag.TAG_INT) ? tag.getInt(key) : unset; }
        /** Null when the key is absent. */
        public @Nullable Long getLong(String key) {
            // The value is boxed so that absence is distinct from 0, which is a valid packed
            // position.
            return tag.contains(key, Tag.TAG_LONG) ? tag.getLong(key) : null;
        }
        public @Nullable UUID getUUID(String key) { return tag.hasUUID(key) ? tag.getUUID(key) : null; }
        /**
         * A missing key reads as an empty array.
         */
        public long[] getLongArray(String key) { return tag.getLongArray(key); }

        public ItemStack getStack(String key) {
            // Anything other than a compound at this key reads as EMPTY.
            return tag.contains(key, Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registries, tag.getCompound(key)) : ItemStack.EMPTY;
        }

        /** Reads into a list already the right size, which is why the caller owns it. */
        public void getItems(NonNullList<ItemStack> items) {
            // Entries are placed by their saved slot index, so the list must already be full size.
            ContainerHelper.loadAllItems(tag, items, registries);
        }
    }
}
