// Stand-in for Minecraft's GameProtocols: the game packets' wire form, each by its number, for a connection over the network.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Packets of both directions share one numbering, in the order of the add calls; Minecraft gives
 * each direction its own protocol, with ids in that protocol's own registration order.
 */
public final class GameProtocols {
    private record Type<P>(Class<P> type, StreamEncoder<RegistryFriendlyByteBuf, P> encoder, StreamDecoder<RegistryFriendlyByteBuf, P> decoder) {}

    private static final List<Type<?>> TYPES = new ArrayList<>();

    private static <P extends Packet<?>> void add(Class<P> type, StreamEncoder<RegistryFriendlyByteBuf, P> encoder,
            StreamDecoder<RegistryFriendlyByteBuf, P> decoder) {
        TYPES.add(new Type<>(type, encoder, decoder));
    }

    /** The packet's number (from 1), then its fields. */
    @SuppressWarnings("unchecked")
    public static void encode(RegistryFriendlyByteBuf buf, Packet<?> packet) {
        for (int i = 0; i < TYPES.size(); i++) {
            if (TYPES.get(i).type() == packet.getClass()) {
                // Numbers here start at 1; Minecraft's packet ids start at 0.
                buf.writeVarInt(i + 1);
                ((Type<Packet<?>>) TYPES.get(i)).encoder().encode(buf, packet);
                return;
            }
        }
        throw new IllegalArgumentException("No wire form for " + packet.getClass().getSimpleName());
    }

    public static Packet<?> decode(RegistryFriendlyByteBuf buf, int number) {
        if (number < 1 || number > TYPES.size()) throw new DecoderException("Unknown packet " + number);
        return (Packet<?>) TYPES.get(number - 1).decoder().decode(buf);
    }

    // ---- the parts ----

    private static void pos(RegistryFriendlyByteBuf b, BlockPos pos) { b.writeLong(pos.asLong()); }

    private static void id(RegistryFriendlyByteBuf b, ResourceLocation id) { b.writeUtf(id.toString()); }

    private static ResourceLocation id(RegistryFriendlyByteBuf b) { return ResourceLocation.parse(b.readUtf()); }

    private static void item(RegistryFriendlyByteBuf b, ItemStack stack) { ItemStack.OPTIONAL_STREAM_CODEC.encode(b, stack); }

    private static ItemStack item(RegistryFriendlyByteBuf b) { return ItemStack.OPTIONAL_STREAM_CODEC.decode(b); }

    /** A tag value: its type id, then the value (compounds and lists hold further values); also the server's level files. */
    public static void tag(RegistryFriendlyByteBuf b, Object v) {
        // Compounds and lists here start with a count of entries; Minecraft's NBT ends a compound
        // with an end tag and gives a list its element type and an int length.
        int type = Tag.idOf(v);
        b.writeByte(type);
        switch (type) {
            case Tag.TAG_BYTE -> b.writeByte((Byte) v);
            case Tag.TAG_SHORT -> b.writeShort((Short) v);
            case Tag.TAG_INT -> b.writeInt((Integer) v);
            case Tag.TAG_LONG -> b.writeLong((Long) v);
            case Tag.TAG_FLOAT -> b.writeFloat((Float) v);
            case Tag.TAG_DOUBLE -> b.writeDouble((Double) v);
            case Tag.TAG_BYTE_ARRAY -> b.writeByteArray((byte[]) v);
            case Tag.TAG_STRING -> b.writeUtf((String) v);
            case Tag.TAG_LIST -> {
                b.writeVarInt(((ListTag) v).size());
                for (Tag t : (ListTag) v) tag(b, t);
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = (CompoundTag) v;
                b.writeVarInt(c.size());
                for (String key : c.getAllKeys()) {
                    b.writeUtf(key);
                    tag(b, c.getValue(key));
                }
            }
            case Tag.TAG_INT_ARRAY -> {
                b.writeVarInt(((int[]) v).length);
                for (int n : (int[]) v) b.writeInt(n);
            }
            case Tag.TAG_LONG_ARRAY -> {
                b.writeVarInt(((long[]) v).length);
                for (long n : (long[]) v) b.writeLong(n);
            }
            default -> throw new IllegalArgumentException("Not a tag value: " + v);
        }
    }

    public static Object tag(RegistryFriendlyByteBuf b) {
        int type = b.readByte();
        return switch (type) {
            case Tag.TAG_BYTE -> b.readByte();
            case Tag.TAG_SHORT -> b.readShort();
            case Tag.TAG_INT -> b.readInt();
            case Tag.TAG_LONG -> b.readLong();
            case Tag.TAG_FLOAT -> b.readFloat();
            case Tag.TAG_DOUBLE -> b.readDouble();
            case Tag.TAG_BYTE_ARRAY -> b.readByteArray(b.readableBytes());
            case Tag.TAG_STRING -> b.readUtf();
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int n = b.readVarInt(); n > 0; n--) list.add((Tag) tag(b));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (int n = b.readVarInt(); n > 0; n--) c.putValue(b.readUtf(), tag(b));
                yield c;
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[b.readVarInt()];
                for (int i = 0; i < a.length; i++) a[i] = b.readInt();
                yield a;
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[b.readVarInt()];
                for (int i = 0; i < a.length; i++) a[i] = b.readLong();
                yield a;
            }
            default -> throw new DecoderException("Bad tag type " + type);
        };
    }

    static {
        // clientbound
        add(ClientboundBlockUpdatePacket.class, (b, p) -> {
            pos(b, p.pos());
            // The state goes as text here; Minecraft sends its numeric id from the block state
            // registry.
            b.writeUtf(ServerLevel.stateString(p.blockState()));
        }, b -> new ClientboundBlockUpdatePacket(BlockPos.of(b.readLong()), ServerLevel.parseState(b.readUtf())));
        add(ClientboundBlockEntityDataPacket.class, (b, p) -> {
            pos(b, p.pos());
            // The type goes by name here; Minecraft sends the type's numeric registry id.
            id(b, BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(p.type()));
            tag(b, p.tag());
        }, b -> new ClientboundBlockEntityDataPacket(BlockPos.of(b.readLong()), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id(b)),
                (CompoundTag) tag(b)));
        add(ClientboundContainerSetContentPacket.class, (b, p) -> {
            b.writeVarInt(p.containerId());
            b.writeVarInt(p.stateId());
            b.writeVarInt(p.items().size());
            p.items().forEach(s -> item(b, s));
            item(b, p.carried());
        }, b -> {
            int id = b.readVarInt(), state = b.readVarInt();
            List<ItemStack> items = new ArrayList<>();
            for (int n = b.readVarInt(); n > 0; n--) items.add(item(b));
            return new ClientboundContainerSetContentPacket(id, state, items, item(b));
        });
        add(ClientboundContainerSetSlotPacket.class, (b, p) -> {
            b.writeVarInt(p.containerId());
            b.writeVarInt(p.stateId());
            b.writeVarInt(p.slot());
            item(b, p.item());
        }, b -> new ClientboundContainerSetSlotPacket(b.readVarInt(), b.readVarInt(), b.readVarInt(), item(b)));
        add(ClientboundContainerSetDataPacket.class, (b, p) -> {
            b.writeVarInt(p.containerId());
            b.writeVarInt(p.id());
            // Minecraft writes the id and the value as shorts, so values outside that range wrap
            // there; this form keeps a full int.
            b.writeInt(p.value());
        }, b -> new ClientboundContainerSetDataPacket(b.readVarInt(), b.readVarInt(), b.readInt()));
        add(ClientboundContainerClosePacket.class, (b, p) -> b.writeVarInt(p.containerId()),
                b -> new ClientboundContainerClosePacket(b.readVarInt()));
        add(ClientboundOpenScreenPacket.class, (b, p) -> {
            b.writeVarInt(p.containerId());
            // The menu type goes by name here; Minecraft sends its numeric registry id.
            id(b, BuiltInRegistries.MENU.getKey(p.type()));
            ComponentSerialization.STREAM_CODEC.encode(b, p.title());
        }, b -> new ClientboundOpenScreenPacket(b.readVarInt(), BuiltInRegistries.MENU.get(id(b)),
                ComponentSerialization.STREAM_CODEC.decode(b)));
        add(ClientboundSystemChatPacket.class, (b, p) -> {
            ComponentSerialization.STREAM_CODEC.encode(b, p.content());
            b.writeBoolean(p.overlay());
        }, b -> new ClientboundSystemChatPacket(ComponentSerialization.STREAM_CODEC.decode(b), b.readBoolean()));
        add(ClientboundPlayerPositionPacket.class, (b, p) -> {
            b.writeDouble(p.x()).writeDouble(p.y()).writeDouble(p.z()).writeFloat(p.yRot()).writeFloat(p.xRot());
        }, b -> new ClientboundPlayerPositionPacket(b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat()));
        add(ClientboundPlayerInfoUpdatePacket.class, (b, p) -> {
            b.writeUUID(p.profile().getId());
            b.writeUtf(p.profile().getName());
        }, b -> new ClientboundPlayerInfoUpdatePacket(new GameProfile(b.readUUID(), b.readUtf())));
        add(ClientboundPlayerInfoRemovePacket.class, (b, p) -> b.writeUUID(p.profileId()),
                b -> new ClientboundPlayerInfoRemovePacket(b.readUUID()));
        add(ClientboundTeleportEntityPacket.class, (b, p) -> {
            b.writeUUID(p.id());
            b.writeDouble(p.x()).writeDouble(p.y()).writeDouble(p.z()).writeFloat(p.yRot()).writeFloat(p.xRot());
        }, b -> new ClientboundTeleportEntityPacket(b.readUUID(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readFloat(), b.readFloat()));
        add(ClientboundSetEquipmentPacket.class, (b, p) -> {
            b.writeUUID(p.id());
            item(b, p.mainHand());
            item(b, p.offhand());
        }, b -> new ClientboundSetEquipmentPacket(b.readUUID(), item(b), item(b)));
        // serverbound
        add(ServerboundSetCarriedItemPacket.class, (b, p) -> b.writeVarInt(p.slot()),
                b -> new ServerboundSetCarriedItemPacket(b.readVarInt()));
        add(ServerboundContainerClickPacket.class, (b, p) -> {
            b.writeVarInt(p.containerId()).writeVarInt(p.stateId()).writeVarInt(p.slotNum()).writeVarInt(p.buttonNum());
            b.writeVarInt(p.clickType().ordinal());
        }, b -> new ServerboundContainerClickPacket(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                ClickType.values()[b.readVarInt()]));
        add(ServerboundContainerButtonClickPacket.class, (b, p) -> b.writeVarInt(p.containerId()).writeVarInt(p.buttonId()),
                b -> new ServerboundContainerButtonClickPacket(b.readVarInt(), b.readVarInt()));
        add(ServerboundContainerClosePacket.class, (b, p) -> b.writeVarInt(p.containerId()),
                b -> new ServerboundContainerClosePacket(b.readVarInt()));
        add(ServerboundUseItemOnPacket.class, (b, p) -> {
            b.writeVarInt(p.hand().ordinal());
            BlockHitResult hit = p.hitResult();
            b.writeDouble(hit.getLocation().x).writeDouble(hit.getLocation().y).writeDouble(hit.getLocation().z);
            b.writeVarInt(hit.getDirection().ordinal());
            pos(b, hit.getBlockPos());
            b.writeBoolean(hit.isInside());
            b.writeVarInt(p.sequence());
        }, b -> new ServerboundUseItemOnPacket(InteractionHand.values()[b.readVarInt()],
                new BlockHitResult(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), Direction.values()[b.readVarInt()],
                        BlockPos.of(b.readLong()), b.readBoolean()), b.readVarInt()));
        add(ServerboundUseItemPacket.class, (b, p) -> {
            b.writeVarInt(p.hand().ordinal()).writeVarInt(p.sequence());
            b.writeFloat(p.yRot()).writeFloat(p.xRot());
        }, b -> new ServerboundUseItemPacket(InteractionHand.values()[b.readVarInt()], b.readVarInt(), b.readFloat(), b.readFloat()));
        add(ServerboundMovePlayerPacket.class, (b, p) -> {
            b.writeDouble(p.x()).writeDouble(p.y()).writeDouble(p.z()).writeFloat(p.yRot()).writeFloat(p.xRot());
            b.writeBoolean(p.shiftKeyDown());
        }, b -> new ServerboundMovePlayerPacket(b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(),
                b.readBoolean()));
        add(ServerboundChatCommandPacket.class, (b, p) -> b.writeUtf(p.command()),
                b -> new ServerboundChatCommandPacket(b.readUtf()));
    }
}
