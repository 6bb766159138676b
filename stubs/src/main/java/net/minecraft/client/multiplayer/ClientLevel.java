// Stand-in for Minecraft's ClientLevel: the client's copy of the level, kept in step by the server's packets.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        players.removeIf(AbstractClientPlayer::isRemoved);
        return players;
    }

    public void addPlayer(AbstractClientPlayer player) {
        player.setLevel(this);
        players.add(player);
    }

    /** One client tick: the clock and the block entity tickers (client side). */
    public void tick() {
        gameTime++;
        tickBlockEntities();
        for (AbstractClientPlayer player : List.copyOf(players())) player.tick();
    }
}
