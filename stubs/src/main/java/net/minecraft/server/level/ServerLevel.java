// Stand-in for Minecraft's ServerLevel: ticks block entities and players, sends block changes to players.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        changed.add(pos.immutable());
    }

    /** One game tick: the clock, block entities, then the players. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
        for (ServerPlayer player : players()) player.tick();
    }

    /** Sends where players went and what they hold to the others, then the blocks changed since the last call with their block entity's update packet. */
    public void broadcastChanges() {
        List<ServerPlayer> all = players();
        // Moves and held items reach every other player in the level, where Minecraft sends them
        // only to players tracking the entity.
        for (ServerPlayer player : all) {
            for (Packet<?> packet : player.trackedChanges()) {
                for (ServerPlayer other : all) if (other != player) other.connection.send(packet);
            }
        }
        if (changed.isEmpty()) return;
        List<BlockPos> positions = List.copyOf(changed);
        changed.clear();
        for (BlockPos pos : positions) {
            BlockEntity be = getBlockEntity(pos);
            Packet<?> data = be != null ? be.getUpdatePacket() : null;
            // Block changes also go to every player in the level, where Minecraft sends them only
            // to players watching that chunk and batches several changes into a section update.
            for (ServerPlayer player : players()) {
                player.connection.send(new ClientboundBlockUpdatePacket(pos, getBlockState(pos)));
                if (data != null) player.connection.send(data);
            }
        }
    }

    /** Everything a joining player's client needs to see the level: every block and block entity. */
    public void sendLevelTo(ServerPlayer player) {
        // A joining client gets one packet per block and per block entity, where Minecraft sends
        // whole chunks with their lighting.
        for (BlockPos pos : blockPositions()) player.connection.send(new ClientboundBlockUpdatePacket(pos, getBlockState(pos)));
        for (BlockEntity be : blockEntities()) player.connection.send(ClientboundBlockEntityDataPacket.create(be));
    }

    // ---- saving: block states as "id[prop=value,...]" strings, block entities with their full save ----

    public CompoundTag save() {
        // Minecraft's ServerLevel has no save that returns a tag; it writes chunks to region
        // files, while this stub writes the whole level as one tag.
        ListTag blocks = new ListTag();
        for (BlockPos pos : blockPositions()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            entry.putString("state", stateString(getBlockState(pos)));
            blocks.add(entry);
        }
        ListTag entities = new ListTag();
        for (BlockEntity be : blockEntities()) entities.add(be.saveWithFullMetadata(registryAccess()));
        CompoundTag tag = new CompoundTag();
        tag.putLong("time", gameTime);
        tag.put("blocks", blocks);
        tag.put("block_entities", entities);
        return tag;
    }

    /** Loads a save into this (empty) level; no block hook runs, as when the game loads its chunks. */
    public void load(CompoundTag tag) {
        gameTime = tag.getLong("time");
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            BlockState state = parseState(blocks.getCompound(i).getString("state"));
            if (state != null) restoreState(BlockPos.of(blocks.getCompound(i).getLong("pos")), state);
        }
        ListTag entities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag saved = entities.getCompound(i);
            BlockPos pos = new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), saved, registryAccess());
            if (be != null) setBlockEntity(be);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String stateString(BlockState state) {
        StringBuilder s = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()).append('[');
        for (Property p : state.getProperties()) s.append(p.getName()).append('=').append(p.getName(state.getValue(p))).append(',');
        return s.append(']').toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parseState(String text) {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(text.substring(0, open)));
        if (block == null) return null;
        BlockState state = block.defaultBlockState();
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=");
            Property p = block.getStateDefinition().getProperty(kv[0]);
            Optional value = p == null ? Optional.empty() : p.getValue(kv[1]);
            if (value.isPresent()) state = state.setValue(p, (Comparable) value.get());
        }
        return state;
    }
}
