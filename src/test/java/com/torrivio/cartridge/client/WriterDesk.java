package com.torrivio.cartridge.client;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.net.CartridgeNetwork;
import com.torrivio.cartridge.net.RomUploadStatusPayload;
import com.torrivio.cartridge.rom.RomStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * A single-player world with a Cartridge Writer in front of the player, its screen opened with an empty hand.
 * The native file dialog is the one thing a test cannot click: a picked file goes to the screen method the
 * dialog's callback calls. What the client sends to the server is kept in {@link #sent}.
 */
final class WriterDesk implements AutoCloseable {
    static final BlockPos AT = new BlockPos(0, 0, 1);
    final SinglePlayer game;
    final Minecraft mc;
    final Path files;
    final List<CustomPacketPayload> sent = new ArrayList<>();
    /** The upload answers the server sent back. */
    final List<RomUploadStatusPayload> replies = new ArrayList<>();
    private final Consumer<RomUploadStatusPayload> onStatus;

    /** The player carries {@code blanks} blank cartridges; the server stores {@code stored} before the player joins. */
    WriterDesk(String world, int blanks, byte[]... stored) {
        // A random suffix gives each run a fresh world folder, so ROMs and saves from earlier runs
        // are not there.
        world += "-" + UUID.randomUUID();
        try {
            // Writes straight into the store under saves/<world>/cartridge_mod, keyed by SHA-1, so
            // the server already has these ROMs when the player joins.
            for (byte[] rom : stored) new RomStore(ModBoot.boot().resolve("saves").resolve(world).resolve("cartridge_mod")).putRom(RomCache.sha1(rom), rom);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        game = SinglePlayer.start(ModBoot.boot(), world, "Player");
        mc = game.client;
        try {
            files = Files.createTempDirectory("writer-files");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Consumer<byte[]> wire = PacketDistributor.toServer;
        // Each outgoing packet is decoded into sent and then still handed to the original sender,
        // so the server receives it as usual.
        PacketDistributor.toServer = bytes -> {
            sent.add(NetworkRegistry.decode(bytes, PacketFlow.SERVERBOUND));
            wire.accept(bytes);
        };
        // The previous handler is kept both to forward each reply to it and to put it back in
        // close().
        onStatus = CartridgeNetwork.onUploadStatus;
        CartridgeNetwork.onUploadStatus = p -> {
            replies.add(p);
            onStatus.accept(p);
        };
        game.level().setBlockAndUpdate(AT, CartridgeBlocks.CARTRIDGE_WRITER.get().defaultBlockState());
        if (blanks > 0) game.player().getInventory().add(new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get(), blanks));
        // A tick first, so the client knows about the placed writer before it is clicked.
        game.tick(1);
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 0.5, 1), Direction.NORTH, AT, false));
        // Two ticks for the open request to reach the server and the menu screen to come back.
        game.tick(2);
    }

    WriterScreen screen() {
        // Fails with a ClassCastException if some other screen is open.
        return (WriterScreen) mc.screen;
    }

    Path world() {
        return game.server.getWorldPath(LevelResource.ROOT).resolve("cartridge_mod");
    }

    /** A cartridge of {@code rom}, as one burned earlier would be. */
    static ItemStack cart(byte[] rom, String system, String title) {
        return CartridgeItem.create(new CartridgeContents(system, RomCache.sha1(rom), title, UUID.randomUUID()));
    }

    static CartridgeContents contents(ItemStack stack) {
        return CartridgeComponents.CARTRIDGE.get(stack);
    }

    Path file(String name, byte[] data) throws IOException {
        return Files.write(files.resolve(name), data);
    }

    /** Shift-click on the first slot of the client's menu holding what {@code which} takes. */
    void shiftClick(Predicate<ItemStack> which) {
        for (Slot slot : screen().getMenu().slots) {
            // Empty slots are skipped, so the predicate is never given an empty stack.
            if (!slot.getItem().isEmpty() && which.test(slot.getItem())) {
                shiftClick(slot.index);
                return;
            }
        }
        throw new AssertionError("no such item in the writer's menu");
    }

    void shiftClick(int slot) {
        // Button 0 with QUICK_MOVE is a shift-click. slot is an index into the menu, not into the
        // player's inventory.
        mc.gameMode.handleInventoryMouseClick(screen().getMenu().containerId, slot, 0, ClickType.QUICK_MOVE, mc.player);
        game.tick(2);
    }

    /** The visible button showing {@code key}'s text. */
    Button button(String key) {
        // Matches on the translated label, so two visible buttons with the same text resolve to
        // the first one.
        String text = Component.translatable(key).getString();
        return (Button) mc.screen.children().stream()
                .filter(w -> w instanceof Button b && b.visible && b.getMessage().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
    }

    /** A left click in the middle of the button, then a round of ticks. */
    void press(String key) {
        click(key);
        game.tick(1);
    }

    void click(String key) {
        Button b = button(key);
        // mouseClicked returns false when no widget took the click, for example a button that is
        // not active.
        if (!mc.screen.mouseClicked(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0, 0))
            throw new AssertionError("button " + key + " took no click");
    }

    /** Files dragged from the desktop onto the window. */
    void drop(Path file) {
        mc.mouseHandler.onDrop(0L, List.of(file));
        game.tick(1);
    }

    /** What the native dialog's callback calls on the screen: the picked file (and, saving, the bytes). */
    void picked(String method, Object... args) {
        try {
            // Matched by name only, so args must fit that method's parameter types. setAccessible
            // lets the test call methods that are not public.
            Method m = Arrays.stream(WriterScreen.class.getDeclaredMethods()).filter(x -> x.getName().equals(method)).findFirst().orElseThrow();
            m.setAccessible(true);
            m.invoke(screen(), args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String status() {
        return screen().status().getString();
    }

    static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** Rounds of ticks until {@code done}, letting the file and network work on other threads run. */
    void until(BooleanSupplier done, String what) {
        // A 20-second deadline measured on nanoTime, which wall-clock changes do not affect.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what + "; status: " + status());
            game.tick(1);
            // A 2 ms pause between rounds leaves time for file reads and network threads to finish
            // their work.
            LockSupport.parkNanos(2_000_000);
        }
    }

    void untilStatus(String text) {
        until(() -> status().equals(text), text);
    }

    @Override
    public void close() {
        // Puts the original status handler back before the game stops.
        CartridgeNetwork.onUploadStatus = onStatus;
        game.stop();
    }
}
