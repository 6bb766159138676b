package com.torrivio.cartridge.emu;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.rom.GameBoyAdvanceTestRom;
import com.torrivio.cartridge.rom.GameBoyTestRom;
import com.torrivio.cartridge.rom.GenesisTestRom;
import com.torrivio.cartridge.rom.RomFormats;
import com.torrivio.cartridge.rom.SnesTestRom;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** cartridge-host and the packed cores, driven through Natives and HostProcess as ConsoleInstance does. */
class HostProcessTest {

    /**
     * Input word with only bit 3 set, which is the value 8. The tests hold it on a port to make
     * the test ROMs react.
     */
    private static final int START = 1 << 3;

    /**
     * Static, so every test in the class extracts into and runs from the same temporary directory.
     */
    @TempDir
    static Path gameDir;

    /**
     * Overwritten by each start call, so it always names the most recently started host's
     * shared-memory file.
     */
    private static Path shmFile;

    /** Extracts the host and the kind's core, starts the host and sets the options, as ConsoleInstance does. */
    private static HostProcess start(ConsoleKind kind, Map<String, String> playerOptions) throws IOException {
        // The test fails outright on a platform with no packaged host.
        HostPlatform platform = HostPlatform.current().orElseThrow();
        // System.nanoTime makes the file name differ for each host started in the shared
        // directory.
        shmFile = SharedMemory.directory(gameDir).resolve("console-" + System.nanoTime() + SharedMemory.FILE_SUFFIX);
        HostProcess host = HostProcess.start(Natives.extractHost(gameDir, platform), shmFile,
                gameDir.resolve("cartridge_mod").resolve("system"));
        // The core must be loaded before any option is set. Kind options are sent first and player
        // options after them, so a player option with the same key is sent last.
        host.loadCore(Natives.extractCore(gameDir, platform, kind.core()));
        for (var option : kind.options().entrySet()) host.setOption(option.getKey(), option.getValue());
        for (var option : playerOptions.entrySet()) host.setOption(option.getKey(), option.getValue());
        return host;
    }

    private static HostProcess.AvInfo load(HostProcess host, ConsoleKind kind, byte[] rom) throws IOException {
        // The ROM's format is detected from its bytes and mapped to the file name the kind
        // expects. An undetected format throws before anything is sent to the host.
        return host.loadGame(kind.gameFileName(RomFormats.detect(rom).orElseThrow()), rom);
    }

    /** {@code frames} frames of input with {@code word} on port {@code port}. */
    private static int[] held(int frames, int ports, int port, int word) {
        // The array is frame-major with `ports` entries per frame. For example, frames=3, ports=2,
        // port=0 sets indices 0, 2 and 4 to word and leaves the other entries at 0.
        int[] in = new int[frames * ports];
        for (int f = 0; f < frames; f++) in[f * ports + port] = word;
        return in;
    }

    private static ByteBuffer frame(HostProcess host, int width, int height) {
        // Sized to the whole shared memory so any frame the host wrote fits, and the reported size
        // must match the expected width and height.
        ByteBuffer picture = ByteBuffer.allocate(SharedMemory.SIZE);
        SharedMemory.Frame f = host.sharedMemory().readFrame(picture);
        assertEquals(width + "x" + height, f.width() + "x" + f.height());
        return picture;
    }

    private static int[] centre(HostProcess host) {
        ByteBuffer picture = ByteBuffer.allocate(SharedMemory.SIZE);
        SharedMemory.Frame f = host.sharedMemory().readFrame(picture);
        // The frame uses 4 bytes per pixel, and this is the byte offset of the middle pixel. For a
        // 160x144 frame it is (72*160 + 80) * 4 = 46400. The bytes are masked with 255 to read
        // them as unsigned.
        int at = (f.height() / 2 * f.width() + f.width() / 2) * 4;
        return new int[] {picture.get(at) & 255, picture.get(at + 1) & 255, picture.get(at + 2) & 255, picture.get(at + 3) & 255};
    }

    @ParameterizedTest
    @ValueSource(strings = {"pocketron_color", "super_pixelon", "pocketron_advance"})
    void testRomTurnsFromRedToGreenWhileStartIsHeld(String id) throws IOException {
        ConsoleKind kind = ConsoleKind.byId(id).orElseThrow();
        byte[] rom = switch (id) {
            case "pocketron_color" -> GameBoyTestRom.build();
            case "super_pixelon" -> SnesTestRom.build();
            default -> GameBoyAdvanceTestRom.build();
        };
        int ports = kind.ports();
        try (HostProcess host = start(kind, Map.of())) {
            load(host, kind, rom);
            // mGBA cores are switched to emulated time before any frame is run.
            if (kind.core() == CoreSpec.MGBA) MgbaClock.useEmulatedTime(host);
            // Sixty frames with every port idle let the ROM settle on its first, red picture.
            host.run(60, 0, ports, new int[60 * ports]);
            int[] red = centre(host);
            // The fourth byte must be 255, alongside a strong red and a weak green.
            assertTrue(red[0] > 150 && red[1] < 100 && red[3] == 255, Arrays.toString(red));
            // Thirty frames holding START on port 0 must turn the centre green.
            host.run(30, 0, ports, held(30, ports, 0, START));
            int[] green = centre(host);
            assertTrue(green[1] > 150 && green[0] < 100, Arrays.toString(green));
            // For mGBA kinds the first save byte must equal the value the test ROM writes.
            if (kind.core() == CoreSpec.MGBA) assertEquals(0x5A, host.getSram()[0], "the game's save byte");
        }
    }

    @Test
    void standInsRunGenesisAndPixelon64GamesAndHonourTheRunFlags() throws IOException {
        // A 1 MiB image of seeded random bytes. Its first four bytes are overwritten with a fixed
        // big-endian word so that format detection in load accepts it, since load throws
        // otherwise.
        byte[] n64 = new byte[1 << 20];
        new Random(64).nextBytes(n64);
        ByteBuffer.wrap(n64).putInt(0x80371240);
        for (ConsoleKind kind : new ConsoleKind[] {ConsoleKind.VORTEX_DRIVE, ConsoleKind.PIXELON_64}) {
            int ports = kind.ports();
            try (HostProcess host = start(kind, Map.of())) {
                // Starting a host must create the shared-memory file at its full size.
                assertEquals(SharedMemory.SIZE, Files.size(shmFile));
                HostProcess.AvInfo av = load(host, kind, kind == ConsoleKind.VORTEX_DRIVE ? GenesisTestRom.build() : n64);
                host.setChecksum(HostProcess.CHECKSUM_PICTURE);
                // The state taken right after boot is restored after the idle run. That way the
                // input run starts from the same point, and any checksum difference comes from the
                // input alone.
                byte[] boot = host.serialize();
                host.run(10, 0, ports, new int[10 * ports]);
                long idle = host.checksum();
                host.unserialize(boot);
                // The N64 stick alone, on the last port: the analog path.
                int word = kind == ConsoleKind.PIXELON_64 ? N64Pad.encode(0, 1f, 0f) : START;
                host.run(10, 0, ports, held(10, ports, ports - 1, word));
                assertNotEquals(idle, host.checksum(), kind + ": input changes the picture");

                SharedMemory shm = host.sharedMemory();
                long sequence = shm.frameSequence(), audio = shm.audioPosition();
                // With mute and no-video set, five frames must advance neither the frame sequence
                // nor the audio position.
                host.run(5, HostProcess.RUN_MUTE | HostProcess.RUN_NO_VIDEO, ports, new int[5 * ports]);
                assertEquals(sequence, shm.frameSequence());
                assertEquals(audio, shm.audioPosition());
                host.run(5, HostProcess.RUN_RENDER_LAST_ONLY, ports, new int[5 * ports]);
                // Rendering only the last frame raises the sequence by 2 for the run's single
                // picture. Audio must still cover all five frames within 10 samples, for example 5
                // * 44100 / 60 = 3675 at 44100 Hz and 60 fps.
                assertEquals(sequence + 2, shm.frameSequence(), "one picture for the run");
                assertEquals(5 * av.sampleRate() / av.fps(), shm.audioPosition() - audio, 10);
            }
        }
    }

    @Test
    void unserializingRepeatsTheSameRun() throws IOException {
        byte[] rom = GameBoyTestRom.withBattery();
        for (ConsoleKind kind : new ConsoleKind[] {ConsoleKind.POCKETRON, ConsoleKind.POCKETRON_LINK}) {
            int ports = kind.ports();
            try (HostProcess host = start(kind, Map.of())) {
                // The linked kind loads two copies of the same ROM through the link subsystem
                // instead of a single game.
                if (kind == ConsoleKind.POCKETRON) load(host, kind, rom);
                else host.loadGameLinked(HostProcess.SUBSYSTEM_GAME_BOY_LINK, new String[] {"game.gbc", "game.gbc"},
                        new byte[][] {rom, rom});
                host.run(10, 0, ports, new int[10 * ports]);
                // The state is taken after 10 idle frames, and then 20 frames with START are run.
                // After restoring that state, rerunning the same input must give the same checksum
                // and byte-identical serialized state, for both the single and the linked kind.
                byte[] state = host.serialize();
                int[] in = held(20, ports, 0, START);
                host.run(20, 0, ports, in);
                long first = host.checksum();
                byte[] after = host.serialize();
                host.unserialize(state);
                host.run(20, 0, ports, in);
                assertEquals(first, host.checksum(), kind.id());
                assertArrayEquals(after, host.serialize(), kind.id());
            }
        }
    }

    @Test
    void linkedPairKeepsOneSaveAndHalfThePicturePerGameBoy() throws IOException {
        byte[] rom = GameBoyTestRom.withBattery();
        try (HostProcess host = start(ConsoleKind.POCKETRON_LINK,
                Map.of("sameboy_model_1", "Game Boy Color", "sameboy_model_2", "Game Boy"))) {
            HostProcess.AvInfo av = host.loadGameLinked(HostProcess.SUBSYSTEM_GAME_BOY_LINK,
                    new String[] {"game.gbc", "game.gbc"}, new byte[][] {rom, rom});
            // Two 160-pixel-wide screens side by side give a base width of 320.
            assertEquals(320, av.baseWidth());
            host.run(1, 0, 2, new int[2]);
            ByteBuffer same = frame(host, 320, 144);
            // A 320-pixel row is 1280 bytes, so these two 640-byte slices are the left and right
            // halves of the first row.
            assertEquals(same.slice(0, 640), same.slice(640, 640), "left and right show the same game");

            // START is held on port 0 only, so only the left half must change.
            host.run(10, 0, 2, held(10, 2, 0, START));
            ByteBuffer apart = frame(host, 320, 144);
            assertNotEquals(apart.slice(0, 640), apart.slice(640, 640), "port 1 moves the left Game Boy only");
            // The left SRAM must be 8192 bytes and no longer all zero, while the right SRAM stays
            // all zero.
            byte[] first = host.getMemory(HostProcess.MEMORY_GAME_BOY_1_SRAM);
            assertEquals(8192, first.length);
            assertFalse(Arrays.equals(new byte[8192], first), "the left game wrote its save");
            assertArrayEquals(new byte[8192], host.getMemory(HostProcess.MEMORY_GAME_BOY_2_SRAM));

            byte[] save = new byte[8192];
            new Random(2).nextBytes(save);
            // Writing the right SRAM must read back as written and leave the left SRAM unchanged.
            host.setMemory(HostProcess.MEMORY_GAME_BOY_2_SRAM, save);
            assertArrayEquals(save, host.getMemory(HostProcess.MEMORY_GAME_BOY_2_SRAM));
            assertArrayEquals(first, host.getMemory(HostProcess.MEMORY_GAME_BOY_1_SRAM));
        }
        try (HostProcess host = start(ConsoleKind.POCKETRON, Map.of())) {
            load(host, ConsoleKind.POCKETRON, rom);
            // On a single Pocketron the SRAM size is taken from the host, must be 8192, and must
            // round-trip random bytes.
            byte[] save = new byte[host.getSram().length];
            assertEquals(8192, save.length);
            new Random(1).nextBytes(save);
            host.setSram(save);
            assertArrayEquals(save, host.getSram());
        }
    }

    @Test
    void coreErrorsComeBackAsHostExceptionsAndAKilledHostAsEof() throws Exception {
        try (HostProcess host = start(ConsoleKind.VORTEX_DRIVE, Map.of())) {
            // Running before any game is loaded must come back as a HostException.
            assertThrows(HostProcess.HostException.class, () -> host.run(1, 0, 2, new int[2]), "no game yet");
            load(host, ConsoleKind.VORTEX_DRIVE, GenesisTestRom.build());
            // A 3-byte state is rejected with a HostException, and the next run must still
            // succeed.
            assertThrows(HostProcess.HostException.class, () -> host.unserialize(new byte[3]));
            host.run(1, 0, 2, new int[2]);

            // After 300 ms this thread kills the host while a 200,000-frame run is still in
            // progress, so reading the reply hits end of stream.
            Thread killer = new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                host.kill();
            });
            killer.start();
            assertThrows(EOFException.class, () -> host.run(200_000, 7, 2, new int[400_000]));
            // Joining ensures the kill has happened before try-with-resources closes the host.
            killer.join();
        }
    }
}
