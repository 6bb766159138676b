// Stand-in for Minecraft's Level: block states, block entities and their tickers, entities and sounds.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /**
     * These heights are fixed to the overworld's default range, whereas Minecraft takes the height
     * limits from the dimension type.
     */
    public static final int MIN_Y = -64, MAX_Y = 320, MAX_XZ = 30_000_000;
    private static final int MAX_UPDATE_DEPTH = 512;

    /** A sound played in the level; nothing is heard, it is only kept. */
    public record PlayedSound(@Nullable Player except, Vec3 pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    private final Map<Long, BlockState> states = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, Runnable> tickers = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    @Override public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    @Nullable public MinecraftServer getServer() { return null; }
    public abstract List<? extends Player> players();

    /**
     * Minecraft's horizontal test also accepts an x or z of exactly -30,000,000, which this
     * absolute-value check rejects.
     */
    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y && Math.abs(pos.getX()) < MAX_XZ && Math.abs(pos.getZ()) < MAX_XZ;
    }

    /** Every block of the level is kept loaded here. */
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Any unset position reads as plain air here, even outside the height range, where
        // Minecraft gives void air.
        BlockState state = states.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, MAX_UPDATE_DEPTH); }

    /**
     * Stores the state, runs the old state's removal and the new one's placing (server only), keeps the
     * block entity in step, then tells clients and reshapes the neighbours as the flags ask.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) states.remove(key);
        else states.put(key, state);
        Block block = state.getBlock();
        if (!isClientSide) old.onRemove(this, pos, state, false);
        else if (!old.is(block) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (!getBlockState(pos).is(block)) return false;
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(key);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) block).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
                updateTicker(be);
            }
        }
        if (getBlockState(pos) != state) return true;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        // Minecraft also sends neighbour-changed calls when UPDATE_NEIGHBORS is set and updates
        // indirect neighbour shapes, but this stub does neither and only reshapes the six adjacent
        // blocks.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && depth > 0) {
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | 32);
            for (Direction d : Direction.values()) {
                BlockPos at = pos.relative(d);
                BlockState there = getBlockState(at);
                BlockState reshaped = there.updateShape(d.getOpposite(), state, this, at, pos);
                if (reshaped != there) setBlock(at, reshaped, neighbourFlags, depth - 1);
            }
        }
        return true;
    }

    /** Puts a state in without any hook or update, as loading a saved level does. */
    protected void restoreState(BlockPos pos, BlockState state) {
        if (state.isAir()) states.remove(pos.asLong());
        else states.put(pos.asLong(), state);
    }

    /** Where the level holds something other than air. */
    public List<BlockPos> blockPositions() { return states.keySet().stream().map(BlockPos::of).toList(); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /** The first block (any non-air block, taken as a full cube) the ray enters, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        // The ray is sampled every 1/32 of a block and ignores the block and fluid modes, unlike
        // Minecraft's block-by-block trace against real shapes, so a corner crossed between two
        // samples can be missed.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 32));
        BlockPos last = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.lerp(to, (double) i / steps);
            BlockPos pos = BlockPos.containing(at);
            if (i > 0 && pos.equals(last)) continue;
            if (!getBlockState(pos).isAir()) {
                Direction face = pos.getX() != last.getX() ? (pos.getX() > last.getX() ? Direction.WEST : Direction.EAST)
                        : pos.getY() != last.getY() ? (pos.getY() > last.getY() ? Direction.DOWN : Direction.UP)
                        : pos.getZ() > last.getZ() ? Direction.NORTH : Direction.SOUTH;
                return new BlockHitResult(at, face, pos, i == 0);
            }
            last = pos;
        }
        // Minecraft's miss faces the direction nearest the ray's own, whereas here it always faces
        // up.
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    /** Tells clients the block at pos changed; the server level sends it on, a client one has no one to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        long key = be.getBlockPos().asLong();
        BlockEntity old = blockEntities.put(key, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        updateTicker(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        tickers.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    public Collection<BlockEntity> blockEntities() { return Collections.unmodifiableCollection(blockEntities.values()); }

    /** A block entity's data changed (kept for the next save). */
    public void blockEntityChanged(BlockPos pos) {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateTicker(BlockEntity be) {
        long key = be.getBlockPos().asLong();
        BlockState state = be.getBlockState();
        BlockEntityTicker ticker = state.getBlock() instanceof EntityBlock eb ? eb.getTicker(this, state, be.getType()) : null;
        if (ticker == null) {
            tickers.remove(key);
            return;
        }
        BlockPos pos = be.getBlockPos();
        tickers.put(key, () -> {
            if (!be.isRemoved() && be.getType().isValid(getBlockState(pos))) ticker.tick(this, pos, be.getBlockState(), be);
        });
    }

    /** Runs every block entity ticker once. */
    protected void tickBlockEntities() {
        for (Runnable ticker : List.copyOf(tickers.values())) ticker.run();
    }

    // ---- entities and sounds ----

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        entities.removeIf(Entity::isRemoved);
        List<T> found = new ArrayList<>();
        // Minecraft matches entities whose bounding box meets the area, whereas here only the
        // entity's position has to lie inside it.
        for (Entity e : entities) if (type.isInstance(e) && area.contains(e.position())) found.add(type.cast(e));
        return found;
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        sounds.add(new PlayedSound(except, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    /** The sounds played so far, oldest first. */
    public List<PlayedSound> sounds() { return sounds; }
}
