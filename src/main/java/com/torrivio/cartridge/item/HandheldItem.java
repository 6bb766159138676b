/*
 * Implements a portable console item. Its state (own id, power flag, boot id) is kept in a
 * HANDHELD data component, and its three slots (cartridge, memory card, link) in a contents
 * component. On the server, each inventory tick gives a new stack its state, moves it out of the
 * offhand unless offhandAllowed is set, and clears a link whose id Handhelds lists as dead. Using
 * the item opens the console menu on secondary use; otherwise it powers the handheld on if needed
 * and starts play through Handhelds. setPower and changed keep net sessions in step with power
 * changes.
 */
package com.torrivio.cartridge.item;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.menu.ConsoleMenu;
import com.torrivio.cartridge.menu.HandheldContainer;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.util.Compat;
import com.torrivio.cartridge.util.Use;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class HandheldItem extends Item {
    /**
     * Indices into the list from CartridgeComponents.contents; SLOTS is the size requested, so
     * every index must stay below it.
     */
    public static final int CART_SLOT = 0;
    public static final int CARD_SLOT = 1;
    public static final int LINK_SLOT = 2;
    public static final int SLOTS = 3;

    /**
     * Default body tints in RGB. NOT_DYEABLE marks a handheld whose tint layer 0 stays white.
     */
    public static final int DEFAULT_COLOR = 0x6B4FA8;
    public static final int ADVANCE_COLOR = 0x4A3F9A;
    public static final int ADVANCE_SP_COLOR = 0xB8BCC6;
    public static final int NOT_DYEABLE = -1;

    /**
     * Decides which game systems takes accepts and whether linkable returns true.
     */
    private final ConsoleKind kind;
    private final int defaultColor;

    /** Whether a handheld may stay in the offhand. */
    public static boolean offhandAllowed = false;

    public HandheldItem(Item.Properties properties, ConsoleKind kind, int defaultColor) {
        super(properties);
        this.kind = kind;
        this.defaultColor = defaultColor;
    }

    /** Tint 0 is the body dye; other layers and undyeable items stay untinted. */
    public static int tint(ItemStack stack, int tintIndex) {
        // Example: a POCKETRON_COLOR at tint index 0 returns its dye, with 0x6B4FA8 as the
        // default, made opaque. The original POCKETRON, or any index above 0, falls through to
        // opaque white.
        if (tintIndex == 0 && stack.getItem() instanceof HandheldItem item && item.defaultColor != NOT_DYEABLE) {
            return Compat.opaque(Compat.dye(stack, item.defaultColor));
        }
        return 0xFFFFFFFF;
    }

    public ConsoleKind kind() {
        return kind;
    }

    /** Only the original and color Pocketron can link. */
    public boolean linkable() {
        // The Advance kinds, the SP included, return false.
        return kind == ConsoleKind.POCKETRON || kind == ConsoleKind.POCKETRON_COLOR;
    }

    public static boolean isLinkable(ItemStack stack) {
        return stack.getItem() instanceof HandheldItem item && item.linkable();
    }

    public static boolean isHandheld(ItemStack stack) {
        return stack.getItem() instanceof HandheldItem;
    }

    @Nullable
    public static HandheldState state(ItemStack stack) {
        // Null for a stack that has not yet ticked or been used on the server; in this class, only
        // tick and onUse create the state.
        return CartridgeComponents.HANDHELD.get(stack);
    }

    public static ItemStack slot(ItemStack handheld, int slot) {
        // slot must be in 0 to SLOTS - 1.
        return CartridgeComponents.contents(handheld, SLOTS).get(slot);
    }

    /**
     * Read, replace one entry, write back: the change reaches the stack only through the final
     * setContents call.
     */
    static void setSlot(ItemStack handheld, int slot, ItemStack stack) {
        List<ItemStack> items = CartridgeComponents.contents(handheld, SLOTS);
        items.set(slot, stack);
        CartridgeComponents.setContents(handheld, items);
    }

    @Nullable
    public static CartridgeContents game(ItemStack handheld) {
        ItemStack cart = slot(handheld, CART_SLOT);
        // Only the cartridge item counts; any other item in the slot yields null, and so does a
        // cartridge with no data.
        return cart.is(CartridgeItems.CARTRIDGE.get()) ? CartridgeComponents.CARTRIDGE.get(cart) : null;
    }

    /** Moves a handheld out of the offhand: into a free slot, swapped with the main hand, or dropped. */
    private static void leaveOffhand(ServerPlayer player, ItemStack stack) {
        Inventory inventory = player.getInventory();
        // Clearing the offhand first keeps the stack from being in two places. If the inventory is
        // full and the main hand holds, say, a sword, the sword moves to the offhand and the
        // handheld to the selected slot. If the main hand holds another handheld, the stack is
        // dropped, because a swap would put a handheld back in the offhand.
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        int free = inventory.getFreeSlot();
        if (free >= 0) {
            inventory.setItem(free, stack);
        } else if (!isHandheld(player.getMainHandItem())) {
            player.setItemSlot(EquipmentSlot.OFFHAND, player.getMainHandItem());
            inventory.setItem(Compat.selectedSlot(inventory), stack);
        } else {
            Compat.drop(player, stack);
        }
        // Sends the moved stacks to the player's inventory menu.
        player.inventoryMenu.broadcastChanges();
        Compat.overlay(player, Component.translatable("cartridge_mod.handheld.no_offhand"));
    }

    /** Whether `cart` is a game this handheld's system can play. */
    public boolean takes(ItemStack cart) {
        // The same lookup as game, but for any stack: a stack without cartridge data is never
        // accepted.
        CartridgeContents contents = cart.is(CartridgeItems.CARTRIDGE.get())
                ? CartridgeComponents.CARTRIDGE.get(cart)
                : null;
        return contents != null && kind().takes(contents.system());
    }

    // ---- ticking ------------------------------------------------

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        tick(stack, level, entity);
    }

    private void tick(ItemStack stack, Level level, Entity entity) {
        // State and link upkeep run only on the server.
        if (level.isClientSide) {
            return;
        }
        if (!CartridgeComponents.HANDHELD.has(stack)) {
            // Starts unpowered with boot id 0; the random id keys this stack's net sessions.
            CartridgeComponents.HANDHELD.set(stack, new HandheldState(UUID.randomUUID(), false, 0));
        }
        // Handhelds are not kept in the offhand.
        if (entity instanceof ServerPlayer player && player.getOffhandItem() == stack && !offhandAllowed) {
            // The tick ends here; the dead-link check runs on a later tick.
            leaveOffhand(player, stack);
            return;
        }
        // Drop links the server has marked dead.
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(stack);
        if (link != null && entity instanceof ServerPlayer player
                && Handhelds.DEAD_LINKS.contains(link.linkId())) {
            // Only a link whose id is in DEAD_LINKS is cleared; a live link is left alone.
            Handhelds.clearLink(player, stack, link.linkId(),
                    Component.translatable("cartridge_mod.link.unlinked"));
        }
    }

    // ---- using --------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return onUse(level, player, hand).held(player.getItemInHand(hand), level);
    }

    private Use onUse(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; every state change is made on the server's stack.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
            return Use.SUCCESS;
        }
        HandheldState state = state(stack);
        // The same lazy setup as tick, for a stack used before it has ticked.
        if (state == null) {
            state = new HandheldState(UUID.randomUUID(), false, 0);
            CartridgeComponents.HANDHELD.set(stack, state);
        }
        if (player.isSecondaryUseActive()) {
            // The menu needs the held stack's inventory index: the selected hotbar slot for the
            // main hand, or Inventory.SLOT_OFFHAND for the offhand.
            int inventorySlot = hand == InteractionHand.MAIN_HAND ? Compat.selectedSlot(player.getInventory()) : Inventory.SLOT_OFFHAND;
            HandheldContainer container = new HandheldContainer(serverPlayer, inventorySlot, this);
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new ConsoleMenu(id, inventory, container, container.menuData(), inventorySlot),
                    stack.getHoverName()));
            return Use.CONSUME;
        }
        CartridgeContents game = game(stack);
        // With no game the power stays as it is, and only an overlay message is shown.
        if (game == null) {
            Compat.overlay(player, Component.translatable("cartridge_mod.handheld.no_cartridge"));
            return Use.CONSUME;
        }
        // Play uses state.id() read before setPower; this still matches, because withPower keeps
        // the id.
        if (!state.powered()) {
            setPower(serverPlayer, stack, true);
        }
        Handhelds.play(serverPlayer, hand, state.id());
        return Use.CONSUME;
    }

    // ---- power --------------------------------------------------

    /** Powering off while linked unlinks; powering on stamps a fresh nonzero boot id. */
    public static void setPower(ServerPlayer player, ItemStack stack, boolean on) {
        HandheldState state = state(stack);
        if (state == null) {
            return;
        }
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(stack);
        // Unlinking may rewrite the stack's components, so the state is read again before the new
        // one is built from it.
        if (!on && link != null) {
            Handhelds.unlink(Compat.server(player), link, Component.translatable("cartridge_mod.link.unlinked"));
            state = state(stack);
        }
        int boot;
        // Draws until the value is nonzero and differs from the stored boot id; for example, with
        // 42 stored, draws of 0 and then 42 are rejected and 7 is kept. When powering off, the old
        // boot id is kept and the drawn value goes unused.
        do {
            boot = player.getRandom().nextInt();
        } while (boot == 0 || boot == state.bootId());
        CartridgeComponents.HANDHELD.set(stack, state.withPower(on, on ? boot : state.bootId()));
        // The session keyed by this handheld's id is forgotten on both power-on and power-off.
        NetSessions.forget(Compat.level(player), GameKey.handheld(state.id()));
        CartridgeSounds.play(player.level(), player.blockPosition(),
                on ? CartridgeSounds.POWER_ON : CartridgeSounds.POWER_OFF, 0.5f);
        changed(player, stack);
    }

    /** Notifies the sessions of every hand holding this exact stack. */
    public static void changed(ServerPlayer player, ItemStack stack) {
        HandheldState state = state(stack);
        if (state == null) {
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            // Compares by identity: only hands holding this very stack object are notified, and an
            // equal copy is skipped.
            if (player.getItemInHand(hand) == stack) {
                NetSessions.changed(new Handhelds.Host(player, hand, state.id()));
            }
        }
    }

    // ---- flavor -------------------------------------------------

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip(stack, tooltip::add, flag);
    }

    private void tooltip(ItemStack stack, Consumer<Component> tooltip, TooltipFlag flag) {
        // The first line is the game title, or an empty-handheld message, in gray; ItemHelp.append
        // then adds its own lines.
        CartridgeContents game = game(stack);
        tooltip.accept((game == null ? Component.translatable("cartridge_mod.handheld.empty")
                : Component.literal(game.title())).withStyle(ChatFormatting.GRAY));
        ItemHelp.append(stack, tooltip);
    }
}
