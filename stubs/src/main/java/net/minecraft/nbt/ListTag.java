// Stand-in for Minecraft's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override public byte getId() { return TAG_LIST; }

    /** The type id of the elements (0 when empty). */
    public int elementType() { return isEmpty() ? 0 : get(0).getId(); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag t ? t : new CompoundTag();
    }
}
