/*
 * Defines console kinds as immutable values built through a fluent Builder and kept in one static
 * registry, with lookups by id and by system. Each Builder call sets one trait. register merges
 * the core's pinned options with the console's, freezes them, rejects a repeated id and appends
 * the kind, so list order is registration order. The static constants register themselves while
 * the class initializes, which fills the registry before any lookup runs. Per-frame work such as
 * input rewriting and the aspect choice reads only fields fixed at construction.
 */
package com.torrivio.cartridge.emu;

import com.torrivio.cartridge.rom.RomFormats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * An emulated console: which core runs it, which systems it takes, its core options,
 * its port count, how it runs netplay, and how its games are checked.
 */
public final class ConsoleKind {

    /** The most ports a console can have. */
    public static final int MAX_PORTS = 4;

    /** How multiplayer netplay runs this console. */
    public enum Netplay {
        /** The default. */
        ROLLBACK,
        LOCKSTEP,
        BY_SPEED
    }

    /** What a console's checksum is taken over. */
    public enum Checksum {
        /** The default. */
        RAM,
        PICTURE
    }

    /** Rewrites one frame of input: {@code ports} slots starting at {@code base}. */
    @FunctionalInterface
    public interface InputMap {
        /** Rewrites {@code inputs[base..base + ports)} in place. */
        void map(int[] inputs, int base, int ports);
    }

    /**
     * Declared above the constants because each constant's register call adds to this list during
     * class initialization; static fields initialize in textual order, so a list declared later
     * would still be null then.
     */
    private static final List<ConsoleKind> ALL = new ArrayList<>();

    public static final ConsoleKind PIXELON = builder("pixelon", CoreSpec.FCEUMM)
            .systems("nes", "fds")
            .register();

    public static final ConsoleKind SUPER_PIXELON = builder("super_pixelon", CoreSpec.SNES9X)
            .systems("snes")
            .register();

    public static final ConsoleKind VORTEX_DRIVE = builder("vortex_drive", CoreSpec.GENESIS_PLUS_GX)
            .systems("genesis")
            .register();

    /**
     * POCKETRON is registered before POCKETRON_COLOR and POCKETRON_ADAPTER, so forSystem("gb")
     * returns it even though all three take gb, while gbc goes to POCKETRON_COLOR, the only kind
     * here that lists it.
     */
    public static final ConsoleKind POCKETRON = builder("pocketron", CoreSpec.SAMEBOY)
            .systems("gb", "gb_dual")
            .option("sameboy_model", "Game Boy")
            .register();

    public static final ConsoleKind POCKETRON_COLOR = builder("pocketron_color", CoreSpec.SAMEBOY)
            .systems("gb", "gb_dual", "gbc")
            .option("sameboy_model", "Game Boy Color")
            .register();

    public static final ConsoleKind POCKETRON_ADAPTER = builder("pocketron_adapter", CoreSpec.SAMEBOY)
            .systems("gb", "gb_dual")
            .option("sameboy_model", "Super Game Boy 2")
            .register();

    /**
     * sameboy_link replaces the core's disabled value with enabled, while sameboy_screen_layout is
     * a key the core spec lacks and is simply added.
     */
    public static final ConsoleKind POCKETRON_LINK = builder("pocketron_link", CoreSpec.SAMEBOY)
            .systems("gb_link")
            .option("sameboy_link", "enabled")
            .option("sameboy_screen_layout", "left-right")
            .register();

    public static final ConsoleKind POCKETRON_ADVANCE = builder("pocketron_advance", CoreSpec.MGBA)
            .systems("gba")
            .register();

    /**
     * The only kind declared here with four ports, lockstep netplay and deflated states; every
     * other kind here keeps two ports, rollback and plain states.
     */
    public static final ConsoleKind PIXELON_64 = builder("pixelon_64", CoreSpec.MUPEN64PLUS_NEXT)
            .systems("n64")
            .ports(4)
            .netplay(Netplay.LOCKSTEP)
            .deflateStates()
            .register();

    private final String id;
    private final CoreSpec core;
    private final Predicate<String> takes;
    private final Map<String, String> options;
    private final int ports;
    private final Netplay netplay;
    private final boolean deflatesStates;
    private final Checksum checksum;
    private final Function<String, String> gameFileName;
    private final boolean followsPictureShape;
    private final int bootFrames;
    @Nullable
    private final Predicate<byte[]> gameCheck;
    @Nullable
    private final InputMap inputMap;

    private ConsoleKind(Builder b) {
        this.id = b.id;
        this.core = b.core;
        this.takes = b.takes;
        // The core's map goes in first, so putAll lets the console's entries override it key by
        // key.
        var options = new HashMap<>(b.core.options());
        options.putAll(b.options);
        // Map.copyOf gives an unmodifiable map and throws on a null key or value, so an option set
        // to null fails here, at register time.
        this.options = Map.copyOf(options);
        this.ports = b.ports;
        this.netplay = b.netplay;
        this.deflatesStates = b.deflatesStates;
        this.checksum = b.checksum;
        this.gameFileName = b.gameFileName;
        this.followsPictureShape = b.followsPictureShape;
        this.bootFrames = b.bootFrames;
        this.gameCheck = b.gameCheck;
        this.inputMap = b.inputMap;
    }

    public static Builder builder(String id, CoreSpec core) {
        return new Builder(id, core);
    }

    public static List<ConsoleKind> values() {
        // A read-only view over the live list, so kinds registered later appear in it too.
        return Collections.unmodifiableList(ALL);
    }

    public static Optional<ConsoleKind> byId(String id) {
        for (var kind : ALL) {
            // Linear scan in registration order; at most one kind can match because register
            // rejects repeated ids.
            if (kind.id.equals(id)) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }

    public String id() {
        return id;
    }

    public CoreSpec core() {
        return core;
    }

    /** The core's options merged with this console's: this console's win per key. */
    public Map<String, String> options() {
        return options;
    }

    public int ports() {
        return ports;
    }

    public Netplay netplay() {
        return netplay;
    }

    /** True when netplay runs this console in lockstep. */
    public boolean lockstep() {
        // Only LOCKSTEP counts; BY_SPEED and ROLLBACK both give false.
        return netplay == Netplay.LOCKSTEP;
    }

    public boolean deflatesStates() {
        return deflatesStates;
    }

    public Checksum checksum() {
        return checksum;
    }

    /** The file name the game is stored under for a system. */
    public String gameFileName(String system) {
        return gameFileName.apply(system);
    }

    /** The display's width:height ratio for a frame. */
    public double pictureAspect(int width, int height) {
        // For a 240 by 320 frame on a kind that follows picture shape this gives 0.75; a square
        // frame, or any kind without that flag, gives 4/3, as do all kinds declared in this class.
        return followsPictureShape && height > width ? 3.0 / 4.0 : 4.0 / 3.0;
    }

    public int bootFrames() {
        return bootFrames;
    }

    /** Whether this console plays the given system. */
    public boolean takes(String system) {
        return takes.test(system);
    }

    /** The console's own test of a game's content, if it has one. */
    @Nullable
    public Predicate<byte[]> gameCheck() {
        return gameCheck;
    }

    /** Rewrites {@code frames} frames of input in place; does nothing without an input map. */
    public void mapInputs(int[] inputs, int frames) {
        if (inputMap == null) {
            return;
        }
        for (int f = 0; f < frames; f++) {
            // Inputs are laid out frame by frame with ports slots each, so with four ports frame 2
            // starts at index 8 and covers 8 to 11; the array must hold at least frames times
            // ports entries.
            inputMap.map(inputs, f * ports, ports);
        }
    }

    /** The first registered kind that plays this system, if any. */
    public static Optional<ConsoleKind> forSystem(String system) {
        for (var kind : ALL) {
            if (kind.takes(system)) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return id;
    }

    public static final class Builder {
        private final String id;
        private final CoreSpec core;
        /**
         * Until systems is called a kind takes no system, so forSystem never picks it.
         */
        private Predicate<String> takes = system -> false;
        private final Map<String, String> options = new HashMap<>();
        /**
         * Two ports unless ports() is called with a value from 1 to MAX_PORTS.
         */
        private int ports = 2;
        private Netplay netplay = Netplay.ROLLBACK;
        private boolean deflatesStates;
        private Checksum checksum = Checksum.RAM;
        /**
         * Defaults to RomFormats.gameFileName; a custom function replaces it for every system.
         */
        private Function<String, String> gameFileName = RomFormats::gameFileName;
        private boolean followsPictureShape;
        /**
         * Zero by default; bootFrames rejects negatives.
         */
        private int bootFrames;
        private Predicate<byte[]> gameCheck;
        private InputMap inputMap;

        private Builder(String id, CoreSpec core) {
            this.id = Objects.requireNonNull(id);
            this.core = Objects.requireNonNull(core);
        }

        public Builder systems(String... systems) {
            // List.of copies the array and rejects null entries; calling either systems method
            // again replaces the earlier test rather than adding to it.
            this.takes = List.of(systems)::contains;
            return this;
        }

        public Builder systems(Predicate<String> test) {
            this.takes = Objects.requireNonNull(test);
            return this;
        }

        public Builder option(String key, String value) {
            // A repeated key keeps only the last value.
            options.put(key, value);
            return this;
        }

        public Builder ports(int ports) {
            // With MAX_PORTS at 4, both 0 and 5 throw.
            if (ports < 1 || ports > MAX_PORTS) {
                throw new IllegalArgumentException("1 to " + MAX_PORTS + " ports");
            }
            this.ports = ports;
            return this;
        }

        public Builder netplay(Netplay netplay) {
            this.netplay = Objects.requireNonNull(netplay);
            return this;
        }

        public Builder deflateStates() {
            this.deflatesStates = true;
            return this;
        }

        public Builder checksum(Checksum checksum) {
            this.checksum = Objects.requireNonNull(checksum);
            return this;
        }

        public Builder gameFileName(Function<String, String> name) {
            this.gameFileName = Objects.requireNonNull(name);
            return this;
        }

        /** The display uses a 3:4 ratio when a frame's height tops its width. */
        public Builder followPictureShape() {
            this.followsPictureShape = true;
            return this;
        }

        public Builder gameCheck(Predicate<byte[]> check) {
            this.gameCheck = Objects.requireNonNull(check);
            return this;
        }

        public Builder inputMap(InputMap map) {
            this.inputMap = Objects.requireNonNull(map);
            return this;
        }

        public Builder bootFrames(int frames) {
            if (frames < 0) {
                throw new IllegalArgumentException("frames");
            }
            this.bootFrames = frames;
            return this;
        }

        /** Builds the kind and registers it; an id may be registered only once. */
        public ConsoleKind register() {
            // Holding the lock across the duplicate check and the add keeps two concurrent
            // register calls with the same id from both succeeding.
            synchronized (ALL) {
                if (ConsoleKind.byId(id).isPresent()) {
                    // A second register with an existing id, such as pixelon, throws and adds
                    // nothing to the list.
                    throw new IllegalStateException("console kind " + id + " is already registered");
                }
                var kind = new ConsoleKind(this);
                ALL.add(kind);
                return kind;
            }
        }
    }
}
