// Stand-in for Blaze3D's audio Library: opens OpenAL's default device and makes its context current, as the game's sound engine does.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Library {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundEngine");
    private long device;
    private long context;

    /** Loads OpenAL and opens the default device when there is one; without a device no context is current. */
    public void init() {
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null); // loads OpenAL on first use
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("OpenAL could not be loaded: {}", e.toString());
            return;
        }
        if (device == 0L) {
            LOGGER.warn("No OpenAL device: sound is off");
            return;
        }
        ALCCapabilities caps = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(caps);
        LOGGER.info("OpenAL initialized on {}", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
    }

    public void cleanup() {
        if (context != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
        }
        if (device != 0L) ALC10.alcCloseDevice(device);
        context = device = 0L;
    }
}
