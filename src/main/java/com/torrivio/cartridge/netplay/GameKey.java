/*
 * Names a running game either by a console's block position or by a handheld's UUID. The
 * constructor enforces that exactly one is present, and the stream codec writes a boolean flag
 * followed by only the matching field.
 */
package com.torrivio.cartridge.netplay;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * Identifies a running game. Exactly one of the two is set: a console's
 * position, or a handheld's UUID.
 */
public record GameKey(@Nullable BlockPos console, @Nullable UUID handheld) {

    public GameKey {
        // Rejects both the case where neither field is set and the case where both are set.
        if ((console == null) == (handheld == null)) {
            throw new IllegalArgumentException("a console or a handheld");
        }
        if (console != null) {
            // Stores an immutable copy, so a mutable position that is changed later cannot alter
            // this key's equality or hash.
            console = console.immutable();
        }
    }

    public static GameKey console(BlockPos pos) {
        return new GameKey(pos, null);
    }

    public static GameKey handheld(UUID owner) {
        return new GameKey(null, owner);
    }

    public static final StreamCodec<ByteBuf, GameKey> STREAM_CODEC = StreamCodec.of(
            (buf, key) -> {
                // A flag of true means a UUID follows; false means a block position follows, which
                // the decoder mirrors.
                buf.writeBoolean(key.handheld != null);
                if (key.handheld != null) UUIDUtil.STREAM_CODEC.encode(buf, key.handheld);
                else BlockPos.STREAM_CODEC.encode(buf, key.console);
            },
            buf -> {
                // Bad data is reported as a DecoderException.
                try {
                    return buf.readBoolean()
                            ? handheld(UUIDUtil.STREAM_CODEC.decode(buf))
                            : console(BlockPos.STREAM_CODEC.decode(buf));
                } catch (IllegalArgumentException e) {
                    throw new DecoderException(e);
                }
            });

    public boolean isHandheld() {
        return handheld != null;
    }

    public String describe() {
        // Consoles print their short coordinates, and handhelds print "handheld " followed by the
        // UUID.
        return console != null ? console.toShortString() : "handheld " + handheld;
    }
}
