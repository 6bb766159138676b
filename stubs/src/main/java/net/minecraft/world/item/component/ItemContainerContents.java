// Stand-in for Minecraft's ItemContainerContents: the stacks an item holds, by slot.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** Saved as a list of {slot, item} for the filled slots. */
    public static final Codec<ItemContainerContents> CODEC = Codec.of(ItemContainerContents::toTag, v -> {
        // Minecraft saves the slot list itself and caps it at 256 entries, whereas this stub nests
        // the list under an items key in a compound and rejects any other tag.
        if (!(v instanceof CompoundTag tag)) throw new IllegalArgumentException("Not a compound: " + v);
        return fromTag(tag);
    });

    /**
     * Minecraft caps this list at 256 stacks, but ByteBufCodecs.list() here sets no limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()).map(ItemContainerContents::new, c -> c.items);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items.stream().map(ItemStack::copy).toList();
    }

    /** Trailing empty slots are not kept. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        return last == 0 ? EMPTY : new ItemContainerContents(items.subList(0, last));
    }

    /** Copies the stacks into the list, as far as it reaches; the rest become empty. */
    public void copyInto(NonNullList<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    /** Saved as a list of {slot, item} for the filled slots. */
    private static CompoundTag toTag(ItemContainerContents contents) {
        ListTag list = new ListTag();
        for (int i = 0; i < contents.items.size(); i++) {
            if (contents.items.get(i).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.put("item", contents.items.get(i).save(RegistryAccess.EMPTY));
            list.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("items", list);
        return tag;
    }

    private static ItemContainerContents fromTag(CompoundTag tag) {
        ListTag list = tag.getList("items", Tag.TAG_COMPOUND);
        int size = 0;
        for (int i = 0; i < list.size(); i++) size = Math.max(size, list.getCompound(i).getInt("slot") + 1);
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            items.set(entry.getInt("slot"), ItemStack.parseOptional(RegistryAccess.EMPTY, entry.getCompound("item")));
        }
        return fromItems(items);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    /**
     * Minecraft hashes the stacks themselves, whereas this stub hashes only their count, which
     * still agrees with equals.
     */
    @Override
    public int hashCode() { return items.size(); }
}
