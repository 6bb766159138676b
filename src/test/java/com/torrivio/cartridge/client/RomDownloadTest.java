/*
 * Checks that a client whose ROM cache lacks a cart's game fetches it from the server when the
 * cart is played, and that a cart whose ROM the server lacks shows a missing mark and a
 * missing-ROM error. The ROM goes into the world's store before the world starts and is removed
 * from the client cache. Serverbound traffic is then decoded and recorded on its way out, so the
 * request and the acknowledgement can be found afterwards.
 */
package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.net.RomAckPayload;
import com.torrivio.cartridge.net.RomRequestPayload;
import com.torrivio.cartridge.rom.RomStore;
import com.torrivio.cartridge.rom.SnesTestRom;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J17: a client whose ROM cache lacks a cart's game fetches it from the server when the cart is played. */
class RomDownloadTest {
    /**
     * Compares resolved strings with the translated missing text, calling getTooltipLines with a
     * null player.
     */
    private static boolean marked(ItemStack cart) {
        String mark = Component.translatable("cartridge_mod.cartridge.missing").getString();
        return cart.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream()
                .anyMatch(c -> c.getString().equals(mark));
    }

    @Test
    void playingDownloadsTheRomAndAMissingOneShowsAsMissing() throws Exception {
        // The server has stored the game before this client joins; the client's cache (its own folder under the
        // game directory, apart from the world's store) has no copy.
        String world = "j17-" + UUID.randomUUID();
        byte[] rom = SnesTestRom.build();
        String sha1 = RomCache.sha1(rom);
        // The world does not exist yet, so the path is built under the boot directory's saves
        // folder, which the server's world path then points at.
        new RomStore(ModBoot.boot().resolve("saves").resolve(world).resolve("cartridge_mod")).putRom(sha1, rom);
        // Removing any cached copy means the play below has to download it.
        Files.deleteIfExists(RomCache.directory(ModBoot.boot()).resolve(sha1));
        try (PlaySetup s = PlaySetup.start(world)) {
            List<CustomPacketPayload> sent = new ArrayList<>();
            Consumer<byte[]> wire = PacketDistributor.toServer;
            // Each payload is decoded and recorded, then the original sender still gets the bytes,
            // so the traffic reaches the server unchanged.
            PacketDistributor.toServer = bytes -> {
                sent.add(NetworkRegistry.decode(bytes, PacketFlow.SERVERBOUND));
                wire.accept(bytes);
            };
            Path gameDir = s.mc.gameDirectory.toPath();
            ItemStack cart = CartridgeItem.create(new CartridgeContents("snes", sha1, "Fetched", UUID.randomUUID()));
            // A SHA-1-length id that neither store nor cache holds, so its tooltip carries the
            // mark.
            ItemStack lost = CartridgeItem.create(new CartridgeContents("snes", "ab".repeat(20), "Lost", UUID.randomUUID()));
            assertFalse(marked(cart));
            assertTrue(marked(lost));

            s.place(CartridgeBlocks.CONSOLE_16BIT.get(), 0);
            s.insert(cart);
            s.click(ConsolePart.POWER);
            s.awaitPlaying();
            // The downloaded bytes were stored in the client cache under their hash.
            assertArrayEquals(rom, RomCache.get(gameDir, sha1).orElseThrow());
            assertTrue(sent.contains(new RomRequestPayload(0, sha1)));
            // The acknowledgement names the hash and the ROM's full length.
            assertTrue(sent.contains(new RomAckPayload(sha1, rom.length)));

            // A cart whose ROM the server lacks: the TV says the game is missing.
            s.place(CartridgeBlocks.CONSOLE_16BIT.get(), 6);
            s.insert(lost);
            s.click(ConsolePart.POWER);
            // The server lacks this ROM, so the view ends in ERROR rather than PLAYING.
            assertTrue(s.tickUntil(() -> s.view() != null && s.view().state() == ConsoleView.State.ERROR, 10_000));
            assertEquals(Component.translatable("cartridge_mod.tv.rom_missing").getString(), s.view().message().getString());
        }
    }
}
