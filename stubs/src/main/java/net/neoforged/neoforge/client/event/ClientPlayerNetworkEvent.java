// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client joining or leaving a server.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the game mode and player without getters; NeoForge's event returns them through
 * getMultiPlayerGameMode and getPlayer.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    @Nullable private final MultiPlayerGameMode gameMode;
    @Nullable private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(@Nullable MultiPlayerGameMode gameMode, @Nullable LocalPlayer player) {
        this.gameMode = gameMode;
        this.player = player;
    }

    public static final class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode gameMode, LocalPlayer player) {
            super(gameMode, player);
        }
    }

    public static final class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable MultiPlayerGameMode gameMode, @Nullable LocalPlayer player) {
            super(gameMode, player);
        }
    }
}
