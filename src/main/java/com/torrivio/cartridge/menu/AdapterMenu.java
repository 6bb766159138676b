/*
 * Shows one cartridge slot over the player inventory for a held adapter. The client constructor
 * backs it with a one-slot SimpleContainer and no held slot. The server constructor backs it with
 * a HeldItemContainer bound to the adapter's inventory slot. Both go through the private
 * constructor, so both sides build the same slot layout.
 */
package com.torrivio.cartridge.menu;

import com.torrivio.cartridge.item.PocketronAdapterItem;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The adapter's one-slot GUI: a cartridge-only slot above the player inventory. All the
 * container plumbing is {@link HeldItemMenu}'s.
 */
public class AdapterMenu extends HeldItemMenu {
    public static final int SLOT_X = 26;
    public static final int SLOT_Y = 35;
    public static final int INVENTORY_Y = 122;

    private final Container container;

    public AdapterMenu(int containerId, Inventory inventory) {        // client side
        // -1 marks that the client menu is not tied to a held inventory slot.
        this(containerId, inventory, new SimpleContainer(1), -1);
    }

    public AdapterMenu(int containerId, Inventory inventory, int adapterSlot) {
        this(containerId, inventory,
                new HeldItemContainer(inventory.player, adapterSlot, 1, PocketronAdapterItem::isAdapter),
                adapterSlot);
    }

    private AdapterMenu(int containerId, Inventory inventory, Container container, int adapterSlot) {
        super(CartridgeMenus.POCKETRON_ADAPTER.get(), containerId, adapterSlot, 1);
        this.container = container;

        // Added before the inventory, so the cartridge slot is menu index 0, which the
        // one-predicate list in quickMoveStack pairs with.
        addSlot(new Slot(container, 0, SLOT_X, SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return PocketronAdapterItem.fits(stack);
            }

            @Override
            public int getMaxStackSize() {
                // One cartridge at most, even for stackable input.
                return 1;
            }
        });
        addInventory(inventory, INVENTORY_Y);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMove(index, List.of(PocketronAdapterItem::fits));
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server this defers to HeldItemContainer, which is bound to the adapter's slot.
        return container.stillValid(player);
    }
}
