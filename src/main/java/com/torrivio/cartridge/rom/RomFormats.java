package com.torrivio.cartridge.rom;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ROM format support: system detection from raw bytes and file names, N64 byte-order
 * normalization, display titles and BIOS lookup.
 */
public final class RomFormats {

    // Disk-info block signature of a headerless Famicom Disk System image.
    private static final byte[] FDS_DISK_MAGIC = "*NINTENDO-HVC*".getBytes(StandardCharsets.US_ASCII);

    /**
     * Picks a target system given a raw ROM, or empty if none recognized.
     *
     * <p>Headered formats (iNES, fwNES) self-identify. Genesis is confirmed via the
     * standard {@code SEGA} header anchor at two offsets (and SMD by block layout).
     *
     * <p>Super NES has no file magic, so it is detected by scoring the
     * LoROM/HiROM internal header (checksum complement or known map-mode byte).
     */
    public static Optional<String> detect(byte[] data) {
        // Order matters: exact magic checks run first, and SNES goes last because its map-mode
        // fallback is the loosest test and could accept other images.
        if (n64Order(data) != N64_NONE) return Optional.of("n64");
        if (data.length > 16 && data[0] == 'N' && data[1] == 'E' && data[2] == 'S' && data[3] == 0x1A)
            return Optional.of("nes");
        if (data.length > 16 && data[0] == 'F' && data[1] == 'D' && data[2] == 'S' && data[3] == 0x1A)
            return Optional.of("fds");
        // A fwNES-headerless disk image opens with the disk-info block: block type
        // 0x01 followed by *NINTENDO-HVC*.
        if (data.length > FDS_DISK_MAGIC.length && data[0] == 0x01
                && Arrays.equals(data, 1, 1 + FDS_DISK_MAGIC.length, FDS_DISK_MAGIC, 0, FDS_DISK_MAGIC.length))
            return Optional.of("fds");
        if (isGameBoyAdvance(data)) return Optional.of("gba");
        if (isGenesis(data)) return Optional.of("genesis");
        Optional<String> gb = gameBoy(data);
        if (gb.isPresent()) return gb;
        if (isSnes(data)) return Optional.of("snes");
        return Optional.empty();
    }

    static final int N64_NONE = 0;
    static final int N64_BIG = 1;      // z64 — native byte order
    static final int N64_SWAPPED = 2;  // v64 — 16-bit words reversed
    static final int N64_LITTLE = 3;   // n64 — 32-bit words reversed

    /**
     * N64 ROM images carry a known magic word (0x80371240) in one of three byte
     * orders; images under 1 MiB or not a multiple of 4 bytes are not checked.
     */
    static int n64Order(byte[] d) {
        // These size rules also let normalize walk whole 2- and 4-byte words without a leftover
        // tail.
        if (d.length < 0x100000 || d.length % 4 != 0) return N64_NONE;
        int b0 = d[0] & 0xFF, b1 = d[1] & 0xFF, b2 = d[2] & 0xFF, b3 = d[3] & 0xFF;
        if (b0 == 0x80 && b1 == 0x37 && b2 == 0x12 && b3 == 0x40) return N64_BIG;
        if (b0 == 0x37 && b1 == 0x80 && b2 == 0x40 && b3 == 0x12) return N64_SWAPPED;
        if (b0 == 0x40 && b1 == 0x12 && b2 == 0x37 && b3 == 0x80) return N64_LITTLE;
        return N64_NONE;
    }

    /**
     * Rewrites a byte-swapped N64 image to native z64 order in place; any other
     * data is returned unchanged.
     */
    public static byte[] normalize(byte[] data) {
        // The caller's array is rewritten, not copied, so the raw byte order is gone after this
        // call.
        int order = n64Order(data);
        if (order == N64_SWAPPED) {
            // Swaps each byte pair, so 37 80 40 12 becomes 80 37 12 40; the length being a
            // multiple of 4 means no byte is left unpaired.
            for (int i = 0; i + 1 < data.length; i += 2) {
                byte t = data[i];
                data[i] = data[i + 1];
                data[i + 1] = t;
            }
        } else if (order == N64_LITTLE) {
            // Reverses each 32-bit word, so 40 12 37 80 becomes 80 37 12 40.
            for (int i = 0; i + 3 < data.length; i += 4) {
                byte t0 = data[i], t1 = data[i + 1];
                data[i] = data[i + 3];
                data[i + 1] = data[i + 2];
                data[i + 2] = t1;
                data[i + 3] = t0;
            }
        }
        return data;
    }

    private static final byte[] SEGA = "SEGA".getBytes(StandardCharsets.US_ASCII);

    static boolean isGenesis(byte[] d) {
        if (d.length >= 512) {
            for (int at : new int[] {0x100, 0x101})
                if (Arrays.equals(d, at, at + 4, SEGA, 0, 4)) return true;
        }
        // Interleaved (SMD) layout: 512-byte header, each 16 KiB block stores its
        // odd bytes in one half and its even bytes in the other, so "SEGA" is read
        // back alternating between both halves.
        if (d.length >= 0x4200 && d.length % 0x4000 == 0x200
                && (d[8] & 0xFF) == 0xAA && (d[9] & 0xFF) == 0xBB) {
            // Each 16 KiB block keeps its odd bytes in the first 8 KiB and its even bytes in the
            // second, so header byte 0x100 lands at 0x200 + 0x2000 + 0x100/2 = 0x2280 and byte
            // 0x101 at 0x200 + 0x101/2 = 0x280.
            int odd = 0x280, even = 0x2280;
            return d[even] == 'S' && d[odd] == 'E' && d[even + 1] == 'G' && d[odd + 1] == 'A';
        }
        return false;
    }

    /**
     * Game Boy Advance carts start with an ARM branch instruction, carry the fixed
     * 0x96 byte at 0xB2 and an 8-bit complement checksum over header bytes 0xA0..0xBC.
     */
    static boolean isGameBoyAdvance(byte[] d) {
        if (d.length < 0xC0) return false;
        // 0xEA is the top byte of the little-endian ARM branch at offset 0; 178 is 0xB2.
        if ((d[3] & 0xFF) != 0xEA || (d[178] & 0xFF) != 0x96) return false;
        int sum = 0;
        // Bytes 160..188 are 0xA0..0xBC, and the result is compared with the checksum at 0xBD.
        for (int i = 160; i <= 188; i++) sum -= d[i] & 0xFF;
        return ((sum - 0x19) & 0xFF) == (d[189] & 0xFF);
    }

    // Cartridge types accepted as Game Boy
    private static final int[] GAME_BOY_CARTS = {
            0x00, 0x01, 0x02, 0x03,          // ROM only, mbc1 family
            0x05, 0x06,                      // mbc2 family
            0x08, 0x09,                      // ROM + RAM
            0x0B, 0x0C, 0x0D,                // mmm01
            0x0F, 0x10, 0x11, 0x12, 0x13,    // mbc3 & timers
            0x19, 0x1A, 0x1B,                // mbc5 family
            0x1C, 0x1D, 0x1E,                // rumble
            0x20, 0x22,                      // mbc6 & mbc7
            0xFC, 0xFD, 0xFE, 0xFF};         // pocket camera, bandai tama5, huc-3, huc-1

    /**
     * Detects Game Boy on pure header probe and returns GB/GBC/GB-dual
     * system string
     */
    static Optional<String> gameBoy(byte[] data) {
        if (data.length < 0x8000 || data.length % 0x4000 != 0) return Optional.empty();
        int sum = 0;
        // Each step subtracts the byte plus one, which gives the header complement stored at
        // 0x14D.
        for (int i = 0x134; i <= 0x14C; i++) sum = sum - (data[i] & 0xFF) - 1;
        int complement = sum & 0xFF;
        // ROM size codes above 8 are rejected.
        if (complement != (data[0x14D] & 0xFF) || (data[0x148] & 0xFF) > 8) // also on ROM size code
            return Optional.empty();
        int type = data[0x147] & 0xFF;
        if (Arrays.stream(GAME_BOY_CARTS).noneMatch(t -> t == type)) return Optional.empty();
        int cgb = data[0x143] & 0xFF;
        // With bit 7 clear the cart is plain Game Boy; 0xC0 means Color only; any other value with
        // bit 7 set (such as 0x80) runs on both.
        if ((cgb & 0x80) == 0) return Optional.of("gb");
        return Optional.of(cgb == 0xC0 ? "gbc" : "gb_dual");
    }

    public static boolean isGameBoy(String system) {
        return "gb".equals(system) || "gb_dual".equals(system) || "gbc".equals(system);
    }

    // Internal header offsets (LoROM, HiROM, ExHiROM). A header is accepted on a
    // matching checksum/complement pair, or else on a plausible map-mode byte.
    private static final int[] SNES_HEADERS = {0x7FC0, 0xFFC0, 0x40FFC0};

    static boolean isSnes(byte[] data) {
        // A size of 512 over a multiple of 1 KiB is taken as a copier header; skipping it keeps
        // the header offsets correct.
        int skip = data.length % 1024 == 512 ? 512 : 0; // drop the copier header when the rest lines up
        int size = data.length - skip;
        if (size < 0x8000 || size % 1024 != 0) return false;
        for (int header : SNES_HEADERS) {
            int at = skip + header;
            // Layouts whose header lies past the end, such as ExHiROM on images of 4 MiB or less,
            // are skipped.
            if (at + 0x40 > data.length) continue;
            int complement = u16(data, at + 0x1C);
            int checksum = u16(data, at + 0x1E);
            // A complement of 0xFFFF paired with a zero checksum is not accepted on its own.
            if ((complement ^ checksum) == 0xFFFF && checksum != 0) return true;
            // No valid checksum; the map-mode byte and a printable title are the fallback.
            int mapMode = data[at + 0x15] & 0xFF;
            // The map mode must be 0x20..0x3F with a low nibble of at most 10, and the 21-byte
            // title before it must be printable.
            if ((mapMode & 0xE0) == 0x20 && (mapMode & 0x0F) <= 10 && printable(data, at, 0x15))
                return true;
        }
        return false;
    }

    private static int u16(byte[] d, int at) {
        // Little-endian, as stored in the SNES header.
        return (d[at] & 0xFF) | ((d[at + 1] & 0xFF) << 8);
    }

    private static boolean printable(byte[] d, int at, int length) {
        boolean any = false;
        for (int i = 0; i < length; i++) {
            int c = d[at + i] & 0xFF;
            if (c < 0x20 || c > 0x7E) return false;
            any |= c != 0x20;
        }
        return any; // an all-space name proves nothing
    }

    /** Whether the id is a recognized system. */
    public static boolean isKnown(String system) {
        return "nes".equals(system) || "fds".equals(system) || "snes".equals(system) || "genesis".equals(system)
                || isGameBoy(system) || "gba".equals(system) || "n64".equals(system);
    }

    /**
     * Best-effort system for a file name, judged by its extension; unknown
     * extensions fall back to NES.
     */
    public static String fromFileName(String fileName) {
        // Locale.ROOT keeps lowercasing independent of the user's locale.
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".fds")) return "fds";
        if (name.endsWith(".sfc") || name.endsWith(".smc")) return "snes";
        if (name.endsWith(".gb") || name.endsWith(".sgb")) return "gb";
        if (name.endsWith(".gbc") || name.endsWith(".cgb")) return "gbc";
        if (name.endsWith(".gba") || name.endsWith(".agb")) return "gba";
        if (name.endsWith(".z64") || name.endsWith(".n64") || name.endsWith(".v64")) return "n64";
        if (name.endsWith(".md") || name.endsWith(".gen") || name.endsWith(".smd") || name.endsWith(".bin"))
            return "genesis";
        return "nes";
    }

    /** Extension glob patterns for a file picker. */
    public static final String[] FILE_PATTERNS = {"*.nes", "*.fds", "*.sfc", "*.smc", "*.md", "*.gen", "*.smd",
            "*.bin", "*.gb", "*.gbc", "*.sgb", "*.cgb", "*.gba", "*.agb", "*.z64", "*.n64", "*.v64"};

    private static final Pattern TAG = Pattern.compile("\\s*[(\\[][^)\\]]*[)\\]]");
    /**
     * Group 3 keeps a " - subtitle" tail, so "Legend, The - Part 2" becomes "The Legend - Part 2".
     */
    private static final Pattern TRAILING_ARTICLE =
            Pattern.compile("^(.+?), (The|A|An)( - .*)?$");

    /**
     * A clean display title from a ROM file name: strips the extension, tags like
     * (USA) or [b1], collapses whitespace, and moves a trailing article to the front
     * ("Game, The" becomes "The Game").
     */
    public static String titleFromFileName(String fileName) {
        // A dot at index 0 is not treated as an extension separator, so ".nes" keeps its whole
        // name.
        int dot = fileName.lastIndexOf('.');
        // Remove extension
        String name = (dot > 0 ? fileName.substring(0, dot) : fileName).strip();
        String title = TAG.matcher(name).replaceAll("").replaceAll("\\s+", " ").strip();
        // If only tags were left, the extensionless name is returned instead of an empty title.
        if (title.isEmpty()) return name;
        // Move alphabetized order articles for forward order
        Matcher m = TRAILING_ARTICLE.matcher(title);
        return m.matches() ? m.group(2) + " " + m.group(1) + (m.group(3) != null ? m.group(3) : "") : title;
    }

    /** A firmware file the emulator needs to boot some system. */
    public record Bios(String system, String fileName, String sha1, int size) {}

    // Famicom Disk System BIOS
    public static final Bios FDS_BIOS = new Bios("fds", "disksys.rom",
            "57fe1bdee955bb48d357e463ccbf129496930b62", 8 * 1024);

    public static List<Bios> allBios() {
        return List.of(FDS_BIOS);
    }

    public static Optional<Bios> bios(String system) {
        return "fds".equals(system) ? Optional.of(FDS_BIOS) : Optional.empty();
    }

    public static Optional<Bios> biosBySha1(String sha1) {
        // A plain case-sensitive equality, so hashes must be lowercase hex; null gives empty.
        return FDS_BIOS.sha1().equals(sha1) ? Optional.of(FDS_BIOS) : Optional.empty();
    }

    /**
     * On disk file name of a system's game; systems without a dedicated name use
     * their id as the extension.
     */
    public static String gameFileName(String system) {
        if ("snes".equals(system)) return "game.sfc";
        if ("genesis".equals(system)) return "game.md";
        if ("n64".equals(system)) return "game.z64";
        // Both gbc and gb_dual map to game.gbc.
        if (isGameBoy(system)) return "gb".equals(system) ? "game.gb" : "game.gbc";
        // For example, "nes" gives game.nes and "fds" gives game.fds.
        return "game." + system;
    }

    private RomFormats() {}
}
