/*
 * Holds a two-slot inventory of single items and performs burn, copy and erase by replacing the
 * stack in the MAIN slot. Every change goes through setChanged, which on the server also pushes a
 * block update to clients and asks RomServer to check the MAIN cartridge's ROM. The disk save
 * writes only the items, while the client update tag carries both the items and the busy flag, and
 * load reads both from whichever tag it gets. No face of the block exposes a slot, so the slots
 * are reached only through the menu or these methods.
 */
package com.torrivio.cartridge.blockentity;

import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.GameMedia;
import com.torrivio.cartridge.menu.WriterMenu;
import com.torrivio.cartridge.rom.RomServer;
import com.torrivio.cartridge.save.SaveServer;
import com.torrivio.cartridge.util.Compat;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Burns, copies and erases cartridges: the media being written sits in the MAIN slot, a burned
 * cartridge to copy from in the SOURCE slot.
 */
public class CartridgeWriterBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /**
     * Indices into items; burn, copy and erase all write only to MAIN.
     */
    public static final int MAIN = 0;
    public static final int SOURCE = 1;
    /**
     * Shared empty array returned for every face, so no side offers a slot.
     */
    private static final int[] NO_SLOTS = new int[0];

    /**
     * Exactly two entries, one per slot index; an empty slot holds ItemStack.EMPTY, never null.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);

    /** Synced to the client. */
    private boolean busy;

    public CartridgeWriterBlockEntity(BlockPos pos, BlockState state) {
        super(CartridgeBlockEntities.CARTRIDGE_WRITER.get(), pos, state);
    }

    /** Whether the stack is blank media. */
    public static boolean isBlank(ItemStack stack) {
        // True when GameMedia recognizes the stack as blank media; isBurned does the same check
        // for burned media.
        return GameMedia.ofBlank(stack).isPresent();
    }

    /** The blank media in the MAIN slot, if any. */
    public Optional<GameMedia> blankMedia() {
        return GameMedia.ofBlank(items.get(MAIN));
    }

    /** Whether the stack is burned media. */
    public static boolean isBurned(ItemStack stack) {
        return GameMedia.ofBurned(stack).isPresent();
    }

    public boolean busy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        // Only an actual change calls setChanged, so repeated calls with the same value send no
        // extra block update.
        if (this.busy != busy) {
            this.busy = busy;
            setChanged();
        }
    }

    public boolean hasBlank() {
        return isBlank(items.get(MAIN));
    }

    /** Burn the contents onto the blank, if its media takes that system. */
    public boolean burn(CartridgeContents contents) {
        GameMedia media = blankMedia().orElse(null);
        // Fails without touching the slot when MAIN holds no blank, or when its media does not
        // take the contents' system.
        if (media == null || !media.takes(contents.system())) {
            return false;
        }
        // The blank stack is replaced by a new stack created by the media, not edited in place.
        items.set(MAIN, media.create(contents));
        setChanged();
        return true;
    }

    /** Clone the burned cartridge in the source slot onto the blank, with a fresh id. */
    public boolean copy() {
        ItemStack source = items.get(SOURCE);
        CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(source);
        GameMedia media = blankMedia().orElse(null);
        // The source must be of the same media as the blank.
        if (media == null || contents == null || GameMedia.ofBurned(source).orElse(null) != media) {
            return false;
        }
        // Keeps the system, ROM hash and title but takes a new random cart id; erase deletes save
        // data by cart id, so the copy's id differs from the source's.
        ItemStack copy = media.create(new CartridgeContents(contents.system(), contents.romSha1(),
                contents.title(), UUID.randomUUID()));
        // The copy keeps the source's custom name.
        Compat.copyCustomName(source, copy);
        // Only MAIN changes; the source cartridge stays in its slot.
        items.set(MAIN, copy);
        setChanged();
        return true;
    }

    /** Turn the burned cartridge in the MAIN slot back into a blank, deleting its save. */
    public boolean erase() {
        CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(items.get(MAIN));
        GameMedia media = GameMedia.ofBurned(items.get(MAIN)).orElse(null);
        if (contents == null || media == null) {
            return false;
        }
        // Save data is deleted only on a server level; on a client the slot is still reset below.
        if (level instanceof ServerLevel server) {
            SaveServer.store(server.getServer()).deleteSram(contents.cartId());
        }
        // The blank matches the media type of the erased cartridge.
        items.set(MAIN, media.blankStack());
        setChanged();
        return true;
    }

    /** Drop the held stacks into the world and empty the writer. */
    public void drop(Level level, BlockPos pos) {
        Containers.dropContents(level, pos, items);
        // The list is emptied after its contents are dropped.
        items.clear();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Server only: the block update with the same old and new state resends this entity's data
        // through getUpdatePacket.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            // Check the ROM of the cartridge in the MAIN slot against the server's store.
            CartridgeContents main = CartridgeComponents.CARTRIDGE.get(items.get(MAIN));
            // The ROM check runs on every change while MAIN holds a cartridge component, including
            // changes that did not touch MAIN.
            if (main != null && level.getServer() != null) {
                RomServer.checkStored(level.getServer(), main.romSha1());
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the items go to disk; busy is written solely in the client update tag.
        this.save(new Saved.Out(tag, registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.load(new Saved.In(tag, registries));
    }

    private void save(Saved.Out out) {
        out.putItems(items, false);
    }

    private void load(Saved.In in) {
        items.clear();
        in.getItems(items);
        // busy is read on every load, from a disk tag or from a client update tag, even though the
        // disk save does not write it.
        busy = in.getBoolean("busy");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.updateTag(registries);
    }

    private CompoundTag updateTag(HolderLookup.Provider registries) {
        // Client sync tag: the items plus busy, with a different putItems flag from the disk save.
        return Saved.tag(registries, out -> {
            out.putItems(items, true);
            out.putBoolean("busy", busy);
        });
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        // setChanged fires only when something was actually taken.
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // The no-update variant takes the whole stack without calling setChanged.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The caller's stack is stored as is and then trimmed to one item, matching
        // getMaxStackSize; a stack of 5 ends up in the slot as a stack of 1.
        items.set(slot, stack);
        if (stack.getCount() > 1) {
            stack.setCount(1);
        }
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /** The MAIN slot takes blank or burned media, the source slot only burned media. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // A burned cartridge fits either slot; blank media fits only MAIN.
        return slot == MAIN ? isBlank(stack) || isBurned(stack) : isBurned(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        // Uses the standard block entity check of whether the player is still near enough.
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // With no slots on any face and both face checks below refusing, nothing can enter or
        // leave through a side.
        return NO_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    public Component getDisplayName() {
        // The menu title is the block's own name.
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu receives this entity as its container, so menu slot changes go through the
        // methods above.
        return new WriterMenu(containerId, inventory, this);
    }
}
