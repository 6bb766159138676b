// Stand-in for Minecraft's CompoundTag: named values (numbers, strings, arrays, nested tags).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here; Minecraft's compound uses a hash map with no set order.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return values.keySet(); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public boolean contains(String key) { return values.containsKey(key); }

    public boolean contains(String key, int type) {
        int id = Tag.idOf(values.get(key));
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public void remove(String key) { values.remove(key); }

    /** The stand-in's generic access, used by the codecs: a value as {@link Tag#idOf} knows it. */
    public void putValue(String key, Object value) {
        if (Tag.idOf(value) == 0) throw new IllegalArgumentException("Not a tag value: " + value);
        values.put(key, value);
    }

    @Nullable public Object getValue(String key) { return values.get(key); }

    public void put(String key, Tag tag) { values.put(key, tag); }
    public void putByte(String key, byte v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { values.put(key, Objects.requireNonNull(v)); }
    public void putIntArray(String key, int[] v) { values.put(key, v); }
    public void putLongArray(String key, long[] v) { values.put(key, v); }

    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /**
     * Stored doubles and floats are truncated toward zero by these getters, so -1.5 gives -1,
     * where Minecraft floors it to -2.
     */
    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }
    public byte getByte(String key) { return number(key).byteValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a : new int[0]; }
    public long[] getLongArray(String key) { return values.get(key) instanceof long[] a ? a : new long[0]; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }

    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == elementType) ? l : new ListTag();
    }

    public boolean hasUUID(String key) { return values.get(key) instanceof int[] a && a.length == 4; }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Not a UUID: " + key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag t) || !values.keySet().equals(t.values.keySet())) return false;
        for (var e : values.entrySet())
            if (!Objects.deepEquals(e.getValue(), t.values.get(e.getKey()))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (var e : values.entrySet())
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        return h;
    }

    @Override
    public String toString() {
        // Numbers print without type suffixes and arrays as [1, 2], unlike Minecraft's SNBT, which
        // writes 5b, 5L and [I;1,2].
        StringBuilder b = new StringBuilder("{");
        values.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof byte[] a ? Arrays.toString(a) : v instanceof int[] a ? Arrays.toString(a)
                        : v instanceof long[] a ? Arrays.toString(a) : v instanceof String s ? '"' + s + '"' : v));
        return b.append('}').toString();
    }
}
