// Stand-in for Minecraft's ComponentSerialization: components over the wire, text, arguments, style and parts.
package net.minecraft.network.chat;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * Unlike Minecraft, whose stream codec writes a component as NBT through its serialization
     * codec, this stub writes its own layout: a translatable flag, the literal text or the key
     * with tagged arguments, then nullable colour, bold, italic, a click value read back as
     * RUN_COMMAND and a SHOW_TEXT hover, then the appended parts; it accepts only
     * MutableComponent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        if (!(component instanceof MutableComponent c)) throw new EncoderException("Unknown component " + component);
        buf.writeBoolean(c.key() != null);
        if (c.key() == null) {
            buf.writeUtf(c.text());
        } else {
            buf.writeUtf(c.key());
            buf.writeVarInt(c.args().length);
            for (Object arg : c.args()) {
                if (arg instanceof Component part) {
                    buf.writeByte(0);
                    write(buf, part);
                } else if (arg instanceof Integer n) {
                    buf.writeByte(1);
                    buf.writeVarInt(n);
                } else if (arg instanceof Long n) {
                    buf.writeByte(2);
                    buf.writeVarLong(n);
                } else if (arg instanceof Double n) {
                    buf.writeByte(3);
                    buf.writeDouble(n);
                } else {
                    buf.writeByte(4);
                    buf.writeUtf(String.valueOf(arg));
                }
            }
        }
        Style s = c.getStyle();
        buf.writeNullable(s.color(), (b, v) -> b.writeInt(v));
        buf.writeNullable(s.bold(), (b, v) -> b.writeBoolean(v));
        buf.writeNullable(s.italic(), (b, v) -> b.writeBoolean(v));
        buf.writeNullable(s.clickEvent(), (b, e) -> b.writeUtf(e.value()));
        buf.writeNullable(s.hoverEvent(), (b, e) -> write((RegistryFriendlyByteBuf) b, e.getValue(HoverEvent.Action.SHOW_TEXT)));
        buf.writeVarInt(c.getSiblings().size());
        for (Component part : c.getSiblings()) write(buf, part);
    }

    private static MutableComponent read(RegistryFriendlyByteBuf buf) {
        MutableComponent c;
        if (!buf.readBoolean()) {
            c = Component.literal(buf.readUtf());
        } else {
            String key = buf.readUtf();
            Object[] args = new Object[count(buf)];
            for (int i = 0; i < args.length; i++) {
                int kind = buf.readByte();
                args[i] = switch (kind) {
                    case 0 -> read(buf);
                    case 1 -> buf.readVarInt();
                    case 2 -> buf.readVarLong();
                    case 3 -> buf.readDouble();
                    case 4 -> buf.readUtf();
                    default -> throw new DecoderException("Bad argument kind " + kind);
                };
            }
            c = Component.translatable(key, args);
        }
        Integer color = buf.readNullable(b -> b.readInt());
        Boolean bold = buf.readNullable(b -> b.readBoolean());
        Boolean italic = buf.readNullable(b -> b.readBoolean());
        ClickEvent click = buf.readNullable(b -> new ClickEvent(ClickEvent.Action.RUN_COMMAND, b.readUtf()));
        HoverEvent hover = buf.readNullable(b -> new HoverEvent(HoverEvent.Action.SHOW_TEXT, (Component) read((RegistryFriendlyByteBuf) b)));
        c.setStyle(new Style(color, bold, italic, click, hover));
        for (int i = count(buf); i > 0; i--) c.append(read(buf));
        return c;
    }

    private static int count(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > buf.readableBytes()) throw new DecoderException("Bad count " + n);
        return n;
    }
}
