// Stand-in for Minecraft's TabNavigationBar: which tab of a tabbed screen is selected.
package net.minecraft.client.gui.components.tabs;

import java.util.function.IntConsumer;

public class TabNavigationBar {
    private final int tabs;
    private final IntConsumer onSelect;
    private int selected;

    public TabNavigationBar(int tabs, IntConsumer onSelect) {
        this.tabs = tabs;
        this.onSelect = onSelect;
    }

    /**
     * playClickSound is ignored; Minecraft plays the click sound when true.
     */
    public void selectTab(int index, boolean playClickSound) {
        if (index < 0 || index >= tabs) return;
        selected = index;
        onSelect.accept(index);
    }

    public int selected() {
        return selected;
    }
}
