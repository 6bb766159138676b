/*
 * Shared behaviour of console blocks: clicks are routed to the console part that was hit, which
 * can plug in controllers and cartridges, toggle power, press reset or hand out controller ports.
 * Subclasses supply kind, layout and the plug rule, and takes uses the kind to accept cartridges.
 * Item use tries the port path first and then the cartridge slot on the body. Empty-hand actions
 * run only on the server, where usePort chooses between unplugging, taking or refusing a port
 * based on who holds it. Removing the block drops its contents and, on the server, ends network
 * sessions at that position.
 */
package com.torrivio.cartridge.block;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.blockentity.CartridgeBlockEntities;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.PocketronAdapterItem;
import com.torrivio.cartridge.net.EnterPlayModePayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.util.Compat;
import com.torrivio.cartridge.util.Use;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A console block: cartridge slot, power, reset and controller ports. */
public abstract class ConsoleBlock extends DeviceBlock implements EntityBlock {

    protected ConsoleBlock(Properties properties) {
        super(properties);
    }

    public abstract ConsoleKind kind();

    public abstract ConsoleLayout layout();

    public int builtInPlayers() {
        return 0;
    }

    public boolean powerInGui() {
        return false;
    }

    /**
     * Both newBlockEntity and getTicker read this, so a subclass that overrides it changes the
     * created entity and the ticker match together.
     */
    public BlockEntityType<? extends ConsoleBlockEntity> blockEntityType() {
        return CartridgeBlockEntities.CONSOLE_8BIT.get();
    }

    /** Stable per-console key. Default is the block position; consoles may override it. */
    public BlockPos anchor(BlockState state, BlockPos pos) {
        return pos;
    }

    /** World position of the console's speaker, or null for the default. */
    public @Nullable Vec3 speaker(BlockState state, BlockPos anchor) {
        return null;
    }

    /** Result of offering a console a controller. */
    protected enum Plug { YES, WRONG_PORT, OTHER_CONSOLE, NO }

    /** Whether this console will accept {@code stack} into controller port {@code port}. */
    protected abstract Plug plug(ItemStack stack, int port);

    /** The action-bar note when a pad doesn't fit this console. */
    protected Component wrongPort(ItemStack stack) {
        return Component.translatable("cartridge_mod.console.wrong_port");
    }

    /** Whether this console runs the given cartridge. */
    public boolean takes(ItemStack cartridge) {
        // A Pocketron adapter only fits the Super Pixelon.
        if (PocketronAdapterItem.isAdapter(cartridge)) {
            // The adapter check comes before the contents lookup, so an adapter is judged only by
            // console kind, whatever its contents.
            return kind() == ConsoleKind.SUPER_PIXELON;
        }
        // A stack with no cartridge component yields null here and is rejected.
        CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(cartridge);
        return contents != null && kind().takes(contents.system());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConsoleBlockEntity(blockEntityType(), pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other entity type gets no ticker; the casts in both lambdas rely on this check.
        if (type != blockEntityType()) return null;
        return level.isClientSide
                ? (l, pos, s, be) -> ConsoleBlockEntity.clientTicker.accept((ConsoleBlockEntity) be)
                : (l, pos, s, be) -> ConsoleBlockEntity.serverTick(l, pos, s, (ConsoleBlockEntity) be);
    }

    @Override
    protected Use itemUse(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // AV cables are handled by the item itself.
        if (stack.is(CartridgeItems.AV_CABLE.get())) return Use.TO_ITEM;
        // Without a console block entity, return the same result as the default itemUse.
        if (!(level.getBlockEntity(pos) instanceof ConsoleBlockEntity console)) return Use.EMPTY_HAND;

        // The layout maps the hit to a part using the block's facing; port is -1 for every part
        // except the four ports.
        ConsolePart part = layout().hit(hit, state.getValue(FACING));
        int port = part.port();

        // Non-port parts never plug, so only a port click can enter the branch below.
        Plug plug = port >= 0 ? plug(stack, port) : Plug.NO;
        // WRONG_PORT and OTHER_CONSOLE always report; YES proceeds only if the port is empty. A
        // matching pad on an occupied port falls through, and since a port part is not BODY it
        // ends as EMPTY_HAND.
        if (plug != Plug.NO && (plug != Plug.YES || !console.hasPad(port))) {
            // The client returns SIDED without acting; only the server changes state and sends
            // messages.
            if (!level.isClientSide) {
                switch (plug) {
                    case WRONG_PORT -> Compat.overlay(player, wrongPort(stack));
                    case OTHER_CONSOLE -> Compat.overlay(player,
                            Component.translatable("cartridge_mod.console.other_console", getName()));
                    // Only YES reaches this branch, since NO was excluded above. The message shows
                    // the port one-based: index 0 is reported as port 1.
                    default -> {
                        console.plugPad(port, Compat.takeOne(stack, player));
                        Compat.overlay(player,
                                Component.translatable("cartridge_mod.console.plugged", port + 1));
                    }
                }
            }
            return Use.SIDED;
        }

        // A cartridge goes in only through a body click and only while the slot is empty;
        // otherwise the click falls through to EMPTY_HAND.
        if (ConsoleBlockEntity.isCartridge(stack) && console.cartridge().isEmpty()
                && part == ConsolePart.BODY) {
            if (!takes(stack)) {
                if (!level.isClientSide) {
                    Compat.overlay(player,
                            Component.translatable("cartridge_mod.console.wrong_cart", getName()));
                }
                return Use.SIDED;
            }
            if (!level.isClientSide) {
                // Slot 0 holds the cartridge, and takeOne moves a single item from the player's
                // stack.
                console.setItem(0, Compat.takeOne(stack, player));
            }
            return Use.SIDED;
        }
        return Use.EMPTY_HAND;
    }

    @Override
    protected Use emptyUse(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof ConsoleBlockEntity console)) return Use.PASS;
        ConsolePart part = layout().hit(hit, state.getValue(FACING));
        // The client reports success at once, and every action below runs on the server only.
        if (level.isClientSide) return Use.SUCCESS;
        switch (part) {
            case POWER -> {
                console.togglePower();
                CartridgeSounds.play(level, pos, console.powered()
                        ? CartridgeSounds.POWER_ON : CartridgeSounds.POWER_OFF, 0.7f);
            }
            case RESET -> {
                console.pressReset();
                CartridgeSounds.play(level, pos, CartridgeSounds.RESET, 0.7f);
            }
            // The cast holds because the client already returned above, so this player is the
            // server-side one.
            case PORT_1, PORT_2, PORT_3, PORT_4 -> usePort(console, part.port(), level, pos, (ServerPlayer) player);
            case BODY -> player.openMenu(console);
            default -> {}
        }
        return Use.CONSUME;
    }

    /** Take a controller port, put a pad back, or describe why not, on the action bar. */
    protected static void usePort(ConsoleBlockEntity console, int port, Level level, BlockPos pos, ServerPlayer player) {
        if (!console.hasPad(port)) {
            Compat.overlay(player, Component.translatable("cartridge_mod.console.port_empty", port + 1));
            return;
        }
        UUID holder = console.holder(port);
        boolean mine = player.getUUID().equals(holder);
        // Sneaking unplugs only ports at or above the entity's built-in player count. With a count
        // of 2, sneaking on index 1 skips this branch and tries to take the port instead.
        if (player.isSecondaryUseActive() && port >= console.builtInPlayers()) {
            if (holder != null && !mine) {
                Compat.overlay(player, Component.translatable("cartridge_mod.console.port_taken", holderName(level, holder)));
                return;
            }
            ItemStack pad = console.unplugPad(port);
            // If the inventory has no room, the pad is dropped rather than lost.
            if (!player.getInventory().add(pad)) Compat.drop(player, pad);
            Compat.overlay(player, Component.translatable("cartridge_mod.console.unplugged", port + 1));
            return;
        }
        // A port held by another player is refused; a free port or one already held by this player
        // is taken.
        if (holder != null && !mine) {
            Compat.overlay(player, Component.translatable("cartridge_mod.console.port_taken", holderName(level, holder)));
            return;
        }
        // The holder is recorded on the server before the client is told, and the payload keys the
        // session by this console's position.
        console.take(port, player.getUUID());
        // Tell the client to enter play mode on this port.
        Services.NETWORK.sendToPlayer(player, new EnterPlayModePayload(GameKey.console(pos), port));
    }

    /**
     * A holder not found in this level is shown with a generic name.
     */
    private static Component holderName(Level level, UUID holder) {
        Player p = level.getPlayerByUUID(holder);
        return p != null ? p.getDisplayName() : Component.translatable("cartridge_mod.console.someone");
    }

    @Override
    protected void removing(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ConsoleBlockEntity console) {
            // DeviceBlock calls this before the block entity is removed, so the console's contents
            // can still be dropped here.
            console.dropAndUnlink(level, pos);
            if (level instanceof ServerLevel server) {
                NetSessions.broken(server, pos);
            }
        }
    }

    /**
     * Consoles give no comparator output.
     */
    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }
}
