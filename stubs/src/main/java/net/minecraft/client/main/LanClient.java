// Stand-in for the game's launcher started with a server to join: a client in its own JVM that joins a world opened to LAN.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

/**
 * {@code LanClient <gameDir> <host:port> <name> [<control class>]}: starts a client in {@code gameDir}, joins the
 * server as {@code name} (the same id as a single-player {@code name}) and ticks at 20 per second until the server
 * lets it go or stdin ends. Each line on stdin goes, on the game thread between ticks, to the control (a
 * {@code Function<String, String>} made with its no-argument constructor); its answer is printed on stdout as one
 * line starting with {@code "= "}.
 */
public final class LanClient {
    private static final String END = new String("end of input");

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Function<String, String> control = args.length > 3
                ? (Function<String, String>) Class.forName(args[3]).getConstructor().newInstance() : line -> "";
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // stdin closed
            }
            lines.add(END);
        }, "Control input");
        input.setDaemon(true);
        input.start();

        Minecraft mc = new Minecraft(Path.of(args[0]).toAbsolutePath().toFile());
        int colon = args[1].lastIndexOf(':');
        mc.joinServer(args[1].substring(0, colon), Integer.parseInt(args[1].substring(colon + 1)),
                new GameProfile(UUID.nameUUIDFromBytes(args[2].getBytes()), args[2]));
        long next = System.nanoTime();
        while (mc.getConnection() != null) {
            mc.runTick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line == END) mc.disconnect();
                if (mc.getConnection() == null) break;
                String answer;
                try {
                    answer = control.apply(line);
                } catch (RuntimeException | AssertionError e) {
                    answer = "! " + e;
                }
                System.out.println("= " + answer.replace('\n', ' '));
                System.out.flush();
            }
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        mc.close();
        System.exit(0);
    }
}
