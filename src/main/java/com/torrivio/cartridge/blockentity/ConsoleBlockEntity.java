package com.torrivio.cartridge.blockentity;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.block.Console8BitBlock;
import com.torrivio.cartridge.block.ConsoleBlock;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.GameMedia;
import com.torrivio.cartridge.item.MemoryCardItem;
import com.torrivio.cartridge.item.PocketronAdapterItem;
import com.torrivio.cartridge.menu.ConsoleMenu;
import com.torrivio.cartridge.netplay.GameHost;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.NetSessions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The console block: it holds the cartridge, the memory card, the pad in each port and
 * the TVs wired to it. The running game itself is owned by {@code NetSessions}.
 */
public class ConsoleBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, GameHost {
    /** Number of pad slots a console keeps. */
    public static final int PORTS = 4;
    /** How far a holder may walk from the console before their pad is set down. */
    private static final double MAX_HOLD_DISTANCE = 8.0;

    /** Client-side hook; a no-op by default. */
    public static Consumer<ConsoleBlockEntity> clientTicker = be -> {};

    // Every face exposes only the cartridge slot.
    private static final int[] SLOTS = {0};

    /** Inventory slots. 0 is the cartridge, 1 the memory card. */
    public static final int CART_SLOT = 0, CARD_SLOT = 1;

    private ItemStack cartridge = ItemStack.EMPTY;
    private ItemStack memoryCard = ItemStack.EMPTY;
    private boolean powered;
    private int bootId;
    @Nullable
    private UUID seenCart;

    /** The plugged pad in each port; empty is unplugged. */
    private final ItemStack[] pads = { ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY };
    /** Who holds each pad right now; null is set down. One holder per port. */
    private final UUID[] holders = new UUID[PORTS];
    /** The TVs wired to this console, in order. */
    private final List<BlockPos> tvs = new ArrayList<>();
    /** The state the last set of sounds was played from; -1 until first recorded, so the
     *  first call only records it and plays nothing. */
    private int heard = -1;

    /**
     * The values the console screen reads, as seen by the given viewer.
     */
    private ContainerData menuData(Player viewer) {
        // Built fresh for each viewer, since slot 5 depends on who is looking. Values are read
        // live from the entity on every get, so nothing is cached.
        return new ContainerData() {
            @Override public int get(int i) {
                return switch (i) {
                    case 0 -> powered ? 1 : 0;
                    // Slots 1 and 2 are ports 0 and 1, which every console shows.
                    case 1, 2 -> portState(i - 1);
                    case 3 -> canSwapDisk() ? 1 : 0;
                    // Only the server knows whether a session is running.
                    case 4 -> level instanceof ServerLevel && NetSessions.running(ConsoleBlockEntity.this) ? 1 : 0;
                    // Whether this viewer may take port 1: it is free or already theirs.
                    case 5 -> holders[0] == null || holders[0].equals(viewer.getUUID()) ? 1 : 0;
                    // Slots 8 and 9 are ports 2 and 3, and read 0 on a console with fewer ports.
                    // For example, a two-port console shows 0 at slot 8. Slots 6 and 7 fall
                    // through to default and always read 0.
                    case 8, 9 -> ports() > i - 6 ? portState(i - 6) : 0;
                    case 10 -> ports();
                    // The control set for this console's kind.
                    case 11 -> ControlSet.of(blockKind()).index();
                    // Bit 0: the power button is in the GUI; bit 1: the console has built-in players.
                    case 12 -> (powerInGui() ? 1 : 0) | (builtInPlayers() > 0 ? 2 : 0);
                    default -> 0;
                };
            }
            // The screen cannot write these values back; every change goes through the entity's
            // own methods.
            @Override public void set(int i, int v) {}
            // Must stay one past the highest slot used above (12).
            @Override public int getCount() { return 13; }
        };
    }

    /** 0 for no pad, 1 for plugged and set down, 2 for held. */
    private int portState(int i) {
        // A built-in player counts as a pad, so that port reads 1 or 2 even with no item in it.
        if (!hasPad(i)) return 0;
        return holders[i] != null ? 2 : 1;
    }

    public ConsoleBlockEntity(BlockPos pos, BlockState state) {
        // With no type given, this is the 8-bit console's type.
        this(CartridgeBlockEntities.CONSOLE_8BIT.get(), pos, state);
    }

    /** For the console models: they share this behavior and differ only in their block. */
    public ConsoleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack cartridge() { return cartridge; }
    @Override public boolean powered() { return powered; }
    @Override public int bootId() { return bootId; }

    /** The loaded cartridge's game data, whether plain or inside an adapter. */
    @Override @Nullable public CartridgeContents contents() {
        return PocketronAdapterItem.game(cartridge);
    }

    /** The card in the console; empty if there is none. */
    @Override public ItemStack memoryCard() { return memoryCard; }
    /** Marks the entity dirty without sending a block update to clients. */
    public void cardChanged() { super.setChanged(); }

    @Override
    public void setMemoryCard(ItemStack card) {
        // Only marks dirty: no client sync, no sounds, no resume check. The card is not part of
        // the client view or the sound state.
        memoryCard = card;
        cardChanged();
    }

    // ---- GameHost ----------------------------------------------------

    @Override public GameKey gameKey() { return GameKey.console(worldPosition); }
    /**
     * Only valid on the server; on a client level this cast fails.
     */
    @Override public ServerLevel serverLevel() { return (ServerLevel) level; }
    @Override public Vec3 where() { return Vec3.atCenterOf(worldPosition); }
    /**
     * The spectator radius plus a fixed margin of 64 blocks.
     */
    @Override public double reach() { return CartridgeConfig.server().spectatorRadius + 64; }

    // ---- Controller ports and holders -------------------------------

    /** How many controller ports this console has, by its kind. */
    public int ports() { return blockKind().ports(); }
    /** Whether a controller is plugged in at this port. The first ports of a console with
     *  built-in players always count as plugged. */
    public boolean hasPad(int port) {
        // Built-in ports short-circuit before the array is read.
        return port < builtInPlayers() || !pads[port].isEmpty();
    }
    /** How many players the block itself provides. */
    public int builtInPlayers() {
        return getBlockState().getBlock() instanceof ConsoleBlock cb
                ? cb.builtInPlayers() : 0;
    }
    public boolean powerInGui() {
        return getBlockState().getBlock() instanceof ConsoleBlock cb && cb.powerInGui();
    }
    public ItemStack padItem(int port) { return pads[port]; }

    /** Whether a light gun is plugged into the second port. */
    public boolean hasLightGun() {
        // Only the second port is checked here; deviceWord looks for light guns on every port.
        return pads[1].is(CartridgeItems.LIGHT_GUN.get());
    }

    /** Whether this port carries a mouse rather than a pad. */
    public boolean hasMouse(int port) {
        return pads[port].is(CartridgeItems.MOUSE_16BIT.get());
    }

    /** Every port's device, two bits per port: 0 pad, 1 light gun, 2 mouse. */
    @Override public int deviceWord() {
        int word = 0;
        for (int i = 0; i < ports(); i++) {
            // For example, a pad in port 0 and a light gun in port 1 give 0 | 1<<2 = 4, and a
            // mouse in port 2 adds 2<<4 = 32, for a total of 36.
            int dev = pads[i].is(CartridgeItems.LIGHT_GUN.get())
                    ? 1
                    : hasMouse(i) ? 2 : 0;
            word |= dev << (2 * i);
        }
        return word;
    }

    /** The system that runs: the adapter's when one is loaded, otherwise the block's own. */
    public ConsoleKind kind() {
        // An adapter overrides the block's own kind.
        if (PocketronAdapterItem.isAdapter(cartridge))
            return ConsoleKind.POCKETRON_ADAPTER;
        return blockKind();
    }

    /** What this block is, regardless of what is loaded. */
    public ConsoleKind blockKind() {
        // Falls back to PIXELON when the block is not a ConsoleBlock.
        return getBlockState().getBlock() instanceof ConsoleBlock cb
                ? cb.kind() : ConsoleKind.PIXELON;
    }

    @Override @Nullable public UUID holder(int port) { return holders[port]; }

    /** The TVs wired to this console, read-only. */
    public List<BlockPos> tvs() { return Collections.unmodifiableList(tvs); }

    /** Toggles power. Powering on gets a new boot id; powering off drops the resume point.
     *  Linked TVs light up or go dark with it. */
    public void togglePower() {
        powered = !powered;
        // Every power-on gets an id different from the last one, so a boot is never mistaken for
        // the previous run.
        if (powered) bootId = newId(bootId);
        else forgetResume();
        // TV blocks are only changed on the server; clients get the new state through the block
        // update.
        if (level != null && !level.isClientSide)
            for (BlockPos tv : tvs) DisplayBlock.setLit(level, tv, powered);
        changed();
    }

    /** Resets a running netplay session if there is one, otherwise reboots locally. */
    public void pressReset() {
        // Reset does nothing while the console is off.
        if (!powered) return;
        // A running session handles the reset itself; only without one does the console reboot
        // locally.
        if (NetSessions.reset(this)) return;
        reboot();
    }
    /** Gives a powered game a new boot id and drops its resume point, so the new boot
     *  does not reopen the old one. */
    @Override public void reboot() {
        if (!powered) return;
        bootId = newId(bootId);
        forgetResume();
        changed();
    }

    private void forgetResume() {
        if (level instanceof ServerLevel sl) NetSessions.forget(sl, gameKey());
    }

    /** Worth offering: the loaded cart is an FDS game, and the console is powered. */
    public boolean canSwapDisk() {
        CartridgeContents contents = contents();
        // Only the "fds" system has disks to swap.
        return powered && contents != null && "fds".equals(contents.system());
    }

    /** Asks the running session to swap the disk, if that is possible now. */
    public void swapDisk() {
        if (canSwapDisk()) NetSessions.swapDisk(this);
    }
    // ---- Pads ------------------------------------------------------------

    /** Plugs a pad into a port. */
    public void plugPad(int port, ItemStack pad) {
        pads[port] = pad;
        changed();
    }

    /** Unplugs a port, releasing its holder, and returns the pad that was there. */
    public ItemStack unplugPad(int port) {
        ItemStack pad = pads[port];
        pads[port] = ItemStack.EMPTY;
        // An unplugged port can have no holder, so the holder goes with the pad.
        holders[port] = null;
        changed();
        return pad;
    }

    /** Pick a controller up. A player holds at most one, so picking one up sets any other
     *  of theirs down. */
    public void take(int port, UUID player) {
        // This clears the player from every port, including this one, before taking it. Whoever
        // held this port before is replaced.
        for (int i = 0; i < PORTS; i++) if (player.equals(holders[i])) holders[i] = null;
        holders[port] = player;
        changed();
    }

    /** Sets down whatever pad this player holds. */
    public void release(UUID player) {
        boolean dropped = false;
        // No early break, so every port this player holds is cleared, and changed() runs only when
        // something was cleared.
        for (int i = 0; i < PORTS; i++) if (player.equals(holders[i])) { holders[i] = null; dropped = true; }
        if (dropped) changed();
    }

    /** Links a TV. Returns false if that TV is already linked here. */
    public boolean addTv(BlockPos tv) {
        if (tvs.contains(tv)) return false;
        // Stored as an immutable copy, so a mutable position passed in cannot alter the list
        // later.
        tvs.add(tv.immutable());
        changed();
        return true;
    }
    public void removeTv(BlockPos tv) {
        // Marks changed only when the TV was actually in the list.
        if (tvs.remove(tv)) changed();
    }

    /** Drops everything the console holds, plus one AV cable per linked TV, and unlinks
     *  those TVs. */
    public void dropAndUnlink(Level level, BlockPos pos) {
        // All drops land at the console's corner position. One AV cable is dropped per listed TV,
        // even when that TV's block entity is gone.
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), cartridge);
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), memoryCard);
        memoryCard = ItemStack.EMPTY;
        for (ItemStack pad : pads) Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), pad);
        for (BlockPos tv : tvs) {
            // Unlinking through setConsole also turns that TV's screen dark.
            if (level.getBlockEntity(tv) instanceof TvBlockEntity tvBe) tvBe.setConsole(null);
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    new ItemStack(CartridgeItems.AV_CABLE.get()));
        }
        cartridge = ItemStack.EMPTY;
        tvs.clear();
    }
    /** Server tick: drives the session, keeps the LOADED block state in step with the
     *  cartridge slot, and every 10 ticks sets down pads whose holder is gone, spectating
     *  or too far away. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ConsoleBlockEntity be) {
        NetSessions.tick(be);

        // LOADED equal to isEmpty() means the two disagree, for example LOADED true with an empty
        // slot; only then is the state rewritten. Blocks without the property are skipped.
        if (state.hasProperty(Console8BitBlock.LOADED)
                && state.getValue(Console8BitBlock.LOADED) == be.cartridge.isEmpty()) {
            level.setBlock(pos, state.setValue(Console8BitBlock.LOADED,
                    !be.cartridge.isEmpty()), Block.UPDATE_CLIENTS);
        }

        // The holder checks below run only on ticks divisible by 10.
        if ((level.getGameTime() % 10) != 0) return;
        // Only the ports this kind has are checked; holders on higher ports are left alone.
        for (int i = 0; i < be.ports(); i++) {
            UUID holderId = be.holders[i];
            if (holderId == null) continue;
            Player holder = level.getPlayerByUUID(holderId);
            // Squared distance is compared against 8*8 = 64, which avoids a square root. A holder
            // who is offline or not found in this level also counts as gone.
            if (holder == null || holder.isSpectator()
                    || holder.distanceToSqr(Vec3.atCenterOf(pos)) > MAX_HOLD_DISTANCE * MAX_HOLD_DISTANCE) {
                be.holders[i] = null;
                be.changed();
            }
        }
    }

    private int newId(int previous) {
        int id;
        do {
            // Falls back to the clock when there is no level. Zero and the previous id are
            // rejected, so 0 stays free for an unset id, which is what load uses for a missing
            // key.
            id = level != null ? level.getRandom().nextInt() : (int) System.nanoTime();
        } while (id == previous || id == 0);
        return id;
    }

    private void changed() {
        setChanged();
    }

    @Override
    public void setChanged() {
        // This order matters: sync clients, then check the cartridge, then sounds, then notify the
        // session, so the session sees the final state.
        super.setChanged();
        if (level != null && !level.isClientSide) {
            // Sync the new state to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            // A different cartridge while powered invalidates the resume point.
            CartridgeContents contents = contents();
            UUID cart = contents != null ? contents.cartId() : null;
            // seenCart is updated even while unpowered, so a cartridge swapped while off does not
            // count as a change at power-on.
            if (powered && !Objects.equals(cart, seenCart)) forgetResume();
            seenCart = cart;
            // Every change goes through here, so sounds are derived here from the state diff.
            sounds();
            NetSessions.changed(this);
        }
    }

    /** Plays the sounds a change earns, found by diffing the sound-relevant state against
     *  the last one heard. */
    private void sounds() {
        int now = soundState();
        int was = heard;
        heard = now;
        // The first call only records a baseline, and an unchanged state plays nothing. The new
        // state is stored before the level check, so no change is replayed later.
        if (was < 0 || was == now || level == null) return;

        if (bit(now, 0) != bit(was, 0))
            CartridgeSounds.play(level, worldPosition,
                    bit(now, 0) ? CartridgeSounds.CART_INSERT
                             : CartridgeSounds.CART_EJECT, 1f);
        for (int i = 0; i < PORTS; i++) {
            // Bits 1 to 4 mean a pad item is in the port, and bits 5 to 8 mean the port is held.
            // For example, a loaded cartridge with port 0 plugged and held gives 1 | 2 | 32 = 35.
            boolean padNow = bit(now, 1 + i), padHeld = bit(now, 5 + i);
            if (padNow != bit(was, 1 + i)) {
                CartridgeSounds.play(level, worldPosition,
                        padNow ? CartridgeSounds.PLUG : CartridgeSounds.UNPLUG, 0.8f);
            } else if (padNow && padHeld != bit(was, 5 + i)) {
                CartridgeSounds.play(level, worldPosition,
                        padHeld ? CartridgeSounds.PAD_TAKE
                             : CartridgeSounds.PAD_PUT_DOWN, 0.6f);
            }
        }
    }

    private int soundState() {
        int bits = cartridge.isEmpty() ? 0 : 1;
        for (int i = 0; i < PORTS; i++) {
            // This checks the pad items, not hasPad, so built-in players never make plug sounds.
            if (!pads[i].isEmpty()) bits |= 1 << (1 + i);
            if (holders[i] != null) bits |= 1 << (5 + i);
        }
        return bits;
    }

    private static boolean bit(int bits, int i) { return ((bits >> i) & 1) != 0; }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Tells the session registry that this console is gone.
        NetSessions.unloaded(this);
    }

    // ---- Save / network ----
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

    /** What survives a reload: the stacks, power, boot id, pads, holders and linked TVs. */
    protected void save(Saved.Out out) {
        out.putStack("cartridge", cartridge);
        out.putStack("memory_card", memoryCard);
        out.putBoolean("powered", powered);
        out.putInt("boot", bootId);
        for (int i = 0; i < PORTS; i++) {
            out.putStack("pad" + i, pads[i]);
            // A missing holder writes no key, and load reads an absent key as null.
            if (holders[i] != null) out.putUUID("holder" + i, holders[i]);
        }
        // TVs are stored as packed longs, in list order.
        out.putLongArray("tvs", tvs.stream().mapToLong(BlockPos::asLong).toArray());
    }

    protected void load(Saved.In in) {
        cartridge = in.getStack("cartridge");
        memoryCard = in.getStack("memory_card");
        powered = in.getBoolean("powered");
        // A save without a boot id loads as 0, which newId never produces.
        bootId = in.getInt("boot", 0);
        for (int i = 0; i < PORTS; i++) {
            pads[i] = in.getStack("pad" + i);
            holders[i] = in.getUUID("holder" + i);
        }
        tvs.clear();
        for (long v : in.getLongArray("tvs")) tvs.add(BlockPos.of(v));
        // Take the loaded state as the baseline, so a load neither drops the resume point
        // nor plays sounds.
        CartridgeContents contents = contents();
        seenCart = contents != null ? contents.cartId() : null;
        // Loading sets the baseline directly, without going through setChanged.
        heard = soundState();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return updateTag(registries);
    }

    /** The saved data minus the memory card, which is not sent to clients. */
    private CompoundTag updateTag(HolderLookup.Provider registries) {
        CompoundTag tag = Saved.customOnly(this, registries);
        // The memory card stays on the server; clients never see it.
        tag.remove("memory_card");
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---- As a container --------------------------------------------------

    public static boolean isCartridge(ItemStack stack) {
        return GameMedia.ofBurned(stack).isPresent() || PocketronAdapterItem.isAdapter(stack);
    }

    /** Whether this console can play the given cartridge. */
    public boolean takes(ItemStack stack) {
        // The adapter only fits the Super Pixelon.
        if (PocketronAdapterItem.isAdapter(stack))
            return blockKind() == ConsoleKind.SUPER_PIXELON;
        // A stack without the cartridge component is never taken.
        CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(stack);
        return contents != null && blockKind().takes(contents.system());
    }

    @Override public int getContainerSize() { return 2; }
    @Override public boolean isEmpty() {
        return cartridge.isEmpty() && memoryCard.isEmpty();
    }

    @Override public ItemStack getItem(int slot) {
        // Any slot other than CARD_SLOT reads the cartridge.
        return slot == CARD_SLOT ? memoryCard : cartridge;
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = getItem(slot);
        // The whole stack is taken, since a slot holds at most one item.
        if (taken.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        setSlot(slot, ItemStack.EMPTY);
        // A card change only marks the entity dirty, just like setMemoryCard.
        if (slot == CARD_SLOT) cardChanged(); else changed();
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = getItem(slot);
        // No dirty mark and no sync; the caller is expected to handle the change.
        setSlot(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        setSlot(slot, stack);
        if (slot == CARD_SLOT) cardChanged(); else changed();
    }

    private void setSlot(int slot, ItemStack stack) {
        if (slot == CARD_SLOT) memoryCard = stack; else cartridge = stack;
    }

    @Override public int getMaxStackSize() { return 1; }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == CARD_SLOT ? MemoryCardItem.isCard(stack) : isCartridge(stack) && takes(stack);
    }

    @Override public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override public void clearContent() {
        cartridge = ItemStack.EMPTY;
        memoryCard = ItemStack.EMPTY;
        changed();
    }

    // ---- WorldlyContainer: a console is a sided endpoint -------------------

    @Override public int[] getSlotsForFace(Direction side) { return SLOTS; }

    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        // Automation can only fill an empty cartridge slot, never replace a cartridge. The memory
        // card is not reachable from any face.
        return slot == CART_SLOT && cartridge.isEmpty() && isCartridge(stack) && takes(stack);
    }

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only the cartridge can be pulled out through a face.
        return slot == CART_SLOT;
    }

    // ---- MenuProvider --------------------------------------------------------

    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ConsoleMenu(id, inv, this, menuData(player));
    }
}
