/*
 * Serves the handheld menu's slots from the item's own inventory and makes the handheld a
 * GameHost. Power and boot id come from the item's HandheldState. Reach, port holders and reboot
 * are forwarded to the host found by that state's id. menuData feeds ConsoleMenu's read-only
 * indices, and changed() breaks the link when the game in the handheld is removed or replaced.
 */
package com.torrivio.cartridge.menu;

import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.HandheldLink;
import com.torrivio.cartridge.item.HandheldState;
import com.torrivio.cartridge.item.Handhelds;
import com.torrivio.cartridge.item.MemoryCardItem;
import com.torrivio.cartridge.netplay.GameHost;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.util.Compat;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The three slots, served from the handheld item's own inventory component. */
public class HandheldContainer extends HeldItemContainer implements GameHost {
    private final ServerPlayer serverPlayer;
    private final HandheldItem item;
    @Nullable
    private CartridgeContents linkedGame;   // the game the link was made with

    public HandheldContainer(ServerPlayer player, int inventorySlot, HandheldItem item) {
        // Only a stack of this same handheld item counts as the holder.
        super(player, inventorySlot, HandheldItem.SLOTS, stack -> stack.is(item));
        this.serverPlayer = player;
        this.item = item;
        // The game present when the menu opened.
        this.linkedGame = HandheldItem.game(holder());
    }

    private @Nullable HandheldState state() {
        return HandheldItem.state(holder());
    }

    public ContainerData menuData() {
        // Read-only: set is ignored and unlisted indices read 0. Port states, port count, disk
        // swap and the flag word therefore all read 0 on the handheld screen.
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> powered() ? 1 : 0;
                    case 4 -> NetSessions.running(HandheldContainer.this) ? 1 : 0;
                    // Loading is allowed when port 0 has no holder, including when no host is
                    // found, or when that holder is this player.
                    case 5 -> holder(0) == null || serverPlayer.getUUID().equals(holder(0)) ? 1 : 0;
                    case 6 -> 1;   // marks the menu as the handheld's
                    case 7 -> linkState();
                    case 11 -> ControlSet.of(item.kind()).index();
                    default -> 0;
                };
            }
            @Override
            public void set(int index, int value) {
            }
            @Override
            public int getCount() {
                return ConsoleMenu.DATA_COUNT;
            }
        };
    }

    /** 0 unlinked, 1 linked to a live host, 2 linked host not found, 3 cannot link. */
    private int linkState() {
        // The checks run in order: cannot link (3), no link component (0), then live host (1) or
        // host not found (2).
        if (!item.linkable()) return ConsoleMenu.LINK_NONE;
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(holder());
        if (link == null) return 0;
        return Handhelds.host(Compat.server(serverPlayer), link.linkId()) != null
                ? 1 : 2;
    }

    /** Flip the handheld's power, if it has a state. */
    void togglePower() {
        // Without a state there is nothing to flip.
        if (state() == null) return;
        HandheldItem.setPower(serverPlayer, holder(), !powered());
    }

    @Override
    protected void changed() {
        // A removed or different game breaks the link.
        ItemStack handheld = holder();
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(handheld);
        CartridgeContents game = HandheldItem.game(handheld);
        // A link with a removed cartridge, or with a game unequal to linkedGame, is broken.
        // Keeping the same game keeps the link.
        if (link != null && (game == null || !game.equals(linkedGame))) {
            Handhelds.unlink(Compat.server(serverPlayer), link, Component.translatable("cartridge_mod.link.unlinked"));
        }
        // Updated after the check, so the next change is compared with the current game.
        linkedGame = game;
        HandheldItem.changed(serverPlayer, handheld);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The card and link slots have fixed rules; every other slot is judged by the item's own
        // takes().
        return switch (slot) {
            case HandheldItem.CARD_SLOT -> MemoryCardItem.isCard(stack);
            case HandheldItem.LINK_SLOT -> item.linkable() && stack.is(CartridgeItems.LINK_CABLE.get());
            default -> item.takes(stack);
        };
    }

    /** Break this handheld's link, if it has one. */
    void unlink() {
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(holder());
        if (link != null) {
            Handhelds.unlink(Compat.server(serverPlayer), link, Component.translatable("cartridge_mod.link.unlinked"));
        }
    }

    /** The host running this handheld's game, looked up fresh each time. */
    private @Nullable GameHost host() {
        // The lookup is done fresh on each call, so a host that has gone away gives null instead
        // of a stale reference.
        HandheldState state = state();
        return state == null ? null : Handhelds.host(
                Compat.server(serverPlayer), state.id());
    }

    // Power and boot come from the item's state; the rest forwards to that host.

    @Override
    public GameKey gameKey() {
        HandheldState state = state();
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(holder());
        // The link id is preferred, so linked handhelds share one key; then the state id;
        // otherwise a fixed UUID built from two zeros.
        return GameKey.handheld(link != null ? link.linkId() : state != null ? state.id() : new UUID(0, 0));
    }

    @Override
    public boolean powered() {
        HandheldState state = state();
        return state != null && state.powered();
    }

    @Override
    public int bootId() {
        HandheldState state = state();
        // 0 when the item has no state yet.
        return state != null ? state.bootId() : 0;
    }

    @Override
    public void reboot() {
        GameHost host = host();
        // Without a live host, reboot does nothing.
        if (host != null) host.reboot();
    }

    @Override
    public ServerLevel serverLevel() {
        return Compat.level(serverPlayer);
    }

    @Override
    public Vec3 where() {
        // Proximity is measured from the player holding the handheld.
        return serverPlayer.position();
    }

    @Override
    public double reach() {
        GameHost host = host();
        // No host gives reach 0.
        return host != null ? host.reach() : 0;
    }

    @Override
    public @Nullable UUID holder(int port) {
        GameHost host = host();
        // Null when no host exists, which menuData index 5 treats as a free port.
        return host != null ? host.holder(port) : null;
    }

    @Override
    public int deviceWord() {
        return 0;   // a handheld has nothing to report here
    }

    @Override
    public @Nullable CartridgeContents contents() {
        // Read from the held stack on each call, not cached.
        return HandheldItem.game(holder());
    }

    @Override
    public ItemStack memoryCard() {
        // The card lives in the handheld's card slot, so saving and loading act on the item's
        // inventory.
        return getItem(HandheldItem.CARD_SLOT);
    }

    @Override
    public void setMemoryCard(ItemStack card) {
        setItem(HandheldItem.CARD_SLOT, card);
    }
}
