package com.torrivio.cartridge.menu;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A menu over a player's held item. While the menu is open its held slot is locked: the player
 * cannot move the item itself, only the items it stores. Each subclass decides which items its
 * container accepts, through one predicate per container slot.
 */
public abstract class HeldItemMenu extends AbstractContainerMenu {

  private final int heldSlot;
  /**
   * Container slots must be added before the inventory: quickMove treats indices below ownSlots as
   * the container and the rest as the player's.
   */
  private final int ownSlots;

  protected HeldItemMenu(@Nullable MenuType<?> type, int containerId, int heldSlot, int ownSlots) {
    super(type, containerId);
    this.heldSlot = heldSlot;
    this.ownSlots = ownSlots;
  }

  /** Adds the player inventory in the usual 18-pixel grid, the held slot locked. */
  protected void addInventory(Inventory inventory, int y) {
    // Main inventory is indices 9 to 35; row 1, col 2 is index 20 at x 44. The hotbar, indices 0
    // to 8, sits 58 pixels below y, a 4-pixel gap after three 18-pixel rows.
    for (int row = 0; row < 3; row++)
      for (int col = 0; col < 9; col++)
        addSlot(lockable(inventory, col + row * 9 + 9, 8 + col * 18, y + row * 18));
    for (int col = 0; col < 9; col++)
      addSlot(lockable(inventory, col, 8 + col * 18, y + 58));
  }

  private Slot lockable(Inventory inventory, int index, int x, int y) {
    return new Slot(inventory, index, x, y) {
      @Override
      public boolean mayPickup(Player player) {
        return getContainerSlot() != heldSlot;
      }

      @Override
      public boolean mayPlace(ItemStack stack) {
        return getContainerSlot() != heldSlot;
      }
    };
  }

  @Override
  public void clicked(int slotId, int button, ClickType clickType, Player player) {
    // A swap blocks both a key naming the held slot and a swap started on the held slot. A
    // negative heldSlot turns the lock off.
    if (clickType == ClickType.SWAP && heldSlot >= 0) {
      // slotId may lie outside the slot list, so it is range-checked before lookup.
      boolean onHeld = slotId >= 0 && slotId < slots.size()
          && slots.get(slotId).container instanceof Inventory
          && slots.get(slotId).getContainerSlot() == heldSlot;
      if (button == heldSlot || onHeld)
        return;
    }
    super.clicked(slotId, button, clickType, player);
  }

  /**
   * Quick-move from one of this menu's slots: items in the container move to the player inventory,
   * and items in the inventory move into the first container slot {@code takes} accepts that has
   * room for them.
   */
  protected ItemStack quickMove(int index,
      List<Predicate<ItemStack>> takes) {
    Slot slot = slots.get(index);
    if (!slot.hasItem())
      return ItemStack.EMPTY;
    ItemStack stack = slot.getItem();
    ItemStack original = stack.copy();

    if (index < ownSlots) {
      // Reverse order fills from the last slot, so the hotbar, added last, is tried first.
      if (!moveItemStackTo(stack, ownSlots, slots.size(), true))
        return ItemStack.EMPTY;
    } else {
      boolean moved = false;
      // Only the first accepting slot with room takes the stack; the loop stops once anything
      // moves.
      for (int own = 0; own < ownSlots && !moved; own++)
        if (takes.get(own).test(stack))
          moved = moveItemStackTo(stack, own, own + 1, false);
      if (!moved)
        return ItemStack.EMPTY;
    }

    // An emptied source is cleared through setByPlayer; a partial move only marks the slot
    // changed.
    if (stack.isEmpty())
      slot.setByPlayer(ItemStack.EMPTY);
    else
      slot.setChanged();
    return original;
  }
}
