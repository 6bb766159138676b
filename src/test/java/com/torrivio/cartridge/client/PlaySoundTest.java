package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.emu.SharedMemory;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.rom.GenesisTestRom;

import java.lang.reflect.Field;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.ALC10;

/** J16: the game's sound goes to an OpenAL source placed at the TV; without an OpenAL device nothing is queued. */
class PlaySoundTest {
    @Test
    void gameSoundIsPlacedAtTheTv() throws Exception {
        try (PlaySetup s = PlaySetup.start("play-sound")) {
            // The stand-in Mega Drive core plays a tone; the player stands nearer the TV than the console.
            s.play(CartridgeBlocks.CONSOLE_VORTEX.get(), 0, s.burn(GenesisTestRom.build(), "MD"), CartridgeItems.CONTROLLER_VORTEX.get());
            // Thirty rounds, at least 300 ms, let samples build up in shared memory.
            s.tick(30);
            ConsoleInstance instance = s.instance();
            SharedMemory shm = instance.sharedMemory();
            short[] pcm = new short[2048];
            shm.readAudio(shm.audioPosition() - 1024, pcm);
            // Silence is all zeros, so a single nonzero sample counts as sound.
            assertTrue(java.util.stream.IntStream.range(0, pcm.length).anyMatch(i -> pcm[i] != 0), "the game makes sound");

            TvAudio audio = instance.audio();
            // The source's position lives in private fields, which are read by reflection.
            Vec3 at = new Vec3(field(audio, "x"), field(audio, "y"), field(audio, "z"));
            // The source must be within 0.6 of the TV block's centre.
            assertTrue(at.distanceTo(Vec3.atCenterOf(s.tv)) < 0.6, "placed at the TV: " + at);
            // The gain follows the RECORDS sound volume.
            assertEquals(s.mc.options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.RECORDS), field(audio, "gain"));
            // Without a current OpenAL context, the test checks the dropped-sound path instead of
            // failing.
            if (ALC10.alcGetCurrentContext() != 0L) {
                assertTrue(audio.pushes > 0 && audio.plays > 0, audio.describe());
                assertEquals(0x1012, audio.lastState, audio.describe()); // AL_PLAYING
            } else {
                // No OpenAL device: the game runs on and its sound is dropped before any source exists.
                assertEquals(0, audio.pushes, audio.describe());
            }
        }
    }

    /**
     * A renamed or non-float field makes this throw rather than read zero.
     */
    private static float field(TvAudio audio, String name) throws ReflectiveOperationException {
        Field f = TvAudio.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(audio);
    }
}
