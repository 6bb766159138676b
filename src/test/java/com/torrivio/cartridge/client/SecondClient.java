/*
 * Runs another player's game client in a child JVM that is given the test's class path, the local
 * server's port, the player's name and the name of Control, and talks to it through the child's
 * stdin and stdout. ask writes one command line and then waits for the next answer. A daemon
 * reader thread fills the answers queue with stdout lines that start with "= ", and an answer that
 * starts with "! " fails the test. Control runs on the child's side and turns each command word
 * into a player action or a text report. close kills the child and its descendants and then
 * deletes its temporary game folder.
 */
package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.net.ChecksumPayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.platform.Services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.LanClient;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Another player's client in a JVM of its own (the mod's client code is one game per JVM), joined over LAN to the
 * test's single-player server through {@link LanClient}, and driven by lines on its stdin.
 */
final class SecondClient implements AutoCloseable {
    final String name;
    final UUID id;
    private final Path dir;
    private final Process process;
    private final Writer in;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** Starts {@code name}'s client with the test's class path; it joins 127.0.0.1:{@code port}. */
    SecondClient(int port, String name) throws IOException {
        this.name = name;
        // nameUUIDFromBytes derives a name-based UUID, so the same name gives the same id on every
        // run, and the test can know the player's id without asking the child.
        this.id = UUID.nameUUIDFromBytes(name.getBytes());
        // A fresh folder per client keeps each client's game files apart, and close deletes it
        // again.
        dir = Files.createTempDirectory("cartridge-" + name);
        // The child uses the running JVM's own executable when the process info reports one and
        // falls back to "java" otherwise. Its stderr is inherited so the child's errors show in
        // the test's output.
        process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "-Dorg.slf4j.simpleLogger.defaultLogLevel=warn",
                LanClient.class.getName(), dir.toString(), "127.0.0.1:" + port, name, Control.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Only lines prefixed "= " count as answers, and the prefix is cut off. All other stdout
        // is dropped. The loop ends when the child's stdout closes.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = process.inputReader()) {
                for (String line; (line = out.readLine()) != null; ) if (line.startsWith("= ")) answers.add(line.substring(2));
            } catch (IOException ignored) {
                // the client is gone
            }
        }, name + " answers");
        // As a daemon, a reader still blocked on a live child does not keep the test JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one control line and waits for the client's answer. */
    String ask(String line) {
        try {
            in.write(line + "\n");
            // The writer buffers, so without the flush the child might never see the line and
            // every ask would time out.
            in.flush();
            // Waits up to 20 seconds. null means no answer came, and the message adds ": exited"
            // when the child has died.
            String answer = answers.poll(20, TimeUnit.SECONDS);
            if (answer == null) throw new AssertionError(name + " did not answer " + line + (process.isAlive() ? "" : ": exited"));
            // A reply starting with "! " is how the child reports a failed command, and it is
            // turned into a test failure that names the line sent.
            if (answer.startsWith("! ")) throw new AssertionError(name + ": " + line + " -> " + answer);
            return answer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the client and whatever it started (its cartridge-host), and removes its game folder. */
    @Override
    public void close() {
        // Descendants are killed before the parent, while they are still listed as its
        // descendants, because a child outliving its parent would no longer be found this way.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        try {
            // Waiting lets the killed process let go of its files before the folder is deleted;
            // after 10 seconds the deletion is tried anyway.
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // leave it to the system
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk lists a directory before its contents, so the reverse order deletes files
            // before the folders holding them. A delete that fails is ignored.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // left for the system's temp cleaner
        }
    }

    /** The child's side: one answer per line, on its game thread. */
    public static final class Control implements Function<String, String> {
        @Override
        public String apply(String line) {
            Minecraft mc = Minecraft.getInstance();
            // Arguments are positional, separated by single spaces. For example "use 0 0 1 0.5 0.5
            // 1 NORTH" has the block position in a[1..3], the hit point in a[4..6] and a Direction
            // constant name in a[7].
            String[] a = line.split(" ");
            switch (a[0]) {
                case "pos" -> mc.player.setPos(d(a[1]), d(a[2]), d(a[3]));
                case "sneak" -> mc.player.setShiftKeyDown(Boolean.parseBoolean(a[1]));
                case "use" -> mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(
                        new Vec3(d(a[4]), d(a[5]), d(a[6])), Direction.valueOf(a[7]), pos(a, 1), false));
                case "useitem" -> mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                case "close" -> mc.screen.onClose();
                // a key as the keyboard mixin hands it to play mode
                case "key" -> {
                    // Passes a[1] and a[2] as the first and third arguments, with 0 as the second,
                    // and returns the call's result as text instead of "ok".
                    return String.valueOf(PlayMode.onKey(Integer.parseInt(a[1]), 0, Integer.parseInt(a[2])));
                }
                // substring(8) drops the eight characters of "command " and keeps the rest, spaces
                // included, as the command.
                case "command" -> mc.getConnection().sendCommand(line.substring(8));
                case "chat" -> {
                    List<Component> chat = mc.getConnection().chat();
                    if (chat.isEmpty()) return "";
                    // Only the newest chat line is reported. When it is built from arguments, the
                    // click-event value of each argument that has one is appended after " | ".
                    Component last = chat.get(chat.size() - 1);
                    StringBuilder s = new StringBuilder(last.getString());
                    if (last instanceof MutableComponent m && m.args() != null) {
                        for (Object arg : m.args()) {
                            if (arg instanceof Component c && c.getStyle().getClickEvent() != null)
                                s.append(" | ").append(c.getStyle().getClickEvent().getValue());
                        }
                    }
                    return s.toString();
                }
                case "block" -> {
                    // Answers with the block's registry key, and for a console also its powered
                    // flag and boot id.
                    var be = mc.level.getBlockEntity(pos(a, 1));
                    return BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(pos(a, 1)).getBlock())
                            + (be instanceof ConsoleBlockEntity c ? " powered=" + c.powered() + " boot=" + c.bootId() : "");
                }
                case "view" -> {
                    return describe(ClientConsoles.view(pos(a, 1)), mc);
                }
                case "held" -> {
                    HandheldRenderer.Screen screen = HandheldRenderer.screen(mc.player.getMainHandItem());
                    // The u range is appended only when the held item has a renderer screen.
                    return describe(ClientConsoles.handheldView(mc.player.getMainHandItem()), mc)
                            + (screen == null ? "" : " u=" + screen.u0() + "-" + screen.u1());
                }
                case "screen" -> {
                    if (mc.screen == null) return "none";
                    return mc.screen.getClass().getSimpleName();
                }
                // a member whose game went its own way reports a checksum the others don't have
                case "checksum" -> {
                    // a[1..3] are the console position, a[4] an int and a[5] a long for the
                    // payload. The cast fails if no console is at that position. The answer is
                    // "ok".
                    ConsoleBlockEntity console = (ConsoleBlockEntity) mc.level.getBlockEntity(pos(a, 1));
                    Services.NETWORK.sendToServer(new ChecksumPayload(GameKey.console(pos(a, 1)), console.bootId(),
                            Integer.parseInt(a[4]), Long.parseLong(a[5])));
                }
                // An unknown word throws, so the test gets an error in place of an answer.
                default -> throw new IllegalArgumentException("unknown " + a[0]);
            }
            return "ok";
        }

        /** State, picture size and the picture's middle pixel (as the renderer reads it), or "none". */
        private static String describe(ConsoleView view, Minecraft mc) {
            if (view == null) return "none";
            ResourceLocation picture = view.picture();
            // With no picture, the state alone is the answer.
            if (picture == null) return view.state().toString();
            GlStateManager.Image img = GlStateManager.image(mc.getTextureManager().getTexture(picture).getId());
            // i is the byte offset of the middle pixel in RGBA order. For a 4x2 image, (2/2*4 +
            // 4/2)*4 = 24, which is row 1, column 2.
            int i = (img.height() / 2 * img.width() + img.width() / 2) * 4;
            // & 0xFF turns Java's signed bytes into 0 to 255, so a full channel prints 255 rather
            // than -1.
            return view.state() + " " + img.width() + "x" + img.height() + " " + (img.rgba()[i] & 0xFF) + ","
                    + (img.rgba()[i + 1] & 0xFF) + "," + (img.rgba()[i + 2] & 0xFF);
        }

        private static double d(String s) {
            return Double.parseDouble(s);
        }

        /**
         * Reads three ints starting at a[from] as x, y, z.
         */
        private static BlockPos pos(String[] a, int from) {
            return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
        }
    }
}
