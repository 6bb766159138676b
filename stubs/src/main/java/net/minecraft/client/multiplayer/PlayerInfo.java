// Stand-in for Minecraft's PlayerInfo: a listed player of the server the client is on.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/**
 * Only the profile; the game's also keeps latency, game mode and skin.
 */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
