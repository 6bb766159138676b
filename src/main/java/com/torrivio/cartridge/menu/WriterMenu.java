package com.torrivio.cartridge.menu;

import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Cartridge Writer's screen: the media being written (MAIN) and a burned cartridge to copy
 * from (SOURCE), above the player inventory. Button 0 copies, button 1 erases.
 */
public class WriterMenu extends HeldItemMenu {
    public static final int BUTTON_COPY = 0;
    public static final int BUTTON_ERASE = 1;

    public static final int MAIN_X = 20;
    public static final int SOURCE_X = 42;
    public static final int SLOT_Y = 27;
    public static final int INVENTORY_Y = 104;

    private final Container container;
    @Nullable
    private final CartridgeWriterBlockEntity writer;

    /** The writer's menu on the client. */
    public WriterMenu(int containerId, Inventory inventory) {
        // On the client, an empty two-slot container mirrors the writer's slots; their contents
        // arrive through the menu's slot sync.
        this(containerId, inventory, new SimpleContainer(2), null);
    }

    public WriterMenu(int containerId, Inventory inventory, CartridgeWriterBlockEntity writer) {
        // The block entity is both the container behind the slots and the target of the buttons.
        this(containerId, inventory, writer, writer);
    }

    private WriterMenu(int containerId, Inventory inventory, Container container,
                       @Nullable CartridgeWriterBlockEntity writer) {
        super(CartridgeMenus.CARTRIDGE_WRITER.get(), containerId, -1, 2);
        // This throws if the container has fewer than two slots, because MAIN and SOURCE index
        // into it.
        checkContainerSize(container, 2);
        this.container = container;
        this.writer = writer;

        addSlot(new Slot(container, CartridgeWriterBlockEntity.MAIN, MAIN_X, SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // MAIN accepts both blank and burned media; SOURCE, below, accepts only burned
                // ones.
                return CartridgeWriterBlockEntity.isBlank(stack) || CartridgeWriterBlockEntity.isBurned(stack);
            }

            @Override
            public int getMaxStackSize() {
                // Only one item fits at a time, so a stack of blanks cannot sit in the slot.
                return 1;
            }
        });
        addSlot(new Slot(container, CartridgeWriterBlockEntity.SOURCE, SOURCE_X, SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CartridgeWriterBlockEntity.isBurned(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addInventory(inventory, INVENTORY_Y);
    }

    /** The writer on the server; null on the client. */
    @Nullable
    public CartridgeWriterBlockEntity writer() {
        return writer;
    }

    /** The media in the MAIN slot, read from the slot so it works on the client too. */
    public ItemStack main() {
        // This indexes the menu's slots with the container index. That holds while MAIN and SOURCE
        // match the order in which their slots are added, ahead of the inventory.
        return slots.get(CartridgeWriterBlockEntity.MAIN).getItem();
    }

    /** The cartridge in the SOURCE slot. */
    public ItemStack source() {
        return slots.get(CartridgeWriterBlockEntity.SOURCE).getItem();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client has no writer, so it refuses every button; only the server acts on a click.
        if (writer == null) {
            return false;
        }
        return switch (id) {
            case BUTTON_COPY -> writer.copy();
            case BUTTON_ERASE -> writer.erase();
            // Unknown ids do nothing.
            default -> false;
        };
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Blanks and burned carts go to MAIN first; a burned cart finds SOURCE when MAIN is taken.
        return quickMove(index, List.of(
                stack -> CartridgeWriterBlockEntity.isBlank(stack) || CartridgeWriterBlockEntity.isBurned(stack),
                CartridgeWriterBlockEntity::isBurned));
    }

    @Override
    public boolean stillValid(Player player) {
        // The container decides range; the client's SimpleContainer always answers true.
        return container.stillValid(player);
    }
}
