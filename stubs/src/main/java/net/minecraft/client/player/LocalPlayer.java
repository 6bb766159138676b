// Stand-in for Minecraft's LocalPlayer: the player this client controls; tells the server where it is, looks, sneaks and which hotbar slot it holds.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;
    private ServerboundMovePlayerPacket lastMove;
    private int lastSelected;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Sends what changed since the last tick: position, facing and sneaking, then the selected slot. */
    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yBodyRot = getYRot();
        // Sneaking rides on the move packet here; the game sends it separately and resends
        // position at least every 20 ticks.
        ServerboundMovePlayerPacket move = new ServerboundMovePlayerPacket(getX(), getY(), getZ(), getYRot(), getXRot(),
                isShiftKeyDown());
        if (!move.equals(lastMove)) connection.send(move);
        lastMove = move;
        if (getInventory().selected != lastSelected) connection.send(new ServerboundSetCarriedItemPacket(getInventory().selected));
        lastSelected = getInventory().selected;
    }

    /** Where the server put the player; not sent back. */
    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        lastMove = new ServerboundMovePlayerPacket(x, y, z, yRot, xRot, isShiftKeyDown());
    }

    /** Closes the open menu here and on the server. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
