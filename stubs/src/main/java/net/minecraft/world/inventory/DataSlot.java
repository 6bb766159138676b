// Stand-in for Minecraft's DataSlot: one synced int, with change detection.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prev;

    public abstract int get();
    public abstract void set(int value);

    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override public int get() { return data.get(index); }
            @Override public void set(int v) { data.set(index, v); }
        };
    }

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;
            @Override public int get() { return value; }
            @Override public void set(int v) { value = v; }
        };
    }

    /** Whether the value moved since the last check. */
    public boolean checkAndClearUpdateFlag() {
        int now = get();
        boolean changed = now != prev;
        prev = now;
        return changed;
    }
}
