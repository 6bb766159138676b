// Stand-in for Minecraft's ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    /** A chat line or action-bar text the player was shown. */
    public record Message(Component text, boolean overlay) {}

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final List<Message> messages = new ArrayList<>();
    private int containerCounter;
    @Nullable private ClientboundTeleportEntityPacket sentMove;
    @Nullable private ClientboundSetEquipmentPacket sentEquipment;

    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(-1, menu.incrementStateId(), -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        // The player starts at the origin with yaw 0, where Minecraft places a new player at the
        // level's shared spawn position and angle.
        super(level, BlockPos.ZERO, 0, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        // The player builds its own packet listener with no client attached, where in Minecraft
        // the connection field stays null until placeNewPlayer creates the listener.
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Starts syncing the player's own inventory screen; done when the player joins. */
    public void initInventoryMenu() { inventoryMenu.setSynchronizer(synchronizer); }

    /** One server tick for this player: carried items tick, the open menu syncs or closes when out of reach. */
    @Override
    public void tick() {
        getInventory().tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
        if (containerMenu != inventoryMenu) inventoryMenu.broadcastChanges();
    }

    /** Moves the player here and on its client. */
    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        connection.send(new ClientboundPlayerPositionPacket(x, y, z, getYRot(), getXRot()));
    }

    // ---- what other players' clients see of this one ----

    private ClientboundTeleportEntityPacket move() {
        return new ClientboundTeleportEntityPacket(getUUID(), getX(), getY(), getZ(), getYRot(), getXRot());
    }

    private ClientboundSetEquipmentPacket equipment() {
        return new ClientboundSetEquipmentPacket(getUUID(), getMainHandItem(), getOffhandItem());
    }

    /** What a client needs to list and see this player. */
    public List<Packet<?>> spawnPackets() {
        return List.of(new ClientboundPlayerInfoUpdatePacket(getGameProfile()), move(), equipment());
    }

    /** Where this player went and what it holds, as far as that changed since the last call. */
    public List<Packet<?>> trackedChanges() {
        List<Packet<?>> out = new ArrayList<>();
        ClientboundTeleportEntityPacket move = move();
        if (!move.equals(sentMove)) out.add(sentMove = move);
        ClientboundSetEquipmentPacket equipment = sentEquipment;
        if (equipment == null || !ItemStack.matches(equipment.mainHand(), getMainHandItem())
                || !ItemStack.matches(equipment.offhand(), getOffhandItem())) out.add(sentEquipment = equipment());
        return out;
    }

    // ---- menus ----

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // A null menu returns empty without a word here, where Minecraft first shows a spectator
        // an action-bar message that containers can't be opened.
        if (menu == null) return OptionalInt.empty();
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        containerMenu = menu;
        menu.setSynchronizer(synchronizer);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    public void doCloseContainer() {
        // Minecraft also calls inventoryMenu.transferState(containerMenu) before switching back,
        // which this stub leaves out.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- messages, permissions, game mode ----

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
        connection.send(new ClientboundSystemChatPacket(message, actionBar));
    }

    @Override
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** What the player was shown so far, oldest first. */
    public List<Message> messages() { return messages; }

    @Override
    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, server.getProfilePermissions(getGameProfile()));
    }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public boolean hasDisconnected() { return connection.isDisconnected(); }
}
