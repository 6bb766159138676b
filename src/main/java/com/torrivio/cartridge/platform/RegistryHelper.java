package com.torrivio.cartridge.platform;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registration facade. Each loader implements it once and is exposed through the
 * {@link Services} ServiceLoader, so common code registers without knowing
 * which loader is present. It hands back {@link Supplier}s so registered
 * objects are resolved later.
 */
public interface RegistryHelper {

    /** Registers {@code factory} under {@code cartridge_mod:<name>} in {@code registry}. */
    default <R, T extends R> Supplier<T> register(Registry<R> registry, String name, Supplier<T> factory) {
        // The namespace is fixed, so name must be a valid resource path. For example, "screen"
        // becomes cartridge_mod:screen, while uppercase letters make fromNamespaceAndPath throw.
        return register(registry, ResourceLocation.fromNamespaceAndPath("cartridge_mod", name), factory);
    }

    /** Registers {@code factory} under an explicit [id] in {@code registry}. */
    <R, T extends R> Supplier<T> register(Registry<R> registry, ResourceLocation id, Supplier<T> factory);

    /**
     * A loader-provided builder for a creative mode tab. Callers chain
     * title/icon/displayItems off it.
     */
    CreativeModeTab.Builder creativeTabBuilder();

    /** Registers a creative tab under [id] that shows [displayItems]. */
    default void creativeTab(ResourceLocation id, Component title, Supplier<ItemStack> icon,
                             Consumer<CreativeModeTab.Output> displayItems) {
        // The builder is obtained and built inside the supplier, so the tab exists only once the
        // loader calls the factory. The feature flags passed to displayItems are dropped, and
        // callers get only the output.
        register(BuiltInRegistries.CREATIVE_MODE_TAB, id, () -> creativeTabBuilder()
                .title(title)
                .icon(icon)
                .displayItems((features, output) -> displayItems.accept(output))
                .build());
    }

    /** Builds and registers a container menu type. */
    <T extends AbstractContainerMenu> Supplier<MenuType<T>> registerMenu(String name, MenuFactory<T> factory);

    /** Builds a block entity type for the given blocks (caller registers it). */
    <T extends BlockEntity> BlockEntityType<T> blockEntityType(BlockEntityFactory<T> factory, Block... blocks);

    @FunctionalInterface
    interface MenuFactory<T extends AbstractContainerMenu> {
        /**
         * containerId must reach the menu unchanged, since it matches this menu to its counterpart
         * on the other side.
         */
        T create(int containerId, Inventory playerInventory);
    }

    @FunctionalInterface
    interface BlockEntityFactory<T extends BlockEntity> {
        /**
         * Called with the position and state of the block the new entity belongs to.
         */
        T create(BlockPos pos, BlockState state);
    }
}
