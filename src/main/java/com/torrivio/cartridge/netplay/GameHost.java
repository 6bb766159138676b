package com.torrivio.cartridge.netplay;

import com.torrivio.cartridge.item.CartridgeContents;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One source of emulator state — a console block entity or a handheld stack.
 */
public interface GameHost {

    /** What this host drives. */
    GameKey gameKey();

    /** Whether the host can still drive the game right now. */
    boolean powered();

    /** The boot currently loaded. */
    int bootId();

    /** Unload and reload the game. */
    void reboot();

    /** The level the host is in. */
    ServerLevel serverLevel();

    /** The host's position. */
    Vec3 where();

    /** Range around {@link #where()}, in blocks. */
    double reach();

    /** The player bound to {@code port}, or {@code null} if unbound. */
    @Nullable
    UUID holder(int port);

    /** The cart-facing device word. */
    int deviceWord();

    /** The inserted cart's contents, or {@code null} when absent. */
    @Nullable
    CartridgeContents contents();

    /** Carts whose saves a linked game uses; by default only the inserted one. */
    default List<UUID> saveCarts() {
        // contents() is read once, so the null check and cartId() see the same object. No cart
        // gives an empty list. List.of rejects null, so a null cartId() throws here.
        CartridgeContents c = contents();
        return c == null ? List.of() : List.of(c.cartId());
    }

    /** The host's memory card. */
    ItemStack memoryCard();

    /** Store back a card {@link #memoryCard()} handed out, now rewritten. */
    void setMemoryCard(ItemStack stack);
}
