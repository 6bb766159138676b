/*
 * Drives a scripted end-to-end run of the mod inside a live development client and records the
 * outcome. tick() is the only entry point: each call either counts down wait or runs one case of
 * run(), chosen by step. Each case does a small piece of work, sets how many ticks to pause and
 * moves step on, often by a jump rather than by one. Client-side cases read screens, console views
 * and frame pixels, while world changes go through server.execute into helpers such as build,
 * play, snes or adapter; those helpers share the static positions and carts with later cases.
 * Every check and failure goes to LOG, which write() saves to selftest-result.txt before the game
 * is stopped.
 */
package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.Console8BitBlock;
import com.torrivio.cartridge.block.DeviceBlock;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.block.DisplayMount;
import com.torrivio.cartridge.block.FlatscreenTvBlock;
import com.torrivio.cartridge.block.Screen;
import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.blockentity.TvBlockEntity;
import com.torrivio.cartridge.config.ControlSet;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.emu.SharedMemory;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.HandheldLink;
import com.torrivio.cartridge.item.HandheldState;
import com.torrivio.cartridge.item.Handhelds;
import com.torrivio.cartridge.item.PocketronAdapterItem;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.rom.GameBoyAdvanceTestRom;
import com.torrivio.cartridge.rom.GameBoyTestRom;
import com.torrivio.cartridge.rom.GenesisTestRom;
import com.torrivio.cartridge.rom.SnesTestRom;
import com.torrivio.cartridge.save.SaveServer;
import com.torrivio.cartridge.util.Compat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * Dev-only: drives the player-visible features of the mod by itself,
 * taking screenshots and writing the results to a file, then quits the
 * game. Runs only in a development environment, and only when a file
 * called {@code selftest} is in the game directory's cartridge_dev folder.
 */
final class DevSelfTest {

    /**
     * Name of the world handed to DevHooks.openTestWorld; the same name is used on every run.
     */
    private static final String WORLD = "cartridge-selftest";

    /**
     * Where the script is: -1 before the start checks, -2 once it is switched off or finished
     * (tick then returns at once), otherwise the run() case to execute next. Cases jump as well as
     * count up, so a full run goes 0 to 16, 100 to 102, 130, 131, 140, 141, 132, 133, 17 to 21,
     * 120 to 122, 150 to 182, 190 to 193, 183 to 188, 200 to 211, then optionally 212 to 218 and
     * 220 to 222, then 219, 110, 111 and finally 22.
     */
    private static int step = -1;
    /**
     * Ticks still to skip before run() is called again; tick decrements it once per call. Setting
     * wait = 20 therefore leaves 20 calls that do nothing before the next case runs.
     */
    private static int wait;
    /**
     * Poll counter for cases that wait on a condition. Each polling call does ++waited and
     * compares it with that case's limit, such as 200 for a burn or 600 for a console to start. A
     * case sets it back to 0 once its condition is met, so the next poll starts from zero.
     */
    private static int waited;
    /** Whether the loading screen was seen, while waiting for PLAYING. */
    private static boolean sawLoading;
    /**
     * Every result line in order, saved by write(). Checks inside server.execute tasks append here
     * from the server thread, which is why log and write are synchronized.
     */
    private static final List<String> LOG = new ArrayList<>();

    /**
     * The player's block position when build ran. Every other position is an offset from it, with
     * +z running from the player toward the consoles and the displays.
     */
    private static BlockPos base;
    /**
     * Set in build to base + (1, 0, 2). The click helper also treats this position specially when
     * it chooses a hit depth.
     */
    private static BlockPos consolePos;
    /**
     * Set in build to base + (0, 0, 3): the CRT that play() links to the first console.
     */
    private static BlockPos tvPos;
    /**
     * Set in build to base + (-1, 0, 2). writer() looks the entity up here, and click uses a depth
     * of 2/16 for this position.
     */
    private static BlockPos writerPos;
    /**
     * Set by displays() to base + (3, 1, 7): the space where the Large Flatscreen is placed before
     * setPlacedBy fills its other spaces.
     */
    private static BlockPos largePos;
    /**
     * Set by displays() to base + (-3, 2, 7): the top middle panel of the 3 x 2 wall, whose
     * columns run from x -4 to -2 and whose rows run from y 1 to 2.
     */
    private static BlockPos wallPos;
    /**
     * Set by snes() to base + (3, 0, 2); the field below holds its TV, one block further along +z.
     */
    private static BlockPos snesPos;
    private static BlockPos snesTvPos;
    /**
     * Set by vortex() to base + (-3, 0, 2), mirroring the 16-bit console on the other side; the
     * field below holds its TV.
     */
    private static BlockPos vortexPos;
    private static BlockPos vortexTvPos;
    /**
     * Set by adapter() to base + (-5, 0, 2): a 16-bit console that takes the Pocketron Adapter.
     * Its TV position stays local to adapter(), so only this position is kept.
     */
    private static BlockPos adapterPos;
    /**
     * Set by n64() to base + (5, 0, 2); the field below holds its TV, one block behind it.
     */
    private static BlockPos n64Pos;
    private static BlockPos n64TvPos;

    /** The burned Game Boy cart, reused by the later handheld and adapter steps. */
    private static ItemStack gameBoyCart = ItemStack.EMPTY;
    /** The burned Game Boy Advance cart, reused for the SP. */
    private static ItemStack advanceCart;
    /** The Pocketron's id, for finding its resume file. */
    private static UUID handheldId;
    /** Brightness of a screen before Start, to compare with after. */
    private static int light;

    /**
     * Never instantiated: all state is static and shared by every tick of the session.
     */
    private DevSelfTest() {
    }

    /**
     * The folder under the game directory that holds the selftest trigger file, the input ROM read
     * in case 1, the test ROMs and fake images the script writes, and the result file.
     */
    private static Path dir() {
        return Services.PLATFORM.gameDir().resolve("cartridge_dev");
    }

    /**
     * Called every client tick. Outside a development environment, or
     * without the {@code selftest} file, it switches itself off for good.
     */
    static void tick() {
        // Once step is -2, the test never runs again in this session, whether it was switched off,
        // failed or finished.
        if (step == -2) return;
        Minecraft mc = Minecraft.getInstance();
        if (step == -1) {
            // A missing development environment or trigger file sets step to -2, so neither is
            // looked at again.
            if (!Services.PLATFORM.isDevelopmentEnvironment()
                || !Files.exists(dir().resolve("selftest"))) {
                step = -2;
                return;
            }
            // Until the title screen shows, step stays -1, so the environment and file checks
            // above repeat on every tick until then.
            if (!(mc.screen instanceof TitleScreen)) return;
            step = 0;
            log("self-test starting on " + Services.PLATFORM.loaderName());
            // Keep running when the window loses focus.
            mc.options.pauseOnLostFocus = false;
            // Case 0 waits for the loaded world with no timeout of its own. In this file, only
            // this callback reports a world that does not open.
            DevHooks.openTestWorld(mc, WORLD, () -> fail("could not open world"));
            return;
        }
        // A countdown set by the previous case. run() is not entered while it lasts, so a case
        // sees the world as it is wait ticks after it was scheduled.
        if (wait > 0) {
            wait--;
            return;
        }
        // An exception from a client-side case ends the test through fail, for example a
        // ClassCastException when mc.screen is not a WriterScreen, or an IOException reading a
        // file. Code inside server.execute runs later on the server thread, so its exceptions
        // never reach this catch.
        try {
            run(mc);
        } catch (Exception e) {
            fail(e.toString());
            Cartridge.LOGGER.error("self-test failed", e);
        }
    }

    /**
     * Runs the case for the current step once per tick that is not spent waiting. The integrated
     * server is null until a world is open; only case 0 tests for that, and later cases use it
     * directly.
     */
    private static void run(Minecraft mc) throws Exception {
        MinecraftServer server = mc.getSingleplayerServer();
        switch (step) {
            case 0 -> {
                // Wait until the world is actually loaded.
                if (mc.player == null || server == null || mc.screen != null) return;
                // Gives the freshly shown world 40 ticks before case 1 builds around the player.
                wait = 40;
                step++;
            }
            case 1 -> {
                // Build a little setup: a console, a TV, a Writer.
                UUID id = mc.player.getUUID();
                // The hash of the input ROM is the name under which both the server store and the
                // client cache keep it, and later cases look files up by it. If the file is
                // missing, readAllBytes throws and the test ends here.
                romSha1 = RomCache.sha1(Files.readAllBytes(dir().resolve("selftest.nes")));
                // build changes the world and the Writer's inventory, so it runs on the server
                // thread. It also opens the Writer screen that case 2 waits for.
                server.execute(() -> build(server, id));
                wait = 20;
                step++;
            }
            case 2 -> {
                // Burn a game onto the Writer's blank through its screen.
                if (!(mc.screen instanceof WriterScreen screen)) {
                    // Polls for the Writer screen and gives up after more than 100 calls.
                    if (++waited > 100) fail("the Writer screen didn't open");
                    return;
                }
                waited = 0;
                // With a blank in slot 0, the Writer must offer BURN before a file is picked.
                check("Writer offers burning", screen.mode() == WriterScreen.Mode.BURN);
                screen.pickGame(dir().resolve("selftest.nes"));
                wait = 10;
                step++;
            }
            case 3 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                shot(mc, "1-writer-file");
                // burn() starts the upload; case 4 polls until it ends.
                screen.burn();
                step++;
            }
            case 4 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                // The burn counts as running while the screen is uploading or still offers
                // burning. More than 200 polls of either ends the test with the screen's last
                // status text.
                if (screen.uploading() || screen.mode() == WriterScreen.Mode.BURN) {
                    if (++waited > 200) fail("timed out burning: " + screen.status().getString());
                    return;
                }
                waited = 0;
                log("Writer says: " + screen.status().getString());
                // After a successful burn, slot 0 holds a burned cart, so the screen must offer
                // ERASE.
                check("burned onto the cart", screen.mode() == WriterScreen.Mode.ERASE);
                // The server keeps ROMs under cartridge_mod/roms in the world folder, each named
                // by the hash computed in case 1.
                Path stored = server.getWorldPath(LevelResource.ROOT)
                    .resolve("cartridge_mod").resolve("roms").resolve(romSha1);
                check("ROM stored on the server", Files.isRegularFile(stored));
                shot(mc, "2-writer-burned");
                // Move the burned cart to slot 1 and put a fresh blank in slot 0.
                server.execute(() -> {
                    CartridgeWriterBlockEntity writer = writer(server);
                    // removeItemNoUpdate empties slot 0 before the cart moves to slot 1.
                    ItemStack burned = writer.removeItemNoUpdate(0);
                    CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(burned);
                    // Kept so case 6 can compare the copy's ID with it and look up the original's
                    // save.
                    firstCartId = contents.cartId();
                    check("cart holds the ROM's hash", romSha1.equals(contents.romSha1()));
                    check("cart named after the file", "selftest".equals(contents.title()));
                    // Give the original a save, so the copy can be checked for not taking it.
                    try {
                        // Three bytes are enough, because case 6 only tests whether a save exists
                        // for each ID.
                        SaveServer.store(server).writeSram(firstCartId, new byte[]{1, 2, 3});
                    } catch (IOException e) {
                        fail("couldn't write a save: " + e);
                    }
                    ItemStack adapter = new ItemStack(CartridgeItems.POCKETRON_ADAPTER.get());
                    // The adapter item must be refused by both slots.
                    check("the Writer doesn't take the Pocketron Adapter",
                        !writer.canPlaceItem(0, adapter) && !writer.canPlaceItem(1, adapter));
                    writer.setItem(1, burned);
                    writer.setItem(0, new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
                });
                wait = 10;
                step++;
            }
            case 5 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                // Slot 0 now holds a blank and slot 1 a burned cart, which should switch the
                // screen to COPY.
                check("Writer offers copying", screen.mode() == WriterScreen.Mode.COPY);
                // Button 0 is copy, button 1 is erase.
                mc.gameMode.handleInventoryButtonClick(
                    screen.getMenu().containerId, 0);
                wait = 10;
                step++;
            }
            case 6 -> {
                // The checks run on the server thread against Writer slot 0, where the copy lands.
                // Each check guards copy != null, so a missing copy logs FAIL lines instead of
                // throwing.
                server.execute(() -> {
                    CartridgeContents copy = CartridgeComponents.CARTRIDGE.get(
                        writer(server).getItem(0));
                    check("copy holds the same game", copy != null
                        && romSha1.equals(copy.romSha1()));
                    check("copy has its own ID", copy != null
                        && !copy.cartId().equals(firstCartId));
                    // Passes only if the copy's ID has no save while the original still has the
                    // bytes written in case 4.
                    check("copy starts without the original's save",
                        copy != null
                        && SaveServer.store(server).readSram(copy.cartId()).isEmpty()
                        && SaveServer.store(server).readSram(firstCartId).isPresent());
                    // Removes the save written in case 4 once the comparison is done.
                    SaveServer.store(server).deleteSram(firstCartId);
                });
                // Erase the copy.
                WriterScreen screen = (WriterScreen) mc.screen;
                mc.gameMode.handleInventoryButtonClick(
                    screen.getMenu().containerId, 1);
                wait = 10;
                step++;
            }
            case 7 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                // isBlank is tested on the menu's main stack, which is the client's view of Writer
                // slot 0.
                check("erased back to a blank",
                    CartridgeWriterBlockEntity.isBlank(
                        screen.getMenu().main()));
                // A fake .fds image: burning it needs the disk system BIOS.
                Path fds = dir().resolve("selftest-fake.fds");
                // Builds a file of 16 + 65500 = 65516 bytes: a 16-byte header whose first five
                // bytes are set and whose rest is zero, then one side whose first byte is 1, whose
                // next 14 bytes hold a fixed marker and whose remainder is zero.
                byte[] side = new byte[65500];
                side[0] = 1;
                System.arraycopy("*NINTENDO-HVC*".getBytes(), 0, side, 1, 14);
                byte[] image = new byte[16 + side.length];
                System.arraycopy(new byte[]{'F', 'D', 'S', 0x1A, 1}, 0, image, 0, 5);
                System.arraycopy(side, 0, image, 16, side.length);
                // Written into cartridge_dev so pickGame reads it like a user's file; case 10
                // deletes it again.
                Files.write(fds, image);
                screen.pickGame(fds);
                wait = 10;
                step++;
            }
            case 8 -> {
                ((WriterScreen) mc.screen).burn();
                // Gives the server 20 ticks to answer the burn before case 9 reads needsBios.
                wait = 20;
                step++;
            }
            case 9 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                check("server asks for the BIOS", screen.needsBios());
                shot(mc, "3-writer-needs-bios");
                Path fakeBios = dir().resolve("selftest-fake-disksys.rom");
                // 8192 bytes, all zero, which case 10 expects the server to refuse.
                Files.write(fakeBios, new byte[8192]);
                screen.pickBios(fakeBios);
                wait = 10;
                step++;
            }
            case 10 -> {
                // A zero-filled BIOS must be refused, and the screen must say so.
                WriterScreen screen = (WriterScreen) mc.screen;
                // A refusal shows as three things together: the upload has finished, a BIOS is
                // still asked for, and the status text mentions BIOS.
                check("a wrong BIOS is refused", !screen.uploading()
                    && screen.needsBios()
                    && screen.status().getString().contains("BIOS"));
                // Both temporary files are removed so they do not stay in cartridge_dev after this
                // run.
                Files.deleteIfExists(dir().resolve("selftest-fake.fds"));
                Files.deleteIfExists(dir().resolve("selftest-fake-disksys.rom"));
                // Closes the Writer screen; the server task below then calls the Writer entity's
                // copy().
                mc.player.closeContainer();
                server.execute(() -> {
                    writer(server).copy();
                });
                // Aims half a block north of the Writer's centre and slightly up, which is the
                // front face it was placed facing, for the socket screenshot.
                lookAt(mc, Vec3.atCenterOf(writerPos).add(0, 0.1, -0.5));
                wait = 10;
                step++;
            }
            case 11 -> {
                shot(mc, "4-writer-socket");
                // Empty the client cache, so the console has to download the ROM.
                Files.deleteIfExists(RomCache.directory(Services.PLATFORM.gameDir()).resolve(romSha1));
                UUID id = mc.player.getUUID();
                // play() links the TV, plugs a pad into port 1, inserts the burned cart from
                // Writer slot 1, powers on and takes port 1.
                server.execute(() -> play(server, id));
                lookAt(mc, Vec3.atCenterOf(tvPos).add(0, 0, -0.3));
                // Only 2 ticks, so case 12 checks play mode right after the port is taken.
                wait = 2;
                step++;
            }
            case 12 -> {
                check("play mode entered", PlayMode.isPlaying(consolePos));
                step++;
            }
            case 13 -> {
                // The cart is not on this machine yet, so the screen should
                // show the download before the game plays.
                ConsoleView view = ClientConsoles.view(consolePos);
                // Seeing LOADING at any poll is remembered; it changes only the log line, not any
                // check.
                if (view != null && view.state() == ConsoleView.State.LOADING) sawLoading = true;
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("console error: " + view.message().getString());
                    return;
                }
                // Up to 1800 polls of one tick each, the longest wait in the script, to cover both
                // the download and the start of the emulator.
                if (view == null || view.state() != ConsoleView.State.PLAYING) {
                    if (++waited > 1800) {
                        fail("timed out waiting for PLAYING, state "
                                + (view == null ? null : view.state()));
                    }
                    return;
                }
                log("PLAYING after " + waited + " ticks"
                    + (sawLoading ? " (saw the download screen)" : ""));
                // The download must have left the ROM in the client cache under its hash.
                check("ROM downloaded into the client cache",
                    RomCache.get(Services.PLATFORM.gameDir(), romSha1).isPresent());
                wait = 60;
                step++;
            }
            case 14 -> {
                shot(mc, "5-tv");
                // Start.
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 1);
                wait = 4;
                step++;
            }
            case 15 -> {
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 0);
                wait = 60;
                step++;
            }
            case 16 -> {
                shot(mc, "6-after-start");
                audioLog(mc, "playing");
                // Escape leaves play mode.
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                wait = 60;
                step = 100;
            }
            case 17 -> {
                // The big view, then pull the cart out while it plays.
                shot(mc, "7-big-view");
                PlayMode.onKey(GLFW.GLFW_KEY_F, 0, 1);
                server.execute(() -> {
                    ConsoleBlockEntity console = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(consolePos);
                    // Takes the cart out of console slot 0 while the game runs. The client view
                    // should glitch within 4 ticks and go black 40 ticks after that.
                    console.removeItem(0, 1);
                });
                wait = 4;
                step++;
            }
            case 18 -> {
                ConsoleView view = ClientConsoles.view(consolePos);
                check("glitch after pulling the cart",
                    view != null && view.state() == ConsoleView.State.GLITCH);
                wait = 40;
                step++;
            }
            case 19 -> {
                ConsoleView view = ClientConsoles.view(consolePos);
                check("black after the glitch",
                    view != null && view.state() == ConsoleView.State.BLACK);
                // Escape again, so case 20 can check that play mode ended with the console black.
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                wait = 10;
                step++;
            }
            case 20 -> {
                check("left play mode", !PlayMode.isPlaying(consolePos));
                server.execute(() -> {
                    ConsoleBlockEntity console = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(consolePos);
                    // No player may still hold port 1 once play mode is left. This check runs on
                    // the server thread and is logged whenever that task gets to run.
                    check("server released the pad", console.holder(0) == null);
                });
                wait = 10;
                step++;
            }
            case 21 -> {
                // Delete the server's copy of the ROM and open the Writer again,
                // so it offers a restore.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    try {
                        // Deleting the stored ROM makes the cart's game missing on the server,
                        // which case 120 expects both the Writer and the tooltip to report.
                        Files.deleteIfExists(server.getWorldPath(LevelResource.ROOT).resolve("cartridge_mod").resolve("roms").resolve(romSha1));
                    } catch (IOException e) {
                        fail("delete: " + e);
                    }
                    writer(server).setChanged();
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    // Opens the Writer again by using an empty hand on its front.
                    hold(serverPlayer, ItemStack.EMPTY);
                    click(serverPlayer, server.overworld(), writerPos, 8, 3, Direction.NORTH);
                });
                wait = 20;
                // Jumps to the restore cases, 120 to 122.
                step = 120;
            }
            case 22 -> {
                // The end: write the result and quit the game.
                log(LOG.stream().anyMatch(l -> l.startsWith("FAIL")) ? "RESULT: FAILED" : "RESULT: PASSED");
                write();
                // Sets -2 before stop(), so no later tick runs a case.
                step = -2;
                mc.stop();
            }
            case 100 -> {
                // Nobody holds a pad, so the console is paused.
                check("paused with nobody holding a pad",
                    ClientConsoles.view(consolePos).paused());
                audioLog(mc, "paused");
                // Take the pad again.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    hold(serverPlayer, ItemStack.EMPTY);
                    // Uses an empty hand on the same front point, 4.25/16 across and 0.75/16 up,
                    // that play() used to take port 1.
                    click(serverPlayer, server.overworld(), consolePos, 4.25, 0.75, Direction.NORTH);
                });
                wait = 20;
                step++;
            }
            case 101 -> {
                audioLog(mc, "1 s after taking the pad again");
                wait = 40;
                step++;
            }
            case 102 -> {
                ConsoleInstance instance = ClientConsoles.view(consolePos).instance();
                // The restart count is read before the audio line is logged, and it is logged
                // afterwards.
                int before = instance.audio().plays;
                audioLog(mc, "3 s after taking the pad again");
                check("playing again after the pause",
                    PlayMode.isPlaying(consolePos)
                    && !ClientConsoles.view(consolePos).paused());
                // The audio state must equal one fixed value for this check to pass.
                check("audio playing after the pause",
                    instance.audio().lastState == 0x1012);
                log("audio restarts so far: " + before);
                UUID id = mc.player.getUUID();
                // displays() builds the screens and links them to this console while it plays;
                // case 130 then checks them from the client.
                server.execute(() -> displays(server, id));
                wait = 40;
                step = 130;
            }
            case 110 -> {
                // Reached from 219, which opened the config screen with no parent.
                shot(mc, "9-config");
                check("config screen open", mc.screen != null);
                // Replaces the screen with the config screen for the Pixelon 64 control set, for
                // the controls screenshot.
                mc.setScreen(CartridgeConfigScreen.create(null, ControlSet.PIXELON_64));
                wait = 20;
                step++;
            }
            case 111 -> {
                shot(mc, "10-controls");
                mc.setScreen(null);
                // Jumps to the final case.
                step = 22;
            }
            case 120 -> {
                // The server lost the game file, so the Writer offers a restore.
                if (!(mc.screen instanceof WriterScreen screen)) {
                    fail("the Writer didn't open for the restore");
                    return;
                }
                check("Writer offers a restore", screen.mode() == WriterScreen.Mode.RESTORE);
                ItemStack cart = screen.getMenu().main();
                // The cart's tooltip, as the client builds it, must mention that the game is
                // missing.
                List<Component> lines = cart.getTooltipLines(Item.TooltipContext.EMPTY, mc.player, TooltipFlag.NORMAL);
                check("tooltip says the game is missing", lines.stream().anyMatch(l -> l.getString().contains("missing")));
                shot(mc, "8-writer-restore");
                // pickRestore sends the local file to put the game back on the server; case 121
                // waits for the upload.
                screen.pickRestore(dir().resolve("selftest.nes"));
                wait = 10;
                step++;
            }
            case 121 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                // Only the upload is polled here, up to 200 calls.
                if (screen.uploading()) {
                    if (++waited > 200) fail("timed out restoring");
                    return;
                }
                waited = 0;
                log("Writer says: " + screen.status().getString());
                // The restored file must be back at the same hash-named path that case 21 deleted.
                Path stored = server.getWorldPath(LevelResource.ROOT)
                    .resolve("cartridge_mod").resolve("roms").resolve(romSha1);
                check("game file restored on the server", Files.isRegularFile(stored));
                wait = 5;
                step++;
            }
            case 122 -> {
                // After the restore the cart counts as burned again, so the Writer must offer
                // ERASE.
                check("Writer back to normal after the restore",
                    ((WriterScreen) mc.screen).mode() == WriterScreen.Mode.ERASE);
                // Next: a SNES game, burned onto a fresh blank.
                Files.write(dir().resolve("selftest.sfc"), SnesTestRom.build());
                // Overwrites Writer slot 0 with a blank while the screen stays open, so case 150
                // finds BURN mode.
                server.execute(() -> writer(server).setItem(0,
                    new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get())));
                wait = 10;
                step = 150;
            }
            case 130 -> {
                // The displays: a 3 x 2 wall of panels.
                lookAt(mc, Vec3.atCenterOf(base).add(0, 1.2, 7));
                Screen wall = DisplayBlock.screenAt(mc.level, wallPos);
                // The wall must form one screen with no problem. Its expected size of 2.9375 by
                // 1.9375 is one sixteenth of a block short of 3 by 2 in each direction, and it is
                // compared within 1e-6.
                check("wall is one 3 x 2 screen", wall != null && wall.problem() == null
                    && Math.abs(wall.width() - 2.9375) < 1e-6
                    && Math.abs(wall.height() - 1.9375) < 1e-6);
                wait = 5;
                step++;
            }
            case 131 -> {
                shot(mc, "11-displays");
                // Aims at the centre the client computes for the wall's screen, so case 140 can
                // test the Blaster's aim from there.
                lookAt(mc, DisplayBlock.screenAt(mc.level, wallPos).center());
                wait = 2;
                // Jumps to the aim checks at 140 and 141 before the hole is knocked in.
                step = 140;
            }
            case 132 -> {
                // The wall has a hole now, and its screen should say so.
                Screen wall = DisplayBlock.screenAt(mc.level, wallPos);
                // problem() must be non-null now that case 141 has removed one panel.
                check("a wall with a hole says so", wall != null && wall.problem() != null);
                lookAt(mc, Vec3.atCenterOf(base).add(0, 1.2, 7));
                server.execute(() -> {
                    ServerLevel level = server.overworld();
                    // The panel east of wallPos, the top right one, must still be lit despite the
                    // hole.
                    check("the wall stays lit", level.getBlockState(wallPos
                        .relative(Direction.EAST)).getValue(DisplayBlock.LIT));
                    // Breaking one block of the Large Flatscreen removes the whole of it.
                    level.removeBlock(largePos.above(), false);
                    check("Large Flatscreen removed whole",
                        level.getBlockState(largePos).isAir()
                            && level.getBlockState(largePos.relative(Direction.EAST).above()).isAir());
                });
                wait = 5;
                step++;
            }
            case 133 -> {
                shot(mc, "12-wall-hole");
                lookAt(mc, Vec3.atCenterOf(tvPos).add(0, 0, -0.3));
                // Opens the big view; case 17 takes its screenshot and presses F again.
                PlayMode.onKey(GLFW.GLFW_KEY_F, 0, 1);
                wait = 10;
                step = 17;
            }
            case 140 -> {
                // With only the wall in the list, aim must return a hit for the direction case 131
                // set.
                check("the Blaster aims at the wall",
                    LightGunAim.aim(List.of(wallPos), 16.0) != null);
                lookAt(mc, DisplayBlock.screenAt(mc.level, largePos).center());
                wait = 2;
                step++;
            }
            case 141 -> {
                // Same test for the Large Flatscreen, after the camera turned to its centre in
                // case 140.
                check("the Blaster aims at the Large Flatscreen",
                    LightGunAim.aim(List.of(largePos), 16.0) != null);
                // Knock a hole into the wall.
                server.execute(() -> server.overworld().removeBlock(
                    wallPos.below(), false));
                wait = 10;
                // Jumps back to 132 to check the hole.
                step = 132;
            }
            case 150 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                // The Writer screen from the restore is still open, now holding the blank that
                // case 122 put in.
                check("Writer offers burning a blank again",
                    screen.mode() == WriterScreen.Mode.BURN);
                screen.pickGame(dir().resolve("selftest.sfc"));
                wait = 10;
                step++;
            }
            case 151 -> {
                ((WriterScreen) mc.screen).burn();
                step++;
            }
            case 152 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                // Same end test as case 4: not uploading and no longer in BURN mode, within 200
                // polls.
                if (screen.uploading() || screen.mode() == WriterScreen.Mode.BURN) {
                    if (++waited > 200) fail("timed out burning the SNES game: "
                        + screen.status().getString());
                    return;
                }
                waited = 0;
                log("Writer says: " + screen.status().getString());
                // The burned cart must carry the 16-bit system tag. A missing component fails the
                // check rather than throwing.
                CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(screen.getMenu().main());
                check("SNES game burned as a Super Pixelon cart",
                    contents != null && "snes".equals(contents.system()));
                shot(mc, "13-writer-snes");
                mc.player.closeContainer();

                UUID id = mc.player.getUUID();
                // snes() builds the 16-bit console and plays the new cart, which it takes from
                // Writer slot 0.
                server.execute(() -> snes(server, id));
                wait = 10;
                step++;
            }
            case 153 -> {
                ConsoleView view = ClientConsoles.view(snesPos);
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("Super Pixelon error: " + view.message().getString());
                    return;
                }
                // PLAYING alone is not enough: centre() reads pixels through the instance's shared
                // memory, so the poll also waits for that memory to exist, up to 600 calls.
                if (view == null || view.state() != ConsoleView.State.PLAYING
                    || view.instance() == null || view.instance().sharedMemory() == null) {
                    if (++waited > 600) fail("timed out waiting for the Super Pixelon, state "
                        + (view == null ? null : view.state()));
                    return;
                }
                waited = 0;
                check("playing the Super Pixelon", PlayMode.isPlaying(snesPos));
                lookAt(mc, Vec3.atCenterOf(snesTvPos).add(0, 0, -0.3));
                wait = 30;
                step++;
            }
            case 154 -> {
                // The test ROM shows red, and green while Start is pressed.
                int[] rgb = centre(snesPos);
                check("Super Pixelon shows red", rgb[0] > 200 && rgb[1] < 60);
                shot(mc, "14-snes-red");
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 1);
                wait = 4;
                step++;
            }
            case 155 -> {
                // Releases Start 4 ticks after the press.
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 0);
                wait = 30;
                step++;
            }
            case 156 -> {
                int[] rgb = centre(snesPos);
                // Green means channel 1 above 200 and channel 0 below 60, read 30 ticks after
                // Start was released.
                check("Start turned it green", rgb[1] > 200 && rgb[0] < 60);
                shot(mc, "15-snes-green");
                // A mouse in port 2 is refused.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    hold(serverPlayer, new ItemStack(CartridgeItems.MOUSE_16BIT.get()));
                    // Uses the mouse at 10.25/16 across the front. Refusal means port index 1 has
                    // neither mouse nor pad and the mouse is still in the player's hand.
                    clickAt(serverPlayer, server.overworld(), snesPos, 10.25, 1.1, 3.0, Direction.NORTH);
                    ConsoleBlockEntity snes = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(snesPos);
                    check("mouse refused by port 2",
                        !snes.hasMouse(1) && snes.padItem(1).isEmpty()
                            && serverPlayer.getMainHandItem().is(CartridgeItems.MOUSE_16BIT.get()));
                    // Empties the hand again after the check.
                    hold(serverPlayer, ItemStack.EMPTY);
                });
                wait = 40;
                step++;
            }
            case 157 -> {
                ConsoleView view = ClientConsoles.view(snesPos);
                check("still playing after the refused mouse",
                    view != null && view.state() == ConsoleView.State.PLAYING);
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    // Stands the player 0.6 blocks west and 1.3 blocks north of the console's
                    // corner, in front of it, for the close screenshot.
                    serverPlayer.teleportTo(snesPos.getX() - 0.6, snesPos.getY(), snesPos.getZ() - 1.3);
                    ConsoleBlockEntity snes = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(snesPos);
                    // Fill the hotbar with the items, for the screenshot.
                    List<ItemStack> show = List.of(
                        new ItemStack(CartridgeItems.CONSOLE_16BIT.get()),
                        new ItemStack(CartridgeItems.CONTROLLER_16BIT.get()),
                        new ItemStack(CartridgeItems.MOUSE_16BIT.get()),
                        snes.cartridge().copy(),
                        new ItemStack(CartridgeItems.FLATSCREEN_TV.get()),
                        new ItemStack(CartridgeItems.LARGE_FLATSCREEN_TV.get()),
                        new ItemStack(CartridgeItems.DISPLAY_PANEL.get()));
                    // The seven items go into hotbar slots 2 to 8, leaving slots 0 and 1 as they
                    // are.
                    for (int i = 0; i < show.size(); i++) {
                        serverPlayer.getInventory().setItem(2 + i, show.get(i));
                    }
                });
                wait = 10;
                step = 158;
            }
            case 158 -> {
                // A close look at the console itself.
                lookAt(mc, Vec3.atBottomCenterOf(snesPos).add(0, 0.2, 0));
                wait = 5;
                step++;
            }
            case 159 -> {
                shot(mc, "16-snes-close");
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);

                // Next: a Genesis game, for the Vortex Drive.
                Files.write(dir().resolve("selftest.md"), GenesisTestRom.build());
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    // Back to the Writer, with a fresh blank.
                    serverPlayer.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
                    hold(serverPlayer, ItemStack.EMPTY);
                    click(serverPlayer, server.overworld(), writerPos, 8, 3, Direction.NORTH);
                    writer(server).setItem(0,
                        new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
                });
                wait = 20;
                step = 160;
            }
            case 160 -> {
                if (!(mc.screen instanceof WriterScreen screen)) {
                    fail("the Writer did not open again");
                    step = 22;
                    return;
                }
                // The new blank must put the Writer back into BURN mode.
                check("Writer offers burning a blank for the Genesis game",
                    screen.mode() == WriterScreen.Mode.BURN);
                screen.pickGame(dir().resolve("selftest.md"));
                wait = 10;
                step++;
            }
            case 161 -> {
                ((WriterScreen) mc.screen).burn();
                step++;
            }
            case 162 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                if (screen.uploading() || screen.mode() == WriterScreen.Mode.BURN) {
                    if (++waited > 200) fail("timed out burning the Genesis game: "
                        + screen.status().getString());
                    return;
                }
                waited = 0;
                log("Writer says: " + screen.status().getString());
                CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(
                    screen.getMenu().main());
                // The cart must carry the Vortex Drive's system tag.
                check("Genesis game burned as a Vortex Drive cart",
                    contents != null && "genesis".equals(contents.system()));
                mc.player.closeContainer();
                UUID id = mc.player.getUUID();
                // vortex() builds the Vortex Drive at base + (-3, 0, 2) and plays the cart from
                // Writer slot 0. The camera turns toward base + (-3, 0, 3), its TV.
                server.execute(() -> vortex(server, id));
                lookAt(mc, Vec3.atCenterOf(base.offset(-3, 0, 3)));
                wait = 10;
                step++;
            }
            case 163 -> {
                ConsoleView view = ClientConsoles.view(vortexPos);
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("Vortex Drive error: " + view.message().getString());
                    step = 22;
                    return;
                }
                if (view == null || view.state() != ConsoleView.State.PLAYING
                    || view.instance() == null || view.instance().sharedMemory() == null) {
                    // On timeout, the message also gives the instance's status when an instance
                    // exists.
                    if (++waited > 600) fail("timed out waiting for the Vortex Drive, state "
                        + (view == null ? null : view.state()) + ", instance "
                        + (view == null || view.instance() == null ? null : view.instance().status()));
                    return;
                }
                waited = 0;
                check("playing the Vortex Drive", PlayMode.isPlaying(vortexPos));
                lookAt(mc, Vec3.atCenterOf(vortexTvPos).add(0, 0, -0.3));
                wait = 30;
                step++;
            }
            case 164 -> {
                int[] rgb = centre(vortexPos);
                check("Vortex Drive shows red", rgb[0] > 200 && rgb[1] < 60);
                shot(mc, "17-vortex-red");
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 1);
                wait = 4;
                step++;
            }
            case 165 -> {
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 0);
                wait = 30;
                step++;
            }
            case 166 -> {
                int[] rgb = centre(vortexPos);
                check("Start turned it green", rgb[1] > 200 && rgb[0] < 60);
                // E is the 6-button pad's Z.
                PlayMode.onKey(GLFW.GLFW_KEY_E, 0, 1);
                wait = 6;
                step++;
            }
            case 167 -> {
                PlayMode.onKey(GLFW.GLFW_KEY_E, 0, 0);
                wait = 30;
                step++;
            }
            case 168 -> {
                int[] rgb = centre(vortexPos);
                // Blue means channel 2 above 200 with the other two channels below 60.
                check("Z (the E key) turned it blue: the 6-button pad works",
                    rgb[2] > 200 && rgb[0] < 60 && rgb[1] < 60);
                shot(mc, "18-vortex-blue");
                // Fill the hotbar with the Vortex Drive's items, for the screenshot.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    serverPlayer.teleportTo(vortexPos.getX() + 1.6, vortexPos.getY(), vortexPos.getZ() - 1.3);
                    ConsoleBlockEntity vortex = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(vortexPos);
                    // Only slots 2 to 4 are replaced, so slots 5 to 8 still hold the last four
                    // items that case 157 put there.
                    List<ItemStack> show = List.of(
                        new ItemStack(CartridgeItems.CONSOLE_VORTEX.get()),
                        new ItemStack(CartridgeItems.CONTROLLER_VORTEX.get()),
                        vortex.cartridge().copy());
                    for (int i = 0; i < show.size(); i++) {
                        serverPlayer.getInventory().setItem(2 + i, show.get(i));
                    }
                });
                wait = 10;
                step++;
            }
            case 169 -> {
                // A close look at the Vortex Drive.
                lookAt(mc, Vec3.atBottomCenterOf(vortexPos).add(0, 0.2, 0));
                wait = 5;
                step++;
            }
            case 170 -> {
                shot(mc, "19-vortex-close");
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);

                // Next: a Game Boy game, for the Pocketron.
                Files.write(dir().resolve("selftest.gbc"), GameBoyTestRom.build());
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    serverPlayer.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
                    hold(serverPlayer, ItemStack.EMPTY);
                    click(serverPlayer, server.overworld(), writerPos, 8, 3, Direction.NORTH);
                    writer(server).setItem(0,
                        new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
                });
                wait = 20;
                step = 171;
            }
            case 171 -> {
                if (!(mc.screen instanceof WriterScreen screen)) {
                    fail("the Writer did not open for the Game Boy game");
                    step = 22;
                    return;
                }
                screen.pickGame(dir().resolve("selftest.gbc"));
                wait = 10;
                step++;
            }
            case 172 -> {
                ((WriterScreen) mc.screen).burn();
                step++;
            }
            case 173 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                if (screen.uploading() || screen.mode() == WriterScreen.Mode.BURN) {
                    if (++waited > 200) fail("timed out burning the Game Boy game: "
                        + screen.status().getString());
                    return;
                }
                waited = 0;
                CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(
                    screen.getMenu().main());
                // The cart must carry the dual system tag, which the check message describes as a
                // black cart that also plays in colour.
                check("Game Boy game burned as a black cart (also plays in color)",
                    contents != null && "gb_dual".equals(contents.system()));
                mc.player.closeContainer();

                UUID id = mc.player.getUUID();
                // pocketron() puts the cart into a Pocketron Color in the main hand and switches
                // it on.
                server.execute(() -> pocketron(server, id));
                // Look at the handheld in the hand.
                lookAt(mc, mc.player.getEyePosition().add(0, -0.2, 1.0));
                wait = 10;
                step++;
            }
            case 174 -> {
                // Handheld views are looked up by the item stack, not by a block position.
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("Pocketron error: " + view.message().getString());
                    step = 22;
                    return;
                }
                if (view == null || view.state() != ConsoleView.State.PLAYING
                    || view.instance() == null || view.instance().sharedMemory() == null) {
                    if (++waited > 600) {
                        fail("timed out waiting for the Pocketron, state "
                            + (view == null ? null : view.state()));
                        step = 22;
                    }
                    return;
                }
                waited = 0;
                check("playing the Pocketron Color", PlayMode.isPlaying(view.key));
                // 160 ticks pass before the first colour check on the handheld.
                wait = 160;
                step++;
            }
            case 175 -> {
                int[] rgb = centre(ClientConsoles.handheldView(mc.player.getMainHandItem()));
                // The handheld thresholds are looser than the consoles': red is channel 0 above
                // 150 with channel 1 below 100.
                check("Pocketron Color shows red", rgb[0] > 150 && rgb[1] < 100);
                shot(mc, "20-pocketron-red");
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 1);
                wait = 4;
                step++;
            }
            case 176 -> {
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 0);
                wait = 30;
                step++;
            }
            case 177 -> {
                int[] rgb = centre(ClientConsoles.handheldView(mc.player.getMainHandItem()));
                check("Start turned the Pocketron green", rgb[1] > 150 && rgb[0] < 100);
                // The big view.
                PlayMode.onKey(GLFW.GLFW_KEY_F, 0, 1);
                wait = 10;
                step++;
            }
            case 178 -> {
                shot(mc, "21-pocketron-big-view");
                // The second F closes the big view opened in case 177, before Escape.
                PlayMode.onKey(GLFW.GLFW_KEY_F, 0, 1);
                // Escape puts the handheld down.
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                wait = 30;
                step++;
            }
            case 179 -> {
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                check("the Pocketron paused when put down",
                    view != null && view.paused());
                // The handheld's UUID, kept so case 180 can find its resume file. It is null when
                // the view or its handheld key is missing; the path then ends in null.state and
                // that check fails.
                handheldId = view != null && view.key.handheld() != null
                    ? view.key.handheld() : null;
                // Put it away by selecting another hotbar slot.
                select(mc, 8);
                wait = 60;
                step++;
            }
            case 180 -> {
                check("the Pocketron stopped once put away",
                    ClientConsoles.handheldView(mc.player.getInventory().getItem(0)) == null);
                // The server's resume file: cartridge_mod/resume_handheld/<UUID>.state in the
                // world folder.
                Path resume = server.getWorldPath(LevelResource.ROOT)
                    .resolve("cartridge_mod").resolve("resume_handheld")
                    .resolve(handheldId + ".state");
                check("the server kept where the Pocketron's game got to",
                    Files.exists(resume));
                // Selecting slot 0 again puts the Pocketron back in the main hand; case 181 waits
                // up to 600 polls for it to play.
                select(mc, 0);
                wait = 10;
                step++;
            }
            case 181 -> {
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                if (view == null || view.state() != ConsoleView.State.PLAYING) {
                    if (++waited > 600) {
                        fail("timed out waiting for the Pocketron to resume");
                        step = 22;
                    }
                    return;
                }
                waited = 0;
                wait = 20;
                step++;
            }
            case 182 -> {
                int[] rgb = centre(ClientConsoles.handheldView(mc.player.getMainHandItem()));
                // Green rather than red shows that the game carried on from the Start press in
                // case 177 instead of starting over.
                check("taken out again, it resumed where it was (green, not a fresh red boot)",
                    rgb[1] > 150 && rgb[0] < 100);
                shot(mc, "22-pocketron-resumed");
                // Next: two Pocketrons, one in each hand, linked.
                UUID id = mc.player.getUUID();
                // linkHands adds a second Pocketron in the off hand and links the two; the run
                // goes on at 190.
                server.execute(() -> linkHands(server, id));
                wait = 10;
                step = 190;
            }
            case 183 -> {
                ConsoleView view = ClientConsoles.view(adapterPos);
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("Pocketron Adapter error: " + view.message().getString());
                    step = 22;
                    return;
                }
                if (view == null || view.state() != ConsoleView.State.PLAYING
                    || view.instance() == null || view.instance().sharedMemory() == null) {
                    if (++waited > 600) {
                        fail("timed out waiting for the Super Game Boy, state "
                            + (view == null ? null : view.state()));
                        step = 22;
                    }
                    return;
                }
                waited = 0;
                check("playing the Super Game Boy", PlayMode.isPlaying(adapterPos));
                wait = 160;
                step++;
            }
            case 184 -> {
                int[] rgb = centre(ClientConsoles.view(adapterPos));
                // Brightness is the sum of the centre pixel's three channels. Above 300 counts as
                // a light screen, and the value is kept for case 186.
                light = rgb[0] + rgb[1] + rgb[2];
                check("the Super Game Boy shows a light screen", light > 300);
                shot(mc, "23-adapter-light");
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 1);
                wait = 4;
                step++;
            }
            case 185 -> {
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 0);
                wait = 30;
                step++;
            }
            case 186 -> {
                int[] rgb = centre(ClientConsoles.view(adapterPos));
                // After Start the sum must fall by more than 150 from the value case 184 kept: 600
                // before, for example, needs less than 450 after.
                check("Start darkened it", rgb[0] + rgb[1] + rgb[2] < light - 150);
                int[] f = frameSize(ClientConsoles.view(adapterPos));
                // The whole frame, border included, must be 256 x 224.
                check("the Super Game Boy's border is drawn (256 x 224)", f[0] == 256 && f[1] == 224);
                shot(mc, "24-adapter-dark");
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                // Fill the hotbar with the handhelds and carts, for the screenshot.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    serverPlayer.teleportTo(adapterPos.getX() + 1.6, adapterPos.getY(), adapterPos.getZ() - 1.3);
                    ConsoleBlockEntity snes = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(adapterPos);
                    ItemStack dyed = new ItemStack(CartridgeItems.POCKETRON_COLOR.get());
                    // The dye value is passed through as it is and only shows in the screenshot.
                    Compat.setDye(dyed, 3057824);
                    // Six items for slots 2 to 7: the plain and dyed handhelds, a copy of the
                    // adapter from the console, and three carts made in code, one per handheld
                    // system tag, each with a new random ID.
                    List<ItemStack> show = List.of(
                        new ItemStack(CartridgeItems.POCKETRON.get()),
                        dyed,
                        snes.cartridge().copy(),
                        CartridgeItem.create(new CartridgeContents("gb", romSha1, "grey", UUID.randomUUID())),
                        CartridgeItem.create(new CartridgeContents("gb_dual", romSha1, "black", UUID.randomUUID())),
                        CartridgeItem.create(new CartridgeContents("gbc", romSha1, "clear", UUID.randomUUID())));
                    for (int i = 0; i < show.size(); i++) {
                        serverPlayer.getInventory().setItem(2 + i, show.get(i));
                    }
                });
                wait = 10;
                step++;
            }
            case 187 -> {
                lookAt(mc, Vec3.atBottomCenterOf(adapterPos).add(0, 0.2, 0));
                wait = 5;
                step++;
            }
            case 188 -> {
                shot(mc, "25-adapter-close");
                // Next: a Game Boy Advance game. A Pocketron goes in the off
                // hand on the way, which must not stay there.
                Files.write(dir().resolve("selftest.gba"), GameBoyAdvanceTestRom.build());
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    serverPlayer.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
                    hold(serverPlayer, ItemStack.EMPTY);
                    // Puts a Pocketron into the off hand while offhandAllowed is false; case 200
                    // checks that it ended up in the main inventory.
                    serverPlayer.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(CartridgeItems.POCKETRON.get()));
                    click(serverPlayer, server.overworld(), writerPos, 8, 3, Direction.NORTH);
                    writer(server).setItem(0,
                        new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
                });
                wait = 20;
                step = 200;
            }
            case 190 -> {
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                // Unlike the other polling cases, this one tests for success first.
                if (view != null && view.state() == ConsoleView.State.PLAYING && view.instance() != null
                    && view.instance().sharedMemory() != null) {
                    waited = 0;
                    // Both hands must return the very same view object, and that view must list
                    // linked carts.
                    check("both hands' Pocketrons share one linked game",
                        view == ClientConsoles.handheldView(mc.player.getOffhandItem())
                        && view.linkedCarts != null);
                    check("playing the linked game on port 1", PlayMode.isPlaying(view.key));
                    wait = 160;
                    step++;
                    return;
                }
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("linked game error: " + view.message().getString());
                    step = 22;
                } else if (++waited > 600) {
                    fail("timed out waiting for the linked game, state "
                        + (view == null ? null : view.state()));
                    step = 22;
                }
            }
            case 191 -> {
                // The linked picture: port 1's Game Boy on the left, port 2's on the right.
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                // Two 160 x 144 screens side by side make 320 x 144. (80, 72) is the centre of the
                // left screen and (240, 72) the centre of the right one.
                int[] size = frameSize(view);
                check("the linked game's picture is two screens side by side (320 x 144)",
                    size[0] == 320 && size[1] == 144);
                int[] left = pixel(view, 80, 72);
                int[] right = pixel(view, 240, 72);
                check("the Color (port 1) shows red", left[0] > 150 && left[1] < 100);
                // Port 2's brightness is stored as the sum of its three channels, for comparison
                // after Start.
                light = right[0] + right[1] + right[2];
                shot(mc, "26-linked");
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 1);
                wait = 4;
                step++;
            }
            case 192 -> {
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 0);
                wait = 30;
                step++;
            }
            case 193 -> {
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                int[] left = pixel(view, 80, 72);
                int[] right = pixel(view, 240, 72);
                check("Start turned port 1's Game Boy green", left[1] > 150 && left[0] < 100);
                // Start on port 1 must leave port 2's summed brightness within 30 of the value
                // stored in case 191.
                check("and left port 2's as it was", Math.abs(right[0] + right[1] + right[2] - light) < 30);
                shot(mc, "27-linked-start");
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                // Unlink, empty the off hand, and set up the adapter.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(serverPlayer.getMainHandItem());
                    // Unlinks using the link read from the main hand's Pocketron; both stacks must
                    // then have lost the link component.
                    Handhelds.unlink(server, link, null);
                    check("unlinked: neither handheld has the cable any more",
                        !CartridgeComponents.HANDHELD_LINK.has(serverPlayer.getMainHandItem())
                        && !CartridgeComponents.HANDHELD_LINK.has(serverPlayer.getOffhandItem()));
                    serverPlayer.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    // Resets the flag that linkHands set before filling the off hand; case 188
                    // relies on it being false.
                    HandheldItem.offhandAllowed = false;
                    adapter(server, id);
                });
                // Faces base + (-5, 0, 3), the adapter console's TV, aiming 0.3 nearer the player.
                lookAt(mc, Vec3.atCenterOf(base.offset(-5, 0, 3)).add(0, 0, -0.3));
                wait = 10;
                // Jumps back to 183, which waits for the adapter console.
                step = 183;
            }
            case 200 -> {
                if (!(mc.screen instanceof WriterScreen screen)) {
                    fail("the Writer did not open for the Game Boy Advance game");
                    step = 22;
                    return;
                }
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    Inventory inventory = server.getPlayerList().getPlayer(id).getInventory();
                    // On the server thread: no handheld may stay in the off hand, and at least one
                    // must be in the main inventory.
                    check("a Pocketron put in the off hand went back into the inventory",
                        !HandheldItem.isHandheld(inventory.player.getOffhandItem())
                        && Compat.mainItems(inventory).stream().anyMatch(HandheldItem::isHandheld));
                });
                screen.pickGame(dir().resolve("selftest.gba"));
                wait = 10;
                step++;
            }
            case 201 -> {
                ((WriterScreen) mc.screen).burn();
                step++;
            }
            case 202 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                if (screen.uploading() || screen.mode() == WriterScreen.Mode.BURN) {
                    if (++waited > 200) fail("timed out burning the Game Boy Advance game: "
                        + screen.status().getString());
                    return;
                }
                waited = 0;
                CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(
                    screen.getMenu().main());
                check("Game Boy Advance game burned as a Pocketron Advance cart",
                    contents != null && "gba".equals(contents.system()));
                mc.player.closeContainer();
                UUID id = mc.player.getUUID();
                // advance() checks which handhelds take the new cart, then switches on a Pocketron
                // Advance holding a copy of it.
                server.execute(() -> advance(server, id, CartridgeItems.POCKETRON_ADVANCE.get()));
                lookAt(mc, mc.player.getEyePosition().add(0, -0.2, 1.0));
                wait = 10;
                step++;
            }
            // Shared by both Advance handhelds: 203 follows case 202, 207 follows case 206, and
            // the check message is chosen from step.
            case 203, 207 -> {
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("Pocketron Advance error: " + view.message().getString());
                    step = 22;
                    return;
                }
                if (view == null || view.state() != ConsoleView.State.PLAYING
                    || view.instance() == null || view.instance().sharedMemory() == null) {
                    if (++waited > 600) {
                        fail("timed out waiting for the Pocketron Advance, state "
                            + (view == null ? null : view.state()));
                        step = 22;
                    }
                    return;
                }
                waited = 0;
                check(step == 203 ? "playing the Pocketron Advance" : "playing the Pocketron Advance SP",
                    PlayMode.isPlaying(view.key));
                wait = 40;
                step++;
            }
            case 204 -> {
                // Wait up to 40 ticks for the red screen.
                ConsoleView view = ClientConsoles.handheldView(mc.player.getMainHandItem());
                int[] rgb = centre(view);
                int[] size = frameSize(view);
                // The wait ends as soon as the centre is red, and that call is not counted;
                // otherwise it lasts up to 40 calls of one tick. After a timeout the checks below
                // still run and log FAIL.
                if (!(rgb[0] > 150 && rgb[1] < 100 || ++waited >= 40)) return;
                waited = 0;
                check("the Pocketron Advance's picture is 240 x 160", size[0] == 240 && size[1] == 160);
                check("the Pocketron Advance shows red", rgb[0] > 150 && rgb[1] < 100);
                shot(mc, "28-advance-red");
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 1);
                // Start is still held when F opens the big view, so case 205 reads the held colour
                // inside the big view.
                PlayMode.onKey(GLFW.GLFW_KEY_F, 0, 1);
                wait = 20;
                step++;
            }
            case 205 -> {
                int[] rgb = centre(ClientConsoles.handheldView(mc.player.getMainHandItem()));
                check("green while Start is held", rgb[1] > 150 && rgb[0] < 100);
                shot(mc, "29-advance-big-view");
                // Releases Start, closes the big view and leaves play mode.
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, 0);
                PlayMode.onKey(GLFW.GLFW_KEY_F, 0, 1);
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                wait = 10;
                step++;
            }
            case 206 -> {
                // The same cart in the SP.
                UUID id = mc.player.getUUID();
                // The SP gets its own copy of advanceCart, the cart taken from the Writer in the
                // first advance() call.
                server.execute(() -> advance(server, id, CartridgeItems.POCKETRON_ADVANCE_SP.get()));
                wait = 10;
                step++;
            }
            case 208 -> {
                int[] rgb = centre(ClientConsoles.handheldView(mc.player.getMainHandItem()));
                check("the Pocketron Advance SP shows red", rgb[0] > 150 && rgb[1] < 100);
                shot(mc, "30-advance-sp");
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                // Fill the hotbar with the Advance handhelds, for the screenshot.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    ItemStack dyed = new ItemStack(CartridgeItems.POCKETRON_ADVANCE.get());
                    Compat.setDye(dyed, 12595248);
                    // Four items for slots 2 to 5; slots 6 to 8 keep what earlier cases put there.
                    List<ItemStack> show = List.of(
                        new ItemStack(CartridgeItems.POCKETRON_ADVANCE.get()),
                        dyed,
                        new ItemStack(CartridgeItems.POCKETRON_ADVANCE_SP.get()),
                        advanceCart.copy());
                    for (int i = 0; i < show.size(); i++) {
                        serverPlayer.getInventory().setItem(2 + i, show.get(i));
                    }
                });
                wait = 10;
                step++;
            }
            case 209 -> {
                shot(mc, "31-advance-hotbar");
                // Back at the first console, with a cart in it.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    hold(serverPlayer, ItemStack.EMPTY);
                    // Stands 1.2 blocks north of the first console, facing its front.
                    serverPlayer.teleportTo(consolePos.getX() + 0.5, consolePos.getY(), consolePos.getZ() - 1.2);
                    ConsoleBlockEntity nes = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(consolePos);
                    // The cart was pulled out in case 17, so when slot 0 is empty a new cart for
                    // the same ROM is made in code.
                    if (nes.cartridge().isEmpty()) {
                        nes.setItem(0, CartridgeItem.create(
                            new CartridgeContents("nes", romSha1, "Self-test", UUID.randomUUID())));
                    }
                });
                wait = 10;
                step++;
            }
            case 210 -> {
                lookAt(mc, Vec3.atBottomCenterOf(consolePos).add(0, 0.15, -0.1));
                BlockState state = mc.level.getBlockState(consolePos);
                // The 8-bit console's LOADED property must be present and true.
                check("the Pixelon's door is open with a cart in",
                    state.hasProperty(Console8BitBlock.LOADED)
                    && state.getValue(Console8BitBlock.LOADED));
                wait = 5;
                step++;
            }
            case 211 -> {
                shot(mc, "32-pixelon-door-open");
                // The Pixelon 64 runs only with a ROM named in CARTRIDGE_N64_ROM.
                String rom = System.getenv("CARTRIDGE_N64_ROM");
                if (rom == null || !Files.exists(Path.of(rom))) {
                    log("SKIP the Pixelon 64: CARTRIDGE_N64_ROM not set");
                    // Jumps past the Pixelon 64 cases to the config screen.
                    step = 219;
                    return;
                }
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    serverPlayer.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
                    hold(serverPlayer, ItemStack.EMPTY);
                    click(serverPlayer, server.overworld(), writerPos, 8, 3, Direction.NORTH);
                    writer(server).setItem(0,
                        new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
                });
                wait = 20;
                step++;
            }
            case 212 -> {
                if (!(mc.screen instanceof WriterScreen screen)) {
                    fail("the Writer did not open for the N64 game");
                    step = 219;
                    return;
                }
                // Reads the environment again; case 211 has already found the variable set and its
                // file present.
                screen.pickGame(Path.of(System.getenv("CARTRIDGE_N64_ROM")));
                // 40 ticks after pickGame, longer than the other burns wait at this point.
                wait = 40;
                step++;
            }
            case 213 -> {
                ((WriterScreen) mc.screen).burn();
                step++;
            }
            case 214 -> {
                WriterScreen screen = (WriterScreen) mc.screen;
                if (screen.uploading() || screen.mode() == WriterScreen.Mode.BURN) {
                    // 1200 polls, six times the limit of the other burns.
                    if (++waited > 1200) {
                        fail("timed out burning the N64 game: " + screen.status().getString());
                        step = 219;
                    }
                    return;
                }
                waited = 0;
                log("Writer says: " + screen.status().getString());
                CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(
                    screen.getMenu().main());
                check("N64 game burned as a Pixelon 64 cart",
                    contents != null && "n64".equals(contents.system()));
                mc.player.closeContainer();
                UUID id = mc.player.getUUID();
                // n64() builds the Pixelon 64 and plays the cart from Writer slot 0.
                server.execute(() -> n64(server, id));
                // Faces base + (5, 0, 3), the Pixelon 64's TV.
                lookAt(mc, Vec3.atCenterOf(base.offset(5, 0, 3)));
                wait = 10;
                step++;
            }
            case 215 -> {
                ConsoleView view = ClientConsoles.view(n64Pos);
                if (view != null && view.state() == ConsoleView.State.ERROR) {
                    fail("Pixelon 64 error: " + view.message().getString());
                    step = 219;
                    return;
                }
                if (view == null || view.state() != ConsoleView.State.PLAYING
                    || view.instance() == null || view.instance().sharedMemory() == null) {
                    if (++waited > 1200) {
                        fail("timed out waiting for the Pixelon 64, state "
                            + (view == null ? null : view.state()));
                        step = 219;
                    }
                    return;
                }
                waited = 0;
                check("playing the Pixelon 64", PlayMode.isPlaying(n64Pos));
                lookAt(mc, Vec3.atCenterOf(n64TvPos).add(0, 0, -0.3));
                wait = 240;
                step++;
            }
            case 216 -> {
                int[] rgb = centre(n64Pos);
                // Asks only for something brighter than near-black: a channel sum above 30.
                check("the Pixelon 64 shows its game", rgb[0] + rgb[1] + rgb[2] > 30);
                ConsoleView view = ClientConsoles.view(n64Pos);
                check("the Pixelon 64 game runs in time", view != null && view.state() == ConsoleView.State.PLAYING);
                shot(mc, "33-pixelon-64-tv");
                // Holds W for 10 ticks; case 217 releases it.
                PlayMode.onKey(GLFW.GLFW_KEY_W, 0, 1);
                wait = 10;
                step++;
            }
            case 217 -> {
                PlayMode.onKey(GLFW.GLFW_KEY_W, 0, 0);
                // Fill the hotbar with the Pixelon 64's items, for the screenshot.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                    serverPlayer.teleportTo(n64Pos.getX() + 1.6, n64Pos.getY(), n64Pos.getZ() - 1.3);
                    ConsoleBlockEntity n64 = (ConsoleBlockEntity)
                        server.overworld().getBlockEntity(n64Pos);
                    // Six items into slots 2 to 7.
                    List<ItemStack> show = List.of(
                        new ItemStack(CartridgeItems.CONSOLE_64.get()),
                        new ItemStack(CartridgeItems.CONTROLLER_64.get()),
                        n64.cartridge().copy(),
                        new ItemStack(CartridgeItems.POCKETRON.get()),
                        new ItemStack(CartridgeItems.POCKETRON_COLOR.get()),
                        new ItemStack(CartridgeItems.MOUSE_16BIT.get()));
                    for (int i = 0; i < show.size(); i++) {
                        serverPlayer.getInventory().setItem(2 + i, show.get(i));
                    }
                });
                wait = 10;
                step++;
            }
            case 218 -> {
                lookAt(mc, Vec3.atBottomCenterOf(n64Pos).add(0, 0.2, 0));
                wait = 5;
                // Jumps to 220, skipping 219 until the third-person shots are done.
                step = 220;
            }
            case 219 -> {
                // The config screen.
                mc.setScreen(CartridgeConfigScreen.create(null));
                wait = 20;
                step = 110;
            }
            case 220 -> {
                shot(mc, "34-pixelon-64-close");
                // Sets the time of day through the server's command dispatcher. 6000 is midday in
                // Minecraft's day cycle.
                server.execute(() -> server.getCommands()
                    .performPrefixedCommand(server.createCommandSourceStack(), "time set 6000"));
                // Switches to the front third-person camera while the Pixelon 64 is still being
                // played.
                mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                wait = 10;
                step = 221;
            }
            case 221 -> {
                shot(mc, "35-playing-third-person-front");
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                wait = 10;
                step = 222;
            }
            case 222 -> {
                shot(mc, "36-playing-third-person-back");
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 0, 1);
                // Escape leaves play mode, and 219 then opens the config screen.
                step = 219;
            }
            // A step with no case lands here and does nothing, so every jump target must be one of
            // the cases above.
            default -> {
            }
        }
    }

    /**
     * Looks up the Writer entity at writerPos in the overworld. Every call in this class happens
     * on the server thread, inside server.execute or a helper run from it.
     */
    private static CartridgeWriterBlockEntity writer(MinecraftServer server) {
        return (CartridgeWriterBlockEntity) server.overworld().getBlockEntity(writerPos);
    }

    /**
     * Runs on the server thread from case 1. It fixes base at the player's block, derives the
     * console, TV and Writer positions from it and clears a 7 x 4 x 7 box around them. It then
     * places the three blocks facing north, removes any stored copy of the test ROM and opens the
     * Writer with a blank for case 2. An IOException or RuntimeException is logged and ends the
     * run through fail.
     */
    private static void build(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = server.overworld();
            base = player.blockPosition();
            consolePos = base.offset(1, 0, 2);
            tvPos = base.offset(0, 0, 3);
            writerPos = base.offset(-1, 0, 2);
            // Start from clean ground.
            for (BlockPos p : BlockPos.betweenClosed(base.offset(-3, 0, -1), base.offset(3, 3, 5))) {
                level.removeBlock(p, false);
            }
            // Stand in the middle of the base block.
            player.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);

            for (BlockPos p : List.of(consolePos, tvPos, writerPos)) {
                // Chooses the block by identity: the list holds the very objects stored in the
                // fields, so == matches without equals.
                DeviceBlock block = p == consolePos
                    ? CartridgeBlocks.CONSOLE_8BIT.get()
                    : p == tvPos ? CartridgeBlocks.CRT_TV.get() : CartridgeBlocks.CARTRIDGE_WRITER.get();
                level.setBlockAndUpdate(p, block.defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            }

            // A fresh ROM store, so the ROM really has to be uploaded.
            Files.deleteIfExists(server.getWorldPath(LevelResource.ROOT)
                .resolve("cartridge_mod").resolve("roms").resolve(romSha1));

            // Open the Writer and give it a blank.
            hold(player, ItemStack.EMPTY);
            // Using the empty hand at 8, 3 on the north face hits the Writer's front at the depth
            // of 2/16 that click picks for writerPos.
            click(player, level, writerPos, 8, 3, Direction.NORTH);
            // The blank goes into slot 0 only after the menu is open.
            writer(server).setItem(0, new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
        } catch (IOException | RuntimeException e) {
            fail("build: " + e);
            Cartridge.LOGGER.error("self-test build failed", e);
        }
    }

    /**
     * Hash of the input ROM. Case 1 sets it before build runs, and both server-side helpers and
     * client cases read it.
     */
    private static String romSha1;
    /**
     * ID of the first burned cart, set in the server task of case 4 and read in case 6.
     */
    private static UUID firstCartId;

    /**
     * Sets up the Super Pixelon: a console and a TV linked by cable, a
     * wrong pad and a wrong cart refused, then the right ones put in,
     * powered on and port 1 taken.
     */
    private static void snes(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = server.overworld();
            // Two blocks east of the first console at base + (3, 0, 2), with its TV directly
            // behind it.
            snesPos = base.offset(3, 0, 2);
            snesTvPos = base.offset(3, 0, 3);
            level.setBlockAndUpdate(snesPos, CartridgeBlocks.CONSOLE_16BIT.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            level.setBlockAndUpdate(snesTvPos, CartridgeBlocks.CRT_TV.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            ConsoleBlockEntity console = (ConsoleBlockEntity) level.getBlockEntity(snesPos);
            check("a Super Pixelon is a SUPER_PIXELON", console.kind() == ConsoleKind.SUPER_PIXELON);

            // Link the TV with the A/V cable.
            hold(player, new ItemStack(CartridgeItems.AV_CABLE.get()));
            // Using the cable on the console's top, 8/16 across and 8/16 deep, and then on the
            // TV's front links the two.
            clickAt(player, level, snesPos, 8, 2, 8, Direction.UP);
            clickAt(player, level, snesTvPos, 9, 7, 0, Direction.NORTH);
            check("TV linked to the Super Pixelon", console.tvs().contains(snesTvPos));

            // A Pixelon Pad must not fit.
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_8BIT.get()));
            // 12.25/16 across, 1.1/16 up and 3/16 deep on the front is port 1; the same point is
            // used both to plug in a pad and to take the port.
            clickAt(player, level, snesPos, 12.25, 1.1, 3, Direction.NORTH);
            check("a Pixelon Pad doesn't fit", !console.hasPad(0));
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_16BIT.get()));
            clickAt(player, level, snesPos, 12.25, 1.1, 3, Direction.NORTH);
            check("Super Pixelon Pad in port 1", console.hasPad(0));

            // A NES cart must not fit either.
            hold(player, CartridgeItem.create(new CartridgeContents("nes", romSha1, "nes", UUID.randomUUID())));
            clickAt(player, level, snesPos, 8.0, 2.5, 3.0, Direction.NORTH);
            check("a NES cart doesn't fit", console.cartridge().isEmpty());

            // ...and the burned SNES cart does.
            hold(player, writer(server).removeItemNoUpdate(0));
            clickAt(player, level, snesPos, 8.0, 2.5, 3.0, Direction.NORTH);
            check("SNES cart inserted", !console.cartridge().isEmpty());
            hold(player, ItemStack.EMPTY);
            clickAt(player, level, snesPos, 10.75, 4.0, 5.25, Direction.UP); // power on
            check("Super Pixelon powered on", console.powered());
            // An empty hand on port 1 takes hold of it, which case 153 then checks as play mode.
            clickAt(player, level, snesPos, 12.25, 1.1, 3.0, Direction.NORTH); // take port 1
            check("player holds the Super Pixelon's port 1", playerId.equals(console.holder(0)));
        } catch (RuntimeException e) {
            fail("snes: " + e);
            Cartridge.LOGGER.error("self-test SNES setup failed", e);
        }
    }

    /**
     * Sets up the Pixelon 64: a console and a TV linked by cable, a wrong
     * pad refused, pads in ports 4 and 1, the burned cart put in, powered
     * on and port 1 taken.
     */
    private static void n64(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = server.overworld();
            // base + (5, 0, 2), east of the 16-bit console, with its TV behind it.
            n64Pos = base.offset(5, 0, 2);
            n64TvPos = base.offset(5, 0, 3);
            // Clear the spot first.
            level.removeBlock(n64Pos, false);
            level.setBlockAndUpdate(n64Pos, CartridgeBlocks.CONSOLE_64.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            level.setBlockAndUpdate(n64TvPos, CartridgeBlocks.CRT_TV.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            ConsoleBlockEntity console = (ConsoleBlockEntity) level.getBlockEntity(n64Pos);
            // The port count is part of the check, since hasPad(3) below refers to the fourth
            // port.
            check("a Pixelon 64 is a PIXELON_64 with four ports",
                console.kind() == ConsoleKind.PIXELON_64 && console.ports() == 4);

            hold(player, new ItemStack(CartridgeItems.AV_CABLE.get()));
            clickAt(player, level, n64Pos, 8, 4, 9, Direction.UP);
            clickAt(player, level, n64TvPos, 9, 7, 0, Direction.NORTH);
            check("TV linked to the Pixelon 64", console.tvs().contains(n64TvPos));

            // A Vortex Pad must not fit.
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_VORTEX.get()));
            clickAt(player, level, n64Pos, 11, 1.1, 3, Direction.NORTH);
            check("a Vortex Pad doesn't fit", !console.hasPad(0));
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_64.get()));
            // hasPad(3) is the fourth port, filled first from 5/16 across; port 1 at 11/16
            // follows.
            clickAt(player, level, n64Pos, 5, 1.1, 3, Direction.NORTH);
            check("Pixelon 64 Pad in port 4", console.hasPad(3));
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_64.get()));
            clickAt(player, level, n64Pos, 11, 1.1, 3, Direction.NORTH);
            check("Pixelon 64 Pad in port 1", console.hasPad(0));

            hold(player, writer(server).removeItemNoUpdate(0));
            // The cart slot is at 13/16 across and 1.5/16 up on the front.
            clickAt(player, level, n64Pos, 13, 1.5, 3, Direction.NORTH);
            check("N64 cart inserted", !console.cartridge().isEmpty());
            hold(player, ItemStack.EMPTY);
            // The power switch is on the top face, 12.25/16 across and 5.25/16 deep.
            clickAt(player, level, n64Pos, 12.25, 3.4, 5.25, Direction.UP);
            check("Pixelon 64 powered on", console.powered());
            clickAt(player, level, n64Pos, 11, 1.1, 3, Direction.NORTH);
            check("player holds the Pixelon 64's port 1", playerId.equals(console.holder(0)));
        } catch (RuntimeException e) {
            fail("n64: " + e);
            Cartridge.LOGGER.error("self-test Pixelon 64 setup failed", e);
        }
    }

    /**
     * Sets up the Vortex Drive: a console and a TV linked by cable, a
     * wrong pad and a wrong cart refused, then the right ones put in,
     * powered on and port 1 taken.
     */
    private static void vortex(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = server.overworld();
            // Mirrors the 16-bit console on the west side at base + (-3, 0, 2), with its TV behind
            // it.
            vortexPos = base.offset(-3, 0, 2);
            vortexTvPos = base.offset(-3, 0, 3);
            level.setBlockAndUpdate(vortexPos, CartridgeBlocks.CONSOLE_VORTEX.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            level.setBlockAndUpdate(vortexTvPos, CartridgeBlocks.CRT_TV.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            ConsoleBlockEntity console = (ConsoleBlockEntity) level.getBlockEntity(vortexPos);
            check("a Vortex Drive is a VORTEX_DRIVE", console.kind() == ConsoleKind.VORTEX_DRIVE);

            hold(player, new ItemStack(CartridgeItems.AV_CABLE.get()));
            // The cable is used on the top face at 8, 4, 8.5 in sixteenths.
            clickAt(player, level, vortexPos, 8, 4, 8.5, Direction.UP);

            clickAt(player, level, vortexTvPos, 9, 7, 0, Direction.NORTH);
            check("TV linked to the Vortex Drive", console.tvs().contains(vortexTvPos));

            // A Super Pixelon Pad must not fit.
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_16BIT.get()));
            clickAt(player, level, vortexPos, 11.9, 1.1, 3, Direction.NORTH);
            check("a Super Pixelon Pad doesn't fit", !console.hasPad(0));
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_VORTEX.get()));
            clickAt(player, level, vortexPos, 11.9, 1.1, 3, Direction.NORTH);
            check("Vortex Pad in port 1", console.hasPad(0));

            // An SNES cart must not fit.
            hold(player, CartridgeItem.create(new CartridgeContents("snes", romSha1, "snes", UUID.randomUUID())));
            clickAt(player, level, vortexPos, 7, 1.5, 3, Direction.NORTH);
            check("an SNES cart doesn't fit", console.cartridge().isEmpty());

            hold(player, writer(server).removeItemNoUpdate(0));
            clickAt(player, level, vortexPos, 7, 1.5, 3, Direction.NORTH);
            check("Genesis cart inserted", !console.cartridge().isEmpty());
            hold(player, ItemStack.EMPTY);
            // The power switch is on the top face, 12.1/16 across and 4.5/16 deep.
            clickAt(player, level, vortexPos, 12.1, 3.1, 4.5, Direction.UP);
            check("Vortex Drive powered on", console.powered());
            clickAt(player, level, vortexPos, 11.9, 1.1, 3, Direction.NORTH);
            check("player holds the Vortex Drive's port 1", playerId.equals(console.holder(0)));
        } catch (RuntimeException e) {
            fail("vortex: " + e);
            Cartridge.LOGGER.error("self-test Vortex Drive setup failed", e);
        }
    }

    /**
     * Centre pixel of a console's current frame, read through its client view; -1s if there is no
     * view.
     */
    private static int[] centre(BlockPos console) {
        return centre(ClientConsoles.view(console));
    }

    /** RGB of one pixel of the current frame: -1s when nothing is showing. */
    private static int[] pixel(ConsoleView view, int x, int y) {
        // A fresh direct buffer for 640 x 480 pixels at 4 bytes each, 1,228,800 bytes, is
        // allocated on every call for readFrame to fill.
        ByteBuffer frame = ByteBuffer.allocateDirect(640 * 480 * 4);
        SharedMemory shm = view == null || view.instance() == null ? null : view.instance().sharedMemory();
        SharedMemory.Frame f = shm == null ? null : shm.readFrame(frame);
        // Points at or past the frame's width or height also give -1s; callers pass x and y of 0
        // or more.
        if (f == null || x >= f.width() || y >= f.height()) return new int[]{-1, -1, -1};
        // Pixels take 4 bytes each, in rows that are width pixels long. For (240, 72) in a
        // 320-wide frame, i = (72 * 320 + 240) * 4 = 93120, and bytes i to i + 2 are returned as
        // RGB, each masked to 0..255.
        int i = (y * f.width() + x) * 4;
        return new int[]{frame.get(i) & 0xff, frame.get(i + 1) & 0xff, frame.get(i + 2) & 0xff};
    }

    /**
     * Puts a copy of the Game Boy game into a second Pocketron in the off
     * hand, links it to the one in the main hand and switches the pair on.
     */
    private static void linkHands(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // The game comes from gameBoyCart, the copy pocketron() kept.
            CartridgeContents game = CartridgeComponents.CARTRIDGE.get(gameBoyCart);
            ItemStack brick = new ItemStack(CartridgeItems.POCKETRON.get());
            // A fresh HandheldState with its own random UUID, so the second handheld has an
            // identity of its own.
            CartridgeComponents.HANDHELD.set(brick, new HandheldState(UUID.randomUUID(), false, 0));
            // A new cart for the same game, with a new cart ID, goes into it.
            CartridgeComponents.setContents(brick, List.of(CartridgeItem.create(
                new CartridgeContents(game.system(), game.romSha1(), game.title(), UUID.randomUUID()))));
            // offhandAllowed must be true before the Pocketron goes into the off hand; case 193
            // sets it back to false.
            HandheldItem.offhandAllowed = true;
            player.setItemSlot(EquipmentSlot.OFFHAND, brick);
            // Links the main hand's Pocketron to the off hand's, passing the same player for both
            // sides.
            Handhelds.link(player,
                player.getMainHandItem(), player, player.getOffhandItem());
            HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(player.getMainHandItem());
            // side() 0 is what the message calls side 1, since the message counts from one.
            check("linked: the main hand's is side 1", link != null && link.side() == 0);
            check("linked: the off hand's is side 2",
                CartridgeComponents.HANDHELD_LINK.has(player.getOffhandItem()));

            // Switch on through the main hand's.
            player.gameMode.useItem(player, server.overworld(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        } catch (RuntimeException e) {
            fail("link: " + e);
            Cartridge.LOGGER.error("self-test link setup failed", e);
        }
    }

    /** Width and height of the current frame: zeros when nothing is showing. */
    private static int[] frameSize(ConsoleView view) {
        // Same buffer and frame read as pixel(). Zeros mean no instance, no shared memory or no
        // frame, and they fail every size check.
        ByteBuffer frame = ByteBuffer.allocateDirect(640 * 480 * 4);
        SharedMemory shm = view == null || view.instance() == null ? null : view.instance().sharedMemory();
        SharedMemory.Frame f = shm == null ? null : shm.readFrame(frame);
        return f == null ? new int[2] : new int[]{f.width(), f.height()};
    }

    /**
     * Changes the selected hotbar slot on the client and sends the matching packet so the server's
     * main-hand item follows; case 180 relies on this to see the Pocketron put away.
     */
    private static void select(Minecraft mc, int slot) {
        Compat.setSelectedSlot(mc.player.getInventory(), slot);
        mc.getConnection().send(
            new ServerboundSetCarriedItemPacket(slot));
    }

    /**
     * Checks which handhelds take which Game Boy carts, then puts the
     * burned cart into a Pocketron Color in the main hand and switches it on.
     */
    private static void pocketron(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // Takes the burned cart out of Writer slot 0 and keeps a copy in gameBoyCart for
            // linkHands, adapter and advance.
            ItemStack cart = writer(server).removeItemNoUpdate(0);
            gameBoyCart = cart.copy();
            HandheldItem brick = CartridgeItems.POCKETRON.get();
            // takes() is tried with a cart made in code with the colour-only tag and with the
            // burned cart.
            check("the Pocketron refuses a Color-only game",
                !brick.takes(CartridgeItem.create(new CartridgeContents("gbc", romSha1, "c", UUID.randomUUID()))));
            check("the Pocketron takes a game that also plays in color",
                brick.takes(cart));
            check("the adapter refuses a Color-only game",
                !PocketronAdapterItem.fits(
                    CartridgeItem.create(new CartridgeContents("gbc", romSha1, "c", UUID.randomUUID()))));
            ItemStack handheld = new ItemStack(CartridgeItems.POCKETRON_COLOR.get());
            // The handheld's contents list holds the cart and an empty second entry.
            CartridgeComponents.setContents(handheld, List.of(cart, ItemStack.EMPTY));
            // Selects slot 0 first so hold fills slot 0, the slot that cases 179 to 181 switch
            // away from and back to.
            Compat.setSelectedSlot(player.getInventory(), 0);
            hold(player, handheld);
            // Using it in the main hand switches it on; the state is then read back from the hand.
            player.gameMode.useItem(player, server.overworld(), handheld,
                InteractionHand.MAIN_HAND);
            HandheldState state = HandheldItem.state(player.getMainHandItem());
            check("the Pocketron switched on", state != null && state.powered());
        } catch (RuntimeException e) {
            fail("pocketron: " + e);
            Cartridge.LOGGER.error("self-test Pocketron setup failed", e);
        }
    }

    /**
     * Checks which handhelds take the Game Boy Advance cart, then puts a
     * copy of its game into the given handheld in the main hand and
     * switches it on.
     */
    private static void advance(MinecraftServer server, UUID playerId, HandheldItem item) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // Only the first call takes the cart from the Writer. The SP call reuses it, since
            // slot 0 is empty by then.
            if (advanceCart == null) {
                advanceCart = writer(server).removeItemNoUpdate(0).copy();
            }
            // The item's string form heads each message, so the two calls log separate lines.
            check(item + " refuses a Game Boy cart", !item.takes(gameBoyCart));
            check(item + " takes the Advance cart", item.takes(advanceCart));
            check("the Pocketron Color refuses an Advance cart",
                !CartridgeItems.POCKETRON_COLOR.get().takes(advanceCart));
            // Neither Advance handheld may accept a link cable.
            check(item + " takes no Link Cable", !item.linkable());

            CartridgeContents game = CartridgeComponents.CARTRIDGE.get(advanceCart);
            ItemStack handheld = new ItemStack(item);
            // The handheld gets a new cart for the same game with its own ID; advanceCart itself
            // stays for the SP and the hotbar screenshot.
            CartridgeComponents.setContents(handheld,
                List.of(CartridgeItem.create(new CartridgeContents(
                    game.system(), game.romSha1(), game.title(), UUID.randomUUID()))));
            Compat.setSelectedSlot(player.getInventory(), 0);
            hold(player, handheld);
            player.gameMode.useItem(player, server.overworld(), handheld,
                InteractionHand.MAIN_HAND);
            HandheldState state = HandheldItem.state(player.getMainHandItem());
            check(item + " switched on", state != null && state.powered());
        } catch (RuntimeException e) {
            fail("advance: " + e);
            Cartridge.LOGGER.error("self-test Pocketron Advance setup failed", e);
        }
    }

    /**
     * Runs on the server thread from case 193. It builds a second 16-bit console with a TV and a
     * pad at base + (-5, 0, 2) and shows that a bare Pocketron cart is refused. It then inserts a
     * Pocketron Adapter holding a copy of that game, which changes the console's kind, powers the
     * console on and takes port 1.
     */
    private static void adapter(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = server.overworld();
            // Take the Pocketron out of the first hotbar slot.
            player.getInventory().setItem(0, ItemStack.EMPTY);
            adapterPos = base.offset(-5, 0, 2);
            // The TV position stays local, because the client cases only need adapterPos and aim
            // at the TV by offset.
            BlockPos tv = base.offset(-5, 0, 3);
            // Clear the spot first.
            level.removeBlock(adapterPos, false);
            level.setBlockAndUpdate(adapterPos, CartridgeBlocks.CONSOLE_16BIT.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            level.setBlockAndUpdate(tv, CartridgeBlocks.CRT_TV.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            ConsoleBlockEntity console = (ConsoleBlockEntity) level.getBlockEntity(adapterPos);

            hold(player, new ItemStack(CartridgeItems.AV_CABLE.get()));
            clickAt(player, level, adapterPos, 8, 2, 8, Direction.UP);
            clickAt(player, level, tv, 9, 7, 0, Direction.NORTH);
            hold(player, new ItemStack(CartridgeItems.CONTROLLER_16BIT.get()));
            clickAt(player, level, adapterPos, 12.25, 1.1, 3, Direction.NORTH);

            // A Game Boy cart does not go in without the adapter.
            hold(player, gameBoyCart.copy());
            // The same cart point the 16-bit console used: 8/16 across, 2.5/16 up and 3/16 deep.
            clickAt(player, level, adapterPos, 8, 2.5, 3, Direction.NORTH);
            check("a Game Boy cart doesn't go straight into the Super Pixelon",
                console.cartridge().isEmpty());

            ItemStack adapter = new ItemStack(CartridgeItems.POCKETRON_ADAPTER.get());
            CartridgeContents game = CartridgeComponents.CARTRIDGE.get(gameBoyCart);
            CartridgeComponents.setContents(adapter, List.of(CartridgeItem.create(
                new CartridgeContents(game.system(), game.romSha1(), game.title(), UUID.randomUUID()))));
            hold(player, adapter);
            clickAt(player, level, adapterPos, 8, 2.5, 3, Direction.NORTH);
            // console.cartridge() now returns the adapter stack itself.
            check("the loaded adapter went in", PocketronAdapterItem.isAdapter(console.cartridge()));
            check("with the adapter in, the Super Pixelon is a Super Game Boy",
                console.kind() == ConsoleKind.POCKETRON_ADAPTER);

            hold(player, ItemStack.EMPTY);
            // Power switch and then port 1 with an empty hand, at the same points snes() used.
            clickAt(player, level, adapterPos, 10.75, 4.0, 5.25, Direction.UP);
            clickAt(player, level, adapterPos, 12.25, 1.1, 3, Direction.NORTH);
            check("player holds the Super Game Boy's port 1", playerId.equals(console.holder(0)));
        } catch (RuntimeException e) {
            fail("adapter: " + e);
            Cartridge.LOGGER.error("self-test adapter setup failed", e);
        }
    }

    /** RGB of the current frame's centre pixel: -1s when nothing is showing. */
    private static int[] centre(ConsoleView view) {
        // Same buffer as pixel(); a frame whose width is 0 or less counts as nothing showing.
        ByteBuffer frame = ByteBuffer.allocateDirect(640 * 480 * 4);
        SharedMemory shm = view == null || view.instance() == null ? null : view.instance().sharedMemory();
        SharedMemory.Frame f = shm == null ? null : shm.readFrame(frame);
        if (f == null || f.width() <= 0) return new int[]{-1, -1, -1};
        // Middle pixel by integer halves. For a 256 x 224 frame this is (112 * 256 + 128) * 4 =
        // 115200; for 240 x 160 it is (80 * 240 + 120) * 4 = 77280.
        int i = (f.height() / 2 * f.width() + f.width() / 2) * 4;
        return new int[]{frame.get(i) & 0xff, frame.get(i + 1) & 0xff, frame.get(i + 2) & 0xff};
    }

    /**
     * Builds the displays in front of a stone brick wall: a standing
     * Flatscreen, a wall-mounted one, a Large Flatscreen and a 3 x 2 wall
     * of Display Panels, and links all four to the first console.
     */
    private static void displays(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = server.overworld();
            // Clear the ground, with a stone brick wall behind it.
            for (BlockPos p : BlockPos.betweenClosed(base.offset(-6, 0, 4), base.offset(6, 4, 7))) {
                level.removeBlock(p, false);
            }
            for (BlockPos p : BlockPos.betweenClosed(base.offset(-6, 0, 8), base.offset(6, 4, 8))) {
                level.setBlockAndUpdate(p, Blocks.STONE_BRICKS.defaultBlockState());
            }
            BlockPos stand = base.offset(-1, 0, 4);   // standing Flatscreen
            BlockPos small = base.offset(0, 2, 7);    // wall-mounted Flatscreen
            largePos = base.offset(3, 1, 7);          // Large Flatscreen
            wallPos = base.offset(-3, 2, 7);          // the panel wall
            level.setBlockAndUpdate(stand, CartridgeBlocks.FLATSCREEN_TV.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            // The wall-mounted Flatscreen sets MOUNT to WALL; the standing one keeps the default
            // mount.
            level.setBlockAndUpdate(small, CartridgeBlocks.FLATSCREEN_TV.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(FlatscreenTvBlock.MOUNT, DisplayMount.WALL));
            BlockState large = CartridgeBlocks.LARGE_FLATSCREEN_TV.get()
                .defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(FlatscreenTvBlock.MOUNT, DisplayMount.WALL);
            level.setBlockAndUpdate(largePos, large);
            // setPlacedBy fills in the rest of the Large Flatscreen.
            large.getBlock().setPlacedBy(level, largePos, large, player, ItemStack.EMPTY);
            // The panels, three across and two up.
            for (int dx = -4; dx <= -2; dx++) {
                for (int dy = 1; dy <= 2; dy++) {
                    BlockPos p = base.offset(dx, dy, 7);
                    BlockState panel = CartridgeBlocks.DISPLAY_PANEL.get()
                        .defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
                    // Each panel's state is adjusted to its neighbours before it is set, so each
                    // panel placed here sees the ones placed before it.
                    level.setBlockAndUpdate(p, Block.updateFromNeighbourShapes(panel, level, p));
                }
            }
            // The check samples the space east of largePos and one up, which must also belong to
            // the Large Flatscreen.
            check("Large Flatscreen fills six spaces", level.getBlockState(largePos.relative(Direction.EAST)
                    .above()).is(CartridgeBlocks.LARGE_FLATSCREEN_TV.get()));

            ConsoleBlockEntity console = (ConsoleBlockEntity) level.getBlockEntity(consolePos);
            // A stack of 8 cables, more than the four links in the loop.
            hold(player, new ItemStack(CartridgeItems.AV_CABLE.get(), 8));
            // Link each display to the console.
            for (BlockPos display : List.of(stand, small, largePos.above().relative(Direction.WEST),
                wallPos)) {
                // Each pass uses the cable on the console's top and then on the display's front at
                // 8, 8; click uses depth 0 for displays.
                click(player, level, consolePos, 8, 4, Direction.UP);             // the console
                click(player, level, display, 8, 8, Direction.NORTH);             // the display
            }
            check("all four displays linked", console.tvs().containsAll(
                List.of(stand, small, largePos, wallPos)));
            check("Large Flatscreen lit in every space",
                level.getBlockState(largePos.relative(Direction.WEST).above()).getValue(DisplayBlock.LIT));
            // base + (-4, 1, 7) is the bottom left panel, away from wallPos where the cable was
            // used.
            check("whole wall lit", level.getBlockState(base.offset(-4, 1, 7)).getValue(DisplayBlock.LIT));
            hold(player, ItemStack.EMPTY);
        } catch (RuntimeException e) {
            fail("displays: " + e);
            Cartridge.LOGGER.error("self-test displays setup failed", e);
        }
    }

    /**
     * Runs on the server thread from case 11. It links the first console and TV with a cable,
     * plugs an 8-bit pad into port 1, inserts the burned cart from Writer slot 1, powers on and
     * takes port 1, checking each step against the server state.
     */
    private static void play(MinecraftServer server, UUID playerId) {
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = server.overworld();
            ConsoleBlockEntity console = (ConsoleBlockEntity) level.getBlockEntity(consolePos);
            TvBlockEntity tv = (TvBlockEntity) level.getBlockEntity(tvPos);

            // Link TV and console (cable in hand, click both), plug pad 1,
            // put the cart in, power on.
            hold(player, new ItemStack(CartridgeItems.AV_CABLE.get(), 2));
            click(player, level, consolePos, 8, 4, Direction.UP);
            click(player, level, tvPos, 9, 7, Direction.NORTH);
            // The link must show on both ends: the TV names the console and the console lists the
            // TV.
            check("TV linked", consolePos.equals(tv.console()) && console.tvs().contains(tvPos));

            hold(player, new ItemStack(CartridgeItems.CONTROLLER_8BIT.get()));
            // 4.25/16 across and 0.75/16 up on the front, at depth 3/16, is port 1; only port 1
            // may hold a pad afterwards.
            click(player, level, consolePos, 4.25, 0.75, Direction.NORTH);
            check("pad plugged into port 1", console.hasPad(0) && !console.hasPad(1));

            // Slot 1 holds the burned cart, since case 4 moved it there.
            hold(player, writer(server).removeItemNoUpdate(1));
            click(player, level, consolePos, 8, 3, Direction.NORTH);
            check("cartridge inserted", !console.cartridge().isEmpty());
            hold(player, ItemStack.EMPTY);

            // Power on.
            click(player, level, consolePos, 12.6, 0.7, Direction.NORTH);
            check("powered on", console.powered());

            // Clicking the pad with an empty hand takes hold of port 1.
            click(player, level, consolePos, 4.25, 0.75, Direction.NORTH);
            check("player holds port 1", playerId.equals(console.holder(0)));
        } catch (RuntimeException e) {
            fail("play: " + e);
            Cartridge.LOGGER.error("self-test play setup failed", e);
        }
    }

    /**
     * Overwrites the main-hand slot outright; whatever stack was there is replaced.
     */
    private static void hold(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /**
     * Uses the held item on a point of a block, given in sixteenths of a
     * block from its corner.
     */
    private static void clickAt(ServerPlayer player, ServerLevel level, BlockPos pos,
                                double x, double y, double z, Direction face) {
        // Converts sixteenths to block coordinates: (8, 2, 8) becomes pos + (0.5, 0.125, 0.5).
        // useItemOn then runs the server's normal use-on-block path with this hit.
        Vec3 at = new Vec3(pos.getX() + x / 16.0, pos.getY() + y / 16.0, pos.getZ() + z / 16.0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(),
            InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
    }

    /**
     * Like clickAt, but the depth comes from the target block, and on the top face the height is
     * fixed. For example, click(consolePos, 4.25, 0.75, NORTH) hits pos + (0.265625, 0.046875,
     * 0.1875), and click(consolePos, 8, 4, UP) hits pos + (0.5, 0.25, 0.5).
     */
    private static void click(ServerPlayer player, ServerLevel level, BlockPos pos,
                              double x, double y, Direction face) {
        // The depth of the hit: the top face's middle, or the front of the
        // console, the Writer or any other block.
        double z = face == Direction.UP ? 8.0
            : pos.equals(consolePos) ? 3.0
            : pos.equals(writerPos) ? 2.0
            : 0.0;
        // Top-face hits always land 4/16 up, whatever y is passed in.
        double py = face == Direction.UP ? 4.0 : y;
        Vec3 at = new Vec3(pos.getX() + x / 16.0, pos.getY() + py / 16.0, pos.getZ() + z / 16.0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(),
            InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
    }

    /**
     * Always reports the first console's audio, whichever console is being tested.
     */
    private static void audioLog(Minecraft mc, String when) {
        ConsoleView view = ClientConsoles.view(consolePos);
        ConsoleInstance instance = view == null ? null : view.instance();
        log("audio " + when + ": " + (instance == null ? "no instance" : instance.audio().describe()));
    }

    /** Point the camera at a world-space point, as a player looking at it. */
    private static void lookAt(Minecraft mc, Vec3 target) {
        // Yaw is atan2(dz, dx) in degrees minus 90, so a target due south (+z) gives 0 and one due
        // north gives -180. Pitch is the negated elevation angle, so a target one block up and one
        // block across gives -45, looking up.
        Vec3 eye = mc.player.getEyePosition();
        Vec3 d = target.subtract(eye);
        mc.player.setYRot((float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0));
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    private static void shot(Minecraft mc, String name) {
        // Files are named selftest-<name>.png, and the name is logged too, so the result file
        // lists each screenshot in order.
        DevHooks.screenshot("selftest-" + name + ".png");
        log("screenshot " + name);
    }

    private static void check(String what, boolean ok) {
        // ok is padded to the width of FAIL so the lines align; only FAIL lines count against the
        // result.
        log((ok ? "ok   " : "FAIL ") + what);
    }

    /**
     * Ends the run at once: logs the reason and a FAILED result, saves the file and stops the
     * client. It is called from the client thread and, inside server.execute tasks, from the
     * server thread.
     */
    private static void fail(String why) {
        log("FAIL " + why);
        log("RESULT: FAILED");
        write();
        step = -2;
        Minecraft.getInstance().stop();
    }

    /**
     * synchronized because client cases and server tasks both append. Each line also goes to the
     * mod's logger.
     */
    private static synchronized void log(String line) {
        Cartridge.LOGGER.info("[self-test] {}", line);
        LOG.add(line);
    }

    /**
     * Writes every line so far to selftest-result.txt in cartridge_dev, replacing any older file.
     * An I/O error is only logged.
     */
    private static synchronized void write() {
        try {
            Files.write(dir().resolve("selftest-result.txt"), LOG);
        } catch (IOException e) {
            Cartridge.LOGGER.error("self-test: couldn't write the result", e);
        }
    }
}
