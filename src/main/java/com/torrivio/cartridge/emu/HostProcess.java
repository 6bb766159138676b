package com.torrivio.cartridge.emu;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a cartridge-host process: spawns it, checks the protocol version, and turns each
 * request into a Java call. Every method is a plain request/response over the process's
 * stdin and stdout; frames and sound travel through shared memory.
 */
public final class HostProcess implements AutoCloseable
{
    /**
     * The host's HELLO reply must carry exactly this number, or construction fails and the process
     * is killed.
     */
    public static final int PROTOCOL_VERSION = 6;

    /** Render only the last frame of a {@code run} that covers several. */
    public static final int RUN_RENDER_LAST_ONLY = 1;
    /** Produce no audio. */
    public static final int RUN_MUTE = 1 << 1;
    /** Produce no video. */
    public static final int RUN_NO_VIDEO = 1 << 2;

    /** Device kinds for {@link #setPortDevice}. */
    public static final int DEVICE_PAD = 0;
    public static final int DEVICE_LIGHT_GUN = 1;
    public static final int DEVICE_MOUSE = 2;

    // Command codes of the host protocol.
    private static final int HELLO = 0;
    private static final int LOAD_CORE = 1;
    private static final int SET_OPTION = 2;
    private static final int LOAD_GAME = 3;
    private static final int RUN = 4;
    private static final int SERIALIZE = 5;
    private static final int UNSERIALIZE = 6;
    private static final int GET_SRAM = 7;
    private static final int SET_SRAM = 8;
    private static final int RESET = 9;
    private static final int CHECKSUM = 10;
    private static final int SHUTDOWN = 11;
    private static final int SET_PORT_DEVICE = 12;
    private static final int LOAD_GAME_LINKED = 13;
    private static final int GET_MEMORY = 14;
    private static final int SET_MEMORY = 15;
    private static final int SET_CHECKSUM = 16;

    /** What {@link #checksum} covers, chosen with {@link #setChecksum}. */
    public static final int CHECKSUM_RAM = 0;
    public static final int CHECKSUM_PICTURE = 1;

    /** The subsystem that boots two linked Game Boys. */
    public static final String SUBSYSTEM_GAME_BOY_LINK = "gb_link_2p";

    /** Slot ids passed to {@link #getMemory} / {@link #setMemory}. */
    public static final int MEMORY_SAVE_RAM = 0;
    /** The save RAM of each Game Boy in a linked pairing. */
    public static final int MEMORY_GAME_BOY_1_SRAM = 0x100;
    public static final int MEMORY_GAME_BOY_2_SRAM = 0x300;

    private static final Logger LOGGER = LoggerFactory.getLogger("cartridge-host");

    /** Every live host, killed when the JVM exits so none outlives it. */
    private static final Set<Process> LIVE = ConcurrentHashMap.newKeySet();

    static
    {
        // Registered once, when the class loads. It covers every host started through this class
        // that has not yet exited, even if close() was never called.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
                LIVE.forEach(Process::destroyForcibly), "cartridge-host reaper"));
    }

    /** The geometry and timing a core reports when a game loads. */
    public record AvInfo(int baseWidth, int baseHeight, int maxWidth, int maxHeight,
                         double fps, double sampleRate, int serializeSize, int region,
                         long serializationQuirks)
    {}

    /** The host rejected the request: the core said no, not the pipe. */
    public static final class HostException extends IOException
    {
        public HostException(String message)
        {
            super(message);
        }
    }

    private final Process process;
    private final OutputStream toHost;
    private final InputStream fromHost;

    private final Path shmFile;
    private final SharedMemory shm;
    private final String hostVersion;

    private HostProcess(Process process, Path shmFile) throws IOException
    {
        this.process = process;
        this.toHost = process.getOutputStream();
        this.fromHost = process.getInputStream();
        this.shmFile = shmFile;

        try
        {
            // The HELLO reply is a little-endian int version followed by UTF-8 text. A reply
            // shorter than 4 bytes throws BufferUnderflowException, which the catch below also
            // handles.
            ByteBuffer hello = ByteBuffer.wrap(call(HELLO, new byte[0])).order(ByteOrder.LITTLE_ENDIAN);
            int version = hello.getInt();
            if (version != PROTOCOL_VERSION)
            {
                throw new IOException("cartridge-host speaks protocol " + version
                        + ", expected " + PROTOCOL_VERSION);
            }
            // This decodes whatever follows the version int, so an empty remainder gives an empty
            // version string.
            this.hostVersion = StandardCharsets.UTF_8.decode(hello).toString();
            // The shared memory is mapped only after the version matches, so a mismatched host
            // never has its file mapped.
            this.shm = SharedMemory.open(shmFile);
        }
        catch (IOException | RuntimeException e)
        {
            // Nothing is owned by the caller yet, so a failed handshake must kill the process and
            // remove the shm file here. The onExit hook then drops the process from LIVE.
            process.destroyForcibly();
            try
            {
                Files.deleteIfExists(shmFile);
            }
            catch (IOException ignored)
            {
                // Best effort: the construction error is the one the caller needs.
            }
            throw e;
        }
    }

    /**
     * @param hostExe   the per-platform host binary, already extracted
     * @param shmFile   the file the host maps as shared memory
     * @param systemDir the directory handed to cores as their system directory; created
     *                  if missing
     */
    public static HostProcess start(Path hostExe, Path shmFile, Path systemDir) throws IOException
    {
        return start(hostExe, shmFile, systemDir, null);
    }

    /**
     * @param logSink receives each line the host writes to stderr, as it arrives
     */
    public static HostProcess start(Path hostExe, Path shmFile, Path systemDir,
                                    @Nullable Consumer<String> logSink) throws IOException
    {
        // The host maps this file, so its directory has to exist before the process starts.
        Files.createDirectories(shmFile.toAbsolutePath().getParent());
        Files.createDirectories(systemDir);

        Process process = new ProcessBuilder(
                hostExe.toString(),
                "--shm", shmFile.toAbsolutePath().toString(),
                "--system-dir", systemDir.toAbsolutePath().toString()
        ).start();
        // Add before registering onExit: if the process has already exited, thenRun fires at once,
        // and removing first would leave a stale entry behind.
        LIVE.add(process);
        process.onExit().thenRun(() -> LIVE.remove(process));

        // Drain stderr so the host never blocks on a full pipe. Core info, message and
        // debug lines go to the debug log; everything else is logged at info.
        Thread logs = new Thread(() ->
        {
            // stderr is read as UTF-8 lines until the host closes it.
            try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(),
                    StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = err.readLine()) != null)
                {
                    // The sink runs on this log thread, not the caller's, and sees every line
                    // before the level filter.
                    if (logSink != null)
                    {
                        logSink.accept(line);
                    }
                    if (line.startsWith("[core info]") || line.startsWith("[core message]")
                            || line.startsWith("[core debug]"))
                    {
                        LOGGER.debug(line);
                    }
                    else
                    {
                        LOGGER.info(line);
                    }
                }
            }
            catch (IOException ignored)
            {
                // The host went away; the next call reports that.
            }
        }, "cartridge-host log");
        // A daemon thread, so a host that never closes stderr cannot keep the JVM alive.
        logs.setDaemon(true);
        logs.start();

        // The constructor blocks on the HELLO reply.
        return new HostProcess(process, shmFile);
    }

    public String hostVersion()
    {
        return hostVersion;
    }

    public SharedMemory sharedMemory()
    {
        return shm;
    }

    public boolean isAlive()
    {
        return process.isAlive();
    }

    /** Kill the host without asking it to close its core. */
    public void kill()
    {
        process.destroyForcibly();
    }

    /**
     * Load a core and return what it reports about itself, as the key=value lines the
     * host sends back.
     */
    public Map<String, String> loadCore(Path library) throws IOException
    {
        String text = new String(call(LOAD_CORE, library.toAbsolutePath().toString()
                .getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        Map<String, String> info = new LinkedHashMap<>();
        // Splits on "\n" only. Lines with no '=', or that start with one, are skipped. A value may
        // contain '=' because only the first one splits. A repeated key keeps its last value, in
        // first-seen order.
        for (String line : text.split("\n"))
        {
            int eq = line.indexOf('=');
            if (eq > 0)
            {
                info.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return info;
    }

    /** Set one core option. */
    public void setOption(String key, String value) throws IOException
    {
        call(SET_OPTION, (key + "=" + value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param name        the game's name as handed to the core
     * @param rom         the ROM bytes
     */
    public AvInfo loadGame(String name, byte[] rom) throws IOException
    {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // Layout is name length (int), name bytes, then ROM bytes with no length: the ROM length
        // follows from the frame length. Example: name "a" with a 10-byte ROM gives 4 + 1 + 10 =
        // 15 bytes.
        ByteBuffer payload = ByteBuffer.allocate(4 + nameBytes.length + rom.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        payload.putInt(nameBytes.length).put(nameBytes).put(rom);

        ByteBuffer r = ByteBuffer.wrap(call(LOAD_GAME, payload.array()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Java evaluates arguments left to right, so the reads follow the wire order: four ints,
        // two doubles, two ints and a long, 48 bytes in all.
        return new AvInfo(r.getInt(), r.getInt(), r.getInt(), r.getInt(),
                r.getDouble(), r.getDouble(), r.getInt(), r.getInt(), r.getLong());
    }

    /**
     * Boot a subsystem such as {@link #SUBSYSTEM_GAME_BOY_LINK} with two games, each
     * given by its name and ROM bytes.
     */
    public AvInfo loadGameLinked(String subsystem, String[] names, byte[][] roms) throws IOException
    {
        byte[] ident = subsystem.getBytes(StandardCharsets.UTF_8);
        int size = 4 + ident.length;
        // Exactly two games are sent. Shorter arrays throw before anything is written; extra
        // entries are ignored.
        for (int i = 0; i < 2; i++)
        {
            // The 8 covers the two length ints, one for the name and one for the ROM.
            size += 8 + names[i].getBytes(StandardCharsets.UTF_8).length + roms[i].length;
        }
        ByteBuffer payload = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        payload.putInt(ident.length).put(ident);
        for (int i = 0; i < 2; i++)
        {
            byte[] name = names[i].getBytes(StandardCharsets.UTF_8);
            payload.putInt(name.length).put(name).putInt(roms[i].length).put(roms[i]);
        }

        ByteBuffer r = ByteBuffer.wrap(call(LOAD_GAME_LINKED, payload.array()))
                .order(ByteOrder.LITTLE_ENDIAN);
        return new AvInfo(r.getInt(), r.getInt(), r.getInt(), r.getInt(),
                r.getDouble(), r.getDouble(), r.getInt(), r.getInt(), r.getLong());
    }

    /**
     * Emulate {@code frames} frames. {@code inputs} holds one word per port per frame, so it
     * is exactly {@code frames * inputsPerFrame} long. Returns the number the host reports
     * back for the run.
     */
    public long run(int frames, int flags, int inputsPerFrame, int[] inputs) throws IOException
    {
        // Checked before anything is written, so a bad argument never leaves a half-sent frame on
        // the pipe.
        if (inputs.length != frames * inputsPerFrame)
        {
            throw new IllegalArgumentException("need frames * ports inputs");
        }
        // 12 is the three header ints. Example: 2 frames × 2 ports gives 4 inputs, so 12 + 16 = 28
        // bytes.
        ByteBuffer payload = ByteBuffer.allocate(12 + inputs.length * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        payload.putInt(frames).putInt(flags).putInt(inputsPerFrame);
        for (int input : inputs)
        {
            payload.putInt(input);
        }

        return ByteBuffer.wrap(call(RUN, payload.array())).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public byte[] serialize() throws IOException
    {
        return call(SERIALIZE, new byte[0]);
    }

    public void unserialize(byte[] state) throws IOException
    {
        call(UNSERIALIZE, state);
    }

    /** The game's battery-backed save RAM, as the host reports it. */
    public byte[] getSram() throws IOException
    {
        return call(GET_SRAM, new byte[0]);
    }

    public void setSram(byte[] sram) throws IOException
    {
        call(SET_SRAM, sram);
    }

    /** Read one core memory slot, such as {@link #MEMORY_SAVE_RAM}, as raw bytes. */
    public byte[] getMemory(int id) throws IOException
    {
        // The slot id travels as a single little-endian int.
        return call(GET_MEMORY, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id).array());
    }

    /** Restore one slot (the inverse of {@link #getMemory}). */
    public void setMemory(int id, byte[] data) throws IOException
    {
        // Only the id carries a header; the data length follows from the frame length.
        call(SET_MEMORY, ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id).put(data).array());
    }

    /** Plug a device, one of the {@code DEVICE_*} kinds, into a port. */
    public void setPortDevice(int port, int type) throws IOException
    {
        call(SET_PORT_DEVICE, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(port).putInt(type).array());
    }

    public void reset() throws IOException
    {
        call(RESET, new byte[0]);
    }

    /** Choose what {@link #checksum} covers: {@code CHECKSUM_RAM} or {@code CHECKSUM_PICTURE}. */
    public void setChecksum(int mode) throws IOException
    {
        call(SET_CHECKSUM, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mode).array());
    }

    /** The host's checksum of the emulator's current state. */
    public long checksum() throws IOException
    {
        return ByteBuffer.wrap(call(CHECKSUM, new byte[0])).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * One request, one response: an 8-byte header (command, payload length) and the
     * payload out, an 8-byte header (status, data length) and the data back. A non-zero
     * status carries the host's error message.
     */
    private byte[] call(int command, byte[] payload) throws IOException
    {
        // A call writes a request and then reads its reply, so calls must not overlap. Overlapping
        // calls would pair replies with the wrong requests.
        send(command, payload);

        ByteBuffer reply = ByteBuffer.wrap(readFully(8)).order(ByteOrder.LITTLE_ENDIAN);
        int status = reply.getInt();
        // The body is read even on error so the next reply starts on a header. A negative length
        // makes readNBytes throw IllegalArgumentException.
        byte[] data = readFully(reply.getInt());

        if (status != 0)
        {
            // HostException is an IOException. It means the host answered with an error, and the
            // pipe is still in step.
            throw new HostException(new String(data, StandardCharsets.UTF_8));
        }
        return data;
    }

    private void send(int command, byte[] payload) throws IOException
    {
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(payload.length);
        toHost.write(head.array());
        toHost.write(payload);
        toHost.flush();
    }

    private byte[] readFully(int length) throws IOException
    {
        // readNBytes blocks until it has the full length or reaches end of stream.
        byte[] data = fromHost.readNBytes(length);
        // A short read here means the host died mid-reply.
        if (data.length < length)
        {
            throw new EOFException("cartridge-host exited");
        }
        return data;
    }

    /**
     * Ask the host to shut down, then reap it, killing it if it does not exit in time.
     * Safe to call on a host that is already gone.
     */
    @Override
    public void close()
    {
        try
        {
            if (process.isAlive())
            {
                // Only the request: a host too busy to answer is killed below after the wait.
                send(SHUTDOWN, new byte[0]);
            }
        }
        catch (IOException ignored)
        {
            // The host died on us, or it is about to be killed below. Same outcome.
        }

        try
        {
            // Closing stdin also gives the host end of input. Then wait up to 5 s, and after a
            // kill up to 5 s more.
            toHost.close();
            if (!process.waitFor(5, TimeUnit.SECONDS))
            {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        }
        catch (IOException | InterruptedException e)
        {
            process.destroyForcibly();
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
        }

        // Runs only after the process has exited or been killed, whatever happened above.
        shm.close();
        try
        {
            Files.deleteIfExists(shmFile);
        }
        catch (IOException ignored)
        {
            // Best effort.
        }
    }
}
