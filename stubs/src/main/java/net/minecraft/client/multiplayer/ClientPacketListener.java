// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection; applies what the server sends on the game thread and sends the client's packets.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Packets from the server reach these handlers through receive, which queues each one on the game
 * thread, and outgoing packets go straight to the consumer given to the constructor; no network
 * connection is involved.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Consumer<Packet<ServerGamePacketListener>> server;
    private final Map<UUID, PlayerInfo> playerInfo = new ConcurrentHashMap<>();
    private final List<Component> chat = new ArrayList<>();
    private ClientLevel level;

    /** {@code server} takes the packets this client sends. */
    public ClientPacketListener(Minecraft minecraft, Consumer<Packet<ServerGamePacketListener>> server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public void send(Packet<ServerGamePacketListener> packet) {
        server.accept(packet);
    }

    /** Runs a command on the server, as typing it or clicking it in chat does ({@code /} optional). */
    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    /** A packet or payload arrives from the server (any thread); it is handled on the game thread. */
    @SuppressWarnings("unchecked")
    public void receive(Object message) {
        if (message instanceof CustomPacketPayload payload) {
            NetworkRegistry.handle(payload, PacketFlow.CLIENTBOUND, minecraft.player, minecraft::execute);
        } else if (message instanceof Packet<?> packet) {
            minecraft.execute(() -> ((Packet<ClientGamePacketListener>) packet).handle(this));
        }
    }

    public void addPlayerInfo(GameProfile profile) {
        playerInfo.put(profile.getId(), new PlayerInfo(profile));
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }

    /** The chat and action-bar lines received, oldest first. */
    public List<Component> chat() {
        return chat;
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level.setBlock(packet.pos(), packet.blockState(), 19);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity be = level.getBlockEntity(packet.getPos());
        if (be != null && be.getType() == packet.getType()) be.handleUpdateTag(packet.getTag(), level.registryAccess());
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title());
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        minecraft.player.clientSideCloseContainer();
    }

    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) menu.initializeContents(packet.stateId(), packet.items(), packet.carried());
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = minecraft.player;
        if (packet.containerId() == -1) {
            player.containerMenu.setCarried(packet.item());
            return;
        }
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) menu.setItem(packet.slot(), packet.stateId(), packet.item());
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) menu.setData(packet.id(), packet.value());
    }

    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        // Minecraft applies the packet's relative-position flags and answers with a teleport
        // acknowledgement; this stub moves the player to the absolute values and sends nothing
        // back.
        minecraft.player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        chat.add(packet.content());
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        addPlayerInfo(packet.profile());
        // Minecraft adds player entities through the add-entity packet, not here; in this stub the
        // info update also creates the RemotePlayer for any other player.
        if (!packet.profile().getId().equals(minecraft.player.getUUID())) level.addPlayer(new RemotePlayer(level, packet.profile()));
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        playerInfo.remove(packet.profileId());
        Player player = level.getPlayerByUUID(packet.profileId());
        // Removing the info here also discards the matching remote player, which Minecraft leaves
        // to the remove-entities packet.
        if (player instanceof RemotePlayer) player.discard();
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        if (level.getPlayerByUUID(packet.id()) instanceof RemotePlayer player)
            player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    @Override
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        if (level.getPlayerByUUID(packet.id()) instanceof RemotePlayer player) {
            player.setItemSlot(EquipmentSlot.MAINHAND, packet.mainHand());
            player.setItemSlot(EquipmentSlot.OFFHAND, packet.offhand());
        }
    }

    @Nullable
    private AbstractContainerMenu menu(int containerId) {
        LocalPlayer player = minecraft.player;
        if (containerId == 0) return player.inventoryMenu;
        return player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }
}
