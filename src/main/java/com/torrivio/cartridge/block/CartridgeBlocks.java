/*
 * Registers the mod's blocks through the platform registry when the class loads. Every block is
 * built from the same properties: the caller's map colour, hardness 3.0 and blast resistance 4.8,
 * metal sounds, drops only with the correct tool, and no occlusion. The large flatscreen factory
 * also makes those properties piston-immovable before constructing its block. init is empty, so
 * calling it only forces the static fields to register.
 */
package com.torrivio.cartridge.block;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.platform.Services;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Every registered block, plus the shared properties helper. */
public final class CartridgeBlocks {

    public static final Supplier<CrtTvBlock> CRT_TV = register("crt_tv", CrtTvBlock::new, MapColor.SAND);

    public static final Supplier<FlatscreenTvBlock> FLATSCREEN_TV = register("flatscreen_tv",
            FlatscreenTvBlock::new, MapColor.COLOR_BLACK);

    /** The large flatscreen cannot be pushed by pistons. */
    public static final Supplier<LargeFlatscreenTvBlock> LARGE_FLATSCREEN_TV = register("large_flatscreen_tv",
            p -> new LargeFlatscreenTvBlock(immovable(p)), MapColor.COLOR_BLACK);

    public static final Supplier<DisplayPanelBlock> DISPLAY_PANEL = register("display_panel",
            DisplayPanelBlock::new, MapColor.COLOR_BLACK);

    public static final Supplier<Console8BitBlock> CONSOLE_8BIT = register("console_8bit",
            Console8BitBlock::new, MapColor.COLOR_LIGHT_GRAY);

    public static final Supplier<Console16BitBlock> CONSOLE_16BIT = register("console_16bit",
            Console16BitBlock::new, MapColor.COLOR_LIGHT_GRAY);

    public static final Supplier<ConsoleVortexBlock> CONSOLE_VORTEX = register("console_vortex",
            ConsoleVortexBlock::new, MapColor.COLOR_BLACK);

    public static final Supplier<Console64Block> CONSOLE_64 = register("console_64",
            Console64Block::new, MapColor.COLOR_GRAY);

    public static final Supplier<CartridgeWriterBlock> CARTRIDGE_WRITER = register("cartridge_writer",
            CartridgeWriterBlock::new, MapColor.COLOR_GRAY);

    private CartridgeBlocks() {
    }

    /** Shared starting block properties for every block in the mod. */
    public static BlockBehaviour.Properties properties(ResourceLocation id, MapColor color) {
        // Sets only the map colour; register chains the shared strength, sound, tool and occlusion
        // settings after it.
        return BlockBehaviour.Properties.of().mapColor(color);
    }

    /** Makes a block refuse to be pushed by pistons. */
    private static BlockBehaviour.Properties immovable(BlockBehaviour.Properties properties) {
        // PushReaction.BLOCK makes pistons fail against the block instead of moving it; it is
        // applied to the already completed shared properties, so it adds to them.
        return properties.pushReaction(PushReaction.BLOCK);
    }

    public static void init() {
    }

    private static <T extends Block> Supplier<T> register(
            String name, Function<BlockBehaviour.Properties, T> factory, MapColor color) {
        // The cast lets the block registry hand back a Supplier of the concrete block type, so
        // each field keeps its subclass. noOcclusion stops the block from hiding the faces of its
        // neighbours.
        return Services.REGISTRY.register((Registry<T>) BuiltInRegistries.BLOCK, name,
                () -> factory.apply(properties(Cartridge.id(name), color)
                        .strength(3.0f, 4.8f)
                        .sound(SoundType.METAL)
                        .requiresCorrectToolForDrops()
                        .noOcclusion()));
    }
}
