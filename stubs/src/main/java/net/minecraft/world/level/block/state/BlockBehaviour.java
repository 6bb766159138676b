// Stand-in for Minecraft's BlockBehaviour: the hooks a block overrides, and its properties.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** A codec that makes the block from default properties, for blocks with no other settings. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        // Each decode builds a new block from default properties and reads nothing; Minecraft's
        // simpleCodec reads the block's properties through a record codec.
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** After the state at pos was replaced; a block entity goes with its block. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** A neighbour's state changed; the result replaces this block's state. */
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        float destroyTime, explosionResistance;
        SoundType soundType = SoundType.STONE;
        boolean requiresCorrectTool, canOcclude = true, replaceable, air;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties sound(SoundType type) { soundType = type; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectTool = true; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        /**
         * Here air() also sets replaceable; Minecraft's air() only marks the block as air, and its
         * air block calls replaceable() separately.
         */
        public Properties air() { air = true; return replaceable(); }
    }
}
