// Stand-in for Minecraft's PlayerList: who is online, and operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * Gives a read-only view of the list, unlike Minecraft, which returns its own modifiable list.
     */
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** The player joins: it is listed, its client is sent the level, then the logged-in event fires. */
    public void placeNewPlayer(ServerPlayer player) {
        for (ServerPlayer other : players) {
            other.spawnPackets().forEach(player.connection::send);
            other.connection.send(new ClientboundPlayerInfoUpdatePacket(player.getGameProfile()));
        }
        players.add(player);
        player.serverLevel().sendLevelTo(player);
        player.initInventoryMenu();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The player leaves: its menu closes and its entity is gone. */
    public void remove(ServerPlayer player) {
        // This stub only tells the other clients, closes the menu and discards the entity;
        // Minecraft also saves the player's data and takes it out of its level.
        if (!players.remove(player)) return;
        for (ServerPlayer other : players) other.connection.send(new ClientboundPlayerInfoRemovePacket(player.getUUID()));
        player.doCloseContainer();
        player.discard();
    }

    public void op(GameProfile profile) { ops.put(profile.getId(), server.getOperatorUserPermissionLevel()); }
    public int opLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) p.connection.disconnect();
    }
}
