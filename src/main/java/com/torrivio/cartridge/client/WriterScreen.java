/*
 * Drives the writer's client screen, where the item in the main slot (and the source slot) decides
 * the mode: burn a game onto a blank, copy from another cartridge, erase, or restore a missing
 * game file. Picked or dropped files are read and checked on worker threads, and the results come
 * back to the main thread through minecraft.execute, which checks that this screen is still open.
 * A start packet comes first, then chunks are sent only as the server acknowledges bytes, kept
 * within a fixed window until the server reports done or an error. Save files are imported in
 * chunks and exported through a save dialog, and every outcome ends up as the status text drawn
 * under the buttons.
 */
package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.GameMedia;
import com.torrivio.cartridge.menu.WriterMenu;
import com.torrivio.cartridge.net.RomUploadCancelPayload;
import com.torrivio.cartridge.net.RomUploadChunkPayload;
import com.torrivio.cartridge.net.RomUploadStartPayload;
import com.torrivio.cartridge.net.RomUploadStatusPayload;
import com.torrivio.cartridge.net.SaveExportPayload;
import com.torrivio.cartridge.net.SaveFilePayload;
import com.torrivio.cartridge.net.SaveImportPayload;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.rom.RomFormats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Writer GUI. It's the cartridge itself that defines what the writer can
 * do right now: blank cartridge -> BURN (or COPY when another burned
 * cartridge sits in the source slot), burned cartridge -> ERASE or
 * RESTORE (only while the game file is missing from this machine).
 *
 * Files can be dropped or picked:
 *  - BURN: drop/pick the game; games with a preparer ask for their other
 *    files one at a time until the preparer says it has everything.
 *  - RESTORE: drop/pick a file, its checksum must match the cartridge's.
 *  - The data travels to the server in chunks (separate packets) so
 *    nothing big ever rides a single packet.
 */
public class WriterScreen extends CartridgeContainerScreen<WriterMenu> {
    private static final ResourceLocation BACKGROUND =
            Cartridge.id("textures/gui/container/cartridge_writer.png");
    /**
     * Most bytes that may be sent but not yet acknowledged by the server: 512 KiB.
     */
    private static final int UPLOAD_WINDOW = 512 * 1024;
    /**
     * How long the first erase click stays armed waiting for the confirming click: 3 seconds in
     * nanoseconds.
     */
    private static final long ERASE_CONFIRM_NANOS = 3_000_000_000L;
    /**
     * Vertical position of the status text or progress bar, relative to the GUI's top-left corner.
     */
    private static final int STATUS_Y = 60;
    /**
     * Width that the status text wraps to and that the progress bar fills at 100%.
     */
    private static final int STATUS_WIDTH = 160;

    private static final int COLOR_TEXT = 0xFF404040;
    private static final int COLOR_ERROR = 0xFFA02020;
    private static final int COLOR_NOTICE = 0xFF2050A0;

    /**
     * Exactly one mode applies at a time, and it decides which widgets are visible and what a drop
     * or click does.
     */
    enum Mode { EMPTY, BURN, COPY, ERASE, RESTORE }

    /** A validated, system-detected ROM, ready to be written. */
    private record Picked(Path path, byte[] data, String sha1, String system) {
    }

    /**
     * Buttons that share a position are told apart only by visibility, which updateWidgets sets
     * from the mode.
     */
    private EditBox titleBox;
    private Button chooseButton;
    private Button burnButton;
    private Button actionButton;
    private Button restoreButton;
    private Button importButton;
    private Button exportButton;

    /**
     * The game ready for BURN; null until a read or a preparer run succeeds, and cleared again
     * once the server reports DONE.
     */
    @Nullable
    private Picked file;

    /**
     * The file being uploaded right now; non-null means an upload is in flight, which disables
     * most controls.
     */
    @Nullable
    private Picked upload;
    /**
     * Which kind of upload is running (ROM, restore or BIOS), so onStatus can tell a BIOS answer
     * from a game answer.
     */
    private int uploadKind;
    /**
     * Byte offset of the next chunk to send; it never falls below acked.
     */
    private int sent;
    /**
     * Bytes the server has confirmed; used for the window limit and the progress bar.
     */
    private int acked;

    /** The server asked for the BIOS: drops and picks go to it. */
    private boolean needBios;

    /** A file game that still needs its other files; null = nothing in flight. */
    @Nullable
    private Path pending;
    /**
     * Extra files the user has given so far for the pending game, passed in full to the preparer
     * on every run.
     */
    private final List<Path> extras = new ArrayList<>();
    /**
     * File names the preparer still asks for; the first one labels the choose button and sets the
     * picker filter.
     */
    private List<String> wants = List.of();
    /**
     * True while a preparer run is on a worker thread, so no second pick can start one.
     */
    private boolean preparing;

    /**
     * An empty status means the mode hint is drawn in its place.
     */
    private Component status = Component.empty();
    private int statusColor = COLOR_TEXT;
    /**
     * System.nanoTime deadline of the armed erase; any time at or past it means the erase button
     * is not armed.
     */
    private long eraseArmedUntil;

    /** An import/export is in flight (only one at a time). */
    private boolean saveBusy;

    /**
     * The image is 176 by 186, which puts the inventory label at y 92.
     */
    public WriterScreen(WriterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 186);
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // init also runs again when the window is resized, so the typed title is carried over into
        // the new box.
        String titleValue = titleBox != null ? titleBox.getValue() : "";
        titleBox = new EditBox(this.font, this.leftPos + 66, this.topPos + 18, 102, 14,
                Component.translatable("cartridge_mod.writer.title_field"));
        // Capped at the same length the start packet allows, so the typed title always fits.
        titleBox.setMaxLength(RomUploadStartPayload.MAX_TITLE);
        titleBox.setValue(titleValue);
        titleBox.setHint(Component.translatable("cartridge_mod.writer.title_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        // Its label is set by updateWidgets, since it depends on whether a BIOS, an extra file or
        // a game is wanted.
        this.chooseButton = Button.builder(Component.empty(), button -> choose())
                .bounds(this.leftPos + 66, this.topPos + 36, 72, 20).build();
        this.burnButton = Button.builder(Component.translatable("cartridge_mod.writer.burn"), button -> burn())
                .bounds(this.leftPos + 140, this.topPos + 36, 28, 20).build();
        this.actionButton = Button.builder(Component.empty(), button -> action())
                .bounds(this.leftPos + 66, this.topPos + 36, 102, 20).build();
        this.restoreButton = Button.builder(Component.translatable("cartridge_mod.writer.restore"), button -> chooseRestore())
                .bounds(this.leftPos + 66, this.topPos + 36, 66, 20)
                .tooltip(Tooltip.create(Component.translatable("cartridge_mod.writer.restore.tooltip"))).build();
        this.importButton = Button.builder(Component.translatable("cartridge_mod.writer.save.import"), button -> importSave())
                .bounds(this.leftPos + 66, this.topPos + 17, 50, 16)
                .tooltip(Tooltip.create(Component.translatable("cartridge_mod.writer.save.import_tooltip"))).build();
        this.exportButton = Button.builder(Component.translatable("cartridge_mod.writer.save.export"), button -> exportSave())
                .bounds(this.leftPos + 118, this.topPos + 17, 50, 16)
                .tooltip(Tooltip.create(Component.translatable("cartridge_mod.writer.save.export_tooltip"))).build();
        addRenderableWidget(titleBox);
        addRenderableWidget(chooseButton);
        addRenderableWidget(burnButton);
        addRenderableWidget(actionButton);
        addRenderableWidget(restoreButton);
        addRenderableWidget(importButton);
        addRenderableWidget(exportButton);
        // Visibility and labels have to be right before the first frame, not only from the next
        // tick.
        updateWidgets();
    }

    /** What this cartridge can do right now, decided by what's in the slot. */
    Mode mode() {
        // Order matters: a burned cartridge wins first, then anything that is not blank gives
        // EMPTY, and only a blank picks between COPY and BURN by looking at the source slot.
        ItemStack main = menu.main();
        if (CartridgeWriterBlockEntity.isBurned(main)) {
            CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(main);
            // RESTORE is offered only when the cartridge's checksum is missing on this machine;
            // with no contents data it falls back to ERASE.
            return contents != null && RomAvailability.missing(contents.romSha1())
                    ? Mode.RESTORE : Mode.ERASE;
        }
        if (!CartridgeWriterBlockEntity.isBlank(main)) {
            return Mode.EMPTY;
        }
        return CartridgeWriterBlockEntity.isBurned(menu.source()) ? Mode.COPY : Mode.BURN;
    }

    boolean uploading() {
        return upload != null;
    }

    boolean needsBios() {
        return needBios;
    }

    Component status() {
        return status;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Taking the cartridge out resets the status, the save lock and any half-prepared game,
        // but not during an upload, whose progress still has to be shown.
        if (menu.main().isEmpty() && !uploading()) {
            setStatus(Component.empty(), COLOR_TEXT);
            saveBusy = false;
            forgetPending();
        }
        updateWidgets();
    }

    /**
     * Runs every tick and before every draw, so the widgets follow slot changes and the erase
     * timeout without extra events.
     */
    private void updateWidgets() {
        Mode mode = mode();
        boolean busy = uploading();

        titleBox.visible = mode == Mode.BURN;
        titleBox.setEditable(!busy);

        this.chooseButton.visible = mode == Mode.BURN;
        // Disabled while a native picker is open, so a second dialog can't be opened on top of it.
        this.chooseButton.active = !busy && !FilePicker.isOpen() && !preparing;
        this.chooseButton.setMessage(needBios
                ? Component.translatable("cartridge_mod.writer.choose_bios")
                : !wants.isEmpty()
                        ? Component.translatable("cartridge_mod.writer.choose_extra", wants.get(0))
                : Component.translatable("cartridge_mod.writer.choose"));
        this.burnButton.visible = mode == Mode.BURN;
        // Burning needs a finished file and must wait while a BIOS is requested or a preparer is
        // still running.
        this.burnButton.active = !busy && file != null && !needBios && !preparing;

        this.actionButton.visible = mode == Mode.COPY || mode == Mode.ERASE || mode == Mode.RESTORE;
        // In RESTORE mode the erase button sits small beside the restore
        // button; once armed it takes the full width to show the confirm.
        this.actionButton.active = !busy;
        // Beside layout only in RESTORE and only while not armed; for example a click at time t
        // arms until t + 3 s, and during that time the button spreads to width 102 and hides
        // restore.
        boolean beside = mode == Mode.RESTORE && System.nanoTime() >= eraseArmedUntil;
        this.actionButton.setX(this.leftPos + (beside ? 134 : 66));
        this.actionButton.setWidth(beside ? 34 : 102);
        this.restoreButton.visible = beside;
        this.restoreButton.active = !busy && !FilePicker.isOpen();
        // Save import and export only make sense on a burned cartridge, so only in ERASE and
        // RESTORE.
        this.importButton.visible = this.exportButton.visible =
                mode == Mode.ERASE || mode == Mode.RESTORE;
        this.importButton.active = this.exportButton.active = !saveBusy && !FilePicker.isOpen();

        // Checked against the same deadline that action uses, so the label and the click agree on
        // whether the next click erases.
        boolean armedErase = System.nanoTime() < eraseArmedUntil;
        this.actionButton.setMessage(Component.translatable(mode == Mode.COPY
                ? "cartridge_mod.writer.copy"
                : armedErase
                        ? "cartridge_mod.writer.erase_confirm"
                        : "cartridge_mod.writer.erase"));
    }

    /** The native picker, filtered to the right game platform. */
    private void choose() {
        // Order of questions: a requested BIOS comes first, then a file the pending game still
        // wants, and only then a new game.
        if (needBios) {
            FilePicker.open(Component.translatable("cartridge_mod.writer.pick_bios").getString(),
                    new String[] {"*.rom", "*.bin"}, "disksys.rom", this::pickBios);
        } else if (!wants.isEmpty()) {
            // A missing file from a game that's mid-preparing.
            FilePicker.open(Component.translatable("cartridge_mod.writer.pick_extra", wants.get(0)).getString(),
                    new String[] {wants.get(0)}, wants.get(0), this::pickExtra);
        } else {
            // The filter follows what the blank cartridge carries; with no media it uses every
            // known ROM pattern.
            String[] patterns = media().map(GameMedia::filePatterns).orElse(RomFormats.FILE_PATTERNS);
            FilePicker.open(Component.translatable("cartridge_mod.writer.pick_game").getString(),
                    patterns, filterName(patterns), this::pickGame);
        }
    }

    /** What this writer's blank cartridge carries; drives the filter and labels. */
    private Optional<GameMedia> media() {
        return GameMedia.ofBlank(menu.main());
    }

    @Nullable
    private GamePreparer preparer() {
        // Null when the blank has no media or that media has no registered preparer; this choice
        // splits pickGame into its two paths.
        return media().map(m -> GamePreparer.BY_MEDIA.get(m.id())).orElse(null);
    }

    /**
     * Drops the whole multi-file state together, so a stale wants list can never answer a new
     * game.
     */
    private void forgetPending() {
        pending = null;
        extras.clear();
        wants = List.of();
    }

    /**
     * Without a preparer, the file is read, normalized and system-detected once, and the title is
     * taken from the file name.
     */
    void pickGame(Path path) {
        GamePreparer preparer = preparer();
        if (preparer != null) {
            // Games with a preparer go through the pending/prepare steps.
            forgetPending();
            // The game is kept as pending and any earlier picked file is dropped, so burn stays
            // off until the preparer reports ready.
            pending = path;
            file = null;
            prepare();
            return;
        }
        read(path, picked -> {
            file = picked;
            needBios = false;
            String name = path.getFileName().toString();
            String title = RomFormats.titleFromFileName(name);
            // For example, a name longer than MAX_TITLE keeps only its first MAX_TITLE characters.
            titleBox.setValue(title.length() > RomUploadStartPayload.MAX_TITLE
                    ? title.substring(0, RomUploadStartPayload.MAX_TITLE) : title);
            setStatus(Component.translatable("cartridge_mod.writer.file", name,
                    kilobytes(picked.data().length),
                    Component.translatable("cartridge_mod.cartridge.system." + picked.system())),
                    COLOR_TEXT);
        });
    }

    /** An extra file the pending game asked for; runs the preparer again. */
    void pickExtra(Path path) {
        // An extra file means nothing unless a game is pending, for example after an error has
        // cleared it.
        if (pending == null) return;
        extras.add(path);
        prepare();
    }

    /** Runs the current step on the worker thread; re-entered while it's missing files. */
    private void prepare() {
        // The preparer and game are captured now, and extras is copied, so later picks can't
        // change the input of a run already going.
        GamePreparer preparer = preparer();
        Path game = pending;
        if (preparer == null || game == null) return;
        List<Path> given = List.copyOf(extras);
        preparing = true;
        setStatus(Component.translatable("cartridge_mod.writer.checking", game.getFileName().toString()), COLOR_TEXT);
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        long max = maxRomSize();
                        // Same size limit as read; the message gives it in whole MiB, so 20 MiB
                        // shows as 20 and 20.5 MiB as 20.
                        if (Files.size(game) > max) {
                            throw new IOException(Component.translatable(
                                    "cartridge_mod.writer.error.too_big", String.valueOf(max / (1024 * 1024))).getString());
                        }
                        return preparer.prepare(game, Files.readAllBytes(game), given);
                    } catch (IOException e) {
                        // Wrapped so the lambda can throw; the callback unwraps the cause to show
                        // the original message.
                        throw new RuntimeException(e.getMessage(), e);
                    }
                })
                .whenComplete((result, error) -> minecraft.execute(() -> {
                    preparing = false;
                    // A result is dropped if the screen closed or another game was picked
                    // meanwhile, checked by identity against the captured path.
                    if (minecraft.screen != this || pending != game) return;
                    if (error != null) {
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        setStatus(Component.translatable("cartridge_mod.writer.error.read", cause.getMessage()), COLOR_ERROR);
                        forgetPending();
                        return;
                    }
                    // The checksum is taken from the prepared data, not from the file on disk,
                    // since the two may differ.
                    wants = result.wants();
                    if (result.ready()) {
                        file = new Picked(game, result.data(), RomCache.sha1(result.data()), result.system());
                        String title = result.title() == null ? "" : result.title();
                        titleBox.setValue(title.length() > RomUploadStartPayload.MAX_TITLE
                                ? title.substring(0, RomUploadStartPayload.MAX_TITLE) : title);
                        setStatus(result.message(), COLOR_TEXT);
                    } else {
                        file = null;
                        // Not ready with nothing more wanted is a failure (error color, pending
                        // cleared); not ready with wanted files is a question (notice color,
                        // pending kept).
                        setStatus(result.message(),
                                wants.isEmpty() ? COLOR_ERROR : COLOR_NOTICE);
                        if (wants.isEmpty()) forgetPending();
                    }
                    updateWidgets();
                }));
    }

    /** Whether a game step is on a worker thread (the picker gets disabled). */
    boolean preparing() {
        return preparing;
    }

    void pickBios(Path path) {
        read(path, picked -> {
            // Only the one BIOS whose checksum matches RomFormats.FDS_BIOS is accepted; anything
            // else is refused before upload.
            if (!picked.sha1().equals(RomFormats.FDS_BIOS.sha1())) {
                setStatus(Component.translatable("cartridge_mod.writer.error.wrong_bios"), COLOR_ERROR);
                return;
            }
            startUpload(RomUploadStartPayload.KIND_BIOS, picked, "");
        });
    }

    /** Reads and validates a picked file on a worker thread, then calls back on the main one. */
    private void read(Path path, Consumer<Picked> then) {
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        long max = maxRomSize();
                        if (Files.size(path) > max) {
                            throw new IOException(Component.translatable(
                                    "cartridge_mod.writer.error.too_big", String.valueOf(max / (1024 * 1024))).getString());
                        }
                        // Normalized before hashing, so the checksum describes the normalized
                        // bytes sent to the server.
                        byte[] data = RomFormats.normalize(Files.readAllBytes(path));
                        // Detection from content is tried first; the file name is only the
                        // fallback.
                        String system = RomFormats.detect(data)
                                .orElse(RomFormats.fromFileName(path.getFileName().toString()));
                        return new Picked(path, data, RomCache.sha1(data), system);
                    } catch (IOException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                })
                .whenComplete((picked, error) -> minecraft.execute(() -> {
                    if (minecraft.screen != this) {
                        return; // the GUI closed while the file was being read
                    }
                    if (error != null) {
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        setStatus(Component.translatable("cartridge_mod.writer.error.read", cause.getMessage()), COLOR_ERROR);
                        return;
                    }
                    then.accept(picked);
                }));
    }

    /**
     * Guarded again because burn can be reached without the button's own active check.
     */
    void burn() {
        if (file == null || uploading()) return;
        startUpload(RomUploadStartPayload.KIND_ROM, file, titleBox.getValue());
    }

    /**
     * Copy and erase are done by the server, triggered through the menu's button ids; the status
     * shown here is set without waiting for an answer.
     */
    private void action() {
        Mode mode = mode();
        if (mode == Mode.COPY) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, WriterMenu.BUTTON_COPY);
            CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(menu.source());
            setStatus(Component.translatable("cartridge_mod.writer.copied",
                    contents == null ? "" : contents.title()), COLOR_NOTICE);
        } else if (mode == Mode.ERASE || mode == Mode.RESTORE) {
            // Two clicks are needed: the first one only arms, and a second within 3 seconds erases
            // and disarms.
            if (System.nanoTime() < eraseArmedUntil) {
                eraseArmedUntil = 0L;
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, WriterMenu.BUTTON_ERASE);
                setStatus(Component.translatable("cartridge_mod.writer.erased"), COLOR_NOTICE);
            } else {
                eraseArmedUntil = System.nanoTime() + ERASE_CONFIRM_NANOS;
            }
        }
        updateWidgets();
    }

    private void chooseRestore() {
        FilePicker.open(Component.translatable("cartridge_mod.writer.pick_restore").getString(),
                RomFormats.FILE_PATTERNS, filterName(RomFormats.FILE_PATTERNS), this::pickRestore);
    }

    /** What the native picker's file-type dropdown shows next to the typed filter. */
    private static String filterName(String[] patterns) {
        return Component.translatable("cartridge_mod.writer.pick_filter", String.join(", ", patterns)).getString();
    }

    /**
     * The cartridge is checked again after the read, since it may have been swapped or restored
     * while the file was loading.
     */
    void pickRestore(Path path) {
        read(path, picked -> {
            CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(menu.main());
            if (mode() != Mode.RESTORE || contents == null) {
                return;
            }
            // Only the exact same game bytes can bring back a missing file: the checksum must
            // equal the one stored on the cartridge.
            if (!picked.sha1().equals(contents.romSha1())) {
                setStatus(Component.translatable("cartridge_mod.writer.error.not_same_game"), COLOR_ERROR);
                return;
            }
            startUpload(RomUploadStartPayload.KIND_RESTORE, picked, "");
        });
    }

    /** Picks a .sav/.srm file; the read and checks run on a worker thread. */
    private void importSave() {
        FilePicker.open(Component.translatable("cartridge_mod.writer.save.pick").getString(),
                new String[] {"*.sav", "*.srm"},
                Component.translatable("cartridge_mod.writer.save.filter").getString(), this::readSave);
    }

    private void readSave(Path path) {
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // The size limit is 131072 bytes, which is 128 KiB, the number the message
                        // shows.
                        if (Files.size(path) > 131072L) {
                            throw new IOException(Component.translatable(
                                    "cartridge_mod.writer.save.too_big", 128).getString());
                        }
                        byte[] data = Files.readAllBytes(path);
                        if (data.length == 0) {
                            throw new IOException(Component.translatable("cartridge_mod.writer.save.empty_file").getString());
                        }
                        return data;
                    } catch (IOException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                })
                .whenComplete((data, error) -> minecraft.execute(() -> {
                    // Dropped silently if the screen closed or the slot no longer holds a burned
                    // cartridge.
                    if (minecraft.screen != this || mode() != Mode.ERASE && mode() != Mode.RESTORE) {
                        return; // the GUI or the cartridge changed while the file was read
                    }
                    if (error != null) {
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        setStatus(Component.translatable("cartridge_mod.writer.error.read", cause.getMessage()), COLOR_ERROR);
                        return;
                    }
                    // The lock stays on until the server answers through onSaveFile.
                    saveBusy = true;
                    // Every chunk carries the total length and its offset, so for example 20000
                    // bytes with a chunk size of 8192 go as offsets 0, 8192 and 16384, the last
                    // one 3616 bytes long.
                    for (int off = 0; off < data.length; off += SaveImportPayload.MAX_CHUNK) {
                        int n = Math.min(SaveImportPayload.MAX_CHUNK, data.length - off);
                        Services.NETWORK.sendToServer(new SaveImportPayload(data.length, off,
                                Arrays.copyOfRange(data, off, off + n)));
                    }
                    updateWidgets();
                }));
    }

    /**
     * A request only; the data comes back later through onSaveFile.
     */
    private void exportSave() {
        saveBusy = true;
        Services.NETWORK.sendToServer(SaveExportPayload.INSTANCE);
        updateWidgets();
    }

    /** Server answer: save a successful export, show errors. */
    void onSaveFile(SaveFilePayload payload) {
        // Every answer ends the busy state, whatever its outcome.
        saveBusy = false;
        switch (payload.state()) {
            case SaveFilePayload.EXPORT -> {
                byte[] data = payload.data();
                // A file name comes over the wire: replace characters that
                // aren't allowed in file names or would act as path separators.
                String name = payload.fileName().replaceAll("[\\\\/:*?\"<>|]", "_");
                FilePicker.save(Component.translatable("cartridge_mod.writer.save.pick_export").getString(),
                        name, new String[] {"*.sav"},
                        Component.translatable("cartridge_mod.writer.save.filter").getString(),
                        path -> writeSave(path, data));
            }
            case SaveFilePayload.IMPORTED ->
                    setStatus(payload.message(), COLOR_NOTICE);
            // Any state other than EXPORT or IMPORTED is shown as an error with the server's
            // message.
            default ->
                    setStatus(payload.message(), COLOR_ERROR);
        }
        updateWidgets();
    }

    /**
     * Writes on a worker thread, then reports on the main thread only if this screen is still
     * open.
     */
    private void writeSave(Path path, byte[] data) {
        CompletableFuture
                .runAsync(() -> {
                    try {
                        Files.write(path, data);
                    } catch (IOException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                })
                .whenComplete((ignored, error) -> minecraft.execute(() -> {
                    if (minecraft.screen != this) {
                        return; // the GUI closed while the file was written
                    }
                    if (error != null) {
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        setStatus(Component.translatable("cartridge_mod.writer.save.write_failed", cause.getMessage()), COLOR_ERROR);
                    } else {
                        setStatus(Component.translatable("cartridge_mod.writer.save.exported",
                                path.getFileName().toString()), COLOR_NOTICE);
                    }
                }));
    }

    /**
     * Files dragged onto the window: in RESTORE mode they go through the
     * restore flow (the checksum must match the cartridge's), otherwise
     * they answer whatever BIOS/game question is up.
     */
    public void onFilesDrop(List<Path> paths) {
        // Only the first dropped file is used, and nothing is accepted during an upload.
        if (paths.isEmpty() || uploading()) return;
        if (mode() == Mode.RESTORE) {
            pickRestore(paths.get(0));
            return;
        }
        // Outside RESTORE, drops count only in BURN; EMPTY, COPY and ERASE ignore them.
        if (mode() != Mode.BURN) return;
        if (needBios) {
            pickBios(paths.get(0));
        } else if (!wants.isEmpty()) {
            pickExtra(paths.get(0));
        } else {
            pickGame(paths.get(0));
        }
    }

    /**
     * Only the header goes out here, with size and checksum; chunks wait for the server's first
     * SEND answer.
     */
    private void startUpload(int kind, Picked picked, String title) {
        upload = picked;
        uploadKind = kind;
        // The counters are reset before sending, so an answer to this upload never mixes with the
        // last one's progress.
        acked = 0;
        sent = 0;
        setStatus(Component.empty(), COLOR_TEXT);
        Services.NETWORK.sendToServer(new RomUploadStartPayload(kind, picked.system(),
                picked.path().getFileName().toString(), title,
                picked.data().length, picked.sha1()));
        updateWidgets();
    }

    /** Server answer: keep the window full, or finish the operation. */
    void onStatus(RomUploadStatusPayload payload) {
        // Every branch except SEND ends the upload by falling through to clear upload.
        Picked done = upload;
        switch (payload.state()) {
            case RomUploadStatusPayload.SEND -> {
                if (done == null) return; // a late answer after a cancel
                // The server decides the progress; sent never moves back, so chunks already in
                // flight are not sent again.
                acked = payload.received();
                sent = Math.max(sent, acked);
                pump();
                return;
            }
            case RomUploadStatusPayload.DONE -> {
                // For a BIOS upload the just-uploaded bytes are not the game, so the kept file is
                // cached instead, if there is one.
                Picked burned = done != null && uploadKind != RomUploadStartPayload.KIND_BIOS ? done : this.file;
                if (burned != null) cacheAsync(burned.data());
                this.file = null;
                forgetPending();
                titleBox.setValue("");
                setStatus(payload.message(), COLOR_NOTICE);
            }
            case RomUploadStatusPayload.NEED_BIOS -> {
                // The upload ends but the game stays in file, so after the BIOS is sent the user
                // can burn again.
                needBios = true;
                setStatus(payload.message(), COLOR_NOTICE);
            }
            case RomUploadStatusPayload.BIOS_DONE -> {
                // A local copy is kept only when this upload really was the BIOS; if that copy
                // fails it is only logged.
                if (done != null && uploadKind == RomUploadStartPayload.KIND_BIOS) {
                    byte[] bios = done.data();
                    CompletableFuture.runAsync(() -> {
                        try {
                            RomDownloads.installBios(Services.PLATFORM.gameDir(), RomFormats.FDS_BIOS, bios);
                        } catch (IOException e) {
                            Cartridge.LOGGER.warn("Couldn't keep a copy of the BIOS", e);
                        }
                    });
                }
                needBios = false;
                setStatus(payload.message(), COLOR_NOTICE);
            }
            default -> setStatus(payload.message(), COLOR_ERROR);
        }
        upload = null;
        updateWidgets();
    }

    /**
     * Sends chunks until everything is out or the window is full; for example, with acked at 0 it
     * stops once sent reaches 512 KiB, and each SEND answer moves acked and opens room for more.
     */
    private void pump() {
        // Called only from the SEND case, after it has checked that upload is non-null.
        byte[] data = upload.data();
        while (sent < data.length && sent - acked < UPLOAD_WINDOW) {
            int n = Math.min(RomUploadChunkPayload.MAX_CHUNK, data.length - sent);
            Services.NETWORK.sendToServer(new RomUploadChunkPayload(sent,
                    Arrays.copyOfRange(data, sent, sent + n)));
            sent += n;
        }
    }

    /**
     * Keeps a local copy of the burned bytes off the main thread; if that fails it is only logged
     * and the burn still counts.
     */
    private static void cacheAsync(byte[] data) {
        CompletableFuture.runAsync(() -> {
            try {
                RomCache.put(Services.PLATFORM.gameDir(), data);
            } catch (IOException e) {
                Cartridge.LOGGER.warn("Couldn't cache a burned ROM", e);
            }
        });
    }

    @Override
    public void removed() {
        super.removed();
        if (uploading()) {
            // The window is gone: tell the server to drop the unfinished upload.
            Services.NETWORK.sendToServer(RomUploadCancelPayload.INSTANCE);
        }
        // Cleared in any case, so a late answer from the server finds no upload and is ignored by
        // onStatus.
        upload = null;
    }

    private void setStatus(Component message, int color) {
        status = message;
        statusColor = color;
    }

    /**
     * Refreshes the widgets right before drawing, so the armed erase label expires on time even
     * between ticks.
     */
    @Override
    protected void beforeDraw() {
        updateWidgets();
    }

    @Override
    protected void drawOver(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Empty-slot hints on top of everything.
        if (this.hoveredSlot != null && !this.hoveredSlot.hasItem() && this.hoveredSlot.index < 2) {
            GuiDraw.tooltip(g, this.font, Component.translatable(this.hoveredSlot.index == 0
                    ? "cartridge_mod.writer.slot_main"
                    : "cartridge_mod.writer.slot_source"), mouseX, mouseY);
        }
    }

    @Override
    protected void drawBackground(GuiGraphics g, int mouseX, int mouseY) {
        GuiDraw.blit(g, BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void drawLabels(GuiGraphics g, int mouseX, int mouseY) {
        if (uploading()) {
            int total = upload.data().length;
            // An empty file counts as complete; for example 300 KiB acknowledged of 1200 KiB gives
            // 0.25, drawn as 25% and a bar of 40 of 160 pixels.
            float fraction = total == 0 ? 1f : (float) acked / total;
            GuiDraw.text(g, this.font, Component.translatable("cartridge_mod.writer.uploading",
                    Math.round(fraction * 100)), 8, STATUS_Y, COLOR_TEXT, false);
            g.fill(8, STATUS_Y + 11, 8 + STATUS_WIDTH, STATUS_Y + 15, 0xFF555555);
            g.fill(8, STATUS_Y + 11, 8 + Math.round(STATUS_WIDTH * fraction), STATUS_Y + 15, 0xFF55C055);
            return;
        }
        // With no status the mode's hint is shown in plain text color; at most three wrapped lines
        // are drawn, 10 pixels apart.
        Component text = status.getString().isEmpty() ? hint() : status;
        int color = status.getString().isEmpty() ? COLOR_TEXT : statusColor;
        List<FormattedCharSequence> lines = this.font.split(text, STATUS_WIDTH);
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            GuiDraw.text(g, this.font, lines.get(i), 8, STATUS_Y + i * 10, color, false);
        }
    }

    private Component hint() {
        return switch (mode()) {
            case EMPTY -> Component.translatable("cartridge_mod.writer.hint.empty");
            case BURN -> Component.translatable(needBios
                    ? "cartridge_mod.writer.need_bios" : "cartridge_mod.writer.hint.burn");
            case COPY -> Component.translatable("cartridge_mod.writer.hint.copy",
                    title(menu.source()));
            case ERASE -> Component.translatable("cartridge_mod.writer.hint.erase",
                    title(menu.main()));
            case RESTORE -> Component.translatable("cartridge_mod.writer.hint.restore",
                    title(menu.main()));
        };
    }

    /**
     * An empty title when the stack has no cartridge contents.
     */
    private static String title(ItemStack cart) {
        CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(cart);
        return contents == null ? "" : contents.title();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes, even while the title box has focus.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            minecraft.player.closeContainer();
            return true;
        }
        // While the title box can take input, keys are held back from the container screen's own
        // handling.
        return titleBox.keyPressed(keyCode, scanCode, modifiers)
                || titleBox.canConsumeInput()
                || super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** The limit from the synced config, so the server's number applies. */
    private static long maxRomSize() {
        // Both the read and the preparer path check against this limit.
        return CartridgeConfig.synced().maxRomSizeBytes();
    }

    private static String kilobytes(int bytes) {
        // Rounds up, so 1500 bytes show as 2 and 1024 bytes as 1.
        return String.valueOf((bytes + 1023) / 1024);
    }
}
