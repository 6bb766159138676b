// Stand-in for Minecraft's Blocks: air, which the mod names, and stone to stand things on.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /**
     * Air here is a plain block flagged as air, so its shape is the full cube from BlockBehaviour;
     * Minecraft registers an AirBlock whose shape is empty.
     */
    public static final Block AIR = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("air"),
            new Block(BlockBehaviour.Properties.of().air().noOcclusion()) {
                @Override
                protected MapCodec<? extends Block> codec() { return MapCodec.unit(() -> AIR); }
            });

    /** A plain full block (the dev self-test builds walls of it). */
    public static final Block STONE_BRICKS = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("stone_bricks"),
            new Block(BlockBehaviour.Properties.of()) {
                @Override
                protected MapCodec<? extends Block> codec() { return MapCodec.unit(() -> STONE_BRICKS); }
            });

    public static final Block STONE = BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("stone"),
            new Block(BlockBehaviour.Properties.of().strength(1.5f, 6f)) {
                @Override
                protected MapCodec<? extends Block> codec() { return MapCodec.unit(() -> STONE); }
            });

    public static void bootstrap() {}
}
