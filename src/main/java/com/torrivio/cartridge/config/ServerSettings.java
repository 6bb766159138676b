/*
 * Holds the server's limits as public fields with their defaults, each int bounded by a MIN and
 * MAX pair that clamp enforces. STREAM_CODEC writes the thirteen fields in one fixed order and
 * reads them back in that order into a new instance, then clamps it, so a client's copy stays in
 * bounds. CartridgeConfig clamps the server's own copy on load and save, and clamps the received
 * copy in setSynced. validateRomHeaders is the only field clamp leaves alone.
 */
package com.torrivio.cartridge.config;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * Server-side limits: what can be uploaded, how much storage ROMs may take, who may upload,
 * and the ranges and timings of play. Loaded from {@code cartridge_mod-server.json5} and
 * sent to clients.
 */
public final class ServerSettings {

    /** Inclusive bounds, applied by {@link #clamp()}. */
    public static final int SPECTATOR_MIN = 1, SPECTATOR_MAX = 128;
    /**
     * The upper bound keeps maxRomSizeBytes inside int range: 256 megabytes is 268,435,456 bytes.
     */
    public static final int ROM_SIZE_MIN = 1, ROM_SIZE_MAX = 256;
    /**
     * 1024 * 1024 is 1,048,576 megabytes. The quota is counted in megabytes so the value fits an
     * int.
     */
    public static final int QUOTA_MIN = 1, QUOTA_MAX = 1024 * 1024;
    /**
     * Minecraft's permission levels run from 0 to 4.
     */
    public static final int PERMISSION_MIN = 0, PERMISSION_MAX = 4;
    public static final int CABLE_MIN = 1, CABLE_MAX = 64;
    public static final int TVS_MIN = 1, TVS_MAX = 64;
    public static final int ROLLBACK_MIN = 2, ROLLBACK_MAX = 60;
    public static final int DELAY_MIN = 0, DELAY_MAX = 10;
    /**
     * From five seconds up to an hour between resume savestates.
     */
    public static final int SNAPSHOT_MIN = 5, SNAPSHOT_MAX = 3600;
    public static final int GUN_MIN = 2, GUN_MAX = 64;
    public static final int HANDHELD_MIN = 1, HANDHELD_MAX = 64;
    public static final int LINK_MIN = 2, LINK_MAX = 64;

    @SerialEntry(comment = "Players within this many blocks of a running TV emulate it and see and hear the game.")
    public int spectatorRadius = 32;

    @SerialEntry(comment = "Largest ROM file players may upload, in megabytes.")
    public int maxRomSizeMegabytes = 64;

    @SerialEntry(comment = "Total size of all stored ROMs, in megabytes; uploads are refused once it's reached.")
    public int romStorageQuotaMegabytes = 4096;

    @SerialEntry(comment = "Permission level to burn games, upload a BIOS and import saves: 0 everyone, 2 operators.")
    public int uploadPermissionLevel = 0;

    @SerialEntry(comment = "Reject uploads whose header doesn't match the console's format.")
    public boolean validateRomHeaders = true;

    @SerialEntry(comment = "How far apart, in blocks, a console and a TV linked by an AV Cable may be.")
    public int cableRange = 16;

    @SerialEntry(comment = "How many TVs one console can feed.")
    public int maxTvsPerConsole = 8;

    @SerialEntry(comment = "How many frames a player's game may run ahead of the other player's inputs. 12 is about 200 ms.")
    public int rollbackFrames = 12;

    @SerialEntry(comment = "The most a player's own presses are held back on a slow link, in frames.")
    public int maxInputDelayFrames = 3;

    @SerialEntry(comment = "How often a running game's savestate is saved, in seconds, so it resumes after a crash or restart.")
    public int resumeSnapshotSeconds = 60;

    @SerialEntry(comment = "How far, in blocks, the Pixelon Blaster hits a TV from.")
    public int lightGunRange = 16;

    @SerialEntry(comment = "Players within this many blocks of someone holding a running Pocketron see its screen.")
    public int handheldRange = 8;

    @SerialEntry(comment = "How far apart, in blocks, two players with linked Pocketrons may be before the cable comes out.")
    public int linkCableRange = 10;

    /** Sends the settings to clients; what arrives is clamped. */
    public static final StreamCodec<ByteBuf, ServerSettings> STREAM_CODEC = StreamCodec.of(
            (buf, settings) -> {
                // The field order here must match the reader below exactly, the boolean included.
                // Adding or moving a field means changing both lambdas together.
                buf.writeInt(settings.spectatorRadius);
                buf.writeInt(settings.maxRomSizeMegabytes);
                buf.writeInt(settings.romStorageQuotaMegabytes);
                buf.writeInt(settings.uploadPermissionLevel);
                buf.writeBoolean(settings.validateRomHeaders);
                buf.writeInt(settings.cableRange);
                buf.writeInt(settings.maxTvsPerConsole);
                buf.writeInt(settings.rollbackFrames);
                buf.writeInt(settings.maxInputDelayFrames);
                buf.writeInt(settings.resumeSnapshotSeconds);
                buf.writeInt(settings.lightGunRange);
                buf.writeInt(settings.handheldRange);
                buf.writeInt(settings.linkCableRange);
            },
            buf -> {
                // Every field is overwritten from the buffer, so the new instance's defaults never
                // reach the result.
                ServerSettings s = new ServerSettings();
                s.spectatorRadius = buf.readInt();
                s.maxRomSizeMegabytes = buf.readInt();
                s.romStorageQuotaMegabytes = buf.readInt();
                s.uploadPermissionLevel = buf.readInt();
                s.validateRomHeaders = buf.readBoolean();
                s.cableRange = buf.readInt();
                s.maxTvsPerConsole = buf.readInt();
                s.rollbackFrames = buf.readInt();
                s.maxInputDelayFrames = buf.readInt();
                s.resumeSnapshotSeconds = buf.readInt();
                s.lightGunRange = buf.readInt();
                s.handheldRange = buf.readInt();
                s.linkCableRange = buf.readInt();
                // Clamping on arrival keeps every received value in range, whatever the sender
                // wrote.
                return s.clamp();
            });

    public int maxRomSizeBytes() {
        // This is plain int arithmetic. The default of 64 gives 67,108,864 bytes, and the clamp
        // ceiling of 256 keeps the product below Integer.MAX_VALUE.
        return maxRomSizeMegabytes * 1024 * 1024;
    }

    /**
     * Keeps every setting inside its bounds.
     */
    public ServerSettings clamp() {
        // Math.clamp pins each value to its pair, so a radius of 500 becomes 128 and -3 becomes 1.
        // Every pair has a MIN no greater than its MAX, which Math.clamp requires or it throws.
        spectatorRadius = Math.clamp(spectatorRadius, SPECTATOR_MIN, SPECTATOR_MAX);
        maxRomSizeMegabytes = Math.clamp(maxRomSizeMegabytes, ROM_SIZE_MIN, ROM_SIZE_MAX);
        romStorageQuotaMegabytes = Math.clamp(romStorageQuotaMegabytes, QUOTA_MIN, QUOTA_MAX);
        uploadPermissionLevel = Math.clamp(uploadPermissionLevel, PERMISSION_MIN, PERMISSION_MAX);
        cableRange = Math.clamp(cableRange, CABLE_MIN, CABLE_MAX);
        maxTvsPerConsole = Math.clamp(maxTvsPerConsole, TVS_MIN, TVS_MAX);
        rollbackFrames = Math.clamp(rollbackFrames, ROLLBACK_MIN, ROLLBACK_MAX);
        maxInputDelayFrames = Math.clamp(maxInputDelayFrames, DELAY_MIN, DELAY_MAX);
        resumeSnapshotSeconds = Math.clamp(resumeSnapshotSeconds, SNAPSHOT_MIN, SNAPSHOT_MAX);
        lightGunRange = Math.clamp(lightGunRange, GUN_MIN, GUN_MAX);
        handheldRange = Math.clamp(handheldRange, HANDHELD_MIN, HANDHELD_MAX);
        linkCableRange = Math.clamp(linkCableRange, LINK_MIN, LINK_MAX);
        // Returning this lets callers clamp and use the result in one expression, as setSynced and
        // the codec's reader do.
        return this;
    }
}
