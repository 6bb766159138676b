package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.rom.RomFormats;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * The client side of one console. It follows the console's power, boot and cartridge ({@link #observe}), runs a
 * {@link ConsoleInstance} for the cartridge and turns its frames into a texture; swapping the cartridge shows a short
 * glitch.
 */
final class ConsoleView {
    /** How long a cartridge swap shows the glitch. */
    private static final long GLITCH_NANOS = 700_000_000L;
    /** Largest frame accepted: 600×512 RGBA. */
    private static final int MAX_FRAME_BYTES = 600 * 512 * 4;

    /**
     * Grows by one for every view that creates a texture, so each view registers under its own id.
     * Ids are not reused after dispose.
     */
    private static int nextTextureId;

    enum State {OFF, BLACK, STARTING, LOADING, PLAYING, GLITCH, ERROR}

    final GameKey key;
    @Nullable ConsoleBlockEntity entity;
    /** The player carrying the console, if any. */
    @Nullable Player carrier;
    ConsoleKind kind = ConsoleKind.PIXELON;
    Map<String, String> playerOptions = Map.of();
    @Nullable List<CartridgeContents> linkedCarts;
    /** The second carrier, if any. */
    @Nullable Player carrier2;
    /** The tick this view was last observed at. */
    long lastObservedTick;
    /** The TVs showing this console. */
    List<BlockPos> tvs = List.of();
    /** Where the console's sound comes from, if anywhere. */
    @Nullable Vec3 speaker;
    private ConsoleInstance instance;
    /** Which cartridge this is currently running, compared for the swap. */
    private UUID cartId;
    /** The console's power as we last saw it, so a fresh boot can be told from one that simply wasn't watching. */
    private boolean off = true;
    /** The boot epoch we last acted on: turning the console off and on again reboots the game under the same cartridge, and that has to be seen here or the screen keeps showing the halted game. */
    private int seenBoot;
    private ResourceLocation textureId;
    private ScreenTexture texture;
    private ByteBuffer frame;
    private ByteBuffer glitch;
    private int frameWidth;
    private int frameHeight;

    /** The aspect of the picture; 4:3 until a frame has arrived. */
    double pictureAspect() {
        return frameWidth > 0 ? kind.pictureAspect(frameWidth, frameHeight) : 4.0 / 3.0;
    }

    /**
     * -1 means no frame has been read since the last boot. Until one is read, state() reports
     * STARTING rather than PLAYING.
     */
    private long lastSequence = -1L;
    /**
     * A System.nanoTime deadline. 0 means no glitch is pending.
     */
    private long glitchEnd;

    /** Where the console is: between its two carriers, at its carrier, or at its block. */
    Vec3 where() {
        if (carrier != null && carrier2 != null) return carrier.position().add(carrier2.position()).scale(0.5).add(0, carrier.getBbHeight() * 0.6, 0);
        if (carrier != null) return carrier.position().add(0, carrier.getBbHeight() * 0.6, 0);
        return key.console() != null ? Vec3.atCenterOf(key.console()) : Vec3.ZERO;
    }

    ConsoleView(GameKey key) {
        this.key = key;
    }

    /**
     * Let go of the game because this client left its range, then power off.
     */
    void leave() {
        if (instance != null) instance.leaveRange();
        instance = null;
        powerOff();
    }

    /**
     * Both are 0 until the first switch on or off, which sinceOn and sinceOff read as "never".
     */
    private long onAt;
    private long offAt;

    /**
     * Follow the console as it is: power, range, boot epoch and the cartridge in it.
     */
    void observe(boolean powered, boolean inRange, int bootId, CartridgeContents cart, Path gameDir) {
        if (!powered) {
            // Only a switch from on to off counts as switching off, for the fade-out.
            if (!off) offAt = System.nanoTime();
            powerOff();
            return;
        }
        // Out of range the game is left rather than stopped, the same way as leave().
        if (!inRange) {
            if (instance != null) instance.leaveRange();
            instance = null;
            powerOff();
            return;
        }
        // A new boot epoch restarts the game even with the same cartridge still in.
        if (off || bootId != seenBoot) {
            seenBoot = bootId;
            boot(cart, gameDir, bootId);
            return;
        }
        // After a pull the instance is null, so running() is false and a newly inserted cartridge
        // does not start. It waits for the next power-on or boot epoch. An ERROR or STOPPED game
        // is also left as it is. A null cartridge while running counts as a pull.
        if (!running() || (cart != null && cart.cartId().equals(cartId))) return;
        // The cartridge was pulled or swapped: drop the game and show the glitch.
        instance.pull();
        instance = null;
        cartId = null;
        glitchEnd = System.nanoTime() + GLITCH_NANOS;
    }

    private void boot(CartridgeContents cart, Path gameDir, int bootId) {
        // Only an off-to-on switch resets onAt, so a reboot while powered does not replay the
        // switch-on.
        if (off) onAt = System.nanoTime();
        stopInstance();
        off = false;
        // Reset so the new game reads as STARTING until it delivers its own first frame.
        lastSequence = -1L;
        glitchEnd = 0L;
        if (cart == null) {
            cartId = null;
            return;
        }
        cartId = cart.cartId();
        // Without a local player, the all-zero UUID is passed.
        var me = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getUUID() : new UUID(0, 0);
        instance = new ConsoleInstance(kind, cart, gameDir, key, bootId, me, playerOptions, linkedCarts);
        instance.start();
    }

    void powerOff() {
        stopInstance();
        off = true;
        glitchEnd = 0L;
    }

    /**
     * The frame buffers come from memAlloc and are not garbage collected, so they must be freed
     * here. A later picture() call allocates them again through ensureTexture.
     */
    void dispose() {
        powerOff();
        if (textureId != null) Minecraft.getInstance().getTextureManager().release(textureId);
        textureId = null;
        texture = null;
        if (frame != null) MemoryUtil.memFree(frame);
        if (glitch != null) MemoryUtil.memFree(glitch);
        glitch = null;
        frame = null;
    }

    private void stopInstance() {
        if (instance != null) instance.stop();
        instance = null;
    }

    private boolean running() {
        // ERROR and STOPPED count as not running, so observe() ignores a swap for them.
        return instance != null && instance.status() != ConsoleInstance.Status.ERROR && instance.status() != ConsoleInstance.Status.STOPPED;
    }

    ConsoleInstance instance() {
        return instance;
    }

    State state() {
        if (off) return State.OFF;
        if (System.nanoTime() < glitchEnd) return State.GLITCH;
        if (instance == null) return State.BLACK;
        return switch (instance.status()) {
            case STARTING, SYNCING -> State.STARTING;
            case DOWNLOADING_ROM -> State.LOADING;
            // A running game still shows as STARTING until its first frame has been read.
            case RUNNING -> lastSequence >= 0 ? State.PLAYING : State.STARTING;
            case ERROR -> State.ERROR;
            case STOPPED -> State.BLACK;
        };
    }

    /** The status line, or null when there is nothing to say. */
    @Nullable Component message() {
        if (instance == null) return null;
        return switch (instance.status()) {
            // The FDS BIOS is recognised by its SHA-1 and gets its own message instead of the
            // cartridge title.
            case DOWNLOADING_ROM -> RomFormats.FDS_BIOS.sha1().equals(instance.downloading())
                    ? Component.translatable("cartridge_mod.tv.loading_bios")
                    : Component.translatable("cartridge_mod.tv.loading", instance.cart().title());
            case RUNNING -> {
                UUID waitingFor = instance.waitingFor();
                yield waitingFor == null ? null : Component.translatable("cartridge_mod.tv.waiting", playerName(waitingFor));
            }
            case ERROR -> instance.error();
            default -> null;
        };
    }

    /** Nanoseconds since the console was switched on, or {@link Long#MAX_VALUE} if it never was. */
    long sinceOn(long now) {
        return onAt == 0 ? Long.MAX_VALUE : now - onAt;
    }

    long sinceOff(long now) {
        return offAt == 0 ? Long.MAX_VALUE : now - offAt;
    }

    /** The last image this console showed, whatever its state now. */
    @Nullable ResourceLocation lastPicture() {
        return texture != null && texture.hasImage() ? textureId : null;
    }

    /** Whether the session is paused while the game is playing. */
    boolean paused() {
        return instance != null && instance.sessionPaused() && state() == State.PLAYING;
    }

    private static Component playerName(UUID id) {
        var conn = Minecraft.getInstance().getConnection();
        var info = conn != null ? conn.getPlayerInfo(id) : null;
        return info != null ? Component.literal(info.getProfile().getName()) : Component.translatable("cartridge_mod.console.someone");
    }

    /** How far the ROM download has got, or -1 when nothing is downloading. */
    float progress() {
        var sha1 = instance == null ? null : instance.downloading();
        // Clamped so any negative value reads as 0. -1 is kept only for "nothing downloading".
        return sha1 == null ? -1f : Math.max(0f, RomDownloads.progress(sha1));
    }

    /**
     * The picture to show: the newest frame while playing, the glitch during a swap, otherwise null.
     */
    @Nullable ResourceLocation picture() {
        var state = state();
        if (state == State.PLAYING || state == State.STARTING) {
            var shm = instance == null ? null : instance.sharedMemory();
            // A frame is read and uploaded only when the ring's sequence has moved past the one
            // last shown.
            if (shm != null && shm.frameSequence() != lastSequence) {
                ensureTexture();
                var f = shm.readFrame(frame);
                // A frame larger than the buffer is dropped, for example 640×512×4 exceeds
                // 600×512×4. lastSequence is left unchanged, so the next call tries again.
                if (f != null && f.width() * f.height() * 4 <= MAX_FRAME_BYTES) {
                    frameWidth = f.width();
                    frameHeight = f.height();
                    lastSequence = f.sequence();
                    texture.upload(frame, frameWidth, frameHeight);
                }
            }
        } else if (state == State.GLITCH && frameWidth > 0) {
            // The glitch is this console's own last frame torn apart, redrawn every 50 ms.
            var now = System.nanoTime();
            if (now >= nextGlitchFrame) {
                nextGlitchFrame = now + 50_000_000L;
                texture.upload(glitchFrame(), frameWidth, frameHeight);
            }
        }
        // Frames are uploaded during STARTING, but the texture is shown only while PLAYING or in
        // the glitch.
        return (texture != null && texture.hasImage()) && (state == State.PLAYING || state == State.GLITCH) ? textureId : null;
    }

    private long nextGlitchFrame;

    private void ensureTexture() {
        if (texture != null) return;
        texture = new ScreenTexture();
        textureId = Cartridge.id("screen/" + nextTextureId++);
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
        // One buffer each for the frame and for the glitch, allocated once.
        frame = MemoryUtil.memAlloc(MAX_FRAME_BYTES);
        glitch = MemoryUtil.memAlloc(MAX_FRAME_BYTES);
    }

    /** The last frame, shifted sideways in bands, with some bands snowed over in blocks. Reads {@link #frame} and writes {@link #glitch}. */
    private ByteBuffer glitchFrame() {
        var r = ThreadLocalRandom.current();
        int rowBytes = frameWidth * 4;
        for (int y = 0; y < frameHeight; ) {
            // Bands are 2 to 25 rows high.
            int band = 2 + r.nextInt(24);
            int source = r.nextInt(frameHeight);
            // Shift in whole steps of 8 pixels.
            int shift = (r.nextInt(frameWidth) - frameWidth / 2) / 8 * 8;
            boolean snow = r.nextInt(6) == 0;
            // One random colour per band, with the low byte forced to 0xFF.
            int noise = r.nextInt() << 8 | 0xFF;
            for (int row = y; row < Math.min(frameHeight, y + band); row++) {
                // Source rows wrap around to the top, so a band starting near the bottom stays
                // inside the frame.
                int from = (source + row - y) % frameHeight * rowBytes;
                for (int x = 0; x < frameWidth; x++) {
                    int out = row * rowBytes + x * 4;
                    // Snow comes in 8-pixel blocks, not single pixels.
                    if (snow && ((x >> 3) + row) % 3 == 0) this.glitch.putInt(out, noise);
                    else this.glitch.putInt(out, frame.getInt(from + Math.floorMod(x + shift, frameWidth) * 4));
                }
            }
            y += band;
        }
        return this.glitch;
    }
}
