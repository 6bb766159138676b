// Stand-in for Minecraft's SoundManager: starts the sound engine (OpenAL) with the client; game sounds are not played.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;

public class SoundManager {
    private final Library library = new Library();

    public void start() {
        library.init();
    }

    public void stop() {
        library.cleanup();
    }
}
