/*
 * Tests the Cartridge Writer's menu against a real block entity on a server with no client. Before
 * each test, openWriter starts a server in a fresh save folder, adds a player, places a writer at
 * AT and opens its menu by using an empty hand on it. Slot moves go straight to menu.clicked, and
 * the buttons go through the player's connection as container-button packets. The first test
 * covers which slot takes what and how Shift-clicks route items. The second covers copying onto a
 * blank, erasing, and the battery saves kept in SaveServer's store. The server is stopped after
 * each test.
 */
package com.torrivio.cartridge.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.save.SaveServer;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Cartridge Writer's menu over the real block entity: which slot takes what, and the copy/erase buttons. */
class WriterMenuTest {
    /**
     * The writer's block position, shared by the setup and the use that opens its menu.
     */
    private static final BlockPos AT = new BlockPos(0, 0, 2);
    /** Menu index of the first hotbar slot: two writer slots, then 27 inventory slots. */
    private static final int HOTBAR = 29;

    /**
     * This field and the next three are set fresh by openWriter before each test.
     */
    private MinecraftServer server;
    private ServerPlayer player;
    private CartridgeWriterBlockEntity writer;
    private WriterMenu menu;

    @BeforeEach
    void openWriter() throws Exception {
        // A random folder per test keeps one test's world and battery saves away from the other's.
        server = new MinecraftServer(ModBoot.boot().resolve("saves/writer-" + UUID.randomUUID()));
        server.start();
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ada"));
        server.getPlayerList().placeNewPlayer(player);
        server.overworld().setBlock(AT, CartridgeBlocks.CARTRIDGE_WRITER.get().defaultBlockState(), Block.UPDATE_ALL);
        // The cast only works because the block just placed at AT is a Cartridge Writer.
        writer = (CartridgeWriterBlockEntity) server.overworld().getBlockEntity(AT);
        // An empty hand on the writer opens its menu.
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(AT), Direction.UP, AT, false));
        // The cast relies on the use above having opened a WriterMenu, and it throws
        // ClassCastException if it did not.
        menu = (WriterMenu) player.containerMenu;
    }

    @AfterEach
    void stop() {
        server.stopServer();
    }

    /**
     * Each call gets a new random cartId, so two burned carts with the same title are still
     * different carts.
     */
    private static ItemStack burned(String title) {
        return CartridgeItem.create(new CartridgeContents("nes", "ab".repeat(20), title, UUID.randomUUID()));
    }

    private static ItemStack blanks(int count) {
        return new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get(), count);
    }

    /**
     * Inventory slot 0 is the first hotbar slot, which is menu index HOTBAR.
     */
    private void hold(ItemStack stack) {
        player.getInventory().setItem(0, stack);
    }

    private void press(int button) {
        // The button goes through the same packet handler a client's click reaches, rather than
        // through a direct menu call.
        player.connection.handleContainerButtonClick(new ServerboundContainerButtonClickPacket(menu.containerId, button));
    }

    @Test
    void slotsTakeOnlyTheirMedia() {
        assertSame(writer, menu.writer());
        // Slot 0, which `main()` reads, takes both blanks and burned carts. Slot 1, SOURCE, takes
        // only burned carts.
        assertTrue(menu.getSlot(0).mayPlace(blanks(1)));
        assertTrue(menu.getSlot(0).mayPlace(burned("A")));
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(CartridgeItems.CONTROLLER_8BIT.get())));
        assertTrue(menu.getSlot(1).mayPlace(burned("A")));
        assertFalse(menu.getSlot(1).mayPlace(blanks(1)));

        // Shift-click: one blank of a stack goes to MAIN, a burned cart then finds SOURCE, nothing fits a third time.
        hold(blanks(16));
        // Only one blank of the 16 moves, so MAIN holds 1 and the hotbar keeps 15.
        menu.clicked(HOTBAR, 0, ClickType.QUICK_MOVE, player);
        assertEquals(1, menu.main().getCount());
        assertEquals(15, player.getInventory().getItem(0).getCount());
        ItemStack cart = burned("Copy me");
        hold(cart.copy());
        menu.clicked(HOTBAR, 0, ClickType.QUICK_MOVE, player);
        // Compared by item and components because what moved is the copy put in the hotbar, not
        // `cart` itself.
        assertTrue(ItemStack.isSameItemSameComponents(cart, menu.source()));
        assertTrue(player.getInventory().getItem(0).isEmpty());
        hold(new ItemStack(CartridgeItems.CONTROLLER_8BIT.get()));
        menu.clicked(HOTBAR, 0, ClickType.QUICK_MOVE, player);
        // The controller fits neither slot, so it stays in the hotbar.
        assertFalse(player.getInventory().getItem(0).isEmpty());

        // The slots are the writer's: what the menu shows is what the block entity holds, and back out it goes.
        assertSame(writer.getItem(CartridgeWriterBlockEntity.SOURCE), menu.source());
        // A Shift-click on menu slot 1 moves the cart out, and the block entity's SOURCE slot
        // empties with it.
        menu.clicked(1, 0, ClickType.QUICK_MOVE, player);
        assertTrue(writer.getItem(CartridgeWriterBlockEntity.SOURCE).isEmpty());
    }

    @Test
    void copyMakesANewCartAndEraseBlanksIt() throws Exception {
        ItemStack source = burned("Zelda");
        // The custom name differs from the cart's title "Zelda", so the copy can be checked to
        // carry both.
        source.set(DataComponents.CUSTOM_NAME, Component.literal("My Zelda"));
        writer.setItem(CartridgeWriterBlockEntity.SOURCE, source);
        press(WriterMenu.BUTTON_ERASE);   // nothing burned in MAIN: nothing to erase
        assertTrue(menu.main().isEmpty());
        press(WriterMenu.BUTTON_COPY);    // no blank to copy onto
        assertTrue(menu.main().isEmpty());

        writer.setItem(CartridgeWriterBlockEntity.MAIN, blanks(1));
        // The copy keeps the hash, title and custom name but gets a new cartId, and the source
        // stays the same stack object in SOURCE.
        press(WriterMenu.BUTTON_COPY);
        CartridgeContents from = CartridgeComponents.CARTRIDGE.get(source);
        CartridgeContents copy = CartridgeComponents.CARTRIDGE.get(menu.main());
        assertEquals(from.romSha1(), copy.romSha1());
        assertEquals(from.title(), copy.title());
        assertNotEquals(from.cartId(), copy.cartId());
        assertEquals("My Zelda", menu.main().getHoverName().getString());
        assertSame(source, menu.source());

        // Erasing blanks the cart and deletes its battery save, and only its own.
        var store = SaveServer.store(server);
        // Gives both the copy and the source a battery save, so the erase below can be checked
        // against both.
        store.writeSram(copy.cartId(), new byte[] {1, 2, 3});
        store.writeSram(from.cartId(), new byte[] {4});
        press(WriterMenu.BUTTON_ERASE);
        assertTrue(CartridgeWriterBlockEntity.isBlank(menu.main()));
        assertFalse(Files.exists(store.sramFile(copy.cartId())));
        // Only the erased cart's save file is gone, and the source's save is still readable.
        assertTrue(store.readSram(from.cartId()).isPresent());
    }
}
