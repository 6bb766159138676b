// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer payloads are written to.
package net.minecraft.network;

/**
 * This holds no registry access, unlike the game's class, which is built around one.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
        super();
    }

    public RegistryFriendlyByteBuf(byte[] data) {
        super(data);
    }
}
