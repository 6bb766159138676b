// Stand-in for YACL's YACLScreen: one tab per category, a row per option of each expanded group; Save applies the options and runs the save action.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.utils.Dimension;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class YACLScreen extends Screen {
    private static final int ROW = 22;
    public final YetAnotherConfigLib config;
    @Nullable private final Screen parent;
    public TabNavigationBar tabNavigationBar;
    private final Set<OptionGroup> expanded = new HashSet<>();
    private boolean initialized;
    private int tab;

    public YACLScreen(YetAnotherConfigLib config, @Nullable Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
        for (ConfigCategory category : config.categories()) {
            category.groups().stream().filter(g -> !g.collapsed()).forEach(expanded::add);
        }
    }

    @Override
    protected void init() {
        tabNavigationBar = new TabNavigationBar(config.categories().size(), this::showTab);
        showTab(tab);
        if (!initialized) {
            initialized = true;
            config.initConsumer().accept(this);
        }
    }

    /** The category shown. */
    public ConfigCategory category() {
        return config.categories().get(tab);
    }

    private void showTab(int index) {
        tab = index;
        clearWidgets();
        // The footer sits over the option list, so it takes clicks first.
        addRenderableWidget(Button.builder(Component.translatable("yacl.gui.save"), b -> finishOrSave())
                .bounds(width / 2 - 154, height - 24, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 + 4, height - 24, 150, 20).build());
        int tabWidth = width / config.categories().size();
        for (int i = 0; i < config.categories().size(); i++) {
            int select = i;
            addRenderableWidget(Button.builder(config.categories().get(i).name(),
                    b -> tabNavigationBar.selectTab(select, true)).bounds(i * tabWidth, 0, tabWidth, 20).build());
        }
        int rowWidth = Math.min(400, width - 20);
        int x = (width - rowWidth) / 2;
        int y = 26;
        for (OptionGroup group : category().groups()) {
            addRenderableWidget(Button.builder(group.name(), b -> toggle(group)).bounds(x, y, rowWidth, 20).build());
            y += ROW;
            if (!expanded.contains(group)) continue;
            for (Option<?> option : group.options()) {
                addRenderableWidget(option.controller().provideWidget(this, Dimension.ofInt(x, y, rowWidth, 20)));
                y += ROW;
            }
        }
    }

    private void toggle(OptionGroup group) {
        if (!expanded.remove(group)) expanded.add(group);
        showTab(tab);
    }

    /** Writes every changed option through its binding, then runs the save action. */
    public void finishOrSave() {
        // Options are applied and the save action runs on every call here, even with no pending
        // change; YACL's finishOrSave closes the screen instead when nothing has changed.
        for (ConfigCategory category : config.categories()) {
            for (OptionGroup group : category.groups()) group.options().forEach(Option::applyValue);
        }
        config.saveFunction().run();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
