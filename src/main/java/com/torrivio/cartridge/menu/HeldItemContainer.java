/*
 * Turns the item in one player inventory slot into a container whose slots are that item's stored
 * contents. Each read and write first finds the live stack again through holder(), so the
 * container follows whatever is in the slot now and acts as empty once the expected item is gone.
 * items() reloads only when the state token from the components differs from the last one seen.
 * write() stores the list and then records the new token. Subclasses override changed() to react
 * after each write that lands.
 */
package com.torrivio.cartridge.menu;

import com.torrivio.cartridge.item.CartridgeComponents;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Exposes a component-backed held item's contents as a container. Reads use a cached list that is
 * reloaded from the held stack's components whenever their state changes; writes go back to them.
 */
public class HeldItemContainer implements Container {

  protected final Player player;
  public final int inventorySlot;

  private final int size;
  private final Predicate<ItemStack> isItem;

  private List<ItemStack> items;
  /**
   * Last contents-state token, compared with Objects.equals, so two nulls count as unchanged.
   */
  private Object seen;

  public HeldItemContainer(Player player, int inventorySlot, int size,
      Predicate<ItemStack> isItem) {
    this.player = player;
    this.inventorySlot = inventorySlot;
    this.size = size;
    this.isItem = isItem;
  }

  /** The live held stack, or empty when it is no longer the expected item (e.g. swapped out). */
  public ItemStack holder() {
    ItemStack stack = player.getInventory().getItem(inventorySlot);
    return isItem.test(stack) ? stack : ItemStack.EMPTY;
  }

  private List<ItemStack> items() {
    ItemStack holder = holder();
    Object now = CartridgeComponents.contentsState(holder);
    // The null check forces a load on the first read even if the token equals the initial null.
    if (items == null || !Objects.equals(now, seen)) {
      items = CartridgeComponents.contents(holder, size);
      seen = now;
    }
    return items;
  }

  private void write() {
    ItemStack holder = holder();
    if (holder.isEmpty())
      return; // don't resurrect contents onto nothing
    CartridgeComponents.setContents(holder, items());
    // Taking the token after setContents keeps the next items() call from treating this write as
    // an outside change and reloading.
    seen = CartridgeComponents.contentsState(holder);
    changed();
  }

  protected void changed() {}

  @Override
  public int getContainerSize() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    return items().stream().allMatch(ItemStack::isEmpty);
  }

  @Override
  public ItemStack getItem(int slot) {
    return items().get(slot);
  }

  @Override
  public ItemStack removeItem(int slot, int amount) {
    ItemStack stack = items().get(slot);
    if (stack.isEmpty() || amount <= 0)
      return ItemStack.EMPTY;
    // split removes up to amount from the cached stack in place, so the list already holds the
    // remainder that write() stores.
    ItemStack removed = stack.split(amount);
    write();
    return removed;
  }

  @Override
  public ItemStack removeItemNoUpdate(int slot) {
    ItemStack stack = items().get(slot);
    // The field is safe to use directly because items() just refreshed it.
    items.set(slot, ItemStack.EMPTY);
    write();
    return stack;
  }

  @Override
  public void setItem(int slot, ItemStack stack) {
    items().set(slot, stack);
    write();
  }

  @Override
  public int getMaxStackSize() {
    // Any code that honors the container's max stack size caps each slot at one item.
    return 1;
  }

  @Override
  public void setChanged() {
    write();
  }

  @Override
  public boolean stillValid(Player player) {
    // Valid only for the player who opened it, while the expected item is still in its slot and
    // that player is alive.
    return player == this.player && !holder().isEmpty() && player.isAlive();
  }

  @Override
  public void clearContent() {
    items().replaceAll(s -> ItemStack.EMPTY);
    write();
  }
}
