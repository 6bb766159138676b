package com.torrivio.cartridge.menu;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.MemoryCardItem;
import com.torrivio.cartridge.netplay.GameHost;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.NetSessions;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The console's screen: one cartridge slot, one memory-card slot.
 *  The handheld reuses it with a third, link-cable slot and its own container. */
public class ConsoleMenu extends HeldItemMenu {
    /**
     * Data layout: 0 power, 1–2 ports 0 and 1, 3 disk swap, 4 running, 5 may load, 6 handheld, 7
     * link state, 8–9 ports 2 and 3, 10 ports used, 11 control set, 12 flags.
     */
    public static final int DATA_COUNT = 13;
    public static final int FLAG_POWER_IN_GUI = 1;
    public static final int FLAG_BUILT_IN = 2;

    public static final int BUTTON_SWAP_DISK = 0;
    public static final int BUTTON_SAVE_CARD = 1;
    public static final int BUTTON_LOAD_CARD = 2;
    public static final int BUTTON_POWER = 3;
    public static final int BUTTON_UNLINK = 4;

    // The third (link) slot only exists on the handheld.
    public static final int LINK_X = 152;
    public static final int LINK_Y = 35;

    // Link state meaning the handheld cannot link at all.
    public static final int LINK_NONE = 3;

    public static final int SLOT_X = 26;
    public static final int SLOT_Y = 35;
    public static final int CARD_X = 26;
    public static final int CARD_Y = 80;
    public static final int INVENTORY_Y = 122;

    // What the last button did, so the screen can tell the player. RESULT_KEYS holds the
    // matching message key suffixes.
    public static final int RESULT_NONE = 0;
    public static final int RESULT_SAVING = 1;
    public static final int RESULT_SAVED = 2;
    public static final int RESULT_LOADED = 3;
    public static final int RESULT_NO_GAME = 4;
    public static final int RESULT_NO_CARD = 5;
    public static final int RESULT_EMPTY = 6;
    public static final int RESULT_OTHER_GAME = 7;
    public static final int RESULT_PLAYER_ONE = 8;
    public static final int RESULT_CORE = 9;
    public static final int RESULT_MISSING = 10;
    public static final int RESULT_CARD_GONE = 11;
    public static final int RESULT_FAILED = 12;

    /**
     * Indexed by RESULT_* code, so the order must match the constants. Index 0, RESULT_NONE, has
     * no message.
     */
    public static final String[] RESULT_KEYS = {"", "saving", "saved", "loaded", "no_game",
            "no_card", "empty", "other_game", "player_one", "core", "missing", "card_gone",
            "failed"};

    private final Container container;
    private final ContainerData data;
    private final DataSlot result = DataSlot.standalone();
    private int results;   // bumped per button so repeats re-send despite DataSlot dedup

    /** The console's menu on the client. */
    public ConsoleMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(2), new SimpleContainerData(DATA_COUNT));
    }

    /** The handheld's menu on the client: three slots. */
    public static ConsoleMenu handheld(int containerId, Inventory inventory) {
        return new ConsoleMenu(containerId, inventory, new SimpleContainer(3),
                new SimpleContainerData(DATA_COUNT), -1);
    }

    /** A menu that is not tied to a held item. */
    public ConsoleMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        this(containerId, inventory, container, data, -1);
    }

    public ConsoleMenu(int containerId, Inventory inventory, Container container, ContainerData data,
                       int heldSlot) {
        // The menu type follows the container size: three slots is the handheld, anything else the
        // console. A heldSlot of -1 ties the menu to no held item.
        super(container.getContainerSize() == 3 ? CartridgeMenus.HANDHELD.get()
                : CartridgeMenus.CONSOLE_8BIT.get(), containerId, heldSlot,
                container.getContainerSize());
        // Fails for a container with fewer than two slots.
        checkContainerSize(container, 2);
        checkContainerDataCount(data, DATA_COUNT);
        this.container = container;
        this.data = data;
        // Paired with stopOpen in removed().
        container.startOpen(inventory.player);

        addSlot(new Slot(container, 0, SLOT_X, SLOT_Y) {
            // The container gets a say too, not only the item type.
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ConsoleBlockEntity.isCartridge(stack) && this.container.canPlaceItem(0, stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addSlot(new Slot(container, 1, CARD_X, CARD_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return MemoryCardItem.isCard(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;   // a console holds one card
            }
        });
        // The link slot exists only for three-slot containers, so container slots are 0 to 2 and
        // come before the player inventory.
        if (container.getContainerSize() == 3) {
            addSlot(new Slot(container, 2, LINK_X, LINK_Y) {
                // Inactive where the handheld cannot link, so no cable goes in there.
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return linkable() && stack.is(CartridgeItems.LINK_CABLE.get());
                }

                @Override
                public boolean isActive() {
                    return linkable();
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // Player slots go after the container's, which quickMoveStack relies on when it counts
        // container slots.
        addInventory(inventory, INVENTORY_Y);
        addDataSlots(data);
        // The result is synced as its own slot after the DATA_COUNT entries.
        addDataSlot(result);
    }

    public int linkState() {
        return data.get(7);
    }

    public boolean linkable() {
        return handheld() && linkState() != LINK_NONE;
    }

    public boolean powered() {
        return data.get(0) != 0;
    }

    /** State of one port: ports 0 and 1 are data 1 and 2, later ports start at data 8. */
    public int portState(int port) {
        // Ports 2 and 3 map to 8 and 9, skipping indices 3 to 7, which hold other state.
        return data.get(port < 2 ? 1 + port : 6 + port);
    }

    /** How many ports the game uses. */
    public int ports() {
        return data.get(10);
    }

    public ControlSet controls() {
        return ControlSet.byIndex(data.get(11));
    }

    public boolean canSwapDisk() {
        return data.get(3) != 0;
    }

    public boolean running() {
        return data.get(4) != 0;
    }

    public boolean mayLoad() {
        return data.get(5) != 0;
    }

    /** Whether power can be switched from the GUI. */
    public boolean powerInGui() {
        return (data.get(12) & FLAG_POWER_IN_GUI) != 0;
    }

    /** Whether the controls are built in. */
    public boolean builtInControls() {
        return (data.get(12) & FLAG_BUILT_IN) != 0;
    }

    /** Whether this menu is the handheld's. */
    public boolean handheld() {
        return data.get(6) != 0;
    }

    public ItemStack memoryCard() {
        return slots.get(1).getItem();
    }

    /** What the last button press did — a {@code RESULT_*} the screen maps to a message. */
    public int result() {
        // Raw value: the low four bits are the RESULT_* code and the bits above are the press
        // counter.
        return result.get();
    }

    /** Count up so each press reaches the client; vanilla drops a DataSlot set to its
     *  current value, and "the same failure twice" must still tell the player. */
    private void setResult(int code) {
        // The 11-bit counter wraps at 2048. Codes must stay below 16, and the packed value fits in
        // 15 bits. Example: the third press giving RESULT_SAVED sets 2 | (3 << 4) = 50.
        results = (results + 1) & 0x7ff;
        result.set(code | (results << 4));
    }

    /** Route a command's outcome to the open menu of that game, if any. */
    public static void showResult(ServerPlayer player,
                                  GameKey game, int code) {
        // Only the player's open menu, and only when it shows the same game. Otherwise the result
        // is dropped.
        if (player.containerMenu instanceof ConsoleMenu menu
                && menu.container instanceof GameHost host && host.gameKey().equals(game)) {
            menu.setResult(code);
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Client menus hold a plain SimpleContainer, never a GameHost.
        if (!(container instanceof GameHost host) || !(player instanceof ServerPlayer actor)) {
            return false;   // only the server side with a real host acts on buttons
        }
        switch (id) {
            case BUTTON_SWAP_DISK -> {
                // Refused unless the host is a console that currently allows a swap.
                if (!(host instanceof ConsoleBlockEntity console && console.canSwapDisk())) return false;
                console.swapDisk();
            }
            case BUTTON_UNLINK -> {
                if (!(host instanceof HandheldContainer handheld)) return false;
                handheld.unlink();
            }
            // An unpowered host reports RESULT_NO_GAME without reaching NetSessions.
            case BUTTON_SAVE_CARD -> setResult(host.powered() ? NetSessions.saveCard(host, actor) : RESULT_NO_GAME);
            case BUTTON_LOAD_CARD -> setResult(host.powered() ? NetSessions.loadCard(host, actor) : RESULT_NO_GAME);
            case BUTTON_POWER -> {
                // The handheld can always toggle power from here, without a sound. A console can
                // toggle only if it allows power from the GUI.
                if (host instanceof HandheldContainer handheld) {
                    handheld.togglePower();
                } else if (host instanceof ConsoleBlockEntity console && console.powerInGui()) {
                    // Only when this console allows power from the GUI.
                    console.togglePower();
                    CartridgeSounds.play(console.getLevel(), console.getBlockPos(),
                            console.powered() ? CartridgeSounds.POWER_ON
                                    : CartridgeSounds.POWER_OFF, 0.7f);
                } else {
                    return false;
                }
            }
            // Unknown button ids are refused.
            default -> {
                return false;
            }
        }
        // Swap, unlink and power leave the result untouched, so the last message stays on screen.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The handheld's menu has a third slot, for the link cable.
        return quickMove(index, slots.size() - Inventory.INVENTORY_SIZE == 3
                ? List.of(ConsoleBlockEntity::isCartridge, MemoryCardItem::isCard,
                item -> item.is(CartridgeItems.LINK_CABLE.get()))
                : List.of(ConsoleBlockEntity::isCartridge, MemoryCardItem::isCard));
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        // The parent's close handling runs first, then the container is released.
        super.removed(player);
        container.stopOpen(player);
    }
}
