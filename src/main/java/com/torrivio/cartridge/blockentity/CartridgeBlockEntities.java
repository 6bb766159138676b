/*
 * Registers the mod's three block entity types through the platform registry service. Each
 * registration takes a lambda, so the block suppliers are only read when that lambda runs. The
 * console and TV types each serve several block models, so one block entity class backs all of
 * them. The empty init() exists so that calling it initializes the class and runs these static
 * registrations.
 */
package com.torrivio.cartridge.blockentity;

import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.platform.RegistryHelper;
import com.torrivio.cartridge.platform.Services;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class CartridgeBlockEntities {
    private CartridgeBlockEntities() {}

    /**
     * Delegates to the platform's factory, binding the type to exactly the blocks given.
     */
    public static <T extends BlockEntity> BlockEntityType<T> type(RegistryHelper.BlockEntityFactory<T> factory, Block... blocks) {
        return Services.REGISTRY.blockEntityType(factory, blocks);
    }

    // One console block entity type shared by every console model.
    public static final Supplier<BlockEntityType<ConsoleBlockEntity>> CONSOLE_8BIT = Services.REGISTRY.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "console_8bit",
            () -> type(ConsoleBlockEntity::new, CartridgeBlocks.CONSOLE_8BIT.get(), CartridgeBlocks.CONSOLE_16BIT.get(),
                    CartridgeBlocks.CONSOLE_VORTEX.get(), CartridgeBlocks.CONSOLE_64.get()));

    // One TV block entity type shared by every display model.
    public static final Supplier<BlockEntityType<TvBlockEntity>> CRT_TV = Services.REGISTRY.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "crt_tv",
            () -> type(TvBlockEntity::new, CartridgeBlocks.CRT_TV.get(), CartridgeBlocks.FLATSCREEN_TV.get(),
                    CartridgeBlocks.LARGE_FLATSCREEN_TV.get(), CartridgeBlocks.DISPLAY_PANEL.get()));

    /**
     * Unlike the two shared types above, this one is valid only on the cartridge writer block.
     */
    public static final Supplier<BlockEntityType<CartridgeWriterBlockEntity>> CARTRIDGE_WRITER = Services.REGISTRY.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "cartridge_writer",
            () -> type(CartridgeWriterBlockEntity::new, CartridgeBlocks.CARTRIDGE_WRITER.get()));

    /**
     * Calling this triggers class initialization, which registers the three static suppliers
     * above.
     */
    public static void init() {}
}
