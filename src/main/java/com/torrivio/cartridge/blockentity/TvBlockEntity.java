package com.torrivio.cartridge.blockentity;

import com.torrivio.cartridge.block.DisplayBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A CRT that takes an AV cable. It only stores which console feeds it.
 */
public class TvBlockEntity extends BlockEntity {
    /** The console this TV is fed by, or null for a bare TV. One console drives any
     *  number of TVs; a TV follows exactly one. */
    @Nullable
    private BlockPos console;

    public TvBlockEntity(BlockPos pos, BlockState state) {
        super(CartridgeBlockEntities.CRT_TV.get(), pos, state);
    }

    @Nullable public BlockPos console() { return console; }

    /** Links this TV to a console, or unlinks it with null, and updates whether it is lit. */
    public void setConsole(@Nullable BlockPos consolePos) {
        // Stored as an immutable copy so that a mutable position passed in cannot move the link.
        this.console = consolePos == null ? null : consolePos.immutable();
        setChanged();
        if (level != null && !level.isClientSide) {
            // Sync the link, and light the screen only when the linked console is powered.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            // The screen is lit only if the linked position still holds a console and that console
            // is powered. A stale link leaves it dark.
            boolean on = console != null
                    && level.getBlockEntity(console) instanceof ConsoleBlockEntity c
                    && c.powered();
            DisplayBlock.setLit(level, worldPosition, on);
        }
    }

    // ---- Persistence + sync ----------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        save(new Saved.Out(tag, registries));
    }
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        load(new Saved.In(tag, registries));
    }
    private void save(Saved.Out out) {
        // An unlinked TV writes no key, and load reads the absent key as null.
        if (console != null) out.putLong("console", console.asLong());
    }
    private void load(Saved.In in) {
        Long bits = in.getLong("console");
        // The link is unpacked from a single long; no key means a bare TV.
        console = bits != null ? BlockPos.of(bits) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return updateTag(registries);
    }

    /** The link is all a client gets. */
    private CompoundTag updateTag(HolderLookup.Provider registries) {
        // The link is the only custom data, so clients get the full saved state.
        return Saved.customOnly(this, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
